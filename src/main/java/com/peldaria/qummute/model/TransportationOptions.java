/*
 * Keeps one lazily created, process-wide cache of transportation options downloaded from the web
 * service and announces results over the default EventBus. Callers invoke fetchOptions or
 * refreshOptions, then wait for a GotTransportationOptionsMessage or a
 * FailedToGetTransportationOptionsMessage before reading getOptions. mUpdatedDate marks the cache
 * as valid: clearOptions nulls it, which forces the next fetch to download, and the EventBus
 * subscribers call clearOptions when a location, the profile, home or organization changes.
 * mGettingOptions stops a second download from starting while one is running.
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

public class TransportationOptions {

    private static TransportationOptions sTransportationOptions;

    private List<TransportationOption> mOptions = new ArrayList<>();

    /**
     * Created on the first download and reused, so its listener is attached only once.
     */
    private transient WebService mWebService;
    private Date mUpdatedDate;
    private boolean mGettingOptions;
    private Exception mErrorGettingOptions;
    private boolean mRefresh;

    /**
     * The first call creates the instance, whose constructor registers it with EventBus, so from
     * then on it receives the change messages.
     */
    public static TransportationOptions get() {
        if (sTransportationOptions == null) {
            sTransportationOptions = new TransportationOptions();
        }
        return sTransportationOptions;
    }

    private TransportationOptions() {
        // Register EventBus
        final EventBus eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    // Location or profile changes clear the cached options
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeLocationChangedMessage(Location.HomeLocationChangedMessage homeLocationChangedMessage) {
        regionChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationLocationChangedMessage(Location.OrganizationLocationChangedMessage organizationLocationChangedMessage) {
        regionChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage changedProfileMessage) {
        regionChanged();
    }

    private void regionChanged() {
        clearOptions();
    }

    public void fetchOptions(final Context context) {
        // Check for 24 hours expiration
        if (mUpdatedDate != null) {
            // Age in whole seconds; for example a cache filled 25 hours ago gives 90,000, which
            // exceeds 86,400 (24 × 60 × 60), so the options are cleared and downloaded again
            // below.
            final int secondsExpired = (int) ((new Date().getTime() - mUpdatedDate.getTime()) / 1000);
            if (secondsExpired > 86400) {
                clearOptions();
            }
        }
        // If already fetched, just post the message
        if (mUpdatedDate != null && !mRefresh) {
            final EventBus eventBus = EventBus.getDefault();
            eventBus.post(new GotTransportationOptionsMessage());
        } else if (!mGettingOptions) {
            // Start fetching
            mGettingOptions = true;
            mErrorGettingOptions = null;
            // Perform fetch
            if (mWebService == null) {
                mWebService = new WebService(context.getApplicationContext());
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            // A missing "data" key or a malformed body throws and goes to
                            // failedToGetOptions; an empty array yields an empty list that still
                            // counts as a successful update.
                            JSONArray array = new JSONObject(result).getJSONArray("data");
                            final List<TransportationOption> options = new ArrayList<>();
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.getJSONObject(i);
                                    final TransportationOption option = new TransportationOption(json);
                                    options.add(option);
                                }
                                Collections.sort(options, Comparators.TransportationOptionsNameComparator);
                            }
                            // Save in global list
                            mOptions = options;
                            // Update status
                            mGettingOptions = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();
                            // Post the message to let anyone know that the options were successfully updated
                            EventBus eventBus = EventBus.getDefault();
                            eventBus.post(new GotTransportationOptionsMessage());
                        } catch (Exception e) {
                            failedToGetOptions(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception exception) {
                        failedToGetOptions(exception);
                    }
                });
            }

            mWebService.callQummuteWebservice("/public/transportation", "GET", null, null, false, null);
        }

    }

    /**
     * The error is stored before the cache is wiped, so getErrorGettingOptions still reports it
     * after the failure message; the next fetchOptions downloads again because mUpdatedDate is
     * null.
     */
    private void failedToGetOptions(Exception exception) {
        mErrorGettingOptions = exception;
        // Clear out field
        clearOptions();
        // Update booleans
        mGettingOptions = false;
        mRefresh = false;
        mUpdatedDate = null;
        // Post message that failed
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new FailedToGetTransportationOptionsMessage());
    }

    // Messages
    public static class GotTransportationOptionsMessage {
    }

    public static class FailedToGetTransportationOptionsMessage {
    }

    // Refresh Options
    public void refreshOptions(Context context) {
        // The flag makes fetchOptions bypass a still-valid cache; if a download is already
        // running, that download clears the flag when it finishes and no second request is made.
        mRefresh = true;
        fetchOptions(context);
    }

    /**
     * Empties the current list in place, so anyone holding the list returned by getOptions sees it
     * emptied, and nulls the timestamp so the next fetchOptions downloads again.
     */
    public void clearOptions() {
        mOptions.clear();
        mUpdatedDate = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeChangedMessage(User.HomeChangedMessage homeChangedMessage) {
        clearOptions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationChangedMessage(User.OrganizationChangedMessage organizationChangedMessage) {
        clearOptions();
    }

    public List<TransportationOption> getOptions() {
        return mOptions;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingOptions() {
        return mErrorGettingOptions;
    }

    public boolean isGettingOptions() {
        return mGettingOptions;
    }

}
