/*
 * Lets the user pick which leaders view of a special event to show: either cumulative results, or
 * one metric category combined with one organizations option. The event comes from the fragment
 * arguments. On resume, the selected race's criteria are copied into local fields. Each change
 * rebuilds a flat list of ListItem rows through updateUI, which recomputes the options, then the
 * rows, then the adapter. Tapping a row only changes the local fields; the event itself is changed
 * only by saveCriteria when Save is pressed, and the fragment then dismisses itself. Adapter
 * refreshes requested during a transition animation are held back and replayed when it ends.
 */
package com.peldaria.qummute.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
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

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Comparators;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEventRace;
import com.peldaria.qummute.model.SpecialEventRaceCriterion;
import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SpecialEventLeadersCriteriaFragment extends BaseFragment {

    public final static String TAG = "QM_SpecialEventLdrCF";
    /**
     * Returned by getFragmentContainerType.
     */
    public final static int FRAGMENT_CONTAINER_TYPE = 2;

    private final static String ARGUMENT_SPECIAL_EVENT = "special_event";

    /**
     * Id of the Save item added in onPrepareOptionsMenu and matched in onOptionsItemSelected.
     */
    private final static int MENU_ITEM_SAVE = 555;

    /**
     * RecyclerView view types handed to RecyclerView; getItemViewType maps each LIST_ITEM_* row
     * kind below onto one of these, and an unknown kind falls back to the footer.
     */
    private final static int RECYCLER_VIEW_TYPE_HEADER_CATEGORY = 1;
    private final static int RECYCLER_VIEW_TYPE_HEADER_ORGANIZATIONS = 2;
    private final static int RECYCLER_VIEW_TYPE_CATEGORY = 3;
    private final static int RECYCLER_VIEW_TYPE_CUMULATIVE_RESULTS = 4;
    private final static int RECYCLER_VIEW_TYPE_ORGANIZATIONS = 5;
    private final static int RECYCLER_VIEW_TYPE_FOOTER = 6;

    /**
     * Row kinds stored in ListItem.type; onBindViewHolder and the holders switch on these, not on
     * the view types.
     */
    private final static int LIST_ITEM_HEADER_CATEGORY = 11;
    private final static int LIST_ITEM_HEADER_ORGANIZATIONS = 12;
    private final static int LIST_ITEM_CUMULATIVE_RESULTS = 13;
    private final static int LIST_ITEM_CATEGORY = 14;
    private final static int LIST_ITEM_ORGANIZATIONS = 15;
    private final static int LIST_ITEM_FOOTER = 16;

    private SpecialEvent mSpecialEvent;
    /**
     * When true, this overrides the metric choice: saving keeps the current race selection and no
     * category row shows a check mark.
     */
    private boolean mShowCumulativeResults;
    /**
     * Set to -1 when the cumulative row is tapped, so no metric criterion type matches it.
     */
    private int mCriterionMetric;
    /**
     * Organization criteria available for the current metric, rebuilt in place by
     * updateOrganizationsOptions.
     */
    private List<SpecialEventRaceCriterion> mOrganizationsOptions;
    private int mCriterionOrganizations;

    private RecyclerView mRecyclerView;
    private CriteriaAdapter mAdapter;
    private List<ListItem> mListItems;
    /**
     * Set by the transition animation listener; while true, updateAdapter only raises
     * mRefreshAdapter instead of touching the RecyclerView.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    /**
     * The event is stored as a Serializable argument so onCreate can read it back, including after
     * the fragment is recreated.
     */
    public static SpecialEventLeadersCriteriaFragment newInstance(SpecialEvent se) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_SPECIAL_EVENT, se);
        SpecialEventLeadersCriteriaFragment leadersFragment = new SpecialEventLeadersCriteriaFragment();
        leadersFragment.setArguments(args);
        return leadersFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments or without the key, mSpecialEvent stays null and onResume dismisses
        // the fragment.
        if (args != null) {
            if (args.containsKey(ARGUMENT_SPECIAL_EVENT)) {
                mSpecialEvent = (SpecialEvent) args.getSerializable(ARGUMENT_SPECIAL_EVENT);
            }
        }

        // Both lists are created once and later cleared and refilled in place; the adapter holds
        // the same mListItems reference.
        mListItems = new ArrayList<>();
        mOrganizationsOptions = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        // Set color of fragment to match activity
        matchActivityBackgroundColor(view);

        // Setup RecyclerView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SwipeRefreshLayout srLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Swipe-to-refresh is turned off because this screen has nothing to reload.
        srLayout.setEnabled(false);

        // Needed so onPrepareOptionsMenu runs and can add the Save item.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means there is no animation resource; the default is used and the
        // animating flag is never set.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Replays an adapter update that was requested while the animation was
                    // running.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item already in the menu so that Save is the only visible action on this
        // screen.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        menu.add(0, MENU_ITEM_SAVE, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemSelected = false;

        switch (item.getItemId()) {
            case MENU_ITEM_SAVE: {
                saveCriteria();
                menuItemSelected = true;
            } break;
        }

        // Returns false for any other id, so other handlers can still process it.
        return menuItemSelected;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so unsaved taps are replaced by the event's stored selection. If
        // there is no selected race, the metric and organizations fields keep their previous
        // values.
        if (mSpecialEvent != null) {
            if (mSpecialEvent.getSelectedRace() != null) {
                mCriterionMetric = mSpecialEvent.getSelectedRace().getCriterionMetric();
                mCriterionOrganizations = mSpecialEvent.getSelectedRace().getCriterionOrganizations();
            }
            mShowCumulativeResults = mSpecialEvent.isShowCumulativeResults();
            setTitle();
            updateUI();
        } else {
            dismissFragment();
        }
    }

    /**
     * For each race whose metric equals mCriterionMetric, adds the first organization criterion
     * whose type matches that race's organizations value. For example, races (metric 3, org 1) and
     * (metric 3, org 2) give options for types 1 and 2. After cumulative results is picked, the
     * metric is -1, so only races with metric -1 would match.
     */
    private void updateOrganizationsOptions() {
        mOrganizationsOptions.clear();
        for (SpecialEventRace race : mSpecialEvent.getRaces()) {
            if (race.getCriterionMetric() == mCriterionMetric) {
                for (SpecialEventRaceCriterion organization : mSpecialEvent.getCriteria().getOrganizations()) {
                    if (organization.getType() == race.getCriterionOrganizations()) {
                        mOrganizationsOptions.add(organization);
                        break;
                    }
                }
            }
        }
        // Sorted with the type comparator so the rows keep a stable order between rebuilds.
        Collections.sort(mOrganizationsOptions, Comparators.SpecialEventRaceCriterionTypeComparator);

        boolean selectedStillExists = false;
        for (SpecialEventRaceCriterion criterion : mOrganizationsOptions) {
            if (criterion.getType() == mCriterionOrganizations) {
                selectedStillExists = true;
                break;
            }
        }
        // If the current organizations choice is not offered for this metric, it falls back to the
        // first sorted option. With no options at all, the old value is left as it was.
        if (!selectedStillExists) {
            if (mOrganizationsOptions.size() > 0) {
                mCriterionOrganizations = mOrganizationsOptions.get(0).getType();
            }
        }
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Race Criteria");
        }
    }

    /**
     * The order matters: updateSectionsAndTitle reads mOrganizationsOptions and the possibly
     * corrected mCriterionOrganizations, and the adapter then shows the rebuilt rows.
     */
    private void updateUI() {
        updateOrganizationsOptions();
        updateSectionsAndTitle();
        updateAdapter();
    }

    /**
     * Rebuilds the rows in place: the Category header, a Cumulative results row only when the
     * event has results, one row per metric criterion, then the optional organizations section.
     */
    private void updateSectionsAndTitle() {
        mListItems.clear();

        // Add 'Category' header
        mListItems.add(new ListItem(LIST_ITEM_HEADER_CATEGORY, null));
        // Add possible race to see cummulative results
        if (mSpecialEvent.getResults() != null) {
            mListItems.add(new ListItem(LIST_ITEM_CUMULATIVE_RESULTS, null));
        }
        // Add all possible metric criteria
        for (SpecialEventRaceCriterion metric : mSpecialEvent.getCriteria().getMetrics()) {
            mListItems.add(new ListItem(LIST_ITEM_CATEGORY, metric));
        }
        // Add 'Organizations' header and all organization criteria available
        if (mOrganizationsOptions.size() > 1 || (mOrganizationsOptions.size() == 1 && !SpecialEventRace.isAllOrganizationsCriterion(mCriterionOrganizations))) {
            mListItems.add(new ListItem(LIST_ITEM_HEADER_ORGANIZATIONS, null));
            for (SpecialEventRaceCriterion org : mOrganizationsOptions) {
                mListItems.add(new ListItem(LIST_ITEM_ORGANIZATIONS, org));
            }
        }
    }

    /**
     * Skipped when the fragment is not attached, since the views may not exist yet.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                // The adapter is created once. After onCreateView builds a new RecyclerView, the
                // existing adapter is attached to it again before notifyDataSetChanged.
                if (mAdapter == null) {
                    mAdapter = new CriteriaAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    if (mRecyclerView.getAdapter() != mAdapter) {
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    mAdapter.setListItems(mListItems);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Deferred until onAnimationEnd so the list is not redrawn in the middle of the
                // transition.
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * For cumulative results, only the flag is saved and the event's race selection is left alone.
     * Otherwise the race is selected by metric and organizations, passing -1 for organizations
     * when the current metric has no options.
     */
    private void saveCriteria() {
        if (mShowCumulativeResults) {
            mSpecialEvent.setShowCumulativeResults(true);
        } else {
            mSpecialEvent.setShowCumulativeResults(false);
            mSpecialEvent.selectRace(mCriterionMetric, (mOrganizationsOptions.size() > 0 ? mCriterionOrganizations : -1));
        }
        dismissFragment();
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * One row of the list; criterion is null for both headers and for the cumulative results row.
     */
    private class ListItem {
        int type;
        SpecialEventRaceCriterion criterion;

        ListItem(int type, SpecialEventRaceCriterion criterion) {
            this.type = type;
            this.criterion = criterion;
        }
    }

    private class CriteriaAdapter extends RecyclerView.Adapter<CriteriaHolder> {

        private List<ListItem> mListItems;

        /**
         * Shares the fragment's list object, so clearing it in updateSectionsAndTitle changes what
         * the adapter reports at once; notifyDataSetChanged must follow every rebuild.
         */
        private CriteriaAdapter(List<ListItem> listItems) {
            mListItems = listItems;
        }

        @Override
        public CriteriaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_CATEGORY: {
                    return new HeaderViewHolder(inflater, parent);
                }
                case RECYCLER_VIEW_TYPE_HEADER_ORGANIZATIONS: {
                    return new HeaderViewHolder(inflater, parent);
                }
                case RECYCLER_VIEW_TYPE_CATEGORY: {
                    return new TitleImageViewHolder(inflater, parent);
                }
                case RECYCLER_VIEW_TYPE_ORGANIZATIONS: {
                    return new TitleImageViewHolder(inflater, parent);
                }
                case RECYCLER_VIEW_TYPE_CUMULATIVE_RESULTS: {
                    return new TitleImageViewHolder(inflater, parent);
                }
                default: {
                    return new FooterViewHolder(inflater, parent);
                }
            }
        }

        @Override
        public void onBindViewHolder(CriteriaHolder holder, int position) {
            // The casts below hold only while getItemViewType and this switch map each row kind to
            // the same holder class.
            ListItem item = mListItems.get(position);
            switch (item.type) {
                case LIST_ITEM_HEADER_CATEGORY: {
                    ((HeaderViewHolder) holder).bind(LIST_ITEM_HEADER_CATEGORY);
                } break;
                case LIST_ITEM_HEADER_ORGANIZATIONS: {
                    ((HeaderViewHolder) holder).bind(LIST_ITEM_HEADER_ORGANIZATIONS);
                } break;
                case LIST_ITEM_ORGANIZATIONS: {
                    ((TitleImageViewHolder) holder).bind(item);
                } break;
                case LIST_ITEM_CUMULATIVE_RESULTS: {
                    ((TitleImageViewHolder) holder).bind(item);
                } break;
                case LIST_ITEM_CATEGORY: {
                    ((TitleImageViewHolder) holder).bind(item);
                } break;
                default: {
                    ((FooterViewHolder) holder).bind();
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            switch (mListItems.get(position).type) {
                case LIST_ITEM_HEADER_CATEGORY: {
                    return RECYCLER_VIEW_TYPE_HEADER_CATEGORY;
                }
                case LIST_ITEM_HEADER_ORGANIZATIONS: {
                    return RECYCLER_VIEW_TYPE_HEADER_ORGANIZATIONS;
                }
                case LIST_ITEM_CATEGORY: {
                    return RECYCLER_VIEW_TYPE_CATEGORY;
                }
                case LIST_ITEM_CUMULATIVE_RESULTS: {
                    return RECYCLER_VIEW_TYPE_CUMULATIVE_RESULTS;
                }
                case LIST_ITEM_ORGANIZATIONS: {
                    return RECYCLER_VIEW_TYPE_ORGANIZATIONS;
                }
                default: {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
        }

        public void setListItems(List<ListItem> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Every holder listens for its own clicks. The base onClick does nothing, so taps on headers
     * and the footer are ignored.
     */
    private abstract class CriteriaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CriteriaHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) { }
    }

    private class HeaderViewHolder extends CriteriaHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);
            // setClickable(false) comes after the superclass set the click listener, which had
            // made the view clickable.
            itemView.setClickable(false);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind(int listHeader) {
            switch (listHeader) {
                case LIST_ITEM_HEADER_CATEGORY: {
                    mTitleTextView.setText("Category");
                } break;
                case LIST_ITEM_HEADER_ORGANIZATIONS: {
                    mTitleTextView.setText("Organizations");
                } break;
            }
        }
    }

    private class FooterViewHolder extends CriteriaHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind() { }
    }

    private class TitleImageViewHolder extends CriteriaHolder {
        private ListItem mListItem;
        private TextView mTitleTextView;
        private ImageView mCheckImageView;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mCheckImageView = (ImageView) itemView.findViewById(R.id.image_imageview);
            // The check mark is tinted with the primary colour and starts hidden; bind decides
            // when it is visible.
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        ImageView getCheckImageView() {
            return mCheckImageView;
        }

        /**
         * The holder keeps the row so onClick knows which kind was tapped and which criterion it
         * carries.
         */
        private void bind(ListItem item) {
            mListItem = item;
            switch (mListItem.type) {
                case LIST_ITEM_CATEGORY: {
                    mTitleTextView.setText(Format.get().capitalizeFirstLetter(mListItem.criterion.getName()));
                    // Both conditions are needed: a category row is checked only when its type is
                    // the current metric and cumulative results is not selected.
                    if (mListItem.criterion.getType() == mCriterionMetric && !mShowCumulativeResults) {
                        mCheckImageView.setVisibility(View.VISIBLE);
                    } else {
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    }
                } break;
                case LIST_ITEM_CUMULATIVE_RESULTS: {
                    mTitleTextView.setText("Cumulative results");
                    if (mShowCumulativeResults) {
                        mCheckImageView.setVisibility(View.VISIBLE);
                    } else {
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    }
                } break;
                case LIST_ITEM_ORGANIZATIONS: {
                    // Names starting with "xx", ignoring case, get their first two letters
                    // capitalized; all other names get only the first letter capitalized.
                    if (mListItem.criterion.getName().toLowerCase().startsWith("xx")) {
                        mTitleTextView.setText(Format.get().capitalizeFirstLetters(2, mListItem.criterion.getName()));
                    } else {
                        mTitleTextView.setText(Format.get().capitalizeFirstLetter(mListItem.criterion.getName()));
                    }
                    // The organizations check ignores mShowCumulativeResults and follows only
                    // mCriterionOrganizations.
                    if (mListItem.criterion.getType() == mCriterionOrganizations) {
                        mCheckImageView.setVisibility(View.VISIBLE);
                    } else {
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    }
                } break;
            }
        }

        @Override
        public void onClick(View v) {
            // Each tap changes only the fragment's fields and rebuilds through updateUI; nothing
            // reaches the event until Save. Picking a category also recomputes the organizations
            // options, which can move the organizations choice to the first available one.
            switch (mListItem.type) {
                case LIST_ITEM_CUMULATIVE_RESULTS: {
                    mShowCumulativeResults = true;
                    mCriterionMetric = -1;
                    updateUI();
                } break;
                case LIST_ITEM_CATEGORY: {
                    mShowCumulativeResults = false;
                    mCriterionMetric = mListItem.criterion.getType();
                    updateUI();
                } break;
                case LIST_ITEM_ORGANIZATIONS: {
                    mShowCumulativeResults = false;
                    // Choosing an organization leaves mCriterionMetric unchanged, so after
                    // cumulative results it stays -1 until a category is picked.
                    mCriterionOrganizations = mListItem.criterion.getType();
                    updateUI();
                } break;
            }
        }
    }
}
