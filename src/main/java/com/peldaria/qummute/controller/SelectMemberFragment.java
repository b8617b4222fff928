/*
 * Runs a member search in which each edit in the activity's search action bar clears the previous
 * results and sends the current text to a MemberAutoComplete, whose matches fill a RecyclerView of
 * member rows. Search results and failures arrive as EventBus messages on the main thread, and
 * each one re-runs updateUI to refresh the progress bar, the empty-list text and the adapter.
 * Tapping a row acts on the launch flags: it adds a buddy or a do-not-contact entry and then waits
 * for the matching done or failed message, or it hands the member to the RecordTripFragment in the
 * overlay container, or it just closes. The fragment registers with EventBus in onCreateView and
 * unregisters in onDestroyView, so messages reach it only while its view exists.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Buddies;
import com.peldaria.qummute.model.DoNotContact;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.MemberAutoComplete;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Let the user search for a member.
 */
public class SelectMemberFragment extends BaseFragment {

    /**
     * Returned by getTAG.
     */
    private static final String TAG = "QM_SelectMember";

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_ADDING_BUDDY = "adding_buddy";
    private static final String ARGUMENT_ADDING_DO_NOT_CONTACT = "adding_do_not_contact";
    private static final String ARGUMENT_SELECTING_MEMBER_FOR_TRIP = "selecting_member_for_trip";
    private static final String ARGUMENT_MEMBERS_TO_EXCLUDE = "members_to_exclude";

    /**
     * The value getFragmentContainerType reports for this fragment.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Launch flags that select what a row tap does; onClick tests the buddy flag first, then
     * do-not-contact, then trip, so when several are true the earliest one wins.
     */
    private boolean mAddingBuddy, mAddingDoNotContact, mSelectingMemberForTrip;
    /**
     * Members that MemberAutoComplete is told to leave out; onResume replaces this list when
     * adding a buddy or a do-not-contact entry.
     */
    private List<Member> mMembersToExclude;
    private RecyclerView mRecyclerView;
    private MatchAdapter mAdapter;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SystemActivityDialog mSystemActivityDialog;
    private Picasso mPicasso;
    private MemberAutoComplete mMemberAutoComplete;
    private EditText mSearchEditText;

