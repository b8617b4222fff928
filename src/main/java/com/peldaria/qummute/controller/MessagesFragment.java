/*
 * Shows the user's messages as a list with pull-to-refresh and swipe-left-to-delete, and can open
 * a message or member whose id was passed in at creation. Data lives in the Messages singleton:
 * onResume asks it to fetch, a pull asks it to refresh and a swipe asks it to delete. Results come
 * back as EventBus events handled on the main thread, and each handler calls updateUI to reset the
 * progress bar, empty-list text and adapter. The fragment is registered on the bus from
 * onCreateView until onDestroyView, so events reach it only while its views exist. Adapter updates
 * requested during a fragment animation are held in a flag and applied when the animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Message;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Notifications;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessagesFragment extends BaseFragment {

    private static final String TAG = "QM_MessagesFragment";

    /**
     * Keys of the argument bundle, written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_GOTO_MEMBER_DETAILS = "goto_member_details";
    private static final String ARGUMENT_PRESELECTED_MEMBER_ID = "preselected_member_id";
    private static final String ARGUMENT_PRESELECTED_MESSAGE_ID = "preselected_message_id";

    private RecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    /**
     * True from the start to the end of a fragment animation loaded in onCreateAnimation.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter was called during an animation, so onAnimationEnd can run it once
     * afterwards.
     */
    private boolean mRefreshAdapter;
    /**
     * Built once in onCreateView and shared by every row: TitleViewHolder.bind applies the normal
     * span to read messages and the bold span to unread ones.
     */
    private StyleSpan mMessageReadStyleSpan, mMessageUnreadStyleSpan;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Copied from the arguments in onCreate. The two ids are set to -1 once acted on, so a later
     * onResume does not navigate again.
     */
    private boolean mGoToMemberDetails;
    private int mPreselectedMemberId;
    private int mPreselectedMessageId;

    /**
     * Message that showMessage opens, set from a tapped row or, in onCreate, from a preselected
     * id.
     */
    private Message mSelectedMessage;

    /**
     * View types returned by getItemViewType. Any type other than the footer builds a title row.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE  = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * The values go into the argument bundle rather than fields, so they are still there when the
     * system recreates the fragment and onCreate reads them back.
     */
    public static MessagesFragment newInstance(boolean goToMemberDetails, int preselectedMemberId, int preselectedMessageId) {

        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_MEMBER_DETAILS, goToMemberDetails);
        args.putInt(ARGUMENT_PRESELECTED_MEMBER_ID, preselectedMemberId);
        args.putInt(ARGUMENT_PRESELECTED_MESSAGE_ID, preselectedMessageId);
        MessagesFragment fragment = new MessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mGoToMemberDetails = bundle.getBoolean(ARGUMENT_GOTO_MEMBER_DETAILS);
            mPreselectedMemberId = bundle.getInt(ARGUMENT_PRESELECTED_MEMBER_ID);
            mPreselectedMessageId = bundle.getInt(ARGUMENT_PRESELECTED_MESSAGE_ID);
            // Ids of 0 or below mean nothing is preselected. Otherwise a Message carrying only the
            // id is built, so showMessage has something to open before the list has loaded.
            if (mPreselectedMessageId > 0) {
                mSelectedMessage = new Message();
                mSelectedMessage.setMessageId(mPreselectedMessageId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        // Inflate the layout (XML) and get recycler view.
        View view = layoutInflater.inflate(R.layout.fragment_recyclerview, parent, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // Pull distance needed to trigger a refresh comes from Device.swipeDistance().
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new refresh starts only when no load is running. If a load is running and the
                // full-screen progress bar is visible, the pull spinner is stopped at once so two
                // indicators don't show. Otherwise it keeps spinning until that load's result
                // event arrives.
                if (!Messages.get().isGettingMessages()) {
                    refreshMessages();
                } else if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // Swipe flags allow only LEFT and drag flags are 0. The select, draw and clear callbacks
        // below move only a title row's foreground view through the default UI util, leaving the
        // view behind it in place to be uncovered as the row slides. Footer rows are ignored.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null && viewHolder instanceof MessagesFragment.TitleViewHolder) {
                    final View foregroundView = ((MessagesFragment.TitleViewHolder) viewHolder).mForegroundView;
                    getDefaultUIUtil().onSelected(foregroundView);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder != null && viewHolder instanceof MessagesFragment.TitleViewHolder) {
                    final View foregroundView = ((MessagesFragment.TitleViewHolder) viewHolder).mForegroundView;
                    getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder != null && viewHolder instanceof MessagesFragment.TitleViewHolder) {
                    final View foregroundView = ((MessagesFragment.TitleViewHolder) viewHolder).mForegroundView;
                    getDefaultUIUtil().clearView(foregroundView);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder != null && viewHolder instanceof MessagesFragment.TitleViewHolder) {
                    final View foregroundView = ((MessagesFragment.TitleViewHolder) viewHolder).mForegroundView;
                    getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                }
            }

            // A finished swipe sends the row's message for deletion. The row is not taken out of
            // the adapter here; the list is rebuilt by updateUI when the delete result event
            // arrives.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (viewHolder instanceof MessagesFragment.TitleViewHolder) {
                    final Message message = ((MessagesFragment.TitleViewHolder) viewHolder).mMessage;
                    deleteMessage(message);
                }
            }
        };
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(mRecyclerView);
        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Visible from the start until the first updateProgressBar call decides otherwise.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);
        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mMessageReadStyleSpan = new StyleSpan(Typeface.NORMAL);
        mMessageUnreadStyleSpan = new StyleSpan(Typeface.BOLD);
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource was given, so the default is returned and
        // mFragmentAnimating is left unchanged.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                @Override public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Replays an adapter update that updateAdapter skipped while
                    // mFragmentAnimating was true.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                @Override public void onAnimationRepeat(Animation animation) {

                }
            });
            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing here runs unless updateMoreFragment() returns true.
        if (updateMoreFragment()) {
            setTitle();
            fetchMessages();
            // A preselected message takes precedence over a preselected member and over the
            // notifications warning. Its id is cleared to -1 first, so resuming again does not
            // reopen it. showMessage then runs after
            // Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT, and the return skips the
            // member and warning steps.
            if (mPreselectedMessageId > 0) {
                mPreselectedMessageId = -1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMessage();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
                return;
            }
            // The member id is not cleared here; showMember clears it itself when the delayed call
            // runs.
            if (mPreselectedMemberId > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMember();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else {
                // Warn once if notifications are turned off.
                if (getActivity() != null && !NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()
                        && !User.get(getActivity()).isWarnedAboutNotificationsTurnedOff()) {
                    showNotificationsTurnedOffAlert();
                }
            }
        }
    }

    /**
     * Shown at most once per user: the flag set at the end is checked in onResume before calling
     * this. The Settings button is added only when Notifications.fixNotificationsIntent returns an
     * intent; otherwise the dialog has just Cancel.
     */
    private void showNotificationsTurnedOffAlert() {
        if (getActivity() != null) {
            // The activity dialog is hidden first so it does not stay over the alert.
            mSystemActivityDialog.hide();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\u2709\ufe0f  Messages");
            builder.setMessage("Want to be notified you when you get new messages? If so, please select \"Settings\" and allow notifications.");
            builder.setNegativeButton(android.R.string.cancel, null);
            final Intent intent = Notifications.fixNotificationsIntent(getActivity());
            if (intent != null) {
                builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(intent);
                    }
                });
            }
            builder.show();
            // The flag is set as soon as the alert is shown, whichever button the user then taps.
            User.get(getActivity()).setWarnedAboutNotificationsTurnedOff(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        mSystemActivityDialog.dismiss();
        // Stops a pull spinner that no result event will now reach, since the fragment has just
        // left the bus.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void fetchMessages() {
        Messages.get().fetchMessages(getActivity());
    }

    private void refreshMessages() {
        Messages.get().refreshMessages(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMessagesMessage(Messages.GotMessagesMessage gotMessagesMessage) {
        // Success and failure are handled the same way. A failure shows up through
        // updateProgressBar, which checks getErrorGettingMessages().
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMessagesMessage(Messages.FailedToGetMessagesMessage failedToGetMessagesMessage) {
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    private void deleteMessage(Message message) {
        // The deleting dialog stays up until a DeletedMessageMessage or
        // FailedToDeleteMessageMessage event hides it.
        mSystemActivityDialog.showDeleting(true);
        Messages.get().deleteMessage(getActivity(), message.getMessageId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedMessageMessage(Messages.DeletedMessageMessage deletedMessageMessage)  {
        mSystemActivityDialog.hide();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteMessageMessage(Messages.FailedToDeleteMessageMessage failedToDeleteMessageMessage) {
        mSystemActivityDialog.hide();
        // The list is rebuilt from Messages before the alert appears.
        updateUI();
        if (getActivity() != null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle("\ud83d\ude15  Oops");
            builder.setMessage("Sorry, we couldn't delete your message. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.yes, null);
            builder.show();
        }
    }

    private void setTitle() {
        // Same gate as in onResume, so the title changes only when updateMoreFragment() returns
        // true.
        if (updateMoreFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("Messages");
            }
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * Covers four states. Loading with no cached messages shows the progress bar, while loading
     * with cached messages hides it and keeps the list. When loading has finished with messages,
     * the text is cleared. When it has finished with none, the error line shows if
     * getErrorGettingMessages() is non-null, else the no-messages line. The empty text is cleared
     * whenever a load is running.
     */
    private void updateProgressBar() {
        if (Messages.get().isGettingMessages()) {
            mEmptyListTextView.setText("");
            if (Messages.get().getMessages().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (Messages.get().getMessages().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                if (Messages.get().getErrorGettingMessages() != null) {
                    mEmptyListTextView.setText("\ud83d\ude15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("You have no new messages.");
                }
            }
        }
    }

    private void updateAdapter() {
        // Skips updates that arrive while the fragment is not attached to an activity.
        if (isAdded()) {
            // Note: Defer updating the adapter until the fragment animation has ended.
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                // The adapter is created once and later handed the current list. setAdapter is
                // called every time, which makes the RecyclerView reload all its rows.
                if (mAdapter == null) {
                    mAdapter = new MessageAdapter(Messages.get().getMessages());
                } else {
                    mAdapter.setMessages(Messages.get().getMessages());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {

        /**
         * The list handed in by updateAdapter from Messages.get().getMessages().
         */
        private List<Message> mMessages;

        private MessageAdapter(List<Message> messages) {
            mMessages = messages;
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE:
                default:
                    return new TitleViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            // Positions below the list size are message rows, and the one extra position is the
            // footer. For example, 3 messages give 4 items: positions 0 to 2 are titles and 3 is
            // the footer. An empty list gives a single footer item.
            if (position < mMessages.size()) {
                Message message = mMessages.get(position);
                ((TitleViewHolder) holder).bind(message);
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // One more than the message count, for the footer row.
            return mMessages.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mMessages.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only swaps the reference. The redraw comes from updateAdapter calling setAdapter right
         * after.
         */
        public void setMessages(List<Message> messages) {
            mMessages = messages;
        }
    }

    /**
     * Inflates the given layout and makes the whole row a click target. The base onClick does
     * nothing, so only subclasses that override it react to taps.
     */
    private abstract class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MessageHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutResourceId) {
            super(layoutInflater.inflate(layoutResourceId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }

    private class TitleViewHolder extends MessageHolder {

        private Message mMessage;
        private TextView mTitleTextView;
        /**
         * The view that the swipe callbacks move and redraw.
         */
        private View mForegroundView;

        private TitleViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_title);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_textview);
            mForegroundView = itemView.findViewById(R.id.view_foreground);
        }

        /**
         * A null message leaves the holder showing whatever it held before.
         */
        private void bind(Message message) {
            if (message != null) {
                mMessage = message;
                SpannableString titleSpannableString = new SpannableString(mMessage.getSubject());
                // The span covers the whole subject with flags 0. Whether it is bold depends on
                // isRead().
                titleSpannableString.setSpan((mMessage.isRead() ? mMessageReadStyleSpan : mMessageUnreadStyleSpan), 0, titleSpannableString.length(), 0);
                mTitleTextView.setText(titleSpannableString);
            }
        }

        @Override
        public void onClick(View view) {
            // Records the tapped row's message, then opens it the same way as a preselected one.
            mSelectedMessage = mMessage;
            showMessage();
        }
    }

    private class FooterViewHolder extends MessageHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);
            // Undoes the clickable state set by MessageHolder, so the footer ignores taps.
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    /**
     * Does nothing when no message has been selected or preselected.
     */
    private void showMessage() {
        if (mSelectedMessage != null) {
            showFragment(MessageFragment.newInstance(mSelectedMessage), false);
        }
    }

    /**
     * Builds a Member carrying only the id and clears the id to -1 before showing it, so a repeat
     * call or later onResume does not open it again. It passes true to showFragment where
     * showMessage passes false.
     */
    private void showMember() {
        if (mPreselectedMemberId > 0) {
            Member member = new Member();
            member.setMemberId(mPreselectedMemberId);
            mPreselectedMemberId = -1;
            showFragment(MemberFragment.newInstance(member, false), true);
        }
    }
}
