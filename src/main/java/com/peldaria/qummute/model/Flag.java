/*
 * Parses a flag record from JSON: a date string in US month/day/year 24-hour format, a red flag
 * boolean and the id of whoever flagged it.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Flag implements Serializable {
	
	private Date mDate;
	private boolean mRed;
	private int mFlaggerId;
	
	public Flag() {}
	
	public Flag(JSONObject joFlag) {
		saveFlagFromJSONObject(joFlag);
	}
	
	public void saveFlagFromJSONObject(JSONObject joFlag) {
		if(joFlag != null) {
			if(joFlag.has("flagDate")) {
				String dateStr = joFlag.optString("flagDate", null);
				if(dateStr != null) {
					// A date string that cannot be parsed leaves mDate null, while an absent
					// flagDate key keeps the previous date.
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
					try {
						mDate = formatter.parse(dateStr);
					} catch (ParseException e) {
						mDate = null;
					}
				}
			}
			
			// Unlike the date, these two fields are overwritten on every call, defaulting to false
			// and 0 when their keys are missing.
			mRed = joFlag.optBoolean("flagRed", false);
			
			mFlaggerId = joFlag.optInt("flagWho", 0);
		}
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public void setDate(Date date) {
		mDate = date;
	}
	
	public boolean isRed() {
		return mRed;
	}
	
	public void setRed(boolean red) {
		mRed = red;
	}
	
	public int getFlaggerId() {
		return mFlaggerId;
	}
	
	public void setFlaggerId(int flaggerId) {
		mFlaggerId = flaggerId;
	}
}
