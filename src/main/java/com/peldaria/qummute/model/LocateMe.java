/*
 * Gets one accurate-enough device location through Google Play services, using one lazily created
 * shared instance, and reports the result on the default EventBus. startLocatingMe connects the
 * GoogleApiClient; onConnected then asks the fused location client for high-accuracy updates.
 * mLocationCallback stores each fix until one has no accuracy or an accuracy below 75, then stops
 * updates, disconnects and posts GotMyLocationMessage. mGettingMyLocation stops overlapping runs,
 * and callers read the result through getMyLocation or haveLatitudeAndLongitude.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import org.greenrobot.eventbus.EventBus;

public class LocateMe
{
    private static LocateMe sLocateMe;
    /**
     * The latest fix received. It is kept after a run ends and may be a fix that was not accurate
     * enough to stop on.
     */
    private android.location.Location mMyLocation;
    /**
     * True from connect until an accurate-enough fix arrives, so startLocatingMe does not
     * reconnect in between.
     */
    private boolean mGettingMyLocation;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderClient mFusedLocationClient;
    
    public static LocateMe get(Context context)
    {
        if (sLocateMe == null)
        {
            sLocateMe = new LocateMe(context);
        }
        return sLocateMe;
    }
    
    private
    LocateMe(Context context)
    {
        final Context appContext = context.getApplicationContext();
        
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // An interval of 0 asks for updates as fast as the provider can deliver them.
        mLocationRequest.setInterval(0);
        
        mFusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(appContext);
        
        //create the Google API Client
        mGoogleApiClient = new GoogleApiClient.Builder(appContext).addApi(com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
        {
            @Override
            public void
            onConnected(Bundle bundle)
            {
                //make sure we can find location on this device
                if(LocationServices.servicesEnabled(appContext))
                {
                    // Updates are delivered on the looper of the thread running onConnected.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                }
                else
                {
                    // Location services may have been turned off between startLocatingMe and the
                    // connection completing.
                    EventBus.getDefault().post(new FailedToGetMyLocationMessage());
                }
            }

            @Override
            public void
            onConnectionSuspended(int cause)
            {
                // Failure is reported only when a location run is in progress.
                if(mGettingMyLocation)
                {
                    EventBus.getDefault().post(new FailedToGetMyLocationMessage());
                }
            }
        }).build();
    }
    
    private
    LocationCallback mLocationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            // An empty result is ignored, and the callback waits for the next update.
            if (locationResult.getLocations().size() > 0)
            {
                mMyLocation = locationResult.getLocations().get(0);

                //stop once the fix is accurate enough
                if(!mMyLocation.hasAccuracy() || mMyLocation.getAccuracy() < 75)
                {
                    // Example: a fix with accuracy 40 ends the run here, while a fix with accuracy
                    // 120 is stored in mMyLocation and updates continue.
                    mGettingMyLocation = false;
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    mGoogleApiClient.disconnect();
                    //post response to receivers
                    EventBus.getDefault().post(new GotMyLocationMessage());
                }
            }
        }
    };
    
    /**
     * Only starts a run if none is active. connect() returns at once, and the work continues in
     * onConnected.
     */
    public
    void startLocatingMe(Context context)
    {
        if (!mGettingMyLocation)
        {
            //make sure we can find location on this device
            if(LocationServices.servicesEnabled(context.getApplicationContext()))
            {
                mGettingMyLocation = true;
                mGoogleApiClient.connect();
            }
            else
            {
                EventBus.getDefault().post(new FailedToGetMyLocationMessage());
            }
        }
    }
    
    public boolean haveLatitudeAndLongitude()
    {
        if(mMyLocation != null)
        {
            // A position of exactly (0, 0) counts as no position, while a nonzero value in either
            // coordinate counts as a real one.
            return mMyLocation.getLatitude() != 0.0 || mMyLocation.getLongitude() != 0.0;
        }
        return false;
    }

    public android.location.Location getMyLocation()
    {
        return mMyLocation;
    }

    /**
     * Posted once an accurate-enough fix is stored; receivers read getMyLocation.
     */
    public static class GotMyLocationMessage
    {
    }

    /**
     * Posted when location services are disabled or the connection is suspended during a run.
     */
    public static class FailedToGetMyLocationMessage
    {
    }

}
