/*
 * Shows the mobile coupon of a redeemed reward. newInstance packs the reward into the arguments
 * and onCreate restores it. onCreateView swaps in the locally stored copy when one exists, then
 * fills the views from the reward and its coupon, hiding any view whose value is empty. While the
 * fragment is resumed, a handler re-runs updateExpiry every second to keep a countdown current,
 * and onPause removes the pending callback so the loop stops. Expiry comes from the coupon's own
 * date or, failing that, from the last redemption date plus a fixed number of hours.
 */
package com.peldaria.qummute.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.MobileCoupon;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.view.Format;
import com.squareup.picasso.Picasso;

import java.util.Date;

/**
 * A fragment that shows the mobile coupon of a reward redeemed to this device
 *
 *     The coupon comes with the redeemed reward (Reward.getMobileCoupon), kept locally by Rewards until it expires
 */
public class RewardCouponFragment extends BaseFragment {

    /**
     * Returned by getTAG so BaseFragment callers can identify this fragment.
     */
    public static final String TAG = "QM_RewardCouponFragment";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String ARGUMENT_REWARD = "reward";

    /**
     * Stays null when newInstance got no reward; the layout then shows the unavailable message
     * with the logo and crown hidden.
     */
    private Reward mReward;

    private TextView mExpiryTextView;
    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that constructs
     * the fragment; the countdown ticks run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Each tick calls updateExpiry, which reposts this same runnable while time remains, forming a
     * one-second loop.
     */
    private final Runnable mExpiryRunnable = new Runnable() {
        @Override
        public void run() {
            updateExpiry();
        }
    };

