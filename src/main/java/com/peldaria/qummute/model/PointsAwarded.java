/*
 * Keeps one shared, lazily created cache of the member's point awards, downloaded from the
 * "/member/points" web service, together with the reported total. The constructor registers the
 * instance with the default EventBus. Trip, profile, sync and calendar change messages only set a
 * refresh flag, so the next fetch goes to the network. fetchAwards answers at once from a cache
 * under ten minutes old; otherwise it starts a single request, unless one is already running. The
 * download listener parses the reply, updates the shared fields and posts GotAwardsMessage or
 * FailedToGetAwardsMessage, after which callers read the results through the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class PointsAwarded extends Trips
{
    /**
     * Holds PointsAward entries from "actions" and TripListing entries from "trips", merged and
     * sorted by date; each successful download replaces the whole list.
     */
    private List<Object> mAwards = new ArrayList<>(); // Can be TripListing or PointsAward.
    private int          mTotalAwards;
    /**
     * Null means there is no usable cache: a success sets it, while clearAwards and failures set
     * it back to null.
     */
    private Date         mUpdatedDate;
    private Exception    mErrorGettingAwards;
    /**
     * Prevents a second request from starting while one is outstanding; both the success and the
     * failure path reset it.
     */
    private boolean      mGettingAwards;
    /**
     * When true, fetchAwards skips the cached result and downloads again.
     */
    private boolean      mRefresh;
    /**
     * Created on the first network fetch and reused afterwards, so the listener attached at that
     * point serves every later request.
     */
    private transient WebService mWebService;

    /**
     * Each of these main-thread subscribers only marks the cache stale; nothing is downloaded
     * until the next fetchAwards or refreshAwards call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message)
    {
        pointsAwardedChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message)
    {
        pointsAwardedChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message)
    {
        pointsAwardedChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage message)
    {
        pointsAwardedChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedSyncedTripsMessage(TripSyncSettings.AddedSyncedTripsMessage message)
    {
        pointsAwardedChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedHolidayDayOffMessage(TripsCalendar.UpdatedHolidayDayOffMessage message)
    {
        pointsAwardedChanged();
    }

    private void pointsAwardedChanged()
    {
        mRefresh = true;
    }

    private static PointsAwarded sPointsAwarded;

    /**
     * The constructor registers the new instance with EventBus, and the static reference keeps it
     * alive, so it goes on receiving change messages.
     */
    public static PointsAwarded get()
    {
        if (sPointsAwarded == null)
        {
            sPointsAwarded = new PointsAwarded();
        }

        return sPointsAwarded;
    }

    private PointsAwarded()
    {
        EventBus.getDefault().register(this);
    }

    public void fetchAwards(Context context)
    {
        final Context appContext = context.getApplicationContext();

        // Clear if older than 10 minutes.
        if (mUpdatedDate != null)
        {
            // Example: an update made 700000 ms ago gives 700 seconds, which is over 600, so
            // clearAwards nulls mUpdatedDate and the request branch below runs.
            int numSeconds = (int) ((new Date().getTime() - mUpdatedDate.getTime()) / 1000);
            if (numSeconds > 600)
            {
                clearAwards();
            }
        }

        // If already updated and not sending a refresh event, send updated message.
        if (mUpdatedDate != null && !mRefresh)
        {
            EventBus.getDefault().post(new GotAwardsMessage());
        }
        else if (!mGettingAwards)
        {
            mGettingAwards = true;
            // Clears the old error so that getErrorGettingAwards reflects only this attempt.
            mErrorGettingAwards = null;
            if (mWebService == null)
            {
                mWebService = new WebService(appContext);
                mWebService.setDownloadListener(new WebService.DownloadListener()
                {
                    @Override
                    public void onDownloadComplete(String downloadData)
                    {
                        try
                        {
                            // getJSONObject throws when "data" is missing, so that case, like any
                            // other parse error, goes to the catch and is reported as a failure.
                            JSONObject jsonObject = new JSONObject(downloadData);
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            if (dataObject != null)
                            {
                                if (dataObject.has("user_timezone"))
                                {
                                    int timeZoneId = dataObject.optInt("user_timezone", 0);
                                    User.get(appContext).setTimeZoneId(timeZoneId);
                                }

                                // If "total" is absent, the total from the previous response is
                                // kept.
                                if (dataObject.has("total"))
                                {
                                    mTotalAwards = dataObject.optInt("total", 0);
                                }

                                // optJSONArray returns null when the value is not an array, which
                                // is why the loops below check for null.
                                JSONArray actionsArray = new JSONArray();
                                if (dataObject.has("actions"))
                                {
                                    actionsArray = dataObject.optJSONArray("actions");
                                }

                                JSONArray tripsArray = new JSONArray();
                                if (dataObject.has("trips"))
                                {
                                    tripsArray = dataObject.optJSONArray("trips");
                                }

                                List<Object> list = new ArrayList<>();
                                if (actionsArray != null && actionsArray.length() > 0)
                                {
                                    for (int index = 0; index < actionsArray.length(); index++)
                                    {
                                        // An element that is not an object throws on the cast,
                                        // which fails the whole download.
                                        JSONObject pointObj = (JSONObject) actionsArray.get(index);
                                        PointsAward point = new PointsAward(pointObj);
                                        list.add(point);
                                    }
                                }

                                if (tripsArray != null && tripsArray.length() > 0)
                                {
                                    for (int index = 0; index < tripsArray.length(); index++)
                                    {
                                        JSONObject pointObj = (JSONObject) tripsArray.get(index);
                                        TripListing tripDetails = new TripListing(appContext, pointObj);
                                        list.add(tripDetails);
                                    }
                                }

                                if (list.size() > 0)
                                {
                                    // Awards and trips are interleaved into a single date order.
                                    Collections.sort(list, Comparators.PointsAwardedDateComparator);
                                }
                                mAwards = list;
                            }

                            // State is updated before posting, so subscribers see the new list and
                            // isGettingAwards returning false.
                            mGettingAwards = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotAwardsMessage());
                        }
                        catch (Exception e)
                        {
                            failedToGetAwards(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception exception)
                    {
                        failedToGetAwards(exception);
                    }
                });
            }

            // The reply arrives later through the listener attached above.
            mWebService.callQummuteWebservice("/member/points",
                                              "GET",
                                              null,
                                              null,
                                              false,
                                              null);
        }
    }

    /**
     * Drops the cached awards and the timestamp so the next fetchAwards retries the network;
     * mTotalAwards keeps its last value.
     */
    private void failedToGetAwards(Exception exception)
    {
        mErrorGettingAwards = exception;
        clearAwards();

        mGettingAwards = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetAwardsMessage());
    }

    /**
     * Forces a download even when the cache is fresh, unless a request is already in flight.
     */
    public void refreshAwards(Context context)
    {
        mRefresh = true;
        fetchAwards(context);
    }

    /**
     * Empties the list in place, so a list obtained earlier from getAwards becomes empty too; the
     * total is not reset.
     */
    public void clearAwards()
    {
        mAwards.clear();
        mUpdatedDate = null;
    }

    public int getTotalAwards()
    {
        return mTotalAwards;
    }

    public List<Object> getAwards()
    {
        return mAwards;
    }

    public Date getUpdatedDate()
    {
        return mUpdatedDate;
    }

    public Exception getErrorGettingAwards()
    {
        return mErrorGettingAwards;
    }

    public boolean isGettingAwards()
    {
        return mGettingAwards;
    }

    /**
     * Carries no data; the cause is available from getErrorGettingAwards.
     */
    public static class FailedToGetAwardsMessage
    {
    }

    public static class GotAwardsMessage
    {
    }
}
