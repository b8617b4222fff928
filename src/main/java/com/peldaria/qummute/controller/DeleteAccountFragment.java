/*
 * Shows a fixed five-row form where a rider can leave feedback and then delete the account, and
 * reports the result in a dialog. The reason passed to newInstance travels through the fragment
 * arguments into mReason. Typed text is copied into mFeedback as it changes, and the delete button
 * hands both values to User, which answers later through EventBus messages handled on the main
 * thread. The adapter maps each list-item constant to a view type and builds one holder per type;
 * the holders are kept in fragment fields so the fragment can reach the feedback field and drop
 * them with the view. Bus registration happens in onCreateView and is undone in onDestroyView, so
 * the handlers only run while a view exists.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.DeleteReason;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  Controller used to delete a rider account
 *
 *  DETAILS:
 *
 *  Parameter:  'DeleteReason'
 *
 */

public class DeleteAccountFragment extends BaseFragment
{
    private static final String TAG = "QM_DeleteAccount";
    private static final String ARGUMENT_REASON = "reason";

    /**
     * Row model in display order, filled once in onCreate; each entry is one of the LIST_ITEM
     * constants below, not a layout or view type.
     */
    private List<Integer> mListItems;

    private static final int LIST_ITEM_HEADER_TEXT = 1;
    private static final int LIST_ITEM_FEEDBACK = 2;
    private static final int LIST_ITEM_HEADER_DELETE = 3;
    private static final int LIST_ITEM_DELETE = 4;
    private static final int LIST_ITEM_FOOTER = 5;

    /**
     * View types are kept apart from the LIST_ITEM values and getItemViewType translates one to
     * the other, so adding a row means adding a constant to both groups and a case to both
     * switches.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_TEXT = 6;
    private static final int RECYCLER_VIEW_TYPE_FEEDBACK = 7;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DELETE = 8;
    private static final int RECYCLER_VIEW_TYPE_DELETE = 9;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 10;

    private RecyclerView mRecyclerView;
    private DeleteAccountAdapter mAdapter;
    private TextView mEmptyListTextView;
    /**
     * Latest feedback text, replaced on every edit by the watcher in TextAreaViewHolder; it starts
     * as an empty string rather than null, and whatever it holds when delete is pressed is what
     * gets sent.
     */
    private String mFeedback = "";
    private CalloutView mCalloutError;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Built on the first failure and reused for later ones, so repeated failures show the same
     * dialog instance.
     */
    private Dialog mErrorDeletingAccountDialog;
    private DeleteReason mReason;

    /**
     * One holder per row kind, created lazily by the adapter and cleared in onDestroyView so a
     * rebuilt view gets fresh holders tied to its new parent.
     */
    private HeaderTextViewHolder mHeaderTextView;
    private TextAreaViewHolder mFeedbackView;
    private HeaderViewHolder mHeaderDeleteView;
    private ButtonViewHolder mDeleteView;
    private FooterViewHolder mFooterView;

    /**
     * Arguments survive fragment re-creation, so the reason is read back from them in onCreate
     * instead of being set on a field here.
     */
    public static DeleteAccountFragment newInstance (DeleteReason reason)
    {
        Bundle args = new Bundle();

        // With a null reason no key is stored, so onCreate leaves mReason null and that null is
        // what deleteAccount passes on.
        if (reason != null)
            args.putSerializable(ARGUMENT_REASON, reason);

        DeleteAccountFragment fragment = new DeleteAccountFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Set the list items
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_HEADER_TEXT);
        mListItems.add(LIST_ITEM_FEEDBACK);
        mListItems.add(LIST_ITEM_HEADER_DELETE);
        mListItems.add(LIST_ITEM_DELETE);
        mListItems.add(LIST_ITEM_FOOTER);

