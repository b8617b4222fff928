/*
 * Shared object that loads the member's per-mode trip summaries and totals through two chained web
 * calls: "/member/hasmultimodetrip" sets the multi-mode flag, and its success handler then
 * requests "/member/tripssummary" for the per-mode list. Results are cached, and fetchSummary only
 * reposts the success message while the cache is under ten minutes old, not marked for refresh and
 * built with the same multimode setting. EventBus subscriptions for trip, profile, sync and
 * holiday changes mark the cache stale so the next fetch goes to the server. Outcomes are
 * announced as GotTripsSummaryMessage or FailedToGetTripsSummaryMessage.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripsSummary {
    /**
     * Created on the first get() and returned by every later call.
     */
    private static TripsSummary sTripsSummary;

    /**
     * Set by change events and refreshSummary; forces the next fetchSummary to the server. Cleared
     * when a load ends.
     */
    private boolean mRefresh;

    /**
     * Guards against overlapping loads; fetchSummary ignores calls while it is set.
     */
    private boolean mGettingSummary;
    /**
     * Multimode setting the cached data was built with; a fetch with a different value skips the
     * cache.
     */
    private boolean mSummarizeMultiMode;
    /**
     * Time of the last successful load; null means there is no usable cache.
     */
    private Date mUpdatedDate;
    private Exception mErrorGettingSummary;

    private List<TripsModeSummary> mSummary;
    private int mTotalTrips;
    private int mTotalMiles;
    private int mTotalCalories;
    /**
     * Filled from the first call's "data" boolean and reset by clearSummary.
     */
    private boolean mHasMulitModeTrip;

    /**
     * Mode ids by rank, used only by the comparator to order modes with equal trip counts.
     */
    private List<Integer> mDisplayOrder;

    //------ EventBus Messages ------------

    public static class GotTripsSummaryMessage{}

    public static class FailedToGetTripsSummaryMessage{}

    //------ EventBus Messages ------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        // Only marks the data stale; nothing is fetched until fetchSummary is called again.
        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage message) {
        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedSyncedTripsMessage(TripSyncSettings.AddedSyncedTripsMessage message) {
        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedHolidayDayOffMessage(TripsCalendar.UpdatedHolidayDayOffMessage message) {
        tripsChanged();
    }


    private void tripsChanged() {
        mRefresh = true;
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static TripsSummary get() {
        if (sTripsSummary == null) {
            sTripsSummary = new TripsSummary();
        }
        return sTripsSummary;
    }

    private TripsSummary() {
        mSummary = new ArrayList<>();
        //mode ids in the order used to break ties between equal trip counts
        mDisplayOrder = Arrays.asList(4, 5, 16, 13, 7, 6, 17, 14, 8, 12);

        // Registering here lets the subscriber methods above receive change events as soon as the
        // instance exists.
        EventBus.getDefault().register(this);
    }

    public void fetchSummary(final Context context, final boolean summarizeMultiMode) {

        final Context appContext = context.getApplicationContext();
        // Age in seconds; over 600 the cache is cleared and mUpdatedDate becomes null. For
        // example, data loaded 11 minutes ago is 660 seconds old, 660 > 600, so a new request goes
        // out.
        if (mUpdatedDate != null && ((int)((new Date().getTime() - mUpdatedDate.getTime())/1000) > (10 * 60))){
            clearSummary();
        }
        if (mUpdatedDate != null && mRefresh == false && mSummarizeMultiMode == summarizeMultiMode) {
            //cached data is still current, just post so screens update
            EventBus.getDefault().post(new GotTripsSummaryMessage());
        } else if (mGettingSummary != true) {
            mGettingSummary = true;
            mErrorGettingSummary = null;
            // Stored before the request so refreshSummary repeats the same setting.
            mSummarizeMultiMode = summarizeMultiMode;


            // A new WebService is built for each load, unlike the reused one in TripsCompleted.
            WebService webService1 = new WebService(appContext);
            webService1.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject resultJsonObject = new JSONObject(result);
                        if (resultJsonObject.has("data")) {
                            // If "data" is absent the flag keeps its earlier value. It is stored
                            // before the second call ends, so it can change before the summary
                            // list does.
                            mHasMulitModeTrip = resultJsonObject.optBoolean("data", false);
                        }


                        // The summary is requested only after the first call succeeds; a failure
                        // there skips it and reports failure.
                        WebService webService2 = new WebService(appContext);
                        webService2.setDownloadListener(new WebService.DownloadListener() {
                            @Override
                            public void onDownloadComplete(String result2) {
                                try {
                                    JSONObject json = new JSONObject(result2);
                                    // getJSONArray throws when "data" is missing or not an array,
                                    // which leads to failedToGetSummary.
                                    JSONArray array = json.getJSONArray("data");

                                    List<TripsModeSummary> summary = new ArrayList<TripsModeSummary>();
                                    int trips = 0;
                                    int miles = 0;
                                    int calories = 0;

                                    if (array != null && array.length() > 0) {
                                        for (int i=0; i < array.length(); i++) {
                                            JSONObject object = (JSONObject)array.get(i);
                                            TripsModeSummary tms = new TripsModeSummary(object);

                                            //drop brown bag (mode 15) from summary if 0, unless branding enables it
                                            if (tms.getMode() != 15 || (tms.getMode() == 15 && (Branding.get(context).isBrownBag() || tms.getTrips() > 0))) {
                                                // Totals are summed only over kept entries, so they
                                                // match the stored list. For example, a mode 15
                                                // entry with 0 trips is dropped when isBrownBag() is
                                                // false and adds nothing.
                                                trips += tms.getTrips();
                                                miles += tms.getMiles();
                                                calories += tms.getCalories();
                                                summary.add(tms);
                                            }

                                        }
                                    }

                                    //now sort them
                                    Collections.sort(summary, TripsModeSummaryTripsOrderComparator);

                                    // A new list replaces the old one, so a list a caller got from
                                    // getSummary earlier keeps the old entries.
                                    mSummary = summary;
                                    mTotalTrips = trips;
                                    mTotalMiles = miles;
                                    mTotalCalories = calories;

                                    mGettingSummary = false;
                                    mUpdatedDate = new Date();
                                    mRefresh = false;
                                    EventBus.getDefault().post(new GotTripsSummaryMessage());
                                } catch (Exception e) {
                                    failedToGetSummary(e);
                                }
                            }

                            @Override
                            public void onDownloadFailed(Exception e) {
                                failedToGetSummary(e);
                            }
                        });

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("summarize_multimode_trips", (summarizeMultiMode) ? "true" : "false");
                        // The parameter comes from this fetch's argument, which was also saved in
                        // mSummarizeMultiMode.
                        webService2.callQummuteWebservice("/member/tripssummary", "GET", params, null, false, null);

                    } catch (Exception e) {
                        failedToGetSummary(e);
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    failedToGetSummary(e);
                }
            });

            webService1.callQummuteWebservice("/member/hasmultimodetrip", "GET", null, null, false, null);

        }
    }

    /**
     * Clears the cached data and the busy flag; with mUpdatedDate null, the next fetchSummary goes
     * to the server.
     */
    private void failedToGetSummary(Exception e) {
        mErrorGettingSummary = e;
        clearSummary();
        mGettingSummary = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetTripsSummaryMessage());
    }

    /**
     * Forces a server load with the last multimode setting. If a load is already in flight,
     * fetchSummary drops the call and the finishing load clears the flag.
     */
    public void refreshSummary(Context context) {
        mRefresh = true;
        fetchSummary(context, mSummarizeMultiMode);
    }

    /**
     * Empties the existing list in place, so lists callers already hold also become empty. The
     * refresh flag, multimode setting and stored error are left as they were.
     */
    public void clearSummary() {
        mSummary.clear();
        mTotalTrips = 0;
        mTotalMiles = 0;
        mTotalCalories = 0;
        mHasMulitModeTrip = false;
        mUpdatedDate = null;
    }


    public List<TripsModeSummary> getSummary() {
        return mSummary;
    }

    public int getTotalTrips() {
        return mTotalTrips;
    }

    public int getTotalMiles() {
        return mTotalMiles;
    }

    public int getTotalCalories() {
        return mTotalCalories;
    }

    public boolean isHasMulitModeTrip() {
        return mHasMulitModeTrip;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingSummary() {
        return mErrorGettingSummary;
    }

    public boolean isGettingSummary() {
        return mGettingSummary;
    }

    /**
     * Orders modes by trip count, highest first, then by their position in mDisplayOrder. For
     * example, modes 4 and 5 with 3 trips each compare as 0 - 1 = -1, so mode 4 comes first.
     */
    private Comparator<TripsModeSummary> TripsModeSummaryTripsOrderComparator = new Comparator<TripsModeSummary>() {
        @Override
        public int compare(TripsModeSummary lhs, TripsModeSummary rhs) {
            // rhs minus lhs gives descending order: lhs 7 and rhs 3 give -4, so lhs comes first.
            int c = rhs.getTrips() - lhs.getTrips();
            if (c == 0) {
                // A mode missing from mDisplayOrder keeps index 0 and ties with mode 4, the first
                // listed.
                int lhsOrder = 0;
                int rhsOrder = 0;
                for (int i=0; i<mDisplayOrder.size(); i++) {
                    int order = mDisplayOrder.get(i);
                    if (order == lhs.getMode()) {
                        lhsOrder = i;
                    }
                    if (order == rhs.getMode()) {
                        rhsOrder = i;
                    }
                }

                c = lhsOrder - rhsOrder;
            }

            return c;

        }
    };


}
