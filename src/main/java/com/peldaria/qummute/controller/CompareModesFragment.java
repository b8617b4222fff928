/*
 * Shows a list that compares commute modes for the user's matched route: carpool or vanpool,
 * transit when the criteria hold a transit route and transit directions, bike and walk, then a
 * footer row. onCreate fixes the row order in mListItems, and onCreateView sets up the recycler
 * view. onResume clears the cached savings and calls updateUI, which builds the ModeAdapter once
 * the fragment is attached and any entry animation has ended. Each ModeViewHolder reads route
 * distance and time from Matches and builds duration, miles, savings from CommuteMileageRate,
 * calories and CO2 text through Format, with the final '2' shown as a subscript. Tapping the
 * transit row opens its route URL in a maps app.
 */
package com.peldaria.qummute.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.CommuteMileageRate;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.List;

public class CompareModesFragment extends BaseFragment {

    /**
     * Value reported by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    private final static String TAG = "QM_CompareModesFragment";
    /**
     * Row identifiers stored in mListItems; onBindViewHolder and getItemViewType switch on them,
     * and any value other than 1 to 4 is treated as the footer.
     */
    private final static int LIST_ITEM_CARPOOL                  = 1;
    private final static int LIST_ITEM_TRANSIT                  = 2;
    private final static int LIST_ITEM_BIKE                     = 3;
    private final static int LIST_ITEM_WALK                  = 4;
    private final static int LIST_ITEM_FOOTER                   = 5;
    /**
     * View types handed to the recycler view; onCreateViewHolder builds a ModeViewHolder only for
     * RECYCLER_VIEW_TYPE_MODE and a FooterViewHolder for any other value.
     */
    private final static int RECYCLER_VIEW_TYPE_MODE 			= 11;
    private final static int RECYCLER_VIEW_TYPE_FOOTER 			= 15;
    /**
     * Row order for the list, filled once in onCreate; the adapter holds this same list object
     * rather than its own copy.
     */
    private List<Integer> mListItems;
    private RecyclerView mRecyclerView;
    private ModeAdapter mAdapter;
    /**
     * Driving cost per trip for the user's route. onResume resets it to zero, and the first
     * ModeViewHolder.bind computes it. Zero means either not yet computed or no route distance,
     * and in that case every Save line is left out.
     */
    private double mSavings;
    /**
     * True from the start to the end of the fragment's transition animation; while it is set,
     * updateAdapter does not attach the adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was skipped during an animation, so that onAnimationEnd builds the
     * adapter afterwards.
     */
    private boolean mRefreshAdapter;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; newInstance
     * also takes no arguments.
     */
    public CompareModesFragment() {
    }

    public static CompareModesFragment newInstance() {
        return new CompareModesFragment();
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transit is added only when both the transit route and the transit directions exist, so
        // the list has four or five rows and the footer is always last.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_CARPOOL);
        if (Matches.get().getCriteria().getTransitRoute() != null && Matches.get().getCriteria().getTransitDirections() != null) mListItems.add(LIST_ITEM_TRANSIT);
        mListItems.add(LIST_ITEM_BIKE);
        mListItems.add(LIST_ITEM_WALK);
        mListItems.add(LIST_ITEM_FOOTER);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemHorizontalLine divider = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(divider);

        // The shared layout wraps the list in a swipe container; it is disabled so a pull gesture
        // does nothing on this screen.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setEnabled(false);

        // Required for onPrepareOptionsMenu to be called, and that method hides every item.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource id. The listener tracks the transition so
        // that the adapter is not attached while the fragment is still animating.
        if (nextAnim > 0) {

            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            animation.setAnimationListener(
                    new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            mFragmentAnimating = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mFragmentAnimating = false;
                            // Finishes the adapter setup that updateAdapter put off while the
                            // animation ran.
                            if (mRefreshAdapter) updateAdapter();
                        }
                    }
            );

