/*
 * Holds the filters a user sets when searching for commute matches, plus the derived geometry and
 * trip data those filters need, and turns them into a request map for the match web service. Every
 * instance registers itself on the default EventBus. A call to
 * checkLocationsFetchRouteAndUpdateBoundaries starts a chain: addresses that lack coordinates are
 * looked up one at a time, boundaries are rebuilt, and then the user's route, a transit route and
 * ride-hailing offers are requested side by side. Replies come back as bus messages, and each
 * outcome is announced by posting one of the nested message classes; these carry no data, so
 * listeners read the results through the getters. Filter setters raise mCriteriaChanged only when
 * a value really changes.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.os.AsyncTask;

import com.peldaria.qummute.view.Format;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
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

public class MatchesCriteria implements Serializable {
    /**
     * Application context saved by checkLocationsFetchRouteAndUpdateBoundaries and reused by the
     * bus handlers that continue the chain, since those handlers receive no context of their own.
     */
    private Context mContext;

    private boolean mBiking;
    private boolean mCarpool;
    private boolean mVanpool;
    private boolean mWalking;
    private boolean mTransit;
    private boolean mOnTheWay;
    private boolean mFacebookFriends;
    private boolean mBuddies;
    private boolean mOrg;
    /**
     * Subgroup and affiliation ids are -1 after a reset and are sent to the service exactly as
     * stored.
     */
    private int mOrgSubgroupId;
    private int mOrgAffiliationId;
    /**
     * Smokers and gender are numeric codes set to 1 by a reset. webServiceData maps smokers 2 to
     * "N" and 3 to "Y", gender 2, 3 and 4 to "M", "F" and "NB", and any other value to an empty
     * string.
     */
    private int mSmokers;
    private int mGender;
    private int mCarpoolingRole;
    /**
     * Day numbers. changeCommuteDaysFromString accepts only 0 through 6, and a reset gives 1
     * through 5.
     */
    private List<Integer> mCommuteDays;
    private String mLanguage;
    private Date mJoinAfterDate;
    private int mLastActiveDays;
    /**
     * Depart and return times are -1 when unset; when both are -1, webServiceData sends a time
     * flex of 0.
     */
    private int mDepartTime;
    private int mReturnTime;
    private int mTimeFlex;
    private float mLiveDistanceFlex; // in miles
    private float mCommuteDistanceFlex; // in miles
    private Location mLiveLocation;
    private Location mCommuteLocation;
    /**
     * Encoded polylines for the route between the two locations, decoded with PolyUtil when the
     * on-the-way part of the request is built.
     */
    private List<String> mUsersRoute;
    private Boundary mLiveBoundary;
    private Boundary mCommuteBoundary;
    private TransitRoute mTransitRoute;
    private RideHail mLyftShared;
    private RideHail mUberPOOL;

    /**
     * Raised by the filter setters and by the profile and buddy handlers; cleared only by
     * resetCriteria or setCriteriaChanged.
     */
    private boolean mCriteriaChanged;

    /**
     * A need flag marks a location whose address text has no coordinates yet. A fetching flag
     * marks which single lookup is now running, so an autocomplete reply can be tied to the right
     * location.
     */
    private boolean mNeedtoFetchLiveLocation;
    private boolean mFetchingLiveLocation;
    private boolean mNeedtoFetchCommuteLocation;
    private boolean mFetchingCommuteLocation;
    private LocationAutocomplete mLocationAutocomplete;
    private Directions mUsersRouteDirections;
    /**
     * In-flight flags for the three parallel requests. Each one stops a second request of the same
     * kind from starting and is cleared by the matching result or failure handler.
     */
    private boolean mGettingUsersRoute;
    private Directions mTransitDirections;
    private boolean mGettingTransitRoute;
    private boolean mGettingRideHailing;
    /**
     * Trip-planner task used instead of mTransitDirections when branding asks for it; a new task
     * is built for each transit request.
     */
    private VTOpenTripPlanner mVTOpenTripPlanner;

    /**
     * Bus signals with no payload. A receiver reads mUsersRoute, mTransitRoute, mLyftShared or
     * mUberPOOL through the getters once one arrives.
     */
    public static class GotUsersRouteMessage {
        public GotUsersRouteMessage() {  }
    }

    public static class FailedToGetUsersRouteMessage {
        public FailedToGetUsersRouteMessage() {  }
    }

    public static class GotTransitRoutesMessage {
        public GotTransitRoutesMessage() {  }
    }

    public static class FailedToGetTransitRoutesMessage {
        public FailedToGetTransitRoutesMessage() {  }
    }

    public static class GotRideHailingMessage {
        public GotRideHailingMessage() {  }
    }

    public static class FailedToGetRideHailingMessage {
        public FailedToGetRideHailingMessage() {  }
    }

    /**
     * Registers on the bus before resetting, so a new instance starts with default filters and no
     * locations or derived routes.
     */
    public MatchesCriteria() {
        init();

        resetCriteria();
    }

    /**
     * Builds new Location, Boundary, TransitRoute and RideHail objects from the source's through
     * their constructors, and new lists and Date objects. A null source leaves every field at its
     * Java default, with no reset, so mLanguage stays null.
     */
    public MatchesCriteria(MatchesCriteria matchesCriteria) {
        init();

        if (matchesCriteria != null) {
            mBiking = matchesCriteria.isBiking();
            mCarpool = matchesCriteria.isCarpool();
            mVanpool = matchesCriteria.isVanpool();
            mWalking = matchesCriteria.isWalking();
            mTransit = matchesCriteria.isTransit();
            mOnTheWay = matchesCriteria.isOnTheWay();
            mFacebookFriends = matchesCriteria.isFacebookFriends();
            mBuddies = matchesCriteria.isBuddies();
            mOrg = matchesCriteria.isOrg();
            mOrgSubgroupId = matchesCriteria.getOrgSubgroupId();
            mOrgAffiliationId = matchesCriteria.getOrgAffiliationId();
            mSmokers = matchesCriteria.getSmokers();
            mGender = matchesCriteria.getGender();
            mCarpoolingRole = matchesCriteria.getCarpoolingRole();
            mCommuteDays = (matchesCriteria.getCommuteDays() != null ? new ArrayList<>(matchesCriteria.getCommuteDays()) : null);
            mLanguage = matchesCriteria.getLanguage();
            mJoinAfterDate = (matchesCriteria.getJoinAfterDate() != null ? new Date(matchesCriteria.getJoinAfterDate().getTime()) : null);
            mLastActiveDays = matchesCriteria.getLastActiveDays();
            mDepartTime = matchesCriteria.getDepartTime();
            mReturnTime = matchesCriteria.getReturnTime();
            mTimeFlex = matchesCriteria.getTimeFlex();
            mLiveDistanceFlex = matchesCriteria.getLiveDistanceFlex();
            mCommuteDistanceFlex = matchesCriteria.getCommuteDistanceFlex();
            mLiveLocation = (matchesCriteria.getLiveLocation() != null ? new Location(matchesCriteria.getLiveLocation()) : null);
            mCommuteLocation = (matchesCriteria.getCommuteLocation() != null ? new Location(matchesCriteria.getCommuteLocation()) : null);
            mUsersRoute = (matchesCriteria.getUsersRoute() != null ? new ArrayList<>(matchesCriteria.getUsersRoute()) : null);
            // Shared, not rebuilt: both instances hold the same Directions object. Both are on the
            // bus, so each checks its own in-flight flag against that object's state when a
            // directions message arrives.
            mUsersRouteDirections = matchesCriteria.getUsersRouteDirections();
            mLiveBoundary = (matchesCriteria.getLiveBoundary() != null ? new Boundary(matchesCriteria.getLiveBoundary()) : null);
            mCommuteBoundary = (matchesCriteria.getCommuteBoundary() != null ? new Boundary(matchesCriteria.getCommuteBoundary()) : null);
            mTransitRoute = (matchesCriteria.getTransitRoute() != null ? new TransitRoute(matchesCriteria.getTransitRoute()) : null);
            mTransitDirections = matchesCriteria.getTransitDirections();
            mLyftShared = (matchesCriteria.getLyftShared() != null ? new RideHail(matchesCriteria.getLyftShared()) : null);
            mUberPOOL = (matchesCriteria.getUberPOOL() != null ? new RideHail(matchesCriteria.getUberPOOL()) : null);

            mCriteriaChanged = matchesCriteria.isCriteriaChanged();

            // In-flight flags are copied, so a copy whose source was mid-request waits for the
            // shared Directions reply instead of starting a new request.
            mGettingUsersRoute = matchesCriteria.isGettingUsersRoute();
            mGettingTransitRoute = matchesCriteria.isGettingTransitRoute();
            mGettingRideHailing = false;  // a ride hailing answer still on its way goes to the original; a copy fetches its own
        }
    }

    /**
     * Each instance, copies included, receives profile, buddy, autocomplete and directions
     * messages for as long as it stays registered.
     */
    private void init() {
        EventBus.getDefault().register( this );
    }

    /**
     * Marks a change only when the organization filter is on, because webServiceData reads the
     * organization id from the current user at request time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage( User.ChangedProfileMessage msg ) {
        if (mOrg)
            mCriteriaChanged = true;
    }

    /**
     * A new buddy can alter the results only when the buddies filter is on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBuddyDoneMessage( Buddies.AddBuddyDoneMessage msg ) {
        if (mBuddies)
            mCriteriaChanged = true;
    }

    /**
     * Same rule as adding a buddy: only a buddies search is affected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteBuddyDoneMessage( Buddies.DeleteBuddyDoneMessage msg ) {
        if (mBuddies)
            mCriteriaChanged = true;
    }

    /**
     * Leaves mCriteriaChanged false, so a reset by itself is not reported as a change. In-flight
     * flags and Directions objects are left as they are.
     */
    public void resetCriteria() {
        mCarpool = true;
        mVanpool = true;
        mBiking = true;
        mWalking = true;
        mTransit = true;
        mOnTheWay = Branding.get(mContext).isFindOnTheWay();
        mFacebookFriends = false;
        mBuddies = false;
        mOrg = false;
        mOrgSubgroupId = -1;
        mOrgAffiliationId = -1;
        mCarpoolingRole = 1;
        mCommuteDays = new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5));
        mSmokers = 1;
        mGender = 1;
        // "-1" means no language filter; webServiceData sends an empty string for it.
        mLanguage = "-1";
        mJoinAfterDate = null;
        mLastActiveDays = 0;
        mDepartTime = -1;
        mReturnTime = -1;
        mTimeFlex = 30;
        mLiveDistanceFlex = 2;
        mCommuteDistanceFlex = 2;
        mLiveLocation = null;
        mCommuteLocation = null;
        mLiveBoundary = null;
        mCommuteBoundary = null;
        mUsersRoute = null;
        mCriteriaChanged = false;
        mTransitRoute = null;
        mLyftShared = null;
        mUberPOOL = null;
    }

    /**
     * Entry point of the fetch chain. It needs a non-null context, and later steps run from bus
     * handlers using the stored application context.
     */
    public void checkLocationsFetchRouteAndUpdateBoundaries( Context context ) {
        mContext = context.getApplicationContext();

        if (mContext != null) {
            // Check locations and see if we need to check on a location
            mNeedtoFetchLiveLocation = (mLiveLocation != null && mLiveLocation.getAddress() != null && mLiveLocation.getAddress().getAddress() != null && mLiveLocation.getAddress().getAddress().length() > 0 && !mLiveLocation.haveLatitudeAndLongitude());
            mNeedtoFetchCommuteLocation = (mCommuteLocation != null && mCommuteLocation.getAddress() != null && mCommuteLocation.getAddress().getAddress() != null && mCommuteLocation.getAddress().getAddress().length() > 0 && !mCommuteLocation.haveLatitudeAndLongitude());
            // Only one address lookup runs at a time. The live address goes first, and the commute
            // lookup is started from the autocomplete handler after the live one replies. Example:
            // both addresses typed but not geocoded gives a live lookup, then a commute lookup,
            // then the route fetch. With nothing to look up, boundaries and routes are handled at
            // once.
            if (mNeedtoFetchLiveLocation)
                fetchLiveLocation();
            else if (mNeedtoFetchCommuteLocation)
                fetchCommuteLocation();
            else
                fetchUsersRouteAndUpdateBoundaries( context );
        }
    }

    private void fetchLiveLocation() {
        mFetchingLiveLocation = true;
        fetchLocation(mLiveLocation);
    }

    private void fetchCommuteLocation() {
        mFetchingCommuteLocation = true;
        fetchLocation(mCommuteLocation);
    }

    /**
     * Sends the address text to one LocationAutocomplete created on first use. The reply arrives
     * later as a bus message, not as a return value.
     */
    private void fetchLocation(Location fetchLocation) {
        if (mLocationAutocomplete == null)
            mLocationAutocomplete = new LocationAutocomplete(mContext);
        mLocationAutocomplete.searchForLocations(fetchLocation.getAddress().getAddress());
    }

    /**
     * Advances the chain after a lookup. After the live address, the commute address is looked up
     * if needed; otherwise routes are fetched. After the commute address, routes are fetched. The
     * need flags are not cleared here, so the fetching flags decide whether a reply belongs to
     * this instance.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationsAutocompleteDoneMessage( LocationAutocomplete.LocationsAutocompleteDoneMessage msg ) {
        if (mNeedtoFetchLiveLocation || mNeedtoFetchCommuteLocation) {
            if (mFetchingLiveLocation) {
                mFetchingLiveLocation = false;
                if (mNeedtoFetchCommuteLocation)
                    fetchCommuteLocation();
                else
                    fetchUsersRouteAndUpdateBoundaries(mContext);
            }
            else if (mFetchingCommuteLocation) {
                mFetchingCommuteLocation = false;
                fetchUsersRouteAndUpdateBoundaries(mContext);
            }
        }
    }

    /**
     * Follows the same order as the success handler, but first sets the failed location's address
     * text to null. haveLiveLocation or haveCommuteLocation then reports false, and the next check
     * does not look that address up again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationsAutocompleteFailedMessage( LocationAutocomplete.LocationsAutocompleteFailedMessage msg ) {
        if (mNeedtoFetchLiveLocation || mNeedtoFetchCommuteLocation) {
            if (mFetchingLiveLocation) {
                mFetchingLiveLocation = false;
                mLiveLocation.getAddress().setAddress(null);
                if (mNeedtoFetchCommuteLocation)
                    fetchCommuteLocation();
                else
                    fetchUsersRouteAndUpdateBoundaries(mContext);
            }
            else if (mFetchingCommuteLocation) {
                mFetchingCommuteLocation = false;
                mCommuteLocation.getAddress().setAddress(null);
                fetchUsersRouteAndUpdateBoundaries(mContext);
            }
        }
    }

    /**
     * Rebuilds both boundaries. Then, only when both locations have coordinates, it starts up to
     * three independent requests: the user's route, a transit route and ride-hailing offers. Each
     * is skipped while its in-flight flag is set.
     */
    private void fetchUsersRouteAndUpdateBoundaries( final Context context ) {
        // A boundary exists only for a location with coordinates and a positive radius. A zero
        // radius or a missing location sets it to null, which webServiceData sends as an empty
        // bounds list.
        if (mLiveLocation != null && mLiveLocation.haveLatitudeAndLongitude() && mLiveDistanceFlex > 0) {
            if (mLiveBoundary == null || mLiveLocation.isLocationChanged()) {
                // The radius is stored in miles and is divided by the miles-per-meter factor to
                // give meters; the default 2 miles becomes about 3218.7.
                mLiveBoundary = new Boundary(mLiveLocation.getLatLng(), mLiveDistanceFlex / 0.000621371);
                // Marking the location changed after a rebuild makes the cached-route test below
                // fail, so a new boundary leads to new requests instead of replayed results.
                mLiveLocation.setLocationChanged(true);
            }
        }
        else
            mLiveBoundary = null;

        if (mCommuteLocation != null && mCommuteLocation.haveLatitudeAndLongitude() && mCommuteDistanceFlex > 0) {
            if (mCommuteBoundary == null || mCommuteLocation.isLocationChanged()) {
                mCommuteBoundary = new Boundary(mCommuteLocation.getLatLng(), mCommuteDistanceFlex / 0.000621371);
                mCommuteLocation.setLocationChanged(true);
            }
        }
        else
            mCommuteBoundary = null;

        if (mLiveLocation != null && mLiveLocation.haveLatitudeAndLongitude() && mCommuteLocation != null && mCommuteLocation.haveLatitudeAndLongitude()) {

            // Nothing changed, so report what we already have
            if (mUsersRoute != null && (mLiveLocation == null || !mLiveLocation.isLocationChanged()) && (mCommuteLocation == null || !mCommuteLocation.isLocationChanged())) {
                // Replays the cached results as messages, so listeners get the same signals as
                // after a real fetch. A transit failure is posted when no transit route is stored,
                // and a ride-hailing failure only when both offers are missing.
                EventBus.getDefault().post(new GotUsersRouteMessage());
                if (mTransitRoute != null)
                    EventBus.getDefault().post(new GotTransitRoutesMessage());
                else
                    EventBus.getDefault().post(new FailedToGetTransitRoutesMessage());
                if (mLyftShared == null && mUberPOOL == null)
                    EventBus.getDefault().post(new FailedToGetRideHailingMessage());
                else
                    EventBus.getDefault().post(new GotRideHailingMessage());
                return;
            }

            // Fetch the user's route
            if (!mGettingUsersRoute) {
                // The route is requested as one rideshare trip mode from the live location to the
                // commute location, in that order. The reply comes back through
                // onGotDirectionsMessage.
                mGettingUsersRoute = true;
                if (mUsersRouteDirections == null)
                    mUsersRouteDirections = new Directions();
                List<Location> locations = new ArrayList<>();
                locations.add(mLiveLocation);
                locations.add(mCommuteLocation);
                List<TripMode> tripModes = new ArrayList<>();
                tripModes.add(TripModes.get().getRideshare(context));
                mUsersRouteDirections.fetchDirections(context, locations, tripModes);
            }

            // Fetch the transit route
            if (!mGettingTransitRoute) {
                // The old transit route is dropped first, so getTransitRoute returns null until
                // the reply arrives.
                mTransitRoute = null;
                mGettingTransitRoute = true;
                // Branding chooses the source. The planner task asks for one transit itinerary
                // using a URL built from the two coordinates; otherwise a Directions request with
                // the transit trip mode is made. Both paths end in the same handlers.
                if (Branding.get(mContext).isUseVTTripPlanner()) {
                    mVTOpenTripPlanner = new VTOpenTripPlanner();
                    double startLatitude = mLiveLocation.getLatitude();
                    double startLongitude = mLiveLocation.getLongitude();
                    double endLatitude = mCommuteLocation.getLatitude();
                    double endLongitude = mCommuteLocation.getLongitude();
                    String urlString = "https://otp-vermont.interline.io/otp/routers/default/plan?fromPlace=" + startLatitude + "," + startLongitude + "&toPlace=" + endLatitude + "," + endLongitude + "&arriveBy=false&maxWalkDistance=804&maxPreTransitTime=1800&mode=TRANSIT,WALK&numItineraries=1&flagStopBufferSize=50&useReservationServices=true&useEligibilityServices=true";
                    mVTOpenTripPlanner.execute(urlString);
                }
                else {
                    if (mTransitDirections == null)
                        mTransitDirections = new Directions();
                    List<Location> locations = new ArrayList<>();
                    locations.add(mLiveLocation);
                    locations.add(mCommuteLocation);
                    List<TripMode> tripModes = new ArrayList<>();
                    tripModes.add(TripModes.get().getTransit(context));
                    mTransitDirections.fetchDirections(context, locations, tripModes);
                }
            }

            // Get ride hailing info
            if (!mGettingRideHailing) {
                // Both offers are cleared before the request, so a failed request leaves none.
                // Only the live location's latitude and longitude are sent as query parameters.
                mGettingRideHailing = true;
                mLyftShared = null;
                mUberPOOL = null;
                WebService webService = new WebService( context.getApplicationContext() );
                webService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete( String response ) {
                        // A response with no data object, or without lyft or uber entries, still
                        // counts as success and leaves the missing offers null. Only a parse error
                        // or a download failure posts the failure message.
                        try {
                            JSONObject jResponse = new JSONObject(response);
                            JSONObject jData = jResponse.optJSONObject("data");
                            if (jData != null) {
                                if (jData.has("lyft")) {
                                    JSONObject jLyftShared = jData.optJSONObject("lyft");
                                    if (jLyftShared != null)
                                        mLyftShared = new RideHail(jLyftShared);
                                }
                                if (jData.has("uber")) {
                                    JSONObject jUberPOOL = jData.optJSONObject("uber");
                                    if (jUberPOOL != null)
                                        mUberPOOL = new RideHail(jUberPOOL);
                                }
                            }
                            // Cleared before posting, so the flag is already false when listeners
                            // handle the message.
                            mGettingRideHailing = false;
                            EventBus.getDefault().post(new GotRideHailingMessage());
                        }
                        catch (Exception ex) {
                            mGettingRideHailing = false;
                            EventBus.getDefault().post(new FailedToGetRideHailingMessage());
                        }
                    }

                    @Override
                    public void onDownloadFailed( Exception ex ) {
                        mGettingRideHailing = false;
                        EventBus.getDefault().post(new FailedToGetRideHailingMessage());
                    }
                });
                Map<String, String> parameters = new HashMap<>();
                parameters.put("latitude", String.valueOf(mLiveLocation.getLatitude()));
                parameters.put("longitude", String.valueOf(mLiveLocation.getLongitude()));
                webService.callQummuteWebservice("/public/tripproviders", "GET", parameters, null, false, null);
            }
        }
        else {
            // Without both coordinates no route can be requested, so old derived results are
            // dropped and all three failures are posted, letting listeners stop waiting.
            mUsersRoute = null;
            mTransitRoute = null;
            mLyftShared = null;
            mUberPOOL = null;
            EventBus.getDefault().post(new FailedToGetUsersRouteMessage());
            EventBus.getDefault().post(new FailedToGetTransitRoutesMessage());
            EventBus.getDefault().post(new FailedToGetRideHailingMessage());
        }
    }

    /**
     * Both Directions objects post this same message type, so the reply is matched by state. It
     * belongs to the user's route only while that request is flagged and its Directions object is
     * no longer busy; any other reply goes to the transit request. Example: if the transit reply
     * comes first, mUsersRouteDirections is still busy, so the transit branch runs. The planner
     * task also calls this method directly with a null message, which is never read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDirectionsMessage( Directions.GotDirectionsMessage msg ) {
        if (mGettingUsersRoute && !mUsersRouteDirections.isGettingDirections()) {
            mGettingUsersRoute = false;
            // An empty polyline list counts as no route. Clearing mUsersRoute also leaves
            // on-the-way data out of webServiceData.
            if (mUsersRouteDirections.getPolylines() != null && mUsersRouteDirections.getPolylines().size() > 0) {
                mUsersRoute = mUsersRouteDirections.getPolylines();
                EventBus.getDefault().post(new GotUsersRouteMessage());
            }
            else {
                mUsersRoute = null;
                EventBus.getDefault().post(new FailedToGetUsersRouteMessage());
            }
        }
        else if (mGettingTransitRoute) {
            mGettingTransitRoute = false;
            // From either source, a positive distance becomes a TransitRoute holding the distance,
            // the travel time and a link that opens the same trip elsewhere. A distance of zero or
            // less is reported as failure and leaves mTransitRoute null, as set when the request
            // started.
            if (Branding.get(mContext).isUseVTTripPlanner()) {
                if (mVTOpenTripPlanner.getDistanceInMeters() > 0) {
                    mTransitRoute = new TransitRoute();
                    mTransitRoute.setDistance(mVTOpenTripPlanner.getDistanceInMeters());
                    mTransitRoute.setExpectedTravelTime(mVTOpenTripPlanner.getTimeInSeconds());
                    double startLatitude = mLiveLocation.getLatitude();
                    double startLongitude = mLiveLocation.getLongitude();
                    double endLatitude = mCommuteLocation.getLatitude();
                    double endLongitude = mCommuteLocation.getLongitude();
                    // This link asks for three itineraries, while the planner request that
                    // measured the route asked for one.
                    String urlString = "https://plan.govermont.org/plan?fromPlace=" + startLatitude + "," + startLongitude + "&toPlace=" + endLatitude + "," + endLongitude + "&arriveBy=false&maxWalkDistance=804&maxPreTransitTime=1800&mode=TRANSIT%2CWALK&numItineraries=3&flagStopBufferSize=50&useReservationServices=true&useEligibilityServices=true";
                    mTransitRoute.setUrlString(urlString);
                    EventBus.getDefault().post(new GotTransitRoutesMessage());

                }
                else
                    EventBus.getDefault().post(new FailedToGetTransitRoutesMessage());
            }
            else {
                if (mTransitDirections.getDistanceInMeters() > 0) {
                    mTransitRoute = new TransitRoute();
                    mTransitRoute.setDistance(mTransitDirections.getDistanceInMeters());
                    mTransitRoute.setExpectedTravelTime(mTransitDirections.getTimeInSeconds());
                    double startLatitude = mLiveLocation.getLatitude();
                    double startLongitude = mLiveLocation.getLongitude();
                    double endLatitude = mCommuteLocation.getLatitude();
                    double endLongitude = mCommuteLocation.getLongitude();
                    String urlString = "http://maps.google.com/maps?saddr=" + startLatitude + "," + startLongitude + "&daddr=" + endLatitude + "," + endLongitude + "&dirflg=r";
                    mTransitRoute.setUrlString(urlString);
                    EventBus.getDefault().post(new GotTransitRoutesMessage());
                }
                else
                    EventBus.getDefault().post(new FailedToGetTransitRoutesMessage());
            }
        }
    }

    /**
     * Matches the failure to a request the same way onGotDirectionsMessage does. On failure,
     * mUsersRoute keeps its previous value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDirectionsMessage( Directions.FailedToGetDirectionsMessage msg ) {
        if (mGettingUsersRoute && !mUsersRouteDirections.isGettingDirections()) {
            mGettingUsersRoute = false;
            EventBus.getDefault().post(new FailedToGetUsersRouteMessage());
        }
        else if (mGettingTransitRoute) {
            mGettingTransitRoute = false;
            EventBus.getDefault().post(new FailedToGetTransitRoutesMessage());
        }
    }

    public boolean isEqualToMatchesCriteria( MatchesCriteria matchesCriteria ) {
        // Compares everything hasSameCriteria checks, plus both radii, both locations, both
        // boundaries, the route and the derived transit and ride-hailing data. Each nullable
        // member matches only when both sides are null, or both are present and equal by that
        // type's own comparison method.
        return (hasSameCriteria(matchesCriteria) &&
                mLiveDistanceFlex == matchesCriteria.getLiveDistanceFlex() &&
                mCommuteDistanceFlex == matchesCriteria.getCommuteDistanceFlex() &&
                ((mLiveLocation == null && matchesCriteria.getLiveLocation() == null) || (mLiveLocation != null && matchesCriteria.getLiveLocation() != null && mLiveLocation.isEqualToLocation(matchesCriteria.getLiveLocation()))) &&
                ((mCommuteLocation == null && matchesCriteria.getCommuteLocation() == null) || (mCommuteLocation != null && matchesCriteria.getCommuteLocation() != null && mCommuteLocation.isEqualToLocation(matchesCriteria.getCommuteLocation()))) &&
                mUsersRoute == matchesCriteria.getUsersRoute() &&
                ((mLiveBoundary == null && matchesCriteria.getLiveBoundary() == null) || (mLiveBoundary != null && matchesCriteria.getLiveBoundary() != null && mLiveBoundary.isEqualToBoundary(matchesCriteria.getLiveBoundary()))) &&
                ((mCommuteBoundary == null && matchesCriteria.getCommuteBoundary() == null) || (mCommuteBoundary != null && matchesCriteria.getCommuteBoundary() != null && mCommuteBoundary.isEqualToBoundary(matchesCriteria.getCommuteBoundary()))) &&
                ((mTransitRoute == null && matchesCriteria.getTransitRoute() == null) || (mTransitRoute != null && matchesCriteria.getTransitRoute() != null && mTransitRoute.isEqualToTransitRoute(matchesCriteria.getTransitRoute()))) &&
                ((mLyftShared == null && matchesCriteria.getLyftShared() == null) || (mLyftShared != null && matchesCriteria.getLyftShared() != null && mLyftShared.isEqualToRideHail(matchesCriteria.getLyftShared()))) &&
                ((mUberPOOL == null && matchesCriteria.getUberPOOL() == null) || (mUberPOOL != null && matchesCriteria.getUberPOOL() != null && mUberPOOL.isEqualToRideHail(matchesCriteria.getUberPOOL()))));
    }

    /**
     * True when at least one location has both address text and coordinates.
     */
    public boolean haveALocation() {
        return haveLiveLocation() || haveCommuteLocation();
    }

    /**
     * Stricter than the lookup test in checkLocationsFetchRouteAndUpdateBoundaries: the address
     * text must be non-empty and coordinates must be present. A location with coordinates but no
     * address text does not count.
     */
    public boolean haveLiveLocation() {
        return (mLiveLocation != null && mLiveLocation.getAddress() != null && mLiveLocation.getAddress().getAddress() != null && mLiveLocation.getAddress().getAddress().length() > 0 && mLiveLocation.haveLatitudeAndLongitude());
    }

    public boolean haveCommuteLocation() {
        return (mCommuteLocation != null && mCommuteLocation.getAddress() != null && mCommuteLocation.getAddress().getAddress() != null && mCommuteLocation.getAddress().getAddress().length() > 0 && mCommuteLocation.haveLatitudeAndLongitude());
    }

    /**
     * Compares only the user-chosen filters, not locations, radii or derived data. Language and
     * join date are compared null-safely, the date by its millisecond value. The commute-day check
     * sorts both lists in place as a side effect.
     */
    public boolean hasSameCriteria( MatchesCriteria matchesCriteria ) {
        return (mCarpool == matchesCriteria.isCarpool() &&
                mVanpool == matchesCriteria.isVanpool() &&
                mBiking == matchesCriteria.isBiking() &&
                mWalking == matchesCriteria.isWalking() &&
                mTransit == matchesCriteria.isTransit() &&
                mOnTheWay == matchesCriteria.isOnTheWay() &&
                mFacebookFriends == matchesCriteria.isFacebookFriends() &&
                mBuddies == matchesCriteria.isBuddies() &&
                mOrg == matchesCriteria.isOrg() &&
                mOrgSubgroupId == matchesCriteria.getOrgSubgroupId() &&
                mOrgAffiliationId == matchesCriteria.getOrgAffiliationId() &&
                mSmokers == matchesCriteria.getSmokers() &&
                mGender == matchesCriteria.getGender() &&
                mCarpoolingRole == matchesCriteria.getCarpoolingRole() &&
                !commuteDaysDifferent(matchesCriteria.getCommuteDays()) &&
                ((mLanguage == null && matchesCriteria.getLanguage() == null) || (mLanguage != null && matchesCriteria.getLanguage() != null && mLanguage.equals(matchesCriteria.getLanguage()))) &&
                ((mJoinAfterDate == null && matchesCriteria.getJoinAfterDate() == null) || (mJoinAfterDate != null && matchesCriteria.getJoinAfterDate() != null && mJoinAfterDate.getTime() ==  matchesCriteria.getJoinAfterDate().getTime())) &&
                mLastActiveDays == matchesCriteria.getLastActiveDays() &&
                mDepartTime == matchesCriteria.getDepartTime() &&
                mReturnTime == matchesCriteria.getReturnTime() &&
                mTimeFlex == matchesCriteria.getTimeFlex());
    }

    /**
     * Builds a new request body for the match search on each call. Missing values get neutral
     * entries: a missing location sends latitude and longitude "0.0", a missing boundary an empty
     * list, and an unset language or code an empty string. The map holds the mCommuteDays list
     * object itself.
     */
    public Map<String, Object> webServiceData( Context context ) {
        Map<String, Object> webServiceData = new HashMap<>();

        webServiceData.put("biking", mBiking);
        webServiceData.put("calculateCount", true );
        webServiceData.put("rideshare", mCarpool);
        webServiceData.put("showMatchesAsList", true);
        webServiceData.put("transit", mTransit);
        webServiceData.put("vanpoolStops", mVanpool);
        webServiceData.put("walking", mWalking);
        webServiceData.put("carpoolingRole", mCarpoolingRole);
        // With neither time set, the flex is sent as 0; setting either time sends mTimeFlex.
        webServiceData.put("commuteTimeDelta", (mDepartTime == -1 && mReturnTime == -1) ? 0 : mTimeFlex);
        // Sends mDepartTime as stored, with -1 as the unset value; returnTime below behaves the
        // same way.
        webServiceData.put("departTime", mDepartTime == -1 ? -1 : mDepartTime);
        webServiceData.put("lastActive", mLastActiveDays);
        webServiceData.put("maxResultsAllowed", 250);
        webServiceData.put("memberPreference", mBuddies ? 1 : 0);
        // The organization id comes from the current user at call time, not from this object. It
        // is sent only when the org filter is on and the user's organization has a positive id;
        // otherwise -1 is sent.
        webServiceData.put("orgId", mOrg && User.get(context).getOrganization() != null && User.get(context).getOrganization().getOrganizationId() > 0 ? User.get(context).getOrganization().getOrganizationId() : -1);
        webServiceData.put("org_subgroup_id", mOrgSubgroupId);
        webServiceData.put("org_affiliation_id", mOrgAffiliationId);
        webServiceData.put("returnTime", mReturnTime != -1 ? mReturnTime : -1);

        if (mJoinAfterDate != null)
            webServiceData.put("join_after", mJoinAfterDate.getTime());
        // Example: gender 3 sends "F", while the reset value 1 sends an empty string, as any
        // unknown code does.
        webServiceData.put("gender", mGender == 2 ? "M" : (mGender == 3 ? "F" : (mGender == 4 ? "NB" : "")));
        webServiceData.put("language", mLanguage.equals("-1") ? "" : mLanguage);
        webServiceData.put("smokes", mSmokers == 2 ? "N" : (mSmokers == 3 ? "Y" : ""));

        Map<String, String> homeStart = new HashMap<>();
        // Coordinates are sent as strings. Address parts are added only when they are non-null, so
        // a partial address yields a map with fewer keys.
        homeStart.put("lat", String.valueOf(mLiveLocation != null ? mLiveLocation.getLatitude() :  0.0));
        homeStart.put("lng", String.valueOf(mLiveLocation != null ? mLiveLocation.getLongitude() :  0.0 ));
        if (mLiveLocation != null && mLiveLocation.getAddress() != null) {
            if (mLiveLocation.getAddress().getStreet() != null)
                homeStart.put("street", mLiveLocation.getAddress().getStreet());
            if (mLiveLocation.getAddress().getCity() != null)
                homeStart.put("city", mLiveLocation.getAddress().getCity());
            if (mLiveLocation.getAddress().getState() != null)
                homeStart.put("state", mLiveLocation.getAddress().getState());
            if (mLiveLocation.getAddress().getZip() != null)
                homeStart.put("zip", mLiveLocation.getAddress().getZip());
        }
        webServiceData.put("homeStart", homeStart);

        Map<String, String> workStart = new HashMap<>();
        workStart.put("lat", String.valueOf(mCommuteLocation != null ? mCommuteLocation.getLatitude() :  0.0 ));
        workStart.put("lng", String.valueOf(mCommuteLocation != null ? mCommuteLocation.getLongitude() :  0.0 ));
        if (mCommuteLocation != null && mCommuteLocation.getAddress() != null) {
            if (mCommuteLocation.getAddress().getStreet() != null)
                workStart.put("street", mCommuteLocation.getAddress().getStreet());
            if (mCommuteLocation.getAddress().getCity() != null)
                workStart.put("city", mCommuteLocation.getAddress().getCity());
            if (mCommuteLocation.getAddress().getState() != null)
                workStart.put("state", mCommuteLocation.getAddress().getState());
            if (mCommuteLocation.getAddress().getZip() != null)
                workStart.put("zip", mCommuteLocation.getAddress().getZip());
        }
        webServiceData.put("workStart", workStart);

        webServiceData.put("commuteDays", mCommuteDays);

        // A boundary is sent as a one-element list holding a map with a northeast corner and a
        // southwest corner, each with lat and lng.
        if (mLiveBoundary != null) {
            Map<String, Object> northeast = new HashMap<>();
            northeast.put("lat", mLiveBoundary.getNortheast().latitude);
            northeast.put("lng", mLiveBoundary.getNortheast().longitude);

            Map<String, Object> southwest = new HashMap<>();
            southwest.put("lat", mLiveBoundary.getSouthwest().latitude);
            southwest.put("lng", mLiveBoundary.getSouthwest().longitude);

            Map<String ,Object> bounds = new HashMap<>();
            bounds.put("ne", northeast);
            bounds.put("sw", southwest);
            List<Map<String, Object>> homeBounds = new ArrayList<>();
            homeBounds.add(bounds);
            webServiceData.put("homeBounds", homeBounds);
        }
        else
            webServiceData.put("homeBounds", new ArrayList<>());

        if (mCommuteBoundary != null) {
            Map<String, Object> northeast = new HashMap<>();
            northeast.put("lat", mCommuteBoundary.getNortheast().latitude);
            northeast.put("lng", mCommuteBoundary.getNortheast().longitude);

            Map<String, Object> southwest = new HashMap<>();
            southwest.put("lat", mCommuteBoundary.getSouthwest().latitude);
            southwest.put("lng", mCommuteBoundary.getSouthwest().longitude);

            Map<String ,Object> bounds = new HashMap<>();
            bounds.put("ne", northeast);
            bounds.put("sw", southwest);
            List<Map<String, Object>> workBounds = new ArrayList<>();
            workBounds.add(bounds);
            webServiceData.put("workBounds", workBounds);
        }
        else
            webServiceData.put("workBounds", new ArrayList<>());

        // On-the-way data needs both the flag and a fetched route. Each encoded polyline is
        // decoded, and the points from all polylines are joined into one list of lat and lng
        // strings.
        if (mOnTheWay && mUsersRoute != null) {
            List<Map<String, String>> shapes = new ArrayList<>();

            for (int polyline = 0; polyline < mUsersRoute.size(); polyline++) {
                List<LatLng> latLngs = PolyUtil.decode(mUsersRoute.get(polyline));
                for (LatLng latLng : latLngs) {
                    Map<String, String> shape = new HashMap<>();
                    shape.put("lat", String.valueOf(latLng.latitude));
                    shape.put("lng", String.valueOf(latLng.longitude));
                    shapes.add(shape);
                }
            }

            // The on-the-way keys are added only if decoding produced points, so an empty route
            // sends the request as if the flag were off.
            if (shapes.size() > 0) {
                webServiceData.put("showOnTheWay", mOnTheWay);
                // Each range converts miles to kilometers by dividing by the miles-per-kilometer
                // factor, then halves the result: 2 miles gives 3.2187 km, sent as about 1.609.
                webServiceData.put("homeRange", String.valueOf((mLiveDistanceFlex / 0.621371) / 2.0 ));
                webServiceData.put("workRange", String.valueOf((mCommuteDistanceFlex / 0.621371) / 2.0 ));
                webServiceData.put("onTheWayCoordinates", shapes);
            }
        }

        return webServiceData;
    }

    /**
     * Sorts both lists in place before comparing, so equal day sets in any order match. Example:
     * [3, 1] against [1, 3] returns false, and both lists are left sorted.
     */
    private boolean commuteDaysDifferent( List<Integer> commuteDaysToCompare ) {
        Collections.sort(commuteDaysToCompare);
        Collections.sort(mCommuteDays);
        return !mCommuteDays.equals(commuteDaysToCompare);
    }

    public boolean isBiking() {
        return mBiking;
    }

    /**
     * Like the other filter setters, this writes and flags a change only when the new value
     * differs, so setting the same value again leaves mCriteriaChanged as it was.
     */
    public void setBiking(boolean biking) {
        if (mBiking != biking) {
            mBiking = biking;
            mCriteriaChanged = true;
        }
    }

    public boolean isCarpool() {
        return mCarpool;
    }

    public void setCarpool(boolean carpool) {
        if (mCarpool != carpool) {
            mCarpool = carpool;
            mCriteriaChanged = true;
        }
    }

    public boolean isVanpool() {
        return mVanpool;
    }

    public void setVanpool(boolean vanpool) {
        if (mVanpool != vanpool) {
            mVanpool = vanpool;
            mCriteriaChanged = true;
        }
    }

    public boolean isWalking() {
        return mWalking;
    }

    public void setWalking(boolean walking) {
        if (mWalking != walking) {
            mWalking = walking;
            mCriteriaChanged = true;
        }
    }

    public boolean isTransit() {
        return mTransit;
    }

    public void setTransit(boolean transit) {
        if (mTransit != transit) {
            mTransit = transit;
            mCriteriaChanged = true;
        }
    }

    public boolean isOnTheWay() {
        return mOnTheWay;
    }

    public void setOnTheWay(boolean onTheWay) {
        if (mOnTheWay != onTheWay) {
            mOnTheWay = onTheWay;
            mCriteriaChanged = true;
        }
    }

    public boolean isFacebookFriends() {
        return mFacebookFriends;
    }

    public void setFacebookFriends(boolean facebookFriends) {
        if (mFacebookFriends != facebookFriends) {
            mFacebookFriends = facebookFriends;
            mCriteriaChanged = true;
        }
    }

    public boolean isBuddies() {
        return mBuddies;
    }

    public void setBuddies(boolean buddies) {
        if (mBuddies != buddies) {
            mBuddies = buddies;
            mCriteriaChanged = true;
        }
    }

    public boolean isOrg() {
        return mOrg;
    }

    public void setOrg(boolean org) {
        if (mOrg != org) {
            mOrg = org;
            mCriteriaChanged = true;
        }
    }

    public int getOrgSubgroupId() {
        return mOrgSubgroupId;
    }

    public void setOrgSubgroupId(int orgSubgroupId) {
        if (mOrgSubgroupId != orgSubgroupId) {
            mOrgSubgroupId = orgSubgroupId;
            mCriteriaChanged = true;
        }
    }

    public int getOrgAffiliationId() {
        return mOrgAffiliationId;
    }

    public void setOrgAffiliationId(int orgAffiliationId) {
        if (mOrgAffiliationId != orgAffiliationId) {
            mOrgAffiliationId = orgAffiliationId;
            mCriteriaChanged = true;
        }
    }

    public int getSmokers() {
        return mSmokers;
    }

    public void setSmokers(int smokers) {
        if (mSmokers != smokers) {
            mSmokers = smokers;
            mCriteriaChanged = true;
        }
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        if (mGender != gender) {
            mGender = gender;
            mCriteriaChanged = true;
        }
    }

    public int getCarpoolingRole() {
        return mCarpoolingRole;
    }

    public void setCarpoolingRole(int carpoolingRole) {
        if (mCarpoolingRole != carpoolingRole) {
            mCarpoolingRole = carpoolingRole;
            mCriteriaChanged = true;
        }
    }

    public List<Integer> getCommuteDays() {
        return mCommuteDays;
    }

    /**
     * Stores the passed list object itself. The difference check has already sorted it in place.
     */
    public void changeCommuteDays( List<Integer> commuteDays ) {
        if (commuteDaysDifferent(commuteDays)) {
            mCommuteDays = commuteDays;
            mCriteriaChanged = true;
        }
    }

    /**
     * Parses a comma-separated string of day numbers. Entries that fail to parse or fall outside 0
     * to 6 are dropped, and if none remain the days are unchanged. Example: "1,2,x,9" gives [1,
     * 2], while "1, 2" gives [1] because " 2" with its space fails to parse. A null or empty
     * string does nothing.
     */
    public void changeCommuteDaysFromString( String commuteDaysString ) {
        if (commuteDaysString != null && commuteDaysString.length() > 0) {
            List<String> commuteDaysListStrings = new ArrayList<>();
            if (commuteDaysString.contains(","))
                Collections.addAll(commuteDaysListStrings, commuteDaysString.split(","));
            else
                commuteDaysListStrings.add(commuteDaysString);

            if (commuteDaysListStrings.size() > 0) {
                List<Integer> commuteDaysList = new ArrayList<>();
                for (String commuteDayString : commuteDaysListStrings) {
                    try {
                        int commuteDayInt = Integer.parseInt(commuteDayString);
                        if (commuteDayInt >= 0 && commuteDayInt <= 6)
                            commuteDaysList.add(commuteDayInt);
                    }
                    catch (Exception ex) {
                        // Don't add it
                    }
                }

                if (commuteDaysList.size() > 0)
                    changeCommuteDays(commuteDaysList);
            }
        }
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Null-safe: a change from null or to null counts, as does a different string.
     */
    public void setLanguage(String language) {
        if ((mLanguage == null && language != null) || (mLanguage != null && language == null) || (mLanguage != null && !mLanguage.equals(language))) {
            mLanguage = language;
            mCriteriaChanged = true;
        }
    }

    public Date getJoinAfterDate() {
        return mJoinAfterDate;
    }

    public void setJoinAfterDate(Date joinAfterDate) {
        // Dates are compared by millisecond value. The third test is reached only when both dates
        // are non-null.
        if ((mJoinAfterDate == null && joinAfterDate != null) || (mJoinAfterDate != null && joinAfterDate == null) || (mJoinAfterDate != null && mJoinAfterDate.getTime() != joinAfterDate.getTime())) {
            mJoinAfterDate = joinAfterDate;
            mCriteriaChanged = true;
        }
    }

    public int getLastActiveDays() {
        return mLastActiveDays;
    }

    public void setLastActiveDays(int lastActiveDays) {
        if (mLastActiveDays != lastActiveDays) {
            mLastActiveDays = lastActiveDays;
            mCriteriaChanged = true;
        }
    }

    public int getDepartTime() {
        return mDepartTime;
    }

    public void setDepartTime( int departTime ) {
        if (mDepartTime != departTime) {
            mDepartTime = departTime;
            mCriteriaChanged = true;
        }
    }

    public int getReturnTime() {
        return mReturnTime;
    }

    public void setReturnTime( int returnTime ) {
        if (mReturnTime != returnTime) {
            mReturnTime = returnTime;
            mCriteriaChanged = true;
        }
    }

    public int getTimeFlex() {
        return mTimeFlex;
    }

    public void setTimeFlex( int timeFlex ) {
        if (mTimeFlex != timeFlex) {
            mTimeFlex = timeFlex;
            mCriteriaChanged = true;
        }
    }

    public float getLiveDistanceFlex() {
        return mLiveDistanceFlex;
    }

    public void setLiveDistanceFlex( float liveDistanceFlex ) {
        if (mLiveDistanceFlex != liveDistanceFlex) {
            mLiveDistanceFlex = liveDistanceFlex;
            mCriteriaChanged = true;
        }
    }

    public float getCommuteDistanceFlex() {
        return mCommuteDistanceFlex;
    }

    public void setCommuteDistanceFlex( float commuteDistanceFlex ) {
        if (mCommuteDistanceFlex != commuteDistanceFlex) {
            mCommuteDistanceFlex = commuteDistanceFlex;
            mCriteriaChanged = true;
        }
    }

    public Location getLiveLocation() {
        return mLiveLocation;
    }

    public void setLiveLocation( Location liveLocation ) {
        // Locations are compared with isEqualToLocation. Setting an equal location is ignored, so
        // the old object stays stored.
        if ((mLiveLocation == null && liveLocation != null) || (mLiveLocation != null && liveLocation == null) || (mLiveLocation != null && !mLiveLocation.isEqualToLocation(liveLocation))) {
            mLiveLocation = liveLocation;
            mCriteriaChanged = true;
        }
    }

    public Location getCommuteLocation() {
        return mCommuteLocation;
    }

    public void setCommuteLocation( Location commuteLocation ) {
        if ((mCommuteLocation == null && commuteLocation != null) || (mCommuteLocation != null && commuteLocation == null) || (mCommuteLocation != null && !mCommuteLocation.isEqualToLocation(commuteLocation))) {
            mCommuteLocation = commuteLocation;
            mCriteriaChanged = true;
        }
    }

    public List<String> getUsersRoute() {
        return mUsersRoute;
    }

    /**
     * The setters for route, boundaries and derived data do not touch mCriteriaChanged.
     */
    public void setUsersRoute(List<String> usersRoute) {
        mUsersRoute = usersRoute;
    }

    public Boundary getLiveBoundary() {
        return mLiveBoundary;
    }

    public void setLiveBoundary( Boundary liveBoundary) {
        mLiveBoundary = liveBoundary;
    }

    public Boundary getCommuteBoundary() {
        return mCommuteBoundary;
    }

    public void setCommuteBoundary( Boundary commuteBoundary ) {
        mCommuteBoundary = commuteBoundary;
    }

    public TransitRoute getTransitRoute() {
        return mTransitRoute;
    }

    public void setTransitRoute( TransitRoute transitRoute) { mTransitRoute = transitRoute; }

    public RideHail getLyftShared() {
        return mLyftShared;
    }

    public void setLyftShared( RideHail lyftShared ) { mLyftShared = lyftShared; }

    public RideHail getUberPOOL() {
        return mUberPOOL;
    }

    public void setUberPOOL( RideHail uberPOOL ) { mUberPOOL = uberPOOL; }

    /**
     * Only setCriteriaChanged and resetCriteria clear this flag; nothing in the fetch chain does.
     */
    public boolean isCriteriaChanged() {
        return mCriteriaChanged;
    }

    public void setCriteriaChanged(boolean criteriaChanged) {
        mCriteriaChanged = criteriaChanged;
    }

    public boolean isGettingUsersRoute() {
        return mGettingUsersRoute;
    }

    /**
     * Setting a flag true without starting a request blocks that kind of request in
     * fetchUsersRouteAndUpdateBoundaries until the flag is cleared.
     */
    public void setGettingUsersRoute( boolean gettingUsersRoute ) {
        mGettingUsersRoute = gettingUsersRoute;
    }

    public boolean isGettingTransitRoute() {
        return mGettingTransitRoute;
    }

    public void setGettingTransitRoute( boolean gettingTransitRoute ) {
        mGettingTransitRoute = gettingTransitRoute;
    }

    public boolean isGettingRideHailing() {
        return mGettingRideHailing;
    }

    public void setGettingRideHailing( boolean gettingRideHailing ) {
        mGettingRideHailing = gettingRideHailing;
    }

    public Directions getUsersRouteDirections() {
        return mUsersRouteDirections;
    }

    public Directions getTransitDirections() {
        return mTransitDirections;
    }

    /**
     * Downloads one itinerary from a trip-planner URL off the main thread and reads its total leg
     * distance, its duration and a US dollar fare. The result is handed straight to the outer
     * object's directions handlers, not through the bus.
     */
    private class VTOpenTripPlanner extends AsyncTask<String, Void, String> {

        private static final String TAG = "VT_Trip_Planner";

        /**
         * Holds the download or parse error, if any; a non-null value makes onPostExecute report
         * failure.
         */
        private Exception mErrorDownloading;
        /**
         * Accumulates across legs; each transit request builds a new task, so the sum starts at 0.
         */
        private double mDistanceInMeters;
        private long mTimeInSeconds;
        private double mFareAmount;
        private String mFareString;

        public Exception getErrorDownloading() {
            return mErrorDownloading;
        }

        public double getDistanceInMeters() {
            return mDistanceInMeters;
        }

        public long getTimeInSeconds() {
            return mTimeInSeconds;
        }

        public double getFareAmount() {
            return mFareAmount;
        }

        public String getFareString() {
            return mFareString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread, so it only fills the buffer and leaves parsing to
            // onPostExecute.
            mErrorDownloading = null;

            // Execute the get to get the response
            StringBuilder buffer = new StringBuilder();
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("accept", "application/json");
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Reads in 500-character chunks and appends each one until read returns -1 at the
                // end of the stream; a read of 0 adds nothing.
                char[] cbuf = new char[500];
                while (true) {
                    int count = in.read(cbuf);
                    if (count < 0)
                        break;
                    if (count > 0) {
                        String line = String.copyValueOf(cbuf, 0, count);
                        buffer.append(line);
                    }
                }
                in.close();
            } catch (Exception e) {
                mErrorDownloading = e;
                return null;
            }

            return buffer.toString();
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            // Runs on the main thread, the same thread as the bus handlers marked ThreadMode.MAIN,
            // so it can call them directly.
            super.onPostExecute(jsonResponse);

            if (jsonResponse != null) {
                try {
                    JSONObject jResponse = new JSONObject(jsonResponse);
                    if (jResponse.has("plan")) {
                        JSONObject jResult = jResponse.optJSONObject("plan");
                        if (jResult.has("itineraries")) {
                            JSONArray jItineraries = jResult.optJSONArray("itineraries");
                            // Only the first itinerary is read.
                            if (jItineraries.length() > 0) {
                                JSONObject jItinerary = jItineraries.getJSONObject(0);
                                if (jItinerary.has("legs")) {
                                    JSONArray jLegs = jItinerary.optJSONArray("legs");
                                    for (int leg = 0; leg < jLegs.length(); leg++) {
                                        JSONObject jLeg = jLegs.getJSONObject(leg);
                                        // Legs without a distance add nothing. Example: legs of
                                        // 400 and 1200 give 1600 meters.
                                        if (jLeg.has("distance"))
                                            mDistanceInMeters += jLeg.optDouble("distance", 0.0);
                                    }
                                }
                                if (jItinerary.has("duration"))
                                    mTimeInSeconds = jItinerary.optLong("duration", -1);
                                if (jItinerary.has("fare")) {
                                    JSONObject jFare = jItinerary.optJSONObject("fare");
                                    if (jFare.has("fare")) {
                                        JSONObject jFareFare = jFare.optJSONObject("fare");
                                        if (jFareFare.has("regular")) {
                                            JSONObject jFareRegular = jFareFare.optJSONObject("regular");
                                            if (jFareRegular.has("cents")) {
                                                double cents = jFareRegular.optDouble("cents", 0.0);
                                                if (jFareRegular.has("currency")) {
                                                    JSONObject jCurrency = jFareRegular.optJSONObject("currency");
                                                    // The fare is set only for US dollars with
                                                    // non-negative fraction digits. Cents are divided by
                                                    // 100, so 250 cents becomes 2.5 before Format turns
                                                    // it into text.
                                                    if (jCurrency.has("currencyCode") && jCurrency.optString("currencyCode").equalsIgnoreCase("USD") && jCurrency.has("defaultFractionDigits") && jCurrency.optInt("defaultFractionDigits") >= 0) {
                                                        mFareAmount = cents / 100.0;
                                                        mFareString = Format.get().moneyDollarsCents(mFareAmount);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any parse error, including a missing nested object, is stored here. Distance
                    // already summed is kept, but the stored error still forces failure.
                    mErrorDownloading = ex;
                }
            }

            // Reports failure when an error was stored or the summed distance is not positive. A
            // null message is passed because both handlers decide by the outer object's flags
            // alone.
            if (mErrorDownloading != null || mDistanceInMeters <= 0.0)
                onFailedToGetDirectionsMessage(null);
            else
                onGotDirectionsMessage(null);
        }
    }
}
