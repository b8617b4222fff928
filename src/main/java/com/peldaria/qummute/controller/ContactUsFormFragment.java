/*
 * Runs a contact form as a RecyclerView list. On resume it shows a loading dialog and asks User
 * for the stored contact details. Whichever way that request ends, it then asks Regions for the
 * region list, and each reply arrives as an EventBus event. When the regions reply comes in,
 * showForm builds mListItems from mType, creates or refreshes the adapter and enables the Send
 * menu item. The adapter hands back one cached holder per row kind, and those holders copy every
 * edit into fields such as mName and mEmail, which validation and sending read. Submitting from
 * the menu or the Send button trims the fields and checks them in a fixed order; it either scrolls
 * to the first failing row and marks it with a shared callout, or sends through ContactUs and
 * shows a dialog for the result event.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.ContactUs;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Regions;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that owns the form state in its own String fields rather than in the views, so the
 * typed values outlive onDestroyView and are written into freshly built holders when the view is
 * recreated.
 */
public class ContactUsFormFragment extends BaseFragment {
    private static final String TAG = "QM_ContactUsForm";
    /**
     * Key under which newInstance stores the form type and onCreate reads it back; with no
     * arguments mType stays 0, which falls to the default row set of name and email.
     */
    private static final String ARGUMENT_TYPE = "contact_us_type";

    /**
     * Error codes that double as callout tags. Each show method stores its code with setCalloutTag
     * and skips rebuilding while the visible callout already carries that same code. In
     * checkToSubmit a local value of zero means that check passed.
     */
    private static final int ERROR_USERNAME_BLANK     = 1;
    private static final int ERROR_NAME_BLANK         = 2;
    private static final int ERROR_EMAIL_BLANK        = 3;
    private static final int ERROR_USERNAME_INVALID   = 4;
    private static final int ERROR_EMAIL_INVALID      = 5;
    private static final int ERROR_REGION             = 6;
    private static final int ERROR_MESSAGE_BLANK      = 7;

    /**
     * Row identifiers stored in mListItems. updateSectionsAndTitle decides which of them appear
     * and in what order, and adds each one at most once, which is what allows the adapter to keep
     * a single cached holder per row kind.
     */
    private static final int LIST_ITEM_USERNAME     = 0;
    private static final int LIST_ITEM_NAME         = 1;
    private static final int LIST_ITEM_ORGANIZATION = 2;
    private static final int LIST_ITEM_EMAIL        = 3;
    private static final int LIST_ITEM_PHONE        = 4;
    private static final int LIST_ITEM_REGION       = 5;
    private static final int LIST_ITEM_MESSAGE      = 6;
    private static final int LIST_ITEM_SEND         = 7;
    private static final int HEADER_MESSAGE         = 8;
    private static final int HEADER_SEND            = 9;
    private static final int FOOTER                 = 10;
    /**
     * View types returned by getItemViewType, one for each row identifier above;
     * onCreateViewHolder switches on these, and an unmatched type falls through to the footer
     * holder.
     */
    private static final int RECYCLER_VIEW_TYPE_USERNAME     = 11;
    private static final int RECYCLER_VIEW_TYPE_NAME         = 12;
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION = 13;
    private static final int RECYCLER_VIEW_TYPE_EMAIL        = 14;
    private static final int RECYCLER_VIEW_TYPE_PHONE        = 15;
    private static final int RECYCLER_VIEW_TYPE_REGION       = 16;
    private static final int RECYCLER_VIEW_TYPE_HEADER_MESSAGE = 17;
    private static final int RECYCLER_VIEW_TYPE_MESSAGE      = 18;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SEND  = 19;
    private static final int RECYCLER_VIEW_TYPE_SEND         = 20;
    private static final int RECYCLER_VIEW_TYPE_FOOTER       = 21;

    /**
     * Form variant read from the arguments. Type 1 shows a username row, types 2 and 4 add
     * organization, phone and possibly region, and every other value shows name and email only;
     * the validation order in checkToSubmit branches on the same values.
     */
    private int mType;

    /**
     * Created on the first send and reused on later sends; its outcome comes back as a ContactUs
     * done or failed event handled further down.
     */
    private ContactUs mContactUs;

    private SystemActivityDialog mSystemActivityDialog;

    private RecyclerView mRecyclerView;
    private ContactUsFormAdapter mAdapter;
    /**
     * The same list object is handed to the adapter, so rebuilding it in updateSectionsAndTitle
     * and then calling notifyDataSetChanged is enough to change the rows shown.
     */
    private List<Integer> mListItems;
    /**
     * Never filled here; clearFormFocus requests focus on it so that focus leaves whichever form
     * field held it.
     */
    private TextView mEmptyListTextView;

    /**
     * True from the start to the end of a fragment animation. While it is set, updateAdapter
     * postpones creating the adapter and raises mRefreshAdapter so that onAnimationEnd builds it
     * afterwards.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    /**
     * Holders are cached by row kind so validation can refocus them, rewrite their text and anchor
     * callouts on them. The String beside each one is the value the user sees; it survives view
     * destruction and pre-fills a recreated holder.
     */
    private TitleTextInputViewHolder mUsernameView;
    private String mUsername = "";
    private TitleTextInputViewHolder mNameView;
    private String mName = "";
    private TitleTextInputViewHolder mOrganizationView;
    private String mOrganizationName = "";
    private TitleTextInputViewHolder mEmailView;
    private String mEmail = "";
    private TitleTextInputViewHolder mPhoneView;
    private String mPhone = "";
    private TitleSpinnerViewHolder mRegionView;
    /**
     * Stays null until the user picks a spinner entry, so the region check fails whenever the
     * region row is shown and no choice has been made.
     */
    private String mRegionName;
    private TextAreaViewHolder mMessageView;
    private String mMessage = "";
    private HeaderViewHolder mHeaderView;
    private HeaderViewHolder mHeaderSendView;
    private ButtonViewHolder mSendView;

