/*
 * A full-screen list lets the user tick the weekdays they commute and passes the choice back to
 * the screen underneath. The starting days arrive as fragment arguments and are copied into one
 * mutable list in onCreate. Each row tap adds or removes its day from that list and flips the
 * row's checkmark. Save hands the list to a ProfileFragment or RidesCriteriaFragment found in the
 * overlay container, but only after at least one tap, and then dismisses. While shown, the screen
 * hides the host's menu items behind its own Save item and restores them when its view is
 * destroyed.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;

import java.util.ArrayList;
import java.util.List;

public class CommuteDaysFragment extends BaseFragment {

    private static final String TAG = "QM_CommuteDaysFragment";
    /**
     * Returned by getFragmentContainerType for the base class to read.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    private final static String ARGUMENT_SELECTED_COMMUTE_DAYS = "selected_commute_days";

    /**
     * Only the title type is tested in onCreateViewHolder, so any other value, including the
     * footer's 4, gets a footer holder.
     */
    private final static int RECYCLER_VIEW_TYPE_TITLE = 1;
    private final static int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Id of the Save item added in onPrepareOptionsMenu and matched again in
     * onOptionsItemSelected.
     */
    private static final int MENU_ITEM_SAVE = 2001;

    private RecyclerView mRecyclerView;
    private CommuteDayAdapter mAdapter;
    /**
     * Holds day numbers 0 to 6, matching the adapter positions passed to bind. Newly ticked days
     * are appended, so the order is tap order, not weekday order. This same list object is handed
     * to the receiving fragment on save.
     */
    private List<Integer> mSelectedCommuteDays;
    /**
     * Set by any tap, even one that is later undone, so ticking and unticking a day still counts
     * as a change when saving.
     */
    private boolean mChangedCommuteDays;

    //menu items that were present before this fragment; they are hidden while it is shown and restored (set to visible=true) after destroying this screen
    private List<MenuItem> mInitialMenuItems;
    /**
     * True between the start and end of the enter or exit animation; updateAdapter checks it
     * before attaching the adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Marks an adapter update requested mid-animation, to be replayed when the animation ends.
     */
    private boolean mRefreshAdapter;

    /**
     * A null or empty list stores no argument, and onCreate then falls back to an empty list. The
     * days are copied into an ArrayList so the Bundle gets a Serializable value.
     */
    public static CommuteDaysFragment newInstance(List<Integer> commuteDays) {
        Bundle args = new Bundle();
        if (commuteDays != null && commuteDays.size() > 0) {
            args.putSerializable(ARGUMENT_SELECTED_COMMUTE_DAYS, new ArrayList<>(commuteDays));
        }

        CommuteDaysFragment fragment = new CommuteDaysFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGUMENT_SELECTED_COMMUTE_DAYS)) {
            // Raw cast: newInstance only ever stores an ArrayList under this key.
            mSelectedCommuteDays = (ArrayList) args.getSerializable(ARGUMENT_SELECTED_COMMUTE_DAYS);
        }

        if (mSelectedCommuteDays == null) {
            mSelectedCommuteDays = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe_container);
        // The list is fixed, so pull-to-refresh has nothing to reload.
        swipeRefreshLayout.setEnabled(false);  //disable swipe

        ProgressBar progressBar = v.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // Without this, onPrepareOptionsMenu would not run and the Save item would never appear.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, so there is nothing to attach the deferring
        // listener to.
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
                    // Applies the adapter update that updateAdapter postponed while the animation
                    // ran.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each item already in the menu is recorded and hidden so only Save is visible.
        // onDestroyView later uses this list to show the items again.
        if (menu.size() > 0) {
            mInitialMenuItems = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                mInitialMenuItems.add(menuItem);
                menuItem.setVisible(false);
            }
        }

        MenuItem menuSubmit = menu.add(Menu.NONE, MENU_ITEM_SAVE, Menu.NONE, "Save");
        menuSubmit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean fired = false;

        // Only Save is handled. Any other item returns false so other handlers can still process
        // it.
        switch (menuItem.getItemId()) {
            case MENU_ITEM_SAVE:
                fired = true;
                saveCommuteDays();
                break;
        }

        return fired;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle();
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Shows and re-enables every item hidden in onPrepareOptionsMenu.
        if (mInitialMenuItems != null && mInitialMenuItems.size() > 0) {
            for (MenuItem initialMenuItem : mInitialMenuItems) {
                initialMenuItem.setVisible(true);
                initialMenuItem.setEnabled(true);
            }
        }
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Days You Commute");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        if (isAdded()) {

            // Attaching the adapter during a fragment animation is postponed; the listener in
            // onCreateAnimation calls back here when it ends.
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new CommuteDayAdapter();
                }

                // Setting the adapter again rebinds all eight rows, so checkmarks are redrawn from
                // mSelectedCommuteDays.
                mRecyclerView.setAdapter(mAdapter);

            } else {
                //refresh once the fragment animation ends
                mRefreshAdapter = true;
            }
        }
    }

    private void saveCommuteDays() {
        if (mChangedCommuteDays && getActivity() != null) {

            // A null result fails both instanceof checks, so the days are dropped quietly but the
            // screen still closes.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);

            if (fragment instanceof ProfileFragment) {
                ((ProfileFragment)fragment).changedCommuteDays(mSelectedCommuteDays);

            } else if (fragment instanceof RidesCriteriaFragment) {
                ((RidesCriteriaFragment)fragment).changedCommuteDays(mSelectedCommuteDays);
            }
        }

        // Runs whether or not anything changed, so Save with no taps just closes the screen.
        dismissFragment();
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Every row gets the click listener, but the default onClick does nothing. Only
     * TitleImageViewHolder overrides it.
     */
    private abstract class CommuteDayHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

        private CommuteDayHolder(LayoutInflater inflater, ViewGroup parent, int layoutResID) {
            super(inflater.inflate(layoutResID, parent, false) );

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NOTE that the subclass controls this functionality.
        }
    }

    private class TitleImageViewHolder extends CommuteDayHolder {

        private TextView mTitleTextView;
        private ImageView mCheckImageView;
        private Integer mCommuteDay;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mCheckImageView = itemView.findViewById(R.id.image_imageview);

            // The checkmark is tinted with the primary colour and starts hidden until bind decides
            // whether to show it.
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(Integer commuteDay) {
            if (commuteDay != null) {
                mCommuteDay = commuteDay;

                    // The row label is the day name Calendar gives for this position number.
                    mTitleTextView.setText(Calendar.get().dayOfWeek(mCommuteDay.intValue()));

                    // Linear search by value. For example, position 2 with selected [4, 2] matches
                    // the second entry, so the check is shown. intValue is compared because
                    // Integer objects are not compared by identity.
                    boolean found = false;
                    for (Integer day : mSelectedCommuteDays) {
                        if (commuteDay.intValue() == day.intValue()) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        mCheckImageView.setVisibility(View.VISIBLE);

                    } else {
                        mCheckImageView.setVisibility(View.INVISIBLE);
                    }

            }
        }

        @Override
        public void onClick(View view) {
            // The checkmark's visibility is the row's selection state. A visible mark means the
            // day is in the list and the tap deselects it.
            if (mCheckImageView.getVisibility() == View.VISIBLE) {
                int remIndex = -1;
                for (int i = 0; i < mSelectedCommuteDays.size(); i++) {
                    if (mSelectedCommuteDays.get(i).intValue() == mCommuteDay.intValue()) {
                        remIndex = i;
                        break;
                    }
                }

                if (remIndex >= 0) {
                    // remIndex is an int, so List.remove(int) removes by position. Passing the
                    // Integer day instead would call the remove-by-value overload.
                    mSelectedCommuteDays.remove(remIndex);
                }

                mCheckImageView.setVisibility(View.INVISIBLE);

                mChangedCommuteDays = true;

            } else {
                // Appends the day to the end of the shared list. Deselection removes only the
                // first match.
                mSelectedCommuteDays.add(mCommuteDay);
                mCheckImageView.setVisibility(View.VISIBLE);

                mChangedCommuteDays = true;
            }
        }
    }

    private class FooterViewHolder extends CommuteDayHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            // The footer only pads the end of the list and should not react to taps.
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    private class CommuteDayAdapter extends RecyclerView.Adapter<CommuteDayHolder> {

        @Override
        public CommuteDayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Any view type other than the title type falls back to a footer holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleImageViewHolder(inflater, parent);

                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(CommuteDayHolder holder, int position) {
            // Positions 0 to 6 are the seven days and are boxed into the day number; position 7 is
            // the footer. This threshold must match getItemViewType, or the casts here fail.
            if (position < 7) {
                ((TitleImageViewHolder)holder).bind(position);

            } else {
                ((FooterViewHolder)holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // Seven day rows plus one footer.
            return 8;
        }

        @Override
        public int getItemViewType(int position) {
            // Same split as onBindViewHolder: positions below 7 are day rows, position 7 is the
            // footer.
            if (position < 7) {
                return RECYCLER_VIEW_TYPE_TITLE;

            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }
}
