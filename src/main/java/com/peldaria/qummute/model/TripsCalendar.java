/*
 * Keeps one shared, cached calendar of trips, days off and holidays for a date range, loaded from
 * the member calendar web service. fetchTripsFromDateToDate either reposts GotTripsCalendarMessage
 * for still-current data or starts a request. That request's listener parses the JSON, replaces
 * all three collections and posts success or failure over EventBus. The EventBus handlers for
 * trip, profile, sync and user changes only set a refresh flag, so the next fetch reloads. Day-off
 * and holiday changes go through one POST call and flag the data stale on success. Callers read
 * results through the getters once a message arrives.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripsCalendar extends Trips {
    /**
     * Created on the first get() call and reused after that, so all screens share one cache and
     * one in-flight request flag.
     */
    private static TripsCalendar sTripsCalendar;

    /**
     * Forces the next fetch to reach the server even when the range and cache are unchanged. It is
     * set by tripsChanged and refreshTrips and cleared when a load succeeds or fails.
     */
    private boolean mRefresh;


    /**
     * True while a calendar request is outstanding. A fetch call that would need the server in
     * that time starts nothing and posts nothing.
     */
    private boolean mGettingTrips;
    /**
     * These hold the last requested range and are sent as millisecond startDate/endDate query
     * values. A null bound is left out of the query.
     */
    private Date mFromDate;
    private Date mToDate;
    /**
     * Time of the last successful load. Null means there is no usable cache; clearTrips and the
     * failure path both reset it.
     */
    private Date mUpdatedDate;
    /**
     * Holds the cause of the last failed load and is reset to null when a new load starts.
     */
    private Exception mErrorGettingTrips;

    private Exception mErrorUpdatingHolidayDayOff;

    /**
     * Each successful load replaces this list wholesale rather than merging into it; it starts out
     * empty.
     */
    private List<DayOff> mDaysOff;


    private List<Holiday> mHolidays;

    //------ EventBus Messages ------------

    public static class GotTripsCalendarMessage{}

    /**
     * None of these messages carry data; subscribers read the state and errors through the
     * getters.
     */
    public static class FailedToGetTripsCalendarMessage{}

    public static class UpdatedHolidayDayOffMessage{}

    public static class FailedToUpdateHolidayDayOffMessage{}

    //------ EventBus Messages ------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        // Each handler only flags the data stale and does not fetch; the reload happens on the
        // next fetchTripsFromDateToDate call.
        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(DeletedTripMessage message) {
        tripsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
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
    public void onChangedProfileMessage(User.ChangedProfileMessage message) {
        tripsChanged();
    }


    /**
     * Created lazily on first use with the application context, so one listener serves every later
     * call.
     */
    private transient WebService mFetchTripsWebService;
    private transient WebService mUpdateHolidayDayOffWebService;

    private void tripsChanged() {
        mRefresh = true;
    }



    public static TripsCalendar get() {
        if (sTripsCalendar == null) {
            sTripsCalendar = new TripsCalendar();
        }
        return sTripsCalendar;
    }

    private TripsCalendar() {
        // Without this registration none of the @Subscribe handlers above would be called.
        EventBus.getDefault().register(this);

        mDaysOff = new ArrayList<DayOff>();
        mHolidays = new ArrayList<Holiday>();
    }

    public void fetchTripsFromDateToDate(final Context context, Date from, Date to) {
        // The application context is kept because the web service and its listener live as long as
        // the singleton.
        final Context appContext = context.getApplicationContext();
        // Objects.equals treats two nulls as equal, so repeating a call with null bounds does not
        // count as a range change.
        boolean rangeChanged = !Objects.equals(mFromDate, from) || !Objects.equals(mToDate, to);
        mFromDate = from;
        mToDate = to;

        //If mUpdatedDate was more than 10 minutes ago, drop the cached trips
        if (mUpdatedDate != null && ((int)((new Date().getTime() - mUpdatedDate.getTime())/1000) > (10 * 60))){
            // Example: a load 11 minutes ago gives 660 s, which is more than 600. clearTrips then
            // nulls mUpdatedDate, so the cache check below fails and a reload starts.
            clearTrips();
        }
        // Cached data is reused only when a load has succeeded, nothing flagged a refresh and the
        // range is the same. Otherwise a request starts unless one is already running.
        if (mUpdatedDate != null && mRefresh == false && !rangeChanged) {
            //cached data is still current, just post so screens update
            EventBus.getDefault().post(new GotTripsCalendarMessage());

        } else if (mGettingTrips != true) {
            // This flag is set before the request goes out, so calls made before the reply arrives
            // are skipped.
            mGettingTrips = true;
            mErrorGettingTrips = null;
            if (mFetchTripsWebService == null) {
                mFetchTripsWebService = new WebService(appContext);
                mFetchTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            // getJSONObject throws when "data" is missing, which sends control to
                            // the catch and the failure path.
                            JSONObject jsonResult = new JSONObject(result);
                            JSONObject json = jsonResult.getJSONObject("data");

                            List<TripListing> tl = new ArrayList<TripListing>();
                            List<DayOff> daoff = new ArrayList<DayOff>();
                            List<Holiday> holi = new ArrayList<Holiday>();
                            if (json != null) {

                                //join date
                                //see if they have a join date
                                long joinDate = 0;
                                if (json.has("joinDate")) {
                                    // A missing or non-numeric value falls back to 0, and only a
                                    // positive value updates the user's join date.
                                    joinDate = json.optLong("joinDate", 0);
                                    if (joinDate > 0) {
                                        User.get(appContext).setJoinDate(new Date(joinDate));
                                    }
                                }



                                if (json.has("trips")) {
                                    JSONArray trips = json.getJSONArray("trips");
                                    if (trips != null && trips.length() > 0) {
                                        //now need to loop thru it
                                        for (int i = 0; i < trips.length(); i++) {
                                            // A trips element that is not a JSON object makes this
                                            // cast throw, which fails the whole load.
                                            JSONObject object = (JSONObject) trips.get(i);
                                            TripListing trip = new TripListing(appContext, object);
                                            tl.add(trip);
                                        }
                                    }
                                }
                                if (json.has("days_off")) {
                                    JSONArray daysOff = json.getJSONArray("days_off");
                                    if (daysOff != null && daysOff.length() > 0) {
                                        for (int i = 0; i < daysOff.length(); i++) {
                                            // Any element that is not a Long makes this cast throw
                                            // and fails the load. Values of zero or less are
                                            // skipped.
                                            long d = (Long) daysOff.get(i);
                                            if (d > 0) {
                                                DayOff doff = new DayOff(appContext, new Date(d));
                                                daoff.add(doff);
                                            }
                                        }
                                    }
                                }
                                if (json.has("holidays")) {
                                    JSONArray holidays = json.getJSONArray("holidays");
                                    if (holidays != null && holidays.length() > 0) {
                                        for (int i = 0; i < holidays.length(); i++) {
                                            JSONObject object = (JSONObject) holidays.get(i);
                                            Holiday holiday = new Holiday(object);
                                            holi.add(holiday);
                                        }
                                    }
                                }
                            }

                            // Lists are built in locals and committed only after the whole
                            // response parses, so a parse error never leaves half-updated
                            // collections.
                            updateTrips(tl);
                            mDaysOff = daoff;
                            mHolidays = holi;
                            mGettingTrips = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotTripsCalendarMessage());
                        } catch (Exception e) {
                            failedToGetTripsCalendar(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetTripsCalendar(e);
                    }
                });
            }
            // When both bounds are null, the request carries no query parameters.
            Map<String, String> qsParams = null;
            if (mFromDate != null || mToDate != null) {
                qsParams = new HashMap<String, String>();
                if (mFromDate != null) {
                    qsParams.put("startDate", String.valueOf(mFromDate.getTime()));
                }
                if (mToDate != null) {
                    qsParams.put("endDate", String.valueOf(mToDate.getTime()));
                }
            }

            // The reply arrives later through the listener above, which clears mGettingTrips on
            // both success and failure.
            mFetchTripsWebService.callQummuteWebservice("/member/calendar", "GET", qsParams, null, false, null);
        }
    }

    /**
     * Trips and mUpdatedDate are cleared so the next fetch goes to the server. mRefresh is cleared
     * too because a reload already follows from the missing cache.
     */
    private void failedToGetTripsCalendar(Exception e) {
        mErrorGettingTrips = e;
        clearTrips();
        mGettingTrips = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetTripsCalendarMessage());
    }


    /**
     * This reuses the last range. Before any fetch, both bounds are null and the request is sent
     * without dates.
     */
    public void refreshTrips(Context context) {
        mRefresh = true;
        fetchTripsFromDateToDate(context, mFromDate, mToDate);
    }

    @Override
    public void clearTrips() {
        super.clearTrips();
        mUpdatedDate = null;
    }

    /**
     * Status 1 adds or observes and 0 removes. addDayOff and observeHoliday send identical
     * requests, as do the two remove methods.
     */
    public void addDayOff(Context context, Date day, boolean deletedUnsubmittedTrips) {
        updateHolidayDayOff(context, day, 1, deletedUnsubmittedTrips);
    }

    public void removeDayOff(Context context, Date day) {
        updateHolidayDayOff(context, day, 0, false);
    }

    public void observeHoliday(Context context, Date holiday, boolean deletedUnsubmittedTrips) {
        updateHolidayDayOff(context, holiday, 1, deletedUnsubmittedTrips);
    }

    public void removeHoliday(Context context, Date holiday) {
        updateHolidayDayOff(context, holiday, 0, false);
    }


    /**
     * One web service and listener are shared by all four public callers. The result only flags
     * the calendar stale and does not refetch it.
     */
    private void updateHolidayDayOff(Context context, Date date, int status, boolean deleteUnsubmittedTrips) {
        mErrorUpdatingHolidayDayOff = null;

        if (mUpdateHolidayDayOffWebService == null) {
            mUpdateHolidayDayOffWebService = new WebService(context.getApplicationContext());

            mUpdateHolidayDayOffWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    EventBus.getDefault().post(new UpdatedHolidayDayOffMessage());

                    // Flagging here makes the next fetch reload so the changed day shows up.
                    tripsChanged();
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    mErrorUpdatingHolidayDayOff = e;
                    EventBus.getDefault().post(new FailedToUpdateHolidayDayOffMessage());
                }
            });
        }
        Map<String, String> params = new HashMap<String, String>();
        // A null date leaves out the date parameter, while status and delete_trips are always
        // sent.
        if (date != null) {
            params.put("date", String.valueOf(date.getTime()));
        }
        params.put("status", String.valueOf(status));
        params.put("delete_trips", (deleteUnsubmittedTrips) ? "true" : "false");
        mUpdateHolidayDayOffWebService.callQummuteWebservice("/member/v2/dayoff/put", "POST", null, params, false, null);
    }

    /**
     * Returns the current list reference. A later load swaps in a new list rather than changing
     * this one.
     */
    public List<DayOff> getDaysOff() {
        return mDaysOff;
    }

    public List<Holiday> getHolidays() {
        return mHolidays;
    }

    public Date getFromDate() {
        return mFromDate;
    }

    public Date getToDate() {
        return mToDate;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingTrips() {
        return mErrorGettingTrips;
    }

    public Exception getErrorUpdatingHolidayDayOff() {
        return mErrorUpdatingHolidayDayOff;
    }

    /**
     * Lets screens tell a load in progress apart from an empty result.
     */
    public boolean isGettingTrips() {
        return mGettingTrips;
    }
}
