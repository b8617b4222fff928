/*
 * Lets the user pick the type, category and sort order applied to the rewards list, and saves the
 * choice with a Save menu item. onCreate takes a working RewardsCriteria from Rewards, and the
 * switches and check rows edit it in place. onResume asks RewardCategories for categories, and the
 * EventBus message that answers rebuilds mListItems, which CriteriaAdapter shows through four
 * kinds of holders. Picking a distance sort can start a location lookup or a permission request,
 * and location events come back on the main thread to confirm the sort or drop back to Newest.
 * saveCriteria writes the criteria back to Rewards only when it differs from the stored one, then
 * closes the screen.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FAQs;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.RewardCategories;
import com.peldaria.qummute.model.RewardCategory;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.RewardsCriteria;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RewardsCriteriaFragment extends BaseFragment {

    /**
     * Value returned by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_RewardsCriteriaFrag";

    /**
     * One row of the list: type is one of the LIST_ITEM_ constants, and id holds a category id or
     * a RewardsCriteria sort constant, or -1 for headers, type switches and the footer.
     */
    private class ListItem {
        int type, id;
        String name;
        ListItem(int type, int id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Row kinds stored in ListItem.type. These are separate from the RECYCLER_VIEW_TYPE_ values
     * below, and getItemViewType maps one set onto the other, so a new row kind needs a case in
     * getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    private static final int LIST_ITEM_CATEGORY = 5;
    private static final int LIST_ITEM_FOOTER = 8;
    private static final int LIST_ITEM_HEADER_CATEGORY = 4;
    private static final int LIST_ITEM_HEADER_SORT = 6;
    private static final int LIST_ITEM_HEADER_TYPE = 1;
    private static final int LIST_ITEM_SORT = 7;
    private static final int LIST_ITEM_TYPE_DRAWINGS = 3;
    private static final int LIST_ITEM_TYPE_REWARDS = 2;
    /**
     * Menu item id of the Save action, matched in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_SAVE = 1001;
    /**
     * View types handed to RecyclerView. One view type can serve several row kinds; for example
     * TITLE (4) serves both category rows (5) and sort rows (7).
     */
    private static final int RECYCLER_VIEW_TYPE_DRAWINGS = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 5;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_REWARDS = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE = 4;

    private CriteriaAdapter mAdapter;
    /**
     * Working criteria that the switches and check rows change in place. Rewards gets a criteria
     * from it only in saveCriteria, so leaving without saving drops the edits.
     */
    private RewardsCriteria mCriteria;
    private TextView mEmptyListTextView;
    /**
     * Built once, the first time they are needed, and shown again on later taps instead of being
     * rebuilt.
     */
    private AlertDialog mErrorSelectingSortDistanceHomeDialog;
    private AlertDialog mErrorSelectingSortDistanceOrgDialog;
    /**
     * True between the start and end of the fragment's transition animation; while it is set,
     * updateAdapter defers its work.
     */
    private boolean mFragmentAnimating;
    /**
     * Shared with CriteriaAdapter as the same list object; onGotRewardCategoriesMessage clears and
     * refills it in place.
     */
    private List<ListItem> mListItems;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    /**
     * Set when updateAdapter was called during an animation, so onAnimationEnd knows to run it
     * again.
     */
    private boolean mRefreshAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SystemActivityDialog mSystemActivityDialog;

    public RewardsCriteriaFragment() {
    }

    public static RewardsCriteriaFragment newInstance() {
        RewardsCriteriaFragment rewardsFrag = new RewardsCriteriaFragment();
        return rewardsFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the working criteria from the stored one, so changes on this screen don't reach
        // Rewards until saved.
        mCriteria = new RewardsCriteria(Rewards.get(getActivity()).getCriteria());
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the two calls stay paired even
        // when the view is created again; EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);

        View root = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(root);

        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a forced refresh only when no fetch is already running. If one is
                // running and the centre progress bar is already visible, the pull spinner is
                // turned off so two loading indicators don't show at once; otherwise it keeps
                // spinning until a categories message turns it off.
                if (!RewardCategories.get().isGettingCategories()) {
                    refreshCategories();
                } else if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mEmptyListTextView = (TextView) root.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        // Visible from the start; updateProgressBar hides it once categories arrive.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Needed for onPrepareOptionsMenu to be called, which adds the Save item.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animation resource id, and 0 means no animation, so the superclass
        // handles that case.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Replays an adapter update that arrived mid-animation, so rows appear only
                    // after the transition ends.
                    mFragmentAnimating = false;
                    if (mRefreshAdapter)
                        updateAdapter();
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
        // Hides every item already in the menu so only Save shows on this screen.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
        }

        menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean reply = false;

        // Only Save is handled here; other ids return false so the event can go on to other
        // handlers.
        switch (item.getItemId()) {
            case MENU_ITEM_SAVE:
                saveCriteria();
                reply = true;
                break;
        }

        return reply;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle();

        // The answer comes back through onGotRewardCategoriesMessage or
        // onFailedToGetRewardCategoriesMessage.
        fetchCategories();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden rather than dismissed so the same dialog object can be shown again after resume;
        // onDestroyView dismisses it.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    private void fetchCategories() {
        RewardCategories.get().fetchCategories(getContext());
    }

    private void refreshCategories() {
        RewardCategories.get().refreshCategories(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRewardCategoriesMessage(RewardCategories.GotRewardCategoriesMessage event) {
        // The list is rebuilt from scratch on each categories message, so repeated messages don't
        // add duplicate rows.
        mListItems.clear();
        // With entertainment branding the list has only sort rows, including home and organization
        // distance; otherwise it has the two type switches, one row per downloaded category, and a
        // longer sort list.
        if (Branding.get(getActivity()).isUseEntertainment()) {
            // Entertainment branding: sort options only
            mListItems.add(new ListItem(LIST_ITEM_HEADER_SORT, -1, "Sort"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_DIST_HOME, "Distance from home"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_DIST_ORG, "Distance from work/school"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_NEWEST, "Newest"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_NAZ, "Name (A-Z)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_NZA, "Name (Z-A)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_PLH, "Points (low-high)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_PHL, "Points (high-low)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_OLDEST, "Oldest"));
            mListItems.add(new ListItem(LIST_ITEM_FOOTER, -1, null));

        } else {
            // Type, category and sort options
            mListItems.add(new ListItem(LIST_ITEM_HEADER_TYPE, -1, "Type"));
            mListItems.add(new ListItem(LIST_ITEM_TYPE_REWARDS, -1, "Rewards"));
            mListItems.add(new ListItem(LIST_ITEM_TYPE_DRAWINGS, -1, "Drawings"));
            mListItems.add(new ListItem(LIST_ITEM_HEADER_CATEGORY, -1, "Category"));

            // Each category row carries the model's category id, which updateCategorySelection
            // compares with mCriteria.getCategoryId().
            for (RewardCategory category : RewardCategories.get().getCategories()) {
                mListItems.add(new ListItem(LIST_ITEM_CATEGORY, category.getCategoryId(), category.getName()));
            }

            mListItems.add(new ListItem(LIST_ITEM_HEADER_SORT, -1, "Sort"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_NEWEST, "Newest"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_DIST, "Distance"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_POPULAR, "Popularity"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_NAZ, "Name (A-Z)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_NZA, "Name (Z-A)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_PLH, "Points (low-high)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_PHL, "Points (high-low)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_ILH, "Inventory (low-high)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_IHL, "Inventory (high-low)"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_EXP, "Expiration"));
            mListItems.add(new ListItem(LIST_ITEM_SORT, RewardsCriteria.RWD_SORT_OLDEST, "Oldest"));
            mListItems.add(new ListItem(LIST_ITEM_FOOTER, -1, null));
        }

        // Stops the pull spinner whether the list was loaded at first or by a pull.
        mSwipeRefreshLayout.setRefreshing(false);

        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRewardCategoriesMessage(RewardCategories.FailedToGetRewardCategoriesMessage event) {
        // Clears any loading state before the error dialog shows.
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("\uD83D\uDE15  Oops");
            dialog.setMessage("Sorry, we couldn't download the information. Please check your Internet connection and try again.");
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK closes this screen, since without categories there is nothing to choose
                    // from.
                    dismissFragment();
                }
            });
            dialog.show();
        }
    }

    /**
     * Entertainment branding shows only sort options, so the title is "Sort"; other brandings use
     * "Show".
     */
    private void setTitle() {
        if (getActivity() != null) {
            if (Branding.get(getActivity()).isUseEntertainment())
                getActivity().setTitle("Sort");
            else
                getActivity().setTitle("Show");
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While a fetch runs, the progress bar shows only when no categories are held yet, so a
        // refresh over an existing list keeps the list on screen without the centre spinner.
        if (RewardCategories.get().isGettingCategories()) {
            mEmptyListTextView.setText("");
            if (RewardCategories.get().getCategories().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            // After a fetch ends, an empty category list gets a message in place of rows; a list
            // with categories clears it.
            if (RewardCategories.get().getCategories().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                if (FAQs.get().getErrorGettingFaqs() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no options");
                }
            }
        }
    }

    private void updateAdapter() {
        // Events can arrive when the fragment isn't attached, and this check keeps those from
        // touching the view.
        if (isAdded()) {
            // During a transition the update is only marked, and onAnimationEnd runs it later.
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new CriteriaAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    // The adapter outlives the view: when onCreateView builds a new RecyclerView,
                    // it has no adapter yet, so the existing one is handed the list and attached
                    // to it again.
                    if (mRecyclerView.getAdapter() == null) {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mAdapter.setListItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * With location services enabled, shows the checking dialog and starts a location lookup whose
     * answer arrives as GotMyLocationMessage or FailedToGetMyLocationMessage; otherwise asks for
     * location permission.
     */
    private void checkLocationPermissions() {
        if (getActivity() != null) {
            if (LocationServices.servicesEnabled(getActivity())) {
                mSystemActivityDialog.showChecking(true);

                LocateMe.get(getActivity()).startLocatingMe(getActivity());
            } else {
                requestAccessToLocation();
            }
        }
    }

    private void requestAccessToLocation() {
        // Request code 0 is the case handled in onRequestPermissionsResult.
        requestPermissions(BaseFragment.LOCATION_PERMISSIONS, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // The grant results are not read; location services are checked again instead, so
                // the lookup starts only if they now report enabled.
                if (LocationServices.servicesEnabled(getActivity())) {
                    mSystemActivityDialog.showChecking(true);

                    LocateMe.get(getActivity()).startLocatingMe(getActivity());
                } else {
                    showLocationServicesTurnedOffAlert();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void showLocationServicesTurnedOffAlert() {
        // Without location services turned on we can't figure out distance, so fall back to newest.
        mCriteria.setSort(RewardsCriteria.RWD_SORT_NEWEST);
        // Redraws the list so the checkmark moves from Distance back to Newest.
        updateUI();

        mSystemActivityDialog.hide();

        // Built with the platform android.app.AlertDialog, unlike the appcompat dialogs elsewhere
        // in this class.
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setTitle("\uD83D\uDE15  Oops");
        dialog.setMessage(LocationServices.failedToGetLocationMessage(getActivity()));
        dialog.setNegativeButton(android.R.string.ok, null);

        final Intent intent = LocationServices.fixLocationServicesIntent(getActivity());
        // Settings is offered only when LocationServices supplies an intent for it; otherwise the
        // dialog has just OK.
        if (intent != null) {
            dialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(intent);
                }
            });
        }

        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMyLocationMessage(LocateMe.GotMyLocationMessage event) {
        mSystemActivityDialog.hide();

        // A location message can still leave LocateMe without coordinates; that case runs the
        // failure handler with a null event, which that handler never reads.
        if (!LocateMe.get(getActivity()).haveLatitudeAndLongitude()) {
            onFailedToGetMyLocationMessage(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMyLocationMessage(LocateMe.FailedToGetMyLocationMessage event) {
        // Without location we can't figure out distance, so fall back to newest.
        mCriteria.setSort(RewardsCriteria.RWD_SORT_NEWEST);
        // Refreshes the rows so the checkmark shows the fallback sort before the dialog opens.
        updateUI();

        if (getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("\uD83D\uDE15  Oops");
            dialog.setMessage(LocationServices.failedToGetLocationMessage(getActivity()));
            dialog.setNegativeButton(android.R.string.ok, null);
            dialog.show();
        }
    }

    private void saveCriteria() {
        // Type 3 means neither rewards nor drawings are selected
        if (mCriteria.getType() == 3) {
            if (getActivity() != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("\uD83D\uDE15  Oops");
                dialog.setMessage("Please select rewards or drawings.");
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.show();
            }
        } else {
            // Unchanged criteria are not written back, so nothing is refreshed or re-sorted and
            // the screen just closes.
            if (!Rewards.get(getActivity()).getCriteria().isEqualToRewardsCriteria(mCriteria)) {
                // Stores a new RewardsCriteria built from mCriteria rather than mCriteria itself.
                Rewards.get(getActivity()).setCriteria(new RewardsCriteria(mCriteria));

                if (!Branding.get(getActivity()).isUseEntertainment()) {
                    // With entertainment branding nothing is reloaded or re-sorted here. Otherwise
                    // the rewards are downloaded again only when the Distance sort is chosen and
                    // distance data hasn't been downloaded yet; every other change is filtered and
                    // sorted locally.
                    if (!Rewards.get(getActivity()).isDownloadedDistance() && Rewards.get(getActivity()).getCriteria().getSort() == RewardsCriteria.RWD_SORT_DIST) {
                        Rewards.get(getActivity()).refreshRewards(getActivity());
                    } else {
                        Rewards.get(getActivity()).filterAndSortRewards();
                    }
                }
            }

            // Reached both after saving and when nothing changed.
            dismissFragment();
        }
    }

    private void showProfile() {
        if (getActivity() != null) {
            // Assumes the hosting activity is a BottomNavActivity.
            BottomNavActivity bna = (BottomNavActivity) getActivity();
            if (bna != null && bna.rewardsTabSelected()) {
                BaseFragment fragment = bna.currentRewardsFragment();
                // The flag is set and the screen closed only when the rewards tab shows a
                // RewardsFragment; in any other case this method does nothing.
                if (fragment instanceof RewardsFragment) {
                    ((RewardsFragment) fragment).setGotoProfile(true);
                    dismissFragment();
                }
            }
        }
    }

    /**
     * Turns ListItem rows into views; getItemViewType chooses the holder class and
     * onBindViewHolder casts to it, so the two switches must stay in step.
     */
    private class CriteriaAdapter extends RecyclerView.Adapter<CriteriaHolder> {
        private List<ListItem> mListItems;

        private CriteriaAdapter(List<ListItem> listItems) {
            mListItems = listItems;
        }

        @Override
        public CriteriaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // REWARDS and DRAWINGS get separate view types, so a recycled switch holder always
            // carries the listener made for its own row.
            if (viewType == RECYCLER_VIEW_TYPE_HEADER) {
                return new HeaderViewHolder(inflater, parent);
            } else if (viewType == RECYCLER_VIEW_TYPE_DRAWINGS){
                return new TitleInfoSwitchViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_DRAWINGS);
            } else if (viewType == RECYCLER_VIEW_TYPE_REWARDS){
                return new TitleInfoSwitchViewHolder(inflater, parent, RECYCLER_VIEW_TYPE_REWARDS);
            } else if (viewType == RECYCLER_VIEW_TYPE_TITLE){
                return new TitleImageViewHolder(inflater, parent);
            } else {
                // Footer rows reach this branch, since getItemViewType returns LIST_ITEM_FOOTER
                // (8) for them, which matches none of the earlier checks.
                return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(CriteriaHolder holder, int position) {
            // The cast below relies on getItemViewType having given this position the matching
            // holder class.
            ListItem listItem = mListItems.get(position);
            switch (listItem.type) {
                case LIST_ITEM_CATEGORY:
                case LIST_ITEM_SORT:
                    ((TitleImageViewHolder) holder).bind(listItem);
                    break;
                case LIST_ITEM_TYPE_DRAWINGS:
                case LIST_ITEM_TYPE_REWARDS:
                    ((TitleInfoSwitchViewHolder) holder).bind(listItem);
                    break;
                case LIST_ITEM_HEADER_CATEGORY:
                case LIST_ITEM_HEADER_SORT:
                case LIST_ITEM_HEADER_TYPE:
                    ((HeaderViewHolder) holder).bind(listItem);
                    break;
                default:
                    ((FooterViewHolder) holder).bind();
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
                case LIST_ITEM_HEADER_CATEGORY:
                case LIST_ITEM_HEADER_SORT:
                case LIST_ITEM_HEADER_TYPE:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_TYPE_REWARDS:
                    return RECYCLER_VIEW_TYPE_REWARDS;
                case LIST_ITEM_TYPE_DRAWINGS:
                    return RECYCLER_VIEW_TYPE_DRAWINGS;
                case LIST_ITEM_CATEGORY:
                case LIST_ITEM_SORT:
                    return RECYCLER_VIEW_TYPE_TITLE;
                default:
                    // Covers the footer and any unknown row type.
                    return LIST_ITEM_FOOTER;
            }
        }

        /**
         * Lets updateAdapter hand over the fragment's list before notifying or attaching.
         */
        void setListItems(List<ListItem> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base holder that inflates the given layout and makes the whole row its own click target;
     * onClick does nothing unless a subclass overrides it.
     */
    private abstract class CriteriaHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CriteriaHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));

            // setOnClickListener also makes the row clickable, which is why some subclasses turn
            // clickability off again afterwards.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class HeaderViewHolder extends CriteriaHolder {
        private ListItem mListItem;
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            // Turns off the clickability the base constructor switched on, so headers don't
            // respond to taps.
            itemView.setClickable(false);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        /**
         * Null items are ignored and the row keeps its old text.
         */
        private void bind(ListItem listItem) {
            if (listItem != null) {
                mListItem = listItem;

                mTitleTextView.setText(mListItem.name);
            }
        }
    }

    private class FooterViewHolder extends CriteriaHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            // The footer has nothing to bind and no tap behaviour.
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    /**
     * Row with a title and a switch that toggles rewards or drawings. The criteria type holds both
     * switches at once: 0 both on, 1 rewards only, 2 drawings only, 3 neither.
     */
    private class TitleInfoSwitchViewHolder extends CriteriaHolder {
        private ListItem mListItem;
        private TextView mTitleTextView;
        private ImageButton mImageButton;
        private Switch mSwitch;

        Switch getSwitch() {
            return mSwitch;
        }

        private TitleInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent, int type) {
            super(inflater, parent, R.layout.list_item_title_info_switch);

            mTitleTextView = (TextView) itemView.findViewById((R.id.list_item_title_info_switch_textview));
            mImageButton = (ImageButton) itemView.findViewById(R.id.list_item_title_info_switch_imageButton);
            mSwitch = (Switch) itemView.findViewById(R.id.list_item_title_info_switch_switch);

            // The info button isn't used on this screen.
            mImageButton.setVisibility(View.GONE);
            mTitleTextView.setClickable(false);
            mSwitch.setClickable(true);
            // Criteria types: 0 = both, 1 = rewards, 2 = drawings, 3 = none
            switch (type) {
                case RECYCLER_VIEW_TYPE_REWARDS:
                    // Rewards switch: from type 2, turning it on gives 0 and from 1 or 3 gives 1;
                    // turning it off from 0 gives 2, and from 1 or 3 gives 3.
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                if (mCriteria.getType() == 2 || mCriteria.getType() == 0)
                                    mCriteria.setType(0);
                                else
                                    mCriteria.setType(1);
                            } else {
                                if (mCriteria.getType() == 0 || mCriteria.getType() == 2)
                                    mCriteria.setType(2);
                                else
                                    mCriteria.setType(3);
                            }
                        }
                    });
                    break;
                case RECYCLER_VIEW_TYPE_DRAWINGS:
                    // Drawings switch: from type 1, turning it on gives 0 and from 2 or 3 gives 2;
                    // turning it off from 0 gives 1, and from 2 or 3 gives 3.
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                if (mCriteria.getType() == 1 || mCriteria.getType() == 0)
                                    mCriteria.setType(0);
                                else
                                    mCriteria.setType(2);
                            } else {
                                if (mCriteria.getType() == 0 || mCriteria.getType() == 1)
                                    mCriteria.setType(1);
                                else
                                    mCriteria.setType(3);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        /**
         * setChecked here can fire the listener above when the state changes, but the state shown
         * is read from mCriteria, so the listener works out the type it already has; for example
         * type 1 unchecks drawings and keeps 1.
         */
        private void bind(ListItem listItem) {
            if (listItem != null) {
                mListItem = listItem;

                mTitleTextView.setText(mListItem.name);

                switch (mListItem.type) {
                    case LIST_ITEM_TYPE_REWARDS:
                        mSwitch.setChecked(mCriteria.getType() == 0 || mCriteria.getType() == 1);
                        break;
                    case LIST_ITEM_TYPE_DRAWINGS:
                        mSwitch.setChecked(mCriteria.getType() == 0 || mCriteria.getType() == 2);
                        break;
                }

            }
        }
    }

    /**
     * Row with a title and a checkmark, used for both category and sort choices; the checkmark
     * shows when the row's id equals the matching field of mCriteria.
     */
    private class TitleImageViewHolder extends CriteriaHolder {
        private ListItem mListItem;
        private ImageView mCheckImageView;
        private TextView mTitleTextView;

        ImageView getCheckImageView() {
            return mCheckImageView;
        }

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mCheckImageView = (ImageView) itemView.findViewById(R.id.image_imageview);

            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // Tints the checkmark with the primary colour; it starts hidden until a bind or click
            // shows it.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(ListItem listItem) {
            // The tag lets onClick find this row's ListItem when it walks the visible children; a
            // null item still clears any old tag.
            itemView.setTag(listItem);

            if (listItem != null) {
                mListItem = listItem;

                mTitleTextView.setText(mListItem.name);

                switch (mListItem.type) {
                    case LIST_ITEM_CATEGORY:
                        updateCategorySelection();
                        break;
                    case LIST_ITEM_SORT:
                        updateSortSelection();
                        break;
                }
            }
        }

        /**
         * Applies the tapped choice to mCriteria, then refreshes the checkmarks on visible rows
         * only; off-screen rows pick up the new state when bind runs for them.
         */
        @Override
        public void onClick(View view) {
            if (mListItem != null) {
                switch (mListItem.type) {
                    case LIST_ITEM_CATEGORY:
                        // Choosing a category replaces the previous one, so at most one category
                        // row shows a checkmark.
                        mCriteria.setCategoryId(mListItem.id);
                        break;
                    case LIST_ITEM_SORT:
                        switch (mListItem.id) {
                            case RewardsCriteria.RWD_SORT_DIST: {
                                // Distance sort needs the current location
                                mCriteria.setSort(mListItem.id);
                                // The sort is set before the lookup, and both failure paths set it
                                // back to Newest.
                                checkLocationPermissions();
                            }
                            break;
                            case RewardsCriteria.RWD_SORT_DIST_HOME: {
                                // Distance from home needs a home address in the profile
                                if (User.get(getActivity()).validHomeLocation()) {
                                    // The home sort is accepted only when the profile has a valid
                                    // home location; otherwise the sort stays as it was and a
                                    // dialog offers the profile.
                                    mCriteria.setSort(mListItem.id);
                                } else {
                                    if (getActivity() != null) {
                                        // Built on first use and shown again on later taps.
                                        if (mErrorSelectingSortDistanceHomeDialog == null) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                            dialog.setTitle("Enter Home");
                                            dialog.setMessage("To see which rewards are closest to your home, please enter your home address in your profile.");
                                            dialog.setNegativeButton(android.R.string.cancel, null);
                                            dialog.setPositiveButton("Profile", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    showProfile();
                                                }
                                            });
                                            mErrorSelectingSortDistanceHomeDialog = dialog.create();
                                        }

                                        mErrorSelectingSortDistanceHomeDialog.show();
                                    }
                                }
                            }
                            break;
                            case RewardsCriteria.RWD_SORT_DIST_ORG: {
                                // Distance from work/school needs an organization in the profile
                                if (User.get(getActivity()).validOrgLocation()) {
                                    // Same rule as the home sort, using the profile's organization
                                    // location.
                                    mCriteria.setSort(mListItem.id);
                                } else {
                                    if (getActivity() != null) {
                                        if (mErrorSelectingSortDistanceOrgDialog == null) {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                            dialog.setTitle("Enter Organization");
                                            dialog.setMessage("To see which rewards are closest to your work or school, please enter your organization in your profile.");
                                            dialog.setNegativeButton(android.R.string.cancel, null);
                                            dialog.setPositiveButton("Profile", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    showProfile();
                                                }
                                            });
                                            mErrorSelectingSortDistanceOrgDialog = dialog.create();
                                        }

                                        mErrorSelectingSortDistanceOrgDialog.show();
                                    }
                                }
                            }
                            break;
                            default:
                                mCriteria.setSort(mListItem.id);
                                break;
                        }
                        break;
                }

                // Runs even when a distance choice was refused, in which case the checkmarks show
                // the unchanged sort.
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    View view1 = mRecyclerView.getChildAt(i);
                    Object object = view1.getTag();
                    if (object instanceof ListItem) {
                        ListItem listItem = (ListItem) object;
                        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(view1);
                        // Other holders also carry a ListItem tag only when they are of this
                        // class, so the check skips headers, switches and the footer.
                        if (viewHolder instanceof TitleImageViewHolder) {
                            TitleImageViewHolder titleImageViewHolder = (TitleImageViewHolder) viewHolder;
                            switch (listItem.type) {
                                case LIST_ITEM_CATEGORY:
                                    titleImageViewHolder.updateCategorySelection();
                                    break;
                                case LIST_ITEM_SORT:
                                    titleImageViewHolder.updateSortSelection();
                                    break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Shows the checkmark only when this row's id equals the selected category id.
         */
        void updateCategorySelection() {
            if (mListItem != null) {
                if (mListItem.id == mCriteria.getCategoryId())
                    mCheckImageView.setVisibility(View.VISIBLE);
                else
                    mCheckImageView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Shows the checkmark only when this row's id equals the selected sort constant.
         */
        void updateSortSelection() {
            if (mListItem != null) {
                if (mListItem.id == mCriteria.getSort())
                    mCheckImageView.setVisibility(View.VISIBLE);
                else
                    mCheckImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the container type constant declared at the top of the class.
     */
    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    /**
     * Returns this class's tag string.
     */
    @Override
    public String getTAG() {
        return TAG;
    }

}
