/*
 * Shows one floating card over a map marker, inside a caller-supplied RelativeLayout, for markers
 * whose tag is a SpecialLocation, Location or RewardLocation. updateLocation fills the title,
 * subtitle and button visibility from the tag and marks the layout as stale. show then either
 * repositions at once from a cached card size, or waits for the next global layout, measures the
 * card, caches that size for the marker's kind and repositions. reposition turns the marker's
 * screen point into layout margins that centre the card above the marker icon, then makes it
 * visible after a short delay. The two image buttons forward taps to the registered listener, and
 * setMap supplies the projection used for placement.
 */
package com.peldaria.qummute.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.RewardLocation;
import com.peldaria.qummute.model.SpecialLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class LocationInfoWindow {
    /**
     * Receives taps on the card's two buttons: the left info icon and the right chevron.
     */
    public interface LocationInfoWindowListener {
        void onSelectLocationInfoWindowInfoButton();
        void onSelectLocationInfoWindowMoreButton();
    }

    private Activity mActivity;
    /**
     * Parent the card is added to; its width and height bound the margins computed in reposition.
     */
    private RelativeLayout mContainerLayout;
    private LocationInfoWindowListener mLocationInfoWindowListener;

    private int mBackgroundColor;
    private View mInfoWindow;
    /**
     * When false, the right button is hidden for SpecialLocation markers; for other tags
     * updateLocationInfoWindow leaves its visibility as it was.
     */
    private boolean mShowSpecialLocationAction;
    /**
     * Decoded once in the constructor; reposition reads only the bitmap heights, to lift the card
     * clear of the marker icon.
     */
    private Bitmap mLocationMarkerIcon;
    private Bitmap mParkRideMarkerIcon;
    private Bitmap mBikeShareMarkerIcon;
    private Bitmap mCarShareMarkerIcon;
    private Bitmap mEVMarkerIcon;
    private TextView mTitleTextView;
    private TextView mSubtitleTextView;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;
    /**
     * Measured card sizes cached per marker kind, where null means not yet measured and makes show
     * wait for a layout pass; Location and RewardLocation markers share mLocationInfoWindowSize.
     */
    private Size mLocationInfoWindowSize;
    private Size mParkRideInfoWindowSize;
    private Size mBikeShareInfoWindowSize;
    private Size mCarShareInfoWindowSize;
    private Size mEVInfoWindowSize;
    /**
     * Set by updateLocation so that the next show measures again even with a cached size, because
     * new text can change the card's size.
     */
    private boolean mUpdateLayout;
    /**
     * Marker the card belongs to; the deferred layout and visibility callbacks read this field
     * when they run, not when they are posted.
     */
    private Marker mSelectedMarker;
    /**
     * While null, reposition skips the projection and treats the marker as sitting at screen point
     * (0,0).
     */
    private GoogleMap mMap;

    public LocationInfoWindow(Activity activity, RelativeLayout containerLayout, boolean showSpecialLocationAction) {
        mActivity = activity;
        mContainerLayout = containerLayout;
        mShowSpecialLocationAction = showSpecialLocationAction;

        mBackgroundColor = mActivity.getResources().getColor(R.color.colorWhite);

        // Inflating against the container without attaching gives the card the container's layout
        // params, which show and reposition cast to MarginLayoutParams; it is attached at the end
        // of the constructor.
        mInfoWindow = mActivity.getLayoutInflater().inflate(R.layout.map_info_location, mContainerLayout, false);
        // Returning true consumes every touch on the card, so taps on its empty areas stop at the
        // card.
        mInfoWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consume the touch
                return true;
            }
        });

        mLocationMarkerIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.map_marker_place);
        mParkRideMarkerIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_park_ride);
        mBikeShareMarkerIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_bike_share);
        mCarShareMarkerIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_car_share);
        mEVMarkerIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_ev_charging);

        mTitleTextView = mInfoWindow.findViewById(R.id.offer_text_view);
        mSubtitleTextView = mInfoWindow.findViewById(R.id.value_text_view);
        mLeftImageView = mInfoWindow.findViewById(R.id.left_image_view);
        mRightImageView = mInfoWindow.findViewById(R.id.right_image_view);

        // Styles the children once, before anything is shown; updateLocationInfoWindow later
        // changes only text and visibility and restyles the right button.
        setupLocationInfoWindow(mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);

        mLeftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called without a null check, so setLocationInfoWindowListener
                // has to run before the card can be tapped.
                mLocationInfoWindowListener.onSelectLocationInfoWindowInfoButton();
            }
        });

        mRightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLocationInfoWindowListener.onSelectLocationInfoWindowMoreButton();
            }
        });

        // Added while invisible, so the card takes part in layout and can be measured before
        // reposition first makes it visible.
        mInfoWindow.setVisibility(View.INVISIBLE);
        mContainerLayout.addView(mInfoWindow);
    }

    public void setLocationInfoWindowListener(LocationInfoWindowListener locationInfoWindowListener) {
        mLocationInfoWindowListener = locationInfoWindowListener;
    }

    public void show(Marker marker) {
        // Becomes true when no size is cached yet for this marker's kind, which forces the
        // measuring path below.
        boolean updateLayoutParametersFlag = false;

        mSelectedMarker = marker;
        if (mSelectedMarker != null) {
            Object data = mSelectedMarker.getTag();
            if (data instanceof SpecialLocation) {
                SpecialLocation location = (SpecialLocation)data;

                // A location type outside these four cases leaves the flag false, so reposition
                // runs with a (0,0) card size.
                switch (location.getLocationType()) {
                    case Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE: // Park-n-Ride
                        updateLayoutParametersFlag = mParkRideInfoWindowSize == null;
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE: // Bike share
                        updateLayoutParametersFlag = mBikeShareInfoWindowSize == null;
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE: // Car share
                        updateLayoutParametersFlag = mCarShareInfoWindowSize == null;
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE: // EV charging
                        updateLayoutParametersFlag = mEVInfoWindowSize == null;
                        break;
                }
            } else if (data instanceof Location) {
                updateLayoutParametersFlag = mLocationInfoWindowSize == null;
            }
            else if (data instanceof RewardLocation) {
                updateLayoutParametersFlag = mLocationInfoWindowSize == null;
            }

            // Fast path: the size is known and the content has not changed since it was measured.
            if (!updateLayoutParametersFlag && !mUpdateLayout) {
                reposition();
            }
            else {
                // Margins are cleared so the measurement is taken with the card at the container's
                // origin rather than at the previous marker's offsets.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mInfoWindow.getLayoutParams();
                params.setMargins(0, 0, 0, 0);

                // Runs after the next layout pass and removes itself only when a marker is
                // selected; the marker is re-read at that time, so a marker chosen in between is
                // the one measured.
                mInfoWindow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mSelectedMarker != null) {
                            mInfoWindow.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            Object data = mSelectedMarker.getTag();
                            if (data instanceof SpecialLocation) {
                                SpecialLocation location = (SpecialLocation)data;

                                switch (location.getLocationType()) {
                                    case Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE: // Park-n-Ride
                                        mParkRideInfoWindowSize = new Size(mInfoWindow.getMeasuredWidth(), mInfoWindow.getMeasuredHeight());
                                        break;

                                    case Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE: // Bike share
                                        mBikeShareInfoWindowSize = new Size(mInfoWindow.getMeasuredWidth(), mInfoWindow.getMeasuredHeight());
                                        break;

                                    case Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE: // Car share
                                        mCarShareInfoWindowSize = new Size(mInfoWindow.getMeasuredWidth(), mInfoWindow.getMeasuredHeight());
                                        break;

                                    case Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE: // EV charging
                                        mEVInfoWindowSize = new Size(mInfoWindow.getMeasuredWidth(), mInfoWindow.getMeasuredHeight());
                                        break;
                                }
                            }
                            else if (data instanceof Location) {
                                mLocationInfoWindowSize = new Size(mInfoWindow.getMeasuredWidth(), mInfoWindow.getMeasuredHeight());
                            }
                            else if (data instanceof RewardLocation) {
                                mLocationInfoWindowSize = new Size(mInfoWindow.getMeasuredWidth(), mInfoWindow.getMeasuredHeight());
                            }

                            // Clears the stale flag, so later shows of an already measured kind
                            // take the fast path.
                            mUpdateLayout = false;
                            reposition();
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides only; the selected marker and the cached sizes are kept.
     */
    public void hide() {
        mInfoWindow.setVisibility(View.INVISIBLE);
        mInfoWindow.requestLayout();
    }

    /**
     * Call before show whenever the marker or its data changes: it rewrites the card and sets
     * mUpdateLayout so the following show measures again. A null marker clears the selection and
     * leaves the contents untouched.
     */
    public void updateLocation(Marker marker) {
        mSelectedMarker = marker;
        if (mSelectedMarker != null) {
            updateLocationInfoWindow(mSelectedMarker, mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);

            mUpdateLayout = true;
            mInfoWindow.requestLayout();
        }
    }

    /**
     * Works on the views passed in, skipping any that are null. The title starts as "" and the
     * subtitle as null, so a tag of another type still gets the right button restyled but no text.
     */
    public void updateLocationInfoWindow(Marker marker, TextView titleTextView, TextView subtitleTextView, ImageView leftImageView, ImageView rightImageView) {
        if (marker != null) {
            String title = "";
            String subtitle = null;

            Object data = marker.getTag();
            if (data instanceof SpecialLocation) {
                SpecialLocation location = (SpecialLocation)data;

                switch (location.getLocationType()) {
                    case Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE: // Park-n-Ride
                        title = "Park-n-Ride Lot";
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE: // Bike share
                        // An empty or null provider falls back to the generic label; for example
                        // provider "" gives "Bike Share".
                        title = (location.getProvider() == null || location.getProvider().length() <= 0 ? "Bike Share" : location.getProvider());
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE: // Car share
                        title = (location.getProvider() == null || location.getProvider().length() <= 0 ? "Car Share" : location.getProvider());
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE: // EV charging
                        title = "EV Charging Location";
                        break;
                }

                // Park-n-Ride never shows the name. Example: bike share named "Dock 5" at "1 Main
                // St" gives the subtitle "Dock 5, 1 Main St"; with no address it gives "Dock 5";
                // with neither name nor address the subtitle is null.
                if (location.getName() != null && location.getName().length() > 0 && location.getLocationType() != Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE) {
                    subtitle = (location.getAddress() == null || location.getAddress().getAddress() == null || location.getAddress().getAddress().length() <= 0 ? location.getName() : location.getName() + ", " + location.getAddress().getAddress());
                }
                else {
                    subtitle = (location.getAddress() == null || location.getAddress().getAddress() == null || location.getAddress().getAddress().length() <= 0 ? null : location.getAddress().getAddress());
                }

                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                if (subtitleTextView != null) {
                    subtitleTextView.setText(subtitle);
                }

                if (leftImageView != null) {
                    // The info button is offered only when the location has a non-empty website.
                    if (location.getWebsite() != null && location.getWebsite().length() > 0) {
                        leftImageView.setVisibility(View.VISIBLE);
                    }
                    else {
                        leftImageView.setVisibility(View.GONE);
                    }
                }

                if (rightImageView != null) {
                    if (mShowSpecialLocationAction) {
                        rightImageView.setVisibility(View.VISIBLE);
                    }
                    else {
                        rightImageView.setVisibility(View.GONE);
                    }
                }
            } else if (data instanceof Location) {
                Location location = (Location)data;

                if (titleTextView != null) {
                    // Unlike the SpecialLocation branch, the address is read here without a null
                    // check, so a Location tag is expected to carry an address.
                    titleTextView.setText(location.getName());
                }

                if (subtitleTextView != null) {
                    String subTitle = location.getAddress().getAddress();
                    subtitleTextView.setText(subTitle);
                }

                // Location and RewardLocation cards never show the info button; the right button's
                // visibility is not changed for them.
                if (leftImageView != null) {
                    leftImageView.setVisibility(View.GONE);
                }
            } else if (data instanceof RewardLocation) {
                RewardLocation location = (RewardLocation)data;

                if (titleTextView != null) {
                    titleTextView.setText(location.getReward().getName());
                }

                if (subtitleTextView != null) {
                    String subTitle = location.getLocation().getAddress().getAddress();
                    subtitleTextView.setText(subTitle);
                }

                if (leftImageView != null) {
                    leftImageView.setVisibility(View.GONE);
                }
            }

            // Restyles the right button after every content update, whatever the tag type.
            updateRightImageView(rightImageView);
        }
    }

    /**
     * Gives all four views the white background, and gives the info icon centred scaling and the
     * primary colour tint; null views are skipped.
     */
    public void setupLocationInfoWindow(TextView titleTextView, TextView subtitleTextView, ImageView leftImageView, ImageView rightImageView) {
        if (titleTextView != null) {
            titleTextView.setBackgroundColor(mBackgroundColor);
        }

        if (subtitleTextView != null) {
            subtitleTextView.setBackgroundColor(mBackgroundColor);
        }

        if (leftImageView != null) {
            leftImageView.setBackgroundColor(mBackgroundColor);

            leftImageView.setImageResource(R.drawable.ic_info);
            leftImageView.setScaleType(ImageView.ScaleType.CENTER);
            leftImageView.setColorFilter(ResourcesCompat.getColor(mActivity.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
        }

        updateRightImageView(rightImageView);
    }

    /**
     * Shared by setup and every content update, so the chevron's image, scaling and primary tint
     * are always reapplied together.
     */
    private void updateRightImageView(ImageView rightImageView) {
        if (rightImageView != null) {
            rightImageView.setBackgroundColor(mBackgroundColor);

            rightImageView.setImageResource(R.drawable.ic_chevron_right);
            rightImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rightImageView.setColorFilter(ResourcesCompat.getColor(mActivity.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
        }
    }

    private void reposition() {
        if (mSelectedMarker != null) {
            // The generic place icon's height is the default for Location, RewardLocation and
            // unmatched special types; the size stays (0,0) only for unmatched special types.
            int markerHeight = mLocationMarkerIcon.getHeight();
            Size infoWindowSize = new Size(0, 0);

            Object data = mSelectedMarker.getTag();
            if (data instanceof SpecialLocation) {
                SpecialLocation location = (SpecialLocation)data;

                switch (location.getLocationType()) {
                    case Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE: // Park-n-Ride
                        markerHeight = mParkRideMarkerIcon.getHeight();
                        infoWindowSize = mParkRideInfoWindowSize;
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE: // Bike share
                        markerHeight = mBikeShareMarkerIcon.getHeight();
                        infoWindowSize = mBikeShareInfoWindowSize;
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE: // Car share
                        markerHeight = mCarShareMarkerIcon.getHeight();
                        infoWindowSize = mCarShareInfoWindowSize;
                        break;

                    case Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE: // EV charging
                        markerHeight = mEVMarkerIcon.getHeight();
                        infoWindowSize = mEVInfoWindowSize;
                        break;
                }
            }
            else if (data instanceof Location) {
                infoWindowSize = mLocationInfoWindowSize;
            }
            else if (data instanceof RewardLocation) {
                infoWindowSize = mLocationInfoWindowSize;
            }

            // Without a map, the card is placed around the container's origin, for example at left
            // margin -150 for a 300-wide card.
            Point markerPoint = new Point(0, 0);
            if (mMap != null) {
                markerPoint = mMap.getProjection().toScreenLocation(mSelectedMarker.getPosition());
            }
            // Centres the card horizontally on the marker and lifts it by its own height plus the
            // icon height; for example, point (500,800), card 300x120 and icon 60 give left 350
            // and top 620.
            int infoWindowOffsetLeft = markerPoint.x - (infoWindowSize.getWidth() / 2);
            int infoWindowOffsetTop = markerPoint.y - infoWindowSize.getHeight() - markerHeight;

            int infoWindowOffsetRight = 0;
            // Overflow past the container's right edge becomes a negative right margin; with a
            // container 600 wide, 350+300=650 gives a right margin of -50. The bottom margin is
            // derived the same way.
            if (infoWindowOffsetLeft + infoWindowSize.getWidth() > mContainerLayout.getWidth()) {
                infoWindowOffsetRight = mContainerLayout.getWidth() - (infoWindowOffsetLeft + infoWindowSize.getWidth());
            }
            int infoWindowOffsetBottom = 0;
            if (infoWindowOffsetTop + infoWindowSize.getHeight() > mContainerLayout.getHeight()) {
                infoWindowOffsetBottom = mContainerLayout.getHeight() - (infoWindowOffsetTop + infoWindowSize.getHeight());
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mInfoWindow.getLayoutParams();
            params.setMargins(infoWindowOffsetLeft, infoWindowOffsetTop, infoWindowOffsetRight, infoWindowOffsetBottom);

            // The new margins take effect only on the next layout pass, so a layout is requested.
            mInfoWindow.requestLayout();

            // new Handler() binds to the calling thread's Looper, so reposition must run on a
            // thread that has one. The 20 ms delay lets the pending layout apply before the card
            // appears, and visibility follows mSelectedMarker as it is when the delay ends.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSelectedMarker != null) {
                        mInfoWindow.setVisibility(View.VISIBLE);
                    }
                    else {
                        mInfoWindow.setVisibility(View.INVISIBLE);
                    }
                }
            }, 20);
        }
    }

    public Bitmap getLocationMarkerIcon() {
        return mLocationMarkerIcon;
    }

    public Bitmap getParkRideMarkerIcon() {
        return mParkRideMarkerIcon;
    }

    public Bitmap getBikeShareMarkerIcon() {
        return mBikeShareMarkerIcon;
    }

    public Bitmap getCarShareMarkerIcon() {
        return mCarShareMarkerIcon;
    }

    public Bitmap getEVMarkerIcon() {
        return mEVMarkerIcon;
    }

    public void setMap(GoogleMap map) {
        mMap = map;
    }
}
