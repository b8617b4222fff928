/*
 * Shows the user's points as a five-row list: a header, then awarded, redeemed and balance rows,
 * then a footer. Tapping a row opens a detail screen or a redeem prompt. On resume it shows a
 * loading dialog and asks the User singleton for the balance. The result comes back as an EventBus
 * message on the main thread, which rebuilds mListItems and pushes them into the adapter;
 * pull-to-refresh takes the same message path. Adapter creation is held off while the fragment's
 * enter animation runs, and is finished in the animation's end callback.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PointsRedemptionsFragment extends BaseFragment {

    private final static String TAG = "QM_PointsRedemptionsFr";



    /**
     * Argument keys, read once in onCreate. Each flag makes the first qualifying onResume open the
     * matching sub-screen straight away.
     */
    private static final String ARGUMENT_GOTO_REWARDS_REDEEMED = "go_to_rewards_redeemed";
    private static final String ARGUMENT_GOTO_POINTS_AWARDED = "go_to_points_awarded";
    /**
     * View types 6–10 are kept apart from the list-item codes 1–5. getItemViewType maps each item
     * code to its view type and onCreateViewHolder maps it back; any unknown code falls to the
     * footer in both.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 6;
    private static final int RECYCLER_VIEW_TYPE_POINTS_AWARDED = 7;
    private static final int RECYCLER_VIEW_TYPE_POINTS_REDEEMED = 8;
    private static final int RECYCLER_VIEW_TYPE_BALANCE = 9;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 10;
    /**
     * Codes stored in mListItems, in display order, by updateSectionsAndTitle.
     */
    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_POINTS_AWARDED = 2;
    private static final int LIST_ITEM_POINTS_REDEEMED = 3;
    private static final int LIST_ITEM_BALANCE = 4;
    private static final int LIST_ITEM_FOOTER = 5;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private PointsRedemptionsAdapter mAdapter;
    /**
     * One cached holder per row kind. onCreateViewHolder returns the same instance on every later
     * call, and onDestroyView drops all of them so a new view gets fresh holders.
     */
    private HeaderViewHolder mHeaderView;
    private TitleDetailViewHolder mAwardedView;
    private TitleDetailViewHolder mRedeemedView;
    private TitleDetailViewHolder mBalanceView;
    private FooterViewHolder mFooterView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Row model shared with the adapter. The adapter stores this same list reference, so clearing
     * and refilling it changes what the adapter reports even before notifyDataSetChanged.
     */
    private List<Integer> mListItems;
    /**
     * Built on first use and reused on later balance taps.
     */
    private AlertDialog mPointsBalanceDialog;
    /**
     * Set when updateAdapter wanted to create the adapter during an animation; onAnimationEnd
     * checks it to run that deferred call.
     */
    private boolean mRefreshAdapter;
    /**
     * True between onAnimationStart and onAnimationEnd of the fragment transition.
     */
    private boolean mFragmentAnimating;
    // - Check the fragment arguments
    private boolean mGotoRewardsRedeemed;
    private boolean mGotoPointsAwarded;

    // + Class creator
    public static PointsRedemptionsFragment newInstance(boolean gotoRewardsRedeemed, boolean gotoPointsAwarded) {

        PointsRedemptionsFragment pointsRedemptionsFragment = null;
        // The flags travel in the arguments Bundle, so onCreate can read them back when the system
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED, gotoRewardsRedeemed);
        args.putBoolean(ARGUMENT_GOTO_POINTS_AWARDED, gotoPointsAwarded);

        pointsRedemptionsFragment = new PointsRedemptionsFragment();
        pointsRedemptionsFragment.setArguments(args);
        return pointsRedemptionsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the fragment arguments
        Bundle extras = getArguments();
        // Without arguments both flags stay false and onResume opens no sub-screen.
        if(extras != null) {
            mGotoRewardsRedeemed = extras.getBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED);
            mGotoPointsAwarded = extras.getBoolean(ARGUMENT_GOTO_POINTS_AWARDED);
        }

        // Created here rather than in onCreateView, so the list, and the adapter that shares it,
        // outlive view recreation.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with unregister in onDestroyView, so the subscribers, which touch views, only get
        // events while this view exists.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull starts a refresh only when no balance request is in flight. Otherwise, if
                // the list's progress bar is showing, the swipe spinner stops at once. If the bar
                // is hidden, the spinner keeps turning until a points message stops it.
                if (!User.get(getActivity()).isGettingPointsBalance()) {

                    refreshPointsBalance();

                } else if ((mRecyclerProgressBar != null) &&
                        (mRecyclerProgressBar.getVisibility() == View.VISIBLE)) {

                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Stays visible until updateProgressBar runs from onResume or from a points message.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // An animation resource of 0 means no animation. The default path is taken and
        // mFragmentAnimating never becomes true, so updateAdapter is not deferred.
        if (nextAnim > 0) {

            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {

                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                    // The flag is cleared before updateAdapter runs; while it is true,
                    // updateAdapter would only defer again.
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

            });

            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();

        // All resume work depends on updateTripsFragment() returning true. If both flags are set,
        // the awarded screen wins. Each show method clears its own flag, so the sub-screen is
        // opened only once.
        if (updateTripsFragment()) {

            if (mGotoPointsAwarded) {

                showPointsAwarded();

            } else if (mGotoRewardsRedeemed) {

                showPointsRedeemed();
            }

            // fetchPoints shows the loading dialog. The rows are then built from whatever balance
            // User already holds, and rebuilt when the fetch's message arrives.
            fetchPoints();
            setTitle();
            updateSectionsAndTitle();
            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden rather than dismissed, so the same dialog can be shown on a later resume; it is
        // dismissed in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mHeaderView = null;
        mAwardedView = null;
        mRedeemedView = null;
        mBalanceView = null;
        mFooterView = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchPoints() {

        mSystemActivityDialog.showLoading(false);
        // Completion arrives as GotPointsBalanceMessage or FailedToGetPointsBalanceMessage on
        // EventBus.
        User.get(getActivity()).fetchPointsBalance(getActivity());
    }

    private void refreshPointsBalance() {

        // Used by pull-to-refresh; unlike fetchPoints, it shows no loading dialog.
        User.get(getActivity()).refreshPoints(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPointsBalanceMessage(User.GotPointsBalanceMessage gotPointsBalanceMessage) {

        // Stops both the swipe spinner and the loading dialog, whichever path started the request,
        // then rebuilds the rows from the new data.
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        updateSectionsAndTitle();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetPointsBalanceMessage(User.FailedToGetPointsBalanceMessage failedToGetPointsBalanceMessage) {

        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        // On failure, both indicators stop and an alert is shown whose OK calls dismissFragment,
        // closing this screen.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder (getActivity());
        alertDialogBuilder.setTitle("\uD83D\uDE15  Oops");
        alertDialogBuilder.setMessage("Sorry, we couldn't check your points.  Please check your Internet connection and try again.");
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInt, int id) {

                dismissFragment();

            }
        });
        alertDialogBuilder.show();
    }

    private void updateSectionsAndTitle() {

        mListItems.clear();

        // Rows appear only once the balance has a non-null updated date; until then the list stays
        // empty and updateAdapter leaves the RecyclerView untouched. The fixed order puts awarded,
        // redeemed and balance at positions 1, 2 and 3, which TitleDetailViewHolder's bind and
        // onClick depend on.
        if (User.get(getActivity()).getPointsBalancedUpdatedDate() != null) {

            mListItems.add(LIST_ITEM_HEADER);
            mListItems.add(LIST_ITEM_POINTS_AWARDED);
            mListItems.add(LIST_ITEM_POINTS_REDEEMED);
            mListItems.add(LIST_ITEM_BALANCE);
            mListItems.add(LIST_ITEM_FOOTER);
        }
    }

    private void setTitle() {

        // Same guard as onResume. The title is set only while the fragment is attached to an
        // activity.
        if (updateTripsFragment()) {

            if (getActivity() != null) {

                getActivity().setTitle("Points & Redemptions");
            }
        }
    }

    private void updateUI() {

        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {

        // The bar follows User.isGettingProfile(). The empty-list text is cleared in both
        // branches.
        if (User.get(getActivity()).isGettingProfile()) {

            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);

        } else {

            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void updateAdapter() {

        // Does nothing when detached or when there are no rows. The first call with rows creates
        // and attaches the adapter, unless an animation is running, in which case it sets
        // mRefreshAdapter so onAnimationEnd retries. Later calls hand the adapter the list again
        // and refresh it.
        if (isAdded()) {

            if (mListItems != null) {
                if (mListItems.size() > 0) {

                    if (mAdapter == null) {

                        if (!mFragmentAnimating) {

                            mAdapter = new PointsRedemptionsAdapter(mListItems);
                            mRecyclerView.setAdapter(mAdapter);

                        } else {

                            mRefreshAdapter = true;
                        }

                    } else {

                        mAdapter.setListItems(mListItems);

                        // After view recreation the new RecyclerView has no adapter, so the
                        // retained one is reattached rather than notified.
                        if (mRecyclerView.getAdapter() == null) {

                            mRecyclerView.setAdapter(mAdapter);

                        } else {

                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private void showPointsAwarded() {

        // Cleared before navigating, so a later onResume does not open this screen again.
        mGotoPointsAwarded = false;

        PointsAwardedFragment pointsAwardedFragment = PointsAwardedFragment.newInstance();
        showFragment(pointsAwardedFragment, false);
    }

    private void showPointsRedeemed() {

        // Cleared for the same reason as in showPointsAwarded.
        mGotoRewardsRedeemed = false;

        PointsRedeemedFragment pointsRedeemedFragment = PointsRedeemedFragment.newInstance();
        showFragment(pointsRedeemedFragment, false);
    }

    private void showPointsBalanceDialog() {

        if (mPointsBalanceDialog == null) {

            AlertDialog.Builder pointsBalanceDialogBuilder = new AlertDialog.Builder(getActivity());
            pointsBalanceDialogBuilder.setTitle("Your Points");
            pointsBalanceDialogBuilder.setMessage("Redeem your points and treat yourself to a reward today!");
            pointsBalanceDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            pointsBalanceDialogBuilder.setPositiveButton("Redeem!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInt, int id) {

                    // Leaves this flow for the rewards tab.
                    showRewards();
                }
            });

            mPointsBalanceDialog = pointsBalanceDialogBuilder.create();
        }

        mPointsBalanceDialog.show();
    }

    private void showRewards() {

        // The cast needs the host activity to be a BottomNavActivity. With a null activity the
        // back stack is still cleared, but no tab change happens.
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();

        clearBackStack();
        RewardsFragment rewardsFragment = RewardsFragment.newInstance(false, -1, -1);
        if (bottomNavActivity != null) {

            bottomNavActivity.changeBottomNavFragment(rewardsFragment);
        }
    }


    /**
     * Adapter over list-item codes. Each code picks a view type and a cached holder, and that
     * holder's bind fills in the row's values.
     */
    private class PointsRedemptionsAdapter extends RecyclerView.Adapter<PointsRedemptionsViewHolder> {

        List<Integer> mListItems;

        private PointsRedemptionsAdapter(List<Integer> listItems) {

            mListItems = listItems;
        }

        @Override
        public PointsRedemptionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_HEADER:

                    // Creating each kind once works because updateSectionsAndTitle adds exactly
                    // one row of each kind.
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER);
                    }

                    return mHeaderView;

                case RECYCLER_VIEW_TYPE_POINTS_AWARDED:

                    if (mAwardedView == null) {
                        mAwardedView = new TitleDetailViewHolder(layoutInflater, parent, LIST_ITEM_POINTS_AWARDED);
                    }

                    return mAwardedView;

                case RECYCLER_VIEW_TYPE_POINTS_REDEEMED:

                    if (mRedeemedView == null) {
                        mRedeemedView = new TitleDetailViewHolder(layoutInflater, parent, LIST_ITEM_POINTS_REDEEMED);
                    }

                    return mRedeemedView;

                case RECYCLER_VIEW_TYPE_BALANCE:

                    if (mBalanceView == null) {
                        mBalanceView = new TitleDetailViewHolder(layoutInflater, parent, LIST_ITEM_BALANCE);
                    }

                    return mBalanceView;

                default:

                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }

                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(PointsRedemptionsViewHolder holder, int position) {

            // Binding goes through the cached field for the row kind, not the holder passed in;
            // they are the same object, since onCreateViewHolder returned that field.
            int listItem = mListItems.get(position);

            switch (listItem) {

                case LIST_ITEM_HEADER:

                    mHeaderView.bind(listItem);
                    break;

                case LIST_ITEM_POINTS_AWARDED:

                    // The position is passed so the holder can choose which value to show and tag
                    // the row for clicks.
                    mAwardedView.bind(listItem, position);
                    break;

                case LIST_ITEM_POINTS_REDEEMED:

                    mRedeemedView.bind(listItem, position);
                    break;

                case LIST_ITEM_BALANCE:

                    mBalanceView.bind(listItem, position);
                    break;

                default:

                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {

            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {

            int listItem = mListItems.get(position);

            switch (listItem) {

                case LIST_ITEM_HEADER:

                    return RECYCLER_VIEW_TYPE_HEADER;

                case LIST_ITEM_POINTS_AWARDED:

                    return RECYCLER_VIEW_TYPE_POINTS_AWARDED;

                case LIST_ITEM_POINTS_REDEEMED:

                    return RECYCLER_VIEW_TYPE_POINTS_REDEEMED;

                case LIST_ITEM_BALANCE:

                    return RECYCLER_VIEW_TYPE_BALANCE;

                default:

                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Stores the given reference. The fragment passes its own mListItems, so this is the same
         * list the adapter already held.
         */
        public void setListItems(List<Integer> listItems) {

            mListItems = listItems;
        }
    }

    /**
     * Base holder. It inflates the given layout and routes item clicks to onClick, which does
     * nothing here; subclasses override onClick or turn clicking off.
     */
    abstract private class PointsRedemptionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PointsRedemptionsViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int layout) {

            super(layoutInflater.inflate(layout, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {

            // Tags the row with its list-item code. TitleDetailViewHolder then replaces this tag
            // with the position.
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class HeaderViewHolder extends PointsRedemptionsViewHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int title) {

            super(layoutInflater, parent, R.layout.list_item_header);

            // The base constructor's setOnClickListener made the view clickable; this turns it
            // back off, so the header ignores taps.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);

            // The title parameter is not read; the header text is always the same.
            mTitleTextView.setText("Points");
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    private class TitleDetailViewHolder extends PointsRedemptionsViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mDetailTextView;

        private TitleDetailViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int title) {

            super(layoutInflater, parent, R.layout.list_item_title_detail);

            // This is the same listener the base constructor already set.
            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mDetailTextView = itemView.findViewById(R.id.detail_textview);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            // Rows are white by default; the balance case below switches to light yellow.
            mConstraintLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

            // The row kind passed by onCreateViewHolder picks the label. Any other value leaves
            // the title text from the layout.
            switch (title) {

                case LIST_ITEM_POINTS_AWARDED:

                    mTitleTextView.setText("Awarded");
                    break;

                case LIST_ITEM_POINTS_REDEEMED:

                    mTitleTextView.setText("Redeemed");
                    break;

                case LIST_ITEM_BALANCE:

                    mConstraintLayout.setBackgroundColor(getResources().getColor(R.color.colorYellowLight));
                    mTitleTextView.setText("Balance");
                    break;
            }
        }

        private void bind(int listItem, int position) {

            super.bind(listItem);

            // Replaces the item-code tag with the position, which onClick reads as its index. For
            // example, the balance row at position 3 shows getPointsBalance() and keeps 3 as its
            // tag.
            itemView.setTag(position);

            if (position == 1) {

                mDetailTextView.setText(Format.get().points(User.get(getActivity()).getPointsAwarded()));
                // Values above 0 use the primary color; zero or less uses light gray. The same
                // rule is applied to each of the three rows.
                mDetailTextView.setTextColor(User.get(getActivity()).getPointsAwarded() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));

            } else if (position == 2) {

                mDetailTextView.setText(Format.get().points(User.get(getActivity()).getPointsRedeemed()));
                mDetailTextView.setTextColor(User.get(getActivity()).getPointsRedeemed() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));

            } else if (position == 3) {

                mDetailTextView.setText(Format.get().points(User.get(getActivity()).getPointsBalance()));
                mDetailTextView.setTextColor(User.get(getActivity()).getPointsBalance() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));
            }
        }

        @Override
        public void onClick(View v) {

            // Unboxes the Integer position tag set in bind.
            int infoIndex = (int) v.getTag();

            // A tap opens something only when that row's value is above 0; a zero row ignores the
            // tap. For example, a balance of 0 at index 3 shows no dialog.
            if (infoIndex == 1) {

                if (User.get(getActivity()).getPointsAwarded() > 0) {

                    showPointsAwarded();
                }

            } else if (infoIndex == 2) {

                if (User.get(getActivity()).getPointsRedeemed() > 0) {

                    showPointsRedeemed();
                }

            } else if (infoIndex == 3) {

                if (User.get(getActivity()).getPointsBalance() > 0) {

                    showPointsBalanceDialog();
                }
            }
        }
    }

    private class FooterViewHolder extends PointsRedemptionsViewHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {

            super(layoutInflater, parent, R.layout.list_item_footer);

            // Same as the header: clicking is turned off after the base constructor enabled it, so
            // the footer ignores taps.
            itemView.setClickable(false);
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }
}
