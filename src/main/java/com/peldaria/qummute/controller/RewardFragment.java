/*
 * Shows one reward or drawing as a scrolling list of sections and lets the user start redeeming
 * it. Each resume asks the Reward to fetch itself, and the answer arrives as an EventBus message.
 * On success, onGotRewardMessage rebuilds mListItems, an ordered list of section codes chosen from
 * the reward's data, sets the redeem button and title, and hands the list to RewardAdapter. The
 * adapter keeps one holder per section type in fragment fields, and each holder fills its content
 * from mReward when it is built. The map holder creates the single MapView whose lifecycle calls
 * the fragment forwards.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Plugs into BaseFragment through getFragmentContainerType and getTAG, and relies on BaseFragment
 * helpers such as showFragment, clearBackStack and dismissFragment for navigation.
 */
public class RewardFragment extends BaseFragment {

    /**
     * Used as the log tag and also returned by getTAG, so it identifies this fragment to
     * BaseFragment as well.
     */
    private static final String TAG = "QM_RewardFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreate; both places must use the same
     * constants.
     */
    private static final String ARGUMENT_REWARD = "reward";
    private static final String ARGUMENT_REFRESH_REWARD = "refresh_reward";
    private static final String ARGUMENT_DISPLAY_MOBILE_COUPON = "display_mobile_coupon";
    /**
     * Returned by getFragmentContainerType; BaseFragment decides what the value selects.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * View-type codes, one per section. Each code maps to exactly one holder field in
     * onCreateViewHolder, and any code the switch does not list falls through to the footer
     * holder.
     */
    private static final int RECYCLER_VIEW_TYPE_OFFER_AD = 1;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION = 2;
    private static final int RECYCLER_VIEW_TYPE_DESCRIPTION = 3;
    private static final int RECYCLER_VIEW_TYPE_HEADER_PROVIDER = 4;
    private static final int RECYCLER_VIEW_TYPE_PROVIDER = 5;
    private static final int RECYCLER_VIEW_TYPE_HEADER_LOCATIONS = 6;
    private static final int RECYCLER_VIEW_TYPE_LOCATIONS = 7;
    private static final int RECYCLER_VIEW_TYPE_HEADER_TERMS = 8;
    private static final int RECYCLER_VIEW_TYPE_TERMS = 9;
    private static final int RECYCLER_VIEW_TYPE_HEADER_RULE = 10;
    private static final int RECYCLER_VIEW_TYPE_RULE = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;

    /**
     * List codes equal the view-type codes, so getItemViewType returns the stored code unchanged
     * for 1 to 11 and maps anything else to the footer. Because they are compile-time constants
     * they can serve as switch labels.
     */
    private static final int LIST_ITEM_OFFER_AD = RECYCLER_VIEW_TYPE_OFFER_AD;
    private static final int LIST_ITEM_HEADER_DESCRIPTION = RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION;
    private static final int LIST_ITEM_DESCRIPTION = RECYCLER_VIEW_TYPE_DESCRIPTION;
    private static final int LIST_ITEM_HEADER_PROVIDER = RECYCLER_VIEW_TYPE_HEADER_PROVIDER;
    private static final int LIST_ITEM_PROVIDER = RECYCLER_VIEW_TYPE_PROVIDER;
    private static final int LIST_ITEM_HEADER_LOCATIONS = RECYCLER_VIEW_TYPE_HEADER_LOCATIONS;
    private static final int LIST_ITEM_LOCATIONS = RECYCLER_VIEW_TYPE_LOCATIONS;
    private static final int LIST_ITEM_HEADER_TERMS = RECYCLER_VIEW_TYPE_HEADER_TERMS;
    private static final int LIST_ITEM_TERMS = RECYCLER_VIEW_TYPE_TERMS;
    private static final int LIST_ITEM_HEADER_RULE = RECYCLER_VIEW_TYPE_HEADER_RULE;
    private static final int LIST_ITEM_RULE = RECYCLER_VIEW_TYPE_RULE;
    private static final int LIST_ITEM_FOOTER = RECYCLER_VIEW_TYPE_FOOTER;

    /**
     * Comes from the arguments. fetchReward, setTitle, onGotRewardMessage and the holders
     * dereference it without a null check, so callers of newInstance are expected to pass a
     * non-null reward.
     */
    private Reward mReward;
    /**
     * Kept from onCreateView because the MapView is only created later, inside MapViewHolder,
     * which passes this bundle to MapView.onCreate.
     */
    private Bundle mSavedInstanceState;
    private boolean mRefreshReward;
    /**
     * Ordered section codes. RewardAdapter keeps a reference to this same list object rather than
     * a copy, so clearing and refilling it in onGotRewardMessage changes what the adapter sees
     * even before it is notified.
     */
    private List<Integer> mListItems;
    /**
     * True only between onAnimationStart and onAnimationEnd of the fragment transition; while it
     * is set, updateAdapter will not create the first adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter had to postpone creating the adapter during an animation; the
     * animation listener checks it when the animation ends.
     */
    private boolean mRefreshAdapter;
    private boolean mDisplayMobileCoupon;

