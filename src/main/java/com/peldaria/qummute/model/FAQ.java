/*
 * Model of one FAQ entry filled from a JSON object, with each field set only when its key is
 * present. The answer is converted by WebViewRequest at parse time. The styled form of the
 * question is decoded from HTML only when first asked for, then cached in a transient field, so it
 * is rebuilt after deserialization. Changing the question through its setter drops that cache.
 */
package com.peldaria.qummute.model;

import android.text.Spanned;

import com.peldaria.qummute.view.HTML;

import java.io.Serializable;

import org.json.JSONObject;

public class FAQ implements Serializable {

	private int mFaqId;
	private String mQuestion;
	private transient Spanned mQuestionSpanned;
	private String mAnswer;
	private int mOrder;
	private boolean mActive;
	
	public FAQ() {}
	
	public FAQ(JSONObject joFaq) {
		saveFAQFromJSONObject(joFaq);
	}
	
	public void saveFAQFromJSONObject(JSONObject joFaq) {
		if(joFaq != null) {
			if(joFaq.has("id")) {
				// A present id that cannot be read as an int becomes -1.
				mFaqId = joFaq.optInt("id", -1);
			}
			
			if(joFaq.has("question")) {
				mQuestion = WebService.optString(joFaq, "question");
			}
			
			if(joFaq.has("answer")) {
				mAnswer = WebService.optString(joFaq, "answer");
				if(mAnswer != null) {
					mAnswer = WebViewRequest.convertNRFunctionsToNativeLinksInContent(mAnswer);
				}
			}
			
			if(joFaq.has("order")) {
				mOrder = joFaq.optInt("order", 0);
			}
			
			if(joFaq.has("active")) {
				mActive = joFaq.optBoolean("active", false);
			}
		}
	}
	
	public int getFaqId() {
		return mFaqId;
	}
	
	public void setFaqId(int faqId) {
		mFaqId = faqId;
	}
	
	public String getQuestion() {
		return mQuestion;
	}
	
	public void setQuestion(String question) {
		mQuestion = question;
		// Drops the cached styled question so the next getQuestionSpanned call decodes the new
		// text instead of returning stale output.
		mQuestionSpanned = null;
	}
	
	public Spanned getQuestionSpanned() {
		// The cache stays null for a null or empty question, so each such call retries and returns
		// null.
		if(mQuestionSpanned == null) {
			if(mQuestion != null && mQuestion.length() > 0) {
				mQuestionSpanned = HTML.decodeHTMLFromString(mQuestion);
			}
		}
		
		return mQuestionSpanned;
	}
	
	public void setQuestionSpanned(Spanned questionSpanned) {
		mQuestionSpanned = questionSpanned;
	}
	
	public String getAnswer() {
		return mAnswer;
	}
	
	public void setAnswer(String answer) {
		mAnswer = answer;
	}
	
	public int getOrder() {
		return mOrder;
	}
	
	public void setOrder(int order) {
		mOrder = order;
	}
	
	public boolean isActive() {
		return mActive;
	}
	
	public void setActive(boolean active) {
		mActive = active;
	}
}