    /**
     * One callout shared by every error, so showing one error replaces any other; touching a field
     * or typing in it hides the callout again.
     */
    private CalloutView mCalloutError;
    /**
     * Each result dialog is built on first use and shown again on later results instead of being
     * rebuilt.
     */
    private Dialog mMessageSentDialog;
    private Dialog mErrorSendingMessageDialog;
    private Dialog mBrandMessageSentDialog;

    /**
     * Captured in onPrepareOptionsMenu and null before then, which is why updateOptionMenuItems
     * checks it first.
     */
    private MenuItem mSendMenuItem;

    private FooterViewHolder mFooterView;

    /**
     * Stores type in the fragment arguments, which the framework keeps when it recreates the
     * fragment, so onCreate can recover mType.
     */
    public static ContactUsFormFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_TYPE, type);

        ContactUsFormFragment fragment = new ContactUsFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mType keeps its default 0, which selects the default rows in
        // updateSectionsAndTitle.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mType = arguments.getInt(ARGUMENT_TYPE);
        }
        // The list exists from creation so the event handlers and updateAdapter can fill and read
        // it before any adapter is created.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so form events are handled only while
        // the view and its holders exist.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is switched off; the form reloads on resume instead.
        swipeRefreshLayout.setEnabled(false);

        // Kept only as a focus target for clearFormFocus.
        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // The callout is created once per view and reused for every validation error.
        mCalloutError = new CalloutView(getActivity(), 1);

        // Lets the framework call onCreateOptionsMenu and onPrepareOptionsMenu for the Send menu
        // item.
        setHasOptionsMenu(true);

        return view;
    }

    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;

        // nextAnim is an animation resource id; with 0 the base class decides and the animating
        // flag is never raised.
        if (nextAnim > 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Builds the adapter that updateAdapter postponed because the animation was
                    // still running when the data arrived.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // No listener is attached here, so mFragmentAnimating stays false and updateAdapter
            // creates the adapter at once.
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.single_option, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Looks up the single menu item each time the menu is prepared and titles it Send;
        // updateOptionMenuItems then enables it only once regions have answered.
        mSendMenuItem = menu.findItem(R.id.menu_item1);
        mSendMenuItem.setTitle("Send");

        super.onPrepareOptionsMenu(menu);

        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The menu item runs the same validation and send path as the Send button row.
        switch (item.getItemId()) {
            case R.id.menu_item1:
                checkToSubmit();
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle();

        // Refetches on every resume; because the user-info handler fills only fields that are
        // still empty, text typed before a pause is kept.
        fetchUserContactUsInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the callout and the loading or sending dialog when the fragment leaves the
        // foreground; a result event that arrives later hides the dialog again and shows its own
        // dialog.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Holders belong to the destroyed view, so they and the adapter are dropped;
        // onCreateViewHolder builds new holders only when these fields are null, and updateAdapter
        // creates a new adapter only when mAdapter is null.
        mUsernameView = null;
        mNameView = null;
        mOrganizationView = null;
        mEmailView = null;
        mPhoneView = null;
        mRegionView = null;
        mHeaderView = null;
        mHeaderSendView = null;
        mMessageView = null;
        mSendView = null;
        mFooterView = null;
        mAdapter = null;

        // Dismisses rather than hides because this dialog is replaced by a new one in the next
        // onCreateView.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    /**
     * First step of the load chain: loading dialog shown, user details requested, then regions
     * requested from either user-info outcome, and showForm called from either regions outcome.
     */
    private void fetchUserContactUsInfo() {
        // Stays up until the regions reply reaches showForm, which hides it.
        mSystemActivityDialog.showLoading(false);
        User.get(getActivity()).fetchContactUsInfo(getActivity());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactUsInfoMessage(User.GotUserContactUsInfoMessage message) {
        // Each field is taken from the User only while it is still empty, so a value the user
        // already typed wins; the phone is passed through Format.phoneNumber before it is stored.
        mUsername = TextUtils.isEmpty(mUsername) ? User.get(getActivity()).getUserName() : mUsername;
        mName = TextUtils.isEmpty(mName) ? User.get(getActivity()).getName() : mName;
        mEmail = TextUtils.isEmpty(mEmail) ? User.get(getActivity()).getPrimaryEmail() : mEmail;
        mPhone = TextUtils.isEmpty(mPhone) ? Format.get().phoneNumber(User.get(getActivity()).getPhone()) : mPhone;
        mOrganizationName = TextUtils.isEmpty(mOrganizationName) ? User.get(getActivity()).getOrganization().getName() : mOrganizationName;

        // Regions are requested only after the user details settle, so showForm runs once both
        // replies are in.
        Regions.get().fetchRegions(getActivity());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactUsInfoMessage(User.FailedToGetUserContactUsInfoMessage message) {
        // A failed user lookup still continues to the regions request and leaves the fields as
        // they were.
        Regions.get().fetchRegions(getActivity());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRegionsMessage(Regions.GotRegionsMessage message) {
        // Both regions outcomes show the form; whether a region row appears depends on the Regions
        // state, not on which event arrived.
        showForm();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRegionsMessage(Regions.FailedToGetRegionsMessage message) {
        showForm();
    }

    private void showForm() {
        // Order matters: the loading dialog goes first, then the Send item is refreshed, the rows
        // are rebuilt, and only then is the adapter created or notified.
        mSystemActivityDialog.hide();
        updateOptionMenuItems();
        updateSectionsAndTitle();
        updateUI();
    }

    private void updateOptionMenuItems() {
        if (mSendMenuItem != null) {
            // Send is enabled once regions have loaded at least once (non-null updated date) or an
            // error has been recorded; before either, the item is disabled and shows the disabled
            // icon.
            if (Regions.get().getUpdatedDate() != null || Regions.get().getErrorGettingRegions() != null) {
                mSendMenuItem.setEnabled(true);
                mSendMenuItem.setIcon(R.drawable.ic_action_send);
            } else {
                mSendMenuItem.setEnabled(false);
                mSendMenuItem.setIcon(R.drawable.ic_action_send_disabled);
            }
        }
    }

    private void updateSectionsAndTitle() {
        // Rebuilds the rows from scratch so that repeated showForm calls never duplicate them; the
        // activity title is set separately in setTitle.
        mListItems.clear();

        switch (mType) {
            case 2:
            case 4: {
                mListItems.add(LIST_ITEM_NAME);
                mListItems.add(LIST_ITEM_ORGANIZATION);
                mListItems.add(LIST_ITEM_EMAIL);
                mListItems.add(LIST_ITEM_PHONE);
                // The region row is added only when regions have loaded and the list is non-empty;
                // checkToSubmit tests contains(LIST_ITEM_REGION) so the region check matches what
                // is on screen.
                if (Regions.get().getUpdatedDate() != null && Regions.get().getRegions().size() > 0) {
                    mListItems.add(LIST_ITEM_REGION);
                }

                break;
            }

            case 1: {
                    mListItems.add(LIST_ITEM_USERNAME);
                    mListItems.add(LIST_ITEM_EMAIL);

                break;
            }

            default:
                mListItems.add(LIST_ITEM_NAME);
                mListItems.add(LIST_ITEM_EMAIL);
        }

        // Common tail for every type. Type 1 yields seven rows: username, email, message header,
        // message, send header, send and footer; type 2 with loaded regions yields ten.
        mListItems.add(HEADER_MESSAGE);
        mListItems.add(LIST_ITEM_MESSAGE);
        mListItems.add(HEADER_SEND);
        mListItems.add(LIST_ITEM_SEND);
        mListItems.add(FOOTER);
    }

    /**
     * Linear search returning the index of the first match, or 0 when the row is absent. For type
     * 1, LIST_ITEM_EMAIL gives 1 and LIST_ITEM_NAME gives 0.
     */
    private int positionForListItem(int listItem) {
        int position = 0;
        for (int listIndex = 0; listIndex < mListItems.size(); listIndex++) {
            // The Integer from the list is unboxed for the comparison with the int, so values are
            // compared, not references.
            if (mListItems.get(listIndex) == listItem) {
                position = listIndex;
                break;
            }
        }

        return position;
    }

    /**
     * Sets the activity title only when the fragment is attached, since getActivity returns null
     * otherwise.
     */
    private void setTitle() {
        if (getActivity() != null) {
            getActivity().setTitle("Contact us");
        }
    }

    private void updateUI() {
        updateAdapter();
    }

    /**
     * Three cases: with no adapter and a non-empty list it creates the adapter, or postpones while
     * animating; with an adapter it calls notifyDataSetChanged; with no adapter and an empty list
     * it does nothing.
     */
    private void updateAdapter() {
        // Only set up the list while the fragment is attached to its activity.
        if (isAdded()) {
            if (mAdapter == null && mListItems != null && mListItems.size() > 0) {
                if (!mFragmentAnimating) {
                    mAdapter = new ContactUsFormAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mRefreshAdapter = true;
                }
            } else if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Reports at most one error per call: the first check that fails in the branch order below. It
     * sends only when every check for the current type passes.
     */
    private void checkToSubmit() {
        //for each parameter - trim, setText, and then validate
        if(mUsername!=null) mUsername = mUsername.trim();
        // Writes the trimmed value back through updateEditText, which raises mForceChangeText so
        // the rewrite does not hide a callout that is already showing. A null holder means the row
        // was never built, for example the username row for types other than 1.
        if(mUsernameView!=null) mUsernameView.updateEditText(mUsername);
        int usernameBlank = (mUsername == null || mUsername.length() == 0) ? ERROR_USERNAME_BLANK : 0;
        // Valid usernames are 6 to 16 characters after trimming: "abc" has 3 and fails, "alice_01"
        // has 8 and passes. The field caps input at 16, but a longer value from User would also
        // fail here.
        int usernameInvalid = (mUsername == null || mUsername.length() < 6 || mUsername.length() > 16) ? ERROR_USERNAME_INVALID : 0;

        if(mName!=null) mName = mName.trim();
        if(mNameView!=null) mNameView.updateEditText(mName);
        // A blank name is reported only for types other than 1, which are the types that show the
        // name row.
        int nameBlank = (mName == null || mName.length() == 0) ? ERROR_NAME_BLANK : 0;

        if(mOrganizationName!=null) mOrganizationName = mOrganizationName.trim();
        if(mOrganizationView!=null) mOrganizationView.updateEditText(mOrganizationName);

        if(mEmail!=null) mEmail = mEmail.trim();
        if(mEmailView!=null) mEmailView.updateEditText(mEmail);
        int emailBlank = (mEmail == null || mEmail.length() == 0) ? ERROR_EMAIL_BLANK : 0;
        // Kept as a boolean rather than an error code because no callout tag comparison is needed
        // here; the branch below reads it directly.
        boolean emailInvalid = !FormCheck.validEmail(mEmail);

        // The phone is reduced to its digits before it is written back and sent, so formatting
        // characters from the phone watcher never reach sendMessage.
        if(mPhone!=null) mPhone = Format.get().numbersFromString(mPhone.trim());
        if(mPhoneView!=null) mPhoneView.updateEditText(mPhone);
        // Computed for every type, but only acted on for types 2 and 4 when the region row is
        // actually in the list.
        int regionError = (mRegionName == null || mRegionName.length() <= 0) ? ERROR_REGION : 0;

        if(mMessage!=null) mMessage = mMessage.trim();
        if(mMessageView!=null) mMessageView.updateEditText(mMessage);
        int messageBlank = (mMessage == null || mMessage.length() == 0) ? ERROR_MESSAGE_BLANK : 0;

        // Username checks apply only to type 1 and the name check only to the other types,
        // matching the rows each type shows.
        if (mType == 1 && usernameBlank != 0) {
            final int errorPosition = positionForListItem(LIST_ITEM_USERNAME);
            // If the row is fully on screen its error is shown at once. Otherwise a scroll
            // listener is attached and the list scrolls to the row; the listener shows the error
            // once scrolling is idle and the row is fully visible, and it stays attached until a
            // later idle state finds the row fully visible.
            if (positionCompletelyVisible(errorPosition)) {
                showUsernameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showUsernameBlankError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (mType != 1 && nameBlank != 0) {
            final int errorPosition = positionForListItem(LIST_ITEM_NAME);
            if (positionCompletelyVisible(errorPosition)) {
                showNameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showNameBlankError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (emailBlank != 0) {
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);
            if (positionCompletelyVisible(errorPosition)) {
                showEmailBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showEmailBlankError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (mType == 1 && usernameInvalid != 0) {    // only check when blank email is not present
            final int errorPosition = positionForListItem(LIST_ITEM_USERNAME);
            if (positionCompletelyVisible(errorPosition)) {
                showUsernameInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showUsernameInvalidError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (emailInvalid) {
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);
            if (positionCompletelyVisible(errorPosition)) {
                showEmailInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showEmailInvalidError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if ((mType == 2 || mType == 4) && regionError != 0 && mListItems.contains(LIST_ITEM_REGION)) {
            final int errorPosition = positionForListItem(LIST_ITEM_REGION);
            if (positionCompletelyVisible(errorPosition)) {
                showRegionError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showRegionError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else if (messageBlank != 0) {
            final int errorPosition = positionForListItem(LIST_ITEM_MESSAGE);
            if (positionCompletelyVisible(errorPosition)) {
                showMessageBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)) {
                            mRecyclerView.removeOnScrollListener(this);
                            showMessageBlankError();
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        } else {
            // Send.
            closeKeyboard();
            clearFormFocus();

            mCalloutError.hide();
            mSystemActivityDialog.showSending(true);

            if (mContactUs == null) {
                mContactUs = new ContactUs(getActivity());
            }
            // Every field is passed whatever the type, so fields the current type does not show
            // still carry whatever values they hold. The reply arrives as ContactedUsDoneMessage
            // or ContactedUsFailedMessage.
            mContactUs.sendMessage(getActivity(), mMessage, mName, mUsername, mEmail, mPhone, mOrganizationName, mRegionName, mType);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactedUsDoneMessage(ContactUs.ContactedUsDoneMessage message) {
        // Either outcome first removes the sending dialog that checkToSubmit showed.
        mSystemActivityDialog.hide();

        // Branded builds use a custom layout with the app name from Branding; other builds use a
        // plain title and message.
        if(Branding.get(getActivity()).isBranded()) {
            if (mBrandMessageSentDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Inflated with the list as parent only for its layout params; attachToRoot is
                // false, so the dialog view is not added to the list.
                View brandMsgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_powered_by, mRecyclerView, false);
                TextView title = brandMsgView.findViewById(R.id.title_textview);
                TextView content = brandMsgView.findViewById(R.id.message_textview);
                title.setText("📩  Message sent!");
                content.setText("Support for " + Branding.get(getActivity()).getAppName()+
                        " is provided by Harborline Labs. You'll receive a response directly from Harborline Labs.");
                builder.setView(brandMsgView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting leaves the form by clearing the back stack through the base
                        // fragment.
                        clearBackStack();
                    }
                });
                mBrandMessageSentDialog = builder.create();
            }
            mBrandMessageSentDialog.show();

        } else {
            // Built once, then reused on every later successful send.
            if (mMessageSentDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("📩  Message sent!");
                builder.setMessage("We'll get back to you in a jiffy.");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearBackStack();
                    }
                });
                mMessageSentDialog = builder.create();
            }
            mMessageSentDialog.show();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactedUsFailedMessage(ContactUs.ContactedUsFailedMessage message) {
        mSystemActivityDialog.hide();

        // The error dialog only dismisses, so the form keeps its values and the user can send
        // again.
        if (mErrorSendingMessageDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error sending message");
            builder.setMessage("Sorry, we couldn't send your message. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorSendingMessageDialog = builder.create();
        }
        mErrorSendingMessageDialog.show();
    }

    /**
     * Pattern shared by the show methods: focus the field first, which also opens the keyboard,
     * then configure and show the callout only if it is not already showing this same error.
     */
    private void showUsernameBlankError() {
        BaseEditText editText = mUsernameView.getEditText();
        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_USERNAME_BLANK) {
            mCalloutError.setText("Enter your username");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            // The notch target is computed inside the row layout from the edit text's left padding
            // and top margin plus device-scaled offsets.
            mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(15));

            mCalloutError.setCalloutTag(ERROR_USERNAME_BLANK);

            mCalloutError.constrainView(editText, ConstraintSet.START, mUsernameView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mUsernameView.getConstraintLayout());
        }
    }
    /**
     * Same steps as the username version, anchored on the name row and tagged with
     * ERROR_NAME_BLANK.
     */
    private void showNameBlankError() {
        BaseEditText editText = mNameView.getEditText();
        if (!editText.hasFocus()) {
            mNameView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_NAME_BLANK) {
            mCalloutError.setText("Enter your name");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(15));

            mCalloutError.setCalloutTag(ERROR_NAME_BLANK);

            mCalloutError.constrainView(editText, ConstraintSet.START, mNameView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mNameView.getConstraintLayout());
        }
    }
    /**
     * Same steps as the name version, anchored on the email row.
     */
    private void showEmailBlankError() {
        BaseEditText editText = mEmailView.getEditText();
        if (!editText.hasFocus()) {
            mEmailView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_EMAIL_BLANK) {
            mCalloutError.setText("Enter your email");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4), layoutParams.topMargin + (int) Device.scaledDimension(15));

            mCalloutError.setCalloutTag(ERROR_EMAIL_BLANK);

            mCalloutError.constrainView(editText, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mEmailView.getConstraintLayout());
        }
    }
    /**
     * The invalid-value callouts use end-aligned text and a different notch placement from the
     * blank-field callouts, and they are anchored against the edit text's start instead of
     * constrained from it.
     */
    private void showEmailInvalidError() {
        BaseEditText editText = mEmailView.getEditText();
        if (!editText.hasFocus()) {
            mEmailView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_EMAIL_INVALID) {
            mCalloutError.setText("Invalid email");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(ERROR_EMAIL_INVALID);

            mCalloutError.constrainView(null, ConstraintSet.START, mEmailView.getConstraintLayout(), ConstraintSet.TOP, editText, ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mEmailView.getConstraintLayout());
        }
    }
    /**
     * Shares the email-invalid layout; its text states the same 6 to 16 limit that checkToSubmit
     * enforces and the field's maximum length allows.
     */
    private void showUsernameInvalidError() {
        BaseEditText editText = mUsernameView.getEditText();
        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_USERNAME_INVALID) {
            mCalloutError.setText("Username is\n6-16 char.");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(ERROR_USERNAME_INVALID);

            mCalloutError.constrainView(null, ConstraintSet.START, mUsernameView.getConstraintLayout(), ConstraintSet.TOP, editText, ConstraintSet.START, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mUsernameView.getConstraintLayout());
        }
    }
    /**
     * There is no text field to focus, so it clears focus and closes the keyboard instead before
     * pointing the callout at the spinner.
     */
    private void showRegionError() {
        BaseSpinner spinner = mRegionView.getSpinner();

        clearFormFocus();
        closeKeyboard();
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_REGION) {
            mCalloutError.setText("Select region");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
            mCalloutError.pointNotchTo((int) Device.scaledDimension(60), layoutParams.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(ERROR_REGION);

            mCalloutError.constrainView(spinner, ConstraintSet.START, mRegionView.getConstraintLayout(), ConstraintSet.TOP, null, ConstraintSet.END, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mRegionView.getConstraintLayout());
        }
    }
    /**
     * Anchored on the message row's own layout, with a notch target that also adds the edit text's
     * left margin and top padding.
     */
    private void showMessageBlankError() {
        BaseEditText editText = mMessageView.getEditText();
        if (!editText.hasFocus()) {
            mMessageView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_MESSAGE_BLANK) {
            mCalloutError.setText("Please enter\nyour message");
            mCalloutError.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            mCalloutError.setNotchPosition(10);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            mCalloutError.pointNotchTo(layoutParams.leftMargin + editText.getPaddingLeft() + (int) Device.scaledDimension(10), layoutParams.topMargin + editText.getPaddingTop() + (int) Device.scaledDimension(10));

            mCalloutError.setCalloutTag(ERROR_MESSAGE_BLANK);

            ConstraintLayout constraintLayout = mMessageView.getConstraintLayout();
            mCalloutError.constrainView(constraintLayout, ConstraintSet.START, constraintLayout, ConstraintSet.TOP, null, ConstraintSet.RIGHT, null, ConstraintSet.BOTTOM);
            mCalloutError.show(mMessageView.getConstraintLayout());
        }
    }

    /**
     * Depends on the LinearLayoutManager set in onCreateView. Both ends of the range are
     * inclusive: with rows 0 to 5 completely visible, position 5 passes and position 6 fails,
     * sending checkToSubmit down the scroll path.
     */
    private boolean positionCompletelyVisible(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return position >= layoutManager.findFirstCompletelyVisibleItemPosition() && position <= layoutManager.findLastCompletelyVisibleItemPosition();
    }

    /**
     * Adapter over the fragment's row list; it creates no holders of its own beyond the fragment's
     * cached ones and reads the fragment's String fields through them.
     */
    private class ContactUsFormAdapter extends RecyclerView.Adapter<ContactUsFormHolder> {
        List<Integer> mListItems;

        private ContactUsFormAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public ContactUsFormHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            ContactUsFormHolder viewHolder = null;
            final LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_USERNAME:
                    viewHolder = mUsernameView;
                    if (viewHolder == null) {
                        viewHolder = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_USERNAME);
                        mUsernameView = (TitleTextInputViewHolder) viewHolder;

                        // Set initial focus.
                        if (mListItems.size() > 0 && mListItems.get(0) == LIST_ITEM_USERNAME) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUsernameView != null) {
                                        mUsernameView.getEditText().requestFocus();
                                        showKeyboard();
                                    }
                                }
                            }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
                        }
                    }
                    break;
                case RECYCLER_VIEW_TYPE_NAME:
                    viewHolder = mNameView;
                    if (viewHolder == null) {
                        viewHolder = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_NAME);
                        mNameView = (TitleTextInputViewHolder) viewHolder;

                        // Set initial focus.
                        if (mListItems.size() > 0 && mListItems.get(0) == LIST_ITEM_NAME) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mNameView != null) {
                                        mNameView.getEditText().requestFocus();
                                        showKeyboard();
                                    }
                                }
                            }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
                        }
                    }
                    break;
                case RECYCLER_VIEW_TYPE_ORGANIZATION:
                    viewHolder = mOrganizationView;
                    if (viewHolder == null) {
                        viewHolder = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_ORGANIZATION);
                        mOrganizationView = (TitleTextInputViewHolder) viewHolder;
                    }
                    break;
                case RECYCLER_VIEW_TYPE_EMAIL:
                    viewHolder = mEmailView;
                    if (viewHolder == null) {
                        viewHolder = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_EMAIL);
                        mEmailView = (TitleTextInputViewHolder) viewHolder;
                    }
                    break;
                case RECYCLER_VIEW_TYPE_PHONE:
                    viewHolder = mPhoneView;
                    if (viewHolder == null) {
                        viewHolder = new TitleTextInputViewHolder(inflater, parent, LIST_ITEM_PHONE);
                        mPhoneView = (TitleTextInputViewHolder) viewHolder;
                    }
                    break;
                case RECYCLER_VIEW_TYPE_REGION:
                    viewHolder = mRegionView;
                    if (viewHolder == null) {
                        viewHolder = new TitleSpinnerViewHolder(inflater, parent, LIST_ITEM_REGION);
                        mRegionView = (TitleSpinnerViewHolder) viewHolder;
                    }
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_MESSAGE:
                    viewHolder = mHeaderView;
                    if (viewHolder == null) {
                        viewHolder = new HeaderViewHolder(inflater, parent, HEADER_MESSAGE);
                        mHeaderView = (HeaderViewHolder) viewHolder;
                    }
                    break;
                case RECYCLER_VIEW_TYPE_MESSAGE:
                    viewHolder = mMessageView;
                    if (viewHolder == null) {
                        viewHolder = new TextAreaViewHolder(inflater, parent, LIST_ITEM_MESSAGE);
                        mMessageView = (TextAreaViewHolder) viewHolder;
                    }
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_SEND:
                    viewHolder = mHeaderSendView;
                    if (viewHolder == null) {
                        viewHolder = new HeaderViewHolder(inflater, parent, HEADER_SEND);
                        mHeaderSendView = (HeaderViewHolder) viewHolder;
                    }
                    break;
                case RECYCLER_VIEW_TYPE_SEND:
                    viewHolder = mSendView;
                    if (viewHolder == null) {
                        viewHolder = new ButtonViewHolder(inflater, parent, LIST_ITEM_SEND);
                        mSendView = (ButtonViewHolder) viewHolder;
                    }
                    break;

                // An unknown view type, including the -1 from getItemViewType, gets the footer
                // holder.
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    viewHolder = mFooterView;
                    if (viewHolder == null) {
                        viewHolder = new FooterViewHolder(inflater, parent);
                        mFooterView = (FooterViewHolder) viewHolder;
                    }
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ContactUsFormHolder holder, int position) {
            // Binds through the fields rather than through holder, which is the same object
            // because holders are cached per kind. bind only tags the view: text is set when a
            // holder is created, so notifyDataSetChanged leaves typed text alone.
            int listItem = mListItems.get(position);

            switch(listItem) {
                case LIST_ITEM_USERNAME:
                    mUsernameView.bind(listItem);
                    break;
                case LIST_ITEM_NAME:
                    mNameView.bind(listItem);
                    break;
                case LIST_ITEM_ORGANIZATION:
                    mOrganizationView.bind(listItem);
                    break;
                case LIST_ITEM_EMAIL:
                    mEmailView.bind(listItem);
                    break;
                case LIST_ITEM_PHONE:
                    mPhoneView.bind(listItem);
                    break;
                case LIST_ITEM_REGION:
                    mRegionView.bind(listItem);
                    break;
                case LIST_ITEM_MESSAGE:
                    mMessageView.bind(listItem);
                    break;
                case LIST_ITEM_SEND:
                    mSendView.bind(listItem);
                    break;
                case HEADER_MESSAGE:
                    mHeaderView.bind(listItem);
                    break;
                case HEADER_SEND:
                    mHeaderSendView.bind(listItem);
                    break;
                case FOOTER:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so it changes as soon as updateSectionsAndTitle
            // rebuilds it.
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;

            // Maps a row identifier to its view type; an unknown identifier gives -1, which
            // onCreateViewHolder treats as the footer.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_USERNAME:
                    viewType = RECYCLER_VIEW_TYPE_USERNAME;
                    break;
                case LIST_ITEM_NAME:
                    viewType = RECYCLER_VIEW_TYPE_NAME;
                    break;
                case LIST_ITEM_ORGANIZATION:
                    viewType = RECYCLER_VIEW_TYPE_ORGANIZATION;
                    break;
                case LIST_ITEM_EMAIL:
                    viewType = RECYCLER_VIEW_TYPE_EMAIL;
                    break;
                case LIST_ITEM_PHONE:
                    viewType = RECYCLER_VIEW_TYPE_PHONE;
                    break;
                case LIST_ITEM_REGION:
                    viewType = RECYCLER_VIEW_TYPE_REGION;
                    break;
                case HEADER_MESSAGE:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_MESSAGE;
                    break;
                case LIST_ITEM_MESSAGE:
                    viewType = RECYCLER_VIEW_TYPE_MESSAGE;
                    break;
                case HEADER_SEND:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_SEND;
                    break;
                case LIST_ITEM_SEND:
                    viewType = RECYCLER_VIEW_TYPE_SEND;
                    break;
                case FOOTER:
                    viewType = RECYCLER_VIEW_TYPE_FOOTER;
                    break;
                default:
                    viewType = -1;
                    break;
            }

            return viewType;
        }

        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Base holder: inflates its layout without attaching it and registers itself as the item's
     * click listener; each subclass then marks the item not clickable and lets child views take
     * input.
     */
    private abstract class ContactUsFormHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ContactUsFormHolder(LayoutInflater inflater, ViewGroup parent, int layoutRes) {
            super(inflater.inflate(layoutRes, parent, false));
            // The base listener does nothing, so taps on the row itself have no effect.
            itemView.setOnClickListener(this);
        }

        /**
         * @param listItem Identifier matching item in {@link ContactUsFormFragment#mListItems}.
         */
        private void bind(int listItem) {
            // Tag the view with its list item.
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {
                // Do nothing. Listen to child buttons and links if we need to.
        }
    }

    /**
     * Label plus single-line edit text. The row type picks the label, hint, input type, maximum
     * length and which fragment field the text watcher writes.
     */
    private class TitleTextInputViewHolder extends ContactUsFormHolder {
        private TextView mTextView;
        private BaseEditText mEditText;
        /**
         * Raised by updateEditText so the text change it causes does not hide the callout; the
         * watcher clears it on that change.
         */
        private boolean mForceChangeText;
        private ConstraintLayout mConstraintLayout;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, final int type) {
            super(inflater, parent, R.layout.list_item_title_edit_text);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);

            mTextView = itemView.findViewById(R.id.title_textview);
            mEditText = itemView.findViewById(R.id.edit_text);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mEditText.setClickable(true);
            // Any touch on the field dismisses the error callout.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mEditText.performClick();

                    mCalloutError.hide();

                    //false so click is still performed
                    return false;
                }
            });

            switch (type) {
                case LIST_ITEM_USERNAME:
                    mTextView.setText("Username:");
                    mEditText.setHint("your username");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Matches the 16-character upper bound that checkToSubmit enforces.
                    mEditText.setMaxLength(16);

                    // The field's text is set before the watcher is added, so pre-filling neither
                    // writes back nor hides the callout.
                    if (mUsername != null) {
                        mEditText.setText(mUsername);
                    }
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            //empty function
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            //empty function
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit is copied into mUsername, the value checkToSubmit trims
                            // and validates.
                            mUsername = editable.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_NAME:
                    mTextView.setText("Name:");
                    mEditText.setHint("your name");
                    // Word capitalisation for names; longer input is cut off at 64 characters.
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);

                    if (mName != null) {
                        mEditText.setText(mName);
                    }
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            //empty function
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            //empty function
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit is copied into mName, the value checkToSubmit trims and
                            // validates.
                            mName = editable.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_ORGANIZATION:
                    mTextView.setText("Org:");
                    mEditText.setHint("your organization");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // Organization is never validated; it is only trimmed and sent.
                    mEditText.setMaxLength(100);

                    if (mOrganizationName != null) {
                        mEditText.setText(mOrganizationName);
                    }
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            //empty function
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            //empty function
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit is copied into mOrganizationName, which checkToSubmit
                            // trims and sends.
                            mOrganizationName = editable.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_EMAIL:
                    mTextView.setText("Email:");
                    mEditText.setHint("your email");
                    mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    // Longer input is cut off at 253 characters; the address is checked with
                    // FormCheck.validEmail at submit time.
                    mEditText.setMaxLength(253);

                    if (mEmail != null) {
                        mEditText.setText(mEmail);
                    }
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            //empty function
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            //empty function
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit is copied into mEmail for the blank and format checks.
                            mEmail = editable.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });
                    break;
                case LIST_ITEM_PHONE:
                    mTextView.setText("Phone:");
                    mEditText.setHint("your phone");
                    // No maximum length here; the watcher below keeps at most 10 digits instead.
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);

                    if (mPhone != null) {
                        mEditText.setText(mPhone);
                    }
                    mEditText.addTextChangedListener(new TextWatcher() {
                        // Guards the second afterTextChanged call that the setText below triggers,
                        // so reformatting does not loop.
                        private boolean formattingPhoneNumber = false;

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            //empty function
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            //empty function
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // The callout flag is handled first, on every pass, before any
                            // formatting.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }

                            if (!formattingPhoneNumber) {
                                mPhone = editable.toString();
                                // Digits are taken from whatever was typed, so separators the user
                                // enters do not count toward the limit.
                                String number = Format.get().numbersFromString(mPhone);

                                // Keeps the first 10 digits: typing an 11th digit after
                                // "1234567890" gives "12345678901", which is cut back to
                                // "1234567890".
                                if (number.length() > 10) {
                                    number = number.substring(0, 10);
                                }

                                String formatted = Format.get().phoneNumber(number);

                                if (!mPhone.equals(formatted)) {
                                    formattingPhoneNumber = true;

                                    // setText calls afterTextChanged again at once with the guard
                                    // raised; that pass stores digits only in mPhone and lowers
                                    // the guard. The cursor is moved to the end of the formatted
                                    // text.
                                    mEditText.setText(formatted);
                                    mEditText.setSelection(formatted.length());
                                }
                            } else {
                                // Second pass from the reformatting setText: mPhone keeps only the
                                // digits.
                                mPhone = Format.get().numbersFromString(editable.toString());
                                formattingPhoneNumber = false;
                            }
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Programmatic rewrite used by checkToSubmit after trimming; the flag keeps the resulting
         * text change from hiding the callout.
         */
        void updateEditText(String text) {
            mForceChangeText = true;

            mEditText.setText(text);
        }

        /**
         * Requests focus and opens the keyboard only when the field is not already focused, so
         * repeated errors on the same field do not reopen it.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Label plus spinner; only the region row uses it.
     */
    private class TitleSpinnerViewHolder extends ContactUsFormHolder {
        private TextView mTextView;
        private BaseSpinner mSpinner;
        private ConstraintLayout mConstraintLayout;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, final int type) {
            super(inflater, parent, R.layout.list_item_title_spinner);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);

            mTextView = itemView.findViewById(R.id.title_textview);
            mSpinner = itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mSpinner.setClickable(true);
            // Any touch on the spinner dismisses the error callout.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mSpinner.performClick();
                    mCalloutError.hide();
                    //false so click is still performed
                    return false;
                }
            });

            switch (type) {
                case LIST_ITEM_REGION:
                    mTextView.setText("Region:");
                    // The spinner adapter reads Regions at call time, so its entries follow the
                    // current region list.
                    mSpinner.setAdapter(new RegionSpinnerAdapter());

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Only selections the user made are recorded, so the spinner's initial
                            // selection leaves mRegionName null. The stored string is a region
                            // name, "All regions" or "Other".
                            if (mSpinner.userMadeSelection()) {
                                mRegionName = mSpinner.getSelectedItem().toString();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            //do nothing
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
    /**
     * Region entries for the spinner: the regions in order, followed by two fixed entries.
     */
    private class RegionSpinnerAdapter extends BaseSpinnerAdapter {
        private RegionSpinnerAdapter() {
            super(getActivity(), "select", -1);
        }

        @Override
        public Object getItem(int i) {
            // Whatever the base adapter returns takes precedence; the list below applies only when
            // it returns null.
            Object object = super.getItem(i);
            if (object != null) {
                return object;
            }

            // With 3 regions, indices 0 to 2 give their names, 3 gives "All regions" and 4 or more
            // gives "Other".
            int regionsSize = Regions.get().getRegions().size();

            if(i < regionsSize) {
                return Regions.get().getRegions().get(i).getName();
            }
            else if (i == regionsSize) {
                return "All regions";
            }
            else {
                return "Other";
            }
        }

        @Override
        public int getCount() {
            // Two more than the number of regions, for the "All regions" and "Other" entries; with
            // 3 regions the count is 5.
            return (Regions.get().getRegions().size() + 2);
        }
    }

    /**
     * Multi-line message field without a label; its watcher writes mMessage.
     */
    private class TextAreaViewHolder extends ContactUsFormHolder {
        private ConstraintLayout mConstraintLayout;
        private BaseEditText mEditText;
        private boolean mForceChangeText;

        BaseEditText getEditText() {
            return mEditText;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TextAreaViewHolder(LayoutInflater inflater, ViewGroup parent, final int type) {
            super(inflater, parent, R.layout.list_item_multiline_text);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);

            mEditText = itemView.findViewById(R.id.edit_text);

            itemView.setClickable(false);
            mEditText.setClickable(true);
            // Any touch on the message field dismisses the error callout.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mEditText.performClick();

                    mCalloutError.hide();

                    //false so click is still performed
                    return false;
                }
            });

            switch (type) {
                case LIST_ITEM_MESSAGE:
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // Longer messages are cut off at 256 characters.
                    mEditText.setMaxLength(256);

                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            //empty function
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                            //empty function
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every edit is copied into mMessage, the value the final blank check
                            // reads.
                            mMessage = editable.toString();

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Same callout-preserving rewrite as the single-line holder, used when checkToSubmit trims
         * the message.
         */
        void updateEditText(String text) {
            mForceChangeText = true;

            mEditText.setText(text);
        }

        /**
         * Opens the keyboard only when focus actually moves to the message field.
         */
        void focusOnEditText() {
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Section header; the message header is titled "Message" and the send header shows no title.
     */
    private class HeaderViewHolder extends ContactUsFormHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, final int type) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            switch (type) {
                case HEADER_MESSAGE:
                    mTitleTextView.setText("Message");
                    break;

                case HEADER_SEND:
                    mTitleTextView.setText("");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Send button row, coloured with the secondary colour when an activity is available; its click
     * runs the same checkToSubmit as the menu item.
     */
    private class ButtonViewHolder extends ContactUsFormHolder {
        private Button mButton;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, final int type) {
            super(inflater, parent, R.layout.list_item_button);

            mButton = itemView.findViewById(R.id.button);
            if (getActivity() != null) {
                mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
            }

            itemView.setClickable(false);
            mButton.setClickable(true);

            switch (type) {
                case LIST_ITEM_SEND:
                    mButton.setText("Send");
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkToSubmit();
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Closing row with no content or input of its own; it is not clickable.
     */
    private class FooterViewHolder extends ContactUsFormHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
}
