/*
 * Shows a list of rows that lets the user choose how to receive a reward, confirms the choice in a
 * dialog, and then asks `User` to redeem it. The rows come from `mListItems`, a list of
 * `LIST_ITEM_*` codes that `updateSectionsAndTitles` rebuilds from the reward and from two flags:
 * `mMobileRedemption` and `mEmailRedemption`. `EmailAdapter` reads that same list object and maps
 * each code to a view type. Each row type has one view holder, cached in a fragment field, so
 * tapping a row can update the check marks on other rows. Redemption runs asynchronously:
 * `redeemReward` shows a progress dialog, and the EventBus handlers either open the redeemed
 * screen or show an error. The EventBus registration made in `onCreateView` is undone in
 * `onDestroyView`.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The reward comes in through fragment arguments. The user's choice is stored in the fulfillment
 * object via `setSelectedMobile` and `selectEmail` just before redemption is requested.
 */
public class RewardEmailFragment extends BaseFragment {
    public static final String TAG = "QM_RewardEmailFragment";

    /**
     * Row codes stored in `mListItems`, one per possible row. Each code appears at most once in
     * the list, and the view holder constructors also receive these codes to choose their text.
     */
    private static final int LIST_ITEM_HEADER_FULFILLMENT = 1;
    private static final int LIST_ITEM_MOBILE = 2;
    private static final int LIST_ITEM_EMAIL = 3;
    private static final int LIST_ITEM_HEADER_EMAIL_ADDRESS = 4;
    private static final int LIST_ITEM_EMAIL_ADDRESS_1 = 5;
    private static final int LIST_ITEM_EMAIL_ADDRESS_2 = 6;
    private static final int LIST_ITEM_CHANGE_EMAIL = 7;
    private static final int LIST_ITEM_FOOTER = 8;

    /**
     * RecyclerView view types returned by `getItemViewType`. They are kept in a separate range (11
     * to 18) from the row codes, and each row code maps to exactly one of them.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_FULFILLMENT = 11;
    private static final int RECYCLER_VIEW_TYPE_MOBILE = 12;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 13;
    private static final int RECYCLER_VIEW_TYPE_HEADER_EMAIL_ADDRESS = 14;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_1 = 15;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_2 = 16;
    private static final int RECYCLER_VIEW_TYPE_CHANGE_EMAIL = 17;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 18;

    private static final String ARGUMENT_REWARD = "reward";

    private RecyclerView mRecyclerView;
    private EmailAdapter mAdapter;
    /**
     * True while this fragment's enter or exit animation runs. Adapter updates are held back
     * during that time.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when an adapter update was requested mid-animation. The animation-end listener then
     * replays it.
     */
    private boolean mRefreshAdapter;
    private Reward mReward;
    /**
     * Shared by reference with `EmailAdapter`. `updateSectionsAndTitles` clears and refills it in
     * place, so `notifyDataSetChanged` alone is enough for the adapter to see the new rows.
     */
    private List<Integer> mListItems;
    /**
     * One cached holder per row type, created lazily in `onCreateViewHolder`. They are nulled in
     * `onDestroyView` so a new view hierarchy gets fresh holders. Null means the row has not been
     * created yet, which is why click handlers null-check them.
     */
    private HeaderViewHolder mHeaderFulfillmentView;
    private TitleImageViewHolder mMobileView;
    private TitleImageViewHolder mEmailView;
    private HeaderViewHolder mHeaderEmailView;
    private TitleImageViewHolder mEmail1View;
    private TitleImageViewHolder mEmail2View;
    private TitleImageViewHolder mChangeEmailView;
    private FooterViewHolder mFooterView;
    /**
     * Set when the "Sure!" row is tapped. Cleared when the mobile confirmation is cancelled or
     * when the email option is tapped.
     */
    private boolean mMobileRedemption;
    /**
     * True after "No, just email it to me" is tapped. It decides, in `updateSectionsAndTitles`,
     * whether the email-address section is shown for mobile rewards.
     */
    private boolean mEmailRedemption;
    /**
     * Index into the fulfillment's email list (0 or 1). -1 means no address is chosen. It is
     * passed to `selectEmail` when the email confirmation is accepted.
     */
    private int mSelectedEmail;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Built once on first use and then reused on every later tap.
     */
    private AlertDialog mMobileRedemptionDialog;
    private AlertDialog mErrorRedeemingDialog;

