/*
 * Process-wide cache of help topics from the member help endpoint, reached through get().
 * fetchTopics clears a list older than 86400 seconds and replays a fresh list through
 * GotHelpTopicsMessage unless a refresh was asked for. Otherwise it starts one request, with
 * mGettingTopics blocking overlapping requests. The response callback builds the topics, marks
 * headings by category, stores the list and posts the message, while any failure clears the list
 * and posts FailedToGetHelpTopicsMessage. refreshTopics sets the refresh flag so the cache is
 * bypassed.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class HelpTopics {

	private static HelpTopics sHelpTopics;
	
	private List<HelpTopic> mTopics;
	private Date mUpdatedDate;
	
	private boolean mGettingTopics;
	private boolean mRefresh;
	private Exception mErrorGettingTopics;
	
	private transient WebService mWebService;
	
	public static HelpTopics get() {
		if(sHelpTopics == null) {
			sHelpTopics = new HelpTopics();
		}
		
		return sHelpTopics;
	}
	
	private HelpTopics() {
		mTopics = new ArrayList<HelpTopic>();
	}
	
	public void fetchTopics(Context context) {
		if(mUpdatedDate != null) {
			Date now = new Date();
        	int secondsSinceLastUpdated = (int) ((now.getTime() - mUpdatedDate.getTime()) / 1000);
        	// Example: a list updated 100,000 seconds ago exceeds 86400, so the list and
        	// mUpdatedDate are cleared and a new download follows.
        	if(secondsSinceLastUpdated > 86400) {
        		clearTopics();
        	}
		}
		
		// A fresh cache is answered at once with the success message, and no request is made.
		if(mUpdatedDate != null && mRefresh == false) {
			EventBus.getDefault().post(new GotHelpTopicsMessage());
			return;
		}
		
		// A request already running will post its own result, so this call returns without
		// starting another.
		if(mGettingTopics) {
			return;
		}
		mGettingTopics = true;
		mErrorGettingTopics = null;
		
		if(mWebService == null) {
			// The listener is attached once and reused for every later request on this WebService.
			mWebService = new WebService(context.getApplicationContext());
			mWebService.setDownloadListener(new WebService.DownloadListener() {
				@Override
				public void onDownloadFailed(Exception exception) {
					failedToGetTopics(exception);
				}
				
				@Override
				public void onDownloadComplete(String data) {
					try {
						JSONObject jo = new JSONObject(data);
						JSONArray jaFaqs = jo.getJSONArray("data");
						List<HelpTopic> topics = new ArrayList<HelpTopic>();
						if(jaFaqs != null && jaFaqs.length() > 0) {
							for(int i = 0; i < jaFaqs.length(); i++) {
								JSONObject joHelpTopic = jaFaqs.getJSONObject(i);
								HelpTopic faq = new HelpTopic(joHelpTopic);
								topics.add(faq);
							}
						}
						
						// A topic is a heading only when it is the sole topic in its category;
						// each topic is compared with every topic, itself included, so the count
						// is at least 1; example: categories 1, 1, 2 give headings false, false,
						// true.
						for(HelpTopic topic : topics) {
							int matchingTopics = 0;
							for(int i = 0; i < topics.size(); i++) {
								HelpTopic matchingTopic = topics.get(i);
								if(topic.getTopicCategory() == matchingTopic.getTopicCategory()) {
									matchingTopics++;
								}
							}
							
							topic.setTopicHeading(matchingTopics == 1);
						}
						
						// Topics keep the order the server sent; unlike the FAQ list, they are not
						// sorted.
						mTopics = topics;
						mGettingTopics = false;
						mRefresh = false;
						mUpdatedDate = new Date();
						
						EventBus.getDefault().post(new GotHelpTopicsMessage());
					} catch (Exception e) {
						failedToGetTopics(e);
					}
				}
			});
		}
		
		mWebService.callQummuteWebservice("/member/help", "GET", null, null, false, null);
	}
	
	private void failedToGetTopics(Exception exception) {
		mErrorGettingTopics = exception;
		// Clearing also nulls mUpdatedDate, so the next fetch goes back to the network.
		clearTopics();
		
		mGettingTopics = false;
		mUpdatedDate = null;
		mRefresh = false;
		
		EventBus.getDefault().post(new FailedToGetHelpTopicsMessage());
	}
	
	public void refreshTopics(Context context) {
		mRefresh = true;
		fetchTopics(context);
	}
	
	private void clearTopics() {
		mTopics.clear();
		mUpdatedDate = null;
	}
	
	/**
	 * Returns the position in the current list, or -1 when no topic has that id.
	 */
	public int indexForTopic(int topicId) {
		for(int i = 0; i < mTopics.size(); i++) {
			HelpTopic topic = mTopics.get(i);
			if(topic.getTopicId() == topicId) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the same object held in the list, so a fetchTopic call on it fills content in the
	 * cached entry; null when no topic matches.
	 */
	public HelpTopic topicWithId(int topicId) {
		for(int i = 0; i < mTopics.size(); i++) {
			HelpTopic topic = mTopics.get(i);
			if(topic.getTopicId() == topicId) {
				return topic;
			}
		}
		
		return null;
	}
	
	public List<HelpTopic> getTopics() {
		return mTopics;
	}
	
	public Date getUpdatedDate() {
		return mUpdatedDate;
	}
	
	public Exception getErrorGettingTopics() {
		return mErrorGettingTopics;
	}
	
	public boolean isGettingTopics() {
		return mGettingTopics;
	}
	
	public static class GotHelpTopicsMessage {}
	public static class FailedToGetHelpTopicsMessage {}
}
