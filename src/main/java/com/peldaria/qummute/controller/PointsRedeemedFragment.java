/*
 * Shows the user's redeemed rewards in a RecyclerView and opens a detail dialog for a tapped row.
 * The data lives in the object returned by Redemptions.get(). The fragment asks that object to
 * fetch or refresh, then reacts to EventBus messages on the main thread by updating the progress
 * bar, the empty-list text and the adapter. Adapter updates that arrive during a fragment
 * transition animation are held back through mFragmentAnimating and mRefreshAdapter, and applied
 * when the animation ends. A tapped valid row is stored in mSelectedRedemption; its details are
 * fetched first when getUpdatedDate() is null, and showRedemptionDetails then builds a tab-aligned
 * label/value dialog from it.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Redemption;
import com.peldaria.qummute.model.Redemptions;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PointsRedeemedFragment extends BaseFragment {
    private static final String TAG = "QM_PointsRedeemedFrag";

    /**
     * View types returned by getItemViewType: one title row per redemption plus a single trailing
     * footer row.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    private SystemActivityDialog mSystemActivityDialog;

    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RedemptionsAdapter mAdapter;
    private ProgressBar mRecyclerProgressBar;
    /**
     * True from the start to the end of a transition animation created in onCreateAnimation; while
     * it is true, updateAdapter only sets mRefreshAdapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Records that an adapter update was skipped during an animation, so onAnimationEnd can run
     * updateAdapter once the animation finishes.
     */
    private boolean mRefreshAdapter;

    /**
     * Built on the first detail-fetch failure and reused for later failures instead of building a
     * new dialog each time.
     */
    private AlertDialog mErrorGettingRedemptionDialog;

    /**
     * Row the user last tapped. The row's onClick sets it, and showRedemptionDetails reads it,
     * either directly or after onGotRedemptionMessage reports that the fetch finished.
     */
    private Redemption mSelectedRedemption;

    public static PointsRedeemedFragment newInstance() {
        return new PointsRedeemedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so each view lifetime has one
        // registration; EventBus rejects a second registration of the same subscriber.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemHorizontalLine dividerItemDecoration = new DividerItemHorizontalLine(
                mRecyclerView.getContext(),
                1);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a refresh only when no fetch is running. If a fetch is running and the
                // progress bar already shows it, the swipe spinner stops at once so only one
                // indicator is visible. Otherwise the spinner keeps turning until a got or failed
                // list message resets it.
                if (!Redemptions.get().isGettingRedemptions()) {
                    refreshRedemptions();
                } else {
                    if (mRecyclerProgressBar != null) {
                        if (mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            }
        });

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Visible from the start until updateProgressBar sets it after the first list message.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;

        // A positive nextAnim is an animation resource id. Loading it here lets the listener track
        // when the transition is running; with no animation, the base class handles it and
        // mFragmentAnimating stays false.
        if (nextAnim > 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;

                    // Applies an adapter update that arrived during the animation and was deferred
                    // by updateAdapter.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateTripsFragment()) {
            setTitle();
            // The screen is redrawn when a GotRedemptionsMessage or FailedToGetRedemptionsMessage
            // arrives on the bus.
            fetchRedemptions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the loading dialog while the fragment is paused; onDestroyView dismisses it for
        // good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Used on resume; the swipe gesture calls refreshRedemptions instead.
     */
    private void fetchRedemptions() {
        Redemptions.get().fetchRedemptions(getActivity());
    }

    private void refreshRedemptions() {
        Redemptions.get().refreshRedemptions(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRedemptionsMessage(Redemptions.GotRedemptionsMessage message) {
        // Stops the swipe spinner whether the list came from a swipe refresh or a plain fetch.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRedemptionsMessage(Redemptions.FailedToGetRedemptionsMessage message) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        // Guarded because the message can arrive after the fragment has left its activity.
        // Pressing OK closes the whole fragment through dismissFragment.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download your list of redemptions.  Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRedemptionMessage(Redemption.GotRedemptionMessage message) {
        // Hides the loading dialog that the row's onClick showed, then shows details for
        // mSelectedRedemption, the row whose fetch was started.
        mSystemActivityDialog.hide();
        showRedemptionDetails();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRedemptionMessage(Redemption.FailedToGetRedemptionMessage message) {
        mSystemActivityDialog.hide();

        // Created only once; later failures show the same dialog again.
        if (mErrorGettingRedemptionDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download the details for your redemption.  Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorGettingRedemptionDialog = builder.create();
        }

        mErrorGettingRedemptionDialog.show();
    }

    /**
     * Returns null when the reward or its name is missing. Otherwise the company is put in front
     * of the name unless the raw name already starts with it. Company "Bakery" with name "Voucher"
     * gives "Bakery - Voucher", while name "Bakery Voucher" is kept as it is because indexOf
     * returns 0. The displayed text comes from getNameSpanned(), but the prefix check uses the raw
     * getName().
     */
    private String rewardName(Reward reward) {
        String name = null;

        if (reward != null) {
            if (reward.getName() != null && reward.getName().length() > 0) {
                name = reward.getNameSpanned().toString();

                if (reward.getRewardCompany() != null && reward.getRewardCompany().length() > 0) {
                    if (reward.getName().indexOf(reward.getRewardCompany()) != 0) {
                        name = reward.getRewardCompany() + " - " + reward.getNameSpanned().toString();
                    }
                }
            }
        }

        return name;
    }

    private void setTitle() {
        if (updateTripsFragment() && getActivity() != null) {
            getActivity().setTitle("Points Redeemed");
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Three cases. During a fetch with rows already loaded, the bar is hidden so the old rows stay
     * readable. During a fetch with no rows, the bar is shown. With no fetch running, the bar is
     * hidden, and an empty list gets a message that depends on whether
     * getErrorGettingRedemptions() is set.
     */
    private void updateProgressBar() {
        if (Redemptions.get().isGettingRedemptions()) {
            mEmptyListTextView.setText("");

            if (Redemptions.get().getRedemptions().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
            else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        }
        else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (Redemptions.get().getRedemptions().size() > 0) {
                mEmptyListTextView.setText("");
            }
            else {
                if (Redemptions.get().getErrorGettingRedemptions() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                }
                else {
                    mEmptyListTextView.setText("\uD83D\uDE0A  Redeem your points!");
                }
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. During a transition it only flags
     * mRefreshAdapter. Otherwise it creates the adapter once, points it at the current list, and
     * sets it on the RecyclerView again so the rows rebind.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new RedemptionsAdapter(Redemptions.get().getRedemptions());
                } else {
                    mAdapter.setTrips(Redemptions.get().getRedemptions());
                }

                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Rows that fail this check are titled "Reward no longer available" and ignore taps. The check
     * requires a positive id, a non-empty reward name and company, and a non-negative delivery
     * mode and status.
     */
    private boolean redemptionValid(Redemption redemption) {
        if (redemption.getRedemptionId() > 0 &&
                redemption.getReward().getName() != null &&
                redemption.getReward().getName().length() > 0 &&
                redemption.getReward().getRewardCompany() != null &&
                redemption.getReward().getRewardCompany().length() > 0 &&
                redemption.getDeliveryMode() >= 0 &&
                redemption.getStatus() >= 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Builds the delivery text first, then pairs labels with values, then styles the joined text
     * with spans before showing it in a scrollable dialog.
     */
    private void showRedemptionDetails() {
        if (mSelectedRedemption != null && getActivity() != null) {
            StringBuilder sbDelivery = new StringBuilder();

            // Status 4 replaces the date with fixed text. Other statuses show the delivery date,
            // and delivery mode 3 also appends the time.
            if (mSelectedRedemption.getStatus() == 4) {
                sbDelivery.append("Unable to deliver");
            }
            else {
                sbDelivery.append(Format.get().dateWithTimeZoneId(mSelectedRedemption.getDeliveryDate(), -1));

                if (mSelectedRedemption.getDeliveryMode() == 3) {
                    sbDelivery.append(" @ ");
                    sbDelivery.append(Format.get().time(mSelectedRedemption.getDeliveryDate()));
                }
            }

            // Each extra delivery line begins with "\n\t", so it starts a new paragraph whose tab
            // lands on the value column set by the TabStopSpan below. Mode 0 lists the fulfilment
            // name and two address lines.
            if (mSelectedRedemption.getDeliveryMode() == 0) {
                sbDelivery.append("\n\tvia U.S. mail to");
                sbDelivery.append("\n\t");
                sbDelivery.append(mSelectedRedemption.getReward().getFulfillment().getName());
                sbDelivery.append("\n\t");
                sbDelivery.append(mSelectedRedemption.getReward().getFulfillment().getAddress().getAddress1());
                sbDelivery.append("\n\t");
                sbDelivery.append(mSelectedRedemption.getReward().getFulfillment().getAddress().getAddress2());
            }
            else if (mSelectedRedemption.getDeliveryMode() == 3) {
                sbDelivery.append("\n\tvia mobile");
            }
            else {
                // Modes other than 0 and 3 use the first fulfilment email when there is one, and
                // otherwise fall back to the same text as mode 3.
                if (mSelectedRedemption.getReward().getFulfillment().getEmails().size() > 0) {
                    String email = mSelectedRedemption.getReward().getFulfillment().getEmails().get(0);
                    sbDelivery.append("\n\tvia email to ");
                    sbDelivery.append(email);
                }
                else {
                    sbDelivery.append("\n\tvia mobile");
                }
            }

            // Parallel lists: entry i of text1s is a label and entry i of text2s is its value.
            // They are joined as label, tab, value, one per line, for example "Reward:\tBakery -
            // Voucher".
            List<String> text1s = new ArrayList<>();
            List<String> text2s = new ArrayList<>();

            text1s.add("Reward:");
            text2s.add(rewardName(mSelectedRedemption.getReward()));

            text1s.add("Points:");
            text2s.add(Format.get().points(mSelectedRedemption.getReward().getPoints()));

            text1s.add("Value:");
            text2s.add(Format.get().moneyDollarsCents(mSelectedRedemption.getReward().getDollarValue()));

            text1s.add("Redeem:");
            text2s.add(Format.get().dateWithTimeZoneId(mSelectedRedemption.getRedemptionDate(), -1));

            text1s.add("Delivery:");
            text2s.add(sbDelivery.toString());

            List<String> aboutLines = new ArrayList<>();

            for (int num = 0; num < text1s.size(); num++) {
                aboutLines.add(text1s.get(num) + "\t" + text2s.get(num));
            }

            StringBuilder sb = new StringBuilder();

            for (int num = 0; num < aboutLines.size(); num++) {
                if (num > 0) {
                    sb.append("\n");
                }

                sb.append(aboutLines.get(num));
            }

            String about = sb.toString();

            // One scaled width serves both as the tab stop and as the indent for wrapped lines, so
            // labels and values form two columns.
            int scaledValue = (int) Device.scaledDimension(90);

            SpannableString ss = new SpannableString(about);
            // Every tab snaps to the same stop, so each value starts in one column whatever the
            // length of its label.
            ss.setSpan(new TabStopSpan.Standard(scaledValue), 0, ss.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The first line of each paragraph starts at the margin. Lines that wrap are indented
            // to the tab stop, so a long value stays in its column.
            ss.setSpan(new LeadingMarginSpan.Standard(0, scaledValue), 0, ss.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Bolds each label by finding its first occurrence in the joined text; the labels sit
            // at line starts in the order they were added.
            for (String s : text1s) {
                int n1 = about.indexOf(s);
                int n2 = n1 + s.length();
                ss.setSpan(new StyleSpan(Typeface.BOLD), n1, n2, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Passing the RecyclerView as parent without attaching lets the root's layout
            // parameters resolve before the view goes into the dialog.
            View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_view, mRecyclerView, false);
            TextView textView = (TextView) alertView.findViewById(R.id.textView);
            // Lets text taller than the dialog scroll inside the TextView.
            textView.setMovementMethod(new ScrollingMovementMethod());
            textView.setText(ss);
            builder.setTitle("Redemption");
            builder.setView(alertView);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Shared base for both row kinds. It inflates the given layout and makes the whole row its own
     * click listener; the default onClick does nothing, so only subclasses that override it react
     * to taps.
     */
    private abstract class RedemptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RedemptionHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class TitleSubtitleIconViewHolder extends RedemptionHolder {
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mIconImageView;

        private Redemption mRedemption;

        private TitleSubtitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.subtitle_textview);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon_imageview);
            // The icon is hidden for every redemption row.
            mIconImageView.setVisibility(View.GONE);
        }

        /**
         * The title depends on redemptionValid, but the subtitle is built for every row, joining
         * the redemption date and the reward's points with a bullet.
         */
        private void bind(Redemption redemption) {
            mRedemption = redemption;

            if (redemptionValid(mRedemption)) {
                mTitleTextView.setText(rewardName(mRedemption.getReward()));
            }
            else {
                mTitleTextView.setText("Reward no longer available");
            }

            String subtitle = Format.get().dateWithTimeZoneId(
                    mRedemption.getRedemptionDate(),
                    -1) + "  \u2022  " + Format.get().points(mRedemption.getReward().getPoints()) + " points";

            mSubtitleTextView.setText(subtitle);
        }

        /**
         * Taps on invalid rows, or before any bind, do nothing.
         */
        @Override
        public void onClick(View view) {
            if (mRedemption != null && redemptionValid(mRedemption)) {
                mSelectedRedemption = mRedemption;
                // With no updated date, the details are fetched under a loading dialog and shown
                // later by onGotRedemptionMessage; otherwise they are shown at once.
                if (mSelectedRedemption.getUpdatedDate() == null) {
                    mSystemActivityDialog.showLoading(false);
                    mSelectedRedemption.fetchRedemption(getActivity());
                }
                else {
                    showRedemptionDetails();
                }
            }
        }
    }

    /**
     * Trailing row that is not clickable and uses the activity background, so it reads as part of
     * the screen rather than as a list entry.
     */
    private class FooterViewHolder extends RedemptionHolder {
        private TextView mTextView;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer_text);
            mTextView = (TextView) itemView.findViewById(R.id.list_footer_textview);
            itemView.setClickable(false);
            mTextView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        /**
         * Text appears only when the server total is larger than the loaded list. With 10 loaded
         * out of 25, it says the list holds 10 of 25; when all are loaded, or the list is empty,
         * the footer is blank.
         */
        private void bind() {
            String footer = "";

            if (Redemptions.get().getRedemptions().size() > 0) {
                if (Redemptions.get().getTotalRedemptions() > Redemptions.get().getRedemptions().size()) {
                    footer = "List contains " + Format.get().rewards(Redemptions.get().getRedemptions().size()) + " of your most recent redemptions out of a total of " + Format.get().rewards(Redemptions.get().getTotalRedemptions()) + ".";
                }
            }

            mTextView.setText(footer);
        }
    }

    /**
     * Keeps the list it is given and reads positions from it directly; setTrips replaces it.
     */
    private class RedemptionsAdapter extends RecyclerView.Adapter<RedemptionHolder> {
        private List<Redemption> mRedemptions;

        private RedemptionsAdapter(List<Redemption> redemptions) {
            mRedemptions = redemptions;
        }

        @Override
        public RedemptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Any type other than RECYCLER_VIEW_TYPE_TITLE gets a footer holder.
            if (viewType != RECYCLER_VIEW_TYPE_TITLE) {
                return new FooterViewHolder(layoutInflater, parent);
            }
            else {
                return new TitleSubtitleIconViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(RedemptionHolder holder, int position) {
            // Uses the same bound as getItemViewType, so each cast matches the holder type that
            // onCreateViewHolder built for that position.
            if (position < mRedemptions.size()) {
                Redemption redemption = mRedemptions.get(position);
                ((TitleSubtitleIconViewHolder) holder).bind(redemption);
            }
            else {
                ((FooterViewHolder) holder).bind();
            }
        }

        /**
         * With 3 redemptions, positions 0 to 2 are rows and position 3 is the footer; an empty
         * list still yields a single footer row.
         */
        @Override
        public int getItemCount() {
            // Add 1 for the footer
            return mRedemptions.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mRedemptions.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            }
            else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only swaps the list reference without notifying. updateAdapter follows it with
         * setAdapter so the RecyclerView rebinds from the new list.
         */
        void setTrips(List<Redemption> redemptions) {
            mRedemptions = redemptions;
        }
    }
}
