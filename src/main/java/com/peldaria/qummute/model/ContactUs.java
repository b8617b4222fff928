/*
 * Sends a contact message to the app's web service and reports the outcome through EventBus.
 * sendMessage builds a POST body from the form fields plus device details, and one lazily created
 * WebService carries it. The service's listener clears the in-progress flag, stores any error, and
 * posts ContactedUsDoneMessage or ContactedUsFailedMessage. Callers listen for those events, then
 * read getErrorSendingMessage or isSendingMessage.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ContactUs
{
	/**
	 * Holds the failure from the latest send; it is reset to null when a new send starts, so it
	 * never reports an earlier attempt.
	 */
	private Exception mErrorSendingMessage;
	private boolean mSendingMessage;
	private transient Context mContext;
	
	public ContactUs(Context context)
	{
		mContext = context;
	}
	
	private WebService mWebService;
	
	public void sendMessage(Context context, String message, String firstName, String lastName, String email, String phone, String organization, String region, int type)
	{
		// A call made while a send is still in flight is ignored and posts no event; only the
		// listener clears this flag.
		if (!mSendingMessage)
		{
			mSendingMessage = true;
			mErrorSendingMessage = null;
			// The service and its listener are created on the first send and reused for every
			// later one.
			if (mWebService == null)
			{
				mWebService = new WebService(mContext);
				mWebService.setDownloadListener(new WebService.DownloadListener()
				{
					
					@Override
					public void onDownloadFailed(Exception e)
					{
						mErrorSendingMessage = e;
						mSendingMessage = false;
						EventBus.getDefault().post(new ContactedUsFailedMessage());
					}
					
					@Override
					public void onDownloadComplete(String result)
					{
						mSendingMessage = false;
						EventBus.getDefault().post(new ContactedUsDoneMessage());
					}
				});
			}
			// Stays empty when no context is passed or the package lookup fails, so the report
			// then shows a blank app version.
			String version = "";
			if (context != null)
			{
				try
				{
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					version += packageInfo.versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					
				}
			}
			// Device details are appended after the user's text, separated by HTML line breaks.
			message += "<br /><br />Platform: Android";
			message += "<br />App version: " + version;
			message += "<br />Manufacturer: " + Build.MANUFACTURER;
			message += "<br />Model: " + Build.MODEL;
			message += "<br />OS API Level: " + Build.VERSION.SDK_INT;
			message += "<br />OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
			message += "<br />Device: " + Build.DEVICE;
			message += "<br />Product: " + Build.PRODUCT;

			Map<String, String> parameters = new HashMap<>();
			parameters.put("operating_region_id", String.valueOf(Branding.get(mContext).getOperatingRegionId()));
			parameters.put("type", String.valueOf(type));
			parameters.put("email", email);
			parameters.put("message", message);

			// Type 1 sends lastName as the name field, and every other type sends firstName; a
			// null value leaves the field out.
			if (type == 1) {
				if (lastName != null) {
					parameters.put("name", lastName);
				}
			} else {
				if (firstName != null) {
					parameters.put("name", firstName);
				}
			}

			// Only types 2 and 4 carry organization, phone and region, and each is added only when
			// non-null.
			if (type == 2 || type == 4) {
				if (organization != null) {
					parameters.put("organization", organization);
				}

				if (phone != null) {
					parameters.put("phone", phone);
				}

				if (region != null) {
					parameters.put("region", region);
				}
			}

			mWebService.callQummuteWebservice("/public/v2/contactus", "POST", null, parameters, false, null);
		}
	}
	
	public static class ContactedUsDoneMessage
	{}
	
	public static class ContactedUsFailedMessage
	{}
	
	public Exception getErrorSendingMessage()
	{
		return mErrorSendingMessage;
	}
	
	public boolean isSendingMessage()
	{
		return mSendingMessage;
	}
}