    /**
     * The reward is serialized into the arguments bundle so it is restored if the system recreates
     * the fragment. A null reward leaves the key out, and `onCreate` then leaves `mReward` unset.
     */
    public static RewardEmailFragment newInstance(Reward reward) {
        Bundle args = new Bundle();
        if (reward != null)
            args.putSerializable(ARGUMENT_REWARD, reward);
        RewardEmailFragment fragment = new RewardEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RewardEmailFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before `onResume`, because `updateSectionsAndTitles` reads `mReward`
        // unconditionally.
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGUMENT_REWARD))
            mReward = (Reward)args.getSerializable(ARGUMENT_REWARD);

        mListItems = new ArrayList<>();
        // Starts with no address chosen.
        mSelectedEmail = -1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered here and unregistered in `onDestroyView`, so redemption results are delivered
        // only while this fragment has a view.
        EventBus.getDefault().register(this);

        View root = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(root);

        mRecyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setEnabled(false);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Required for `onPrepareOptionsMenu` below to be called for this fragment.
        setHasOptionsMenu(true);

        return root;
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // `nextAnim` is an animation resource id. When it is zero no custom transition was
        // requested, and the default is used without tracking animation state.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Applies an update that `updateAdapter` postponed while the animation was
                    // running.
                    if (mRefreshAdapter)
                        updateAdapter();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // doing nothing
                }
            });
            return anim;
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item contributed by the host activity or other fragments, so this
        // screen shows no menu actions.
        if (menu.size() > 0) {
            for (int m = 0; m < menu.size(); ++m) {
                MenuItem item = menu.getItem(m);
                item.setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle();
        // The list is rebuilt before the adapter is touched, so a new or re-attached adapter
        // starts with the current rows.
        updateSectionsAndTitles();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the redeeming progress dialog when the fragment leaves the screen. A result that
        // arrives later still hides it again in the EventBus handlers.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the cached holders makes `onCreateViewHolder` inflate new rows for the next
        // view. The check-mark state lives only in these views, so recreated rows start unchecked.
        mHeaderFulfillmentView = null;
        mMobileView = null;
        mEmailView = null;
        mHeaderEmailView = null;
        mEmail1View = null;
        mEmail2View = null;
        mChangeEmailView = null;
        mFooterView = null;

        mSystemActivityDialog.dismiss();

        // Paired with the registration in `onCreateView`.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getFragmentContainerType() {
        return 1;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Builds the row codes in display order. A mobile reward that can also be printed, before any
     * choice, gives [1, 2, 3, 8]. After "email" is tapped it becomes [1, 2, 3, 4, 5, 6, 7, 8] when
     * two addresses exist. A non-mobile reward with one address gives [4, 5, 7, 8].
     */
    private void updateSectionsAndTitles() {
        mListItems.clear();
        if (mReward.isMobile()) {
            mListItems.add(LIST_ITEM_HEADER_FULFILLMENT);
            mListItems.add(LIST_ITEM_MOBILE);
            if (mReward.isPrint())
                mListItems.add(LIST_ITEM_EMAIL);
        }
        // Non-mobile rewards always show the address section. Mobile rewards show it only after
        // the email option was picked.
        if (!mReward.isMobile() || mEmailRedemption) {
            mListItems.add(LIST_ITEM_HEADER_EMAIL_ADDRESS);
            // With no stored addresses only the header and "Change my email" appear. With one
            // address only the first address row is added.
            if (mReward.getFulfillment().getEmails().size() > 0) {
                mListItems.add(LIST_ITEM_EMAIL_ADDRESS_1);
                if (mReward.getFulfillment().getEmails().size() > 1)
                    mListItems.add(LIST_ITEM_EMAIL_ADDRESS_2);
            }
            mListItems.add(LIST_ITEM_CHANGE_EMAIL);
        }
        mListItems.add(LIST_ITEM_FOOTER);
    }

    private void setTitle() {
        if (getActivity() != null)
            getActivity().setTitle("Fulfillment");
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Three cases: first call creates the adapter. After the view was recreated, the kept adapter
     * is re-attached to the new RecyclerView with the current list. Otherwise the existing
     * attachment is just notified. Nothing happens while the fragment is not attached to an
     * activity.
     */
    private void updateAdapter() {
        if (isAdded()) {
            // During a transition the refresh is only flagged and then replayed from
            // `onAnimationEnd`.
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new EmailAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else {
                    if (mRecyclerView.getAdapter() == null) {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            else {
                mRefreshAdapter = true;
            }
        }
    }

    private void showContactInfo() {
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        // The back stack is cleared before switching tabs, so this reward flow is not left
        // underneath the contact screen.
        clearBackStack();

        MeFragment fragment = MeFragment.newInstance(null, null, null, true, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void showMobileRedemptionDialog() {
        // If no activity is attached on the first call, no dialog is built and the cached field
        // stays null.
        if (mMobileRedemptionDialog == null) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                int expirationHours = 4;
                // With `expirationHours` at 4 the unit becomes "hours". The message reads "You'll
                // have 4 hours to use this reward on this device before it expires.  Do you want
                // to redeem it now?".
                String hoursUnit = "hour" + (expirationHours == 1 ? "" : "s");
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("You'll have ")
                        .append(expirationHours).append(" ").append(hoursUnit).append(" to use this reward on this " +
                        "device before it expires.")
                        .append("  Do you want to redeem it now?");

                builder.setTitle("Mobile Redemption");
                builder.setMessage(messageBuilder);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling undoes the mobile choice and its check mark. The list rows
                        // are left as they are.
                        mMobileRedemption = false;
                        if (mMobileView != null) {
                            mMobileView.getCheckImageView().setVisibility(View.INVISIBLE);
                        }
                    }
                });
                builder.setPositiveButton("Redeem!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the fulfillment as mobile and clears any email selection with -1
                        // before the request is sent.
                        mReward.getFulfillment().setSelectedMobile(true);
                        mReward.getFulfillment().selectEmail(-1);
                        redeemReward();
                    }
                });

                mMobileRedemptionDialog = builder.create();
            }
        }
        mMobileRedemptionDialog.show();
    }

    private void showEmailRedemptionDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // A reward type of 2 switches the wording to entering a drawing. Any other type uses
            // redemption wording, both in the title and the positive button.
            builder.setTitle(mReward.getRewardType() == 2 ?
                    "Enter Drawing?" : "Redeem Reward?");
            builder.setMessage((mReward.getRewardType() == 2 ?
                    "Enter \"" : "Redeem \"") + mReward.getNameSpanned() + "\" for " +
                    Format.get().points(mReward.getPoints()) + " points?");
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the email choice and both address check marks. `mEmailRedemption`
                    // only affects the rows at the next rebuild of the list.
                    mEmailRedemption = false;
                    mSelectedEmail = -1;
                    if (mEmail1View != null) {
                        mEmail1View.getCheckImageView().setVisibility(View.INVISIBLE);
                    }
                    if (mEmail2View != null) {
                        mEmail2View.getCheckImageView().setVisibility(View.INVISIBLE);
                    }
                }
            });
            builder.setPositiveButton(mReward.getRewardType() == 2 ?
                    "Enter!" : "Redeem!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen address index is written into the fulfillment, so the redeem
                    // request uses it.
                    mReward.getFulfillment().setSelectedMobile(false);
                    mReward.getFulfillment().selectEmail(mSelectedEmail);
                    redeemReward();
                }
            });

            builder.show();
        }
    }

    private void showErrorRedeemingDialog() {
        if (mErrorRedeemingDialog == null) {
            if (getActivity() != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Redemption Error");
                alertDialog.setPositiveButton(android.R.string.ok, null);
                mErrorRedeemingDialog = alertDialog.create();
            }
        }
        // The generic text is used unless `User` holds a stored redemption error with a non-empty
        // message, in which case that message is shown instead.
        String message = "There was an error redeeming your reward.  Please try again.";
        if (User.get(getActivity()).getErrorRedeemingReward() != null &&
                User.get(getActivity()).getErrorRedeemingReward().getMessage() != null &&
                User.get(getActivity()).getErrorRedeemingReward().getMessage().length() > 0)
            message = User.get(getActivity()).getErrorRedeemingReward().getMessage();
        // The cached dialog gets its message set on every call, so it always shows the latest
        // error.
        mErrorRedeemingDialog.setMessage(message);
        mErrorRedeemingDialog.show();
    }

    private void redeemReward() {
        // Type 2 shows the "entering" progress variant, and other types show "redeeming". The
        // result comes back later through one of the two EventBus handlers below.
        if (mReward.getRewardType() == 2)
            mSystemActivityDialog.showEntering(true);
        else
            mSystemActivityDialog.showRedeeming(true);
        User.get(getActivity()).redeemReward(getActivity(), mReward);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeemedRewardMessage(User.RedeemedRewardMessage message) {
        // Only mobile redemptions are saved on the device. Email fulfillment is not stored
        // locally.
        if (mReward.getFulfillment().isSelectedMobile())
            Rewards.get(getActivity()).saveRewardLocally(getActivity(), mReward);

        mSystemActivityDialog.hide();

        RewardRedeemedFragment fragment = RewardRedeemedFragment.newInstance(mReward);
        // The confirmed reward is handed to the redeemed screen, and the progress dialog is
        // already hidden at this point.
        showFragment(fragment, true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRedeemRewardMessage(User.FailedToRedeemRewardMessage message) {
        mSystemActivityDialog.hide();
        showErrorRedeemingDialog();
    }

    /**
     * Every row's root view gets this holder as its click listener. The default does nothing, so
     * only `TitleImageViewHolder` reacts to taps.
     */
    private abstract class EmailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private EmailHolder(@NonNull LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO OP
        }
    }

    private class EmailAdapter extends RecyclerView.Adapter<EmailHolder> {
        /**
         * The same list object as the fragment's `mListItems`. `setListItems` re-points it after
         * the fragment's view is recreated.
         */
        private List<Integer> mListItems;

        private EmailAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public EmailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Each view type returns its cached holder and creates it only when the field is null.
            // This relies on every row type appearing once in the list. The default branch covers
            // the footer type.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_FULFILLMENT:
                    if (mHeaderFulfillmentView == null)
                        mHeaderFulfillmentView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_FULFILLMENT);
                    return mHeaderFulfillmentView;
                case RECYCLER_VIEW_TYPE_MOBILE:
                    if (mMobileView == null)
                        mMobileView = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_MOBILE);
                    return mMobileView;
                case RECYCLER_VIEW_TYPE_EMAIL:
                    if (mEmailView == null)
                        mEmailView = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL);
                    return mEmailView;
                case RECYCLER_VIEW_TYPE_HEADER_EMAIL_ADDRESS:
                    if (mHeaderEmailView == null)
                        mHeaderEmailView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_EMAIL_ADDRESS);
                    return mHeaderEmailView;
                case RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_1:
                    if (mEmail1View == null)
                        mEmail1View = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL_ADDRESS_1);
                    return mEmail1View;
                case RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_2:
                    if (mEmail2View == null)
                        mEmail2View = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL_ADDRESS_2);
                    return mEmail2View;
                case RECYCLER_VIEW_TYPE_CHANGE_EMAIL:
                    if (mChangeEmailView == null)
                        mChangeEmailView = new TitleImageViewHolder(layoutInflater, parent, LIST_ITEM_CHANGE_EMAIL);
                    return mChangeEmailView;
                default:
                    if (mFooterView == null)
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull EmailHolder viewHolder, int position) {
            // Binding is driven by the row code at this position, not by the `viewHolder`
            // argument. The matching cached field is used, and its `bind` does nothing, because
            // text is fixed when the holder is constructed.
            int viewType = mListItems.get(position);
            switch (viewType) {
                case LIST_ITEM_HEADER_FULFILLMENT:
                    mHeaderFulfillmentView.bind(viewType);
                    break;
                case LIST_ITEM_MOBILE:
                    mMobileView.bind(viewType);
                    break;
                case LIST_ITEM_EMAIL:
                    mEmailView.bind(viewType);
                    break;
                case LIST_ITEM_HEADER_EMAIL_ADDRESS:
                    mHeaderEmailView.bind(viewType);
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    mEmail1View.bind(viewType);
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    mEmail2View.bind(viewType);
                    break;
                case LIST_ITEM_CHANGE_EMAIL:
                    mChangeEmailView.bind(viewType);
                    break;
                default:
                    mFooterView.bind();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any code not listed, in practice the footer, maps to the footer view type.
            int itemType = mListItems.get(position);

            switch (itemType) {
                case LIST_ITEM_HEADER_FULFILLMENT:
                    return RECYCLER_VIEW_TYPE_HEADER_FULFILLMENT;
                case LIST_ITEM_MOBILE:
                    return RECYCLER_VIEW_TYPE_MOBILE;
                case LIST_ITEM_EMAIL:
                    return RECYCLER_VIEW_TYPE_EMAIL;
                case LIST_ITEM_HEADER_EMAIL_ADDRESS:
                    return RECYCLER_VIEW_TYPE_HEADER_EMAIL_ADDRESS;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    return RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_1;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    return RECYCLER_VIEW_TYPE_EMAIL_ADDRESS_2;
                case LIST_ITEM_CHANGE_EMAIL:
                    return RECYCLER_VIEW_TYPE_CHANGE_EMAIL;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Lets the kept adapter point at the fragment's list again after the view is recreated.
         */
        void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    private class HeaderViewHolder extends EmailHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);
            // Headers are not clickable, even though `EmailHolder` attached a listener to the
            // view.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_HEADER_FULFILLMENT:
                    mTitleTextView.setText("Use your reward now?");
                    break;
                case LIST_ITEM_HEADER_EMAIL_ADDRESS:
                    // Reward type 2 asks where to send a drawing confirmation. Other types ask
                    // where to send the reward.
                    if (mReward.getRewardType() == 2)
                        mTitleTextView.setText("Where should we email your drawing confirmation?");
                    else
                        mTitleTextView.setText("Where should we email your reward?");
                    break;
            }
        }

        private void bind(int listItem) {
        }
    }

    private class TitleImageViewHolder extends EmailHolder {
        private int mListItem;
        private TextView mTitleTextView;
        private ImageView mCheckImageView;

        /**
         * Exposed so other rows and the dialog callbacks can show or hide this row's check mark.
         */
        ImageView getCheckImageView() {
            return mCheckImageView;
        }

        private TitleImageViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);

            mCheckImageView = itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // Tints the check mark with the primary color using `SRC_IN`, so only the icon's
            // opaque pixels take the color. It starts hidden until the row is tapped.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                    PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);

            // Kept so `onClick` knows which choice this row stands for.
            mListItem = listItem;
            switch (listItem) {
                case LIST_ITEM_MOBILE:
                    mTitleTextView.setText("Sure!");
                    break;
                case LIST_ITEM_EMAIL:
                    mTitleTextView.setText("No, just email it to me");
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    // Address rows read index 0 or 1 of the fulfillment emails.
                    // `updateSectionsAndTitles` adds these rows only when the list is long enough.
                    mTitleTextView.setText(mReward.getFulfillment().getEmails().get(0));
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    mTitleTextView.setText(mReward.getFulfillment().getEmails().get(1));
                    break;
                case LIST_ITEM_CHANGE_EMAIL:
                    mTitleTextView.setText("Change my email");
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Each tap checks this row, unchecks the rows it competes with, and updates the shared
            // choice state before any dialog opens.
            switch (mListItem) {
                case LIST_ITEM_MOBILE:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmailView != null)
                        mEmailView.getCheckImageView().setVisibility(View.INVISIBLE);
                    // Picking mobile turns email off, so the rebuild drops the address section
                    // before the confirmation dialog opens.
                    mEmailRedemption = false;
                    mMobileRedemption = true;
                    updateSectionsAndTitles();
                    updateUI();

                    showMobileRedemptionDialog();
                    break;
                case LIST_ITEM_EMAIL:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mMobileView != null)
                        mMobileView.getCheckImageView().setVisibility(View.INVISIBLE);
                    // Picking email makes the rebuild add the address header, address rows and
                    // "Change my email" below the options.
                    mEmailRedemption = true;
                    mMobileRedemption = false;
                    updateSectionsAndTitles();
                    updateUI();
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_1:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmail2View != null)
                        mEmail2View.getCheckImageView().setVisibility(View.INVISIBLE);
                    if (mChangeEmailView != null)
                        mChangeEmailView.getCheckImageView().setVisibility(View.INVISIBLE);
                    // Index 0 selects the first stored address. The confirmation dialog's positive
                    // button passes it to `selectEmail`.
                    mSelectedEmail = 0;

                    showEmailRedemptionDialog();
                    break;
                case LIST_ITEM_EMAIL_ADDRESS_2:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmail1View != null)
                        mEmail1View.getCheckImageView().setVisibility(View.INVISIBLE);
                    if (mChangeEmailView != null)
                        mChangeEmailView.getCheckImageView().setVisibility(View.INVISIBLE);
                    mSelectedEmail = 1;
                    showEmailRedemptionDialog();
                    break;
                case LIST_ITEM_CHANGE_EMAIL:
                    mCheckImageView.setVisibility(View.VISIBLE);
                    if (mEmail1View != null)
                        mEmail1View.getCheckImageView().setVisibility(View.INVISIBLE);
                    if (mEmail2View != null)
                        mEmail2View.getCheckImageView().setVisibility(View.INVISIBLE);
                    mSelectedEmail = -1;
                    // Clears the address choice and moves to the contact-info screen, where the
                    // email can be changed, instead of redeeming.
                    showContactInfo();
                    break;
            }
        }

        private void bind(int listItem) {
        }
    }

    private class FooterViewHolder extends EmailHolder {
        private FooterViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            // The footer does not respond to taps and binds nothing.
            itemView.setClickable(false);
        }

        private void bind() {
        }
    }
}
