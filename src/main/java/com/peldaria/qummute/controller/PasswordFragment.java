/*
 * Presents a change-password form as a RecyclerView of fixed rows: three password inputs, a
 * header, a Save button and a footer, each built by its own view holder type. Typing into an input
 * copies its text into a matching fragment field. The Save button, the options-menu Save item and
 * the keyboard Done action on the last input all run checkToSaveChanges, which trims and validates
 * those fields in a fixed priority order. The first failing check scrolls its row fully into view
 * if needed and then shows one shared callout beside that field; if every check passes, a saving
 * indicator appears and User is asked to change the password. The outcome comes back as an
 * EventBus message, received between register in onCreateView and unregister in onDestroyView, and
 * is reported in an alert dialog.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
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
 * A fragment that shows a recyclerview for changing user's password
 *
 *     Uses EventBus to listen for user updates
 */
public class PasswordFragment extends BaseFragment {

    /**
     * Returned by getTAG for the base fragment.
     */
    private static final String TAG = "QM_PasswordFragment";
    /**
     * Value reported by getFragmentContainerType; what the number selects is decided by callers of
     * that method.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Row identities. Their order in mListItems fixes each row's adapter position,
     * positionForListItem searches for them by value, and getItemViewType maps each one to a
     * separate RECYCLER_VIEW_TYPE code.
     */
    private static final int LIST_ITEM_CURRENT_PASSWORD = 1;
    private static final int LIST_ITEM_NEW_PASSWORD = 2;
    private static final int LIST_ITEM_NEW_PASSWORD2 = 3;
    private static final int LIST_ITEM_HEADER = 4;
    private static final int LIST_ITEM_SAVE = 5;
    private static final int LIST_ITEM_FOOTER = 6;

    /**
     * View types handed to RecyclerView. onCreateViewHolder builds one cached holder per code, and
     * an unrecognised code falls through to the footer holder.
     */
    private static final int RECYCLER_VIEW_TYPE_CURRENT_PASSWORD = 7;
    private static final int RECYCLER_VIEW_TYPE_NEW_PASSWORD = 8;
    private static final int RECYCLER_VIEW_TYPE_NEW_PASSWORD2 = 9;
    private static final int RECYCLER_VIEW_TYPE_HEADER = 10;
    private static final int RECYCLER_VIEW_TYPE_SAVE = 11;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;

    /**
     * Error codes double as callout tags: each show method compares the callout's current tag with
     * its own code, so a message that is already showing is not rebuilt.
     */
    private static final int ERROR_CURRENT_PASSWORD_BLANK = 1;
    private static final int ERROR_CURRENT_PASSWORD_INVALID = 2;
    private static final int ERROR_NEW_PASSWORD_BLANK = 3;
    private static final int ERROR_NEW_PASSWORD_INVALID = 4;
    private static final int ERROR_NEW_PASSWORD2_BLANK = 5;
    private static final int ERROR_NEW_PASSWORD2_INVALID = 6;
    private static final int ERROR_PASSWORDS_DONT_MATCH = 7;
    private static final int ERROR_NEW_PASSWORD_NOT_DIFFERENT = 8;

    /**
     * Only used as a focus target by clearFormFocus, to pull focus away from the password inputs.
     */
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private PasswordAdapter mAdapter;
    /**
     * Row codes in display order. Built once in onCreate and shared by reference with the adapter,
     * so it outlives destruction and recreation of the view.
     */
    private List<Integer> mListItems;
    /**
     * Each row type is created once and cached here so the fragment can reach the live edit texts
     * directly. They stay null until RecyclerView first creates that row, which is why
     * checkToSaveChanges tests them before writing back, and onDestroyView clears them so a new
     * view gets fresh holders.
     */
    private PasswordInputViewHolder mCurrentPasswordView;
    private PasswordInputViewHolder mNewPasswordView;
    private PasswordInputViewHolder mNewPassword2View;
    private HeaderViewHolder mHeaderView;
    private ButtonViewHolder mSaveView;
    private FooterViewHolder mFooterView;

