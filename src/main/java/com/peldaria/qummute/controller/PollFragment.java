/*
 * Shows the current poll from Messages as a list with a question header, one row per response and
 * a footer. Before the poll is answered, tapping a row ticks it and submits it, while the Other
 * response first opens a text-entry dialog. Submission goes through Poll.submitPoll, and the
 * outcome arrives as EventBus messages on the main thread. Success offers to show vote
 * percentages; failure deletes the poll and closes the fragment. When the view is destroyed, the
 * poll is deleted if it was answered, or reported as dismissed if not.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Poll;
import com.peldaria.qummute.model.PollResponse;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PollFragment extends BaseFragment {

    /**
     * Returned by getFragmentContainerType so the base class can tell which kind of container
     * holds this fragment.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final String TAG = "QM_PollFragment";
    /**
     * Row view types; TITLE_IMAGE is also what onCreateViewHolder builds for any unknown type.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE_IMAGE = 3;
    private static final int RECYCLER_VIEW_TYPE_TITLE_DETAILS = 4;

    private EditText mOtherEditText;
    /**
     * Built lazily on the first Other tap and then reused, so mOtherEditText keeps whatever was
     * typed earlier.
     */
    private Dialog mOtherDialog;
    private RecyclerView mRecyclerView;
    private PollAdapter mAdapter;
    private TextView mEmptyListTextView;
    private SystemActivityDialog mSystemActivityDialog;

    public static PollFragment newInstance() {
        return new PollFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView, so each view lifetime registers exactly
        // once for the Submitted and FailedToSubmit messages.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        // Find views
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeContainer = view.findViewById(R.id.swipe_container);
        // The shared layout wraps the list in a pull-to-refresh container, but this screen has
        // nothing to refresh, so the gesture is turned off.
        swipeContainer.setEnabled(false);

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the title and rows on every resume, which also picks up any change in the
        // poll's responded state.
        updateUI();

        Messages.get().getPoll().displayedPoll(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hidden here, because the same dialog object is reused after resume; it is dismissed
        // for good in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);

        // An answered poll is removed from Messages; an unanswered one stays and is only reported
        // as dismissed.
        if (Messages.get().getPoll().isResponded()) {
            Messages.get().deletePoll();
        } else {
            Messages.get().getPoll().dismissedPoll(getActivity());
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
     * Shows the progress dialog before the request; either result handler below hides it or closes
     * the fragment.
     */
    private void submitResponse(PollResponse response) {
        // Start dialog
        mSystemActivityDialog.showSubmitting(true);

        Messages.get().getPoll().submitPoll(getActivity(), response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubmittedPollMessage(Poll.SubmittedPollMessage message) {
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Thank you!");
        builder.setMessage("Do you want to view responses?");
        builder.setPositiveButton("Responses", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Update poll rating percentages
                Messages.get().getPoll().updateVotePercentages();
                // Update UI
                updateUI();
            }
        });
        builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing here triggers onDestroyView, which deletes the poll if it counts as
                // responded.
                dismissFragment();
            }
        });
        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToSubmitPollMessage(Poll.FailedToSubmitPollMessage message) {
        // Delete poll
        Messages.get().deletePoll();

        dismissFragment();
    }

    private void setTitle() {
        // getActivity can be null once the fragment is detached, for example when a dialog
        // callback fires late.
        if (getActivity() != null) {
            getActivity().setTitle("Quick Question");
        }
    }

    private void updateUI() {
        setTitle();
        updateAdapter();
    }

    private void updateAdapter() {
        // Guards against updates from dialog callbacks after the fragment is detached, when
        // getActivity and getResources would not be usable.
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new PollAdapter(Messages.get().getPoll().getResponses());
            } else {
                mAdapter.setResponses(Messages.get().getPoll().getResponses());
            }
            // Setting the adapter again, even the same one, makes the RecyclerView rebind every
            // row, so view types are recomputed from the new responded state.
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Recycler View
     */

    private abstract class PollHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private PollHolder(LayoutInflater inflater, ViewGroup container, int resId) {
            super(inflater.inflate(resId, container, false));
            // Every row gets the listener; subclasses that do nothing keep the empty onClick
            // below.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {}
    }

    private class HeaderViewHolder extends PollHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_header);

            // The header only shows the question and must not react to taps.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title) {
            mTitleTextView.setText(title);
        }
    }

    private class FooterViewHolder extends PollHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind() {
        }
    }

    private class TitleImageViewHolder extends PollHolder {

        private TextView mTitleTextView;
        private ImageView mCheckImageView;
        private PollResponse mPollResponse;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_title_image);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mCheckImageView = itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            // INVISIBLE rather than GONE keeps the space reserved, so the row does not shift when
            // the check appears.
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(PollResponse response) {
            mPollResponse = response;

            // Other rows show a fixed label, because their response text is filled in later from
            // the dialog.
            mTitleTextView.setText(response.isOther() ? "Other" : response.getResponse());
        }

        @Override
        public void onClick(View v) {
            // Ticks the chosen row at once, before any dialog or network step.
            mCheckImageView.setVisibility(View.VISIBLE);

            if (mPollResponse.isOther()) {

                // Check if dialog is null
                if (mOtherDialog == null && getActivity() != null) {
                    AlertDialog.Builder otherBuilder = new AlertDialog.Builder(getActivity());
                    // Inflate view
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.dialog_text_entry, mRecyclerView, false);
                    mOtherEditText = dialogView.findViewById(R.id.edit_text);
                    mOtherEditText.setHint("tell us more");

                    // Offset the EditText's margins by its left/right padding.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mOtherEditText.getLayoutParams();
                    // Pulls the field outward by its own padding so its text lines up with the
                    // dialog message; for example a 16 margin and 4 padding become 12.
                    params.leftMargin -= mOtherEditText.getPaddingLeft();
                    params.rightMargin -= mOtherEditText.getPaddingRight();
                    dialogView.setLayoutParams(params);

                    // Set click listeners
                    mOtherEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mOtherEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Done on the keyboard acts like the Submit button; returning true
                            // consumes every editor action.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                submitOtherResponse();
                            }
                            return true;
                        }
                    });

                    otherBuilder.setView(dialogView);
                    otherBuilder.setMessage("Other");
                    otherBuilder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel reruns updateUI so the list rebinds.
                                    closeDialog();
                                    updateUI();
                                }
                            }
                    );
                    otherBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitOtherResponse();
                        }
                    });

                    mOtherDialog = otherBuilder.create();
                }

                // The keyboard is opened after a delay from Globals, because it needs the dialog
                // window to be showing first.
                mOtherDialog.show();

                // Show the keyboard after a short delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(mOtherDialog);
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);

            } else {
                // Tell server
                submitResponse(mPollResponse);
            }
        }

        private void closeDialog() {
            // Focus moves to a view outside the dialog before the keyboard is closed and the
            // dialog dismissed.
            mEmptyListTextView.requestFocus();
            // Close keyboard
            closeKeyboard(mOtherDialog);
            // Close prompt
            mOtherDialog.dismiss();
        }

        private void submitOtherResponse() {
            // The dialog closes first; then the typed text, which may be empty, replaces the
            // response text before it is sent.
            closeDialog();
            // Update poll response with answer
            mPollResponse.setResponse(mOtherEditText.getText().toString());
            // Tell server
            submitResponse(mPollResponse);
        }
    }

    private class TitleDetailsViewHolder extends PollHolder {

        private TextView mTitleTextView;
        private TextView mDetailTextView;

        private TitleDetailsViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_title_detail);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mDetailTextView = itemView.findViewById(R.id.detail_textview);
        }

        private void bind(PollResponse response) {
            mTitleTextView.setText(response.isOther() ? "Other" : response.getResponse());
            // Only reached after the poll counts as responded, so the percentage comes from
            // updateVotePercentages.
            mDetailTextView.setText(response.getVotePercentage());
        }

        @Override
        public void onClick(View v) {}
    }

    private class PollAdapter extends RecyclerView.Adapter<PollHolder> {

        /**
         * Holds the poll's own list as passed in; setResponses swaps the reference without
         * notifying, and updateAdapter resets the adapter afterwards.
         */
        List<PollResponse> mResponses;

        private PollAdapter(List<PollResponse> responses) {
            mResponses = responses;
        }

        @Override
        public PollHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // viewType comes from getItemViewType below, so each position gets the holder class
            // that onBindViewHolder later casts to.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE_DETAILS:
                    return new TitleDetailsViewHolder(inflater, parent);
                default:
                    return new TitleImageViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(PollHolder holder, int position) {
            // Position 0 is the header, positions 1 to size map to mResponses at position minus 1,
            // and the last position is the footer; with 3 responses, position 3 reads index 2 and
            // position 4 is the footer.
            if (position == 0) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.bind(Messages.get().getPoll().getQuestion());
            } else if (position <= mResponses.size()) {
                PollResponse response = mResponses.get(position- 1);
                // Show vote details once the user has responded
                if (Messages.get().getPoll().isResponded()) {
                    TitleDetailsViewHolder statisticsHolder = (TitleDetailsViewHolder) holder;
                    statisticsHolder.bind(response);
                } else {
                    TitleImageViewHolder responseHolder = (TitleImageViewHolder) holder;
                    responseHolder.bind(response);
                }
            } else {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
                footerHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // Header and footer add two rows, but an empty response list shows nothing at all, not
            // even the question; for example 3 responses give 5 rows.
            return mResponses.size() > 0 ? mResponses.size() + 2 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER;
            } else if (position <= mResponses.size()) {
                return Messages.get().getPoll().isResponded()
                        ? RECYCLER_VIEW_TYPE_TITLE_DETAILS
                        : RECYCLER_VIEW_TYPE_TITLE_IMAGE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Only the reference changes; the caller must reset the adapter or notify it for the rows
         * to refresh.
         */
        void setResponses(List<PollResponse> responses) {
            mResponses = responses;
        }
    }
}