        //Get the delete reason from the arguments
        Bundle args = getArguments();
        // The containsKey check means a fragment created without newInstance, or with a null
        // reason, simply keeps mReason null.
        if (args != null && args.containsKey(ARGUMENT_REASON))
            mReason = (DeleteReason) args.getSerializable(ARGUMENT_REASON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Register with the event bus
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        //Match this fragment's color with the activity background
        matchActivityBackgroundColor(v);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final SwipeRefreshLayout mSwipeContainer =  (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // Pull-to-refresh is switched off because nothing on this form reloads.
        mSwipeContainer.setEnabled(false);

        // Used here only as a focus target: clearFormFocus moves focus to this view to pull it
        // away from the feedback field.
        mEmptyListTextView = (TextView) v.findViewById(R.id.empty_text_view);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutError = new CalloutView(getActivity(), 1);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Set the view title
        setTitle();

        //Go update the UI
        updateUI();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Both are hidden rather than dismissed on pause; the activity dialog is only dismissed
        // once the view goes away in onDestroyView.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);

        // Clearing these lets the adapter build new holders for the next view, and makes the
        // delayed focus runnable return early if it fires after the view is gone.
        mHeaderTextView = null;
        mFeedbackView = null;
        mHeaderDeleteView = null;
        mDeleteView = null;
        mFooterView = null;
    }

    /**
     * Focus is moved off the feedback field and the keyboard is closed before the spinner appears.
     * Nothing needs reading from the field here, because the watcher has already copied its text
     * into mFeedback.
     */
    private void deleteAccount ()
    {
        //Make sure there are no form elements still with focus
        clearFormFocus();

        //Make sure the keyboard is closed
        closeKeyboard();

        mSystemActivityDialog.showDeleting(true);
        User.get(getActivity()).deleteAccount(getActivity(), mReason, mFeedback);
    }

    /**
     * Success path: hides the spinner and shows a thank-you dialog whose OK button clears the back
     * stack. The app name comes from Branding when the app is branded; otherwise a fixed name is
     * used.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onDeleteAccountDoneMessage(User.DeleteAccountDoneMessage message)
    {
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Account Deleted");
        builder.setMessage("Thanks for " + (Branding.get(getActivity()).isBranded() ? "using " +
                Branding.get(getActivity()).getAppName() : "NuRiding") + ".");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                clearBackStack();
            }
        });

        builder.show();
    }

    /**
     * Failure path: hides the spinner and shows the cached error dialog, so the rider stays on
     * this screen with the typed feedback still in place and can press delete again.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onDeleteAccountFailedMessage(User.DeleteAccountFailedMessage message)
    {
        mSystemActivityDialog.hide();

        if (mErrorDeletingAccountDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't delete your account.  Please check your Internet" +
                    " connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorDeletingAccountDialog = builder.create();
        }

        mErrorDeletingAccountDialog.show();
    }

    private void setTitle ()
    {
        if (getActivity() != null)
            getActivity().setTitle("We'll Miss Ya!");
    }

    private void updateUI()
    {
        updateAdapter();
    }

    /**
     * Nothing happens while the fragment is not attached. The adapter is created only the first
     * time and only when there are rows. On later calls the same adapter is reused and set again
     * only when the RecyclerView, for example one inflated by a new onCreateView, does not already
     * hold it.
     */
    private void updateAdapter()
    {
        if (isAdded())
        {
            if (mAdapter == null && mListItems != null && mListItems.size() > 0)
            {
                mAdapter = new DeleteAccountAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            }
            else if (mAdapter != null && mRecyclerView.getAdapter() != mAdapter)
                mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message)
    {
        clearFormFocus();
    }

    private void clearFormFocus()
    {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Adapter over the fixed row list; its holders are the fragment fields, so each row kind
     * exists at most once while the view lives.
     */
    private class DeleteAccountAdapter extends RecyclerView.Adapter<DeleteAccountViewHolder>
    {
        private List<Integer> mListItems;

        private DeleteAccountAdapter(List<Integer> listItems)
        {
            mListItems = listItems;
        }

        @Override
        public DeleteAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // For example, position 1 holds LIST_ITEM_FEEDBACK (2), getItemViewType turns that
            // into 7, and this switch returns the TextAreaViewHolder. Any unknown type, including
            // the -1 default, ends up as the footer.
            switch (viewType)
            {
                case RECYCLER_VIEW_TYPE_DELETE:
                    if (mDeleteView == null)
                        mDeleteView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_DELETE);
                    return mDeleteView;

                case RECYCLER_VIEW_TYPE_FEEDBACK:
                    if (mFeedbackView == null)
                    {
                        mFeedbackView = new TextAreaViewHolder(layoutInflater, parent, LIST_ITEM_FEEDBACK);

                        //Set focus to the edit text
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                // The view may have been destroyed during the delay; onDestroyView
                                // nulls this field, so the runnable stops here.
                                if (mFeedbackView == null)
                                    return;

                                mFeedbackView.getEditText().requestFocus();
                                showKeyboard();
                            }
                        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
                    }
                    return mFeedbackView;

                case RECYCLER_VIEW_TYPE_HEADER_DELETE:
                    if (mHeaderDeleteView == null)
                        mHeaderDeleteView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_DELETE);
                    return mHeaderDeleteView;

                case RECYCLER_VIEW_TYPE_HEADER_TEXT:
                    if (mHeaderTextView == null)
                        mHeaderTextView = new HeaderTextViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_TEXT);
                    return mHeaderTextView;

                default:
                    if (mFooterView == null)
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(DeleteAccountViewHolder holder, int position)
        {
            // Binding goes through the fragment's holder fields, chosen by row kind; since each
            // kind has one holder, these are the same objects onCreateViewHolder returned.
            int listItem = mListItems.get(position);

            switch (listItem)
            {
                case LIST_ITEM_DELETE:
                    mDeleteView.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_DELETE:
                    mHeaderDeleteView.bind(listItem);
                    break;

                case LIST_ITEM_HEADER_TEXT:
                    mHeaderTextView.bind(listItem);
                    break;

                case LIST_ITEM_FEEDBACK:
                    mFeedbackView.bind(listItem);
                    break;

                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount()
        {
            // Always five rows, from the list built in onCreate.
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            int listItem = mListItems.get(position);

            switch (listItem)
            {
                case LIST_ITEM_HEADER_TEXT:
                    return RECYCLER_VIEW_TYPE_HEADER_TEXT;

                case LIST_ITEM_FEEDBACK:
                    return RECYCLER_VIEW_TYPE_FEEDBACK;

                case LIST_ITEM_HEADER_DELETE:
                    return RECYCLER_VIEW_TYPE_HEADER_DELETE;

                case LIST_ITEM_DELETE:
                    return RECYCLER_VIEW_TYPE_DELETE;

                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;

                default:
                    return -1;
            }
        }
    }

    /**
     * Base holder: inflates the given layout and makes itself the row's click listener. Its
     * onClick does nothing, so rows respond only through the widgets that subclasses make
     * clickable.
     */
    private abstract class DeleteAccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private DeleteAccountViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutId)
        {
            super(layoutInflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem)
        {
            // The row's list-item constant is stored as the view tag, for example 4 for the delete
            // row.
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v)
        {
        }
    }

    private class HeaderTextViewHolder extends DeleteAccountViewHolder
    {
        private TextView mTextView;

        private HeaderTextViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItemText)
        {
            super(layoutInflater, parent, R.layout.list_item_header_text);
            mTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            itemView.setClickable(false);
            mTextView.setClickable(false);

            // The text names the app through Branding, so it reads the activity when the holder is
            // built.
            if (listItemText == LIST_ITEM_HEADER_TEXT)
                mTextView.setText("OK we understand. If you have a minute, could you give us your feedback " +
                        "so we can improve " + Branding.get(getActivity()).getAppName() + "? Tell us what you " +
                        "really think \u2014 we can take it!");
        }

        private void bind(int listItem)
        {
            super.bind(listItem);
        }
    }

