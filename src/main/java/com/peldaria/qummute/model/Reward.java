/*
 * Holds one reward offer, filled from server JSON in tiers. saveRewardFromJSONObject always reads
 * the id, ad, type and featured flag. It adds the list-level fields when either flag is set, and
 * adds description, terms, survey, provider, frequency and fulfillment only when detailedOnly is
 * true. fetchReward downloads one reward by id, merges its "data" object through the same parser
 * with detailedOnly set, and reports the outcome as EventBus messages; mGettingReward makes
 * overlapping fetches no-ops. Text fields holding HTML are turned into Spanned on first use and
 * cached in transient fields that the matching setters reset.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.text.Spanned;

import com.peldaria.qummute.view.HTML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Reward implements Serializable {
    private static final String TAG = "QM_Reward";

    /**
     * Ad image URL after FormCheck.checkUrlStringForQummuteServer; the "ad_relative" key wins over
     * "ad" when both are present.
     */
    private String mAd;
    private List<Integer> mCategories;
    private String mDetails;
    /**
     * The three distances stay 0.0 when the JSON has no matching key; the parser does no unit
     * conversion.
     */
    private double mDistanceFromUser;
    private double mDistanceFromHome;
    private double mDistanceFromOrg;
    private double mDollarValue;
    /**
     * Null unless the server sent a positive millisecond value under "end" or "end_date"; the same
     * rule holds for mStartDate.
     */
    private Date mEndDate;
    private Fulfillment mFulfillment;
    private int mInventory;
    private List<Location> mLocations;
    private String mLogo;
    private boolean mMobile;
    /**
     * The JSON parser never fills this; it changes only through setMobileCoupon.
     */
    private MobileCoupon mMobileCoupon;
    private String mName;
    private int mPoints;
    private boolean mPrint;
    private Frequency mFrequency;
    private int mRedemptions;
    private String mRewardCompany;
    private int mRewardId;
    private int mRewardType;
    private String mRule;
    private String mSponsor;
    private Date mStartDate;
    private List<SurveyQuestion> mSurveyQuestions;
    /**
     * The Spanned caches are transient, so Java serialization skips them. After deserialization
     * they are null, and the lazy getters rebuild them from mDetails, mName and mTerms.
     */
    private transient Spanned mDetailsSpanned;
    private transient Spanned mNameSpanned;
    private transient Spanned mTermsSpanned;
    private String mTerms;
    private Date mUserLastRedeemedDate;
    private int mUserPointsAvailable;
    private String mWebsite;
    private RewardProvider mProvider;
    private boolean mFeatured;
    private Date mUpdatedDate;
    /**
     * Cause of the last failed fetch; null while a fetch is running, after success, or when the
     * fetch failed because the id was not positive.
     */
    private Exception mErrorGettingReward;
    /**
     * True from the start of fetchReward until a success or failure callback; a fetchReward call
     * made while it is true does nothing.
     */
    private boolean mGettingReward;

    /**
     * init runs first, so the lists, fulfillment, frequency and provider are non-null even before
     * any JSON is parsed.
     */
    public Reward() {
        init();
    }

    /**
     * Builds the default sub-objects, then parses; with both flags false only the id, ad, type and
     * featured flag are read.
     */
    public Reward(JSONObject jsonObject,
                  boolean basicOnly,
                  boolean detailedOnly) {
        init();
        saveRewardFromJSONObject(jsonObject, basicOnly, detailedOnly);
    }

    /**
     * Gives the collections and sub-objects non-null starting values; the parser still null-checks
     * the lists because the setters accept null.
     */
    private void init() {
        mCategories = new ArrayList<>();
        mLocations = new ArrayList<>();
        mFulfillment = new Fulfillment();
        mFrequency = new Frequency();
        mSurveyQuestions = new ArrayList<>();
        mProvider = new RewardProvider();
    }

    /**
     * Merges JSON into this object rather than resetting it: a field changes only when its key is
     * present, so fields from an earlier call survive. For example, a list entry parsed with
     * basicOnly=true and later merged by fetchReward with detailedOnly=true keeps its name and
     * locations and gains description, terms and survey. A null jsonObject changes nothing.
     */
    public void saveRewardFromJSONObject(JSONObject jsonObject,
                                         boolean basicOnly,
                                         boolean detailedOnly) {
        if (jsonObject != null) {
            if (jsonObject.has("id")) {
                // optInt yields 0 when "id" holds something non-numeric, and fetchReward then
                // treats the reward as having no id.
                mRewardId = jsonObject.optInt("id", 0);
            }
            if (jsonObject.has("ad_relative")) {
                String tempAd = WebService.optString(jsonObject, "ad_relative");

                if (tempAd != null) {
                    mAd = FormCheck.checkUrlStringForQummuteServer(tempAd);
                }
            }
            // The fallback tests mAd itself, so on a repeat parse an ad stored earlier stops "ad"
            // from being read even when "ad_relative" is missing.
            if (mAd == null) {
                if (jsonObject.has("ad")) {
                    String tempAd = WebService.optString(jsonObject, "ad");

                    if (tempAd != null) {
                        mAd = FormCheck.checkUrlStringForQummuteServer(tempAd);
                    }
                }
            }
            if (jsonObject.has("type")) {
                mRewardType = jsonObject.optInt("type", 0);
            }
            if (jsonObject.has("featured")) {
                mFeatured = jsonObject.optBoolean("featured", false);
            }

            // Parse only certain details, depending on requested options!
            if (basicOnly || detailedOnly) {
                if (jsonObject.has("name")) {
                    mName = WebService.optString(jsonObject, "name");
                }
                if (jsonObject.has("company")) {
                    mRewardCompany = WebService.optString(jsonObject, "company");
                }
                // As with the ad, "reward_company" is read only while no company is stored yet,
                // including one from an earlier parse.
                if (mRewardCompany == null) {
                    if (jsonObject.has("reward_company")) {
                        mRewardCompany = WebService.optString(jsonObject, "reward_company");
                    }
                }
                // "icon" is tried only when the "logo" key is missing; a "logo" key with an
                // unusable value leaves the logo unchanged rather than falling back.
                String tempLogo = null;
                if (jsonObject.has("logo")) {
                    tempLogo = WebService.optString(jsonObject, "logo");
                } else if (jsonObject.has("icon")) {
                    tempLogo = WebService.optString(jsonObject, "icon");
                }
                if (tempLogo != null) {
                    mLogo = FormCheck.checkUrlStringForQummuteServer(tempLogo);
                }
                if (jsonObject.has("distance")) {
                    mDistanceFromUser = jsonObject.optDouble("distance", 0);
                }
                if (jsonObject.has("distance_home")) {
                    mDistanceFromHome = jsonObject.optDouble("distance_home", 0);
                }
                if (jsonObject.has("distance_org")) {
                    mDistanceFromOrg = jsonObject.optDouble("distance_org", 0);
                }
                if (jsonObject.has("inventory")) {
                    mInventory = jsonObject.optInt("inventory", 0);
                }
                if (jsonObject.has("mobile_redemption")) {
                    mMobile = jsonObject.optBoolean("mobile_redemption", false);
                }
                if (jsonObject.has("points")) {
                    mPoints = jsonObject.optInt("points", 0);
                }
                if (jsonObject.has("print_redemption")) {
                    // Unlike the other flags, this defaults to true when the key is present but is
                    // not a boolean.
                    mPrint = jsonObject.optBoolean("print_redemption", true);
                }
                if (jsonObject.has("redemptions")) {
                    mRedemptions = jsonObject.optInt("redemptions", 0);
                }

                {
                    // "end" wins over "end_date" when both exist. The value is epoch milliseconds
                    // for Date(long). Zero, a negative value or a non-numeric value keeps whatever
                    // end date was stored before, so a date cannot be cleared through JSON.
                    long tempDate = 0;

                    if (jsonObject.has("end")) {
                        tempDate = jsonObject.optLong("end", 0);
                    } else if (jsonObject.has("end_date")) {
                        tempDate = jsonObject.optLong("end_date", 0);
                    }
                    if (tempDate > 0) {
                        mEndDate = new Date(tempDate);
                    }
                }
                {
                    long tempDate = 0;

                    if (jsonObject.has("start")) {
                        tempDate = jsonObject.optLong("start", 0);
                    } else if (jsonObject.has("start_date")) {
                        tempDate = jsonObject.optLong("start_date", 0);
                    }
                    if (tempDate > 0) {
                        mStartDate = new Date(tempDate);
                    }
                }

                // The list is replaced only when "categories" is an actual array; optInt(i) stores
                // 0 for entries that are not numbers.
                if (jsonObject.has("categories")) {
                    JSONArray jsonCategories = jsonObject.optJSONArray("categories");

                    if (jsonCategories != null) {
                        if (mCategories == null) {
                            mCategories = new ArrayList<>();
                        } else {
                            mCategories.clear();
                        }
                        for (int i = 0; i < jsonCategories.length(); i++) {
                            int categoryId = jsonCategories.optInt(i);
                            mCategories.add(categoryId);
                        }
                    }
                }
                if (jsonObject.has("locations")) {
                    JSONArray jsonLocations = jsonObject.optJSONArray("locations");

                    if (jsonLocations != null) {
                        if (mLocations == null) {
                            mLocations = new ArrayList<>();
                        } else {
                            mLocations.clear();
                        }
                        for (int i = 0; i < jsonLocations.length(); i++) {
                            // optJSONObject returns null for an entry that is not an object, and
                            // that null goes straight to Location's constructor.
                            JSONObject jsonLocation = jsonLocations.optJSONObject(i);
                            mLocations.add(new Location(jsonLocation));
                        }
                    }
                }

                // Parse details, if requested
                if (detailedOnly) {
                    if (jsonObject.has("description")) {
                        mDetails = WebService.optString(jsonObject, "description");
                    }
                    if (jsonObject.has("rule")) {
                        mRule = WebService.optString(jsonObject, "rule");
                        // The rule has its HTML removed once at parse time, unlike details and
                        // terms, which keep their markup and are decoded into Spanned on demand.
                        if (mRule != null &&
                                mRule.length() > 0) {
                            mRule = HTML.removeHTMLFromString(mRule);
                        }
                    }
                    if (jsonObject.has("sponsor")) {
                        mSponsor = WebService.optString(jsonObject, "sponsor");
                    }
                    if (jsonObject.has("terms")) {
                        mTerms = WebService.optString(jsonObject, "terms");
                    }
                    if (jsonObject.has("website")) {
                        String tempWeb = WebService.optString(jsonObject, "website");

                        if (tempWeb != null) {
                            mWebsite = FormCheck.checkUrlStringForQummuteServer(tempWeb);
                        }
                    }
                    // Reads the "value" key into the dollar value, defaulting to 0 when it is not
                    // numeric.
                    if (jsonObject.has("value")) {
                        mDollarValue = jsonObject.optDouble("value", 0);
                    }
                    if (jsonObject.has("user_points_avail")) {
                        mUserPointsAvailable = jsonObject.optInt("user_points_avail", 0);
                    }
                    {
                        long tempDate = 0;

                        // With no positive value the previous last-redeemed date stays; it is
                        // never reset to null here.
                        if (jsonObject.has("user_last_redeemed")) {
                            tempDate = jsonObject.optLong("user_last_redeemed", 0);
                        }
                        if (tempDate > 0) {
                            mUserLastRedeemedDate = new Date(tempDate);
                        }
                    }
                    if (jsonObject.has("survey")) {
                        JSONArray jsonSurveyQuestions = jsonObject.optJSONArray("survey");

                        if (jsonSurveyQuestions != null) {
                            if (mSurveyQuestions == null) {
                                mSurveyQuestions = new ArrayList<>();
                            } else {
                                mSurveyQuestions.clear();
                            }
                            for (int i = 0; i < jsonSurveyQuestions.length(); i++) {
                                JSONObject jsonSurveyQuestion = jsonSurveyQuestions.optJSONObject(i);
                                mSurveyQuestions.add(new SurveyQuestion(jsonSurveyQuestion));
                            }
                        }
                    }
                    // Unlike frequency and fulfillment, the provider is rebuilt even when
                    // "provider" is not an object, in which case null is passed to RewardProvider.
                    if (jsonObject.has("provider")) {
                        JSONObject jsonProvider = jsonObject.optJSONObject("provider");
                        mProvider = new RewardProvider(jsonProvider);
                    }
                    if (jsonObject.has("frequency")) {
                        JSONObject jsonFrequency = jsonObject.optJSONObject("frequency");

                        if (jsonFrequency != null) {
                            mFrequency = new Frequency(jsonFrequency);
                        }
                    }
                    if (jsonObject.has("fulfillment")) {
                        JSONObject jsonFulfillment = jsonObject.optJSONObject("fulfillment");

                        if (jsonFulfillment != null) {
                            mFulfillment = new Fulfillment(jsonFulfillment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the full details for mRewardId. A non-positive id fails at once and synchronously
     * posts FailedToGetRewardMessage with a null error. If a fetch is already running, the call
     * returns with no message, because the running fetch posts one. Subscribers should register
     * before calling, since the failure path can post before this method returns.
     */
    public void fetchReward(Context context) {
        if (mRewardId > 0) {
            if (!mGettingReward) {
                mGettingReward = true;
                mErrorGettingReward = null;

                WebService webService = new WebService(context);
                webService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            // getJSONObject throws when "data" is missing or is not an object, and
                            // the catch sends that to failedToGetReward.
                            JSONObject jsonRootObject = new JSONObject(result);
                            JSONObject jsonObject = jsonRootObject.getJSONObject("data");

                            if (jsonObject != null) {
                                // basicOnly=false with detailedOnly=true selects the full parse,
                                // which merges into the fields already held.
                                saveRewardFromJSONObject(jsonObject, false, true);
                            }
                            // The busy flag and timestamp are updated before posting, so
                            // subscribers that read isGettingReward or getUpdatedDate see the
                            // finished state.
                            mGettingReward = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotRewardMessage());

                        } catch (Exception ex) {
                            failedToGetReward(ex);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception trapError) {
                        failedToGetReward(trapError);
                    }
                });
                // The reward id is appended to the offers path, so id 42 requests
                // "/member/offers/42".
                webService.callQummuteWebservice("/member/offers/" + String.valueOf(mRewardId),
                        "GET",
                        null,
                        null,
                        false,
                        null);
            }
        } else {
            failedToGetReward(null);
        }
    }

    /**
     * The shared failure path: it stores the cause, clears the busy flag and timestamp so a later
     * fetchReward can retry, then notifies subscribers.
     */
    private void failedToGetReward(Exception trapError) {
        mErrorGettingReward = trapError;
        mGettingReward = false;
        mUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetRewardMessage());
    }

    /**
     * Reports that this offer's ad was shown. It is skipped for a non-positive id, and its empty
     * listener means the result changes no state and posts no message.
     */
    public void displayedOfferAd(Context context) {
        if (mRewardId > 0) {
            // fire and forget!
            WebService webService = new WebService(context);
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {

                }

                @Override
                public void onDownloadFailed(Exception trapError) {

                }
            });
            webService.callQummuteWebservice("/public/offeradviews/" + String.valueOf(mRewardId) + "/put",
                    "GET",
                    null,
                    null,
                    false,
                    null);

        }
    }

    /**
     * Same reporting pattern as displayedOfferAd, but for a view of the offer details, sent to the
     * member path.
     */
    public void displayedOfferDetails(Context context) {
        if (mRewardId > 0) {
            // fire and forget!
            WebService webService = new WebService(context);
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {

                }

                @Override
                public void onDownloadFailed(Exception trapError) {

                }
            });
            webService.callQummuteWebservice("/member/offerdetailsviews/" + String.valueOf(mRewardId) + "/put",
                    "GET",
                    null,
                    null,
                    false,
                    null);

        }
    }


    public String getAd() {
        return mAd;
    }

    public void setAd(String ad) {
        mAd = ad;
    }

    public List<Integer> getCategories() {
        return mCategories;
    }

    public void setCategories(List<Integer> categories) {
        mCategories = categories;
    }

    public String getDetails() {
        return mDetails;
    }

    /**
     * Resetting the cache makes the next getDetailsSpanned decode the new text.
     */
    public void setDetails(String details) {
        mDetails = details;
        mDetailsSpanned = null;
    }

    /**
     * Decodes on first call and reuses the result afterwards. With null or empty details it
     * returns null and tries again on each call.
     */
    public Spanned getDetailsSpanned() {
        if (mDetailsSpanned == null) {
            if (mDetails != null &&
                    mDetails.length() > 0) {
                mDetailsSpanned = HTML.decodeHTMLFromString(mDetails);
            }
        }
        return mDetailsSpanned;
    }

    /**
     * Replaces the cache without touching mDetails; the next setDetails discards this value.
     */
    public void setDetailsSpanned(Spanned detailsSpanned) {
        mDetailsSpanned = detailsSpanned;
    }

    public double getDistanceFromUser() {
        return mDistanceFromUser;
    }

    public void setDistanceFromUser(double distanceFromUser) {
        mDistanceFromUser = distanceFromUser;
    }

    public double getDistanceFromHome() {
        return mDistanceFromHome;
    }

    public void setDistanceFromHome(double distanceFromHome) {
        mDistanceFromHome = distanceFromHome;
    }

    public double getDistanceFromOrg() {
        return mDistanceFromOrg;
    }

    public void setDistanceFromOrg(double distanceFromOrg) {
        mDistanceFromOrg = distanceFromOrg;
    }

    public double getDollarValue() {
        return mDollarValue;
    }

    public void setDollarValue(double dollarValue) {
        mDollarValue = dollarValue;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    public Fulfillment getFulfillment() {
        return mFulfillment;
    }

    public void setFulfillment(Fulfillment fulfillment) {
        mFulfillment = fulfillment;
    }

    public int getInventory() {
        return mInventory;
    }

    public void setInventory(int inventory) {
        mInventory = inventory;
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    public void setLocations(List<Location> locations) {
        mLocations = locations;
    }

    public String getLogo() {
        return mLogo;
    }

    public void setLogo(String logo) {
        mLogo = logo;
    }

    public boolean isMobile() {
        return mMobile;
    }

    public void setMobile(boolean mobile) {
        mMobile = mobile;
    }

    public MobileCoupon getMobileCoupon() {
        return mMobileCoupon;
    }

    public void setMobileCoupon(MobileCoupon mobileCoupon) {
        mMobileCoupon = mobileCoupon;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
        // Clearing the cache keeps getNameSpanned from returning the old name's decoded text.
        mNameSpanned = null;
    }

    /**
     * Same lazy decode-and-cache as getDetailsSpanned, returning null for a null or empty name.
     */
    public Spanned getNameSpanned() {
        if (mNameSpanned == null) {
            if (mName != null &&
                    mName.length() > 0) {
                mNameSpanned = HTML.decodeHTMLFromString(mName);
            }
        }
        return mNameSpanned;
    }

    public void setNameSpanned(Spanned nameSpanned) {
        mNameSpanned = nameSpanned;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public boolean isPrint() {
        return mPrint;
    }

    public void setPrint(boolean print) {
        mPrint = print;
    }

    public Frequency getFrequency() {
        return mFrequency;
    }

    public void setFrequency(Frequency frequency) {
        mFrequency = frequency;
    }

    public int getRedemptions() {
        return mRedemptions;
    }

    public void setRedemptions(int redemptions) {
        mRedemptions = redemptions;
    }

    public String getRewardCompany() {
        return mRewardCompany;
    }

    public void setRewardCompany(String rewardCompany) {
        mRewardCompany = rewardCompany;
    }

    public int getRewardId() {
        return mRewardId;
    }

    public void setRewardId(int rewardId) {
        mRewardId = rewardId;
    }

    public int getRewardType() {
        return mRewardType;
    }

    public void setRewardType(int rewardType) {
        mRewardType = rewardType;
    }

    public String getRule() {
        return mRule;
    }

    /**
     * Stored exactly as given; HTML removal happens only in the JSON parser.
     */
    public void setRule(String rule) {
        mRule = rule;
    }

    public String getSponsor() {
        return mSponsor;
    }

    public void setSponsor(String sponsor) {
        mSponsor = sponsor;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public List<SurveyQuestion> getSurveyQuestions() {
        return mSurveyQuestions;
    }

    public void setSurveyQuestions(List<SurveyQuestion> surveyQuestions) {
        mSurveyQuestions = surveyQuestions;
    }

    public String getTerms() {
        return mTerms;
    }

    public void setTerms(String terms) {
        mTerms = terms;
        // Drops the decoded terms so getTermsSpanned rebuilds them from the new string.
        mTermsSpanned = null;
    }

    /**
     * Same lazy decode-and-cache as getDetailsSpanned, returning null for null or empty terms.
     */
    public Spanned getTermsSpanned() {
        if (mTermsSpanned == null) {
            if (mTerms != null &&
                    mTerms.length() > 0) {
                mTermsSpanned = HTML.decodeHTMLFromString(mTerms);
            }
        }
        return mTermsSpanned;
    }

    public void setTermsSpanned(Spanned termsSpanned) {
        mTermsSpanned = termsSpanned;
    }

    public Date getUserLastRedeemedDate() {
        return mUserLastRedeemedDate;
    }

    public void setUserLastRedeemedDate(Date userLastRedeemedDate) {
        mUserLastRedeemedDate = userLastRedeemedDate;
    }

    public int getUserPointsAvailable() {
        return mUserPointsAvailable;
    }

    public void setUserPointsAvailable(int userPointsAvailable) {
        mUserPointsAvailable = userPointsAvailable;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public RewardProvider getProvider() {
        return mProvider;
    }

    public void setProvider(RewardProvider provider) {
        mProvider = provider;
    }

    public boolean isFeatured() {
        return mFeatured;
    }

    public void setFeatured(boolean featured) {
        mFeatured = featured;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    /**
     * Time of the last successful fetchReward; null before one succeeds and after any failure.
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingReward() {
        return mErrorGettingReward;
    }

    public boolean isGettingReward() {
        return mGettingReward;
    }

    /**
     * Posted after a successful fetch. It carries no data, so subscribers read the Reward they
     * already hold.
     */
    public static class GotRewardMessage {
        public GotRewardMessage() {
        }
    }

    /**
     * Posted on any fetch failure; getErrorGettingReward gives the cause, which can be null.
     */
    public static class FailedToGetRewardMessage {
        public FailedToGetRewardMessage() {
        }
    }
}
