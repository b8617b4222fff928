/*
 * Shows a short list for the mail branch of a redemption: a prompt header, the fulfillment's
 * mailing name and address, a row that opens MeFragment, and a footer. The address row appears
 * only when the address is complete. Each resume rebuilds the row list, draws it, and asks User
 * for contact info. The EventBus reply copies the member's current mailing address into the
 * reward's fulfillment and redraws the list. Tapping the address row checks it and opens a
 * confirmation dialog. Confirming calls User.redeemReward, and the redeemed or failed message then
 * either moves on to RewardRedeemedFragment or shows an error dialog; adapter refreshes wait while
 * a transition animation runs.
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
import com.peldaria.qummute.model.Address;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The U.S. mail branch of a redemption (fulfillment mode 0): confirms the member's mailing name and address,
 * then redeems the reward. RewardEmailFragment is the email/mobile branch.
 */
public class RewardMailFragment extends BaseFragment {
    public static final String TAG = "QM_RewardMailFragment";

    /**
     * Row codes stored in mListItems describe a row's content; getItemViewType maps them to the
     * separate RecyclerView view-type codes below, while onBindViewHolder switches on the row
     * codes themselves.
     */
    private static final int LIST_ITEM_HEADER_ADDRESS = 1;
    private static final int LIST_ITEM_ADDRESS = 2;
    private static final int LIST_ITEM_CHANGE_ADDRESS = 3;
    private static final int LIST_ITEM_FOOTER = 4;

    private static final int RECYCLER_VIEW_TYPE_HEADER_ADDRESS = 11;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS = 12;
    private static final int RECYCLER_VIEW_TYPE_CHANGE_ADDRESS = 13;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 14;

    private static final String ARGUMENT_REWARD = "reward";

    private RecyclerView mRecyclerView;
    private MailAdapter mAdapter;
    /**
     * True between the start and end of the fragment's transition animation; updateAdapter does
     * nothing but set mRefreshAdapter while it holds.
     */
    private boolean mFragmentAnimating;
    /**
     * Records that an update was skipped during an animation, so onAnimationEnd replays it once.
     */
    private boolean mRefreshAdapter;
    /**
     * Read from the arguments in onCreate; most methods call mReward.getFulfillment() with no null
     * check, so newInstance is expected to receive a reward.
     */
    private Reward mReward;
    /**
     * Created once in onCreate and shared by reference with MailAdapter, so clearing and refilling
     * it in updateSectionsAndTitles changes the adapter's data directly.
     */
    private List<Integer> mListItems;
    /**
     * One cached holder per row type. Each type occurs at most once in the list, so
     * onCreateViewHolder returns the same instance and other methods reach rows through these
     * fields. They are cleared in onDestroyView.
     */
    private HeaderViewHolder mHeaderAddressView;
    private AddressViewHolder mAddressView;
    private TitleImageViewHolder mChangeAddressView;
    private FooterViewHolder mFooterView;
    /**
     * False until either contact-info message arrives; the header text stays blank until then.
     */
    private boolean mGotContactInfo;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Built on the first failure and reused afterwards, with its message replaced each time it is
     * shown.
     */
    private AlertDialog mErrorRedeemingDialog;

