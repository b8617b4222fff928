/*
 * Builds the app's "More" screen. It is a sectioned RecyclerView whose rows are integer ids,
 * rebuilt from the current user, branding, cobranding, social network, message and special event
 * state. On resume it first checks for blocking account prompts; if none applies, it follows the
 * first matching navigation flag from its arguments after a fixed delay. It then rebuilds the rows
 * and starts a chain of fetches. The chain runs over EventBus: each fetch's success or failure
 * event starts the next fetch, ending in doneFetchingSpecialEvents. That method rebuilds the rows,
 * refreshes the adapter and then opens a preselected special event or a pending poll. Row taps are
 * dispatched by the id stored in each row's view tag to the show methods, which replace the
 * fragment, open a link or show the commute calculator.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.CommuteMileageRate;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.SocialNetwork;
import com.peldaria.qummute.model.SocialNetworks;
import com.peldaria.qummute.model.SpecialEvent;
import com.peldaria.qummute.model.SpecialEvents;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.CommuteCalculator;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as a subscriber to the model singletons' EventBus results and as the only owner of the row
 * list the adapter draws.
 */
public class MoreFragment extends BaseFragment {

    /**
     * Reported to the base class through getFragmentContainerType().
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    public static final String TAG = "QM_MoreFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreate. A key missing from the bundle
     * reads as false or 0, which leaves the matching navigation request off.
     */
    private static final String ARGUMENT_CONTACT_US_TYPE = "contact_us_type";
    private static final String ARGUMENT_DONT_SHOW_POLL = "dont_show_poll";
    private static final String ARGUMENT_GOTO_CALCULATOR = "goto_calculator";
    private static final String ARGUMENT_GOTO_CONTACT_US = "goto_contact_us";
    private static final String ARGUMENT_GOTO_FAQS = "goto_faqs";
    private static final String ARGUMENT_GOTO_HELP = "goto_help";
    private static final String ARGUMENT_GOTO_LEGAL_DOCUMENTS = "goto_legal_documents";
    private static final String ARGUMENT_GOTO_MESSAGES = "goto_message";
    private static final String ARGUMENT_GOTO_MEMBER_DETAILS = "goto_member_details";
    private static final String ARGUMENT_GOTO_PARTNER = "goto_partner";
    private static final String ARGUMENT_GOTO_SOCIAL_MEDIA = "goto_social_media";
    private static final String ARGUMENT_GOTO_SPECIAL_EVENT = "goto_special_event";
    private static final String ARGUMENT_GOTO_SPECIAL_EVENT_LEADERBOARD = "goto_special_leaderboard";
    private static final String ARGUMENT_GOTO_SPECIAL_EVENT_RULES_PRIZES = "goto_special_event_rules_prizes";
    private static final String ARGUMENT_GOTO_TRANS_OPTIONS = "goto_trans_options";
    private static final String ARGUMENT_PRESELECTED_HELP_TOPIC_ID = "preselected_help_topic_id";
    private static final String ARGUMENT_PRESELECTED_MEMBER_ID = "preselected_member_id";
    private static final String ARGUMENT_PRESELECTED_MESSAGE_ID = "preselected_message_id";
    private static final String ARGUMENT_PRESELECTED_PARTNER_ID = "preselected_partner_id";
    private static final String ARGUMENT_PRESELECTED_SPECIAL_EVENT_ID = "preselected_special_event_id";

    /**
     * Header and footer ids share one int space with the LIST_ITEM_ ids below, so mListItems can
     * hold headers, rows and the footer as plain Integers. Every value must stay distinct, because
     * each is a case label in the same switch statements and a duplicate would not compile.
     */
    private static final int FOOTER = 26;
    private static final int HEADER_CONNECT = 23;
    private static final int HEADER_OTHER = 25;
    private static final int HEADER_RESOURCES = 24;
    private static final int HEADER_SPECIAL_EVENTS = 22;

    /**
     * LIST_ITEM_SPECIAL_EVENT is added once per event; every other id appears at most once in a
     * built list.
     */
    private static final int LIST_ITEM_ABOUT = 3;
    private static final int LIST_ITEM_COBRAND1 = 4;
    private static final int LIST_ITEM_COBRAND2 = 5;
    private static final int LIST_ITEM_COMMUTE_CALCULATOR = 13;
    private static final int LIST_ITEM_CONTACT_US = 18;
    private static final int LIST_ITEM_ERH_GRH = 11;
    private static final int LIST_ITEM_FACEBOOK = 6;
    private static final int LIST_ITEM_FAQS = 15;
    private static final int LIST_ITEM_HELP = 16;
    private static final int LIST_ITEM_HOW_IT_WORKS = 14;
    private static final int LIST_ITEM_INSTAGRAM = 8;
    private static final int LIST_ITEM_LEGAL = 17;
    private static final int LIST_ITEM_LINKEDIN = 9;
    private static final int LIST_ITEM_MESSAGES = 2;
    private static final int LIST_ITEM_PREFERENCES = 19;
    private static final int LIST_ITEM_RATE_APP = 20;
    private static final int LIST_ITEM_SPECIAL_EVENT = 1;
    private static final int LIST_ITEM_TRANSPORTATION_OPTIONS = 12;
    private static final int LIST_ITEM_TWITTER = 7;
    private static final int LIST_ITEM_VERSION = 21;
    private static final int LIST_ITEM_YOUTUBE = 10;

    /**
     * View types form a separate number space from row ids. getItemViewType maps each row id to
     * one of these, and onCreateViewHolder picks the holder class from it, with unknown types
     * falling back to the plain title holder.
     */
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 7;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 6;
    private static final int RECYCLER_VIEW_TYPE_SPECIAL_EVENT = 5;
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_TITLE_DETAIL = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON = 3;
    private static final int RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL = 4;

    /**
     * Set once a poll fragment has been requested, so the two callers of checkToShowPoll (the
     * delayed post in onResume and doneFetchingSpecialEvents) open it at most once. It is cleared
     * on pull-to-refresh and in onDestroyView.
     */
    private boolean mShowingPoll;
    /**
     * True from the start of a pull-to-refresh until doneFetchingSpecialEvents. It blocks a second
     * refresh from starting and makes each fetch step call the refresh variant without the loading
     * dialog.
     */
    private boolean mRefreshing;
    /**
     * Replaced with a new view on each onCreateView, which is why updateAdapter checks whether it
     * already has an adapter.
     */
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SystemActivityDialog mSystemActivityDialog;
    private CommuteCalculator mCommuteCalculator;
    private Picasso mPicasso;

    /**
     * Created on the first updateAdapter and kept across view recreation. It shares the mListItems
     * list instance, which updateSectionsAndTitle refills in place.
     */
    private MoreAdapter mAdapter;
    private List<Integer> mListItems;

