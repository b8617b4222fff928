/*
 * Shows a floating card over a Google map for the selected marker, filled from the Match stored as
 * that marker's tag. The constructor inflates the card once, adds it invisibly to the container
 * layout and routes taps on its arrows and details area to a MatchInfoWindowListener. updateMatch
 * fills the card's text and photo and flags its size as stale. show then either reuses the cached
 * size or measures the card on the next global layout, and calls reposition. reposition turns the
 * marker's map position into screen margins and makes the card visible after a short delay.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Member;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MatchInfoWindow {

    /**
     * Callbacks for taps on the card's details area and its left and right arrows, called from the
     * click handlers set in the constructor, so a listener must be set before the first tap.
     */
    public interface MatchInfoWindowListener {
        void onSelectMatchInfoWindowDetailsButton();

        void onSelectMatchInfoWindowLeftButton();

        void onSelectMatchInfoWindowRightButton();
    }

    private MatchInfoWindowListener mMatchInfoWindowListener;

    private Activity mActivity;
    private RelativeLayout mContainerLayout;
    private int mBackgroundColor;
    private View mInfoWindow;
    /**
     * Marker the card belongs to; reposition does nothing while it is null, and the delayed
     * visibility check hides the card if it is null by then.
     */
    private Marker mSelectedMarker;
    /**
     * Decoded once in the constructor; reposition uses this icon's height to lift the card above
     * the marker, and both icons are handed out through the accessors.
     */
    private Bitmap mLiveMarkerIcon;
    private Bitmap mCommuteMarkerIcon;
    private TextView mNameTextView;
    private TextView mOrgTextView;
    private ImageView mPhotoImageView;
    private ImageView mLeftArrowImageView;
    private ImageView mRightArrowImageView;
    private ProgressBar mProgressBar;
    private ConstraintLayout mDetailsLayoutView;
    /**
     * Measured width and height of the card, null until the first global layout after show;
     * reposition reads it, so it must be set before reposition runs.
     */
    private Size mMatchInfoWindowSize;
    /**
     * Set by updateMatch after the content changes, so the next show measures the card again
     * instead of reusing mMatchInfoWindowSize.
     */
    private boolean mUpdateLayout;
    private Picasso mPicasso;
    private GoogleMap mMap;

    // *********************************************************************************************