    private RecyclerView mRecyclerView;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private TextView mRedeemTextView;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Both dialogs are built lazily on first use in checkToRedeemReward and then reused for later
     * taps.
     */
    private AlertDialog mNoValidRedemptionOptionsDialog;
    private AlertDialog mNotEnoughPointsDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Created once in updateAdapter and kept across view recreation; after onDestroyView the new
     * RecyclerView has no adapter, so updateAdapter reattaches this instance.
     */
    private RewardAdapter mAdapter;
    /**
     * One cached holder per section type, created on first request in onCreateViewHolder and
     * returned for every later request of that type. All are set to null in onDestroyView so a new
     * view builds new holders against the new parent.
     */
    private OfferAdHolder mOfferAdView;
    private HeaderViewHolder mHeaderDescriptionView;
    private TextViewHolder mDescriptionView;
    private HeaderImageViewHolder mHeaderProviderView;
    private TextViewHolder mProviderView;
    private HeaderViewHolder mHeaderLocationsView;
    private MapViewHolder mLocationsView;
    private HeaderViewHolder mHeaderTermsView;
    private TextViewHolder mTermsView;
    private HeaderViewHolder mHeaderRuleView;
    private TextViewHolder mRuleView;
    private FooterViewHolder mFooterView;

    /**
     * A private Picasso instance built in onCreate and shut down in onDestroy, so its lifetime
     * matches the fragment's, not the view's.
     */
    private Picasso mPicasso;

    /**
     * Assigned by the MapViewHolder constructor. It stays null until the locations section is
     * first created, which is why every lifecycle forwarder checks it.
     */
    private MapView mMapView;
    /**
     * Null means markers have not yet been placed on the current map. updateMap fills it once and
     * then does nothing on later calls, and onDestroyView resets it so a rebuilt map gets markers
     * again.
     */
    private List<Marker> mMarkers;

    /**
     * Builds the fragment with its arguments. A null reward is simply left out of the bundle,
     * while both flags are always stored.
     */
    public static RewardFragment newInstance(Reward reward, boolean refreshReward, boolean displayMobileCoupon) {
        Bundle args = new Bundle();
        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }
        args.putBoolean(ARGUMENT_REFRESH_REWARD, refreshReward);
        args.putBoolean(ARGUMENT_DISPLAY_MOBILE_COUPON, displayMobileCoupon);

