/*
 * Shared cache of offer categories, downloaded from the public categories endpoint and kept for up
 * to a day. fetchCategories either posts GotRewardCategoriesMessage at once from the cache or
 * starts one download. A download sorts the categories by name and puts the "All categories" entry
 * first. refreshCategories forces a download. A failure empties the cache and posts
 * FailedToGetRewardCategoriesMessage.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RewardCategories {

    // STATIC STUFF
    private static RewardCategories sRewardCategories;

    /**
     * Creates the single instance on first call; every later call returns the same object and its
     * cache.
     */
    public static RewardCategories get() {
        if (sRewardCategories == null) {
            sRewardCategories = new RewardCategories();
        }
        return sRewardCategories;
    }

    // MEMBER STUFF
    private List<RewardCategory> mCategories;
    /**
     * Also serves as the cache marker: null means there is no usable list and the next fetch
     * downloads.
     */
    private Date mUpdatedDate;
    private Exception mErrorGettingCategories;
    /**
     * mRefresh forces a download past a fresh cache and is cleared on both success and failure.
     */
    private boolean mGettingCategories, mRefresh;

    /**
     * Created once with the application context, so this long-lived singleton does not keep a
     * caller's Activity alive; the listener is attached only at creation.
     */
    private transient WebService mWebService;

    private RewardCategories() {
        mCategories = new ArrayList<>();
    }

    public void fetchCategories(final Context context) {
        if (mUpdatedDate != null) {
            // Age of the cache in seconds. For example, 25 hours gives 90000, which is over 86400,
            // so the list is cleared and downloaded again.
            int diff = (int) ((new Date().getTime() - mUpdatedDate.getTime()) / 1000L);

            // Clear mCategories if they're older than a day old!
            if (diff > 86400) {
                clearCategories();
            }
        }
        if (mUpdatedDate != null &&
                !mRefresh) {
            // We have cached mCategories, go with it!
            EventBus.getDefault().post(new GotRewardCategoriesMessage());

        } else {
            // While a download is running a further call does nothing; the running download posts
            // the message, and a pending refresh flag stays set until it finishes.
            if (!mGettingCategories) {
                mGettingCategories = true;
                mErrorGettingCategories = null;

                if (mWebService == null) {
                    mWebService = new WebService(context.getApplicationContext());
                    mWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String result) {
                            try {
                                JSONObject jsonRootObject = new JSONObject(result);
                                JSONArray jsonArray = jsonRootObject.getJSONArray("data");
                                List<RewardCategory> tempCategories = new ArrayList<>();

                                // An empty "data" array leaves a list holding only the "All
                                // categories" entry.
                                if (jsonArray != null &&
                                        jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        tempCategories.add(new RewardCategory(jsonObject));
                                    }
                                }
                                // Alphabetize the categories!
                                Collections.sort(tempCategories, Comparators.RewardCategoryNameComparator);
                                // Add "All categories" at top of list!
                                tempCategories.add(0, RewardCategory.allCategories());

                                // Replaces the reference rather than filling the old list, so
                                // lists handed out earlier keep their old contents.
                                // clearCategories, by contrast, empties the current list in place.
                                mCategories = tempCategories;
                                mGettingCategories = false;
                                mRefresh = false;
                                mUpdatedDate = new Date();

                                EventBus.getDefault().post(new GotRewardCategoriesMessage());

                            } catch (Exception ex) {
                                failedToGetCategories(ex);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception trapError) {
                            failedToGetCategories(trapError);
                        }
                    });
                }
                mWebService.callQummuteWebservice("/public/offers/categories",
                        "GET",
                        null,
                        null,
                        false,
                        null);
            }
        }
    }

    /**
     * Clears the list, timestamp and refresh flag, so the next fetchCategories starts a new
     * download.
     */
    private void failedToGetCategories(Exception trapError) {
        mErrorGettingCategories = trapError;
        clearCategories();
        mGettingCategories = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetRewardCategoriesMessage());
    }

    public void refreshCategories(Context context) {
        mRefresh = true;
        fetchCategories(context);
    }

    private void clearCategories() {
        mCategories.clear();
        mUpdatedDate = null;
    }

    public List<RewardCategory> getCategories() {
        return mCategories;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingCategories() {
        return mErrorGettingCategories;
    }

    public boolean isGettingCategories() {
        return mGettingCategories;
    }


    // Messages
    public static class GotRewardCategoriesMessage {
        public GotRewardCategoriesMessage() {
        }
    }
    public static class FailedToGetRewardCategoriesMessage {
        public FailedToGetRewardCategoriesMessage() {
        }
    }

}
