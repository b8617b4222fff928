/*
 * Lets the user pick an organization by typing a name into the activity's search action bar,
 * listing matches from an Organizations search, and offering an "Add organization" row to create a
 * new one by name. Each edit goes through submitSearch, and the EventBus messages for finished or
 * failed searches re-enable the search bar and redraw the list through updateUI. Tapping a match
 * shows a saving dialog and fetches that organization's details. The details message then hands
 * mEnteredOrganization to the ProfileFragment in the overlay container and dismisses this
 * fragment. Registration on the bus happens in onCreateView and is undone in onDestroyView.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectOrganizationFragment extends BaseFragment {
    private static final String TAG = "QM_SelectOrganization";
    /**
     * Bundle key under which newInstance stores the already chosen organization; onCreate reads it
     * back.
     */
    private static final String ARGUMENT_ENTERED_ORGANIZATION = "entered_organization";
    /**
     * View types returned by getItemViewType; onCreateViewHolder builds a FooterViewHolder for any
     * type other than ORGANIZATION.
     */
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
    public static final int FRAGMENT_CONTAINER_TYPE = 3;

    /**
     * Current choice: starts as the argument, is replaced when a match is tapped or a name is
     * added, is handed to ProfileFragment in doneEnteringOrganization, and is named in the details
     * error dialog.
     */
    private Organization mEnteredOrganization;

    private RecyclerView mRecyclerView;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Created on the first updateAdapter call, then only given new lists.
     */
    private MatchAdapter mAdapter;
    private ProgressBar mRecyclerProgressBar;
    private TextView mEmptyListTextView;

    /**
     * Built together with mNameOrganizationDialog on the first tap of the Add row; null until
     * then.
     */
    private BaseEditText mNameOrganizationEditText;

    /**
     * Field returned by the activity's search action bar; the reference is fetched again on every
     * onResume.
     */
    private EditText mSearchEditText;
    private Organizations mOrganizations;
    /**
     * Built once, on the first tap of the Add row, and reused by later taps.
     */
    private AlertDialog mNameOrganizationDialog;

    /**
     * Keeping the organization in the arguments Bundle lets it survive fragment recreation, since
     * it is read back in onCreate.
     */
    public static SelectOrganizationFragment newInstance(Organization enteredOrganization) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_ENTERED_ORGANIZATION, enteredOrganization);

        SelectOrganizationFragment fragment = new SelectOrganizationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mEnteredOrganization = (Organization)args.getSerializable(ARGUMENT_ENTERED_ORGANIZATION);
        }
        // Holds the search state and the result list that backs the adapter.
        mOrganizations = new Organizations(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subscriber methods below run on the main thread; this registration is paired with the
        // unregister in onDestroyView.
        EventBus.getDefault().register(this);
        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(v);
        mRecyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine dividerItemDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off; new results come only from typing in the search bar.
        mSwipeRefreshLayout.setEnabled(false);
        mEmptyListTextView = (TextView)v.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        // Needed so that onPrepareOptionsMenu is called and can hide the menu items.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item, so no menu actions show while the search bar replaces the regular
        // action bar.
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            // Reads the old field's text before useSearchActionBar replaces the reference, so a
            // query typed before a pause is put back into the returned field.
            String savedText = "";
            if (mSearchEditText != null) {
                savedText = mSearchEditText.getText().toString();
            }
            mSearchEditText = activity.useSearchActionBar();
            mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mSearchEditText.setHint("enter organization name");
            // The text is restored before the watcher is attached, so putting the query back does
            // not start a search.
            mSearchEditText.setText(savedText);
            // Stays disabled until enableSearchBar runs at the end of onResume.
            mSearchEditText.setEnabled(false);
            mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Old matches are dropped on every edit, so the list shows only the Add row
                    // and footer, or a spinner, while the new search runs.
                    mOrganizations.clearOrganizations();
                    submitSearch();
                }
            });
            mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done resubmits the current text; returning true consumes the action.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitSearch();
                    }
                    return true;
                }
            });
        }
        // Focus and keyboard come after a delay; updateUI then draws whatever results
        // mOrganizations already holds.
        enableSearchBar();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden rather than dismissed so it can be shown again after resume; onDestroyView
        // dismisses it.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        BottomNavActivity activity = (BottomNavActivity)getActivity();
        if (activity != null) {
            // Gives back the regular action bar that onResume swapped for the search bar.
            activity.useRegularActionBar();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * With text, updateUI first draws the cleared list with its Add row, then the search starts
     * and updateProgressBar runs again to show it is in progress. Example: typing "Ac" clears the
     * results, draws the Add row plus footer, starts the search, and shows the spinner if
     * isGettingOrganizations is true and the list is still empty. With empty text, only the footer
     * remains.
     */
    private void submitSearch() {
        if (mSearchEditText.getText().toString().length() > 0) {
            updateUI();
            mOrganizations.searchForOrganizationsByName(mSearchEditText.getText().toString());
            updateProgressBar();
        } else {
            mOrganizations.clearOrganizations();
            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrganizationsMessage(Organizations.GotOrganizationsMessage message) {
        // Closes any saving dialog, re-enables the search bar and redraws both the progress state
        // and the rows.
        mSystemActivityDialog.hide();
        enableSearchBar();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrganizationsMessage(Organizations.FailedToGetOrganizationsMessage message) {
        // Failure takes the same path with a null message; updateProgressBar then shows the
        // connection text when getErrorGettingOrganizations is set and no results exist.
        onGotOrganizationsMessage(null);
    }

    private void enableSearchBar() {
        mSearchEditText.setEnabled(true);
        // A Handler created here posts to the current thread's looper; the runnable focuses the
        // field and opens the keyboard after the form delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mSearchEditText.requestFocus();
                showKeyboard();
            }
        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
    }

    private void showNameOrganizationDialog() {
        // The dialog must be showing before the delayed showKeyboard call can target its window.
        mNameOrganizationDialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                showKeyboard(mNameOrganizationDialog);
            }
        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage message) {
        // The details for the tapped match have arrived, so the selection is finished.
        doneEnteringOrganization();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage message) {
        // The saving dialog is closed before the error dialog appears.
        mSystemActivityDialog.hide();
        // Skipped when detached, since the builder needs a context.
        if (getActivity() != null) {
            AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(getActivity());
            errorDialogBuilder.setTitle("\uD83D\uDE15  Oops");
            errorDialogBuilder.setMessage("Sorry, we couldn't add " + mEnteredOrganization.getName() +
                    " as your organization.  Please check your Internet connection and try again.");
            errorDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Rebinding through updateAdapter hides the checkmark that the tapped row made
                    // visible.
                    updateAdapter();
                }
            });
            errorDialogBuilder.show();
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * While a search runs, the spinner shows only if no results exist yet. When idle, the spinner
     * is hidden and text appears only if the list is empty and an error was recorded. Example: a
     * finished search with 0 results and no error leaves blank text, so the user sees just the Add
     * row and footer.
     */
    private void updateProgressBar() {
        if (mOrganizations.isGettingOrganizations()) {
            mEmptyListTextView.setText("");
            if (mOrganizations.getOrganizations().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (mOrganizations.getOrganizations().size() > 0) {
                mEmptyListTextView.setText("");
            } else if (mOrganizations.getErrorGettingOrganizations() != null) {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    private void updateAdapter() {
        // Skipped when the fragment is not attached. Setting the adapter each time forces every
        // row to rebind, which also re-reads the search text for the Add row.
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new MatchAdapter(mOrganizations.getOrganizations());
            } else {
                mAdapter.setOrganizations(mOrganizations.getOrganizations());
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * The new organization gets only the trimmed dialog text as its name, and no details fetch is
     * made before it is handed on.
     */
    private void addNewOrganization() {
        mEnteredOrganization = new Organization();
        mEnteredOrganization.setName(mNameOrganizationEditText.getText().toString().trim());
        doneEnteringOrganization();
    }

    private void doneEnteringOrganization() {
        if (getActivity() != null) {
            // Hands off only when the overlay container holds a ProfileFragment; otherwise nothing
            // happens and this fragment stays open.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
            if (fragment instanceof ProfileFragment) {
                ((ProfileFragment)fragment).changedOrganization(mEnteredOrganization);
                dismissFragment();
            }
        }
    }

    private void closeDialog(AlertDialog dialog) {
        // Focus is moved off the edit field before the keyboard is closed and the dialog
        // dismissed.
        clearFormFocus();
        closeKeyboard(dialog);
        dialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        // Sent by BaseEditText when the keyboard closes; focus is parked on the empty-list text
        // view.
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Rows are laid out as matches at 0..n-1, then an Add row at n when the trimmed search text is
     * non-empty, then one footer. Example: 3 matches and the query "Acme" give 5 rows: 0 to 2 are
     * matches, 3 is Add, 4 is the footer. An empty query with 3 matches gives 4 rows, with the
     * footer at 3.
     */
    private class MatchAdapter extends RecyclerView.Adapter<MatchHolder> {

        private List<Organization> mOrganizations;

        private MatchAdapter(List<Organization> organizations) {
            mOrganizations = organizations;
        }

        @Override
        public MatchHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            MatchHolder viewHolder;

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_ORGANIZATION:
                    viewHolder = new TitleSubtitleIconImage(layoutInflater, parent);
                    break;
                default:
                    viewHolder = new FooterViewHolder(layoutInflater, parent);
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MatchHolder holder, int position) {
            // These branches must match getItemViewType, or the casts to the holder types fail.
            if (position < mOrganizations.size()) {
                TitleSubtitleIconImage organizationHolder = (TitleSubtitleIconImage)holder;
                organizationHolder.bind(mOrganizations.get(position));
            } else if ((mSearchEditText.getText().toString().trim().length() > 0) && (position == mOrganizations.size())) {
                TitleSubtitleIconImage organizationHolder = (TitleSubtitleIconImage)holder;
                organizationHolder.bind(null);
            } else {
                FooterViewHolder footerHolder = (FooterViewHolder)holder;
                footerHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // The +1 is the footer, which is always present.
            int count = mOrganizations.size() + 1;
            if (mSearchEditText.getText().toString().trim().length() > 0) {
                count++;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (position < mOrganizations.size()) {
                viewType = RECYCLER_VIEW_TYPE_ORGANIZATION;
            } else if ((mSearchEditText.getText().toString().trim().length() > 0) && (position == mOrganizations.size())) {
                viewType = RECYCLER_VIEW_TYPE_ORGANIZATION;
            } else {
                viewType = RECYCLER_VIEW_TYPE_FOOTER;
            }
            return viewType;
        }

        void setOrganizations(List<Organization> organizations) {
            mOrganizations = organizations;
        }

    }
    /**
     * Every row's taps go to onClick; this base version does nothing, and the footer keeps it.
     */
    private abstract class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private MatchHolder(LayoutInflater layoutInflater, ViewGroup parent, int resID) {
            super(layoutInflater.inflate(resID, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

    }
    private class TitleSubtitleIconImage extends MatchHolder {
        private TextView mTitleTextView;
        private TextView mTitleCenteredTextView;
        private TextView mSubtitleTextView;
        private ImageView mIconImageView;
        private ImageView mCheckImageView;
        private Organization mOrganization;

        private TitleSubtitleIconImage(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_title_subtitle_icon_image);
            // Child views are made non-clickable so that taps reach itemView and its listener.
            itemView.setClickable(true);
            mTitleTextView = (TextView)itemView.findViewById(R.id.title_textview);
            mTitleTextView.setClickable(false);
            mTitleCenteredTextView = (TextView)itemView.findViewById(R.id.title2_textview);
            mTitleCenteredTextView.setClickable(false);
            mSubtitleTextView = (TextView)itemView.findViewById(R.id.subtitle_textview);
            mSubtitleTextView.setClickable(false);
            mIconImageView = (ImageView)itemView.findViewById(R.id.icon_imageview);
            mIconImageView.setClickable(false);
            mCheckImageView = (ImageView)itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setClickable(false);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // The checkmark is tinted with the primary color and stays hidden until its row is
            // tapped.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        /**
         * Holders are recycled, so texts and the checkmark are reset first. A null organization
         * marks the Add row. The tag set at the end is what onClick uses to tell a match from the
         * Add row.
         */
        private void bind(Organization organization) {
            mTitleTextView.setText("");
            mTitleCenteredTextView.setText("");
            mSubtitleTextView.setText("");
            mCheckImageView.setVisibility(View.INVISIBLE);
            if (organization != null) {
                mOrganization = organization;
                // Only the centered title is filled; "No name" stands in for a null name.
                mTitleCenteredTextView.setText(mOrganization.getName() != null ? mOrganization.getName() : "No name");
                if (getActivity() != null) {
                    mIconImageView.setImageResource(R.drawable.ic_organization);
                }
            } else {
                mOrganization = null;
                mTitleCenteredTextView.setText("Add organization");
                if (getActivity() != null) {
                    mIconImageView.setImageResource(R.drawable.ic_organization_add);
                }
            }
            itemView.setTag(mOrganization);
        }

        @Override
        public void onClick(View v) {
            // Shows the checkmark on the tapped row at once, before any fetch or dialog.
            mCheckImageView.setVisibility(View.VISIBLE);
            Object tag = v.getTag();
            // A non-null tag is a match: the saving dialog shows and fetchDetails runs, and the
            // result comes back as GotOrgDetailsMessage or FailedToGetOrgDetailsMessage. A null
            // tag is the Add row.
            if (tag != null) {
                closeKeyboard();
                clearFormFocus();
                if (tag instanceof Organization) {
                    mEnteredOrganization = (Organization)tag;
                    mSystemActivityDialog.showSaving(true);
                    mEnteredOrganization.fetchDetails(getActivity());
                }
            } else {
                if ((mNameOrganizationDialog == null) && (getActivity() != null)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);
                    mNameOrganizationEditText = ((BaseEditText) dialogView.findViewById(R.id.edit_text));
                    mNameOrganizationEditText.setHint("enter the name of your organization");
                    // Subtracting the field's padding from its margins lines its text up with the
                    // dialog's message.
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mNameOrganizationEditText.getLayoutParams();
                    marginParams.leftMargin = marginParams.leftMargin - mNameOrganizationEditText.getPaddingLeft();
                    marginParams.rightMargin = marginParams.rightMargin - mNameOrganizationEditText.getPaddingRight();
                    dialogView.setLayoutParams(marginParams);
                    mNameOrganizationEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // The 100-character limit matches the truncation of the prefilled search text
                    // further down.
                    mNameOrganizationEditText.setMaxLength(100);
                    mNameOrganizationEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // getButton is null until the dialog has been shown; after that, the
                            // Add button tracks validOrganizationName on every edit.
                            if ((mNameOrganizationDialog != null) && (mNameOrganizationDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)) {
                                mNameOrganizationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(Organization.validOrganizationName(s.toString()));
                            }
                        }
                    });
                    mNameOrganizationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mNameOrganizationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // A valid Done closes the dialog and returns false; otherwise true
                            // consumes the action, keeping the dialog open.
                            boolean result = true;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if ((mNameOrganizationEditText != null) && (mNameOrganizationEditText.getText() != null)) {
                                    if (Organization.validOrganizationName(mNameOrganizationEditText.getText().toString())) {
                                        // closeDialog runs first; addNewOrganization still reads
                                        // the field's text after the dismiss.
                                        closeDialog(mNameOrganizationDialog);
                                        addNewOrganization();
                                        result = false;
                                    }
                                }
                            }
                            return result;
                        }
                    });
                    builder.setView(dialogView);
                    builder.setMessage("Add Organization?");
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeDialog(mNameOrganizationDialog);
                        }
                    });
                    builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The Add button is enabled only while the name is valid, so this
                            // always runs with a valid name.
                            closeDialog(mNameOrganizationDialog);
                            addNewOrganization();
                        }
                    });
                    mNameOrganizationDialog = builder.create();
                }
                // The search text prefills the name, cut to the field's 100-character limit.
                // Example: a 120-character query keeps its first 100 characters, which are then
                // validated.
                String text = mSearchEditText.getText().toString().trim();
                if (text.length() > 100) {
                    text = text.substring(0, 100);
                }
                if (Organization.validOrganizationName(text)) {
                    mNameOrganizationEditText.setText(text);
                } else {
                    mNameOrganizationEditText.setText("");
                }
                showNameOrganizationDialog();
                // Set after show because the positive button exists only once the dialog is
                // showing.
                mNameOrganizationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(Organization.validOrganizationName(text));
            }
        }
    }
    /**
     * Trailing row: not clickable and painted in the activity's background color.
     */
    private class FooterViewHolder extends MatchHolder {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);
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
