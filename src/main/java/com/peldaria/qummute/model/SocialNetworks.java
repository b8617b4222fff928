/*
 * Keeps one shared cache of social media accounts, grouped into five per-service lists and loaded
 * from the web service, reused for a day unless a refresh is forced. Callers start a load with
 * fetchSocialNetworks or refreshSocialNetworks, wait for GotSocialNetworksMessage or
 * FailedToGetSocialNetworksMessage on the default EventBus, then read the lists through the
 * getters. The date mUpdatedDate and the flags mRefresh and mGettingNetworks decide whether a call
 * answers from the cache, sends a request or does nothing.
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

public class SocialNetworks {

	/**
	 * These events carry no data; receivers read the results from the shared instance.
	 */
	public static class GotSocialNetworksMessage { }
	public static class FailedToGetSocialNetworksMessage { }

	/**
	 * Created on the first call to get and returned by every later call.
	 */
	private static SocialNetworks		sSocialNetworks;

	private transient WebService		mWebService;
	/**
	 * Exception from the last failed attempt; reset to null each time a new request starts.
	 */
	private Exception					mErrorGettingNetworks;

	/**
	 * Each list is replaced by a new list on success but cleared in place on expiry or failure, so
	 * a list taken earlier from a getter can later become empty.
	 */
	private List<SocialNetwork>			mFacebook 				= new ArrayList<SocialNetwork>();
	private List<SocialNetwork>			mTwitter 				= new ArrayList<SocialNetwork>();
	private List<SocialNetwork>			mInstagram 				= new ArrayList<SocialNetwork>();
	private List<SocialNetwork>			mLinkedIn 				= new ArrayList<SocialNetwork>();
	private List<SocialNetwork>			mYouTube 				= new ArrayList<SocialNetwork>();

	/**
	 * Time of the last successful load; null means there is no usable data, which makes the next
	 * fetch send a request.
	 */
	private Date						mUpdatedDate;
	
	/**
	 * Set by refreshSocialNetworks to skip the cache; reset when a request ends.
	 */
	private boolean						mRefresh;
	/**
	 * True while a request is running, so further calls do not send a second one.
	 */
	private boolean						mGettingNetworks;

	public static SocialNetworks get() {

		if (sSocialNetworks == null) {
			sSocialNetworks = new SocialNetworks();
		}

		return sSocialNetworks;
	}

	private SocialNetworks() {

	}

	public void fetchSocialNetworks(Context context) {
		
		Context appContext = context.getApplicationContext();
		
		// Clear old saved data first
		if (mUpdatedDate != null) {
			// For example, data loaded 25 hours ago gives 90000 seconds, which is over the limit,
			// so the lists are cleared and mUpdatedDate becomes null, forcing a request below.
			long diffInSec = (new Date().getTime() - mUpdatedDate.getTime()) / 1000;
			if (diffInSec > 86400) {	// We have one day cache
				clearNetworks();
			}
		}

		// With cached data and no forced refresh, the reply is posted at once. If a request is
		// already running, neither branch acts and the caller gets its message when that request
		// ends.
		if (mUpdatedDate != null && !mRefresh) {

			EventBus.getDefault().post(new GotSocialNetworksMessage());
		} else if (!mGettingNetworks) {
			mGettingNetworks = true;
			mErrorGettingNetworks = null;
			
			// The web service and its listener are made once and reused by every later request.
			if (mWebService == null) {

				mWebService = new WebService(appContext);
				mWebService.setDownloadListener(new WebService.DownloadListener() {

					@Override
					public void onDownloadComplete(String result) {

						try {

							// A response without a "data" object throws here and is handled by
							// failedToGetNetworks.
							JSONObject dataObject = new JSONObject(result).getJSONObject("data");
							
							if (dataObject != null) {
								
								List<SocialNetwork> facebook = new ArrayList<SocialNetwork>();
								List<SocialNetwork> twitter = new ArrayList<SocialNetwork>();
								List<SocialNetwork> instagram = new ArrayList<SocialNetwork>();
								List<SocialNetwork> linkedin = new ArrayList<SocialNetwork>();
								List<SocialNetwork> youtube = new ArrayList<SocialNetwork>();

								// A missing service key leaves that service's list empty rather
								// than failing the load.
								JSONArray facebookArray = dataObject.has("Facebook") ? dataObject.getJSONArray("Facebook") : null;
								JSONArray twitterArray = dataObject.has("Twitter") ? dataObject.getJSONArray("Twitter") : null;
								JSONArray instagramArray = dataObject.has("Instagram") ? dataObject.getJSONArray("Instagram") : null;
								JSONArray linkenInArray = dataObject.has("LinkedIn") ? dataObject.getJSONArray("LinkedIn") : null;
								JSONArray youtubeArray = dataObject.has("YouTube") ? dataObject.getJSONArray("YouTube") : null;

								if (facebookArray != null && facebookArray.length() > 0) {
									for (int i = 0; i < facebookArray.length(); i++) {
										JSONObject networkObject = facebookArray.getJSONObject(i);
										SocialNetwork network = new SocialNetwork(networkObject);
										facebook.add(network);
									}
								}
								if (twitterArray != null && twitterArray.length() > 0) {
									for (int i = 0; i < twitterArray.length(); i++) {
										JSONObject networkObject = twitterArray.getJSONObject(i);
										SocialNetwork network = new SocialNetwork(networkObject);
										twitter.add(network);
									}
								}
								if (instagramArray != null && instagramArray.length() > 0) {
									for (int i = 0; i < instagramArray.length(); i++) {
										JSONObject networkObject = instagramArray.getJSONObject(i);
										SocialNetwork network = new SocialNetwork(networkObject);
										instagram.add(network);
									}
								}
								if (linkenInArray != null && linkenInArray.length() > 0) {
									for (int i = 0; i < linkenInArray.length(); i++) {
										JSONObject networkObject = linkenInArray.getJSONObject(i);
										SocialNetwork network = new SocialNetwork(networkObject);
										linkedin.add(network);
									}
								}
								if (youtubeArray != null && youtubeArray.length() > 0) {
									for (int i = 0; i < youtubeArray.length(); i++) {
										JSONObject networkObject = youtubeArray.getJSONObject(i);
										SocialNetwork network = new SocialNetwork(networkObject);
										youtube.add(network);
									}
								}

								// Each list is ordered with
								// Comparators.SocialNetworkNameComparator before being published.
								Collections.sort(facebook, Comparators.SocialNetworkNameComparator);
								Collections.sort(twitter, Comparators.SocialNetworkNameComparator);
								Collections.sort(instagram, Comparators.SocialNetworkNameComparator);
								Collections.sort(linkedin, Comparators.SocialNetworkNameComparator);
								Collections.sort(youtube, Comparators.SocialNetworkNameComparator);

								// The new lists are assigned only after every array has been
								// parsed, so a parse error never publishes a partial set; the
								// catch below then clears the old one.
								mFacebook = facebook;
								mTwitter = twitter;
								mInstagram = instagram;
								mLinkedIn = linkedin;
								mYouTube = youtube;

								// Flags and date are set before posting, so a receiver that calls
								// fetch again is answered from the cache.
								mGettingNetworks = false;
								mRefresh = false;
								mUpdatedDate = new Date();

								EventBus.getDefault().post(new GotSocialNetworksMessage());
							}
						} catch (Exception e) {

							failedToGetNetworks(e);
						}
					}

					@Override
					public void onDownloadFailed(Exception exception) {

						failedToGetNetworks(exception);
					}

				});
			}
			
			Map<String, String> params = null;
			
			Branding branding = Branding.get(appContext);
			
			// The region parameter is sent only for a branded build with a positive region id;
			// otherwise params stays null.
			if (branding.isBranded() && branding.getOperatingRegionId() > 0) {

				params = new HashMap<String, String>();
				params.put("region", String.valueOf(branding.getOperatingRegionId()));
			}

			mWebService.callQummuteWebservice("/public/socialmedia", "GET", params, null, false, null);
		}

	}

	/**
	 * Resets all state so that the next fetch sends a new request, keeping the exception for
	 * isErrorGettingNetworks.
	 */
	private void failedToGetNetworks(Exception e) {

		mErrorGettingNetworks = e;
		clearNetworks();
		mGettingNetworks = false;
		mRefresh = false;
		mUpdatedDate = null;

		EventBus.getDefault().post(new FailedToGetSocialNetworksMessage());
	}

	private void clearNetworks() {
		mFacebook.clear();
		mTwitter.clear();
		mInstagram.clear();
		mLinkedIn.clear();
		mYouTube.clear();

		// Nulling the date is what makes fetchSocialNetworks request again after the cache
		// expires.
		mUpdatedDate = null;
	}

	public void refreshSocialNetworks(Context context) {

		// Set before fetching so the cache branch is skipped; if a request is already running, no
		// new one is sent.
		mRefresh = true;
		fetchSocialNetworks(context);
	}

	public List<SocialNetwork> getFacebook() {
		return mFacebook;
	}

	public List<SocialNetwork> getTwitter() {
		return mTwitter;
	}

	public List<SocialNetwork> getInstagram() {
		return mInstagram;
	}

	public List<SocialNetwork> getLinkedIn() {
		return mLinkedIn;
	}

	public List<SocialNetwork> getYouTube() {
		return mYouTube;
	}

	public Date getUpdatedDate() {
		return mUpdatedDate;
	}

	/**
	 * Returns the stored exception rather than a boolean; null when nothing has failed since the
	 * last request began.
	 */
	public Exception isErrorGettingNetworks() {
		return mErrorGettingNetworks;
	}

	public boolean isGettingNetworks() {
		return mGettingNetworks;
	}
}