    /**
     * A null reward leaves the bundle empty, so onCreate finds no key and mReward stays null.
     */
    public static RewardCouponFragment newInstance(Reward reward) {
        Bundle args = new Bundle();
        if (reward != null) {
            args.putSerializable(ARGUMENT_REWARD, reward);
        }

        RewardCouponFragment fragment = new RewardCouponFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The key check covers a bundle built from a null reward, which carries no entry.
        if (args != null && args.containsKey(ARGUMENT_REWARD)) {
            mReward = (Reward) args.getSerializable(ARGUMENT_REWARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward_coupon, container, false);
        matchActivityBackgroundColor(view);

        // make sure we use the freshest copy of the reward
        if (mReward != null && mReward.getRewardId() > 0) {
            // Only positive ids are looked up; if the store returns null, the copy passed in the
            // arguments is kept.
            Reward reward = Rewards.get(getActivity()).fetchLocallyStoredRewardWithId(getActivity(), mReward.getRewardId());
            if (reward != null) {
                mReward = reward;
            }
        }

        // A reward can exist without a coupon; that case takes the unavailable branch further
        // down.
        MobileCoupon coupon = mReward != null ? mReward.getMobileCoupon() : null;

        ImageView logoImageView = view.findViewById(R.id.reward_coupon_logo_image_view);
        TextView nameTextView = view.findViewById(R.id.reward_coupon_name_text_view);
        TextView memberTextView = view.findViewById(R.id.reward_coupon_member_text_view);
        mExpiryTextView = view.findViewById(R.id.reward_coupon_expiry_text_view);
        TextView promoCodeTextView = view.findViewById(R.id.reward_coupon_promo_code_text_view);
        ImageView barcodeImageView = view.findViewById(R.id.reward_coupon_barcode_image_view);
        TextView barcodeTextView = view.findViewById(R.id.reward_coupon_barcode_text_view);
        TextView usageTextView = view.findViewById(R.id.reward_coupon_usage_text_view);
        TextView randomTextView = view.findViewById(R.id.reward_coupon_random_text_view);
        ImageView crownImageView = view.findViewById(R.id.reward_coupon_crown_image_view);
        Button voucherButton = view.findViewById(R.id.reward_coupon_voucher_button);

        if (mReward != null) {
            // The spanned (formatted) name is used when present; otherwise the plain name.
            nameTextView.setText(mReward.getNameSpanned() != null ? mReward.getNameSpanned() : mReward.getName());

            String logo = null;
            // The provider's coupon logo wins when non-empty, then the reward's own logo; with
            // neither, logo stays null and showImage hides the view.
            if (mReward.getProvider() != null && mReward.getProvider().getLogoCoupon() != null
                    && mReward.getProvider().getLogoCoupon().length() > 0) {
                logo = mReward.getProvider().getLogoCoupon();
            } else if (mReward.getLogo() != null && mReward.getLogo().length() > 0) {
                logo = mReward.getLogo();
            }
            showImage(logoImageView, logo);

            // Entertainment coupons show their spinning crown so the coupon can't be passed off as a screenshot
            if (mReward.getProvider() != null && mReward.getProvider().getProviderId() == Globals.REWARD_PROVIDER_ENTERTAINMENT) {
                showImage(crownImageView, Globals.REWARD_PROVIDER_ENTERTAINMENT_COUPON_SPINNING_CROWN);
            } else {
                crownImageView.setVisibility(View.GONE);
            }
        } else {
            logoImageView.setVisibility(View.GONE);
            crownImageView.setVisibility(View.GONE);
        }

        if (coupon != null) {
            showText(memberTextView, coupon.fullName());
            // The label is added only for a non-empty code; passing null makes showText hide the
            // view instead of showing a bare prefix.
            showText(promoCodeTextView, coupon.getPromoCode() != null && coupon.getPromoCode().length() > 0
                    ? "Promo code: " + coupon.getPromoCode() : null);
            showImage(barcodeImageView, coupon.getBarcodeImage());
            showText(barcodeTextView, coupon.getBarcodeText());
            showText(usageTextView, coupon.getUsage());
            showText(randomTextView, coupon.getRandom());

            // Declared final so the click listener below can capture it.
            final String voucher = coupon.getVoucher();
            if (voucher != null && voucher.length() > 0) {
                voucherButton.setVisibility(View.VISIBLE);
                voucherButton.setText("View Voucher");
                voucherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVoucher(voucher);
                    }
                });
            } else {
                voucherButton.setVisibility(View.GONE);
            }
        } else {
            // Without a coupon, the member line is reused for this message and every other coupon
            // view is hidden.
            memberTextView.setText("\uD83D\uDE15  Sorry, this coupon is no longer available on this device");
            promoCodeTextView.setVisibility(View.GONE);
            barcodeImageView.setVisibility(View.GONE);
            barcodeTextView.setVisibility(View.GONE);
            usageTextView.setVisibility(View.GONE);
            randomTextView.setVisibility(View.GONE);
            voucherButton.setVisibility(View.GONE);
        }

        // Required for the fragment to take part in the options menu, so onPrepareOptionsMenu runs
        // and can hide the items.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item already in the menu, so the coupon screen offers no menu actions.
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
        // Starts or restarts the countdown each time the fragment returns to the foreground.
        updateExpiry();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without this, the runnable would keep reposting and updating the view after the fragment
        // leaves the screen.
        mHandler.removeCallbacks(mExpiryRunnable);
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Your Coupon");
        }
    }

    /**
     * Returns null when there is no coupon or no date to count from. For example, with the
     * constant set to 2 hours, a redemption at time T expires at T + 2 × 3600 × 1000 = T +
     * 7,200,000 ms.
     */
    private Date expiryDate() {
        if (mReward == null || mReward.getMobileCoupon() == null) {
            return null;
        }
        if (mReward.getMobileCoupon().getExpiry() != null) {
            return mReward.getMobileCoupon().getExpiry();
        }
        if (mReward.getUserLastRedeemedDate() != null) {
            return new Date(mReward.getUserLastRedeemedDate().getTime()
                    + (long) (Globals.MOBILE_COUPON_EXPIRATION_IN_HOURS * Globals.SECONDS_PER_HOUR * 1000));
        }
        return null;
    }

    private void updateExpiry() {
        // Clearing first keeps at most one pending tick when this is called from both onResume and
        // the runnable.
        mHandler.removeCallbacks(mExpiryRunnable);

        Date expiry = expiryDate();
        if (expiry == null) {
            mExpiryTextView.setVisibility(View.GONE);
            return;
        }

        mExpiryTextView.setVisibility(View.VISIBLE);
        // Integer division truncates. For example, 90,999 ms left gives 90 seconds, while 999 ms
        // left gives 0 and falls to the expired text.
        long secondsLeft = (expiry.getTime() - new Date().getTime()) / 1000;
        if (secondsLeft > 0) {
            mExpiryTextView.setText("Expires in " + Format.get().elapsedTime(secondsLeft));
            // The next tick is scheduled only while time remains, so the loop ends by itself once
            // the coupon expires.
            mHandler.postDelayed(mExpiryRunnable, 1000);
        } else {
            mExpiryTextView.setText("This coupon has expired");
        }
    }

    /**
     * Null or empty text hides the view rather than leaving an empty gap.
     */
    private void showText(TextView textView, CharSequence text) {
        if (text != null && text.length() > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void showImage(ImageView imageView, String url) {
        if (url != null && url.length() > 0) {
            imageView.setVisibility(View.VISIBLE);
            // Picasso loads the image asynchronously; the view is made visible before the image
            // arrives.
            Picasso.get().load(url).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void showVoucher(String voucher) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The voucher string is treated as a URI, and the system chooses which app views it.
            intent.setData(Uri.parse(voucher));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URI; a toast replaces the crash.
            Toast.makeText(getActivity(), "No app can open the voucher", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