            return animation;

        } else {
            // Zero means no custom animation, so the default applies and mFragmentAnimating stays
            // false.
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Hides every menu item, so none of the actions added elsewhere appear on this screen.
        if (menu.size() > 0) {
            for (int ii = 0; ii < menu.size(); ii++) {
                MenuItem item = menu.getItem(ii);
                item.setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the cache makes the next bind recompute savings from the current route and
        // mileage rate.
        mSavings = 0.0;

        setTitle();

        // Refresh the UI.
        updateUI();
    }

    private void setTitle() {
        // Guarded because getActivity returns null while the fragment is detached.
        if (getActivity() != null) getActivity().setTitle("Compare Modes");
    }

    /** Workhorse to update the activity UI. */
    private void updateUI() {
        // Only delegates to updateAdapter.
        updateAdapter();
    }

    /** Recycler view adapter. */
    private void updateAdapter() {

        // The adapter is built once, and only when the fragment is attached, there are rows, and
        // no animation is running. After mAdapter exists, later calls such as the one from each
        // onResume do nothing. During an animation, the flag lets onAnimationEnd call this again.
        if (isAdded()) {
            if (mAdapter == null) {

                if (mListItems != null && mListItems.size() > 0) {

                    if (!mFragmentAnimating) {
                        mAdapter = new ModeAdapter(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mRefreshAdapter = true;
                    }
                }
            }
        }
    }

    /** Holder base class for recyclerview view holder pattern. */
    private abstract class ModeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Inflates the row layout without attaching it to the parent, as RecyclerView requires,
         * and registers the holder as its row's click listener; subclasses override onClick.
         */
        private ModeHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        /** placeholder for view holder classes to use. */
        @Override
        public void onClick(View v) {}
    }

    /** Mode view holder for recyclerview. */
    private class ModeViewHolder extends ModeHolder {
        private ImageView mIconImageView;
        private TextView mTitleTextView;
        private TextView mDetailsTextView;
        /**
         * Row identifier from the last bind; onClick reads it to decide whether a tap opens the
         * transit route.
         */
        private int mListItem;

        private ModeViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_mode_compare);

            mIconImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mTitleTextView = (TextView) itemView.findViewById(R.id.offer_text_view);
            mDetailsTextView = (TextView) itemView.findViewById(R.id.details_text_view);
        }

        /** Called by Recycler view adapter to bind a list item object to the view. */
        private void bind(int listItem) {

            mListItem = listItem;

            // Savings are miles times rate per mile. For example, 16093.4 m × 0.000621371 ≈ 10 mi,
            // and at a rate of 0.50 that gives 5.00 per trip. It stays 0 when there are no route
            // directions or no distance.
            if (mSavings == 0.0) {
                if (Matches.get().getCriteria().getUsersRouteDirections() != null &&
                        Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters() > 0.0) {

                    double miles = Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters() * 0.000621371;
                    double costPerMile = CommuteMileageRate.get().getRate();
                    mSavings = miles * costPerMile;
                }
            }

            // Clickable depends on the type of commute option
            itemView.setClickable(false);
            // Holders are recycled between rows, so the clickability and primary colors set for a
            // transit row must be reset on every bind before the mode-specific branch.
            mIconImageView.setClickable(false);
            mTitleTextView.setClickable(false);
            mDetailsTextView.setClickable(false);
            // Reset the text color to the default color.
            mTitleTextView.setTextColor(getResources().getColor(R.color.colorBlack));
            mDetailsTextView.setTextColor(getResources().getColor(R.color.colorBlack));

            switch (mListItem) {

                case LIST_ITEM_CARPOOL:
                    mIconImageView.setImageResource(R.drawable.ic_trip_carpool);
                    mTitleTextView.setText("CARPOOL / VANPOOL");

                    // Carpool uses the user's own driving route for time and distance and claims
                    // half the driving cost, so a cost of 5.00 becomes "Save at least 2.50".
                    long carPoolTimeValue = Matches.get().getCriteria().getUsersRouteDirections().getTimeInSeconds();
                    String carPoolDurationText = Format.get().elapsedTime(carPoolTimeValue);

                    double carPoolRouteValue = Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters() * 0.000621371;
                    String carPoolRouteText = Format.get().numberWithSignificantDigits(carPoolRouteValue, 0);

                    // Duration and miles share the first line, split by a bullet. Each detail line
                    // ends in a newline, and the CO2 line comes last so that subscriptCO2 marks
                    // its '2'.
                    String carPoolText = carPoolDurationText + "  •  " + carPoolRouteText + " mi\n";

                    if (mSavings > 0.0) {
                        carPoolText += "Save at least " + Format.get().moneyDollarsCents(mSavings / 2.0) + " per trip\n";
                    }

                    carPoolText += "Prevent up to " + emissionsText(Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters()) + " of CO2";
                    SpannableString spannableStringCarPool = subscriptCO2(carPoolText);
                    mDetailsTextView.setText(spannableStringCarPool);

                    break;

                case LIST_ITEM_TRANSIT:
                    mIconImageView.setImageResource(R.drawable.ic_trip_transit);
                    mTitleTextView.setText("TRANSIT");

                    String metroText = "";
                    if (Matches.get().getCriteria().getTransitDirections() != null) {

                        long metroTimeValue = 0;
                        String metroDurationText = "";
                        // Each part of the transit text is optional: the duration appears only
                        // when the time is positive, and the miles and CO2 only when the distance
                        // is positive.
                        if (Matches.get().getCriteria().getTransitDirections().getTimeInSeconds() > 0) {
                            metroTimeValue = Matches.get().getCriteria().getTransitDirections().getTimeInSeconds();
                            metroDurationText = Format.get().elapsedTime(metroTimeValue);
                        }

                        double metroDistanceValue;
                        String metroDistanceText = "";

                        metroText += metroDurationText;

                        // The bullet separator follows only a non-empty duration, giving for
                        // example "45 min  •  12 mi" or just "12 mi".
                        if (metroText.length() > 0) metroText += "  •  ";

                        if (Matches.get().getCriteria().getTransitDirections().getDistanceInMeters() > 0) {
                            metroDistanceValue = Matches.get().getCriteria().getTransitDirections().getDistanceInMeters() * 0.000621371;
                            metroDistanceText = Format.get().numberWithSignificantDigits(metroDistanceValue, 0);
                            metroText = metroText + metroDistanceText + " mi\n";
                        }

                        // Transit claims the full driving cost as savings, followed by the fare
                        // string, or just the word fare when no fare string is given.
                        if (mSavings > 0.0) {
                            if (Matches.get().getCriteria().getTransitDirections().getFareString() != null && Matches.get().getCriteria().getTransitDirections().getFareString().length() > 0) {
                                metroText = metroText + "Save " + Format.get().moneyDollarsCents(mSavings) + " per trip - " + Matches.get().getCriteria().getTransitDirections().getFareString() + " (fare)\n";
                            } else {
                                metroText = metroText + "Save " + Format.get().moneyDollarsCents(mSavings) + " per trip - fare\n";
                            }

                        }

                        if (Matches.get().getCriteria().getTransitDirections().getDistanceInMeters() > 0.0) {
                            metroText = metroText + "Prevent up to " + emissionsText(Matches.get().getCriteria().getTransitDirections().getDistanceInMeters()) + " of CO2";
                        }
                    }

                    // An empty text is set without a span, because subscriptCO2 needs a '2' to
                    // mark.
                    if (metroText.length() > 0) {
                        SpannableString spannableStringMetro = subscriptCO2(metroText);
                        mDetailsTextView.setText(spannableStringMetro);
                    } else {
                        mDetailsTextView.setText(metroText);
                    }

                    // The row is clickable and drawn in the primary color only when the route has
                    // a non-empty URL for onClick to open.
                    if (haveTransitRoute()) {
                        itemView.setClickable(true);
                        // Use the primary color to show that the item can be opened.
                        mTitleTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                        mDetailsTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }

                    break;

                case LIST_ITEM_BIKE:
                    mIconImageView.setImageResource(R.drawable.ic_trip_bike);
                    mTitleTextView.setText("BIKE");

                    // Bike time assumes 10 mph: miles divided by 10 gives hours, and times 3600
                    // gives seconds. For example, 10 mi gives 3600 s, which is one hour.
                    double bikeTimeValue = Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters() * 0.000621371 / 10.0 * 60.0 * 60.0;
                    String bikeDurationText = Format.get().elapsedTime((long) bikeTimeValue);

                    double bikeDistanceValue = Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters() * 0.000621371;
                    String bikeDistanceText = Format.get().numberWithSignificantDigits(bikeDistanceValue, 0);

                    // Calories take the larger of two per-hour figures, 364 and 292, so one hour
                    // of riding gives 364.
                    double bikeHours = bikeTimeValue / 60.0 / 60.0;
                    double bikeHigh = bikeHours * 364.0;
                    double bikeLow = bikeHours * 292.0;
                    double bikeCalories = Math.max(bikeHigh, bikeLow);

                    String bikeText = bikeDurationText + "  •  " + bikeDistanceText + " mi\n";
                    bikeText += "Burn up to " + Format.get().calories(bikeCalories) + " calories\n";
                    if (mSavings > 0.0) {
                        bikeText += "Save " + Format.get().moneyDollarsCents(mSavings) + " per trip\n";
                    }

                    bikeText += "Prevent up to " + emissionsText(Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters()) + " of CO2";
                    SpannableString spannableStringBike = subscriptCO2(bikeText);
                    mDetailsTextView.setText(spannableStringBike);

                    break;

                case LIST_ITEM_WALK:
                    mIconImageView.setImageResource(R.drawable.ic_trip_walk);
                    mTitleTextView.setText("WALK");

                    // Walk time assumes 2 mph: 10 mi gives 5 h, which is 18000 s.
                    double walkTimeValue = Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters() * 0.000621371 / 2.0 * 60.0 * 60.0;
                    String walkDurationText = Format.get().elapsedTime((long) walkTimeValue);

                    double walkDistanceValue = Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters() * 0.000621371;
                    String walkDistanceText = Format.get().numberWithSignificantDigits(walkDistanceValue, 0);

                    // With per-hour figures of 255 and 204, five hours of walking gives 1275
                    // calories.
                    double walkHours = walkTimeValue / 60.0 / 60.0;
                    double walkHigh = walkHours * 255.0;
                    double walkLow = walkHours * 204.0;
                    double walkCalories = Math.max(walkHigh, walkLow);

                    String walkText = walkDurationText + "  •  " + walkDistanceText + " mi\n";
                    walkText += "Burn up to " + Format.get().calories(walkCalories) + " calories\n";
                    if (mSavings > 0.0) {
                        walkText += "Save " + Format.get().moneyDollarsCents(mSavings) + " per trip\n";
                    }

                    walkText += "Prevent up to " + emissionsText(Matches.get().getCriteria().getUsersRouteDirections().getDistanceInMeters()) + " of CO2";
                    SpannableString spannableStringWalk = subscriptCO2(walkText);
                    mDetailsTextView.setText(spannableStringWalk);

                    break;
            }
        }

        /**
         * Estimates the CO2 from driving the given distance: miles at 22 per gallon, then gallons
         * times 19.6. For example, about 35405 m is 22 mi, which is 1 gallon and gives 19.6 before
         * Format.emissions formats it.
         */
        private String emissionsText(double meters) {
            double miles = meters * 0.000621371;
            double usateGallons = miles / 22.0;

            double emissions = usateGallons * 19.6;

            return Format.get().emissions(emissions);
        }

        /**
         * Applies a subscript size span to the last '2' in the text. Every caller ends its text
         * with "CO2", so that digit is the one marked. The span covers one character and does not
         * grow when text is inserted at either edge.
         */
        private SpannableString subscriptCO2(String text) {
            Spannable spannable = new SpannableString(text);
            int start = text.lastIndexOf("2");
            int end = start + 1;
            spannable.setSpan(BaseSpans.SubscriptSizeSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString spannableString = new SpannableString(spannable);

            return spannableString;
        }

        /**
         * True only when the criteria have a transit route whose URL string is non-null and
         * non-empty; both bind and onClick use this same check.
         */
        private boolean haveTransitRoute() {

            return Matches.get().getCriteria().getTransitRoute() != null && Matches.get().getCriteria().getTransitRoute().getUrlString() != null && Matches.get().getCriteria().getTransitRoute().getUrlString().length() > 0;
        }

        @Override
        public void onClick(View v) {
            // Only the transit row responds, and only when it has a usable URL. The view intent is
            // limited to the Google Maps package and passed to startActivityOrAnyApp.
            if (mListItem == LIST_ITEM_TRANSIT && haveTransitRoute()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.google.android.apps.maps");
                intent.setData(Uri.parse(Matches.get().getCriteria().getTransitRoute().getUrlString()));
                startActivityOrAnyApp(intent);
            }
        }
    }

    /** Footer view holder for recyclerview footer of last list item. */
    private class FooterViewHolder extends ModeHolder {

        /**
         * The footer cannot be clicked and takes the activity's background color, the same color
         * onCreateView gives the list's root view.
         */
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);

            // Set the background color of the footer layout.
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        /** Called by Recycler view adapter to bind a list item object to the view. */
        private void bind() {
        }
    }

    /** Recyclerview adapter class using the recyclerview view holder pattern. */
    private class ModeAdapter extends RecyclerView.Adapter<ModeHolder> {
        /**
         * Holds the fragment's own list object, so row order and count come directly from
         * onCreate.
         */
        List<Integer> mListItems;

        private ModeAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        /** Called by the recyclerview to provide a reference to a view holder for data binding. */
        @Override
        public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // viewType comes from getItemViewType: the mode type gets a ModeViewHolder, and every
            // other type gets a footer holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_MODE:
                    return new ModeViewHolder(inflater, parent);

                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        /** Called by Recycler view to bind a Model object to the view at the given position. */
        @Override
        public void onBindViewHolder(ModeHolder modeHolder, int position) {

            // Get the model data and bind to the view holder.
            int listItem = mListItems.get(position);

            // The casts hold because getItemViewType maps these same row identifiers to the mode
            // view type, so mode rows always arrive with a ModeViewHolder and all other rows with
            // a FooterViewHolder.
            switch (listItem) {
                case LIST_ITEM_CARPOOL:
                case LIST_ITEM_BIKE:
                case LIST_ITEM_TRANSIT:
                case LIST_ITEM_WALK:
                    ((ModeViewHolder) modeHolder).bind(listItem);
                    break;
                default:
                    ((FooterViewHolder) modeHolder).bind();
                    break;
            }
        }

        /** Return the number of list items. */
        @Override
        public int getItemCount() {
            // Four or five, depending on whether onCreate added the transit row.
            return mListItems.size();
        }

        /** Returns the view type of the item at position, for the purposes of view recycling. */
        @Override
        public int getItemViewType(int position) {
            int viewType;

            // Determine the view type.
            int listItem = mListItems.get(position);

            // Must stay in step with the switch in onBindViewHolder; a row listed in only one of
            // them would be cast to the wrong holder type.
            switch (listItem) {
                case LIST_ITEM_CARPOOL:
                case LIST_ITEM_BIKE:
                case LIST_ITEM_TRANSIT:
                case LIST_ITEM_WALK:
                    viewType = RECYCLER_VIEW_TYPE_MODE;
                    break;
                default:
                    viewType = RECYCLER_VIEW_TYPE_FOOTER;
                    break;
            }

            return viewType;
        }

        /** Setter method. */
        public void setListItems(List<Integer> listItems) {
            // Replaces only the list reference and does not notify the recycler view, so the
            // caller must trigger a refresh for the change to show.
            mListItems = listItems;
        }
    }
}
