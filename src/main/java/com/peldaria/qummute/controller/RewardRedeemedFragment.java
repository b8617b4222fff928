/*
 * Shows the screen that follows a reward redemption. It has a fixed seven-row list: the reward's
 * ad image, a share header, four share targets and a footer, plus a button that opens the mobile
 * coupon when the reward allows it. The reward arrives as a serialized argument, and onCreateView
 * swaps it for the locally stored copy when one exists; that copy then drives the share text, the
 * provider notice and the coupon. Each onResume rebuilds the rows and the adapter, then either
 * opens the coupon once or shows a provider dialog first. Sharing saves the loaded ad bitmap to
 * the media store and attaches it. When storage permission is missing, it asks for it and resumes
 * the pending share from the permission callback.
 */
package com.peldaria.qummute.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosted by BottomNavActivity, which getActivity() is cast to in onResume and onDestroyView.
 */
public class RewardRedeemedFragment extends BaseFragment {
    public static final String TAG = "QM_RewardRedeemedFrag";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    private RecyclerView   mRecyclerView;
    /**
     * Row kinds in display order, as LIST_ITEM_* values. The adapter holds this same list object,
     * so updateSectionsAndTitles refills it in place rather than replacing it.
     */
    private List<Integer>  mListItems;
    private RewardAdapter    mAdapter;
    private Reward mReward;
    private static final String ARGUMENT_REWARD = "reward";
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * True while a transition from onCreateAnimation is running; updateAdapter does no work while
     * it is set and leaves a note in mRefreshAdapter instead.
     */
    private boolean mFragmentAnimating;
    private AlertDialog mBrandRewardRedeemedDialog;
    /**
     * Set once the provider-dialog path has run, so later resumes do not show the dialog again on
     * their own.
     */
    private boolean mShowedBrandedDialog;
    /**
     * Computed in onCreate from the argument reward and cleared on the first onResume, so the
     * coupon opens automatically only once per fragment instance.
     */
    private boolean mGotoCoupon;
    /**
     * Pending-share flags. A share method sets its flag when it has to ask for storage permission,
     * and onRequestPermissionsResult replays that share and clears the flag.
     */
    private boolean mSharingToFacebook;
    private boolean mSharingToTwitter;
    private boolean mSharingToText;
    private boolean mSharingToEmail;
    /**
     * Becomes true after any permission result, granted or not. From then on, every share method
     * skips the permission check and goes straight to sharing.
     */
    private boolean mRequestedPermission;
    /**
     * Set when updateAdapter was skipped during a transition; onAnimationEnd checks it and replays
     * the update.
     */
    private boolean mRefreshAdapter;

    /**
     * Recycler view types, one per row kind. getItemViewType maps each LIST_ITEM_* value to the
     * type ten above it, e.g. LIST_ITEM_TWITTER (4) becomes 14.
     */
    private static final int RECYCLER_VIEW_TYPE_OFFER_AD = 11;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SHARE = 12;
    private static final int RECYCLER_VIEW_TYPE_FACEBOOK = 13;
    private static final int RECYCLER_VIEW_TYPE_TWITTER = 14;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 15;
    private static final int RECYCLER_VIEW_TYPE_TEXT = 16;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 17;

    /**
     * Row identifiers stored in mListItems, passed to each holder's constructor and bind method.
     */
    private static final int LIST_ITEM_OFFER_AD = 1;
    private static final int LIST_ITEM_HEADER_SHARE = 2;
    private static final int LIST_ITEM_FACEBOOK = 3;
    private static final int LIST_ITEM_TWITTER = 4;
    private static final int LIST_ITEM_EMAIL = 5;
    private static final int LIST_ITEM_TEXT = 6;
    private static final int LIST_ITEM_FOOTER = 7;