    /**
     * Row view types; the adapter returns MEMBER for positions below the member count and FOOTER
     * for any other position.
     */
    private static final int RECYCLER_VIEW_TYPE_MEMBER = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    /**
     * The exclusion list is copied into a new ArrayList and stored as a Serializable only when it
     * is non-null and non-empty; otherwise the key is absent and mMembersToExclude stays null
     * unless onResume fills it.
     */
    public static SelectMemberFragment newInstance(boolean addingBuddy, boolean addingDoNotContact, boolean selectingMemberForTrip, List<Member> membersToExclude) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_ADDING_BUDDY, addingBuddy);
        args.putBoolean(ARGUMENT_ADDING_DO_NOT_CONTACT, addingDoNotContact);
        args.putBoolean(ARGUMENT_SELECTING_MEMBER_FOR_TRIP, selectingMemberForTrip);

        if (membersToExclude != null && membersToExclude.size() > 0) {
            args.putSerializable(ARGUMENT_MEMBERS_TO_EXCLUDE, new ArrayList<>(membersToExclude));
        }

        SelectMemberFragment fragment = new SelectMemberFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three flags stay false, so a row tap only dismisses the fragment.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mAddingBuddy = arguments.getBoolean(ARGUMENT_ADDING_BUDDY);
            mAddingDoNotContact = arguments.getBoolean(ARGUMENT_ADDING_DO_NOT_CONTACT);

            mSelectingMemberForTrip = arguments.getBoolean(ARGUMENT_SELECTING_MEMBER_FOR_TRIP);

            if (arguments.containsKey(ARGUMENT_MEMBERS_TO_EXCLUDE)) {
                // Unchecked cast that holds because newInstance always stores an ArrayList under
                // this key.
                mMembersToExclude = (ArrayList<Member>) arguments.getSerializable(ARGUMENT_MEMBERS_TO_EXCLUDE);
            }
        }

        if (getActivity() != null) {
            // A Picasso instance owned by this fragment, built only while attached to an activity
            // and shut down in onDestroy.
            mPicasso = new Picasso.Builder(getActivity()).build();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Paired with the unregister call in onDestroyView, which limits event delivery to the
        // lifetime of the view.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Set divider items in RecyclerView
        DividerItemHorizontalLine itemDecorator = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecorator);

        // Tells RecyclerView that changes to the adapter contents do not change the RecyclerView's
        // own size.
        mRecyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off; the failure handlers still clear its refreshing state.
        mSwipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Needed for the framework to call onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Hides menu_item1, if the current menu has it, while this fragment is showing.
        MenuItem item = menu.findItem(R.id.menu_item1);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host activity is a BottomNavActivity.
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            // useSearchActionBar switches the action bar to search mode and returns the EditText
            // that becomes this screen's query field.
            mSearchEditText = bottomNavActivity.useSearchActionBar();
            mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mSearchEditText.setHint("enter name");

            mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Old results are cleared before the UI refresh, so during the new search the
                    // list shows empty instead of stale matches; then the current text is
                    // searched.
                    mMemberAutoComplete.clearMembers();
                    updateUI();
                    submitSearch();
                }
            });

            // DONE resubmits the current text; returning true marks every editor action as
            // handled, so TextView skips its default handling.
            mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitSearch();
                    }

                    return true;
                }
            });
        }

        // Focus and keyboard are requested after
        // Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM, not at once.
        Handler restoreState = new Handler();
        restoreState.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchEditText.requestFocus();
                showKeyboard();
            }
        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);

        // For buddy or do-not-contact adds, the current buddy or do-not-contact list overrides the
        // argument list; in any other mode the argument list is kept.
        if (mAddingBuddy) {
            mMembersToExclude = Buddies.get().getBuddies();
        } else {
            if (mAddingDoNotContact) {
                mMembersToExclude = DoNotContact.get().getDoNotContact();
            }
        }

        // A new MemberAutoComplete is built on each resume, so earlier results are dropped. It
        // must exist before updateUI here and before any text change calls submitSearch.
        mMemberAutoComplete = new MemberAutoComplete(getActivity(), 5, mMembersToExclude);
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hidden here; onDestroyView dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);

        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            // Restores the normal action bar in place of the search bar set up in onResume.
            bottomNavActivity.useRegularActionBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Shutting down releases this Picasso instance, and nulling the field means a later
        // onDestroy will not shut it down a second time.
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
    }

    private void submitSearch() {
        // The raw text is searched even when empty; updateProgressBar runs right away so the
        // spinner reflects the request that just started.
        mMemberAutoComplete.searchForMembers(mSearchEditText.getText().toString());
        updateProgressBar();
    }

    /**
     * Success and failure both just refresh the UI; updateProgressBar reads the outcome from
     * MemberAutoComplete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMembersMessage(MemberAutoComplete.GotMembersMessage message) {
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMembersMessage(MemberAutoComplete.FailedToGetMembersMessage message) {
        updateUI();
    }

    /**
     * A successful add closes the screen; the adding dialog shown in onClick is dismissed in
     * onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddBuddyDoneMessage(Buddies.AddBuddyDoneMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToAddBuddyMessage(Buddies.FailedToAddBuddyMessage message) {
        // The dialog's OK button also dismisses the fragment, so a failed add leaves the screen
        // too. If the fragment is no longer attached, no dialog appears and nothing is dismissed.
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("\uD83D\uDE15  Oops");
            dialog.setMessage("Sorry, we couldn't add your buddy. Please check your Internet connection and try again.");
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            dialog.show();
        }
    }

    /**
     * Mirrors the buddy handlers for do-not-contact adds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddDoNotContactDoneMessage(DoNotContact.AddDoNotContactDoneMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToAddDoNotContactMessage(DoNotContact.FailedToAddDoNotContactMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("\uD83D\uDE15  Oops");
            dialog.setMessage("Sorry, we couldn't add this person to your do-not-contact list. Please check your Internet connection and try again.");
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            dialog.show();
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * While searching, the spinner shows only if there are no results yet. When idle with no
     * results, a lookup error shows the connection message; otherwise "No matches" appears only
     * for a non-empty query. For example, query "an" finishing with zero members and no error
     * hides the spinner and shows "No matches", while an empty query shows nothing.
     */
    private void updateProgressBar() {
        boolean gettingMembers = mMemberAutoComplete.isGettingMembers();

        if (gettingMembers) {
            mEmptyListTextView.setText("");

            if (mMemberAutoComplete.getMembers().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (mMemberAutoComplete.getMembers().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                if (mMemberAutoComplete.getErrorGettingMembers() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText(mSearchEditText.getText().toString().length() > 0 ? "\uD83D\uDE15  No matches" : "");
                }
            }
        }
    }

    /**
     * Skipped while the fragment is not added. The adapter is built once and then reused:
     * setMembers swaps the list without any notify call, and setting the adapter again makes
     * RecyclerView rebind every row.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new MatchAdapter(mMemberAutoComplete.getMembers());
            } else {
                mAdapter.setMembers(mMemberAutoComplete.getMembers());
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Posted by BaseEditText when the keyboard is dismissed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissed) {
        clearFormFocus();
    }

    // Give the entire screen focus when the keyboard is dismissed.
    // This way editTexts don't keep focus in the background.
    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Holds the same list object MemberAutoComplete returns, not a copy, so clearMembers and new
     * results affect what it binds.
     */
    private class MatchAdapter extends RecyclerView.Adapter<MatchHolder> {

        private List<Member> mMembers;

        private MatchAdapter(List<Member> members) {
            mMembers = members;
        }

        @Override
        public MatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Any view type other than MEMBER gets a footer holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_MEMBER:
                    return new MemberViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(MatchHolder holder, int position) {

            // Positions below the member count bind a member; any other position binds the footer
            // holder.
            if (position < mMembers.size()) {
                Member member = mMembers.get(position);
                ((MemberViewHolder) holder).bind(member);
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            return mMembers.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mMembers.size()) {
                return RECYCLER_VIEW_TYPE_MEMBER;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setMembers(List<Member> members) {
            mMembers = members;
        }
    }

    /**
     * Inflates the given row layout and makes the holder the click listener of the whole row; the
     * base onClick does nothing, so only MemberViewHolder reacts to taps.
     */
    private abstract class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MatchHolder(LayoutInflater inflater, ViewGroup parent, int layoutResID) {
            super(inflater.inflate(layoutResID, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class MemberViewHolder extends MatchHolder {

        private Member mMember;
        private ImageView mPhotoImageView;
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mIconImageView;
        private ProgressBar mProgressBar;

        private MemberViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_member_lite);

            mPhotoImageView = (ImageView) itemView.findViewById(R.id.photo_imageview);
            mTitleTextView = (TextView) itemView.findViewById(R.id.name_textview);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.subtitle_textview);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon_imageview);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }

        /**
         * A null member leaves the row as it was. The row spinner stays visible until the photo
         * loads or a placeholder is set.
         */
        private void bind(Member member) {
            if (member != null) {
                mMember = member;

                mProgressBar.setVisibility(View.VISIBLE);

                mTitleTextView.setText(mMember.getFullname());
                String subtitle = "(" + mMember.getUsername() + ")";
                mSubtitleTextView.setText(subtitle);

                // A member preference of -1 shows the do-not-contact icon; any other value clears
                // the icon with resource 0.
                if (mMember.getMemberPreference() != -1) {
                    mIconImageView.setImageResource(0);
                } else {
                    mIconImageView.setImageResource(R.drawable.ic_list_do_not_contact);
                }

                // A photo is requested only for a non-null, non-empty small URL. Otherwise any
                // pending request on this recycled ImageView is cancelled, so a late result from
                // an earlier bind cannot replace the placeholder.
                if (mMember.getMemberPhoto().getSmallURL() != null && mMember.getMemberPhoto().getSmallURL().length() > 0) {
                    mPicasso.load(mMember.getMemberPhoto().getSmallURL()).into(mPhotoImageView, new Callback() {

                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            loadPhotoPlaceholder();
                        }
                    });
                } else {
                    mPicasso.cancelRequest(mPhotoImageView);
                    loadPhotoPlaceholder();
                }
            }
        }

        /**
         * Gender value 2 picks no_photo_male, 3 picks no_photo_female, and any other value picks
         * no_photo; each branch then hides the row spinner.
         */
        private void loadPhotoPlaceholder() {
            switch (mMember.getGender()) {
                case 2:
                    mPhotoImageView.setImageResource(R.drawable.no_photo_male);
                    break;
                case 3:
                    mPhotoImageView.setImageResource(R.drawable.no_photo_female);
                    break;
                default:
                    mPhotoImageView.setImageResource(R.drawable.no_photo);
                    break;
            }

            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Buddy and do-not-contact adds show the adding dialog and wait for the done or failed
         * message before closing. Trip selection passes the member back at once, and with no flag
         * set the tap only closes the screen.
         */
        @Override
        public void onClick(View v) {
            if (mAddingBuddy) {
                mSystemActivityDialog.showAdding(true);
                Buddies.get().addBuddy(getActivity(), mMember);
            } else {
                if (mAddingDoNotContact) {
                    mSystemActivityDialog.showAdding(true);
                    DoNotContact.get().addDoNotContact(getActivity(), mMember);
                } else if (mSelectingMemberForTrip) {
                    if (getActivity() != null) {
                        // Assumes that a RecordTripFragment occupies overlay_fragment_container.
                        RecordTripFragment parentContainer = (RecordTripFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
                        parentContainer.changedMembers(mMember);

                        dismissFragment();
                    }
                } else {
                    dismissFragment();
                }
            }
        }
    }

    private class FooterViewHolder extends MatchHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            // The footer is not clickable and takes the activity's background color.
            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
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
