/*
 * Holds an affiliation id and a list of postfix strings read from a JSON object, filled by the
 * JSON constructor or by calling the save method directly, and exposed through plain getters and
 * setters. A key missing from the JSON leaves its field unchanged, so calling the save method
 * again merges new values into the object instead of resetting it.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailVerify implements Serializable {

	private int mAffiliationId;
	private List<String> mPostfixes;
	
	public EmailVerify() {}
	
	public EmailVerify(JSONObject joEmailVerify) {
		saveEmailVerifyFromJSONObject(joEmailVerify);
	}
	
	public void saveEmailVerifyFromJSONObject(JSONObject joEmailVerify) {
		if(joEmailVerify != null) {
			if(joEmailVerify.has("affiliation_id")) {
				mAffiliationId = joEmailVerify.optInt("affiliation_id", 0);
			}
			
			// The postfix list is replaced only when the key is present; if reading the array
			// throws partway through, the entries read so far are kept and the exception is
			// discarded.
			if(joEmailVerify.has("postfixes")) {
				List<String> postfixes = new ArrayList<String>();
				
				try {
					JSONArray jaPostfixes = joEmailVerify.getJSONArray("postfixes");
					if(jaPostfixes != null && jaPostfixes.length() > 0) {
						for(int i = 0; i < jaPostfixes.length(); i++) {
							postfixes.add(jaPostfixes.getString(i));
						}
					}
				} catch (Exception e) {}
				
				mPostfixes = postfixes;
			}
		}
	}

	public int getAffiliationId() {
		return mAffiliationId;
	}

	public void setAffiliationId(int affiliationId) {
		mAffiliationId = affiliationId;
	}

	public List<String> getPostfixes() {
		return mPostfixes;
	}

	public void setPostfixes(List<String> postfixes) {
		mPostfixes = postfixes;
	}
}
