/*
 * One help topic whose list fields come from JSON and whose full content can be fetched separately
 * by id. fetchTopic marks the topic as loading and sends a GET to the member help path for its id.
 * On success the listener stores the converted content and posts GotHelpTopicMessage; on a failure
 * or a parse error it stores the exception and posts FailedToGetHelpTopicMessage. mTopicHeading is
 * never read from JSON and is set only by whoever builds the topic list.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class HelpTopic implements Serializable {

	private int mTopicId;
	private int mTopicCategory;
	private boolean mTopicHeading;
	private String mTitle;
	private String mContent;
	private int mOrder;
	
	private Exception mError;
	
	private boolean mGettingTopic;
	
	private transient WebService mWebService;
	
	public HelpTopic() {
		
	}
	
	public HelpTopic(JSONObject joHelpTopic) {
		saveHelpTopicFromJSONObject(joHelpTopic);
	}
	
	public void saveHelpTopicFromJSONObject(JSONObject joHelpTopic) {
		if(joHelpTopic != null) {
			// Unlike FAQ, each parsed field is reassigned on every call, with a default when its
			// key is missing.
			mTopicId = joHelpTopic.optInt("id", -1);
			mTopicCategory = joHelpTopic.optInt("category", 0);
			mTitle = joHelpTopic.optString("label", null);
			mContent = joHelpTopic.optString("content", null);
			if(mContent != null) {
				 mContent = WebViewRequest.convertNRFunctionsToNativeLinksInContent(mContent);
			}
			mOrder = joHelpTopic.optInt("order", 0);
		}
	}
	
	public void fetchTopic(Context context) {
		// There is no in-flight check here, so calling again during a request issues another
		// request on the same WebService.
		mGettingTopic = true;
		mError = null;
		
		// The WebService is transient, so a deserialized topic builds a new one with a new
		// listener on its next fetch.
		if(mWebService == null) {
			mWebService = new WebService(context);
			mWebService.setDownloadListener(new WebService.DownloadListener() {
				
				@Override
				public void onDownloadFailed(Exception exception) {
					mError = exception;
					mGettingTopic = false;
					EventBus.getDefault().post(new FailedToGetHelpTopicMessage());
				}
				
				@Override
				public void onDownloadComplete(String data) {
					try {
						JSONObject jo = new JSONObject(data);
						// A missing data key sets the content to null while still reporting
						// success.
						mContent = jo.optString("data", null);
						if(mContent != null) {
							mContent = WebViewRequest.convertNRFunctionsToNativeLinksInContent(mContent);
						}
						
						mGettingTopic = false;
						EventBus.getDefault().post(new GotHelpTopicMessage());
					} catch (Exception e) {
						mError = e;
						mGettingTopic = false;
						EventBus.getDefault().post(new FailedToGetHelpTopicMessage());
					}
				}
			});
		}
		
		mWebService.callQummuteWebservice("/member/help/" + getTopicId(), "GET", null, null, false, null);
	}
	
	public int getTopicId() {
		return mTopicId;
	}
	
	public void setTopicId(int topicId) {
		mTopicId = topicId;
	}
	
	public int getTopicCategory() {
		return mTopicCategory;
	}
	
	public void setTopicCategory(int topicCategory) {
		mTopicCategory = topicCategory;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setContent(String content) {
		mContent = content;
	}
	
	public int getOrder() {
		return mOrder;
	}
	
	public void setOrder(int order) {
		mOrder = order;
	}
	
	public boolean isTopicHeading() {
		return mTopicHeading;
	}
	
	public void setTopicHeading(boolean topicHeading) {
		mTopicHeading = topicHeading;
	}
	
	public Exception getError() {
		return mError;
	}
	
	public void setError(Exception error) {
		mError = error;
	}
	
	public boolean isGettingTopic() {
		return mGettingTopic;
	}
	
	public static class GotHelpTopicMessage {}
	public static class FailedToGetHelpTopicMessage {}
}
