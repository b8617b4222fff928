/*
 * Keeps one process-wide list of rewards downloaded from the server, a filtered and sorted view of
 * that list, and a separate device-local store of mobile coupons saved in shared preferences as
 * JSON. fetchRewards decides whether to download and builds a member or public request. The
 * download listener parses the reply into mAllRewards, derives mRewards through
 * filterAndSortRewards or filterRewardsForBranding, then posts GotRewardsDoneMessage, or
 * FailedToGetRewardsMessage on any failure. EventBus messages about redemptions, locations and
 * profile changes either mark the list for refresh or clear it, so the next fetchRewards call
 * downloads again.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

// Model of all rewards in the system; contains the criteria object for filtering/sorting
public class Rewards  {
    private static final String TAG = "QM_Rewards";

    /**
     * Key under which the JSON array of locally stored coupon rewards is saved in the default
     * shared preferences; data saved under a different key would no longer be read.
     */
    private static final String LOCALLY_STORED_REWARDS_KEY = "AGILE MILE LOCALLY STORED REWARDS KEY";

    /**
     * Created lazily by get and kept for the life of the process, so list, flags and criteria are
     * shared by every caller.
     */
    private static Rewards sRewards;

    /**
     * Created on the first download request and reused; its download listener is attached only
     * once, so it keeps the application context from that first call.
     */
    private transient WebService mWebService; // webservice to get rewards data
    private List<Reward> mRewards; // criteria-filtered list of rewards
    private List<Reward> mAllRewards; // entire list of all rewards

    /**
     * Set by a redemption message or by refreshRewards; it makes the next fetchRewards download
     * even when the list is under ten minutes old, and is cleared after success or failure.
     */
    private boolean mRefresh; // is it time to refresh the list

    private Date mUpdatedDate; // date the rewards were updated from the server
    private Exception mErrorGettingRewards; // error from get rewards web service
    private boolean mGettingRewards; // flag indicating rewards are currently being retrieved
    private boolean mDownloadedDistance; // flag indicating distance to reward record from server

    private boolean mFilteredRewardsForBrand; // flag indicating rewards are filtered to brand specs

    private RewardsCriteria mCriteria; // object with criteria used to filter list of rewards

    /**
     * Start time of the current phase, used only to log elapsed seconds for downloading, parsing
     * and filtering.
     */
    private Date mTestTimer;

    /**
     * 14400 seconds is four hours; a stored mobile coupon whose last redemption is older than this
     * is dropped from the local store.
     */
    private static final double MOBILE_COUPON_EXPIRATION_IN_SECONDS = 14400;

    // singleton
    public static Rewards get(Context context) {
        // The first caller's context is used only to build the initial criteria.
        if (sRewards == null)
            sRewards = new Rewards(context);

        return sRewards;
    }

    /**
     * Starts with empty, non-null lists and default criteria, and registers with the default
     * EventBus so the handlers below receive messages on the main thread; no call here unregisters
     * it.
     */
    private Rewards(Context context) {
        mRewards = new ArrayList<>();
        mAllRewards = new ArrayList<>();
        mCriteria = new RewardsCriteria(context);
        EventBus.getDefault().register((this));
    }

    /**
     * A redemption only flags a refresh: the current list stays visible until the next
     * fetchRewards downloads a new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeemedRewardMessage(User.RedeemedRewardMessage message) {
        rewardsChanged();
    }

    /**
     * Home, organization and profile changes empty the lists and null the update date, so the next
     * fetchRewards must download even inside the ten-minute window.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeLocationChangedMessage(Location.HomeLocationChangedMessage message) {
        regionChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationLocationChangedMessage(Location.OrganizationLocationChangedMessage message) {
        regionChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage message) {
        regionChanged();
    }

    private void rewardsChanged() {
        mRefresh = true;
    }

    private void regionChanged() {
        clearRewards();
    }

    /**
     * The result arrives only as an EventBus message. Either a download starts and the listener
     * posts later, or a download is already running and this call posts nothing, or the cached
     * list is reused and GotRewardsDoneMessage is posted at once.
     */
    public void fetchRewards(Context context) {
        final Context appContext = context.getApplicationContext();
        if (mUpdatedDate != null) {
            // Lists older than ten minutes are discarded before the check below. Example: updated
            // 11 minutes ago gives 660 seconds, more than 600, so clearRewards nulls mUpdatedDate
            // and a download follows; at 9 minutes (540) the cached list is kept.
            long timeSinceUpdated = (int)((new Date().getTime() - mUpdatedDate.getTime()) / 1000);     // converting milli to seconds
            if (timeSinceUpdated > 10 * 60)
                clearRewards();
        }

        // only fetch rewards if never fetched or if refresh flag is set
        if (mUpdatedDate == null || mRefresh) {
            // Guards against overlapping requests: a second call while a download runs returns
            // without posting, and the pending listener's message serves both callers.
            if (!mGettingRewards) {
                mGettingRewards = true;
                // Cleared so a previous failure is not reported while this request runs.
                mErrorGettingRewards = null;

                // prep and fire web service call
                if (mWebService == null) {
                    // The listener is attached only here, once per instance, and captures
                    // appContext from this first call.
                    mWebService = new WebService(context.getApplicationContext());

                    // set listener for webservice to run when it's done and performing asynchronous code
                    mWebService.setDownloadListener(new WebService.DownloadListener() {

                        @Override
                        public void onDownloadComplete(String string) {
                            Log.d(TAG, "Done getting rewards: " + (new Date().getTime() - mTestTimer.getTime() ) / 1000.0);
                            try {
                                mTestTimer = new Date();
                                Log.d(TAG, "Start saving rewards");

                                // Evaluated when the reply arrives, from the login and location
                                // state at that moment.
                                mDownloadedDistance = User.get(appContext).isLoggedIn() && LocateMe.get(appContext).haveLatitudeAndLongitude();

                                // pull rewards from JSON return string
                                JSONObject jsonObject = new JSONObject(string);

                                // Update the user's existing points balance if sent from the server
                                JSONObject data = jsonObject.optJSONObject("data");
                                // The balance changes only when present and a non-negative
                                // integer; optInt's default of -1 also covers a non-numeric value.
                                // Example: "balance": 250 sets 250, while a missing or invalid
                                // value leaves the stored balance as it was.
                                if (data != null && data.has("balance")) {
                                    int pointsBalance = data.optInt("balance", -1);
                                    if (pointsBalance >= 0)
                                        User.get(appContext).setPointsBalance(pointsBalance);
                                }

                                // Extract and store the reward data
                                JSONArray rewardsArray = extractRewardsArray(jsonObject);

                                // Filled in a fresh list and swapped in whole, so the previous
                                // list object is not modified while parsing.
                                List<Reward> allRewards = new ArrayList<>();

                                if (rewardsArray != null && rewardsArray.length() > 0) {
                                    for (int i = 0; i < rewardsArray.length(); i++) {
                                        // getJSONObject throws if an element is not an object;
                                        // that exception reaches the catch below and fails the
                                        // whole fetch.
                                        JSONObject rewardObj = rewardsArray.getJSONObject(i);

                                        // save and add to list
                                        if (User.get(appContext).isLoggedIn()) {
                                            // logged in, store member rewards
                                            allRewards.add(new Reward(rewardObj, true, false));
                                        } else {
                                            // not logged in, store public rewards
                                            allRewards.add(new Reward(rewardObj, false, false));
                                        }
                                    }
                                }

                                mAllRewards = allRewards;

                                Log.d(TAG, "Done saving rewards: " + (new Date().getTime() - mTestTimer.getTime()) / 1000.0);
                                mTestTimer = new Date();
                                Log.d(TAG, "Start filtering rewards");

                                // apply filter and sort to rewards before sending message
                                // (logged in)
                                if (User.get(appContext).isLoggedIn()) {

                                    // clean up reward names
                                    for (Reward reward : mAllRewards) {
                                        // Strips a leading company name from member reward names
                                        // together with the next three characters. Example:
                                        // company "Acme" (4 chars) and name "Acme - Free Coffee"
                                        // (18 chars): the name starts with the company at index 0
                                        // and 18 >= 7, so it becomes the substring from index 7,
                                        // "Free Coffee".
                                        if (reward.getName() != null && reward.getRewardCompany() != null && reward.getRewardCompany().length() > 0 &&
                                                reward.getName().indexOf(reward.getRewardCompany()) == 0) {
                                            if (reward.getName().length() >= reward.getRewardCompany().length() + 3) {
                                                reward.setName(reward.getName().substring(reward.getRewardCompany().length() + 3));
                                            }

                                            // Every reward whose name began with its company,
                                            // trimmed or not, gets the REWARD_PROVIDER_US provider
                                            // id, with an empty provider created first if the
                                            // server sent none.
                                            if (reward.getProvider() == null)
                                                reward.setProvider(new RewardProvider());
                                            reward.getProvider().setProviderId(Globals.REWARD_PROVIDER_US);
                                        }
                                    }

                                    // Entertainment branding shows the list unfiltered and in
                                    // server order; other logged-in users get category, type and
                                    // sort applied.
                                    if (Branding.get(appContext).isUseEntertainment()) {
                                        // mRewards and mAllRewards now refer to the same list
                                        // object.
                                        mRewards = mAllRewards;
                                    } else {
                                        Rewards.this.filterAndSortRewards();
                                    }
                                }
                                else    // not logged in
                                {
                                    // apply brand filter to rewards if needed
                                    Rewards.this.filterRewardsForBranding(appContext);
                                }

                                Log.d(TAG, "Done filtering rewards: " + (new Date().getTime() - mTestTimer.getTime()) / 1000.0);
                                // The list now reflects the current criteria, so the
                                // pending-change flag is reset to avoid a redundant re-filter on
                                // the next cached fetch.
                                mCriteria.setCriteriaChanged(false);
                                
                                // clear flags
                                mGettingRewards = false;
                                mRefresh = false;
                                // Set last; it starts the ten-minute freshness window checked at
                                // the top of fetchRewards.
                                mUpdatedDate = new Date();

                                // send message
                                EventBus.getDefault().post(new GotRewardsDoneMessage());
                            } catch (Exception exception) {
                                // Any parse or processing error, including malformed JSON, is
                                // handled like a network failure.
                                Rewards.this.failedToGetRewards(exception, appContext);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            // Network failures take the same path as parse errors.
                            Rewards.this.failedToGetRewards(exception, appContext);
                        }
                         });
                }

                // Path and query depend on login state and branding. Examples: a logged-in member
                // with a known location gets /member/offers with lat and lng; an entertainment
                // member gets /member/v2/offers with include_mobile_only=true; a guest with
                // operating region 7 gets /public/v2/welcomerewards with operating_region=7, and
                // with region 0 plain /public/welcomerewards.
                Map<String, String> paramVars = new HashMap<>();
                String pathVars;

                // check if we include location
                if (User.get(context).isLoggedIn() && LocateMe.get(context).haveLatitudeAndLongitude()) {
                    // Coordinates are sent only for logged-in users whose location is known;
                    // guests never send them.
                    paramVars.put("lat", String.valueOf(LocateMe.get(context).getMyLocation().getLatitude()));
                    paramVars.put("lng", String.valueOf(LocateMe.get(context).getMyLocation().getLongitude()));
                }

                StringBuilder pathBuilder = new StringBuilder();

                if (User.get(context).isLoggedIn()) {
                    pathBuilder.append("/member");

                    // Entertainment members use the v2 member endpoint and also request
                    // mobile-only offers.
                    if (Branding.get(context).isUseEntertainment()) {
                        pathBuilder.append("/v2");
                        paramVars.put("include_mobile_only", "true");
                    }
                    pathBuilder.append("/offers");
                } else {
                    // first check if we are branded; and add operating_region
                    pathBuilder.append("/public");

                    // Only a positive region id selects the v2 public endpoint and adds the region
                    // parameter.
                    if (Branding.get(context).getOperatingRegionId() > 0) {
                        pathBuilder.append("/v2");
                        paramVars.put("operating_region", String.valueOf(Branding.get(context).getOperatingRegionId()));
                    }

                    pathBuilder.append("/welcomerewards");
                }

                pathVars = pathBuilder.toString();

                mTestTimer = new Date();
                Log.d(TAG, "Start getting rewards");

                // run webservice
                mWebService.callQummuteWebservice(pathVars, "GET", paramVars, null, false, null);
            }
        } else {
            // a criterion changed since the list was filtered (e.g. a category chosen from More or a link)
            if (mCriteria.isCriteriaChanged() && User.get(context).isLoggedIn() && !Branding.get(context).isUseEntertainment()) {
                // In the cached path the list is re-filtered only when criteria changed and the
                // user is a logged-in non-entertainment member; otherwise the existing mRewards is
                // reused as is.
                filterAndSortRewards();
            }
            mCriteria.setCriteriaChanged(false);
            // Posted each time the cached list is used, even when nothing was re-filtered.
            EventBus.getDefault().post(new GotRewardsDoneMessage());
        }
    }

    // General object used for event bus message
    public static class GotRewardsDoneMessage {}

    /**
     * Accepts two reply shapes, {"data": {"offers": [...]}} and {"data": [...]}. Returns null when
     * neither matches, for example a data object without offers; the caller then stores an empty
     * list instead of failing.
     */
    private JSONArray extractRewardsArray(JSONObject jsonObject) {
        JSONArray returnArray = null;

        try {
            JSONObject dataObject = jsonObject.getJSONObject("data");

            try {
                returnArray = dataObject.getJSONArray("offers");
            } catch (Exception exception) {
            }
        } catch (Exception exception) {
            try {
                returnArray = jsonObject.getJSONArray("data");
            } catch (Exception exception2) {
            }
        }

        return returnArray;
    }

    /**
     * Leaves the lists empty and mUpdatedDate null so the next fetchRewards retries; the exception
     * stays readable through getErrorGettingRewards until the next request starts.
     */
    private void failedToGetRewards(Exception exception, Context context) {
        mErrorGettingRewards = exception;

        // get rid of old list
        clearRewards();

        // clear flags
        mGettingRewards = false;
        mUpdatedDate = null;
        mRefresh = false;

        // send message
        EventBus.getDefault().post(new FailedToGetRewardsMessage());
    }

    public static class FailedToGetRewardsMessage {}

    /**
     * Rebuilds mRewards from mAllRewards using includeReward and the current sort; a null or empty
     * mAllRewards leaves mRewards unchanged. Sort values missing from this switch, such as the
     * home and organization distance sorts, leave the filtered list in mAllRewards order, and NAZ
     * and NZA here compare by name.
     */
    public void filterAndSortRewards() {
        if (mAllRewards != null && mAllRewards.size() > 0) {
            List<Reward> filteredList = new ArrayList<>();

            for (Reward reward : mAllRewards) {
                if (includeReward(reward)) {
                    filteredList.add(reward);
                }
            }

            // sort rewards based on the set sort
            switch (mCriteria.getSort()) {
                case RewardsCriteria.RWD_SORT_NEWEST:
                    Collections.sort(filteredList, Comparators.RewardNewestComparator);
                    break;
                case RewardsCriteria.RWD_SORT_POPULAR:
                    Collections.sort(filteredList, Comparators.RewardPopularityComparator);
                    break;
                case RewardsCriteria.RWD_SORT_DIST:
                    Collections.sort(filteredList, Comparators.RewardDistanceComparator);
                    break;
                case RewardsCriteria.RWD_SORT_OLDEST:
                    Collections.sort(filteredList,Comparators.RewardOldestComparator);
                    break;
                case RewardsCriteria.RWD_SORT_NAZ:
                    Collections.sort(filteredList, Comparators.RewardNameAZComparator);
                    break;
                case RewardsCriteria.RWD_SORT_NZA:
                    Collections.sort(filteredList, Comparators.RewardNameZAComparator);
                    break;
                case RewardsCriteria.RWD_SORT_PLH:
                    Collections.sort(filteredList, Comparators.RewardPointsLowHighComparator);
                    break;
                case RewardsCriteria.RWD_SORT_PHL:
                    Collections.sort(filteredList, Comparators.RewardPointsHighLowComparator);
                    break;
                case RewardsCriteria.RWD_SORT_ILH:
                    Collections.sort(filteredList, Comparators.RewardInventoryLowHighComparator);
                    break;
                case RewardsCriteria.RWD_SORT_IHL:
                    Collections.sort(filteredList, Comparators.RewardInventoryHighLowComparator);
                    break;
                case RewardsCriteria.RWD_SORT_EXP:
                    Collections.sort(filteredList, Comparators.RewardExpirationComparator);
                    break;
            }

            mRewards = filteredList;
        }
    }

    /**
     * Sorts the given list in place and returns that same list; unlike filterAndSortRewards it
     * handles the home and organization distance sorts, and NAZ and NZA compare by company rather
     * than name. It neither filters nor touches mRewards.
     */
    public List<Reward> sortNewRewards(List<Reward> rewardsList) {
        switch (mCriteria.getSort()) {
            case RewardsCriteria.RWD_SORT_NEWEST:
                Collections.sort(rewardsList, Comparators.RewardNewestComparator);
                break;
            case RewardsCriteria.RWD_SORT_POPULAR:
                Collections.sort(rewardsList, Comparators.RewardPopularityComparator);
                break;
            case RewardsCriteria.RWD_SORT_DIST:
                Collections.sort(rewardsList, Comparators.RewardDistanceComparator);
                break;
            case RewardsCriteria.RWD_SORT_DIST_HOME:
                Collections.sort(rewardsList, Comparators.RewardDistanceHomeComparator);
                break;
            case RewardsCriteria.RWD_SORT_DIST_ORG:
                Collections.sort(rewardsList, Comparators.RewardDistanceOrgComparator);
                break;
            case RewardsCriteria.RWD_SORT_OLDEST:
                Collections.sort(rewardsList,Comparators.RewardOldestComparator);
                break;
            case RewardsCriteria.RWD_SORT_NAZ:
                Collections.sort(rewardsList, Comparators.RewardCompanyAZComparator);
                break;
            case RewardsCriteria.RWD_SORT_NZA:
                Collections.sort(rewardsList, Comparators.RewardCompanyZAComparator);
                break;
            case RewardsCriteria.RWD_SORT_PLH:
                Collections.sort(rewardsList, Comparators.RewardPointsLowHighComparator);
                break;
            case RewardsCriteria.RWD_SORT_PHL:
                Collections.sort(rewardsList, Comparators.RewardPointsHighLowComparator);
                break;
            case RewardsCriteria.RWD_SORT_ILH:
                Collections.sort(rewardsList, Comparators.RewardInventoryLowHighComparator);
                break;
            case RewardsCriteria.RWD_SORT_IHL:
                Collections.sort(rewardsList, Comparators.RewardInventoryHighLowComparator);
                break;
            case RewardsCriteria.RWD_SORT_EXP:
                Collections.sort(rewardsList, Comparators.RewardExpirationComparator);
                break;
        }

        return rewardsList;
    }

    /**
     * Used for guests. Unbranded apps, or branded ones without a welcome region, show the whole
     * list as the same object as mAllRewards, so clearing one clears the other. Branded ones show
     * at most the first 100 rewards in server order: 250 rewards give the first 100, 40 give all
     * 40.
     */
    public void filterRewardsForBranding(Context context) {

        // check if we are branded first; and that we have a welcome region
        if (!Branding.get(context.getApplicationContext()).isBranded() ||
                Branding.get(context.getApplicationContext()).getWelcomeRegion() == null) {

            // not branded or no welcome region; just return all rewards
            mRewards = mAllRewards;
            mFilteredRewardsForBrand = false;
        } else {
            if (mAllRewards != null) {
                int maxRewards = 100;  // only showing the first rewards since no filtering
                if (mAllRewards.size() <= maxRewards) {
                    maxRewards = mAllRewards.size();
                }

                // get a sub-set of allRewards up to the maximum
                List<Reward> rewardsList = new ArrayList<>();
                for (int i = 0; i < maxRewards; i++) {
                    rewardsList.add(mAllRewards.get(i));
                }

                mRewards = rewardsList;
            } else {
                // With no full list, the displayed list is emptied rather than replaced, so
                // mRewards stays non-null.
                if (mRewards != null)
                    mRewards.clear();
            }

            mFilteredRewardsForBrand = true;
        }
    }

    /**
     * A reward passes when it matches the category, unless the criteria category is all, and the
     * type, unless the criteria type is all. Example: criteria category 5 and reward categories
     * [3, 5] pass the category test; a reward with no categories fails any specific category.
     */
    private boolean includeReward(Reward reward) {
        boolean showIt = true;

        // check category id first
        if (mCriteria.getCategoryId() != RewardsCriteria.RWD_CATEGORY_ALL) {
            // default to false
            showIt = false;

            // for case of list of categories, for now search thru to find match
            if (reward.getCategories() != null && reward.getCategories().size() > 0) {
                for (int categoryId : reward.getCategories()) {
                    if (categoryId == mCriteria.getCategoryId()) {
                        showIt = true;
                        break;
                    }
                }
            }
        }

        // if still set to show, check type of offer
        if (showIt) {
            if (mCriteria.getType() != RewardsCriteria.RWD_TYPE_ALL && reward.getRewardType() != mCriteria.getType())
                showIt = false;
        }

        return showIt;
    }

    /**
     * Forces a download unless one is already running; in that case the running request's result
     * is used and mRefresh is reset when it finishes.
     */
    public void refreshRewards(Context context) {
        mRefresh = true;

        fetchRewards(context);
    }

    /**
     * Empties both lists in place instead of replacing them, so a list a caller got from
     * getRewards also becomes empty; nulling mUpdatedDate makes the next fetchRewards download.
     */
    public void clearRewards() {
        if (mAllRewards != null)
            mAllRewards.clear();
        if (mRewards != null)
            mRewards.clear();
        mDownloadedDistance = false;
        mUpdatedDate = null;
    }

    /**
     * Searches the unfiltered list, so a reward hidden by the current criteria is still found;
     * returns null when absent.
     */
    public Reward rewardWithId(int rewardId) {
        Reward foundReward = null;

        if (mAllRewards != null && mAllRewards.size() > 0) {
            for (Reward reward : mAllRewards) {
                if (reward.getRewardId() == rewardId) {
                    foundReward = reward;
                    break;
                }
            }
        }

        return foundReward;
    }

    /**
     * Indexes the filtered, sorted list that is displayed; an out-of-range index gives null
     * instead of throwing.
     */
    public Reward rewardAtIndex(int index) {
        Reward returnReward = null;

        if (mRewards != null && index >= 0 && index < mRewards.size())
            returnReward = mRewards.get(index);

        return returnReward;
    }

    /**
     * Only rewards redeemed as mobile coupons are stored. An entry with the same id is replaced,
     * the new one goes to the end, and expired coupons are pruned on both the read and the write.
     */
    public void saveRewardLocally(Context context, Reward reward) {
        if (reward != null && reward.getFulfillment() != null && reward.getFulfillment().isSelectedMobile() &&
                reward.getMobileCoupon() != null) {
            // we have a reward that we need to save

            List<Reward> locallyStoredRewards = fetchLocallyStoredRewards(context);
            List<Reward> updatedLocallyStoredRewards = new ArrayList<>();

            for (Reward locallyStoredReward : locallyStoredRewards) {
                if (locallyStoredReward.getRewardId() != reward.getRewardId()) {
                    updatedLocallyStoredRewards.add(locallyStoredReward);
                }
            }

            // add the newly redeemed reward to the list of locally stored rewards
            updatedLocallyStoredRewards.add(reward);

            locallyStoreRewards(context, updatedLocallyStoredRewards);
        }
    }

    /**
     * Ids of zero or less skip storage and return null. Each lookup writes the pruned list back,
     * so expired coupons leave storage even when the id is not found.
     */
    public Reward fetchLocallyStoredRewardWithId(Context context, int rewardId) {
        Reward foundReward = null;

        if (rewardId > 0) {
            List<Reward> locallyStoredRewards = fetchLocallyStoredRewards(context);

            for (Reward reward : locallyStoredRewards) {
                if (reward.getRewardId() == rewardId) {
                    foundReward = reward;
                    break;
                }
            }

            // make sure to clean up the rewards that are locally stored,
            // in the event they have expired
            locallyStoreRewards(context, locallyStoredRewards);
        }

        return foundReward;
    }

    /**
     * Reads the stored JSON list with Gson and drops expired coupons; a missing key yields an
     * empty list. The pruning changes only the returned list, not storage.
     */
    private List<Reward> fetchLocallyStoredRewards(Context context) {
        Gson gson = new Gson();
        List<Reward> foundLocalRewards = new ArrayList<>();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        if (sharedPrefs.contains(LOCALLY_STORED_REWARDS_KEY)) {
            String rewardsString = sharedPrefs.getString(LOCALLY_STORED_REWARDS_KEY, "");
            Type type = new TypeToken<List<Reward>>(){}.getType();
            foundLocalRewards = gson.fromJson(rewardsString, type);
        }

        if (foundLocalRewards != null && foundLocalRewards.size() > 0) {
            foundLocalRewards = removeRewardsWithExpiredMobileCoupons(foundLocalRewards);
        }

        return foundLocalRewards;
    }

    /**
     * Writes the pruned list, replacing any previous value; apply updates the in-memory
     * preferences at once and writes to disk in the background. An empty list is written too,
     * which empties the store.
     */
    private void locallyStoreRewards(Context context, List<Reward> rewards) {
        if (rewards != null && rewards.size() > 0) {
            rewards = removeRewardsWithExpiredMobileCoupons(rewards);
        }

        Gson gson = new Gson();
        SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        if (sharedPrefsEditor != null) {
            String finalRewardsString = gson.toJson(rewards);

            sharedPrefsEditor.putString(LOCALLY_STORED_REWARDS_KEY, finalRewardsString);
            sharedPrefsEditor.apply();
        }
    }

    /**
     * Keeps only rewards that are still mobile coupons with a last-redeemed date under 14400
     * seconds old; all others, including those without a redeemed date, are dropped. Example:
     * redeemed 3 hours ago gives 10800 seconds and is kept; 4 hours 5 minutes gives 14700 and is
     * dropped.
     */
    private List<Reward> removeRewardsWithExpiredMobileCoupons(List<Reward> rewards) {
        List<Reward> refinedRewards = new ArrayList<>();

        if (rewards != null && rewards.size() > 0) {
            Date currentDate = new Date();

            for (Reward reward : rewards) {
                if (reward != null && reward.getFulfillment() != null && reward.getFulfillment().isSelectedMobile() &&
                        reward.getMobileCoupon() != null && reward.getUserLastRedeemedDate() != null) {
                    // The long division by 1000 happens before widening to double, so fractions of
                    // a second are cut off.
                    double deltaInSeconds = (currentDate.getTime() - reward.getUserLastRedeemedDate().getTime()) / 1000;

                    if (deltaInSeconds < MOBILE_COUPON_EXPIRATION_IN_SECONDS) {
                        refinedRewards.add(reward);
                    }
                }
            }
        }

        return refinedRewards;
    }

    /**
     * Returns the live list, not a copy: clearRewards empties it in place, while a fetch or a
     * re-filter replaces the field with a new list.
     */
    public List<Reward> getRewards() {
        return mRewards;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingRewards() {
        return mErrorGettingRewards;
    }

    public boolean isGettingRewards() {
        return mGettingRewards;
    }

    public boolean isDownloadedDistance() {
        return mDownloadedDistance;
    }

    public void setDownloadedDistance(boolean downloadedDistance) {
        mDownloadedDistance = downloadedDistance;
    }

    public RewardsCriteria getCriteria() {
        return mCriteria;
    }

    /**
     * fetchRewards checks the new object's changed flag; one made with the copy constructor starts
     * with the flag false.
     */
    public void setCriteria(RewardsCriteria criteria) {
        mCriteria = criteria;
    }

    public boolean isFilteredRewardsForBrand() {
        return mFilteredRewardsForBrand;
    }
}
