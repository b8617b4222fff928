/*
 * Lets the user pick a search radius around the starting address, the ending address, or both, and
 * writes the pick into the Matches criteria. onCreate turns the two argument flags into two
 * parallel lists, one of row codes and one of distances, which FlexAdapter reads by position.
 * Tapping a distance row stores the value through selectDistance and refreshes the list so the
 * checkmark moves. When only one section is shown, it also closes the fragment after a short
 * delay. Adapter refreshes requested during a transition animation are replayed when it ends.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for choosing how far around the starting and/or ending address the ride search looks
 *
 *     Changes the live and commute distance flex of the Matches criteria
 */
public class RidesFlexFragment extends BaseFragment {

    private static final String TAG = "QM_RidesFlexFragment";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String ARGUMENT_SHOW_LIVE = "show_live";
    private static final String ARGUMENT_SHOW_COMMUTE = "show_commute";

    /**
     * Row codes kept in mListItems. Both headers share one view type and both distance codes share
     * another; the code itself decides the header wording and which criteria field a distance row
     * reads and writes.
     */
    private static final int LIST_ITEM_HEADER_LIVE = 1;
    private static final int LIST_ITEM_LIVE_DISTANCE = 2;
    private static final int LIST_ITEM_HEADER_COMMUTE = 3;
    private static final int LIST_ITEM_COMMUTE_DISTANCE = 4;
    private static final int LIST_ITEM_FOOTER = 5;

    private static final int RECYCLER_VIEW_TYPE_HEADER = 11;
    private static final int RECYCLER_VIEW_TYPE_DISTANCE = 12;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 13;

    // Search radius choices in miles
    private static final float[] DISTANCES = { 0.25f, 0.5f, 1, 2, 3, 5, 10, 20 };

    private boolean mShowLive;
    private boolean mShowCommute;