    /**
     * Set when the last rebuild changed the number of rows. updateAdapter then reattaches the
     * adapter instead of only notifying it.
     */
    private boolean mUpdatedListItems;
    /**
     * Set when updateAdapter was called during a fragment animation. The animation's end listener
     * uses it to apply the deferred update.
     */
    private boolean mRefreshAdapter;
    /**
     * True between onAnimationStart and onAnimationEnd of a custom enter or exit animation.
     */
    private boolean mFragmentAnimating;

    /**
     * Partner id that showCobrand hands to CobrandFragment. It is set from a tapped cobrand row or
     * from the preselected partner id just before showCobrand runs.
     */
    private int mCobrandId;
    /**
     * Navigation requests copied from the arguments. Each show method clears its own flag, and
     * resets its preselected id to -1 where it has one, so a later resume or tap does not repeat
     * the request.
     */
    private int mContactUsType;
    private boolean mDontShowPoll;
    private boolean mGoToContactUs;
    private boolean mGoToFAQs;
    private boolean mGoToHelp;
    private boolean mGoToLegalDocuments;
    private boolean mGoToMessages;
    private boolean mGoToMemberDetails;
    private boolean mGoToPartner;
    private boolean mGoToSocialMedia;
    private boolean mGoToSpecialEvent;
    private boolean mGoToSpecialEventLeaderboard;
    private boolean mGoToSpecialEventRulesPrizes;
    private boolean mGoToTransOptions;
    private boolean mGotoCalculator;
    private int mPreselectedHelpTopicId;
    private int mPreselectedMemberId;
    private int mPreselectedMessageId;
    private int mPreselectedPartnerId;
    private int mPreselectedSpecialEventId;

