/*
 * Shows and edits which kinds of email a user gets at a primary and a secondary address, as a list
 * with one switches row and one footer row. The screen asks the shared EmailNotifications.get()
 * object to fetch, then waits for EventBus messages on the main thread to fill the row list and
 * attach the adapter. Each switch toggle copies every switch state into the fragment's own
 * EmailNotifications draft and sends it with changeEmailNotifications. A saving dialog stays up
 * until a changed or failed message arrives. The mSystemUpdatingSwitches flag stops
 * listener-driven saves while code sets switches itself, and adapter updates that arrive during
 * the fragment's enter or exit animation are held until it ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EmailNotifications;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Both row holders are built once per view and kept in fields, so the list has at most one
 * switches row and one footer row.
 */
public class EmailsFragment extends BaseFragment {

    private static final String TAG = "QM_EmailsFragment";

    /**
     * Row ids kept in mListItems; getItemViewType maps id 1 to view type 3 and id 2 to view type
     * 4.
     */
    private static final int LIST_ITEM_EMAILS = 1;
    private static final int LIST_ITEM_FOOTER = 2;

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder; any other
     * value falls through to the switches holder.
     */
    private static final int RECYCLER_VIEW_TYPE_EMAILS = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    /**
     * True from onAnimationStart to onAnimationEnd; while set, updateAdapter only records
     * mRefreshAdapter instead of touching the RecyclerView.
     */
    private boolean mFragmentAnimating;

    /**
     * Draft that changeEmailNotifications fills from the switches and sends;
     * EmailNotifications.get() keeps the fetched values that the switches are bound from.
     */
    private EmailNotifications mEmailNotifications;
    /**
     * Either empty after a failed fetch or exactly [LIST_ITEM_EMAILS, LIST_ITEM_FOOTER] after a
     * successful one; the adapter holds this same list object, so it is cleared and refilled in
     * place rather than replaced.
     */
    private List<Integer> mListItems;

    /**
     * Created on the first updateAdapter call and then reused, with only its row list swapped.
     */
    private EmailAdapter mAdapter;
    /**
     * Cached holders handed back by onCreateViewHolder; cleared in onDestroyView so a new view
     * inflates fresh rows.
     */
    private EmailsViewHolder mEmailsView;
    private FooterViewHolder mFooterView;

    /**
     * Each dialog is built lazily on first use and then reused; the two explain dialogs get a new
     * title and message each time they are shown.
     */
    private AlertDialog mExplainEmailDialog;
    private AlertDialog mExplainEmailTypeDialog;
    private AlertDialog mAddSecondaryEmailDialog;
    private AlertDialog mErrorChangingEmailNotificationsDialog;

    /**
     * Set when an adapter update was asked for during an animation, so onAnimationEnd replays it.
     */
    private boolean mRefreshAdapter;

    private SystemActivityDialog mSystemActivityDialog;
    /**
     * True while code, not the user, sets switch states; both switch listeners do nothing while it
     * is set.
     */
    private boolean mSystemUpdatingSwitches;
    /**
     * The twelve switch fields are assigned by the EmailsViewHolder constructor and stay null
     * until the first switches row is created.
     */
    private Switch mWhatsNewPrimarySwitch;
    private Switch mNewFeaturesPrimarySwitch;
    private Switch mSpecialNewsPrimarySwitch;
    private Switch mDrawingWinnersPrimarySwitch;
    private Switch mMemberInquiriesPrimarySwitch;
    private Switch mRecordTripsPrimarySwitch;
    private Switch mWhatsNewSecondarySwitch;
    private Switch mNewFeaturesSecondarySwitch;
    private Switch mSpecialNewsSecondarySwitch;
    private Switch mDrawingWinnersSecondarySwitch;
    private Switch mMemberInquiriesSecondarySwitch;
    private Switch mRecordTripsSecondarySwitch;