    public static RewardMailFragment newInstance(Reward reward) {
        Bundle args = new Bundle();
        // A null reward leaves the arguments empty, so mReward stays null.
        if (reward != null)
            args.putSerializable(ARGUMENT_REWARD, reward);
        RewardMailFragment fragment = new RewardMailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RewardMailFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARGUMENT_REWARD))
            mReward = (Reward)args.getSerializable(ARGUMENT_REWARD);

        mListItems = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so the subscriber methods only
        // receive messages while the view exists.
        EventBus.getDefault().register(this);

        View root = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(root);

        mRecyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.swipe_container);
        // Pull-to-refresh is disabled; contact info is refetched in onResume instead.
        swipeRefreshLayout.setEnabled(false);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        setHasOptionsMenu(true);

        return root;
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource. The listener brackets it with
        // mFragmentAnimating so updateAdapter defers during the transition, and replays a deferred
        // update when it ends.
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
        // Hides every item in the options menu while this fragment is shown.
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

        // Each resume rebuilds the rows from the fulfillment's current data and draws them, then
        // refetches contact info; until the reply arrives on a first visit the header stays blank.
        setTitle();
        updateSectionsAndTitles();
        updateUI();

        fetchContactInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the loading or redeeming indicator when leaving; onDestroyView dismisses it.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // These holders belong to the destroyed RecyclerView; nulling them makes
        // onCreateViewHolder inflate new ones for the next view.
        mHeaderAddressView = null;
        mAddressView = null;
        mChangeAddressView = null;
        mFooterView = null;

        mSystemActivityDialog.dismiss();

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

    private void updateSectionsAndTitles() {
        // Rows are header, optional address, change-address, footer: three rows without a complete
        // address, four with one.
        mListItems.clear();
        mListItems.add(LIST_ITEM_HEADER_ADDRESS);
        if (haveMailingAddress())
            mListItems.add(LIST_ITEM_ADDRESS);
        mListItems.add(LIST_ITEM_CHANGE_ADDRESS);
        mListItems.add(LIST_ITEM_FOOTER);
    }

    private void setTitle() {
        if (getActivity() != null)
            getActivity().setTitle("Fulfillment");
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // Skipped when not attached. Otherwise the adapter is created on first use. It is
        // re-attached when the RecyclerView is new after a view recreation, since getAdapter()
        // then returns null. In other cases it is told its data changed.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new MailAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else {
                    if (mRecyclerView.getAdapter() == null) {
                        // Points the adapter at the fragment's list again before attaching it to
                        // the new RecyclerView.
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

    //	Mailing name and address
    //	------------------------

    private void fetchContactInfo() {
        // Shows the loading indicator; whichever contact-info subscriber below runs hides it.
        mSystemActivityDialog.showLoading(false);
        User.get(getActivity()).fetchContactInfo(getActivity());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactInfoMessage(User.GotUserContactInfoMessage message) {
        mSystemActivityDialog.hide();
        mGotContactInfo = true;

        // The reward goes to the member's current mailing name and address
        Address mailingAddress = User.get(getActivity()).getMailingAddress();
        if (mailingAddress != null && mailingAddress.getAddress1() != null && mailingAddress.getAddress1().length() > 0) {
            // If building or saving the JSON throws, the fulfillment keeps what it had and the
            // list is still rebuilt below.
            try {
                JSONObject mailing = new JSONObject();
                mailing.put("name", User.get(getActivity()).getMailingName() != null
                        ? User.get(getActivity()).getMailingName() : User.get(getActivity()).getName());
                mailing.put("address1", mailingAddress.getAddress1());
                mailing.put("address2", mailingAddress.getAddress2() != null ? mailingAddress.getAddress2() : "");
                mailing.put("city", mailingAddress.getCity() != null ? mailingAddress.getCity() : "");
                mailing.put("state", mailingAddress.getState() != null ? mailingAddress.getState() : "");
                mailing.put("zip", mailingAddress.getZip() != null ? mailingAddress.getZip() : "");
                mReward.getFulfillment().saveFulfillmentFromJSONObject(mailing);
            } catch (Exception e) {
                // keep the fulfillment's own mailing name and address
            }
        }

        updateSectionsAndTitles();
        updateUI();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactInfoMessage(User.FailedToGetUserContactInfoMessage message) {
        mSystemActivityDialog.hide();
        // A failed fetch still ends the waiting state, so the header and rows are drawn from
        // whatever address the fulfillment already holds.
        mGotContactInfo = true;

        updateSectionsAndTitles();
        updateUI();
    }

    /**
     * Complete only when address1, city, state and zip are all non-null and non-empty; address2 is
     * optional. This decides whether the address row is listed and which wording the header and
     * change row use.
     */
    private boolean haveMailingAddress() {
        Address address = mReward.getFulfillment().getAddress();
        return address != null
                && address.getAddress1() != null && address.getAddress1().length() > 0
                && address.getCity() != null && address.getCity().length() > 0
                && address.getState() != null && address.getState().length() > 0
                && address.getZip() != null && address.getZip().length() > 0;
    }

    /**
     * Returns an empty string instead of null so the result can be set on a text view and
     * concatenated into the dialog message.
     */
    private String mailingName() {
        String name = mReward.getFulfillment().getName();
        return name != null ? name : "";
    }

    /**
     * Joins address1, an optional address2 line, then the city/state/zip line; an empty address2
     * gives two lines. It dereferences the address, so it is only called after haveMailingAddress
     * has held: in the address row's bind and the dialog that row opens.
     */
    private String mailingAddress() {
        Address address = mReward.getFulfillment().getAddress();
        StringBuilder builder = new StringBuilder();
        builder.append(address.getAddress1());
        if (address.getAddress2() != null && address.getAddress2().length() > 0)
            builder.append("\n").append(address.getAddress2());
        builder.append("\n").append(address.cityStateZip());
        return builder.toString();
    }

    private void showContactInfo() {
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        // The back stack is cleared before MeFragment replaces the bottom-nav fragment, so this
        // redemption screen is not left beneath it.
        clearBackStack();

        MeFragment fragment = MeFragment.newInstance(null, null, null, true, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void showMailRedemptionDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Reward type 2 takes the drawing wording throughout (Enter), any other type the
            // Redeem wording. The message restates the points and the name and address that will
            // be used.
            builder.setTitle(mReward.getRewardType() == 2 ?
                    "Enter Drawing?" : "Redeem Reward?");
            builder.setMessage((mReward.getRewardType() == 2 ?
                    "Enter \"" : "Redeem \"") + mReward.getNameSpanned() + "\" for " +
                    Format.get().points(mReward.getPoints()) + " points?\n\nWe'll mail it to:\n" +
                    mailingName() + "\n" + mailingAddress());
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel removes the checkmark that the address row showed on tap.
                    if (mAddressView != null) {
                        mAddressView.getCheckImageView().setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Only the positive button redeems. The outcome is handled by the two redeem
            // subscribers below, which hide the indicator that redeemReward shows.
            builder.setPositiveButton(mReward.getRewardType() == 2 ?
                    "Enter!" : "Redeem!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mReward.getFulfillment().setSelectedMobile(false);
                    mReward.getFulfillment().selectEmail(-1);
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
        // Uses the error message User stored for the failed redemption when it is non-empty,
        // otherwise this generic text.
        String message = "There was an error redeeming your reward.  Please try again.";
        if (User.get(getActivity()).getErrorRedeemingReward() != null &&
                User.get(getActivity()).getErrorRedeemingReward().getMessage() != null &&
                User.get(getActivity()).getErrorRedeemingReward().getMessage().length() > 0)
            message = User.get(getActivity()).getErrorRedeemingReward().getMessage();
        mErrorRedeemingDialog.setMessage(message);
        mErrorRedeemingDialog.show();
    }

    private void redeemReward() {
        // Type 2 shows the entering indicator, others the redeeming one; it stays up until a
        // redeem message arrives or onPause hides it.
        if (mReward.getRewardType() == 2)
            mSystemActivityDialog.showEntering(true);
        else
            mSystemActivityDialog.showRedeeming(true);
        User.get(getActivity()).redeemReward(getActivity(), mReward);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeemedRewardMessage(User.RedeemedRewardMessage message) {
        mSystemActivityDialog.hide();

        // On success the reward, now carrying the mailing fulfillment, is handed to
        // RewardRedeemedFragment.
        RewardRedeemedFragment fragment = RewardRedeemedFragment.newInstance(mReward);
        showFragment(fragment, true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRedeemRewardMessage(User.FailedToRedeemRewardMessage message) {
        mSystemActivityDialog.hide();
        // Clears the checkmark so the row is unselected again before the error shows; tapping it
        // again retries.
        if (mAddressView != null) {
            mAddressView.getCheckImageView().setVisibility(View.INVISIBLE);
        }
        showErrorRedeemingDialog();
    }

    /**
     * Base holder that sends every row click to onClick, which does nothing unless a subclass
     * overrides it; the header and footer also mark themselves unclickable.
     */
    private abstract class MailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MailHolder(@NonNull LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO OP
        }
    }

    private class MailAdapter extends RecyclerView.Adapter<MailHolder> {
        private List<Integer> mListItems;

        private MailAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public MailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER_ADDRESS:
                    if (mHeaderAddressView == null)
                        mHeaderAddressView = new HeaderViewHolder(layoutInflater, parent);
                    return mHeaderAddressView;
                case RECYCLER_VIEW_TYPE_ADDRESS:
                    if (mAddressView == null)
                        mAddressView = new AddressViewHolder(layoutInflater, parent);
                    return mAddressView;
                case RECYCLER_VIEW_TYPE_CHANGE_ADDRESS:
                    if (mChangeAddressView == null)
                        mChangeAddressView = new TitleImageViewHolder(layoutInflater, parent);
                    return mChangeAddressView;
                default:
                    if (mFooterView == null)
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MailHolder viewHolder, int position) {
            // Binds through the cached fields instead of the passed holder; they are the same
            // objects because onCreateViewHolder returns the cached ones. The footer has nothing
            // to bind.
            int viewType = mListItems.get(position);
            switch (viewType) {
                case LIST_ITEM_HEADER_ADDRESS:
                    mHeaderAddressView.bind();
                    break;
                case LIST_ITEM_ADDRESS:
                    mAddressView.bind();
                    break;
                case LIST_ITEM_CHANGE_ADDRESS:
                    mChangeAddressView.bind();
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
            // Row codes 1 to 4 map to view types 11 to 14; any other code falls to the footer
            // type.
            int itemType = mListItems.get(position);

            switch (itemType) {
                case LIST_ITEM_HEADER_ADDRESS:
                    return RECYCLER_VIEW_TYPE_HEADER_ADDRESS;
                case LIST_ITEM_ADDRESS:
                    return RECYCLER_VIEW_TYPE_ADDRESS;
                case LIST_ITEM_CHANGE_ADDRESS:
                    return RECYCLER_VIEW_TYPE_CHANGE_ADDRESS;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    private class HeaderViewHolder extends MailHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind() {
            // Blank before any contact-info reply, so no address prompt shows before data arrives.
            // Afterwards the wording depends on whether the address is complete and whether the
            // reward type is 2.
            if (!mGotContactInfo)
                mTitleTextView.setText("");
            else if (!haveMailingAddress())
                mTitleTextView.setText("Please enter your mailing address so we can mail your " +
                        (mReward.getRewardType() == 2 ? "prize if you win." : "reward."));
            else if (mReward.getRewardType() == 2)
                mTitleTextView.setText("Where should we mail your prize if you win?");
            else
                mTitleTextView.setText("Where should we mail your reward?");
        }
    }

    private class AddressViewHolder extends MailHolder {
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mCheckImageView;

        ImageView getCheckImageView() {
            return mCheckImageView;
        }

        private AddressViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_textview);

            mCheckImageView = itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // Tints the checkmark with the primary color; it starts invisible and becomes visible
            // when the row is tapped.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                    PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind() {
            mTitleTextView.setText(mailingName());
            mSubtitleTextView.setText(mailingAddress());
        }

        @Override
        public void onClick(View view) {
            // The check gives immediate feedback. Cancelling the dialog or a failed redemption
            // hides it again, while success moves on to another fragment.
            mCheckImageView.setVisibility(View.VISIBLE);
            showMailRedemptionDialog();
        }
    }

    private class TitleImageViewHolder extends MailHolder {
        private TextView mTitleTextView;

        private TitleImageViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);

            ImageView checkImageView = itemView.findViewById(R.id.image_imageview);
            // The image is hidden; this row shows only its title.
            checkImageView.setVisibility(View.INVISIBLE);
        }

        private void bind() {
            // The wording follows haveMailingAddress: change when the address is complete, enter
            // otherwise.
            mTitleTextView.setText(haveMailingAddress() ? "Change my mailing address" : "Enter my mailing address");
        }

        @Override
        public void onClick(View view) {
            showContactInfo();
        }
    }

    private class FooterViewHolder extends MailHolder {
        private FooterViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }
    }
}