    /**
     * One cached holder per row kind. onCreateViewHolder hands these out and onBindViewHolder
     * binds through them, which relies on each row kind appearing only once in the list. They are
     * cleared in onDestroyView so a new view inflates fresh rows.
     */
    private OfferAdHolder       mOfferAdView;
    private HeaderViewHolder mHeaderShareView;
    private TitleIconViewHolder     mFacebookView;
    private TitleIconViewHolder     mTwitterView;
    private TitleIconViewHolder     mEmailView;
    private TitleIconViewHolder     mTextMessageView;
    private FooterViewHolder            mFooterView;

    // Request codes
    public static final int REQUEST_EXTERNAL_STORAGE_PERMISSIONS = 20;
    /**
     * Both storage permissions are requested together, while permissionToWriteToExternalStorage
     * checks only the write one.
     */
    public static final String[] EXTERNAL_STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    /**
     * Stores the reward under ARGUMENT_REWARD. With a null reward the bundle stays empty, and
     * mReward stays null after onCreate.
     */
    public static RewardRedeemedFragment newInstance(Reward reward) {
        Bundle args = new Bundle();

        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }

        RewardRedeemedFragment fragment = new RewardRedeemedFragment();

        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The framework recreates fragments through this no-argument constructor, so all starting
     * state has to come from the arguments bundle.
     */
    public RewardRedeemedFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(ARGUMENT_REWARD)) {
                mReward = (Reward)args.getSerializable(ARGUMENT_REWARD);
            }
        }

        // Created here rather than with the view, so the list outlives view recreation together
        // with the adapter that references it.
        mListItems = new ArrayList<>();

        // Uses the argument copy of the reward, because the fresher local copy is only loaded
        // later in onCreateView.
        mGotoCoupon = (mReward != null && mReward.getFulfillment() != null && mReward.getFulfillment().isSelectedMobile());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // make sure we use the freshest copy of the reward
        if (mReward != null && mReward.getRewardId() > 0) {
            // A reward id of zero or less skips this lookup, and when the store returns null the
            // argument copy is kept.
            Reward reward = Rewards.get(getActivity()).fetchLocallyStoredRewardWithId(getActivity(), mReward.getRewardId());

            if (reward != null) {
                mReward = reward;
            }
        }

        TextView redeemTextView = view.findViewById(R.id.redeem_text_view);
        redeemTextView.setText("Display Coupon");

        // The button is shown only when the fulfillment is marked as mobile. Its tap goes through
        // selectedDisplayCoupon, so the provider notice can appear before the coupon.
        if (mReward.getFulfillment() != null && mReward.getFulfillment().isSelectedMobile()) {
            redeemTextView.setVisibility(View.VISIBLE);

            redeemTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedDisplayCoupon();
                }
            });
        }
        else {
            redeemTextView.setVisibility(View.GONE);
        }

        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_container);

        // Pull-to-refresh and the spinner are turned off because the rows on this screen are a
        // fixed list with nothing to load.
        refreshLayout.setEnabled(false);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // Needed for the framework to call onPrepareOptionsMenu, which hides the host's menu items
        // on this screen.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animation resource id. Zero means no custom animation, so the default
        // handling applies and mFragmentAnimating stays false.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }


                @Override
                public void onAnimationEnd(Animation animation) {
                    // Replays an adapter update that updateAdapter skipped while the transition
                    // was running.
                    mFragmentAnimating = false;

                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }


                @Override
                public void onAnimationRepeat(Animation animation) {
                }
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
        if (menu.size() > 0) {
            // Hides every item the host activity added instead of removing it, so the items are
            // still there for the host's other screens.
            for (int i=0; i<menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is a BottomNavActivity. Its clear-back-stack flag stays set
        // while this fragment is shown and is reset in onDestroyView.
        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.setClearBackStack(true);
        }

        setTitle();
        // Refills the rows before updateUI, so the adapter always sees the full seven-item list.
        updateSectionsAndTitles();
        updateUI();

        // On resume, a pending auto-coupon goes first, through the brand dialog when a notice
        // applies. Otherwise the dialog alone is shown, and only once. Example: a mobile reward
        // from a provider whose name differs from the app shows the dialog, and its OK button then
        // opens the coupon.
        if (mGotoCoupon) {
            mGotoCoupon = false;

            if (shouldShowBrandNotice()) {
                showBrandRewardRedeemedDialog();
            }
            else {
                showMobileCoupon();
            }
        }
        else if (shouldShowBrandNotice() && !mShowedBrandedDialog) {
            // The dialog path sets mShowedBrandedDialog, so this branch fires only on the first
            // qualifying resume.
            showBrandRewardRedeemedDialog();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set before the switch, so the retried share below skips the permission check whatever
        // grantResults holds.
        mRequestedPermission = true;

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_PERMISSIONS: {
                // The flags are checked in row order, and each one is cleared before its share is
                // retried, so a flag is never replayed twice.
                if (mSharingToFacebook) {
                    mSharingToFacebook = false;
                    shareViaFacebook();
                }
                else if (mSharingToTwitter) {
                    mSharingToTwitter = false;
                    shareViaTwitter();
                }
                else if (mSharingToEmail) {
                    mSharingToEmail = false;
                    shareViaEmail();
                }
                else if (mSharingToText) {
                    mSharingToText = false;
                    shareViaTextMessage();
                }

                break;
            }

            default: {
                // Other request codes are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Only hides the activity dialog here; it is dismissed for good in onDestroyView.
        mSystemActivityDialog.hide();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the holders tied to the destroyed view, so the next onCreateViewHolder inflates
        // them against the new RecyclerView instead of reusing stale rows.
        mOfferAdView = null;
        mHeaderShareView = null;
        mFacebookView = null;
        mTwitterView = null;
        mEmailView = null;
        mTextMessageView = null;
        mFooterView = null;

        mSystemActivityDialog.dismiss();

        BottomNavActivity activity = (BottomNavActivity)getActivity();

        if (activity != null) {
            activity.setClearBackStack(false);
        }
    }


    private void updateSectionsAndTitles() {
        // Cleared first because this runs on every resume; without the clear, the seven rows would
        // repeat on each return to the screen.
        mListItems.clear();
        mListItems.add(LIST_ITEM_OFFER_AD);
        mListItems.add(LIST_ITEM_HEADER_SHARE);
        mListItems.add(LIST_ITEM_FACEBOOK);
        mListItems.add(LIST_ITEM_TWITTER);
        mListItems.add(LIST_ITEM_EMAIL);
        mListItems.add(LIST_ITEM_TEXT);
        mListItems.add(LIST_ITEM_FOOTER);
    }


    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Share");
        }
    }


    private void updateUI() {
        updateAdapter();
    }


    private void updateAdapter() {
        // Can run from an animation callback after the fragment has been detached, so it returns
        // early when the fragment is not added.
        if (!isAdded()) {
            return;
        }

        if (!mFragmentAnimating) {
            mRefreshAdapter = false;

            // First time through: the adapter is created over the shared mListItems.
            if (mAdapter == null) {
                mAdapter = new RewardAdapter(mListItems);

                mRecyclerView.setAdapter(mAdapter);
            }
            else {
                // A retained adapter meets a recreated RecyclerView, which has no adapter yet, so
                // the adapter is reattached rather than just notified.
                if (mRecyclerView.getAdapter() == null) {
                    mAdapter.setListItems(mListItems);

                    mRecyclerView.setAdapter(mAdapter);
                }
                else {
                    // Same view and same adapter: the list was refilled in place, so a full
                    // refresh redraws it.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        else {
            mRefreshAdapter = true;
        }
    }


    /**
     * Base row holder. It inflates the given layout and registers itself as the row's click
     * listener; subclasses override onClick where a row does something.
     */
    private abstract class RewardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RewardHolder(LayoutInflater inflater, ViewGroup parent, int layoutResource) {
            super(inflater.inflate(layoutResource, parent, false));

            itemView.setOnClickListener(this);
        }


        /**
         * Tags the row view with its LIST_ITEM_* value. Only OfferAdHolder.bind calls this,
         * through super.bind; the other holders' own bind methods leave the tag unset.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }


        public void onClick(View view) {
        }
    }


    /**
     * Adapter over the row list. It hands out the cached holders instead of building one per
     * position, which works because the list holds each row kind once.
     */
    private class RewardAdapter extends RecyclerView.Adapter<RewardHolder> {
        private List<Integer> mListItems;

        private RewardAdapter(List<Integer> listItems) {
            // Keeps a reference, not a copy, so refills of the fragment's list show up after
            // notifyDataSetChanged.
            mListItems = listItems;
        }

        @NonNull
        @Override
        public RewardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Each case creates its holder only if the cached field is empty, so a second request
            // for the same type returns the same holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_OFFER_AD: {
                    if (mOfferAdView == null) {
                        mOfferAdView = new OfferAdHolder(inflater, parent, LIST_ITEM_OFFER_AD);
                    }

                    return mOfferAdView;
                }

                case RECYCLER_VIEW_TYPE_HEADER_SHARE: {
                    if (mHeaderShareView == null) {
                        mHeaderShareView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_SHARE);
                    }

                    return mHeaderShareView;
                }

                case RECYCLER_VIEW_TYPE_FACEBOOK: {
                    if (mFacebookView == null) {
                        mFacebookView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_FACEBOOK);
                    }

                    return mFacebookView;
                }

                case RECYCLER_VIEW_TYPE_TWITTER: {
                    if (mTwitterView == null) {
                        mTwitterView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_TWITTER);
                    }

                    return mTwitterView;
                }

                case RECYCLER_VIEW_TYPE_EMAIL: {
                    if (mEmailView == null) {
                        mEmailView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_EMAIL);
                    }

                    return mEmailView;
                }

                case RECYCLER_VIEW_TYPE_TEXT: {
                    if (mTextMessageView == null) {
                        mTextMessageView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_TEXT);
                    }

                    return mTextMessageView;
                }

                // Any unknown view type falls back to the footer.
                case RECYCLER_VIEW_TYPE_FOOTER:
                default: {
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }

                    return mFooterView;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RewardHolder holder, int position) {
            // Binds through the cached fields rather than the holder parameter. Each field is the
            // holder onCreateViewHolder returned for that row kind, so both refer to the same
            // object.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_OFFER_AD: {
                    mOfferAdView.bind(listItem);

                    break;
                }

                case LIST_ITEM_HEADER_SHARE: {
                    mHeaderShareView.bind(listItem);

                    break;
                }

                case LIST_ITEM_FACEBOOK: {
                    mFacebookView.bind(listItem);

                    break;
                }

                case LIST_ITEM_TWITTER: {
                    mTwitterView.bind(listItem);

                    break;
                }

                case LIST_ITEM_EMAIL: {
                    mEmailView.bind(listItem);

                    break;
                }

                case LIST_ITEM_TEXT: {
                    mTextMessageView.bind(listItem);

                    break;
                }

                case LIST_ITEM_FOOTER:
                default: {
                    // Nothing to bind
                    mFooterView.bind();

                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Example: position 0 holds LIST_ITEM_OFFER_AD (1) and yields type 11. Unknown values
            // map to the footer type.
            switch (mListItems.get(position)) {
                case LIST_ITEM_OFFER_AD: {
                    return RECYCLER_VIEW_TYPE_OFFER_AD;
                }

                case LIST_ITEM_HEADER_SHARE: {
                    return RECYCLER_VIEW_TYPE_HEADER_SHARE;
                }

                case LIST_ITEM_FACEBOOK: {
                    return RECYCLER_VIEW_TYPE_FACEBOOK;
                }

                case LIST_ITEM_TWITTER: {
                    return RECYCLER_VIEW_TYPE_TWITTER;
                }

                case LIST_ITEM_EMAIL: {
                    return RECYCLER_VIEW_TYPE_EMAIL;
                }

                case LIST_ITEM_TEXT: {
                    return RECYCLER_VIEW_TYPE_TEXT;
                }

                case LIST_ITEM_FOOTER:
                default: {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            }
        }

        /**
         * Used when the retained adapter is reattached to a new RecyclerView.
         */
        void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }


    /**
     * Ad image row. uriForOfferAd also reads its ImageView to get the bitmap it attaches to
     * shares.
     */
    private class OfferAdHolder extends RewardHolder {
        private ImageView mImageView;
        private ProgressBar mProgressBar;

        public ImageView getImageView() {
            return mImageView;
        }

        private OfferAdHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_offer_ad);

            mImageView = itemView.findViewById(R.id.image_view);
            mProgressBar = itemView.findViewById(R.id.progress_bar);

            // The spinner stays visible until Picasso reports either success or failure.
            mProgressBar.setVisibility(View.VISIBLE);

            itemView.setClickable(false);
            mImageView.setClickable(false);
            mProgressBar.setClickable(false);
        }


        private void bind(int listItem) {
            super.bind(listItem);

            // Width is the scaled smaller of the device width and
            // Globals.MAX_WIDTH_TO_SCALE_OFFER_AD, and height keeps a 1.2 to 1 ratio. For s = 600,
            // the image is 600 by 500.
            float s = Device.scaledDimension(Math.min(Device.deviceWidth(), Globals.MAX_WIDTH_TO_SCALE_OFFER_AD));

            mImageView.getLayoutParams().width = (int)s;
            mImageView.getLayoutParams().height = (int)(s / 1.2f);

            // Device widths under 440 drop the image's top margin. The cast assumes the image's
            // layout params support margins.
            if (Device.deviceWidth() < 440) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mImageView.getLayoutParams();

                params.topMargin = 0;
            }

            // Needed so the new width, height and margin take effect on a view that is already
            // laid out.
            mImageView.requestLayout();

            // Loads the reward's ad image. Both callbacks hide the spinner, so it never keeps
            // spinning after a failed load.
            Picasso.get().load(mReward.getAd()).into(mImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }


                @Override
                public void onError(Exception e) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Non-clickable section title. Its text is set once in the constructor, so bind has nothing to
     * do.
     */
    private class HeaderViewHolder extends RewardHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            if (listItem == LIST_ITEM_HEADER_SHARE) {
                mTitleTextView.setText("Share!");
            }
        }


        private void bind(int listItem) {
        }
    }


    /**
     * Share row with a title and an icon; mListItem decides which share method a tap runs.
     */
    private class TitleIconViewHolder extends RewardHolder {
        private TextView mTitleTextView;
        private ImageView mIconImageView;
        private Integer mListItem;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_title_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_textview);
            mIconImageView = itemView.findViewById(R.id.mode_image_view);

            mListItem = listItem;

            // The email and text icons are tinted with SRC_IN, so each drawable's shape takes one
            // flat colour. The other two icons keep their own colours.
            switch (listItem) {
                case LIST_ITEM_FACEBOOK: {
                    mTitleTextView.setText("Facebook");

                    mIconImageView.setImageResource(R.drawable.ic_list_facebook);

                    break;
                }

                case LIST_ITEM_TWITTER: {
                    mTitleTextView.setText("Twitter");

                    mIconImageView.setImageResource(R.drawable.ic_list_twitter);

                    break;
                }

                case LIST_ITEM_EMAIL: {
                    mTitleTextView.setText("Email");

                    mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null), PorterDuff.Mode.SRC_IN);
                    mIconImageView.setImageResource(R.drawable.ic_list_emails);

                    break;
                }

                case LIST_ITEM_TEXT: {
                    mTitleTextView.setText("Text message");

                    mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), PorterDuff.Mode.SRC_IN);
                    mIconImageView.setImageResource(R.drawable.ic_chat_bubble);

                    break;
                }
            }
        }


        private void bind(int listItem) {
            mListItem = listItem;
        }


        @Override
        public void onClick(View view) {
            // A tap may start a permission request instead of sharing; in that case the share
            // resumes from onRequestPermissionsResult.
            switch (mListItem) {
                case LIST_ITEM_FACEBOOK: {
                    shareViaFacebook();

                    break;
                }

                case LIST_ITEM_TWITTER: {
                    shareViaTwitter();

                    break;
                }

                case LIST_ITEM_EMAIL: {
                    shareViaEmail();

                    break;
                }

                case LIST_ITEM_TEXT: {
                    shareViaTextMessage();

                    break;
                }
            }
        }
    }


    private class FooterViewHolder extends RewardHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }


        private void bind() {
        }
    }


    /**
     * Builds the share message and opens a chooser for a plain-text send intent, attaching the
     * saved ad image when there is one. Without write permission, and before any permission result
     * has arrived, it records the pending share and requests permission instead.
     */
    private void shareViaFacebook() {
        if (getActivity() == null) {
            return;
        }

        if (permissionToWriteToExternalStorage() || mRequestedPermission) {
            StringBuilder shareContent = new StringBuilder();

            if (mReward.getRewardType() == 2) {
                shareContent.append("I just entered this drawing for going green with ");
            }
            else {
                shareContent.append("I just got this reward for going green with ");
            }

            shareContent.append(Branding.get(getActivity()).getAppName());

            if (mReward.getRewardType() == 2) {
                shareContent.append(". Join me and you could win! ");
            }
            else {
                shareContent.append(". Join me and you can get rewards too! ");
            }

            shareContent.append(Branding.get(getActivity()).getAppWebsite());

            // Null when the ad is not loaded or the image could not be saved; the intent then
            // carries only text.
            Uri uri = uriForOfferAd();

            Intent i = new Intent(Intent.ACTION_SEND);

            i.setType("text/plain");

            if (uri != null) {
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }

            i.putExtra(Intent.EXTRA_TEXT, shareContent.toString());

            // The chooser lists every app that accepts a plain-text send, not just one service.
            startActivity(Intent.createChooser(i, "Share ..."));
        }
        else {
            mSharingToFacebook = true;

            requestPermissionToWriteToExternalStorage();
        }
    }


    /**
     * Same message and intent as shareViaFacebook; only the pending flag differs, so the user
     * still picks the app in the chooser.
     */
    private void shareViaTwitter() {
        if (getActivity() == null) {
            return;
        }

        if (permissionToWriteToExternalStorage() || mRequestedPermission) {
            StringBuilder shareContent = new StringBuilder();

            if (mReward.getRewardType() == 2) {
                shareContent.append("I just entered this drawing for going green with ");
            }
            else {
                shareContent.append("I just got this reward for going green with ");
            }

            shareContent.append(Branding.get(getActivity()).getAppName());

            if (mReward.getRewardType() == 2) {
                shareContent.append(". Join me and you could win! ");
            }
            else {
                shareContent.append(". Join me and you can get rewards too! ");
            }

            shareContent.append(Branding.get(getActivity()).getAppWebsite());

            Uri uri = uriForOfferAd();

            Intent i = new Intent(Intent.ACTION_SEND);

            i.setType("text/plain");

            if (uri != null) {
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }

            i.putExtra(Intent.EXTRA_TEXT, shareContent.toString());

            startActivity(Intent.createChooser(i, "Share ..."));
        }
        else {
            mSharingToTwitter = true;

            requestPermissionToWriteToExternalStorage();
        }
    }


    /**
     * Same message, but with an email MIME type and a fixed subject, so the chooser offers email
     * apps.
     */
    private void shareViaEmail() {
        if (getActivity() == null) {
            return;
        }

        if (permissionToWriteToExternalStorage() || mRequestedPermission) {
            StringBuilder shareContent = new StringBuilder();

            if (mReward.getRewardType() == 2) {
                shareContent.append("I just entered this drawing for going green with ");
            }
            else {
                shareContent.append("I just got this reward for going green with ");
            }

            shareContent.append(Branding.get(getActivity()).getAppName());

            if (mReward.getRewardType() == 2) {
                shareContent.append(". Join me and you could win! ");
            }
            else {
                shareContent.append(". Join me and you can get rewards too! ");
            }

            shareContent.append(Branding.get(getActivity()).getAppWebsite());

            Uri uri = uriForOfferAd();

            Intent i = new Intent(Intent.ACTION_SEND);

            i.setType("message/rfc822");

            if (uri != null) {
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }

            i.putExtra(Intent.EXTRA_SUBJECT, "Rewards for going green");
            i.putExtra(Intent.EXTRA_TEXT, shareContent.toString());

            startActivity(Intent.createChooser(i, "Share ..."));
        }
        else {
            mSharingToEmail = true;

            requestPermissionToWriteToExternalStorage();
        }
    }


    /**
     * Sends the message as an SMS body through a view intent aimed at smsto: with no recipient, so
     * the user picks the recipient in the messaging app.
     */
    private void shareViaTextMessage() {
        if (getActivity() == null) {
            return;
        }

        if (permissionToWriteToExternalStorage() || mRequestedPermission) {
            StringBuilder shareContent = new StringBuilder();

            if (mReward.getRewardType() == 2) {
                shareContent.append("I just entered this drawing for going green with ");
            }
            else {
                shareContent.append("I just got this reward for going green with ");
            }

            shareContent.append(Branding.get(getActivity()).getAppName());

            if (mReward.getRewardType() == 2) {
                shareContent.append(". Join me and you could win! ");
            }
            else {
                shareContent.append(". Join me and you can get rewards too! ");
            }

            shareContent.append(Branding.get(getActivity()).getAppWebsite());

            Uri uri = uriForOfferAd();

            Intent i = new Intent(Intent.ACTION_VIEW);

            i.setType("vnd.android-dir/mms-sms");

            if (uri != null) {
                i.putExtra(Intent.EXTRA_STREAM, uri);
            }

            i.putExtra("sms_body", shareContent.toString());
            i.setData(Uri.parse("smsto:"));

            startActivity(Intent.createChooser(i, "Share ..."));
        }
        else {
            mSharingToText = true;

            requestPermissionToWriteToExternalStorage();
        }
    }


    /**
     * Saves the ad bitmap currently shown to the media store, titled with the reward name, and
     * returns its content URI. It returns null when the ad row is gone, no image is loaded, or the
     * insert fails.
     */
    private Uri uriForOfferAd() {
        // we need the image so write it to storage first
        Bitmap bitmap = null;

        if (mOfferAdView != null) {
            ImageView imageView = mOfferAdView.getImageView();

            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();

                if (drawable != null) {
                    // The cast assumes the drawable Picasso set is a BitmapDrawable.
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                }
            }
        }

        Uri uri = null;

        if (bitmap != null && getActivity() != null) {
            // Each call inserts a new image, so sharing twice stores two copies.
            String storedPhotoURI = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                                                        bitmap,
                                                                        mReward.getName(),
                                                                        null);

            if (storedPhotoURI != null) {
                uri = Uri.parse(storedPhotoURI);
            }
        }

        return (uri);
    }


    private boolean permissionToWriteToExternalStorage() {
        if (getActivity() != null) {
            return (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }

        return (false);
    }


    /**
     * The result comes back in onRequestPermissionsResult under
     * REQUEST_EXTERNAL_STORAGE_PERMISSIONS.
     */
    private void requestPermissionToWriteToExternalStorage() {
        requestPermissions(EXTERNAL_STORAGE_PERMISSIONS, REQUEST_EXTERNAL_STORAGE_PERMISSIONS);
    }


    /**
     * True when the reward has a provider whose name is missing or differs from the app name.
     * Example: a provider named the same as the app gives false and the coupon opens directly; a
     * reward with no provider also gives false.
     */
    private boolean shouldShowBrandNotice() {
        return (mReward.getProvider() != null &&
                (mReward.getProvider().getName() == null ||
                 (mReward.getProvider().getName() != null && !mReward.getProvider().getName().equals(Branding.get(getActivity()).getAppName()))));
    }


    private void showBrandRewardRedeemedDialog() {
        // Type 2 rewards and fulfillment mode 0 skip the dialog. The flag is still set so onResume
        // does not retry, and a mobile reward goes straight to the coupon.
        if (mReward.getRewardType() == 2 || mReward.getFulfillment().getMode() == 0) {
            mShowedBrandedDialog = true;

            if (mReward.getFulfillment().isSelectedMobile()) {
                showMobileCoupon();
            }

            return;
        }

        String text = null;
        String website = null;
        String logo = null;

        // A provider with a missing or empty name gets fallback text built from the app name.
        // Website and logo stay null, so that dialog shows no logo.
        if (mReward.getProvider() == null || mReward.getProvider().getName() == null || mReward.getProvider().getName().length() <= 0) {
            // make sure there is always something to display about the reward provider
            text = Branding.get(getActivity()).getAppName() + " rewards are provided by Greenway Labs. Your reward may contain the Greenway Labs logo that you may need to display when using your reward.";
        }
        else if (mReward.getProvider() != null) {
            // A named provider without a description leaves text null, which skips the dialog
            // further down.
            if (mReward.getProvider().getProviderDescription() != null && mReward.getProvider().getProviderDescription().length() > 0) {
                text = mReward.getProvider().getProviderDescription();
            }

            if (mReward.getProvider().getWebsite() != null && mReward.getProvider().getWebsite().length() > 0) {
                website = mReward.getProvider().getWebsite();
            }

            if (mReward.getProvider().getLogoLarge() != null && mReward.getProvider().getLogoLarge().length() > 0) {
                logo = mReward.getProvider().getLogoLarge();
            }
        }

        if (text != null) {
            // Built once and reused; later calls only show it again.
            if (mBrandRewardRedeemedDialog == null && getActivity() != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_powered_by, mRecyclerView, false);

                TextView titleTextView = view.findViewById(R.id.title_textview);
                TextView textTextView = view.findViewById(R.id.message_textview);

                if (logo != null && logo.length() > 0) {
                    ImageView logoImageView = view.findViewById(R.id.logo_imageview);

                    // Starts empty and is filled in when Picasso finishes loading the logo.
                    logoImageView.setImageDrawable(null);

                    // The logo links to the website only when one is given.
                    if (website != null && website.length() > 0) {
                        logoImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                visitRewardProviderWebsite();
                            }
                        });
                    }

                    // Load failures are ignored; the logo view just stays empty.
                    Picasso.get().load(logo).into(logoImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                }

                titleTextView.setText("Your Reward");
                textTextView.setText(text);

                alertDialog.setView(view);
                // OK goes on to the coupon for mobile rewards; otherwise it only closes the
                // dialog.
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mReward.getFulfillment().isSelectedMobile()) {
                            showMobileCoupon();
                        }
                    }
                });

                mBrandRewardRedeemedDialog = alertDialog.create();
            }

            mShowedBrandedDialog = true;

            mBrandRewardRedeemedDialog.show();
        }
        else {
            // Nothing to show: the dialog is marked as handled and the flow continues as if OK had
            // been pressed.
            mShowedBrandedDialog = true;

            if (mReward.getFulfillment().isSelectedMobile()) {
                showMobileCoupon();
            }
        }
    }


    private void visitRewardProviderWebsite() {
        // Does nothing without a website; otherwise it opens the address with a view intent for
        // whichever app handles that URI.
        if (mReward.getProvider().getWebsite() == null || mReward.getProvider().getWebsite().length() <= 0) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(mReward.getProvider().getWebsite()));

        startActivity(intent);
    }


    /**
     * Tap handler for the display-coupon button. It makes the same choice as onResume, but here
     * the dialog shows on every tap, not just once.
     */
    private void selectedDisplayCoupon() {
        if (shouldShowBrandNotice()) {
            showBrandRewardRedeemedDialog();
        }
        else {
            showMobileCoupon();
        }
    }


    /**
     * Passes the current reward, which is the locally stored copy when onCreateView found one.
     */
    private void showMobileCoupon() {
        // show the coupon now
        showFragment(RewardCouponFragment.newInstance(mReward), true);
    }


    @Override
    public String getTAG() {
        return TAG;
    }


    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }
}
