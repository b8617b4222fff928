/*
 * Process-wide cache of FAQ entries from the public FAQ endpoint, obtained through get().
 * fetchFAQs either replays the cached list by posting GotFAQsMessage or starts one request, and
 * mGettingFaqs blocks overlapping requests. The response callback parses the entries, sorts them
 * by order, stores them and posts the same message. Any failure clears the list and the date and
 * posts FailedToGetFAQsMessage. refreshFaqs forces a request even when the cache is fresh, and a
 * list older than 86400 seconds (one day) is dropped before the cache check.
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

public class FAQs {

	private static FAQs sFAQs;
	
	private List<FAQ> mFAQS;
	private Date mUpdatedDate;
	
	private boolean mGettingFaqs;
	private boolean mRefresh;
	private Exception mErrorGettingFaqs;
	
	private transient WebService mWebService;
	
	public static FAQs get() {
		if(sFAQs == null) {
			sFAQs = new FAQs();
		}
		
		return sFAQs;
	}
	
	private FAQs() {
		mFAQS = new ArrayList<FAQ>();
	}
	
	public void fetchFAQs(Context context) {
		// Only the application context reaches the WebService created below, which is kept for
		// later calls.
		context = context.getApplicationContext();
		
		if(mUpdatedDate != null) {
			Date now = new Date();
        	// Example: a list updated 90,000 seconds ago exceeds 86400, so it is cleared,
        	// mUpdatedDate becomes null and the download below runs.
        	int secondsSinceLastUpdated = (int) ((now.getTime() - mUpdatedDate.getTime()) / 1000);
        	if(secondsSinceLastUpdated > 86400) {
        		clearFaqs();
        	}
		}
		
		if(mUpdatedDate != null && mRefresh == false) {
			EventBus.getDefault().post(new GotFAQsMessage());
			return;
		}
		
		// A request already in flight will post its own message, so a second caller simply waits
		// for that one.
		if(mGettingFaqs) {
			return;
		}
		mGettingFaqs = true;
		mErrorGettingFaqs = null;
		
		if(mWebService == null) {
			mWebService = new WebService(context);
			// The listener is attached once and serves every later request made through this same
			// WebService.
			mWebService.setDownloadListener(new WebService.DownloadListener() {
				@Override
				public void onDownloadFailed(Exception exception) {
					failedToGetFAQs(exception);
				}
				
				@Override
				public void onDownloadComplete(String data) {
					try {
						JSONObject jo = new JSONObject(data);
						JSONArray jaFaqs = jo.getJSONArray("data");
						List<FAQ> faqs = new ArrayList<FAQ>();
						if(jaFaqs != null && jaFaqs.length() > 0) {
							for(int i = 0; i < jaFaqs.length(); i++) {
								JSONObject joFaq = jaFaqs.getJSONObject(i);
								FAQ faq = new FAQ(joFaq);
								faqs.add(faq);
							}
						}
						
						Collections.sort(faqs, Comparators.FAQOrderComparator);
						
						mFAQS = faqs;
						mGettingFaqs = false;
						mRefresh = false;
						mUpdatedDate = new Date();
						
						EventBus.getDefault().post(new GotFAQsMessage());
					} catch (Exception e) {
						failedToGetFAQs(e);
					}
				}
			});
		}
		
		Map<String, String> headerMap = null;
		// A branded build with a positive operating region id sends that id as a region header;
		// otherwise the header map stays null.
		if(Branding.get(context).isBranded() && Branding.get(context).getOperatingRegionId() > 0) {
			headerMap = new HashMap<String, String>();
			headerMap.put("region", String.valueOf(Branding.get(context).getOperatingRegionId()));
		}
		
		mWebService.callQummuteWebservice("/public/faq", "GET", headerMap, null, false, null);
	}
	
	private void failedToGetFAQs(Exception exception) {
		mErrorGettingFaqs = exception;
		// Clearing also nulls mUpdatedDate, so the next fetch goes to the network.
		clearFaqs();
		
		mGettingFaqs = false;
		mUpdatedDate = null;
		mRefresh = false;
		
		EventBus.getDefault().post(new FailedToGetFAQsMessage());
	}
	
	public void refreshFaqs(Context context) {
		mRefresh = true;
		fetchFAQs(context);
	}
	
	private void clearFaqs() {
		mFAQS.clear();
		mUpdatedDate = null;
	}
	
	/**
	 * Returns the position in the current list, sorted by order, or -1 when no entry has that id.
	 */
	public int indexForFAQ(int faqId) {
		for(int i = 0; i < mFAQS.size(); i++) {
			FAQ faq = mFAQS.get(i);
			if(faq.getFaqId() == faqId) {
				return i;
			}
		}
		
		return -1;
	}
	
	public List<FAQ> getFAQS() {
		return mFAQS;
	}
	
	public Date getUpdatedDate() {
		return mUpdatedDate;
	}
	
	public Exception getErrorGettingFaqs() {
		return mErrorGettingFaqs;
	}
	
	public boolean isGettingFaqs() {
		return mGettingFaqs;
	}
	
	public static class GotFAQsMessage {}
	public static class FailedToGetFAQsMessage {}
}