// Constructors
// *********************************************************************************************
    public MatchInfoWindow(Activity activity, RelativeLayout layout) {
        super();

        mActivity = activity;
        mContainerLayout = layout;
        mBackgroundColor = mActivity.getResources().getColor(R.color.colorWhite);

        // Inflated against the container without being attached, so it gets the container's
        // margin-capable layout params that show and reposition cast to MarginLayoutParams;
        // addView attaches it further down.
        mInfoWindow = mActivity.getLayoutInflater().inflate(R.layout.match_info_location, mContainerLayout, false);
        // Returning true consumes every touch on the card, so those touches are not passed to
        // views beneath it.
        mInfoWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mLiveMarkerIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.map_marker_live_match);
        mCommuteMarkerIcon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.map_marker_commute_match);

        mNameTextView = (TextView) mInfoWindow.findViewById(R.id.offer_text_view);
        mOrgTextView = (TextView) mInfoWindow.findViewById(R.id.value_text_view);
        mPhotoImageView = (ImageView) mInfoWindow.findViewById(R.id.photo_image_view);
        mLeftArrowImageView = (ImageView) mInfoWindow.findViewById(R.id.left_image_view);
        mRightArrowImageView = (ImageView) mInfoWindow.findViewById(R.id.right_image_view);
        mProgressBar = (ProgressBar) mInfoWindow.findViewById(R.id.progressBar);
        mDetailsLayoutView = (ConstraintLayout) mInfoWindow.findViewById(R.id.details_layout);

        mNameTextView.setBackgroundColor(mBackgroundColor);
        mOrgTextView.setBackgroundColor(mBackgroundColor);
        mLeftArrowImageView.setBackgroundColor(mBackgroundColor);
        mRightArrowImageView.setBackgroundColor(mBackgroundColor);

        mPhotoImageView.setBackground(null);
        mLeftArrowImageView.setBackgroundColor(mBackgroundColor);
        mLeftArrowImageView.setImageResource(R.drawable.ic_chevron_left);
        mLeftArrowImageView.setScaleType(ImageView.ScaleType.CENTER);
        mLeftArrowImageView.setColorFilter(ResourcesCompat.getColor(mActivity.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);

        mRightArrowImageView.setBackgroundColor(mBackgroundColor);
        mRightArrowImageView.setImageResource(R.drawable.ic_chevron_right);
        mRightArrowImageView.setScaleType(ImageView.ScaleType.CENTER);
        mRightArrowImageView.setColorFilter(ResourcesCompat.getColor(mActivity.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);

        mLeftArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMatchInfoWindowListener.onSelectMatchInfoWindowLeftButton();
            }
        });
        mRightArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMatchInfoWindowListener.onSelectMatchInfoWindowRightButton();
            }
        });

        mDetailsLayoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMatchInfoWindowListener.onSelectMatchInfoWindowDetailsButton();
            }
        });

        // reposition's delayed runnable is the only place that makes the card visible.
        mInfoWindow.setVisibility(View.INVISIBLE);

        mContainerLayout.addView(mInfoWindow);

        // A separate Picasso instance built for this window and used only for member photos.
        mPicasso = new Picasso.Builder(activity).build();
    }

    // *********************************************************************************************
    // Methods
    // *********************************************************************************************
    public void setMatchInfoWindowListener(MatchInfoWindowListener listener) {
        mMatchInfoWindowListener = listener;
    }

    /**
     * Reuses the cached size unless none is known yet or updateMatch flagged new content;
     * otherwise it waits for the next global layout to measure the card. A null marker leaves the
     * card as it is.
     */
    public void show(final Marker marker) {
        mSelectedMarker = marker;
        if (mSelectedMarker != null) {
            if (mMatchInfoWindowSize != null && mUpdateLayout == false) {
                reposition();
            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mInfoWindow.getLayoutParams();
                // Clears the margins set by an earlier reposition before the card is laid out and
                // measured again.
                params.setMargins(0, 0, 0, 0);

                // Get the layout size
                ViewTreeObserver viewTreeObserver = mInfoWindow.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself only while a marker is selected; otherwise
                        // it stays registered and runs again on the next layout pass.
                        if (mSelectedMarker != null) {

                            mInfoWindow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mMatchInfoWindowSize = new Size(mInfoWindow.getMeasuredWidth(), mInfoWindow.getMeasuredHeight());

                            mUpdateLayout = false;
                            reposition();
                        }
                    }
                });
            }
        }
    }

    /**
     * Only changes visibility; the selected marker, the cached size and the margins are kept for a
     * later show.
     */
    public void hide() {
        mInfoWindow.setVisibility(View.INVISIBLE);
        mInfoWindow.requestLayout();
    }

    /**
     * Fills the card and sets mUpdateLayout so the next show measures the new content before
     * positioning it.
     */
    public void updateMatch(Marker marker, boolean showSocial) {
        mSelectedMarker = marker;
        if (mSelectedMarker != null) {
            updateMatchInfoWindow(marker, showSocial);

            mUpdateLayout = true;
            mInfoWindow.requestLayout();
        }
    }

    /**
     * A null marker or a tag that is not a Match leaves the card untouched. With a member, the
     * card shows the username, the organization name and the photo. Otherwise, with a vanpool, it
     * shows a fixed label and icon. With neither, both texts are set empty.
     */
    public void updateMatchInfoWindow(Marker marker, boolean showSocial) {
        if (marker != null) {
            Object tag = marker.getTag();
            if (tag instanceof Match) {
                final Match match = (Match) tag;
                String name = "";
                String venue = "";

                Member member = match.getMember();
                if (member != null) {
                    name = match.getMember().getUsername();
                    venue = "";
                    if (match.getMember().getOrganization() != null) {
                        venue = match.getMember().getOrganization().getName();
                    }
                    // The progress bar stays visible while Picasso loads; the success callback
                    // hides it, and the error callback or a missing URL falls back to a
                    // placeholder that hides it too.
                    if (match.getMember().getMemberPhoto().getSmallURL() != null) {
                        mProgressBar.setVisibility(View.VISIBLE);

                        mPicasso.load(match.getMember().getMemberPhoto().getSmallURL()).into(mPhotoImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                loadPhotoPlaceholder(match);
                            }
                        });
                    } else {
                        loadPhotoPlaceholder(match);
                    }
                } else if (match.getVanpool() != null) {
                    name = "Vanpool";
                    venue = "";
                    if (match.getVanpool().getTotalSeats() > 0) {
                        // For example 12 total seats gives 12 person van; zero or fewer seats
                        // leaves the second line empty.
                        venue = match.getVanpool().getTotalSeats() + " person van";
                    }
                    mPhotoImageView.setImageResource(R.drawable.ic_trip_vanpool);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                if (mNameTextView != null) {
                    mNameTextView.setText(name);
                }
                if (mOrgTextView != null) {
                    mOrgTextView.setText(venue);
                }

                // INVISIBLE keeps the left arrow's space in the layout, while GONE removes the
                // right arrow's space entirely.
                if (showSocial) {
                    mLeftArrowImageView.setVisibility(View.VISIBLE);
                    mRightArrowImageView.setVisibility(View.VISIBLE);
                } else {
                    mLeftArrowImageView.setVisibility(View.INVISIBLE);
                    mRightArrowImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    // *********************************************************************************************
    // Private Methods
    // *********************************************************************************************
    private void loadPhotoPlaceholder(final Match match) {
        // Gender codes: 2 = male, 3 = female
        switch (match.getMember().getGender()) {
            // Needs a non-null member; both callers run only inside the member branch.
            case 3:
                mPhotoImageView.setImageResource(R.drawable.no_photo_female);
                break;
            case 2:
                mPhotoImageView.setImageResource(R.drawable.no_photo_male);
                break;
            // Any other gender value, including 0, gets the neutral placeholder.
            default:
                mPhotoImageView.setImageResource(R.drawable.no_photo);
                break;
        }
        // Hiding the bar here ends the loading state on both fallback paths.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Anchors the card so its horizontal centre is over the marker's screen point and its bottom
     * edge sits one marker-icon height above it, then shows it.
     */
    private void reposition() {
        if (mSelectedMarker != null) {
            // The live icon's height is used for every marker, whatever its tag.
            int markerIconHeight = mLiveMarkerIcon.getHeight();
            Object tag = mSelectedMarker.getTag();
            Size size = mMatchInfoWindowSize;

            /**
             * Start at the selected marker's screen location
             */
            Point point = new Point(0, 0);
            // Without a map the point stays at the origin, so xMargin becomes minus half the card
            // width.
            if (mMap != null) {
                point = mMap.getProjection().toScreenLocation(mSelectedMarker.getPosition());
            }

            /**
             * Shift the view left by (width / 2) to center it and up by its height plus the marker icon height
             */
            int xMargin = point.x - (size.getWidth() / 2);
            // Example: a marker at screen point (500, 800), a card 300 by 200 and an icon 60 tall
            // give xMargin 350 and yMargin 540.
            int yMargin = point.y - size.getHeight() - markerIconHeight;

            /**
             * Handle overflow right
             * If the view overflows the right, use a negative right margin
             */

            int rightMargin = 0;
            // With a 600 wide container, 350 + 300 = 650 exceeds it, so rightMargin becomes 600 -
            // 650 = -50.
            if (xMargin + size.getWidth() > mContainerLayout.getWidth()) {
                rightMargin = mContainerLayout.getWidth() - (xMargin + size.getWidth());
            }

            /**
             * Handle overflow bottom
             * If the view overflows the bottom, use a negative bottom margin
             */
            int bottomMargin = 0;
            // Likewise, a 700 high container gives 540 + 200 = 740, so bottomMargin becomes -40.
            if (yMargin + size.getHeight() > mContainerLayout.getHeight()) {
                bottomMargin = mContainerLayout.getHeight() - (yMargin + size.getHeight());
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mInfoWindow.getLayoutParams();
            params.setMargins(xMargin, yMargin, rightMargin, bottomMargin);
            mInfoWindow.requestLayout();

            // Handler() binds to the calling thread's Looper, so reposition must run on a thread
            // that has one, such as the UI thread.
            final Handler handler = new Handler();
            // Visibility is decided 20 ms later, after the layout request above, from whatever
            // mSelectedMarker holds at that moment.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSelectedMarker != null) {
                        mInfoWindow.setVisibility(View.VISIBLE);
                    } else {
                        mInfoWindow.setVisibility(View.INVISIBLE);
                    }
                }
            }, 20);
        }
    }

    // *********************************************************************************************
    // Accessors
    // *********************************************************************************************
    public Bitmap getLiveMarkerIcon() {
        return mLiveMarkerIcon;
    }

    public Bitmap getCommuteMarkerIcon() {
        return mCommuteMarkerIcon;
    }

    public void setMap(GoogleMap map) {
        mMap = map;
    }
}
