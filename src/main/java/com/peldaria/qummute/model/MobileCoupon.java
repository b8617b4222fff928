/*
 * Holds a mobile coupon's barcode, owner name, promo and voucher details, filled from one JSON
 * object. Most strings are read with WebService.optString; the expiry becomes a Date and the
 * voucher URL goes through FormCheck.checkUrlStringForQummuteServer. fullName joins the first and
 * last names for display.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class MobileCoupon implements Serializable {
    private String mBarcodeImage;
    private String mBarcodeText;
    private String mData;
    private Date mExpiry;
    private String mFirstName;
    private String mLastName;
    private String mPromoCode;
    private String mRandom;
    private boolean mShowLocations;
    private String mUsage;
    private String mVoucher;

    public MobileCoupon() {

    }

    public MobileCoupon(JSONObject json) {
        saveMobileCouponFromJSONObject(json);
    }

    /**
     * A null object leaves every field unchanged; absent keys take whatever value
     * WebService.optString returns for them.
     */
    public void saveMobileCouponFromJSONObject(JSONObject json) {
        if (json != null) {
            mBarcodeImage = WebService.optString(json, "barcode_image");
            mBarcodeText = WebService.optString(json, "barcode_text");
            mData = WebService.optString(json, "data");

            // Expiry is epoch milliseconds; zero, a negative value or a missing key leaves mExpiry
            // as it was.
            if (json.has("expiry")) {
                long expiryInMillis = json.optLong("expiry", 0);

                if (expiryInMillis > 0) {
                    mExpiry = new Date(expiryInMillis);
                }
            }

            mFirstName = WebService.optString(json, "firstName");
            mLastName = WebService.optString(json, "lastName");
            mPromoCode = WebService.optString(json, "promo_code");
            mRandom = WebService.optString(json, "random");
            // Defaults to false when the key is missing.
            mShowLocations = json.optBoolean("show_locations", false);
            mUsage =  WebService.optString(json, "usage");

            // The voucher is touched only when the key is present, and only a non-null value goes
            // through the URL check.
            if (json.has("voucher_url")) {
                mVoucher = WebService.optString(json, "voucher_url");

                if (mVoucher != null) {
                    mVoucher = FormCheck.checkUrlStringForQummuteServer(mVoucher);
                }
            }
        }
    }

    /**
     * Adds the separating space only when both parts are non-empty; for example, first X and last
     * Y give "X Y", last Y alone gives "Y", and neither gives an empty string, never null.
     */
    public String fullName() {
        String fullName = "";

        if (mFirstName != null && mFirstName.length() > 0) {
            fullName += mFirstName;
        }

        if (mLastName != null && mLastName.length() > 0) {
            if (fullName.length() > 0) {
                fullName += " ";
            }
            fullName += mLastName;
        }

        return fullName;
    }

    public String getBarcodeImage() {
        return mBarcodeImage;
    }

    public void setBarcodeImage(String barcodeImage) {
        mBarcodeImage = barcodeImage;
    }

    public String getBarcodeText() {
        return mBarcodeText;
    }

    public void setBarcodeText(String barcodeText) {
        mBarcodeText = barcodeText;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public Date getExpiry() {
        return mExpiry;
    }

    public void setExpiry(Date expiry) {
        mExpiry = expiry;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getPromoCode() {
        return mPromoCode;
    }

    public void setPromoCode(String promoCode) {
        mPromoCode = promoCode;
    }

    public String getRandom() {
        return mRandom;
    }

    public void setRandom(String random) {
        mRandom = random;
    }

    public boolean isShowLocations() {
        return mShowLocations;
    }

    public void setShowLocations(boolean showLocations) {
        mShowLocations = showLocations;
    }

    public String getUsage() {
        return mUsage;
    }

    public void setUsage(String usage) {
        mUsage = usage;
    }

    public String getVoucher() {
        return mVoucher;
    }

    /**
     * Stores the value as given, without the URL check the JSON path applies.
     */
    public void setVoucher(String voucher) {
        mVoucher = voucher;
    }

}