    /**
     * Live copies of each input's text, kept current by the TextWatchers and trimmed in place by
     * checkToSaveChanges. They start empty, so validation still has values to test before any row
     * exists.
     */
    private String mCurrentPassword = "";
    private String mNewPassword = "";
    private String mNewPassword2 = "";

    /**
     * Built on the first success message and reused for any later one.
     */
    private Dialog mPasswordChangedDialog;

    /**
     * One callout shared by every error, so only one message shows at a time; touching or editing
     * any input hides it.
     */
    private CalloutView mCalloutError;

    /**
     * Shows the saving indicator while the change request is outstanding; hidden when either
     * result message arrives or the fragment pauses.
     */
    private SystemActivityDialog mSystemActivityDialog;

    public static PasswordFragment newInstance() {
        PasswordFragment fragment = new PasswordFragment();
        return fragment;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() { return TAG; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate rather than onCreateView, so the row list survives when only the view
        // is destroyed and recreated.
        mListItems = new ArrayList<>();
        mListItems.add(LIST_ITEM_CURRENT_PASSWORD);
        mListItems.add(LIST_ITEM_NEW_PASSWORD);
        mListItems.add(LIST_ITEM_NEW_PASSWORD2);
        mListItems.add(LIST_ITEM_HEADER);
        mListItems.add(LIST_ITEM_SAVE);
        mListItems.add(LIST_ITEM_FOOTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so the subscriber methods receive messages only
        // while a view exists. EventBus throws if the same subscriber registers twice, which this
        // pairing avoids across view recreation.
        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(v);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // The shared layout wraps the list in a pull-to-refresh container; this form has nothing
        // to refresh, so the gesture is turned off.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView) v.findViewById(R.id.empty_text_view);

        // Created per view because both take the current activity; the activity dialog is
        // dismissed again in onDestroyView.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutError = new CalloutView(getActivity(), 1);

        // Allow fragment to handle onCreateOptionsMenu
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The shared single-option menu supplies menu_item1, which onPrepareOptionsMenu turns into
        // a text-only Save action.
        menuInflater.inflate(R.menu.single_option, menu);
    }

    /**
     * Runs before each display of the menu, so the title and empty icon are reapplied every time.
     * menu_item1 must exist in the inflated menu, or findItem returns null and setTitle fails.
     */
    @Override public void onPrepareOptionsMenu(Menu menu){
        // Customize menu item 1: Save
        MenuItem item1 = menu.findItem(R.id.menu_item1);
        item1.setTitle("Save");
        item1.setIcon(null);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the Save item so any other item keeps its default handling; Save
        // runs the same validation as the Save button and the keyboard Done action.
        boolean returnVal = false;

        switch (item.getItemId()) {
            case R.id.menu_item1:
                checkToSaveChanges();
                returnVal = true;
                break;

            default:
                break;
        }

        return returnVal;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title and adapter are applied on every resume, which reattaches the adapter to the
        // RecyclerView of a recreated view.
        setTitle();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Callout and activity dialog are hidden so neither stays on screen while the fragment is
        // not in the foreground.
        mCalloutError.hide();

        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // These holders belong to the destroyed view. Clearing them makes onCreateViewHolder build
        // new ones for the next view, and lets the delayed focus runnable see that its holder is
        // gone.
        mCurrentPasswordView = null;
        mNewPasswordView = null;
        mNewPassword2View = null;
        mHeaderView = null;
        mSaveView = null;
        mFooterView = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Change Password");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    private void updateAdapter() {
        // isAdded skips the work when the fragment has no activity. The adapter is created once
        // and reused, but it is set on mRecyclerView every time because a recreated view brings a
        // new RecyclerView.
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new PasswordAdapter(mListItems);
            }

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    //region ---EVENTBUS METHODS---

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {
        // Runs on the main thread because it moves focus between views.
        clearFormFocus();
    }

    //endregion

    private void clearFormFocus() {
        // Requests focus for the empty-list text view so that, if it accepts focus, the active
        // password input loses it.
        mEmptyListTextView.requestFocus();
    }

    /**
     * Validates the three inputs and either shows the first error or starts the change. Checks run
     * in this order: current blank, new blank, re-entry blank, new invalid, re-entry invalid,
     * mismatch, new same as current. Example: current holds three spaces and new is empty; current
     * trims to an empty string, so only the current-password blank error shows, although new is
     * blank too.
     */
    private void checkToSaveChanges() {
        int currentPasswordError = 0;
        int newPasswordError = 0;
        int newPassword2Error = 0;

        // The trimmed value is written back through updateEditText, which sets a flag so the
        // resulting text change does not hide a callout that is already showing. If the row was
        // never created the holder is null and only the field is trimmed.
        mCurrentPassword = mCurrentPassword.trim();
        if (mCurrentPasswordView != null) {
            mCurrentPasswordView.updateEditText(mCurrentPassword);
        }

        if (mCurrentPassword.length() == 0) {
            currentPasswordError = ERROR_CURRENT_PASSWORD_BLANK;
        }

        mNewPassword = mNewPassword.trim();
        if (mNewPasswordView != null) {
            mNewPasswordView.updateEditText(mNewPassword);
        }

        if (mNewPassword.length() == 0) {
            newPasswordError = ERROR_NEW_PASSWORD_BLANK;
        }

        // FormCheck decides format validity; the blank checks still win because they come first in
        // the branch chain below.
        boolean newPasswordValid = FormCheck.validPassword(mNewPassword);

        mNewPassword2 = mNewPassword2.trim();
        if (mNewPassword2View != null) {
            mNewPassword2View.updateEditText(mNewPassword2);
        }

        if (mNewPassword2.length() == 0) {
            newPassword2Error = ERROR_NEW_PASSWORD2_BLANK;
        }

        boolean newPassword2Valid = FormCheck.validPassword(mNewPassword2);

        // Both flags stay false unless every earlier check passes, so the mismatch branch is
        // reached only when both new fields are filled and valid but differ. Example: new and
        // re-entry are valid and equal to the current password, giving passwordsMatch true and
        // newPasswordDifferent false, which selects the same-as-current error.
        boolean passwordsMatch = false;
        boolean newPasswordDifferent = false;
        if (currentPasswordError == 0
                && newPasswordError == 0
                && newPassword2Error == 0
                && newPasswordValid
                && newPassword2Valid
                && mNewPassword.equals(mNewPassword2)) {
            passwordsMatch = true;
            newPasswordDifferent = !mNewPassword.equals(mCurrentPassword);
        }

        // Each error branch follows the same pattern: if the row is fully visible, the callout is
        // shown at once, since it is laid out against that row's views.
        if (currentPasswordError != 0) {
            final int errorPosition = positionForListItem(LIST_ITEM_CURRENT_PASSWORD);
            if (positionCompletelyVisible(errorPosition)) {
                showCurrentPasswordBlankError();

            } else {
                // Otherwise a one-shot scroll listener is attached before the smooth scroll
                // starts, so no state change is missed. It waits for the idle state with the row
                // fully visible, removes itself so it fires only once, then shows the callout.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE
                                    && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showCurrentPasswordBlankError();
                            }
                        }
                    }
                });
                // Starts the scroll that the listener above waits on.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (newPasswordError != 0) {
            // New-password blank: same show-or-scroll pattern, anchored on the new-password row.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD);
            if (positionCompletelyVisible(errorPosition)) {
                showNewPasswordBlankError();

            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE
                                    && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showNewPasswordBlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (newPassword2Error != 0) {
            // Re-entry blank: same pattern on the re-entry row.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD2);
            if (positionCompletelyVisible(errorPosition)) {
                showNewPassword2BlankError();

            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE
                                    && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showNewPassword2BlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!newPasswordValid) {
            // Format failure of the new password, reached only when all three fields are
            // non-blank.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD);
            if (positionCompletelyVisible(errorPosition)) {
                showNewPasswordInvalidError();

            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE
                                    && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showNewPasswordInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!newPassword2Valid) {
            // Format failure of the re-entry, reached only when the new password itself passed.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD2);
            if (positionCompletelyVisible(errorPosition)) {
                showNewPassword2InvalidError();

            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE
                                    && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showNewPassword2InvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!passwordsMatch) {
            // The mismatch error is placed on the re-entry row.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD2);
            if (positionCompletelyVisible(errorPosition)) {
                showNewPasswordsDontMatchError();

            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE
                                    && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showNewPasswordsDontMatchError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else if (!newPasswordDifferent) {
            // The same-as-current error is placed on the new-password row.
            final int errorPosition = positionForListItem(LIST_ITEM_NEW_PASSWORD);
            if (positionCompletelyVisible(errorPosition)) {
                newPasswordNotDifferentError();

            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE
                                    && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                newPasswordNotDifferentError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }

        } else {
            // All checks passed. The saving indicator stays up until a done or failed message
            // arrives on the bus, and the trimmed values are the ones sent.
            mSystemActivityDialog.showSaving(true);
            User.get(getActivity()).changePassword(getActivity(), mCurrentPassword, mNewPassword);
        }
    }

    /**
     * Focuses the current-password input and shows the keyboard, then builds the callout only when
     * it is hidden or carries another error's tag, so a repeat call for the same visible error
     * changes nothing. The notch target comes from the edit text's left padding and top margin
     * plus Device-scaled offsets. Requires mCurrentPasswordView to be non-null, which holds once
     * the row has been created.
     */
    private void showCurrentPasswordBlankError() {
        final int ERROR_TAG = ERROR_CURRENT_PASSWORD_BLANK;
        BaseEditText editText = mCurrentPasswordView.getEditText();

        if (!editText.hasFocus()) {
            mCurrentPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_TAG)) {
            mCalloutError.setText("Enter current password");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            int errorNotchLength = 15;
            // The cast requires the edit text's parent to be a ConstraintLayout; its topMargin
            // shifts the notch target vertically.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4),
                    params.topMargin + (int) Device.scaledDimension(errorNotchLength));
            mCalloutError.setCalloutTag(ERROR_TAG);

            // The edit text goes in the first anchor slot with START and the row's
            // ConstraintLayout in the second with TOP; the callout is then shown inside that same
            // layout.
            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mCurrentPasswordView.getConstraintLayout(), ConstraintSet.TOP,
                    null, ConstraintSet.RIGHT,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mCurrentPasswordView.getConstraintLayout());
        }
    }

    /**
     * Same layout as the current-password blank error, on the new-password row with its own
     * message and tag.
     */
    private void showNewPasswordBlankError() {
        final int ERROR_TAG = ERROR_NEW_PASSWORD_BLANK;
        BaseEditText editText = mNewPasswordView.getEditText();

        if (!editText.hasFocus()) {
            mNewPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_TAG)) {
            mCalloutError.setText("Enter new password");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            int errorNotchLength = 15;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4),
                    params.topMargin + (int) Device.scaledDimension(errorNotchLength));
            mCalloutError.setCalloutTag(ERROR_TAG);

            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mNewPasswordView.getConstraintLayout(), ConstraintSet.TOP,
                    null, ConstraintSet.RIGHT,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPasswordView.getConstraintLayout());
        }
    }

    /**
     * Same layout again, on the re-entry row.
     */
    private void showNewPassword2BlankError() {
        final int ERROR_TAG = ERROR_NEW_PASSWORD2_BLANK;
        BaseEditText editText = mNewPassword2View.getEditText();

        if (!editText.hasFocus()) {
            mNewPassword2View.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_TAG)) {
            mCalloutError.setText("Re-enter new password");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            int errorNotchLength = 15;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4),
                    params.topMargin + (int) Device.scaledDimension(errorNotchLength));
            mCalloutError.setCalloutTag(ERROR_TAG);

            mCalloutError.constrainView(editText, ConstraintSet.START,
                    mNewPassword2View.getConstraintLayout(), ConstraintSet.TOP,
                    null, ConstraintSet.RIGHT,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPassword2View.getConstraintLayout());
        }
    }

    /**
     * Format error for the new password. Unlike the blank errors, the text is end-aligned, the
     * notch has no horizontal offset and a different position and length, and the edit text is
     * passed in the third constrainView slot with START instead of the first.
     */
    private void showNewPasswordInvalidError() {
        final int ERROR_TAG = ERROR_NEW_PASSWORD_INVALID;
        BaseEditText editText = mNewPasswordView.getEditText();

        if (!editText.hasFocus()) {
            mNewPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_TAG)) {
            mCalloutError.setText("Min 8 chars. with\n1 letter & 1 number");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);

            int errorNotchLength = 22;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(errorNotchLength));
            mCalloutError.setCalloutTag(ERROR_TAG);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mNewPasswordView.getConstraintLayout(), ConstraintSet.TOP,
                    editText, ConstraintSet.START,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPasswordView.getConstraintLayout());
        }
    }

    /**
     * Same as the new-password format error, on the re-entry row with ERROR_NEW_PASSWORD2_INVALID
     * as its tag.
     */
    private void showNewPassword2InvalidError() {
        final int ERROR_TAG = ERROR_NEW_PASSWORD2_INVALID;
        BaseEditText editText = mNewPassword2View.getEditText();

        if (!editText.hasFocus()) {
            mNewPassword2View.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_TAG)) {
            mCalloutError.setText("Min 8 chars. with\n1 letter & 1 number");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);

            int errorNotchLength = 22;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(errorNotchLength));
            mCalloutError.setCalloutTag(ERROR_TAG);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mNewPassword2View.getConstraintLayout(), ConstraintSet.TOP,
                    editText, ConstraintSet.START,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPassword2View.getConstraintLayout());
        }
    }

    /**
     * Uses the format-error layout on the re-entry row; having its own tag means it replaces a
     * visible format callout there instead of being skipped.
     */
    private void showNewPasswordsDontMatchError() {
        final int ERROR_TAG = ERROR_PASSWORDS_DONT_MATCH;
        BaseEditText editText = mNewPassword2View.getEditText();

        if (!editText.hasFocus()) {
            mNewPassword2View.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_TAG)) {
            mCalloutError.setText("New passwords \ndon't match ");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);

            int errorNotchLength = 22;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(errorNotchLength));
            mCalloutError.setCalloutTag(ERROR_TAG);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mNewPassword2View.getConstraintLayout(), ConstraintSet.TOP,
                    editText, ConstraintSet.START,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPassword2View.getConstraintLayout());
        }
    }

    /**
     * Same-as-current error on the new-password row with the format-error layout, except that the
     * alignment is view-end rather than text-end.
     */
    private void newPasswordNotDifferentError() {
        final int ERROR_TAG = ERROR_NEW_PASSWORD_NOT_DIFFERENT;
        BaseEditText editText = mNewPasswordView.getEditText();

        if (!editText.hasFocus()) {
            mNewPasswordView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || (mCalloutError.getCalloutTag() != ERROR_TAG)) {
            mCalloutError.setText("New password is \nsame as current ");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            mCalloutError.setNotchPosition(5);

            int errorNotchLength = 22;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(errorNotchLength));
            mCalloutError.setCalloutTag(ERROR_TAG);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mNewPasswordView.getConstraintLayout(), ConstraintSet.TOP,
                    editText, ConstraintSet.START,
                    null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNewPasswordView.getConstraintLayout());
        }
    }

    /**
     * Linear search of mListItems for a row code, returning the first matching index or 0 when the
     * code is absent. For example LIST_ITEM_NEW_PASSWORD2 sits at index 2 in the list built by
     * onCreate. Each stored Integer is unboxed for the comparison, so values are compared, not
     * object identities.
     */
    private int positionForListItem(int listItem) {
        int position = 0;
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItem) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * A position counts only if it lies between the first and last completely visible items, so a
     * partly clipped row fails. When no item is completely visible both ends are
     * RecyclerView.NO_POSITION, -1, and any non-negative position gives false. Relies on the
     * LinearLayoutManager set in onCreateView.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return (position >= layoutManager.findFirstCompletelyVisibleItemPosition()
                && position <= layoutManager.findLastCompletelyVisibleItemPosition());
    }

    //region ---USER LISTENERS---

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePasswordDoneMessage(User.ChangePasswordDoneMessage msg) {
        mSystemActivityDialog.hide();

        if (mPasswordChangedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDD12  " + "Password Changed");
            builder.setMessage("Your password has been changed.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearBackStack();
                }
            });
            mPasswordChangedDialog = builder.create();
        }
        mPasswordChangedDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePasswordFailedMessage(User.ChangePasswordFailedMessage msg) {
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\uD83D\uDE15  " + "Password Not Changed");
        String message = "Sorry, we couldn't change your password. " +
                "Please check your Internet connection and try again.";

        if (User.get(getActivity()).getErrorChangingPassword() != null) {
            int errorCode = User.get(getActivity()).getErrorChangingPassword().getErrorCode();
            if (errorCode == 1) {
                message = "Sorry, we couldn't change your password because your current " +
                        "password was entered incorrectly.";

            } else if (errorCode == 2) {
                message = "Sorry, we couldn't change your password. " +
                        "Please use a different password and try again.";
            }
        }

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //endregion

    //--region---PRIVATE CLASSES FOR CONTROLLING THE LIST VIEW WITH SOME IRREGULAR ITEMS---
    private abstract class PasswordViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * Inflates the given layout without attaching it to the parent, as RecyclerView expects,
         * and sets this holder as click listener. setOnClickListener also makes the item
         * clickable, which is why each subclass calls setClickable(false) after this constructor.
         */
        private PasswordViewHolder(LayoutInflater inflater, ViewGroup parent, int viewId) {
            super(inflater.inflate(viewId, parent, false));

            itemView.setOnClickListener(this);
        }

        /**
         * Records the row code as the item view's tag; each subclass reaches this through its own
         * bind.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        /**
         * Item clicks do nothing here; the interactive parts are child views wired up in the
         * subclasses.
         */
        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Adapter over the row codes. Each view type maps to one holder cached in a fragment field, so
     * a holder is built only the first time RecyclerView asks for that type; this depends on each
     * row code appearing once in the list.
     */
    private class PasswordAdapter extends RecyclerView.Adapter<PasswordViewHolder> {

        List<Integer> mListItems;

        private PasswordAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public PasswordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_CURRENT_PASSWORD:
                    if (mCurrentPasswordView == null) {
                        // The constructor receives the row code, not the view type, because it
                        // uses the code to pick the label, hint and watcher.
                        mCurrentPasswordView = new PasswordInputViewHolder(layoutInflater, parent, LIST_ITEM_CURRENT_PASSWORD);

                        // Focus the current password field shortly after it is created
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The field is rechecked because onDestroyView may clear it before
                                // the delay elapses. The runnable is posted only when this holder
                                // is first created, not on later binds, and the no-argument
                                // Handler uses the looper of the calling thread.
                                if (mCurrentPasswordView != null) {
                                    mCurrentPasswordView.getEditText().requestFocus();
                                    showKeyboard();
                                }
                            }
                        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
                    }
                    return mCurrentPasswordView;

                case RECYCLER_VIEW_TYPE_NEW_PASSWORD:
                    if (mNewPasswordView == null) {
                        mNewPasswordView = new PasswordInputViewHolder(layoutInflater, parent, LIST_ITEM_NEW_PASSWORD);
                    }
                    return mNewPasswordView;

                case RECYCLER_VIEW_TYPE_NEW_PASSWORD2:
                    if (mNewPassword2View == null) {
                        mNewPassword2View = new PasswordInputViewHolder(layoutInflater, parent, LIST_ITEM_NEW_PASSWORD2);
                    }
                    return mNewPassword2View;

                case RECYCLER_VIEW_TYPE_HEADER:
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER);
                    }
                    return mHeaderView;

                case RECYCLER_VIEW_TYPE_SAVE:
                    if (mSaveView == null) {
                        mSaveView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_SAVE);
                    }
                    return mSaveView;

                // Any unrecognised view type also gets the footer holder.
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }
                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(PasswordViewHolder holder, int position) {
            // Binds through the cached fragment fields rather than the holder argument; with one
            // holder per type they are the same object. A row code without a case here is left
            // unbound.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_CURRENT_PASSWORD:
                    mCurrentPasswordView.bind(listItem);
                    break;

                case LIST_ITEM_NEW_PASSWORD:
                    mNewPasswordView.bind(listItem);
                    break;

                case LIST_ITEM_NEW_PASSWORD2:
                    mNewPassword2View.bind(listItem);
                    break;

                case LIST_ITEM_HEADER:
                    mHeaderView.bind(listItem);
                    break;

                case LIST_ITEM_SAVE:
                    mSaveView.bind(listItem);
                    break;

                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Translates a row code into its view type; any code without its own case yields the
            // footer type.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_CURRENT_PASSWORD:
                    return RECYCLER_VIEW_TYPE_CURRENT_PASSWORD;
                case LIST_ITEM_NEW_PASSWORD:
                    return RECYCLER_VIEW_TYPE_NEW_PASSWORD;
                case LIST_ITEM_NEW_PASSWORD2:
                    return RECYCLER_VIEW_TYPE_NEW_PASSWORD2;
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_SAVE:
                    return RECYCLER_VIEW_TYPE_SAVE;
                default:
                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * Replaces only the list reference the adapter reads; RecyclerView is not notified, so a
         * caller must do that after swapping rows.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Non-interactive spacer row whose title is set to an empty string when built for
     * LIST_ITEM_HEADER.
     */
    private class HeaderViewHolder extends PasswordViewHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);

            // Cleared after super because the base constructor's setOnClickListener made the item
            // clickable.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            switch (listItem) {
                case LIST_ITEM_HEADER:
                    String dummyText = "";
                    mTitleTextView.setText(dummyText);
                    break;
            }
        }

        /**
         * PasswordViewHolder.bind is private, so this is a separate method, not an override;
         * onBindViewHolder reaches it through the typed holder field.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Non-interactive row at the end of the list, built from list_item_footer with no per-row
     * setup.
     */
    private class FooterViewHolder extends PasswordViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Input row used for all three password fields. The row code given to the constructor picks
     * the label, the hint and which fragment field its TextWatcher updates; only the re-entry row
     * submits from the keyboard Done action.
     */
    private class PasswordInputViewHolder extends PasswordViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private BaseEditText mEditText;
        private ImageView mIconView;
        /**
         * Set by updateEditText just before a programmatic setText; the TextWatcher sees it,
         * resets it, and skips hiding the callout for that one change.
         */
        private boolean mForceChangeText;
        /**
         * Both icons are kept so the toggle can tell the current state by comparing the icon's
         * drawable with mShowPasswordDrawable.
         */
        private Drawable mShowPasswordDrawable;
        private Drawable mHidePasswordDrawable;

        /**
         * Row layout that error callouts are constrained against and shown inside.
         */
        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private PasswordInputViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_password);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mEditText = (BaseEditText) itemView.findViewById(R.id.edit_text);
            mIconView = (ImageView) itemView.findViewById(R.id.icon_imageview);

            // Fixed width for the title
            ViewGroup.LayoutParams textViewParams = mTextView.getLayoutParams();
            // Scaled through Device so the label column has one fixed width in all three input
            // rows.
            textViewParams.width = (int) Device.scaledDimension(114);
            mTextView.setLayoutParams(textViewParams);
            mTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mEditText.setClickable(true);
            mIconView.setClickable(true);

            // Returns false so the edit text still handles the touch itself for cursor and focus;
            // the listener only adds a performClick call and hides any visible error.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mEditText.performClick();

                    mCalloutError.hide();

                    return false;
                }
            });

            mShowPasswordDrawable = getResources().getDrawable(R.drawable.ic_view);
            mHidePasswordDrawable = getResources().getDrawable(R.drawable.ic_hide);

            // The icon starts in its show state because the field starts masked.
            mIconView.setImageDrawable(mShowPasswordDrawable);
            int grayLight = ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null);
            // SRC_IN tints every opaque pixel of the icon with the light gray colour.
            mIconView.setColorFilter(grayLight, PorterDuff.Mode.SRC_IN);
            mIconView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on ACTION_UP but returns true for every event, so the icon keeps
                    // the whole gesture.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mIconView.performClick();

                        // Toggle between showing and masking the password, swapping the icon
                        if (mIconView.getDrawable().equals(mShowPasswordDrawable)) {
                            mIconView.setImageDrawable(mHidePasswordDrawable);
                            // A null transformation method shows the raw characters; masking comes
                            // only from PasswordTransformationMethod, because the input type is a
                            // visible-password variation.
                            mEditText.setTransformationMethod(null);
                        } else {
                            mIconView.setImageDrawable(mShowPasswordDrawable);
                            mEditText.setTransformationMethod(new PasswordTransformationMethod());
                        }

                        // Keep the cursor at the end of the text
                        mEditText.setSelection(mEditText.getText().length());
                    }
                    return true;
                }
            });

            switch (listItem) {
                case LIST_ITEM_CURRENT_PASSWORD:
                    mTextView.setText("Curr. password:");
                    mEditText.setHint("current password");
                    // The visible-password variation with no suggestions keeps the keyboard from
                    // showing suggestions, while masking is applied separately by the
                    // transformation method so the icon can toggle it.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    // Password is 128 character maximum
                    int maxLength = 128;
                    mEditText.setMaxLength(maxLength);
                    String dummyText = "";
                    // Set before the watcher is attached, so this initial text triggers no watcher
                    // call.
                    mEditText.setText(dummyText);
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Do nothing
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every change, user or programmatic, updates the fragment field. A
                            // user edit hides the callout; a write from updateEditText only resets
                            // the flag.
                            mCurrentPassword = editable.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case LIST_ITEM_NEW_PASSWORD:
                    mTextView.setText("New password:");
                    mEditText.setHint("new password");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    // Password is 128 character maximum
                    maxLength = 128;
                    mEditText.setMaxLength(maxLength);
                    dummyText = "";
                    mEditText.setText(dummyText);
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Do nothing
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Feeds mNewPassword, with the same flag handling as the
                            // current-password watcher.
                            mNewPassword = editable.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;

                case LIST_ITEM_NEW_PASSWORD2:
                    mTextView.setText("New password:");
                    mEditText.setHint("re-enter new password");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEditText.setTransformationMethod(new PasswordTransformationMethod());
                    // Password is 128 character maximum
                    maxLength = 128;
                    mEditText.setMaxLength(maxLength);
                    dummyText = "";
                    mEditText.setText(dummyText);
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Do nothing
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Feeds mNewPassword2, with the same flag handling.
                            mNewPassword2 = editable.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    // Only the re-entry field gets the Done action, which makes it the submit
                    // point from the keyboard.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                checkToSaveChanges();
                            }
                            // Returns true for every action id, so each editor action counts as
                            // handled.
                            return true;
                        }
                    });
                    break;


            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * The flag is set before setText because TextView calls its TextWatchers synchronously
         * inside setText, so this exact change consumes the flag.
         */
        void updateEditText(String text) {
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * Requests focus and shows the keyboard only when the field is not already focused, so
         * showing an error again does not call showKeyboard again.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Row holding a single Save button that runs checkToSaveChanges.
     */
    private class ButtonViewHolder extends PasswordViewHolder {
        private Button mButton;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_button);

            mButton = (Button) itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            mButton.setClickable(true);

            switch (listItem) {
                case LIST_ITEM_SAVE:
                    mButton.setText("Save");
                    // The background colour is applied only when an activity is attached;
                    // otherwise the layout's own background stays.
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkToSaveChanges();
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
    //endregion
}