        RewardFragment fragment = new RewardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any key missing from the arguments leaves its field at the default: null for the reward
        // and false for the flags.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_REWARD)) {
                mReward = (Reward) args.getSerializable(ARGUMENT_REWARD);
            }
            if (args.containsKey(ARGUMENT_REFRESH_REWARD)) {
                mRefreshReward = args.getBoolean(ARGUMENT_REFRESH_REWARD);
            }
            if (args.containsKey(ARGUMENT_DISPLAY_MOBILE_COUPON)) {
                mDisplayMobileCoupon = args.getBoolean(ARGUMENT_DISPLAY_MOBILE_COUPON);
            }
        }

        // Created empty here, before any view exists, so the animation listener and updateAdapter
        // can copy or size-check it without a null test.
        mListItems = new ArrayList<>();

        // Picasso needs a Context. If the fragment is not attached yet, mPicasso stays null.
        if (getActivity() != null) {
            mPicasso = new Picasso.Builder(getActivity()).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so reward messages are only delivered
        // while the views the handlers touch exist.
        EventBus.getDefault().register(this);

        mSavedInstanceState = savedInstanceState;

        View v = inflater.inflate(R.layout.fragment_reward, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRedeemTextView = (TextView) v.findViewById(R.id.redeem_text_view);
        // Hidden until onGotRewardMessage decides whether the reward can be redeemed from here.
        mRedeemTextView.setVisibility(View.GONE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored, and the spinner stopped at once, when there is no reward or a
                // fetch is already running. Otherwise the spinner keeps turning until the success
                // or failure handler clears it.
                if (mReward == null || mReward.isGettingReward()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    refreshReward();
                }
            }
        });

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mEmptyListTextView = (TextView) v.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Shown from the start; updateProgressBar hides it once the fetch is no longer running.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        // A positive nextAnim is an animation resource ID. Only then is a listener attached that
        // tracks whether a transition is running; otherwise the base behaviour is used.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            animation.setAnimationListener(new Animation.AnimationListener() {
                List<Integer> listItems;

                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                    // Snapshot of the section list at the start, so the end handler can tell
                    // whether data arrived during the animation.
                    listItems = new ArrayList<>(mListItems);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        // The adapter is built only when creation was postponed and the list now
                        // differs from the snapshot in size or contents. For example, an empty
                        // snapshot and 6 codes added mid-animation give different sizes, so
                        // updateAdapter runs.
                        if (listItems == null || listItems.size() != mListItems.size() || !listItems.containsAll(mListItems)) {
                            updateAdapter();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Makes each item already in the menu invisible, so no action shows while this screen is
        // up.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
        }
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Until the locations section has been created there is no MapView, so nothing is
        // forwarded.
        if (mMapView != null) {
            mMapView.onResume();
        }

        // The title is set here from the reward already held and again after fresh data arrives.
        // Every resume fetches the reward; the result comes back through onGotRewardMessage or
        // onFailedToGetRewardMessage.
        setTitle();

        fetchReward();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        mSystemActivityDialog.hide();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMapView != null) {
            try {
                // A NullPointerException raised inside MapView.onDestroy is logged and swallowed,
                // so the rest of onDestroy, including the Picasso shutdown, still runs.
                mMapView.onDestroy();
            } catch (NullPointerException exception) {
                Log.e(TAG, "Error while attempting MapView.onDestroy(), ignoring exception", exception);
            }
        }

        if (mPicasso != null) {
            // Shuts down the instance this fragment built in onCreate.
            mPicasso.shutdown();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the cached holders forces onCreateViewHolder to inflate new ones for the next
        // view, instead of handing back holders whose item views belong to the destroyed
        // RecyclerView.
        mOfferAdView = null;
        mHeaderDescriptionView = null;
        mDescriptionView = null;
        mHeaderProviderView = null;
        mProviderView = null;
        mHeaderLocationsView = null;
        mLocationsView = null;
        mHeaderTermsView = null;
        mTermsView = null;
        mHeaderRuleView = null;
        mRuleView = null;
        mFooterView = null;

        // Reset so updateMap places markers on the map of the next view.
        mMarkers = null;

        mSystemActivityDialog.dismiss();

        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    // OFFER

    private void fetchReward() {
        // Both the resume path and the pull-to-refresh path make the same request; the answer
        // always arrives as an EventBus message, not as a return value.
        mReward.fetchReward(getActivity());
    }

    private void refreshReward() {
        mReward.fetchReward(getActivity());
    }

    /**
     * Delivered on the main thread, so it may touch views. It rebuilds the section list in a fixed
     * order: ad, description, optional provider, optional locations, optional terms, optional
     * rule, footer. Example: a type 1 reward with no provider, one location and an empty rule
     * yields [1, 2, 3, 8, 9, 12]. Each code is added at most once, which the one-holder-per-type
     * adapter depends on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRewardMessage(Reward.GotRewardMessage event) {
        // Cleared in place because the adapter holds this same list.
        mListItems.clear();

        mListItems.add(LIST_ITEM_OFFER_AD);

        mListItems.add(LIST_ITEM_HEADER_DESCRIPTION);
        mListItems.add(LIST_ITEM_DESCRIPTION);
        if (checkToShowRewardProvider()) {
            if (mReward.getProvider() != null) {
                mListItems.add(LIST_ITEM_HEADER_PROVIDER);
                mListItems.add(LIST_ITEM_PROVIDER);
            }
        }

        if (mReward.getLocations() != null) {
            // The map section appears only for two or more locations. A single location is written
            // into the description text by TextViewHolder instead.
            if (mReward.getLocations().size() > 1) {
                mListItems.add(LIST_ITEM_HEADER_LOCATIONS);
                mListItems.add(LIST_ITEM_LOCATIONS);
            }
        }
        // Terms get their own section unless the provider is the entertainment provider; in that
        // case TextViewHolder folds the terms into the description.
        if (mReward.getProvider() == null || mReward.getProvider().getProviderId() != Globals.REWARD_PROVIDER_ENTERTAINMENT) {
            mListItems.add(LIST_ITEM_HEADER_TERMS);
            mListItems.add(LIST_ITEM_TERMS);
        }

        if (mReward.getRule() != null) {
            if (mReward.getRule().length() > 0) {
                mListItems.add(LIST_ITEM_HEADER_RULE);
                mListItems.add(LIST_ITEM_RULE);
            }
        }

        mListItems.add(LIST_ITEM_FOOTER);

        // Stops both loading indicators now that data has arrived.
        mSystemActivityDialog.hide();

        mSwipeRefreshLayout.setRefreshing(false);

        // The button is hidden only when a non-empty rule exists and the user's available points
        // are strictly greater than the cost. For example, with a rule, cost 500 and 600
        // available, it is hidden; with 500 available it is shown.
        if (mReward.getRule() != null && mReward.getRule().length() > 0 && mReward.getUserPointsAvailable() > mReward.getPoints()) {
            mRedeemTextView.setVisibility(View.GONE);
        } else {
            String points = Format.get().points(mReward.getPoints());
            String buttonText = "Redeem";
            // Type 1 reads as a redemption and type 2 as a drawing entry; any other type keeps the
            // plain label.
            if (mReward.getRewardType() == 1) {
                buttonText = "Redeem for " + points + " points";
            } else if (mReward.getRewardType() == 2) {
                buttonText = "Enter to win for " + points + " points";
            }

            mRedeemTextView.setVisibility(View.VISIBLE);
            mRedeemTextView.setText(buttonText);
            mRedeemTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkToRedeemReward();
                }
            });
        }

        setTitle();

        updateUI();

        // Reported only after the list has been handed to the adapter.
        mReward.displayedOfferDetails(getActivity());
    }

    /**
     * Returns false for type 2, for fulfillment mode 0, for a type 1 reward with no locations, or
     * when the provider's name equals the app name ignoring case. For example, a type 1 reward
     * with mode 1, two locations and a provider named differently from the app returns true. A
     * null provider also returns true; the caller checks for that separately.
     */
    private boolean checkToShowRewardProvider() {
        if (mReward.getRewardType() == 2) {
            return false;
        }
        if (mReward.getFulfillment().getMode() == 0) {
            return false;
        }
        if (mReward.getRewardType() == 1) {
            if (mReward.getLocations() == null || mReward.getLocations().size() == 0) {
                return false;
            }
        }
        if (mReward.getProvider() != null && mReward.getProvider().getName() != null && mReward.getProvider().getName().length() > 0 && mReward.getProvider().getName().equalsIgnoreCase(Branding.get(getActivity()).getAppName())) {
            return false;
        }
        return true;
    }

    /**
     * Stops the indicators and offers one OK button that closes the fragment, so the user never
     * stays on an empty details screen. If the fragment is detached, no dialog is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRewardMessage(Reward.FailedToGetRewardMessage event) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download the details. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    // LOCATIONS

    private void updateMap() {
        // Runs its body once per map. It needs the holder, the MapView, the GoogleMap delivered by
        // getMapAsync and an attached activity. It is called from both MapViewHolder.bind and
        // onMapReady because either may happen first; whichever comes second finds every condition
        // met.
        if (mMarkers == null) {
            if (mLocationsView != null && mMapView != null && mLocationsView.getMap() != null && getActivity() != null) {
                mMarkers = new ArrayList<>();
                for (Location location : mReward.getLocations()) {
                    // Locations without coordinates get no marker, so there can be fewer markers
                    // than locations.
                    if (location.haveLatitudeAndLongitude()) {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .draggable(false)
                                .title(mReward.getRewardCompany())
                                .snippet(location.getAddress().getAddress())
                                .position(location.getLatLng())
                                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.map_marker_place)));

                        Marker marker = mLocationsView.getMap().addMarker(markerOptions);
                        mMarkers.add(marker);
                        marker.setVisible(true);
                    }
                }

                // One marker: the camera centres on it at zoom 16.5. Zero markers: the camera is
                // left alone.
                if (mMarkers.size() == 1) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mMarkers.get(0).getPosition(), 16.5f);
                    mLocationsView.getMap().moveCamera(cameraUpdate);
                } else if (mMarkers.size() > 1) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Marker marker : mMarkers) {
                        builder.include(marker.getPosition());
                    }

                    LatLngBounds bounds = builder.build();

                    // Several markers: the bounding box is widened by 5% of its span on each side.
                    // Example: latitudes 10.0 and 10.2 and longitudes 20.0 and 20.4 give buffers
                    // of 0.01 and 0.02, so the box becomes 9.99 to 10.21 by 19.98 to 20.42.
                    // Markers sharing one latitude get no latitude buffer.
                    double latDiff = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
                    double lngDiff = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);
                    double latBuffer = (latDiff * 0.05);
                    double lngBuffer = (lngDiff * 0.05);

                    LatLng ne = new LatLng(bounds.northeast.latitude + latBuffer, bounds.northeast.longitude + lngBuffer);
                    LatLng sw = new LatLng(bounds.southwest.latitude - latBuffer, bounds.southwest.longitude - lngBuffer);

                    LatLngBounds.Builder builderBuffered = new LatLngBounds.Builder();
                    builderBuffered.include(ne);
                    builderBuffered.include(sw);
                    LatLngBounds boundsBuffered = builderBuffered.build();

                    // Padding is 0 because the 5% buffer already keeps the markers off the edges.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuffered, 0);
                    mLocationsView.getMap().moveCamera(cameraUpdate);
                }
            }
        }
    }

    // UI

    private void setTitle() {
        if (getActivity() != null) {
            // Type 2 is titled as a drawing, type 1 as a reward, and any other type gets an empty
            // title.
            switch (mReward.getRewardType()) {
                case 2:
                    getActivity().setTitle("Drawing");
                    break;
                case 1:
                    getActivity().setTitle("Reward");
                    break;
                default:
                    getActivity().setTitle("");
                    break;
            }
        }
    }

    private void updateUI() {
        // Progress state first, then list contents.
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While a fetch runs, the message is cleared and the spinner shown. Afterwards the spinner
        // becomes INVISIBLE, which keeps its layout space, and a message appears only if the
        // reward recorded an error.
        if (mReward.isGettingReward()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (mReward.getErrorGettingReward() != null) {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    private void updateAdapter() {
        // Does nothing when detached or when the list is empty. Otherwise there are three cases:
        // create the adapter the first time, or postpone that while a transition animates;
        // reattach the kept adapter to a recreated RecyclerView that has none; or refresh the
        // adapter already attached.
        if (isAdded() && mListItems != null && mListItems.size() > 0) {
            if (mAdapter == null) {
                if (!mFragmentAnimating) {
                    mAdapter = new RewardAdapter(mListItems);
                    // Stable IDs are set before the adapter is attached, because RecyclerView
                    // rejects changing that setting once the adapter has observers.
                    mAdapter.setHasStableIds(true);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mRefreshAdapter = true;
                }
            } else {
                if (mRecyclerView.getAdapter() == null) {
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.setListItems(mListItems);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks run in order. First, a reward that is neither print nor mobile gets the
     * invalid-options dialog. Next, a cost strictly above the user's available points gets the
     * not-enough-points dialog, so cost 500 with 499 available is refused while 500 passes.
     * Otherwise the flow starts with the survey if there are questions, else the mail fragment for
     * fulfillment mode 0, else the email fragment.
     */
    private void checkToRedeemReward() {
        if (!mReward.isPrint() && !mReward.isMobile()) {
            if (mNoValidRedemptionOptionsDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Invalid Redemption Option");
                builder.setMessage("Sorry, but the redemption options for this reward are invalid.  If you have a minute, please contact us to report the problem.");
                builder.setNegativeButton("Close", null);
                mNoValidRedemptionOptionsDialog = builder.create();
            }
            mNoValidRedemptionOptionsDialog.show();
        } else if (mReward.getPoints() > mReward.getUserPointsAvailable()) {
            if (mNotEnoughPointsDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDE15  Oops");
                StringBuilder sb = new StringBuilder();
                sb.append("You don't have enough points to ");
                // Wording follows the reward type: type 2 means entering a drawing.
                if (mReward.getRewardType() == 2) {
                    sb.append("enter this drawing");
                } else {
                    sb.append("redeem this reward");
                }
                sb.append(". Want more points? Record a trip!");
                builder.setMessage(sb.toString());
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton("Record Trip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRecordTrip();
                    }
                });
                mNotEnoughPointsDialog = builder.create();
            }
            mNotEnoughPointsDialog.show();
        } else {
            if (mReward.getSurveyQuestions() != null && mReward.getSurveyQuestions().size() > 0) {
                // The survey starts at question index 0 and receives the same reward object.
                showFragment(RewardQuestionFragment.newInstance(mReward, 0), true);
            } else {
                if (mReward.getFulfillment().getMode() == 0) {
                    showFragment(RewardMailFragment.newInstance(mReward), true);
                } else {
                    RewardEmailFragment fragment = RewardEmailFragment.newInstance(mReward);
                    showFragment(fragment, true);
                }
            }
        }
    }

    /**
     * Requires the host activity to be a BottomNavActivity, since the cast happens before the null
     * check. The back stack is cleared before the trips tab is switched in, so back does not
     * return here.
     */
    private void showRecordTrip() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        clearBackStack();
        // Every argument is fixed except the Date, which is the current time at the moment of the
        // call.
        TripsFragment fragment = TripsFragment.newInstance(false, false, true, false, false, false, false, false, false, false, false, false, false, -1, null, null, null, new Date(), -1);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same pattern as showRecordTrip, but it opens MeFragment. It differs from showProfile only in
     * which single boolean argument is true.
     */
    private void showPhoto() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Builds a fresh span for each use; tapping it runs the base span's behaviour and then leaves
     * for the photo screen.
     */
    private BaseClickableSpan gotoPhotoClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);

                showPhoto();
            }
        };
    }

    private void showProfile() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Same as gotoPhotoClickableSpan, but it navigates with showProfile.
     */
    private BaseClickableSpan gotoProfileClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);

                showProfile();
            }
        };
    }

    /**
     * Each list entry is both the item and its view type, and each type has exactly one cached
     * holder. The list therefore must not repeat a code, or two positions would receive the same
     * holder.
     */
    private class RewardAdapter extends RecyclerView.Adapter<RewardHolder> {

        private List<Integer> mListItems;

        private RewardAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        /**
         * Returns the cached holder for the type, building it on first request. Any type not
         * listed falls to the footer holder.
         */
        @Override
        public RewardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_OFFER_AD:
                    if (mOfferAdView == null) {
                        mOfferAdView = new OfferAdHolder(inflater, parent, RECYCLER_VIEW_TYPE_OFFER_AD);
                    }
                    return mOfferAdView;

                case RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION:
                    if (mHeaderDescriptionView == null) {
                        mHeaderDescriptionView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION);
                    }
                    return mHeaderDescriptionView;

                case RECYCLER_VIEW_TYPE_DESCRIPTION:
                    if (mDescriptionView == null) {
                        mDescriptionView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_DESCRIPTION);
                    }
                    return mDescriptionView;

                case RECYCLER_VIEW_TYPE_HEADER_PROVIDER:
                    if (mHeaderProviderView == null) {
                        mHeaderProviderView = new HeaderImageViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_PROVIDER);
                    }
                    return mHeaderProviderView;

                case RECYCLER_VIEW_TYPE_PROVIDER:
                    if (mProviderView == null) {
                        mProviderView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_PROVIDER);
                    }
                    return mProviderView;

                case RECYCLER_VIEW_TYPE_HEADER_LOCATIONS:
                    if (mHeaderLocationsView == null) {
                        mHeaderLocationsView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_LOCATIONS);
                    }
                    return mHeaderLocationsView;

                case RECYCLER_VIEW_TYPE_LOCATIONS:
                    if (mLocationsView == null) {
                        mLocationsView = new MapViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_LOCATIONS);
                    }
                    return mLocationsView;

                case RECYCLER_VIEW_TYPE_HEADER_TERMS:
                    if (mHeaderTermsView == null) {
                        mHeaderTermsView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_TERMS);
                    }
                    return mHeaderTermsView;

                case RECYCLER_VIEW_TYPE_TERMS:
                    if (mTermsView == null) {
                        mTermsView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_TERMS);
                    }
                    return mTermsView;

                case RECYCLER_VIEW_TYPE_HEADER_RULE:
                    if (mHeaderRuleView == null) {
                        mHeaderRuleView = new HeaderViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_HEADER_RULE);
                    }
                    return mHeaderRuleView;

                case RECYCLER_VIEW_TYPE_RULE:
                    if (mRuleView == null) {
                        mRuleView = new TextViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_RULE);
                    }
                    return mRuleView;

                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(RewardHolder holder, int position) {
            // Binds through the fragment's holder fields, which are the same objects
            // onCreateViewHolder returned for these types. A code not in the switch binds nothing.
            int viewType = mListItems.get(position);
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_OFFER_AD:
                    mOfferAdView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION:
                    mHeaderDescriptionView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_DESCRIPTION:
                    mDescriptionView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_PROVIDER:
                    mHeaderProviderView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_PROVIDER:
                    mProviderView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_LOCATIONS:
                    mHeaderLocationsView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_LOCATIONS:
                    mLocationsView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_TERMS:
                    mHeaderTermsView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_TERMS:
                    mTermsView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_RULE:
                    mHeaderRuleView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_RULE:
                    mRuleView.bind(viewType);
                    break;

                case RECYCLER_VIEW_TYPE_FOOTER:
                    mFooterView.bind(viewType);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Maps each stored code to the same view type; any other value becomes the footer
            // type.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_OFFER_AD:
                    return RECYCLER_VIEW_TYPE_OFFER_AD;

                case LIST_ITEM_HEADER_DESCRIPTION:
                    return RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION;

                case LIST_ITEM_DESCRIPTION:
                    return RECYCLER_VIEW_TYPE_DESCRIPTION;

                case LIST_ITEM_HEADER_PROVIDER:
                    return RECYCLER_VIEW_TYPE_HEADER_PROVIDER;

                case LIST_ITEM_PROVIDER:
                    return RECYCLER_VIEW_TYPE_PROVIDER;

                case LIST_ITEM_HEADER_LOCATIONS:
                    return RECYCLER_VIEW_TYPE_HEADER_LOCATIONS;

                case LIST_ITEM_LOCATIONS:
                    return RECYCLER_VIEW_TYPE_LOCATIONS;

                case LIST_ITEM_HEADER_TERMS:
                    return RECYCLER_VIEW_TYPE_HEADER_TERMS;

                case LIST_ITEM_TERMS:
                    return RECYCLER_VIEW_TYPE_TERMS;

                case LIST_ITEM_HEADER_RULE:
                    return RECYCLER_VIEW_TYPE_HEADER_RULE;

                case LIST_ITEM_RULE:
                    return RECYCLER_VIEW_TYPE_RULE;

                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only swaps the reference; the caller must attach or notify the adapter afterwards.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base holder: inflates the given layout and registers itself as the item view's click
     * listener, whose onClick does nothing. Setting a click listener makes a view clickable, which
     * is why each subclass calls setClickable(false) afterwards. bind only stores the view type in
     * the item view's tag.
     */
    private abstract class RewardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RewardHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));
            itemView.setOnClickListener(RewardHolder.this);
        }

        private void bind(int viewType) {
            itemView.setTag(viewType);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Shows the reward's image sized to the device, with a spinner until Picasso reports the load
     * result.
     */
    private class OfferAdHolder extends RewardHolder {

        private ImageView mImageView;
        private ProgressBar mProgressBar;

        private OfferAdHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_offer_ad);
            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            mProgressBar.setVisibility(View.VISIBLE);
            itemView.setClickable(false);
            mImageView.setClickable(false);
            mProgressBar.setClickable(false);
        }

        private void bind(int viewType) {
            super.bind(viewType);

            // Width is the scaled smaller of the device width and the configured maximum, and
            // height keeps a 1.2:1 ratio. For example, a width of 360 gives a height of 300.
            float width = Device.scaledDimension(Math.min(Device.deviceWidth(), Globals.MAX_WIDTH_TO_SCALE_OFFER_AD));
            float height = width / 1.2f;

            // For the entertainment provider the image is a logo, not an ad, so it gets a fixed
            // scaled height of 160, a white background and 20 of scaled padding.
            if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == Globals.REWARD_PROVIDER_ENTERTAINMENT) {
                height = Device.scaledDimension(160);
                mImageView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                int padding = (int) Device.scaledDimension(20);
                mImageView.setPadding(padding, padding, padding, padding);
            }

            mImageView.getLayoutParams().width = (int) width;
            mImageView.getLayoutParams().height = (int) height;
            // When the device width is below 440 the image's top margin is removed.
            if (Device.deviceWidth() < 440) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mImageView.getLayoutParams();
                marginLayoutParams.topMargin = 0;
            }
            mImageView.requestLayout();

            // The image loads on every bind. The spinner is hidden on success and on error alike,
            // but the ad is reported as displayed only on success.
            if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == Globals.REWARD_PROVIDER_ENTERTAINMENT) {
                mPicasso.load(mReward.getLogo())
                        .into(mImageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                mReward.displayedOfferAd(getActivity());
                            }

                            @Override
                            public void onError(Exception e) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                mPicasso.load(mReward.getAd())
                        .into(mImageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                mReward.displayedOfferAd(getActivity());
                            }

                            @Override
                            public void onError(Exception e) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            }
        }
    }

    /**
     * Owns the fragment's only MapView. The GoogleMap arrives asynchronously, so getMap returns
     * null until onMapReady has run.
     */
    private class MapViewHolder extends RewardHolder implements OnMapReadyCallback {

        private GoogleMap mMap;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_map);
            itemView.setClickable(false);
            mMapView = (MapView) itemView.findViewById(R.id.mapView);
            mMapView.setVisibility(View.INVISIBLE);
            // The MapView needs onCreate with the saved state before getMapAsync; it stays
            // invisible until the map is ready.
            mMapView.onCreate(mSavedInstanceState);
            mMapView.getMapAsync(this);
        }

        private void bind(int viewType) {
            super.bind(viewType);
            // Places markers if the map has already arrived; otherwise onMapReady does it.
            updateMap();
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            // Turns off the toolbar, indoor picker, my-location button, compass, tilt and
            // rotation. An empty click listener is installed.
            if (mMap != null) {
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                    }
                });
                // The blue my-location layer is turned on only when LocationServices reports
                // services enabled.
                if (LocationServices.servicesEnabled(getActivity())) {
                    mMap.setMyLocationEnabled(true);
                }

                // Markers are placed before the map is revealed, so the user never sees it empty.
                updateMap();

                mMapView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Header showing the provider's coupon logo instead of text.
     */
    private class HeaderImageViewHolder extends RewardHolder {

        private ImageView mImageView;

        private HeaderImageViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_header_image);
            mImageView = (ImageView) itemView.findViewById(R.id.list_header_imageView);
            itemView.setClickable(false);
            mImageView.setClickable(false);

            // The logo loads once, when the holder is built, and only for the provider header with
            // a non-empty logo URL. Both load callbacks ignore the result.
            if (viewType == RECYCLER_VIEW_TYPE_HEADER_PROVIDER) {
                if (mReward.getProvider() != null) {
                    if (mReward.getProvider().getLogoCoupon() != null && mReward.getProvider().getLogoCoupon().length() > 0) {
                        mPicasso.load(mReward.getProvider().getLogoCoupon())
                                .into(mImageView, new com.squareup.picasso.Callback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });
                    }
                }
            }
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }

    /**
     * Text header whose title is chosen once in the constructor from the current reward data; bind
     * does not change it.
     */
    private class HeaderViewHolder extends RewardHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_header);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            // The description header shows the company name only for the entertainment provider
            // when a company is set. Every other case shows the reward name, with any leading
            // company prefix removed first.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_DESCRIPTION:
                    if (mReward.getProvider() != null) {
                        if (mReward.getProvider().getProviderId() == Globals.REWARD_PROVIDER_ENTERTAINMENT) {
                            if (mReward.getRewardCompany() != null && mReward.getRewardCompany().length() > 0) {
                                mTitleTextView.setText(mReward.getRewardCompany());
                            } else {
                                // The prefix strip needs the name to start with the company and be
                                // at least 3 characters longer. It drops the company plus the next
                                // 3 characters. Example: company "Acme" and name "Acme - Free
                                // Coffee" give "Free Coffee". setName stores the shortened name
                                // back into the reward itself.
                                if (mReward.getName() != null && mReward.getRewardCompany() != null && mReward.getRewardCompany().length() > 0 && mReward.getName().indexOf(mReward.getRewardCompany()) == 0 && mReward.getName().length() >= (mReward.getRewardCompany().length() + 3)) {
                                    mReward.setName(mReward.getName().substring(mReward.getRewardCompany().length() + 3));
                                }
                                mTitleTextView.setText(mReward.getNameSpanned());
                            }
                        } else {
                            if (mReward.getName() != null && mReward.getRewardCompany() != null && mReward.getRewardCompany().length() > 0 && mReward.getName().indexOf(mReward.getRewardCompany()) == 0 && mReward.getName().length() >= (mReward.getRewardCompany().length() + 3)) {
                                mReward.setName(mReward.getName().substring(mReward.getRewardCompany().length() + 3));
                            }
                            mTitleTextView.setText(mReward.getNameSpanned());
                        }
                    } else {
                        if (mReward.getName() != null && mReward.getRewardCompany() != null && mReward.getRewardCompany().length() > 0 && mReward.getName().indexOf(mReward.getRewardCompany()) == 0 && mReward.getName().length() >= (mReward.getRewardCompany().length() + 3)) {
                            mReward.setName(mReward.getName().substring(mReward.getRewardCompany().length() + 3));
                        }
                        mTitleTextView.setText(mReward.getNameSpanned());
                    }
                    break;

                // One location shows its address; several show a count through
                // Format.get().integer. A missing or empty list keeps the plain heading.
                case RECYCLER_VIEW_TYPE_HEADER_LOCATIONS:
                    String locationString = "Locations";
                    if (mReward.getLocations() != null) {
                        if (mReward.getLocations().size() == 1) {
                            locationString = "Only valid at:\n" + mReward.getLocations().get(0).getAddress().getAddress();
                        } else if (mReward.getLocations().size() > 1) {
                            locationString = "Only valid at " + Format.get().integer(mReward.getLocations().size()) + " location";
                        }
                    }
                    mTitleTextView.setText(locationString);
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_TERMS:
                    mTitleTextView.setText("Terms");
                    break;

                case RECYCLER_VIEW_TYPE_HEADER_RULE:
                    mTitleTextView.setText("Eligibility");
                    break;
            }
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }

    /**
     * Body text holder. LinkMovementMethod lets the URL and clickable spans set below react to
     * taps.
     */
    private class TextViewHolder extends RewardHolder {

        private TextView mTitleTextView;

        private TextViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            super(inflater, parent, R.layout.list_item_reward_textview);
            mTitleTextView = (TextView) itemView.findViewById(R.id.text_view);
            mTitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
            itemView.setClickable(false);

            // Each section's text is built once here from the reward; bind only tags the view.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_DESCRIPTION:
                    // Spanned values appended to this StringBuilder keep only their characters, so
                    // any styling they carry is dropped.
                    StringBuilder sb = new StringBuilder();

                    // For the entertainment provider, the description starts with the name
                    // followed by ". ", unless the details already contain the name ignoring case
                    // and surrounding spaces. Then come the details, ending in a period, and then
                    // the terms, which have no section of their own for this provider.
                    if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == Globals.REWARD_PROVIDER_ENTERTAINMENT) {
                        if (mReward.getName() != null && mReward.getName().length() > 0 && mReward.getDetails() != null && mReward.getDetails().length() > 0) {
                            String strippedName = mReward.getName().toLowerCase().trim();
                            if (!mReward.getDetails().toLowerCase().trim().contains(strippedName)) {
                                sb.append(mReward.getNameSpanned());
                                sb.append(". ");
                            }
                        }
                        if (mReward.getDetails() != null && mReward.getDetails().length() > 0) {
                            sb.append(mReward.getDetailsSpanned());
                            // Adds a period when the last character is not one. Example: "Free
                            // coffee" becomes "Free coffee." and then gets a trailing space. The
                            // substring is safe because the details just appended are non-empty.
                            if (!(sb.substring(sb.length() - 1).contains("."))) {
                                sb.append(".");
                            }
                            sb.append(" ");
                        }
                        if (mReward.getTerms() != null && mReward.getTerms().length() > 0) {
                            sb.append(mReward.getTermsSpanned());
                            sb.append(" ");
                        }
                    } else {
                        if (mReward.getDetails() != null && mReward.getDetails().length() > 0) {
                            sb.append(mReward.getDetailsSpanned());
                            sb.append(" ");
                        }
                    }

                    // The website is shown without its protocol, but the span set below opens the
                    // full stored website.
                    String website = null;
                    if (mReward.getWebsite() != null && mReward.getWebsite().length() > 0) {
                        website = HTML.get(getActivity()).removeURLProtocolFromString(mReward.getWebsite());
                        sb.append(website);
                    }

                    String locationString = null;
                    // With exactly one location, its formatted description is appended after a
                    // blank line; this is where a single location appears, since the map section
                    // needs two or more.
                    if (mReward.getLocations() != null && mReward.getLocations().size() == 1) {
                        locationString = mReward.getLocations().get(0).formattedDescription();
                        sb.append("\n\n");
                        sb.append("Only valid at:\n");
                        sb.append(locationString);
                        sb.append(". ");
                    }

                    // Plain text when there is nothing to link; otherwise a SpannableString
                    // carries the link spans.
                    if (website == null && locationString == null) {
                        mTitleTextView.setText(sb.toString());
                    } else {
                        String identifiers = sb.toString();
                        SpannableString spannableString = new SpannableString(identifiers);
                        if (website != null && website.length() > 0) {
                            // The span covers the first occurrence of the text, so matching text
                            // earlier in the description would receive the link instead.
                            int start = identifiers.indexOf(website);
                            int end = start + website.length();
                            spannableString.setSpan(new BaseURLSpan(mReward.getWebsite()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (locationString != null && locationString.length() > 0 && mReward.getLocations() != null && mReward.getLocations().size() > 0) {
                            int start = identifiers.indexOf(locationString);
                            int end = start + locationString.length();
                            // The location text links to a maps search whose query is the
                            // URL-encoded formatted description of the first location.
                            String businessUrl = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(mReward.getLocations().get(0).formattedDescription());
                            spannableString.setSpan(new BaseURLSpan(businessUrl), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        mTitleTextView.setText(spannableString);
                    }
                    break;

                // Shows the provider's description, or an empty string when there is no provider
                // or no description.
                case RECYCLER_VIEW_TYPE_PROVIDER:
                    if (mReward.getProvider() != null) {
                        if (mReward.getProvider().getProviderDescription() != null && mReward.getProvider().getProviderDescription().length() > 0) {
                            mTitleTextView.setText(mReward.getProvider().getProviderDescription());
                        } else {
                            mTitleTextView.setText("");
                        }
                    } else {
                        mTitleTextView.setText("");
                    }
                    break;

                case RECYCLER_VIEW_TYPE_TERMS:
                    mTitleTextView.setText(mReward.getTermsSpanned());
                    break;

                case RECYCLER_VIEW_TYPE_RULE:
                    // The rule is never null here, because its section is only added for a
                    // non-empty rule. The first occurrence of each recognised phrase becomes an
                    // underlined tappable span leading to the photo or profile screen.
                    if (mReward.getRule().contains("upload your photo") || mReward.getRule().contains("add your organization")) {
                        SpannableString spannableString = new SpannableString(mReward.getRule());

                        if (mReward.getRule().contains("upload your photo")) {
                            int start = mReward.getRule().indexOf("upload your photo");
                            int end = start + "upload your photo".length();
                            spannableString.setSpan(gotoPhotoClickableSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        if (mReward.getRule().contains("add your organization")) {
                            int start = mReward.getRule().indexOf("add your organization");
                            int end = start + "add your organization".length();
                            spannableString.setSpan(gotoProfileClickableSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        mTitleTextView.setText(spannableString);
                    } else {
                        mTitleTextView.setText(mReward.getRule());
                    }

                    // Both the text and its links turn red. This is skipped when detached, since
                    // the colours come from the activity's resources.
                    if (getActivity() != null) {
                        mTitleTextView.setTextColor(getActivity().getResources().getColor(R.color.colorRed));
                        mTitleTextView.setLinkTextColor(getActivity().getResources().getColor(R.color.colorRed));
                    }
                    break;
            }
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }

    /**
     * Bottom section: inflates its layout and only tags the view on bind.
     */
    private class FooterViewHolder extends RewardHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind(int viewType) {
            super.bind(viewType);
        }
    }
}
