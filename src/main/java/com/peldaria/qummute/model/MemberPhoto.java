/*
 * Stores up to three photo URLs read from JSON and returns, for each size, the best URL available.
 * Each getter falls back to the other sizes when its own is missing, so a member with any single
 * photo yields that photo from all three getters.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberPhoto implements Serializable {
    private String mLargeURL;
    private String mMediumURL;
    private String mSmallURL;

    public MemberPhoto() {

    }

    public MemberPhoto(JSONObject jsonObject) {
        saveMemberPhotoFromJSONObject(jsonObject);
    }

    /**
     * Each key is read on its own; an absent, empty or "null" value clears that field, otherwise
     * the value goes through FormCheck.checkUrlStringForQummuteServer before it is stored. A null
     * object leaves all fields unchanged.
     */
    public void saveMemberPhotoFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {

            // set the photo url
            String photoURL = jsonObject.optString("photo", null);
            // Also rejects the word null in any letter case, which a JSON null value can be read
            // as.
            if (photoURL != null && photoURL.length() > 0 && !photoURL.equalsIgnoreCase("null")) {
                photoURL = FormCheck.checkUrlStringForQummuteServer(photoURL);
                mLargeURL = photoURL;
            } else {
                mLargeURL = null;
            }

            // set the medium photo url
            String mediumPhotoURL = jsonObject.optString("photoMedium", null);
            if (mediumPhotoURL != null && mediumPhotoURL.length() > 0 && !mediumPhotoURL.equalsIgnoreCase("null")) {
                mediumPhotoURL = FormCheck.checkUrlStringForQummuteServer(mediumPhotoURL);
                mMediumURL = mediumPhotoURL;
            } else {
                mMediumURL = null;
            }

            // set the small photo url
            String smallPhotoURL = jsonObject.optString("photoSmall", null);
            if (smallPhotoURL != null && smallPhotoURL.length() > 0 && !smallPhotoURL.equalsIgnoreCase("null")) {
                smallPhotoURL = FormCheck.checkUrlStringForQummuteServer(smallPhotoURL);
                mSmallURL = smallPhotoURL;
            } else {
                mSmallURL = null;
            }
        }
    }

    /**
     * Falls back large, then medium, then small; for example, with only a small URL set, it
     * returns the small URL.
     */
    public String getLargeURL() {
        if (mLargeURL != null && mLargeURL.length() > 0) {
            return mLargeURL;
        }
        if (mMediumURL != null && mMediumURL.length() > 0) {
            return mMediumURL;
        }
        if (mSmallURL != null && mSmallURL.length() > 0) {
            return mSmallURL;
        }
        return null;
    }

    /**
     * Stores the value as given, without the URL check the JSON path applies; an empty string is
     * treated as absent by the getters.
     */
    public void setLargeURL(String largeURL) {
        mLargeURL = largeURL;
    }

    /**
     * Falls back medium, then large, then small, so the nearest larger size wins before the
     * smaller one.
     */
    public String getMediumURL() {
        if (mMediumURL != null && mMediumURL.length() > 0) {
            return mMediumURL;
        }
        if (mLargeURL != null && mLargeURL.length() > 0) {
            return mLargeURL;
        }
        if (mSmallURL != null && mSmallURL.length() > 0) {
            return mSmallURL;
        }
        return null;
    }

    public void setMediumURL(String mediumURL) {
        mMediumURL = mediumURL;
    }

    /**
     * Falls back small, then medium, then large, preferring the next size up.
     */
    public String getSmallURL() {
        if (mSmallURL != null && mSmallURL.length() > 0) {
            return mSmallURL;
        }
        if (mMediumURL != null && mMediumURL.length() > 0) {
            return mMediumURL;
        }
        if (mLargeURL != null && mLargeURL.length() > 0) {
            return mLargeURL;
        }
        return null;
    }

    public void setSmallURL(String smallURL) {
        mSmallURL = smallURL;
    }
}
