/*
 * Holds a named, dated day-off entry with an optional icon, built either from a Context or by
 * copying another entry.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.Date;

public class DayOff implements Serializable
{
	private Date mDate;
	private Drawable mIcon;
	private String mName;
	
	public DayOff(Context context, Date date)
	{
		mName = "Day off";
		mDate = date;
		// Without a usable context the icon stays null.
		if (context != null && context.getApplicationContext() != null)
		{
			mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_day_off);
		}
	}
	
	public DayOff(DayOff dayOff)
	{
		// A null source leaves name, date and icon all null; the Date and Drawable references are
		// shared with the source, not copied.
		if (dayOff != null)
		{
			mName = dayOff.getName();
			mDate = dayOff.getDate();
			mIcon = dayOff.getIcon();
		}
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public Date getDate()
	{
		return mDate;
	}

	public void setDate(Date date)
	{
		mDate = date;
	}

	public Drawable getIcon()
	{
		return mIcon;
	}

	public void setIcon(Drawable icon)
	{
		mIcon = icon;
	}
}
