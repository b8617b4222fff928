/*
 * Holiday record built from JSON or copied from another holiday, holding a name, a date, an
 * observed flag, an icon URL and a transient drawable for the icon once it is loaded. Relative
 * icon paths are turned into full server URLs at parse time.
 */
package com.peldaria.qummute.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Holiday implements Serializable {

	private String mName;
	private Date mDate;
	private boolean mObserved;
	private String mIconUrl;
	private transient Drawable mIcon;
	
	public Holiday() {}
	
	public Holiday(JSONObject joHoliday) {
		saveHolidayFromJSONObject(joHoliday);
	}
	
	/**
	 * The copy shares the same Date object and leaves the icon drawable unset; a null source gives
	 * an empty holiday.
	 */
	public Holiday(Holiday holiday) {
		if(holiday != null) {
			mName = holiday.getName();
			mDate = holiday.getDate();
			mObserved = holiday.isObserved();
			mIconUrl = holiday.getIconUrl();
		}
	}
	
	public void saveHolidayFromJSONObject(JSONObject joHoliday) {
		if(joHoliday != null) {
			mName = WebService.optString(joHoliday, "name");
			if(joHoliday.has("date")) {
				// The date is read as epoch milliseconds; a value of zero or less keeps the
				// existing date.
				long date = joHoliday.optLong("date", 0);
				if(date > 0) {
					mDate = new Date(date);
				}
			}
			// Observed defaults to true when the key is absent, unlike the other boolean fields in
			// this package, which default to false.
			mObserved = joHoliday.optBoolean("observed", true);
			String iconUrl = WebService.optString(joHoliday, "icon");
			if(iconUrl != null) {
				// A path starting with / gets the server prefix; an absolute URL is kept as it is.
				mIconUrl = FormCheck.checkUrlStringForQummuteServer(iconUrl);
			}
		}
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public void setDate(Date date) {
		mDate = date;
	}
	
	public boolean isObserved() {
		return mObserved;
	}
	
	public void setObserved(boolean observed) {
		mObserved = observed;
	}
	
	public String getIconUrl() {
		return mIconUrl;
	}
	
	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}
	
	public void setIcon(Drawable icon) {
		mIcon = icon;
	}
}
