/*
 * Holds one social media account read from a JSON object and turns its website into a link that
 * opens the matching installed app when it can. saveNetworkFromJSONObject fills the fields that
 * the getters and getUrl read, so a record built with the no-argument constructor keeps every
 * field null and getUrl returns null for it.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

import org.json.JSONObject;

public class SocialNetwork implements Serializable {

	private String			mName;
	private String			mWebsite;

	private String			mFacebookId;
	private String			mTwitterScreenName;
	private String			mInstagramUserName;
	private String			mLinkedInId;
	private String			mYouTubeId;

	public SocialNetwork() {

	}

	public SocialNetwork(JSONObject jsonObject) {
		saveNetworkFromJSONObject(jsonObject);
	}
	
	/**
	 * Each key is read with a null fallback, so a missing key leaves that field null; a null
	 * object leaves all fields unchanged. The name comes from the "region" key and the website
	 * from "url".
	 */
	public void saveNetworkFromJSONObject(JSONObject jsonObject) {
		
		if (jsonObject != null) {
			mName					= jsonObject.optString("region", null);

			mFacebookId				= jsonObject.optString("facebook_id", null);
			mTwitterScreenName		= jsonObject.optString("twitter_screen_name", null);
			mInstagramUserName		= WebService.optString(jsonObject, "user_name");
			mLinkedInId				= WebService.optString(jsonObject, "linkedin_id");
			mYouTubeId				= WebService.optString(jsonObject, "youtube_id");

			mWebsite				= jsonObject.optString("url", null);
		}
	}
	
	/**
	 * The branch is picked by the first service domain found in the website, tested in the order
	 * shown. A null or empty website, or one matching none of the five domains, returns null.
	 * Every app branch falls back to the plain website when the app lookup fails.
	 */
	public String getUrl(Context context) {
		
		String url = null;
		
		if (mWebsite != null && mWebsite.length() > 0) {

			if (mWebsite.contains("facebook.com")) {
				
				final PackageManager packageManager = context.getPackageManager();
		        String uri = mWebsite;

		        try {
		        	ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.facebook.katana", 0);

		        	// An app that is installed but disabled keeps the web address set above.
		        	if (applicationInfo.enabled) {

			            final int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
			            uri = (versionCode >= 3002850) ? "fb://facewebmodal/f?href=" + mWebsite : "fb://page/" + mFacebookId;
			        }
		        } catch (PackageManager.NameNotFoundException e) {
		        	// Facebook app not installed; use the web address
		        }
		        
		        url = uri;
			} else if (mWebsite.contains("twitter.com")) {
				
				final PackageManager packageManager = context.getPackageManager();
				
				try {
			        // getPackageInfo throws when the package is absent, so reaching the next line
			        // means the app is installed; any exception here gives the web address.
			        packageManager.getPackageInfo("com.twitter.android", 0);
			        url = "twitter://user?screen_name=" + mTwitterScreenName;
			    } catch (Exception e) {
			    	url = mWebsite;
			    }
			} else if (mWebsite.contains("instagram.com")) {
				
				final PackageManager packageManager = context.getPackageManager();
				
				try {
			        packageManager.getPackageInfo("com.instagram.android", 0);
			        url = "instagram://user?username=" + mInstagramUserName;
			    } catch (Exception e) {
			    	url = mWebsite;
			    }
			} else if (mWebsite.contains("linkedin.com")) {
				
				final PackageManager packageManager = context.getPackageManager();
		        // LinkedIn addresses are always opened as the plain website.
		        String uri = mWebsite;
		        
			    url = uri;
			} else if (mWebsite.contains("youtube.com")) {
				
				final PackageManager packageManager = context.getPackageManager();
				
				try {
			        packageManager.getPackageInfo("com.youtube.android", 0);
			        url = "youtube://" + mYouTubeId;
			    } catch (Exception e) {
			    	url = mWebsite;
			    }
			}

		
		}
		
		
		
		return url;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getWebsite() {
		return mWebsite;
	}

	public String getFacebookId() {
		return mFacebookId;
	}

	public String getTwitterScreenName() {
		return mTwitterScreenName;
	}

	public String getInstagramUserName() {
		return mInstagramUserName;
	}

	public String getLinkedInId() {
		return mLinkedInId;
	}

	public String getYouTubeId() {
		return mYouTubeId;
	}

}
