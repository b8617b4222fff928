/*
 * Holds one account-deletion reason read from a JSON object: its id, sort order, reason text and
 * rebuttal text.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class DeleteReason implements Serializable
{
	private String mReason;
	private int mOrder;
	private int mReasonId;
	private String mRebuttal;
	
	public DeleteReason()
	{
		
	}
	
	public DeleteReason(JSONObject json)
	{
		saveReasonFromJSONObject(json);
	}
	
	public void saveReasonFromJSONObject(JSONObject json)
	{
		// A null object leaves every field as it was, which is the defaults of the empty
		// constructor.
		if (json != null)
		{
			// Missing keys fall back to id -1, order 0 and null texts.
			mReasonId = json.optInt("id", -1);
			mOrder = json.optInt("order", 0);
			mReason = json.optString("reason", null);
			mRebuttal = json.optString("rebuttal_app", null);
		}
	}
	
	public int getReasonId()
	{
		return mReasonId;
	}
	
	public void setReasonId(int reasonId)
	{
		mReasonId = reasonId;
	}
	
	public int getOrder()
	{
		return mOrder;
	}
	
	public void setOrder(int order)
	{
		mOrder = order;
	}
	
	public String getReason()
	{
		return mReason;
	}
	
	public void setReason(String reason)
	{
		mReason = reason;
	}
	
	public String getRebuttal()
	{
		return mRebuttal;
	}
	
	public void setRebuttal(String rebuttal)
	{
		mRebuttal = rebuttal;
	}
}
