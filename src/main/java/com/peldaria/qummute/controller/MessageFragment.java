/*
 * Shows one message's HTML body in a web view and lets the user step to neighbouring messages,
 * delete the message, or share it. The message comes from the fragment arguments. Neighbours are
 * found by index in the Messages singleton list, and the first and last ids captured in onCreate
 * decide whether prev and next are enabled. A missing body is fetched behind a loading dialog, and
 * EventBus handlers on the main thread hide the dialog, mark the message read and redraw. Before a
 * delete request, the fragment picks the message to show next; the success handler loads it, or
 * closes the fragment if there is none.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Message;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.view.HTML;
import com.peldaria.qummute.view.SystemActivityDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageFragment extends BaseWebViewFragment {
    public static final String TAG = "QM_MessageFragment";

    private static final String ARGUMENT_MESSAGE = "message";

    /**
     * Ids of the first and last list entries, captured once in onCreate and compared with the
     * current message to enable prev and next. Both stay 0 when the list is empty.
     */
    private int mFirstMessageId;
    private int mLastMessageId;
    private Message mMessage;
    /**
     * Chosen in deleteMessage and used in onDeletedMessageMessage. Null means the fragment closes
     * after the delete.
     */
    private Message mMessageToLoadAfterDeletingCurrentMessage;
    private SystemActivityDialog mSystemActivityDialog;

    public static MessageFragment newInstance(Message message) {
        Bundle args = new Bundle();
        // A null message stores no argument, so mMessage stays null in onCreate.
        if (message != null) {
            args.putSerializable(ARGUMENT_MESSAGE, message);
        }

        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_MESSAGE)) {
                mMessage = (Message) args.getSerializable(ARGUMENT_MESSAGE);
            }
        }

        if (Messages.get().getMessages().size() > 0) {
            mFirstMessageId = Messages.get().getMessages().get(0).getMessageId();
            mLastMessageId = Messages.get().getMessages().get(Messages.get().getMessages().size() - 1).getMessageId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Enables the menu, so onPrepareOptionsMenu runs and sets the prev/next state.
        setHasOptionsMenu(true);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateMoreFragment()) {
            setTitle();
            fetchMessage();
            updateUI();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.delete_item:
                deleteMessage();
                break;
            case R.id.next_item:
                // Moves one index forward with a bounds check. Example: index 2 of 5 messages
                // moves to index 3, and fetchMessage shows it from cache or downloads its body.
                if (mMessage.getMessageId() != mLastMessageId) {
                    int currentMessageIndex = Messages.get().indexForMessage(mMessage.getMessageId());
                    int nextMessageIndex = currentMessageIndex + 1;
                    if (nextMessageIndex >= 0 && nextMessageIndex < Messages.get().getMessages().size()) {
                        mMessage = Messages.get().getMessages().get(nextMessageIndex);
                        fetchMessage();
                    }
                }
                break;
            case R.id.prev_item:
                // The same step backwards; index 0 is stopped both by the first-id check and by
                // the bounds check.
                if (mMessage.getMessageId() != mFirstMessageId) {
                    int currentMessageIndex = Messages.get().indexForMessage(mMessage.getMessageId());
                    int previousMessageIndex = currentMessageIndex - 1;
                    if (previousMessageIndex >= 0 && previousMessageIndex < Messages.get().getMessages().size()) {
                        mMessage = Messages.get().getMessages().get(previousMessageIndex);
                        fetchMessage();
                    }
                }
                break;
            case R.id.share_item:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, Branding.get(getActivity()).getAppName() + " message");
                i.putExtra(Intent.EXTRA_TITLE, mMessage.getSubject());
                i.putExtra(Intent.EXTRA_TEXT, getShareableContent());
                startActivity(Intent.createChooser(i, "Share Message"));
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is hidden on pause and dismissed in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchMessage() {
        if (mMessage != null) {
            // A cached, non-empty body is drawn at once. Otherwise the loading dialog stays up
            // until onGotMessageMessage or onFailedToGetMessageMessage hides it.
            if (mMessage.getBody() != null && mMessage.getBody().length() > 0) {
                updateUI();
            } else {
                mSystemActivityDialog.showLoading(false);
                mMessage.fetchMessage(getActivity());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMessageMessage(Message.GotMessageMessage gotMessageMessage) {
        mSystemActivityDialog.hide();

        // Marks the message read only after its body arrives, and only if it is still unread.
        if (!mMessage.isRead()) {
            Messages.get().readMessage(getActivity(), mMessage.getMessageId());
        }
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMessageMessage(Message.FailedToGetMessageMessage failedToGetMessageMessage) {
        mSystemActivityDialog.hide();
        updateUI();

        // Skipped when the fragment has no activity. Confirming the dialog closes the fragment.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Message");
            builder.setMessage("Sorry, we couldn't download your message. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });

            builder.show();
        }
    }

    private void deleteMessage() {
        int currentMessageIndex = Messages.get().indexForMessage(mMessage.getMessageId());
        int indexToShowAfterDeleteNow;

        // Prefers the next message and uses the previous one only for the last entry. Example:
        // with 5 messages, deleting index 4 picks index 3 and deleting index 1 picks index 2; a
        // single message gives -1, so the choice is null and the fragment closes.
        if (currentMessageIndex < Messages.get().getMessages().size() - 1) {
            indexToShowAfterDeleteNow = currentMessageIndex + 1;
        } else {
            indexToShowAfterDeleteNow = currentMessageIndex - 1;
        }

        if (indexToShowAfterDeleteNow >= 0 && indexToShowAfterDeleteNow < Messages.get().getMessages().size()) {
            mMessageToLoadAfterDeletingCurrentMessage = Messages.get().getMessages().get(indexToShowAfterDeleteNow);
        } else {
            mMessageToLoadAfterDeletingCurrentMessage = null;
        }

        mSystemActivityDialog.showDeleting(true);
        Messages.get().deleteMessage(getActivity(), mMessage.getMessageId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedMessageMessage(Messages.DeletedMessageMessage deletedMessageMessage) {
        mSystemActivityDialog.hide();

        // Shows the chosen neighbour after the delete.
        if (mMessageToLoadAfterDeletingCurrentMessage != null) {
            mMessage = mMessageToLoadAfterDeletingCurrentMessage;
            fetchMessage();
        } else {
            dismissFragment();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteMessageMessage(Messages.FailedToDeleteMessageMessage failedToDeleteMessageMessage) {
        mSystemActivityDialog.hide();
        // The current message was not deleted, so it is redrawn unchanged before the error dialog.
        updateUI();

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("😕  Oops");
            builder.setMessage("Sorry, we couldn't delete your message. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.yes, null);
            builder.show();
        }
    }

    private void setTitle() {
        if (updateMoreFragment() && getActivity() != null) {
            getActivity().setTitle(mMessage.getSubject());
        }
    }

    private void updateUI() {
        setTitle();
        showMessage();
        updateOptionMenuItems();
    }

    private void showMessage() {
        // Only a non-empty body is rendered. An empty or missing one leaves the web view as it
        // was.
        if (mMessage != null && mMessage.getBody() != null && mMessage.getBody().length() > 0) {
            String formattedMessage = HTML.get(getActivity()).wrapMessage(getActivity(), mMessage);
            updateWebView(formattedMessage);
        }
    }

    private void updateOptionMenuItems() {
        // The arrows are disabled at the ends of the list, using the ids captured in onCreate.
        if (mMessage.getMessageId() == mFirstMessageId) {
            disablePreviousMenuItem();
        } else {
            enablePreviousMenuItem();
        }

        if (mMessage.getMessageId() == mLastMessageId) {
            disableNextMenuItem();
        } else {
            enableNextMenuItem();
        }
    }

}