    /**
     * Packs every navigation flag and preselected id into the arguments bundle. onCreate reads
     * them back by key, so the parameter order only matters to callers. When several flags are
     * true, onResume acts on the first in its if/else order; special events and the calculator are
     * handled by the fetch callbacks instead.
     */
    public static MoreFragment newInstance(boolean contactUs, boolean faqs, boolean help, boolean legalDocuments, boolean messages, boolean memberDetails, boolean partner, boolean socialMedia, boolean specialEvent, boolean leaderboard,
                                           boolean rulesPrizes, boolean transOptions, boolean calculator,
                                           boolean dontShowPoll, int contactUsType, int preselectedHelpTopicId, int preselectedMessageId, int preselectedPartnerId, int preselectedMemberId,
                                           int preselectedSpecialEventId) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_CONTACT_US, contactUs);
        args.putBoolean(ARGUMENT_GOTO_FAQS, faqs);
        args.putBoolean(ARGUMENT_GOTO_HELP, help);
        args.putBoolean(ARGUMENT_GOTO_LEGAL_DOCUMENTS, legalDocuments);
        args.putBoolean(ARGUMENT_GOTO_MESSAGES, messages);
        args.putBoolean(ARGUMENT_GOTO_MEMBER_DETAILS, memberDetails);
        args.putBoolean(ARGUMENT_GOTO_PARTNER, partner);
        args.putBoolean(ARGUMENT_GOTO_SOCIAL_MEDIA, socialMedia);
        args.putBoolean(ARGUMENT_GOTO_SPECIAL_EVENT, specialEvent);
        args.putBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_LEADERBOARD, leaderboard);
        args.putBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_RULES_PRIZES, rulesPrizes);
        args.putBoolean(ARGUMENT_GOTO_TRANS_OPTIONS, transOptions);
        args.putBoolean(ARGUMENT_GOTO_CALCULATOR, calculator);
        args.putBoolean(ARGUMENT_DONT_SHOW_POLL, dontShowPoll);
        args.putInt(ARGUMENT_CONTACT_US_TYPE, contactUsType);
        args.putInt(ARGUMENT_PRESELECTED_HELP_TOPIC_ID, preselectedHelpTopicId);
        args.putInt(ARGUMENT_PRESELECTED_MESSAGE_ID, preselectedMessageId);
        args.putInt(ARGUMENT_PRESELECTED_MEMBER_ID, preselectedMemberId);
        args.putInt(ARGUMENT_PRESELECTED_PARTNER_ID, preselectedPartnerId);
        args.putInt(ARGUMENT_PRESELECTED_SPECIAL_EVENT_ID, preselectedSpecialEventId);
        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments every flag stays false and every id 0, so the screen opens with no
        // navigation request.
        if (args != null) {
            mGoToContactUs = args.getBoolean(ARGUMENT_GOTO_CONTACT_US);
            mGoToFAQs = args.getBoolean(ARGUMENT_GOTO_FAQS);
            mGoToHelp = args.getBoolean(ARGUMENT_GOTO_HELP);
            mGoToLegalDocuments = args.getBoolean(ARGUMENT_GOTO_LEGAL_DOCUMENTS);
            mGoToMessages = args.getBoolean(ARGUMENT_GOTO_MESSAGES);
            mGoToMemberDetails = args.getBoolean(ARGUMENT_GOTO_MEMBER_DETAILS);
            mGoToPartner = args.getBoolean(ARGUMENT_GOTO_PARTNER);
            mGoToSocialMedia = args.getBoolean(ARGUMENT_GOTO_SOCIAL_MEDIA);
            mGoToSpecialEvent = args.getBoolean(ARGUMENT_GOTO_SPECIAL_EVENT);
            mGoToSpecialEventLeaderboard = args.getBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_LEADERBOARD);
            mGoToSpecialEventRulesPrizes = args.getBoolean(ARGUMENT_GOTO_SPECIAL_EVENT_RULES_PRIZES);
            mGoToTransOptions = args.getBoolean(ARGUMENT_GOTO_TRANS_OPTIONS);
            mGotoCalculator = args.getBoolean(ARGUMENT_GOTO_CALCULATOR);
            mDontShowPoll = args.getBoolean(ARGUMENT_DONT_SHOW_POLL);
            mContactUsType = args.getInt(ARGUMENT_CONTACT_US_TYPE);
            mPreselectedHelpTopicId = args.getInt(ARGUMENT_PRESELECTED_HELP_TOPIC_ID);
            mPreselectedMessageId = args.getInt(ARGUMENT_PRESELECTED_MESSAGE_ID);
            mPreselectedMemberId = args.getInt(ARGUMENT_PRESELECTED_MEMBER_ID);
            mPreselectedPartnerId = args.getInt(ARGUMENT_PRESELECTED_PARTNER_ID);
            mPreselectedSpecialEventId = args.getInt(ARGUMENT_PRESELECTED_SPECIAL_EVENT_ID);
        }

        // Created here rather than in onCreateView so the same list, and the adapter that
        // references it, survive the view being destroyed and recreated.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView. EventBus rejects registering a subscriber that
        // is already registered, so registration follows the view's lifetime rather than the
        // fragment's.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // Device.swipeDistance() sets how far the list must be pulled before a refresh starts.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a chain is already running is ignored. mRefreshing is cleared only
                // when doneFetchingSpecialEvents runs.
                if (!mRefreshing) {
                    mRefreshing = true;
                    // Clearing the flag lets checkToShowPoll open a still-unanswered poll again
                    // once the refresh completes.
                    mShowingPoll = false;

                    // Logged-in users start the chain at cobranding, which continues to messages.
                    // Logged-out users skip both and start at social networks.
                    if (User.get(getActivity()).isLoggedIn()) {
                        fetchCobranding();
                    } else {
                        fetchSocialNetworks();
                    }
                }
            }
        });

        // One dialog per view, hidden in onPause and dismissed in onDestroyView.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Wraps only custom animations (nextAnim > 0). The listener holds back adapter updates while
     * the transition runs and applies them once it ends.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                List<Integer> listItems;

                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                    // Snapshot of the rows at the start of the animation, compared against the
                    // current rows when it ends.
                    listItems = new ArrayList<>(mListItems);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        // Reapplies only when the rows changed during the animation. Example: a
                        // 12-item snapshot against a current list of 15 differs in size, so
                        // updateAdapter runs. Equal size with every current id present in the
                        // snapshot counts as unchanged, even if the order differs.
                        if (listItems == null || listItems.size() != mListItems.size() || !listItems.containsAll(mListItems)) {
                            updateAdapter();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        } else {
            // Without a custom animation resource the base behaviour is kept, and
            // mFragmentAnimating is never set.
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Clears the whole menu passed in, so no options items appear while this fragment is shown,
     * including any added before this call.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // All resume work is gated on updateMoreFragment() from the base class. When it returns
        // false, resume does nothing beyond the superclass call.
        if (updateMoreFragment()) {
            setTitle();

            // The three account prompts are checked in this order and cannot be dismissed by back
            // or by tapping outside. While one applies, no navigation flag or poll is acted on
            // during this resume. Its button switches the bottom navigation to a MeFragment
            // screen.
            if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle("Change Password");
                builder.setMessage("Please update your password before continuing.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPassword();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle("Update Profile");
                builder.setMessage("We periodically require members to update their profile to ensure their information is correct.\n\nBefore continuing, please check the information in your profile and re-save it.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setTitle("Verify Your Account");
                builder.setMessage("We recently sent you an email with a link that you must click on in order to verify your account. Please check your email and click the link before continuing.\n\nFor additional details regarding your email verification, you can view your profile.");
                builder.setPositiveButton("Go to Profile", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProfile();
                    }
                });
                builder.show();
            } else if (mGoToContactUs) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showContactUs();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToFAQs) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFAQs();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToHelp) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showHelp();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToLegalDocuments) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLegalDocuments();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToMessages && User.get(getActivity()).isLoggedIn()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMessages();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToMemberDetails && User.get(getActivity()).isLoggedIn() && mPreselectedMemberId > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMemberDetails();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToPartner && User.get(getActivity()).isLoggedIn() && mPreselectedPartnerId > 0) {
                // Set now because showCobrand reads mCobrandId when the delayed runnable fires.
                mCobrandId = mPreselectedPartnerId;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCobrand();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToSocialMedia) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The navigation request shows all five networks; a tapped single-network
                        // row passes only its own flag.
                        showSocialMedia(true, true, true, true, true);
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGoToTransOptions) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTransOptions();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkToShowPoll();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            }

            // Rows are built first from what the model singletons already hold, so the list shows
            // at once. doneFetchingSpecialEvents rebuilds it after the fetches finish.
            updateSectionsAndTitle();
            updateUI();

            // Runs alongside the fetch chain. Its success event is what opens the calculator when
            // a calculator request is pending.
            CommuteMileageRate.get().fetchRate(getActivity());

            if (User.get(getActivity()).isLoggedIn()) {
                fetchCobranding();
            } else {
                fetchSocialNetworks();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides, rather than dismisses, the loading dialog so it can be shown again by a later
        // fetch on the same view.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed here because onCreateView builds a new dialog for the next view.
        mSystemActivityDialog.dismiss();

        // Stops the spinner so a recreated view does not start with a stale refreshing state.
        mSwipeRefreshLayout.setRefreshing(false);

        mShowingPoll = false;

        // After this, the fetch results that arrive are no longer delivered here. mRefreshing is
        // cleared only by doneFetchingSpecialEvents, so if this happens mid-chain it stays set and
        // pull-to-refresh is ignored.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the row ids in display order: special events, Connect, Resources, Other, then the
     * footer. Sections with nothing to show drop their header; Resources and Other always have
     * rows. Example: a logged-out user with no events or social networks gets 10 ids (the
     * Resources header, calculator, how it works, FAQs, legal, contact us, the Other header,
     * preferences, version, footer). Logging in with no branding extras adds the Connect header,
     * messages, transportation options, help and rate app, for 15.
     */
    private void updateSectionsAndTitle() {
        List<Integer> newListItems = new ArrayList<>();

        // One LIST_ITEM_SPECIAL_EVENT per event. The binder maps each row to an event by its
        // position after this header, so these rows must stay first in the list, directly after
        // HEADER_SPECIAL_EVENTS.
        if (SpecialEvents.get().getEvents() != null && SpecialEvents.get().getEvents().size() > 0) {
            newListItems.add(HEADER_SPECIAL_EVENTS);
            for (int i=0; i<SpecialEvents.get().getEvents().size(); i++) {
                newListItems.add(LIST_ITEM_SPECIAL_EVENT);
            }
        }

        // Collected separately so the Connect header is only added when at least one of its rows
        // exists.
        List<Integer> connectItems = new ArrayList<>();
        if (User.get(getActivity()).isLoggedIn()) {
            connectItems.add(LIST_ITEM_MESSAGES);
            // About needs all three: branding on, about-us enabled and a non-null store website.
            if (Branding.get(getActivity()).isBranded() && Branding.get(getActivity()).isShowAboutUs() && Branding.get(getActivity()).getAppStoreWebsite() != null) {
                connectItems.add(LIST_ITEM_ABOUT);
            }
            // Cobrand rows need both the branding permission and a positive id currently held by
            // Cobranding.
            if (Branding.get(getActivity()).isAllowCobrand1() && Cobranding.get().getCobrandId1() > 0) {
                connectItems.add(LIST_ITEM_COBRAND1);
            }
            if (Branding.get(getActivity()).isAllowCobrand2() && Cobranding.get().getCobrandId2() > 0) {
                connectItems.add(LIST_ITEM_COBRAND2);
            }
        }
        // Social rows depend only on a non-null, non-empty list, whether or not the user is logged
        // in. The showFacebook family relies on this check when it reads the list size.
        if (SocialNetworks.get().getFacebook() != null && SocialNetworks.get().getFacebook().size() > 0) {
            connectItems.add(LIST_ITEM_FACEBOOK);
        }
        if (SocialNetworks.get().getTwitter() != null && SocialNetworks.get().getTwitter().size() > 0) {
            connectItems.add(LIST_ITEM_TWITTER);
        }
        if (SocialNetworks.get().getInstagram() != null && SocialNetworks.get().getInstagram().size() > 0) {
            connectItems.add(LIST_ITEM_INSTAGRAM);
        }
        if (SocialNetworks.get().getLinkedIn() != null && SocialNetworks.get().getLinkedIn().size() > 0) {
            connectItems.add(LIST_ITEM_LINKEDIN);
        }
        if (SocialNetworks.get().getYouTube() != null && SocialNetworks.get().getYouTube().size() > 0) {
            connectItems.add(LIST_ITEM_YOUTUBE);
        }

        if (connectItems.size() > 0) {
            newListItems.add(HEADER_CONNECT);
            newListItems.addAll(connectItems);
        }

        newListItems.add(HEADER_RESOURCES);
        if (User.get(getActivity()).isLoggedIn()) {
            // The ERH/GRH row also needs a non-empty name, because that name is the row's title.
            if (Branding.get(getActivity()).getERHGRHName() != null && Branding.get(getActivity()).getERHGRHName().length() > 0) {
                newListItems.add(LIST_ITEM_ERH_GRH);
            }
            newListItems.add(LIST_ITEM_TRANSPORTATION_OPTIONS);
        }
        newListItems.add(LIST_ITEM_COMMUTE_CALCULATOR);
        newListItems.add(LIST_ITEM_HOW_IT_WORKS);
        newListItems.add(LIST_ITEM_FAQS);
        if (User.get(getActivity()).isLoggedIn()) {
            newListItems.add(LIST_ITEM_HELP);
        }
        newListItems.add(LIST_ITEM_LEGAL);
        newListItems.add(LIST_ITEM_CONTACT_US);

        newListItems.add(HEADER_OTHER);
        newListItems.add(LIST_ITEM_PREFERENCES);
        if (User.get(getActivity()).isLoggedIn()) {
            newListItems.add(LIST_ITEM_RATE_APP);
        }
        newListItems.add(LIST_ITEM_VERSION);

        newListItems.add(FOOTER);

        // Only the count is compared. A rebuild that swaps rows but keeps the count leaves this
        // false, and updateAdapter then uses notifyDataSetChanged, which still rebinds every row.
        mUpdatedListItems = newListItems.size() != mListItems.size();

        // Refilled in place rather than replaced, because MoreAdapter holds this same list
        // instance.
        mListItems.clear();
        mListItems.addAll(newListItems);
    }

    private void setTitle() {
        // Rechecks updateMoreFragment() and an attached activity before writing the activity
        // title.
        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle("More");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Applies mListItems to the RecyclerView, or defers the update while a fragment animation
     * runs.
     */
    private void updateAdapter() {
        // Skipped when the fragment is not attached, since the views and resources used in binding
        // may be unavailable.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                // The first call creates the adapter over mListItems and attaches it.
                if (mAdapter == null) {
                    mAdapter = new MoreAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mUpdatedListItems || mRecyclerView.getAdapter() == null){
                    mUpdatedListItems = false;
                    // Passes the same list instance again; the reattach makes the RecyclerView
                    // rebuild all its holders.
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Picked up by onAnimationEnd, which calls updateAdapter again if the rows differ
                // from its snapshot.
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * First step of the logged-in chain. A normal fetch shows the loading dialog. During
     * pull-to-refresh the swipe spinner is the only indicator and the refresh variant is called.
     */
    private void fetchCobranding() {
        if (mRefreshing) {
            Cobranding.get().refreshCobranding(getActivity());
        } else {
            mSystemActivityDialog.showLoading(false);
            Cobranding.get().fetchCobranding(getActivity());
        }
    }

    /**
     * Success and failure both continue to messages, so a failed step never stops the chain from
     * reaching doneFetchingSpecialEvents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCobrandingMessage(Cobranding.GotCobrandingMessage message) {
        fetchMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetCobrandingMessage(Cobranding.FailedToGetCobrandingMessage message) {
        fetchMessages();
    }

    /**
     * Second step of the logged-in chain. It shows no dialog itself because fetchCobranding
     * already did, unless this is a refresh.
     */
    private void fetchMessages() {
        if (mRefreshing) {
            Messages.get().refreshMessages(getActivity());
        } else {
            Messages.get().fetchMessages(getActivity());
        }
    }

    /**
     * Both outcomes move on to social networks, the step shared by the logged-in and logged-out
     * chains.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMessagesMessage(Messages.GotMessagesMessage message) {
        fetchSocialNetworks();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMessagesMessage(Messages.FailedToGetMessagesMessage message) {
        fetchSocialNetworks();
    }

    /**
     * First step for logged-out users and third for logged-in ones. It shows the dialog itself to
     * cover the logged-out path, which skips fetchCobranding.
     */
    private void fetchSocialNetworks() {
        if (mRefreshing) {
            SocialNetworks.get().refreshSocialNetworks(getActivity());
        } else {
            mSystemActivityDialog.showLoading(false);
            SocialNetworks.get().fetchSocialNetworks(getActivity());
        }
    }

    /**
     * Both outcomes move on to special events, the last fetch in the chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSocialNetworksMessage(SocialNetworks.GotSocialNetworksMessage message) {
        fetchSpecialEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSocialNetworksMessage(SocialNetworks.FailedToGetSocialNetworksMessage message) {
        fetchSpecialEvents();
    }

    /**
     * Last fetch in the chain; no dialog call is needed because an earlier step already showed it
     * when not refreshing.
     */
    private void fetchSpecialEvents() {
        if (mRefreshing) {
            SpecialEvents.get().refreshEvents(getActivity());
        } else {
            SpecialEvents.get().fetchEvents(getActivity());
        }
    }

    /**
     * Both outcomes end the chain, so the dialog and spinner are always cleared once this event
     * arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialEventsMessage(SpecialEvents.GotSpecialEventsMessage message) {
        doneFetchingSpecialEvents();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialEventsMessage(SpecialEvents.FailedToGetSpecialEventsMessage message) {
        doneFetchingSpecialEvents();
    }

    private void doneFetchingSpecialEvents() {
        // Cleared first so a new pull-to-refresh can start, and so later fetch steps use the
        // normal variants.
        mRefreshing = false;

        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();

        // Rebuilds the rows from the freshly fetched data; updateUI defers the adapter change if
        // an animation is running.
        updateSectionsAndTitle();
        updateUI();

        // A special event request needs the event or leaderboard flag and a positive id. Example:
        // id 7 with events [5, 7] opens the second event and returns. If no event has that id,
        // nothing opens, the poll is not checked and the flags stay set, so the next completed
        // chain tries again. The rules-prizes flag alone never triggers this branch.
        if ((mGoToSpecialEvent || mGoToSpecialEventLeaderboard) && mPreselectedSpecialEventId > 0) {
            if (SpecialEvents.get().getEvents() != null) {
                for (SpecialEvent specialEvent : SpecialEvents.get().getEvents()) {
                    if (specialEvent.getEventId() == mPreselectedSpecialEventId) {
                        showSpecialEvent(specialEvent);
                        return;
                    }
                }
            }
        } else {
            checkToShowPoll();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotCommuteMileageRateMessage(CommuteMileageRate.GotCommuteMileageRateMessage message) {
        // The calculator opens only after a mileage rate has arrived, so it has a rate to
        // calculate with.
        if (mGotoCalculator) {
            showCommuteCalculator();
        }
    }

    /**
     * Failure leaves mGotoCalculator set, so a rate fetch on a later resume can still open the
     * calculator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetCommuteMileageRateMessage(CommuteMileageRate.FailedToGetCommuteMileageRateMessage message) {
    }

    /**
     * Opens PollFragment only when a poll exists, it has not been answered and this fragment has
     * not already requested it. The cast requires the host activity to be a BottomNavActivity.
     */
    private void checkToShowPoll() {
        if (!mShowingPoll && Messages.get().getPoll() != null && !Messages.get().getPoll().isResponded()) {
            mShowingPoll = true;
            BottomNavActivity activity = (BottomNavActivity)getActivity();
            if (activity != null) {
                activity.changeFragment(PollFragment.newInstance());
            }
        }
    }

    /**
     * Reads mCobrandId, which every caller sets just before calling.
     */
    private void showCobrand() {
        mGoToPartner = false;

        CobrandFragment fragment = CobrandFragment.newInstance(mCobrandId);
        showFragment(fragment, false);
    }

    /**
     * The contact type from the arguments is used once; it is reset to -1 after building the
     * fragment, so later taps on the row pass -1.
     */
    private void showContactUs() {
        mGoToContactUs = false;

        mSystemActivityDialog.hide();

        BottomNavActivity activity = (BottomNavActivity)getActivity();
        ContactUsFragment fragment = ContactUsFragment.newInstance(mContactUsType);
        mContactUsType = -1;
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Clears its navigation flag so neither a later resume nor a tap re-sends the request.
     */
    private void showFAQs() {
        mGoToFAQs = false;

        mSystemActivityDialog.hide();

        FAQsFragment fragment = FAQsFragment.newInstance();
        showFragment(fragment, false);
    }

    /**
     * Same one-shot rule as showContactUs: the preselected topic id is passed once, then reset to
     * -1.
     */
    private void showHelp() {
        mGoToHelp = false;

        mSystemActivityDialog.hide();

        HelpTopicsFragment fragment = HelpTopicsFragment.newInstance(mPreselectedHelpTopicId);
        mPreselectedHelpTopicId = -1;
        showFragment(fragment, false);
    }

    private void showLegalDocuments() {
        mGoToLegalDocuments = false;

        mSystemActivityDialog.hide();

        LegalDocumentsFragment fragment = LegalDocumentsFragment.newInstance();
        showFragment(fragment, false);
    }

    /**
     * Passes the preselected message id and -1 in the member position. Both ids are reset
     * afterwards, so a later tap on the Messages row passes -1 for each.
     */
    private void showMessages() {
        mGoToMessages = false;

        mSystemActivityDialog.hide();

        MessagesFragment fragment = MessagesFragment.newInstance(false, -1, mPreselectedMessageId);
        mPreselectedMemberId = -1;
        mPreselectedMessageId = -1;
        showFragment(fragment, false);
    }

    /**
     * Mirror of showMessages, passing the preselected member id and -1 in the message position.
     */
    private void showMemberDetails() {
        mGoToMemberDetails = false;

        mSystemActivityDialog.hide();

        MessagesFragment fragment = MessagesFragment.newInstance(false, mPreselectedMemberId, -1);
        mPreselectedMemberId = -1;
        mPreselectedMessageId = -1;
        showFragment(fragment, false);
    }

    /**
     * The flags choose which networks the list fragment shows. The navigation request passes all
     * five; a single-network row with two or more entries passes only its own.
     */
    private void showSocialMedia(boolean facebook, boolean twitter, boolean instagram, boolean linkedIn, boolean youTube) {
        mGoToSocialMedia = false;

        mSystemActivityDialog.hide();

        SocialNetworksFragment fragment = SocialNetworksFragment.newInstance(facebook, twitter, instagram, linkedIn, youTube);
        showFragment(fragment, false);
    }

    /**
     * The fragment is built before the flags are cleared because the leaderboard and rules flags
     * are passed into it. Once a request has run, taps on event rows pass false for both.
     */
    private void showSpecialEvent(SpecialEvent specialEvent) {
        mSystemActivityDialog.hide();

        SpecialEventFragment fragment = SpecialEventFragment.newInstance(specialEvent, mGoToSpecialEventLeaderboard, mGoToSpecialEventRulesPrizes);
        mGoToSpecialEvent = false;
        mGoToSpecialEventLeaderboard = false;
        mGoToSpecialEventRulesPrizes = false;
        showFragment(fragment, false);
    }

    /**
     * Re-checks the name because it is also the row title. With a positive id from Branding it
     * opens RewardsFragment for that id; otherwise it uses the form with false, 0 and 200. It
     * switches the bottom navigation fragment instead of stacking on this screen.
     */
    private void showERHGRH() {
        mSystemActivityDialog.hide();

        if (Branding.get(getActivity()).getERHGRHName() != null && Branding.get(getActivity()).getERHGRHName().length() > 0) {
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            RewardsFragment fragment;
            if (Branding.get(getActivity()).getERHGHRId() > 0) {
                fragment = RewardsFragment.newInstance(true, Branding.get(getActivity()).getERHGHRId(), 0);
            } else {
                fragment = RewardsFragment.newInstance(false, 0, 200);
            }
            if (activity != null && fragment != null) {
                activity.changeBottomNavFragment(fragment);
            }
        }
    }

    /**
     * Clears its navigation flag before opening, like the other one-shot handlers.
     */
    private void showTransOptions() {
        mGoToTransOptions = false;

        mSystemActivityDialog.hide();

        TransportationOptionsFragment fragment = new TransportationOptionsFragment();
        showFragment(fragment, false);
    }

    /**
     * A single entry opens its URL through ACTION_VIEW; two or more open SocialNetworksFragment
     * filtered to Facebook. The list is read without a null check, relying on the row existing
     * only when updateSectionsAndTitle found it non-null and non-empty.
     */
    private void showFacebook() {
        mSystemActivityDialog.hide();

        if (SocialNetworks.get().getFacebook().size() == 1) {
            SocialNetwork socialNetwork = SocialNetworks.get().getFacebook().get(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(socialNetwork.getUrl(getActivity())));
            startActivity(intent);
        } else {
            showSocialMedia(true, false, false, false, false);
        }
    }

    /**
     * Same single-entry-or-list rule as showFacebook, applied to the Twitter list.
     */
    private void showTwitter() {
        mSystemActivityDialog.hide();

        if (SocialNetworks.get().getTwitter().size() == 1) {
            SocialNetwork socialNetwork = SocialNetworks.get().getTwitter().get(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(socialNetwork.getUrl(getActivity())));
            startActivity(intent);
        } else {
            showSocialMedia(false, true, false, false, false);
        }
    }

    /**
     * Same single-entry-or-list rule as showFacebook, applied to the Instagram list.
     */
    private void showInstagram() {
        mSystemActivityDialog.hide();

        if (SocialNetworks.get().getInstagram().size() == 1) {
            SocialNetwork socialNetwork = SocialNetworks.get().getInstagram().get(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(socialNetwork.getUrl(getActivity())));
            startActivity(intent);
        } else {
            showSocialMedia(false, false, true, false, false);
        }
    }

    /**
     * Same single-entry-or-list rule as showFacebook, applied to the LinkedIn list.
     */
    private void showLinkedIn() {
        mSystemActivityDialog.hide();

        if (SocialNetworks.get().getLinkedIn().size() == 1) {
            SocialNetwork socialNetwork = SocialNetworks.get().getLinkedIn().get(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(socialNetwork.getUrl(getActivity())));
            startActivity(intent);
        } else {
            showSocialMedia(false, false, false, true, false);
        }
    }

    /**
     * Same single-entry-or-list rule as showFacebook, applied to the YouTube list.
     */
    private void showYouTube() {
        mSystemActivityDialog.hide();

        if (SocialNetworks.get().getYouTube().size() == 1) {
            SocialNetwork socialNetwork = SocialNetworks.get().getYouTube().get(0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(socialNetwork.getUrl(getActivity())));
            startActivity(intent);
        } else {
            showSocialMedia(false, false, false, false, true);
        }
    }

    /**
     * Opens a separate activity rather than swapping fragments, so this screen stays beneath it.
     */
    private void showHowItWorks() {
        mSystemActivityDialog.hide();

        Intent intent = new Intent(getActivity(), HowItWorksActivity.class);
        startActivity(intent);
    }

    /**
     * Shown through the base class's showFragment, like FAQs, help and legal.
     */
    private void showPreferences() {
        mSystemActivityDialog.hide();
        PreferencesFragment fragment = new PreferencesFragment();
        showFragment(fragment, false);
    }

    /**
     * Tries the market URI first, with flags that launch it as a separate document task kept out
     * of this activity's history. If no app handles that URI, ActivityNotFoundException falls back
     * to the same listing over the web.
     */
    private void showRateApp() {
        mSystemActivityDialog.hide();

        if (getActivity() != null) {
            Uri uri = Uri.parse("market://details?id=com.peldaria.traffix");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.peldaria.traffix")));
            }
        }
    }

    /**
     * Clears the request flag so later rate events do not reopen the calculator. The calculator is
     * created on first use and reused afterwards.
     */
    private void showCommuteCalculator() {
        mGotoCalculator = false;

        mSystemActivityDialog.hide();
        if (mCommuteCalculator == null) {
            mCommuteCalculator = new CommuteCalculator(getActivity());
        }
        mCommuteCalculator.show();
    }

    /**
     * Switches the bottom navigation to a MeFragment whose arguments differ from showProfile's
     * only in which single boolean is true. The only callers are the non-cancelable prompts in
     * onResume.
     */
    private void showPassword() {
        MeFragment fragment = MeFragment.newInstance(null, null, null,
            false, false, false, false, false, false, false,
            false, false, true, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Used by both the expired-profile prompt and the email-verification prompt.
     */
    private void showProfile() {
        MeFragment fragment = MeFragment.newInstance(null, null, null,
            false, false, false, false, false, false, false,
            false, false, false, false, true, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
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

    /**
     * Adapter over row ids. It holds the fragment's mListItems instance, so its contents change
     * whenever updateSectionsAndTitle refills that list, and they are drawn after the next notify
     * or reattach.
     */
    private class MoreAdapter extends RecyclerView.Adapter<MoreHolder> {

        private List<Integer> mListItems;

        private MoreAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        public List<Integer> getListItems() {
            return mListItems;
        }

        /**
         * The layout comes from the view type alone, so every row id with the same view type
         * shares one holder class.
         */
        @Override
        public MoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_SPECIAL_EVENT:
                    return new SpecialEventViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE_DETAIL:
                    return new TitleDetailViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE_ICON:
                    return new TitleIconViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL:
                    return new TitleIconDetailViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, parent);
                default:
                    return new TitleViewHolder(layoutInflater, parent);
            }
        }

        /**
         * Each case casts the holder to the class that getItemViewType and onCreateViewHolder
         * produce for that id. Changing one of those mappings without the others throws
         * ClassCastException here.
         */
        @Override
        public void onBindViewHolder(MoreHolder holder, int position) {
            int listItem = mListItems.get(position);

            switch(listItem) {
                case HEADER_CONNECT:
                    ((HeaderViewHolder)holder).bind("Connect", listItem);
                    break;
                case HEADER_OTHER:
                    ((HeaderViewHolder)holder).bind("Other", listItem);
                    break;
                case HEADER_RESOURCES:
                    ((HeaderViewHolder)holder).bind("Resources", listItem);
                    break;
                case HEADER_SPECIAL_EVENTS:
                    ((HeaderViewHolder)holder).bind("Special events", listItem);
                    break;
                case FOOTER:
                    ((FooterViewHolder)holder).bind(listItem);
                    break;
                // Resource colors tint the icon; the social rows below pass -1 so their icons keep
                // their own colors.
                case LIST_ITEM_ABOUT:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_about_us, ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null), "About us", listItem);
                    break;
                case LIST_ITEM_COBRAND1:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_cobrand, ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null), Cobranding.get().getName1(), listItem);
                    break;
                case LIST_ITEM_COBRAND2:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_cobrand, ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null), Cobranding.get().getName2(), listItem);
                    break;
                case LIST_ITEM_COMMUTE_CALCULATOR:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_commute_calculator, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), "Commute Calculator", listItem);
                    break;
                case LIST_ITEM_ERH_GRH:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_erh_grh, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), Branding.get(getActivity()).getERHGRHName(), listItem);
                    break;
                case LIST_ITEM_HOW_IT_WORKS:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_how_it_works, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), "How it works", listItem);
                    break;
                case LIST_ITEM_FACEBOOK:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_facebook, -1, "Facebook", listItem);
                    break;
                case LIST_ITEM_TWITTER:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_twitter, -1, "Twitter", listItem);
                    break;
                case LIST_ITEM_INSTAGRAM:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_instagram, -1, "Instagram", listItem);
                    break;
                case LIST_ITEM_LINKEDIN:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_linkedin, -1, "LinkedIn", listItem);
                    break;
                case LIST_ITEM_YOUTUBE:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_youtube, -1, "YouTube", listItem);
                    break;
                case LIST_ITEM_TRANSPORTATION_OPTIONS:
                    ((TitleIconViewHolder) holder).bind(R.drawable.ic_list_transportation_options, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), "Transportation options", listItem);
                    break;
                case LIST_ITEM_MESSAGES:
                    ((TitleIconDetailViewHolder)holder).bind(R.drawable.ic_list_messages, ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null),"Messages", listItem);
                    break;
                case LIST_ITEM_FAQS:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_faqs, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null),"FAQs", listItem);
                    break;
                case LIST_ITEM_HELP:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_help, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), "Help", listItem);
                    break;
                case LIST_ITEM_LEGAL:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_legal, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null),"Legal", listItem);
                    break;
                case LIST_ITEM_CONTACT_US:
                    ((TitleIconViewHolder)holder).bind(R.drawable.ic_list_contact_us, ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), "Contact us", listItem);
                    break;
                case LIST_ITEM_PREFERENCES:
                    ((TitleViewHolder)holder).bind("Preferences", listItem);
                    break;
                case LIST_ITEM_RATE_APP:
                    ((TitleViewHolder)holder).bind("Rate our app!", listItem);
                    break;
                // Shows this package's versionName. Without an activity, or on
                // NameNotFoundException, the detail stays empty.
                case LIST_ITEM_VERSION:
                    String version = "";
                    try {
                        if (getActivity() != null) {
                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            version = pInfo.versionName;
                            version = "" + version;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    ((TitleDetailViewHolder)holder).bind("Version", version, listItem);
                    break;
                case LIST_ITEM_SPECIAL_EVENT:
                    SpecialEvent specialEvent = null;
                    // Special event rows follow the section header at position 0
                    if (SpecialEvents.get().getEvents() != null && SpecialEvents.get().getEvents().size() > 0) {
                        // Example: with events [A, B] the rows start [header, event, event], so
                        // position 2 gives index 1, which is B.
                        int index = position - 1;
                        // If the event list shrank after the rows were built, the index is out of
                        // range and specialEvent stays null. The holder's bind then changes
                        // nothing.
                        if (index < SpecialEvents.get().getEvents().size()) {
                            specialEvent = SpecialEvents.get().getEvents().get(index);
                        }
                    }

                    ((SpecialEventViewHolder)holder).bind(specialEvent);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * Messages gets its own layout for the unread badge, Version the title-detail layout, and
         * Preferences and Rate app a title without an icon.
         */
        @Override
        public int getItemViewType(int position) {
            switch (mListItems.get(position)) {
                case HEADER_CONNECT:
                case HEADER_OTHER:
                case HEADER_RESOURCES:
                case HEADER_SPECIAL_EVENTS:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                case LIST_ITEM_MESSAGES:
                    return RECYCLER_VIEW_TYPE_TITLE_ICON_DETAIL;
                case LIST_ITEM_ABOUT:
                case LIST_ITEM_COBRAND1:
                case LIST_ITEM_COBRAND2:
                case LIST_ITEM_COMMUTE_CALCULATOR:
                case LIST_ITEM_CONTACT_US:
                case LIST_ITEM_ERH_GRH:
                case LIST_ITEM_FACEBOOK:
                case LIST_ITEM_FAQS:
                case LIST_ITEM_HELP:
                case LIST_ITEM_HOW_IT_WORKS:
                case LIST_ITEM_INSTAGRAM:
                case LIST_ITEM_LEGAL:
                case LIST_ITEM_LINKEDIN:
                case LIST_ITEM_TRANSPORTATION_OPTIONS:
                case LIST_ITEM_TWITTER:
                case LIST_ITEM_YOUTUBE:
                    return RECYCLER_VIEW_TYPE_TITLE_ICON;
                case LIST_ITEM_VERSION:
                    return RECYCLER_VIEW_TYPE_TITLE_DETAIL;
                case LIST_ITEM_PREFERENCES:
                case LIST_ITEM_RATE_APP:
                    return RECYCLER_VIEW_TYPE_TITLE;
                case LIST_ITEM_SPECIAL_EVENT:
                    return RECYCLER_VIEW_TYPE_SPECIAL_EVENT;
                default:
                    return RECYCLER_VIEW_TYPE_TITLE;
            }
        }

        /**
         * Swaps the list reference only; updateAdapter reattaches the adapter afterwards so the
         * change is drawn.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base holder: it inflates the given layout, makes the whole row the click target, and stores
     * the row id as the view tag in bind so onClick can dispatch. A subclass that never calls
     * bind(int) must override onClick, because unboxing a null tag would throw.
     */
    private abstract class MoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MoreHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {
            // Header, footer and version rows also carry tags but have no case below, and those
            // rows are made non-clickable.
            int listItem = (int)view.getTag();

            switch (listItem) {
                case LIST_ITEM_ABOUT: {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(FormCheck.checkUrlStringForHTTP(Branding.get(getActivity()).getWebsite())));
                    startActivity(intent);
                    break;
                }
                // Cobrand ids are read from Cobranding at tap time, not when the row was bound.
                case LIST_ITEM_COBRAND1: {
                    mCobrandId = Cobranding.get().getCobrandId1();
                    showCobrand();
                    break;
                }
                case LIST_ITEM_COBRAND2: {
                    mCobrandId = Cobranding.get().getCobrandId2();
                    showCobrand();
                    break;
                }
                case LIST_ITEM_COMMUTE_CALCULATOR:
                    showCommuteCalculator();
                    break;
                case LIST_ITEM_CONTACT_US:
                    showContactUs();
                    break;
                case LIST_ITEM_ERH_GRH:
                    showERHGRH();
                    break;
                case LIST_ITEM_FACEBOOK:
                    showFacebook();
                    break;
                case LIST_ITEM_FAQS:
                    showFAQs();
                    break;
                case LIST_ITEM_HELP:
                    showHelp();
                    break;
                case LIST_ITEM_HOW_IT_WORKS:
                    showHowItWorks();
                    break;
                case LIST_ITEM_INSTAGRAM:
                    showInstagram();
                    break;
                case LIST_ITEM_LEGAL:
                    showLegalDocuments();
                    break;
                case LIST_ITEM_LINKEDIN:
                    showLinkedIn();
                    break;
                case LIST_ITEM_MESSAGES: {
                    showMessages();
                    break;
                }
                case LIST_ITEM_PREFERENCES:
                    showPreferences();
                    break;
                case LIST_ITEM_RATE_APP:
                    showRateApp();
                    break;
                case LIST_ITEM_TRANSPORTATION_OPTIONS:
                    showTransOptions();
                    break;
                case LIST_ITEM_TWITTER:
                    showTwitter();
                    break;
                case LIST_ITEM_YOUTUBE:
                    showYouTube();
                    break;
            }
        }
    }

    /**
     * Reuses the title-icon layout. It keeps the bound SpecialEvent itself instead of a tag, and
     * its own onClick opens that event.
     */
    private class SpecialEventViewHolder extends MoreHolder {
        private ImageView mIconImageView;
        private SpecialEvent mSpecialEvent;
        private TextView mTitleTextView;

        private SpecialEventViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_textview);
            mIconImageView = itemView.findViewById(R.id.mode_image_view);
        }

        private void bind(SpecialEvent specialEvent) {
            mSpecialEvent = specialEvent;

            // A null event leaves the recycled views as they were and makes clicks do nothing.
            if (mSpecialEvent != null) {
                if (mSpecialEvent.getIconURLString() != null && mSpecialEvent.getIconURLString().length() > 0) {
                    // One Picasso instance is built lazily and shared by all event rows of this
                    // fragment.
                    if (mPicasso == null && getActivity() != null) {
                        mPicasso = new Picasso.Builder(getActivity()).build();
                    }
                    if (mPicasso != null) {
                        // On load failure the event's default icon is shown. Success needs no
                        // action because Picasso has already set the image.
                        mPicasso.load(mSpecialEvent.getIconURLString()).into(mIconImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                mIconImageView.setImageResource(mSpecialEvent.getDefaultIcon());
                            }
                        });
                    }
                } else {
                    // Events without an icon URL skip the network load and show their default
                    // icon.
                    mIconImageView.setImageResource(mSpecialEvent.getDefaultIcon());
                }
                mTitleTextView.setText(mSpecialEvent.getName());
            }
        }

        @Override
        public void onClick(View view) {
            if (mSpecialEvent != null) {
                showSpecialEvent(mSpecialEvent);
            }
        }
    }

    private class TitleDetailViewHolder extends MoreHolder {
        private TextView mDetailTextView;
        private TextView mTitleTextView;

        private TitleDetailViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_detail);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mDetailTextView = itemView.findViewById(R.id.detail_textview);
        }

        private void bind(String title, String detail, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
            mDetailTextView.setText(detail);
            // The base constructor's click listener makes the row clickable; the Version row
            // switches that off since it has no action.
            if (listItem == LIST_ITEM_VERSION) {
                itemView.setClickable(false);
            }
        }
    }

    /**
     * Used only for the Messages row, which adds a count badge next to the title.
     */
    private class TitleIconDetailViewHolder extends MoreHolder {
        private ImageView mIconImageView;
        private TextView mDetailTextView;
        private TextView mTitleTextView;

        private TitleIconDetailViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_messages);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mDetailTextView = itemView.findViewById(R.id.detail_textview);
            mIconImageView = itemView.findViewById(R.id.icon_imageview);
        }

        private void bind(int resourceId, int color, String title, int listItem) {
            super.bind(listItem);

            mIconImageView.setImageResource(resourceId);
            // -1 is the no-tint value. As an ARGB int it equals opaque white, so white cannot be
            // passed as a tint.
            if (color != -1) {
                mIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                mIconImageView.clearColorFilter();
            }
            mTitleTextView.setText(title);

            // Three cases: unread messages show a white unread count on a badge; only read
            // messages show the total in dark gray with no background; no messages clear both.
            if (listItem == LIST_ITEM_MESSAGES) {
                if (Messages.get().getMessages().size() > 0) {
                    if (Messages.get().getUnreadMessages() > 0) {
                        int unreadMessages = Messages.get().getUnreadMessages();
                        mDetailTextView.setText(Format.get().numberWithSignificantDigits(unreadMessages, 0));
                        mDetailTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
                        // Example: 5 unread uses the circle drawable; 150 unread uses the
                        // stretchable rounded rectangle, which fits three or more digits.
                        if (unreadMessages < 100) {
                            mDetailTextView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_circle, null));
                        } else {
                            // The nine-patch is decoded, copied to a mutable ARGB_8888 bitmap and
                            // rebuilt with its original chunk, so it keeps its stretch regions as
                            // a drawable.
                            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.rounded_rect_map_address);
                            Bitmap copy = bm.copy(Bitmap.Config.ARGB_8888, true);
                            byte[] chunk = bm.getNinePatchChunk();
                            NinePatchDrawable mutableNPD = new NinePatchDrawable(getResources(), copy, chunk, new Rect(), null);
                            mDetailTextView.setBackground(mutableNPD);
                        }
                    } else {
                        // Every message is read, so the detail shows the total message count and
                        // clears any badge left from a recycled view.
                        mDetailTextView.setText(Format.get().numberWithSignificantDigits(Messages.get().getMessages().size(), 0));
                        mDetailTextView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorGrayDark, null));
                        mDetailTextView.setBackground(null);
                    }
                } else {
                    // The background is cleared as well as the text so a recycled row does not
                    // keep an old badge.
                    mDetailTextView.setText(null);
                    mDetailTextView.setBackground(null);
                }
            }
        }
    }

    /**
     * Shared by most rows; the icon, its tint and the title all come from the bind arguments.
     */
    private class TitleIconViewHolder extends MoreHolder {
        private ImageView mIconImageView;
        private TextView mTitleTextView;

        private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_icon);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_textview);
            mIconImageView = itemView.findViewById(R.id.mode_image_view);
        }

        private void bind(int resourceId, int color, String title, int listItem) {
            super.bind(listItem);

            mIconImageView.setImageResource(resourceId);
            if (color != -1) {
                mIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                mIconImageView.clearColorFilter();
            }
            mTitleTextView.setText(title);
        }
    }

    /**
     * Section header row: both the row and its text view are made non-clickable, so taps do
     * nothing.
     */
    private class HeaderViewHolder extends MoreHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Used by Preferences and Rate app, and by any view type that onCreateViewHolder does not
     * recognize.
     */
    private class TitleViewHolder extends MoreHolder {
        private TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_textview);
        }

        private void bind(String title, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
        }
    }

    /**
     * Non-clickable closing row; bind only stores its id in the tag.
     */
    private class FooterViewHolder extends MoreHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
}