    private RecyclerView mRecyclerView;
    private FlexAdapter mAdapter;
    private List<Integer> mListItems;
    /**
     * Parallel to mListItems: the entry at the same position is that row's distance, and headers
     * and the footer hold a 0 placeholder.
     */
    private List<Float> mListDistances;

    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    public static RidesFlexFragment newInstance(boolean showLive, boolean showCommute) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_SHOW_LIVE, showLive);
        args.putBoolean(ARGUMENT_SHOW_COMMUTE, showCommute);

        RidesFlexFragment fragment = new RidesFlexFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing flag reads as false; with both false the list holds only the footer.
            mShowLive = args.getBoolean(ARGUMENT_SHOW_LIVE);
            mShowCommute = args.getBoolean(ARGUMENT_SHOW_COMMUTE);
        }

        mListItems = new ArrayList<>();
        mListDistances = new ArrayList<>();

        // Each shown section adds a header plus one row per DISTANCES entry. Example: both flags
        // true give 1 + 8 + 1 + 8 + 1 footer = 19 rows; only the live flag gives 1 + 8 + 1 = 10.
        if (mShowLive) {
            mListItems.add(LIST_ITEM_HEADER_LIVE);
            mListDistances.add(0f);
            for (float distance : DISTANCES) {
                mListItems.add(LIST_ITEM_LIVE_DISTANCE);
                mListDistances.add(distance);
            }
        }
        if (mShowCommute) {
            mListItems.add(LIST_ITEM_HEADER_COMMUTE);
            mListDistances.add(0f);
            for (float distance : DISTANCES) {
                mListItems.add(LIST_ITEM_COMMUTE_DISTANCE);
                mListDistances.add(distance);
            }
        }
        mListItems.add(LIST_ITEM_FOOTER);
        mListDistances.add(0f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setEnabled(false);

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        // The layout's progress bar is hidden; nothing on this screen loads.
        progressBar.setVisibility(View.INVISIBLE);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource. The listener sets mFragmentAnimating for
        // its duration and replays an update that updateAdapter deferred meanwhile.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation anim) { }
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item in the options menu while this fragment is shown.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle();
        // Redraws on each resume so the checkmarks reflect the criteria's current values.
        updateUI();
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Flex Distance");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // While animating only mRefreshAdapter is set. A RecyclerView recreated with the view has
        // no adapter, so the existing one is re-attached. The row lists themselves never change
        // after onCreate, so only the checkmarks differ between refreshes.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new FlexAdapter();
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mRecyclerView.getAdapter() == null) {
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void selectDistance(int listItem, float distance) {
        // The row code chooses the criteria field, so each section keeps its own distance.
        if (listItem == LIST_ITEM_LIVE_DISTANCE) {
            Matches.get().getCriteria().setLiveDistanceFlex(distance);
        } else if (listItem == LIST_ITEM_COMMUTE_DISTANCE) {
            Matches.get().getCriteria().setCommuteDistanceFlex(distance);
        }

        // Rebinds the rows so the checkmark moves to the chosen distance.
        updateAdapter();

        // With a single address to flex, the choice is made: go back to the rides
        if (!(mShowLive && mShowCommute)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        dismissFragment();
                    }
                }
            }, Globals.DELAY_IN_MILLISECONDS_AFTER_MAKING_SELECTION);
        }
    }

    private String titleForDistance(float distance) {
        StringBuilder builder = new StringBuilder();
        builder.append("+/- ");
        // Exact float comparison works because the values come straight from DISTANCES. Example:
        // 0.5 gives the one-half sign followed by " miles"; 1 is the only value given the singular
        // " mile".
        if (distance == 0.25f) {
            builder.append("\u00BC"); // 1/4
        } else if (distance == 0.5f) {
            builder.append("\u00BD"); // 1/2
        } else {
            builder.append(Format.get().numberWithSignificantDigits(distance, 0));
        }
        builder.append(distance == 1 ? " mile" : " miles");
        return builder.toString();
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private abstract class FlexHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private FlexHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The subclass handles the click.
        }
    }

    private class HeaderViewHolder extends FlexHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            itemView.setClickable(false);
            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        /**
         * Any code other than the live header is treated as the ending-address header.
         */
        private void bind(int listItem) {
            if (listItem == LIST_ITEM_HEADER_LIVE) {
                mTitleTextView.setText("Search around your starting address");
            } else {
                mTitleTextView.setText("Search around your ending address");
            }
        }
    }

    private class DistanceViewHolder extends FlexHolder {
        private TextView mTitleTextView;
        private ImageView mCheckImageView;
        private int mListItem;
        private float mDistance;

        private DistanceViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mCheckImageView = itemView.findViewById(R.id.image_imageview);

            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(int listItem, float distance) {
            // Stores the row's code and distance for onClick, because a holder is reused for
            // different positions.
            mListItem = listItem;
            mDistance = distance;

            mTitleTextView.setText(titleForDistance(distance));

            // The check shows only when the stored flex equals this row's value exactly; a stored
            // value not in DISTANCES leaves every row in that section unchecked.
            float selectedDistance = listItem == LIST_ITEM_LIVE_DISTANCE
                    ? Matches.get().getCriteria().getLiveDistanceFlex()
                    : Matches.get().getCriteria().getCommuteDistanceFlex();
            mCheckImageView.setVisibility(selectedDistance == distance ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            selectDistance(mListItem, mDistance);
        }
    }

    private class FooterViewHolder extends FlexHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }
    }

    private class FlexAdapter extends RecyclerView.Adapter<FlexHolder> {

        @Override
        public FlexHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Creates a new holder for each request. onBindViewHolder casts by the same
            // code-to-type mapping that getItemViewType uses, so the two switches must stay in
            // step.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_DISTANCE:
                    return new DistanceViewHolder(inflater, parent);
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(FlexHolder holder, int position) {
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_HEADER_LIVE:
                case LIST_ITEM_HEADER_COMMUTE:
                    ((HeaderViewHolder) holder).bind(listItem);
                    break;
                case LIST_ITEM_LIVE_DISTANCE:
                case LIST_ITEM_COMMUTE_DISTANCE:
                    ((DistanceViewHolder) holder).bind(listItem, mListDistances.get(position));
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER_LIVE:
                case LIST_ITEM_HEADER_COMMUTE:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_LIVE_DISTANCE:
                case LIST_ITEM_COMMUTE_DISTANCE:
                    return RECYCLER_VIEW_TYPE_DISTANCE;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }
}