    public static EmailsFragment newInstance() {
        return new EmailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The row list starts empty, so the list shows nothing until a fetch result arrives.
        mListItems = new ArrayList<>();
        mEmailNotifications = new EmailNotifications();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroyView ties message delivery to the view's
        // lifetime, since every handler touches views.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = v.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // A pull starts a fetch only when none is running; otherwise the spinner is stopped at
        // once, and the running fetch's message will update the screen.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!EmailNotifications.get().isGettingEmailNotifications()) {
                    fetchEmailNotifications();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mEmptyListTextView = v.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = v.findViewById(R.id.progress_bar);
        // The progress bar stays visible until updateProgressBar sees that no fetch is running.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource id; the listener is attached so updates can
        // be deferred while that animation plays.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Replays an adapter update that updateAdapter deferred because it arrived
                    // mid-animation.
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
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and fetch happen only when updateMeFragment() returns true.
        if (updateMeFragment()) {
            setTitle();
            fetchEmailNotifications();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides a saving dialog left open while paused; the change message handler hides it again
        // anyway.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cached holders makes the next view build new rows instead of reusing rows
        // inflated into the destroyed view.
        mEmailsView = null;
        mFooterView = null;
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    private void fetchEmailNotifications() {
        EmailNotifications.get().fetchEmailNotifications(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotEmailNotificationsMessage(EmailNotifications.GotEmailNotificationsMessage message) {
        // Both the swipe refresh and the initial onResume fetch end here, so the pull spinner is
        // always stopped.
        mSwipeRefreshLayout.setRefreshing(false);

        // Refilling the same list object keeps the adapter's reference valid; updateUI then resets
        // the adapter so the rows are rebound.
        mListItems.clear();
        mListItems.add(LIST_ITEM_EMAILS);
        mListItems.add(LIST_ITEM_FOOTER);

        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetEmailNotificationsMessage(EmailNotifications.FailedToGetEmailNotificationsMessage message) {
        // An empty list leaves the RecyclerView blank so the empty-text message set by
        // updateProgressBar is what the user sees.
        mListItems.clear();

        mSwipeRefreshLayout.setRefreshing(false);

        updateUI();
    }

    /**
     * Shared by all six primary switches; any toggle saves the whole setting set, not just the
     * changed switch.
     */
    private CompoundButton.OnCheckedChangeListener primarySwitchCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!mSystemUpdatingSwitches) {
                changeEmailNotifications();
            }
        }
    };

    /**
     * Shared by all six secondary switches; the save goes through a check that a secondary address
     * exists.
     */
    private CompoundButton.OnCheckedChangeListener secondarySwitchCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!mSystemUpdatingSwitches) {
                changeSecondaryEmailNotifications();
            }
        }
    };

    /**
     * Builds a full snapshot of both addresses from the current switch states, then sends it. An
     * address with a null or empty email is sent as an empty string with every kind off, whatever
     * its switches show; for example, with no secondary email the secondary part is always "" and
     * six falses. Reads all twelve switch fields, so it needs the switches row to have been
     * created first.
     */
    private void changeEmailNotifications() {
        if (EmailNotifications.get().getPrimary().getEmail() != null
                && EmailNotifications.get().getPrimary().getEmail().length() > 0) {
            mEmailNotifications.getPrimary().setEmail(EmailNotifications.get().getPrimary().getEmail());
            mEmailNotifications.getPrimary().setWhatsNew(mWhatsNewPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary().setFeatures(mNewFeaturesPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary().setSpecial(mSpecialNewsPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary().setDrawing(mDrawingWinnersPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary().setMember(mMemberInquiriesPrimarySwitch.isChecked());
            mEmailNotifications.getPrimary().setRecord(mRecordTripsPrimarySwitch.isChecked());
        } else {
            mEmailNotifications.getPrimary().setEmail("");
            mEmailNotifications.getPrimary().setWhatsNew(false);
            mEmailNotifications.getPrimary().setFeatures(false);
            mEmailNotifications.getPrimary().setSpecial(false);
            mEmailNotifications.getPrimary().setDrawing(false);
            mEmailNotifications.getPrimary().setMember(false);
            mEmailNotifications.getPrimary().setRecord(false);
        }

        if (EmailNotifications.get().getSecondary().getEmail() != null
                && EmailNotifications.get().getSecondary().getEmail().length() > 0) {
            mEmailNotifications.getSecondary().setEmail(EmailNotifications.get().getSecondary().getEmail());
            mEmailNotifications.getSecondary().setWhatsNew(mWhatsNewSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary().setFeatures(mNewFeaturesSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary().setSpecial(mSpecialNewsSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary().setDrawing(mDrawingWinnersSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary().setMember(mMemberInquiriesSecondarySwitch.isChecked());
            mEmailNotifications.getSecondary().setRecord(mRecordTripsSecondarySwitch.isChecked());
        } else {
            mEmailNotifications.getSecondary().setEmail("");
            mEmailNotifications.getSecondary().setWhatsNew(false);
            mEmailNotifications.getSecondary().setFeatures(false);
            mEmailNotifications.getSecondary().setSpecial(false);
            mEmailNotifications.getSecondary().setDrawing(false);
            mEmailNotifications.getSecondary().setMember(false);
            mEmailNotifications.getSecondary().setRecord(false);
        }

        // The recurring-trip count and each address's recurring flag are not editable here, so
        // they are copied unchanged from the fetched values.
        mEmailNotifications.setRecurringTripCount(EmailNotifications.get().getRecurringTripCount());
        mEmailNotifications.getPrimary().setRecurring(EmailNotifications.get().getPrimary().isRecurring());
        mEmailNotifications.getSecondary().setRecurring(EmailNotifications.get().getSecondary().isRecurring());

        // The saving dialog stays up until onChangedEmailNotificationsMessage or
        // onFailedToChangeEmailNotificationsMessage hides it.
        mSystemActivityDialog.showSaving(false);
        EmailNotifications.get().changeEmailNotifications(getActivity(), mEmailNotifications);
    }

    /**
     * A secondary toggle with no secondary address is undone and the user is offered to add one,
     * instead of saving settings for an address that does not exist.
     */
    private void changeSecondaryEmailNotifications() {
        if (EmailNotifications.get().getSecondary().getEmail() != null
                && EmailNotifications.get().getSecondary().getEmail().length() > 0) {
            changeEmailNotifications();
        } else {
            turnOffSecondaryEmailSwitches();
            explainSecondaryEmail();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedEmailNotificationsMessage(EmailNotifications.ChangedEmailNotificationsMessage message) {
        // Rebinding redraws the switches from EmailNotifications.get(), with the flag set so that
        // redraw does not save again.
        mSystemActivityDialog.hide();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeEmailNotificationsMessage(EmailNotifications.FailedToChangeEmailNotificationsMessage message) {
        // Switches are redrawn from EmailNotifications.get() before the error dialog appears, so
        // they show what that object holds rather than the user's unsaved toggles.
        mSystemActivityDialog.hide();
        updateUI();
        if (null == mErrorChangingEmailNotificationsDialog) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle("\uD83D\uDE15  Oops");
            dialogBuilder.setMessage("Sorry, we couldn't save your changes.  Please check your Internet connection and try again.");
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            mErrorChangingEmailNotificationsDialog = dialogBuilder.create();
        }
        mErrorChangingEmailNotificationsDialog.show();
    }

    /**
     * Sets the flag so setChecked(false) does not fire the secondary listener, which would
     * otherwise call back into this method through changeSecondaryEmailNotifications. The null
     * checks cover calls made before the switches row exists. It clears the flag itself at the
     * end, so a caller that had already set it loses the suppression; bind calls it as its last
     * switch update, so nothing there is affected.
     */
    private void turnOffSecondaryEmailSwitches() {
        mSystemUpdatingSwitches = true;
        if (mWhatsNewSecondarySwitch != null) {
            mWhatsNewSecondarySwitch.setChecked(false);
        }
        if (mNewFeaturesSecondarySwitch != null) {
            mNewFeaturesSecondarySwitch.setChecked(false);
        }
        if (mSpecialNewsSecondarySwitch != null) {
            mSpecialNewsSecondarySwitch.setChecked(false);
        }
        if (mDrawingWinnersSecondarySwitch != null) {
            mDrawingWinnersSecondarySwitch.setChecked(false);
        }
        if (mMemberInquiriesSecondarySwitch != null) {
            mMemberInquiriesSecondarySwitch.setChecked(false);
        }
        if (mRecordTripsSecondarySwitch != null) {
            mRecordTripsSecondarySwitch.setChecked(false);
        }
        mSystemUpdatingSwitches = false;
    }

    /**
     * Shows the stored primary address in the shared explain dialog, whose Edit button opens
     * contact info.
     */
    private void explainPrimaryEmail() {
        String title = "Primary email";
        String message = "Your primary email is " + EmailNotifications.get().getPrimary().getEmail();
        explainEmail(title, message);
    }

    /**
     * With a stored secondary address, shows it like the primary; with a null or empty one, offers
     * to add one instead.
     */
    private void explainSecondaryEmail() {
        if (EmailNotifications.get().getSecondary().getEmail() != null
                && EmailNotifications.get().getSecondary().getEmail().length() > 0) {
            String title = "Secondary email";
            String message = "Your secondary email is " + EmailNotifications.get().getSecondary().getEmail();
            explainEmail(title, message);
        } else {
            addSecondaryEmail();
        }
    }

    /**
     * One dialog serves both addresses: its buttons are fixed at build time and only title and
     * message change per call.
     */
    private void explainEmail(String title, String message) {
        if (null == mExplainEmailDialog) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // Edit leaves this screen for the contact info page, where addresses are changed.
            dialogBuilder.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showContactInfo();
                }
            });
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            mExplainEmailDialog = dialogBuilder.create();
        }
        mExplainEmailDialog.setTitle(title);
        mExplainEmailDialog.setMessage(message);
        mExplainEmailDialog.show();
    }

    /**
     * Separate dialog with only an OK button, used for the per-kind descriptions.
     */
    private void explainEmailType(String title, String message) {
        if (null == mExplainEmailTypeDialog) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            mExplainEmailTypeDialog = dialogBuilder.create();
        }
        mExplainEmailTypeDialog.setTitle(title);
        mExplainEmailTypeDialog.setMessage(message);
        mExplainEmailTypeDialog.show();
    }

    /**
     * The Add button leads to the same contact info page as the Edit button in explainEmail.
     */
    private void addSecondaryEmail() {
        if (null == mAddSecondaryEmailDialog) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage("You don't have a secondary email.  Would you like to add one?");
            dialogBuilder.setTitle("Secondary email");
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            dialogBuilder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showContactInfo();
                }
            });
            mAddSecondaryEmailDialog = dialogBuilder.create();
        }
        mAddSecondaryEmailDialog.show();
    }

    private void setTitle() {
        // Rechecks updateMeFragment() and skips when the fragment has no activity.
        if (updateMeFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("Emails");
            }
        }
    }

    /**
     * Progress state is updated before the adapter so the empty text matches the row list being
     * shown.
     */
    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Picks one of four states. While fetching, the bar shows and the text is blank. Once not
     * fetching, a non-null updated date means data arrived, so the text stays blank. Otherwise a
     * stored fetch error gives the connection message, and with neither set the generic failure
     * message shows.
     */
    private void updateProgressBar() {
        if (EmailNotifications.get().isGettingEmailNotifications()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (EmailNotifications.get().getUpdatedDate() != null) {
                mEmptyListTextView.setText("");
            } else if (EmailNotifications.get().getErrorFetchingEmailNotifications() != null) {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            } else {
                mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no we couldn't download the information.");
            }
        }
    }

    private void updateAdapter() {
        // Skipped when not attached, since building holders and the adapter needs getActivity().
        if (isAdded()) {
            if (mFragmentAnimating) {
                mRefreshAdapter = true;
            } else {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new EmailAdapter(mListItems);
                } else {
                    mAdapter.setListItems(mListItems);
                }
                // Setting the adapter again, even the same instance, makes the RecyclerView rebind
                // every row, which is how new data reaches the switches and footer.
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    /**
     * bind is private, so the subclasses' bind methods hide it rather than override it; callers
     * must cast to the concrete holder, as onBindViewHolder does.
     */
    private abstract class EmailHolder extends RecyclerView.ViewHolder {
        private EmailHolder(LayoutInflater inflater, ViewGroup parent, int resId) {
            super(inflater.inflate(resId, parent, false));
        }

        private void bind(int listItem) {
            // The row id is stored as the view's tag.
            itemView.setTag(listItem);
        }

    }

    /**
     * One holder carries both switch sets and all labels; its constructor writes the switch fields
     * on the fragment, which the save and reset code then read.
     */
    private class EmailsViewHolder extends EmailHolder {

        private EmailsViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_emails);

            // Only LIST_ITEM_EMAILS is handled; any other id inflates the layout but leaves the
            // switch fields and listeners unset.
            switch (listItem) {
                case LIST_ITEM_EMAILS: {
                    mWhatsNewPrimarySwitch = itemView.findViewById(R.id.whats_new_primary_switch);
                    mNewFeaturesPrimarySwitch = itemView.findViewById(R.id.new_features_primary_switch);
                    mSpecialNewsPrimarySwitch = itemView.findViewById(R.id.special_news_primary_switch);
                    mDrawingWinnersPrimarySwitch = itemView.findViewById(R.id.drawing_winners_primary_switch);
                    mMemberInquiriesPrimarySwitch = itemView.findViewById(R.id.member_inquiries_primary_switch);
                    mRecordTripsPrimarySwitch = itemView.findViewById(R.id.record_trips_primary_switch);

                    mWhatsNewSecondarySwitch = itemView.findViewById(R.id.whats_new_secondary_switch);
                    mNewFeaturesSecondarySwitch = itemView.findViewById(R.id.new_features_secondary_switch);
                    mSpecialNewsSecondarySwitch = itemView.findViewById(R.id.special_news_secondary_switch);
                    mDrawingWinnersSecondarySwitch = itemView.findViewById(R.id.drawing_winners_secondary_switch);
                    mMemberInquiriesSecondarySwitch = itemView.findViewById(R.id.member_inquiries_secondary_switch);
                    mRecordTripsSecondarySwitch = itemView.findViewById(R.id.record_trips_secondary_switch);

                    // Listeners are attached once at creation; bind sets checked states with the
                    // flag raised so these do not save.
                    mWhatsNewPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                    mNewFeaturesPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                    mSpecialNewsPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                    mDrawingWinnersPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                    mMemberInquiriesPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);
                    mRecordTripsPrimarySwitch.setOnCheckedChangeListener(primarySwitchCheckChangedListener);

                    mWhatsNewSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                    mNewFeaturesSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                    mSpecialNewsSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                    mDrawingWinnersSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                    mMemberInquiriesSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);
                    mRecordTripsSecondarySwitch.setOnCheckedChangeListener(secondarySwitchCheckChangedListener);

                    // Tapping an address label shows that address and a route to edit it.
                    TextView primaryEmail = itemView.findViewById(R.id.primary_email_textview);
                    primaryEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            explainPrimaryEmail();
                        }
                    });

                    TextView secondaryEmail = itemView.findViewById(R.id.secondary_email_textview);
                    secondaryEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            explainSecondaryEmail();
                        }
                    });

                    // Labels are set in code, and each tap handler reads the label back from the
                    // view to use as the dialog title.
                    TextView whatsNew = itemView.findViewById(R.id.whats_new_textview);
                    whatsNew.setText("What's new");
                    whatsNew.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) v;
                            explainEmailType(textView.getText().toString(), "We'll let you know what's new each month including new rewards, new neighbors, and new people going your way.");
                        }
                    });

                    TextView newFeatures = itemView.findViewById(R.id.new_features_textview);
                    newFeatures.setText("New features");
                    newFeatures.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) v;
                            explainEmailType(textView.getText().toString(), "We'll let you know about new features as they happen, including the new 'teleportation' mode we've been working on!");
                        }
                    });

                    TextView specialNews = itemView.findViewById(R.id.special_news_textview);
                    specialNews.setText("Special news");
                    specialNews.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) v;
                            explainEmailType(
                                    textView.getText().toString(),
                                    "If something super special happens, we'll let you know." +
                                            "\n\nThis allows us, and our local transportation partners, to provide you " +
                                            "with relevant news about your commute and things happening around your workplace."
                            );
                        }
                    });

                    TextView drawingWinners = itemView.findViewById(R.id.drawing_winners_textview);
                    drawingWinners.setText("Drawing winners");
                    drawingWinners.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) v;
                            explainEmailType(textView.getText().toString(), "If you enter a drawing, we'll let you know who won." +
                                    " We won't send Ed McMahon to your house, just an email.");
                        }
                    });

                    TextView memberInquiries = itemView.findViewById(R.id.member_inquiries_textview);
                    memberInquiries.setText("Member inquiries");
                    memberInquiries.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) v;
                            explainEmailType(textView.getText().toString(), "This is when a member contacts you about " +
                                    "carpooling, biking, or just to say 'howdy neighbor'.");
                        }
                    });

                    TextView recordTrips = itemView.findViewById(R.id.record_trips_textview);
                    recordTrips.setText("Record trips");
                    recordTrips.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView textView = (TextView) v;
                            explainEmailType(textView.getText().toString(), "If you haven't recorded a trip in the last month, " +
                                    "we'll send you a nice gentle email reminder.\n\n" +
                                    "We won't nag \u2014 just nudge.");
                        }
                    });
                    break;
                }
            }
        }

        /**
         * Does nothing to the switches until a fetch has succeeded, meaning the updated date is
         * non-null. Before that they keep whatever state they have. An address with no email gets
         * all its switches turned off instead of its stored values.
         */
        private void bind(int listItem) {
            super.bind(listItem);

            if (LIST_ITEM_EMAILS == listItem) {
                mSystemUpdatingSwitches = true;

                if (EmailNotifications.get().getUpdatedDate() != null) {
                    if (EmailNotifications.get().getPrimary().getEmail() != null
                            && EmailNotifications.get().getPrimary().getEmail().length() > 0) {
                        mWhatsNewPrimarySwitch.setChecked(EmailNotifications.get().getPrimary().isWhatsNew());
                        mNewFeaturesPrimarySwitch.setChecked(EmailNotifications.get().getPrimary().isFeatures());
                        mSpecialNewsPrimarySwitch.setChecked(EmailNotifications.get().getPrimary().isSpecial());
                        mDrawingWinnersPrimarySwitch.setChecked(EmailNotifications.get().getPrimary().isDrawing());
                        mMemberInquiriesPrimarySwitch.setChecked(EmailNotifications.get().getPrimary().isMember());
                        mRecordTripsPrimarySwitch.setChecked(EmailNotifications.get().getPrimary().isRecord());
                    } else {
                        mWhatsNewPrimarySwitch.setChecked(false);
                        mNewFeaturesPrimarySwitch.setChecked(false);
                        mSpecialNewsPrimarySwitch.setChecked(false);
                        mDrawingWinnersPrimarySwitch.setChecked(false);
                        mMemberInquiriesPrimarySwitch.setChecked(false);
                        mRecordTripsPrimarySwitch.setChecked(false);
                    }

                    if (EmailNotifications.get().getSecondary().getEmail() != null
                            && EmailNotifications.get().getSecondary().getEmail().length() > 0) {
                        mWhatsNewSecondarySwitch.setChecked(EmailNotifications.get().getSecondary().isWhatsNew());
                        mNewFeaturesSecondarySwitch.setChecked(EmailNotifications.get().getSecondary().isFeatures());
                        mSpecialNewsSecondarySwitch.setChecked(EmailNotifications.get().getSecondary().isSpecial());
                        mDrawingWinnersSecondarySwitch.setChecked(EmailNotifications.get().getSecondary().isDrawing());
                        mMemberInquiriesSecondarySwitch.setChecked(EmailNotifications.get().getSecondary().isMember());
                        mRecordTripsSecondarySwitch.setChecked(EmailNotifications.get().getSecondary().isRecord());
                    } else {
                        // Also clears the flag; line after it clears it anyway, so the order here
                        // is harmless.
                        turnOffSecondaryEmailSwitches();
                    }
                }

                // Cleared after every path so later user toggles save again.
                mSystemUpdatingSwitches = false;
            }
        }
    }

    /**
     * Footer row showing a recurring-trips note with a tappable phrase, or empty text.
     */
    private class FooterViewHolder extends EmailHolder {

        private TextView mTextView;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer_text);
            // The row itself takes no taps; only the link span inside the text reacts.
            itemView.setClickable(false);
            mTextView = itemView.findViewById(R.id.list_footer_textview);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mTextView.setLineSpacing(0, 1.3f);
            // Text colour is set only when an activity is present to read resources from.
            if (getActivity() != null) {
                mTextView.setTextColor(getActivity().getResources().getColor(R.color.colorGrayDark));
            }
            // Needed for the ClickableSpan set in bind to receive taps.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        private void bind(int listItem) {
            super.bind(listItem);

            // With a count above zero the text is "Since you have recurring trips, you'll also
            // receive a periodic email confirming your trips."; indexOf finds the phrase at 15 and
            // its length is 15, so the span covers characters 15 to 30. A count of zero or less
            // leaves the footer blank.
            if (EmailNotifications.get().getRecurringTripCount() > 0) {
                String viewProfile = "recurring trips";
                String itemText = "Since you have " + viewProfile + ", " +
                        "you'll also receive a periodic email confirming your trips.";
                SpannableString spannableString = new SpannableString(itemText);

                int viewProfileStart = itemText.indexOf(viewProfile);
                int length = viewProfile.length();
                spannableString.setSpan(
                        new BaseClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // After the base span's own click handling, the tap opens the
                                // trips page.
                                super.onClick(widget);
                                showTripProfiles();
                            }
                        },
                        viewProfileStart,
                        viewProfileStart + length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                mTextView.setText(spannableString);
            } else {
                mTextView.setText("");
            }

        }
    }

    /**
     * Holds the fragment's row list by reference and hands out the cached holders instead of
     * inflating new ones per call.
     */
    private class EmailAdapter extends RecyclerView.Adapter<EmailHolder> {

        private List<Integer> mListItems;

        private EmailAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public EmailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Returns the cached holder for the type, building it on first request; an unknown
            // type, such as the -1 from getItemViewType, gets the switches holder.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_FOOTER: {
                    if (null == mFooterView) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
                }

                case RECYCLER_VIEW_TYPE_EMAILS:
                default: {
                    if (null == mEmailsView) {
                        mEmailsView = new EmailsViewHolder(inflater, parent, LIST_ITEM_EMAILS);
                    }
                    return mEmailsView;
                }
            }
        }

        @Override
        public void onBindViewHolder(EmailHolder holder, int position) {
            // The casts rely on getItemViewType having given each id its matching holder type.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_EMAILS: {
                    EmailsViewHolder emailsViewHolder = (EmailsViewHolder) holder;
                    emailsViewHolder.bind(listItem);
                    break;
                }
                // Last case, so no break is needed.
                case LIST_ITEM_FOOTER: {
                    FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                    footerViewHolder.bind(listItem);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Unknown ids give -1, which onCreateViewHolder treats like the switches type.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_EMAILS: {
                    return RECYCLER_VIEW_TYPE_EMAILS;
                }
                case LIST_ITEM_FOOTER: {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
                default: {
                    return -1;
                }
            }
        }

        /**
         * Only swaps the reference and sends no change notice; updateAdapter follows it with
         * setAdapter, which makes the list rebind.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    private void showContactInfo() {
        // The cast requires the host to be a BottomNavActivity; the null check only covers a
        // detached fragment.
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        // The back stack is cleared before the bottom-nav page is swapped.
        clearBackStack();

        // Opens the profile page with only the fourth argument true.
        MeFragment fragment = MeFragment.newInstance(null, null, null,
                true,
                false, false, false, false,
                false, false, false, false,
                false, false, false, false,
                false, false, false, false,
                false, false, false, false,
                false, false, false, false,
                false, false, false, false,
                false, false, false, false);
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }

    }

    private void showTripProfiles() {
        // Same host requirement and back stack clearing as showContactInfo, but opens the trips
        // page.
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        clearBackStack();

        // Only the ninth argument is true.
        TripsFragment fragment = TripsFragment.newInstance(false, false, false, false,
                false, false, false, false,
                true, false, false, false,
                false, -1, null, null,
                null, null, -1);
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }

    }
}
