/*
 * Process-wide cache of account-deletion reasons fetched from the web service, plus a call that
 * reports which reason a member picked. fetchReasons serves the cached list for ten minutes and
 * otherwise runs one GET at a time. Results arrive as GotDeleteReasonsMessage or
 * FailedToGetDeleteReasonsMessage on EventBus, after which callers read getReasons or
 * getErrorFetchingReasons. refreshReasons forces a new fetch even when the cache is fresh.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteReasons
{
	private static DeleteReasons sDeleteReasons;
	
	/**
	 * getReasons hands out this list itself; clearReasons empties it in place, while a successful
	 * fetch swaps in a new list.
	 */
	private List<DeleteReason> mReasons = new ArrayList<DeleteReason>();
	private boolean mGettingReasons;
	private Date mUpdatedDate;
	private Exception mErrorFetchingReasons;
	/**
	 * Set by refreshReasons to bypass a fresh cache; cleared when a fetch succeeds or fails.
	 */
	private boolean mRefresh;
	
	public static DeleteReasons get()
	{
		if (sDeleteReasons == null)
		{
			sDeleteReasons = new DeleteReasons();
		}
		return sDeleteReasons;
	}
	
	private DeleteReasons()
	{
		
	}
	
	private transient WebService mFetchReasonsWebService;
	
	public void fetchReasons(Context context)
	{
		if (mUpdatedDate != null)
		{
			Date date = new Date();
			// Age in whole seconds; for example, a list stored 660 seconds ago exceeds 600, is
			// cleared, and is fetched again below.
			double timeSinceUpdate = (int)((date.getTime() - mUpdatedDate.getTime()) / 1000);
			if (timeSinceUpdate > 600)
			{
				clearReasons();
			}
		}
		
		// A fresh cache posts the success event at once. While a fetch is running the call does
		// nothing, and the caller receives the event that fetch posts.
		if (mUpdatedDate != null && !mRefresh)
		{
			EventBus.getDefault().post(new GotDeleteReasonsMessage());
		}
		else if (!mGettingReasons)
		{
			mGettingReasons = true;
			mErrorFetchingReasons = null;
			if (mFetchReasonsWebService == null)
			{
				mFetchReasonsWebService = new WebService(context.getApplicationContext());
				mFetchReasonsWebService.setDownloadListener(new WebService.DownloadListener()
				{
					
					@Override
					public void onDownloadFailed(Exception e)
					{
						failedToGetReasons(e);
					}
					
					@Override
					public void onDownloadComplete(String result)
					{
						try
						{
							JSONObject json = new JSONObject(result);
							JSONArray jsonArray = json.getJSONArray("data");
							List<DeleteReason> reasons = new ArrayList<DeleteReason>();
							if (jsonArray != null && jsonArray.length() > 0)
							{
								for (int i = 0; i < jsonArray.length(); i++)
								{
									JSONObject reasonJson = jsonArray.getJSONObject(i);
									DeleteReason reason = new DeleteReason(reasonJson);
									reasons.add(reason);
								}
							}
							// An empty data array still counts as success with an empty list, but
							// a missing data key throws and takes the failure path.
							Collections.sort(reasons, Comparators.DeleteReasonOrderComparator);
							mReasons = reasons;
							mGettingReasons = false;
							mRefresh = false;
							mUpdatedDate = new Date();
							EventBus.getDefault().post(new GotDeleteReasonsMessage());
						}
						catch (Exception e)
						{
							failedToGetReasons(e);
						}
					}
				});
			}
			mFetchReasonsWebService.callQummuteWebservice("/public/deleteaccountreasons", "GET", null, null, false, null);
		}
	}
	
	/**
	 * Resets the cache and flags so the next fetchReasons call starts a new request.
	 */
	private void failedToGetReasons(Exception e)
	{
		mErrorFetchingReasons = e;
		clearReasons();
		mGettingReasons = false;
		mUpdatedDate = null;
		mRefresh = false;
		
		EventBus.getDefault().post(new FailedToGetDeleteReasonsMessage());
	}
	
	private transient WebService mSelectReasonWebService;
	
	public void selectedReason(Context context, DeleteReason reason)
	{
		if (mSelectReasonWebService == null)
		{
			mSelectReasonWebService = new WebService(context);
			mSelectReasonWebService.setDownloadListener(new WebService.DownloadListener()
			{
				@Override
				public void onDownloadFailed(Exception e)
				{
					
				}
				@Override
				public void onDownloadComplete(String result)
				{
					
				}
			});
		}

		Map<String, String> parameters = new HashMap<>();
		// Sends the chosen reason id with delete set to false; the listener ignores the response
		// and any failure, so nothing is posted.
		parameters.put("reason", String.valueOf(reason.getReasonId()));
		parameters.put("delete", "false");
		mSelectReasonWebService.callQummuteWebservice("/member/v2/delete", "POST", null, parameters, false, null);
	}
	
	public void refreshReasons(Context context)
	{
		mRefresh = true;
		fetchReasons(context);
	}
	
	public void clearReasons()
	{
		mReasons.clear();
		mUpdatedDate = null;
	}
	
	public List<DeleteReason> getReasons()
	{
		return mReasons;
	}
	
	public Date getUpdatedDate()
	{
		return mUpdatedDate;
	}
	
	public Exception getErrorFetchingReasons()
	{
		return mErrorFetchingReasons;
	}
	
	public boolean isGettingReasons()
	{
		return mGettingReasons;
	}
	
	public static class FailedToGetDeleteReasonsMessage
	{}
	
	public static class GotDeleteReasonsMessage
	{}
}