    private class TextAreaViewHolder extends DeleteAccountViewHolder
    {
        private BaseEditText mEditText;
        private boolean mForceChangeText;

        BaseEditText getEditText()
        {
            return mEditText;
        }

        private TextAreaViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItemText)
        {
            super(layoutInflater, parent, R.layout.list_item_multiline_text);
            mEditText = (BaseEditText) itemView.findViewById(R.id.edit_text);
            itemView.setClickable(false);
            mEditText.setClickable(true);

            mEditText.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning false lets the edit text still handle the touch itself, moving
                    // focus and the cursor; this listener only adds the click and hides any
                    // callout that is showing.
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            if (listItemText == LIST_ITEM_FEEDBACK)
            {
                // Capitalised sentences across multiple lines, for free-form feedback.
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                mEditText.addTextChangedListener(new TextWatcher()
                {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        //Nothing to do here
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        //Nothing to do here
                    }

                    // Each change overwrites mFeedback with the whole text. A normal edit hides
                    // the error callout; when mForceChangeText is set, that one change leaves the
                    // callout alone and resets the flag, so only a single change is exempt.
                    public void afterTextChanged(Editable s)
                    {
                        mFeedback = s.toString();

                        if (!mForceChangeText)
                            mCalloutError.hide();
                        else
                            mForceChangeText = false;
                    }
                });
            }
        }

        private void bind(int listItem)
        {
            super.bind(listItem);
        }
    }

    private class HeaderViewHolder extends DeleteAccountViewHolder
    {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItemText)
        {
            super(layoutInflater, parent, R.layout.list_item_header);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            if (listItemText == LIST_ITEM_HEADER_DELETE)
                mTitleTextView.setText("");
        }

        private void bind(int listItem)
        {
            super.bind(listItem);
        }
    }

    private class ButtonViewHolder extends DeleteAccountViewHolder
    {
        private Button mButton;

        private ButtonViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItemText)
        {
            super(layoutInflater, parent, R.layout.list_item_button);
            mButton = (Button) itemView.findViewById(R.id.button);
            itemView.setClickable(false);
            mButton.setClickable(true);

            // The button is styled and wired only when the activity is present; without it the row
            // shows the layout's default button with no delete action.
            if (listItemText == LIST_ITEM_DELETE && getActivity() != null)
            {
                mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorRed));
                mButton.setText("Delete Account");
                mButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Starts the delete; the outcome arrives later through
                        // onDeleteAccountDoneMessage or onDeleteAccountFailedMessage.
                        deleteAccount();
                    }
                });
            }
        }

        private void bind(int listItem)
        {
            super.bind(listItem);
        }
    }

    private class FooterViewHolder extends DeleteAccountViewHolder
    {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent)
        {
            super(layoutInflater, parent, R.layout.list_item_footer);
            // The footer carries no text and takes no clicks.
            itemView.setClickable(false);
        }

        private void bind(int listItem)
        {
            super.bind(listItem);
        }
    }
}
