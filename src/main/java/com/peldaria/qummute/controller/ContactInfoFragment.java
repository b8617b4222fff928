/*
 * Shows the contact details held by User.get(getActivity()) (two emails, two phones with text and
 * call options, and a mailing address) as a fixed list of RecyclerView rows, and saves changes
 * back through User. fetchUserContactInfo starts a request whose GotUserContactInfoMessage reply
 * copies User's fields into the working copy mContactInfo and builds the row list. The row holders
 * then write every edit straight into mContactInfo through text watchers, switches and the state
 * spinner. Saving starts in checkToSave, which normalizes the fields, shows at most one callout
 * error, and otherwise runs an event-driven chain: email-in-use checks, an optional USPS address
 * check with a choice dialog, then changeContactInfo, which may ask for a phone verification code.
 * Every asynchronous reply arrives as an EventBus message on the main thread, so the fragment
 * registers in onCreateView and unregisters in onDestroyView.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.ContactInfo;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.States;
import com.peldaria.qummute.model.USPS;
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
 * Fragment whose state lives in fields rather than in the adapter: mContactInfo holds the values
 * being edited, mListItems holds the row order, and one cached holder per row type holds the
 * views. The adapter is created once per view hierarchy, and only after the data has arrived. A
 * holder reads mContactInfo when it is constructed, so it shows loaded values only if it is built
 * after the data lands.
 */
public class ContactInfoFragment extends BaseFragment {

    /**
     * Value reported to BaseFragment through getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Tag string reported through getTAG.
     */
    private static final String TAG = "QM_ContactInfoFragment";

    /**
     * Error ids are stored as the callout's tag, so a show*Error method can tell whether the
     * callout already displays that same error and skip rebuilding it. The id that marks the zip
     * as not entered is also used when a zip is entered but fails FormCheck.validZip.
     */
    private static final int ERROR_PRIMARY_EMAIL_BLANK = 1;
    private static final int ERROR_PRIMARY_EMAIL_INVALID = 2;
    private static final int ERROR_PRIMARY_EMAIL_INVALID_FROM_SERVER = 3;
    private static final int ERROR_SECONDARY_EMAIL_INVALID = 4;
    private static final int ERROR_SECONDARY_EMAIL_INVALID_FROM_SERVER = 5;
    private static final int ERROR_EMAILS_NOT_DIFFERENT = 6;
    private static final int ERROR_PHONE_INVALID = 7;
    private static final int ERROR_PHONE2_INVALID = 8;

    private static final int ERROR_STREET_NOT_ENTERED = 9;
    private static final int ERROR_CITY_NOT_ENTERED = 10;
    private static final int ERROR_STATE_NOT_SELECTED = 11;
    private static final int ERROR_ZIP_NOT_ENTERED = 12;

    /**
     * List item ids are the entries of mListItems, in display order. They choose how a holder's
     * constructor configures itself, and bind stores them as the row view's tag.
     * positionForListItem maps one back to its adapter position.
     */
    private static final int LIST_ITEM_EMAIL_HEADER = 1;
    private static final int LIST_ITEM_EMAIL_PRIMARY = 2;
    private static final int LIST_ITEM_EMAIL_SECONDARY = 3;

    private static final int LIST_ITEM_PHONE_HEADER = 4;
    private static final int LIST_ITEM_PHONE = 5;
    private static final int LIST_ITEM_PHONE_TEXT_ME = 6;
    private static final int LIST_ITEM_PHONE_CALL_ME = 7;
    private static final int LIST_ITEM_PHONE2 = 8;

    private static final int LIST_ITEM_MAIL_HEADER = 9;
    private static final int LIST_ITEM_MAIL_NAME = 10;
    private static final int LIST_ITEM_MAIL_STREET = 11;
    private static final int LIST_ITEM_MAIL_APARTMENT = 12;
    private static final int LIST_ITEM_MAIL_CITY = 13;
    private static final int LIST_ITEM_MAIL_STATE = 14;
    private static final int LIST_ITEM_MAIL_ZIP = 15;

    private static final int LIST_ITEM_SAVE_HEADER = 16;
    private static final int LIST_ITEM_SAVE_BUTTON = 17;

    private static final int LIST_ITEM_FOOTER = 18;

    /**
     * View types returned by getItemViewType, one per list item and in a separate numeric range.
     * Because each row has its own type, RecyclerView never offers one row's holder to a different
     * row, which the one-cached-holder-per-type scheme in onCreateViewHolder depends on.
     */
    private static final int RECYCLER_VIEW_TYPE_EMAIL_HEADER = 21;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_PRIMARY = 22;
    private static final int RECYCLER_VIEW_TYPE_EMAIL_SECONDARY = 23;

    private static final int RECYCLER_VIEW_TYPE_PHONE_HEADER = 24;
    private static final int RECYCLER_VIEW_TYPE_PHONE = 25;
    private static final int RECYCLER_VIEW_TYPE_PHONE_TEXT_ME = 26;
    private static final int RECYCLER_VIEW_TYPE_PHONE_CALL_ME = 27;
    private static final int RECYCLER_VIEW_TYPE_PHONE2 = 28;

    private static final int RECYCLER_VIEW_TYPE_MAIL_HEADER = 29;
    private static final int RECYCLER_VIEW_TYPE_MAIL_NAME = 30;
    private static final int RECYCLER_VIEW_TYPE_MAIL_STREET = 31;
    private static final int RECYCLER_VIEW_TYPE_MAIL_APARTMENT = 32;
    private static final int RECYCLER_VIEW_TYPE_MAIL_CITY = 33;
    private static final int RECYCLER_VIEW_TYPE_MAIL_STATE = 34;
    private static final int RECYCLER_VIEW_TYPE_MAIL_ZIP = 35;

    private static final int RECYCLER_VIEW_TYPE_SAVE_HEADER = 36;
    private static final int RECYCLER_VIEW_TYPE_SAVE_BUTTON = 37;

    private static final int RECYCLER_VIEW_TYPE_FOOTER = 38;

    /**
     * Laid out by a vertical LinearLayoutManager. positionCompletelyVisible casts the layout
     * manager back to that class.
     */
    private RecyclerView mRecyclerView;
    /**
     * Null until updateAdapter first builds it, and reset to null in onDestroyView. onResume
     * treats a null value as a cue to fetch the contact info again.
     */
    private ContactInfoAdapter mAdapter;
    /**
     * Used only as a place to park focus in clearFormFocus, so that no form field keeps focus or
     * the keyboard.
     */
    private TextView mEmptyListTextView;
    /**
     * Built on the first verification-code request and reused for later requests. Its message and
     * code field are reset each time it is shown.
     */
    private AlertDialog mEnterPhoneVerificationCodeDialog;
    private Dialog mExplainCallMeDialog;
    private Dialog mExplainTextMeDialog;

    /**
     * Loading and saving indicator shown during network round trips. Every reply handler hides it,
     * or shows it again in saving mode when another request follows.
     */
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * The single callout that all field errors share. Its callout tag records which ERROR_ id it
     * is showing, and any touch or typing in a field hides it.
     */
    private CalloutView mCalloutError;

    /**
     * Cached row holders, one per row type, filled by onCreateViewHolder on first request and
     * cleared in onDestroyView because their views belong to the destroyed hierarchy. Each stays
     * null until RecyclerView first asks for its row, so code that can run earlier checks for
     * null.
     */
    private HeaderViewHolder mEmailHeaderView;
    private TitleTextInputViewHolder mEmailPrimaryView;
    private TitleTextInputViewHolder mEmailSecondaryView;

    private HeaderViewHolder mPhoneHeaderView;
    private TitleTextInputViewHolder mPhoneView;
    private PhoneTextCallViewHolder mPhoneTextMeView;
    private PhoneTextCallViewHolder mPhoneCallMeView;
    private TitleTextInputViewHolder mPhoneView2;

    private HeaderViewHolder mMailHeaderView;
    private TitleTextInputViewHolder mMailNameView;
    private TitleTextInputViewHolder mMailStreetView;
    private TitleTextInputViewHolder mMailApartmentView;
    private TitleTextInputViewHolder mMailCityView;
    private TitleSpinnerViewHolder mMailStateView;
    private TitleTextInputViewHolder mMailZipView;

    private HeaderViewHolder mSaveHeaderView;
    private ButtonViewHolder mSaveView;

    private FooterViewHolder mFooterView;

    /**
     * Found in onPrepareOptionsMenu; null until the options menu has been prepared.
     */
    private MenuItem mSaveMenuItem;
    /**
     * The same list instance is handed to ContactInfoAdapter, so updateSectionsAndTitle's
     * clear-and-refill changes the adapter's data as well.
     */
    private List<Integer> mListItems;
    /**
     * True while a fragment transition animation is running. updateAdapter will not attach an
     * adapter while it is set.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter had to wait for the animation. onAnimationEnd then calls
     * updateAdapter again.
     */
    private boolean mRefreshAdapter;
    /**
     * These dialogs are created on first use and reused afterwards.
     */
    private Dialog mCallMeNeedsPhoneDialog;
    private Dialog mCallOnlyDialog;
    private Dialog mInvalidMailingAddressDialog;
    private Dialog mTextMeNeedsPhoneDialog;

    /**
     * Working copy that the holders edit and that saveContactInfo sends. Created once in onCreate,
     * so it lasts through view recreation.
     */
    private ContactInfo mContactInfo;

    /**
     * Code field inside mEnterPhoneVerificationCodeDialog, created together with that dialog.
     */
    private EditText mPhoneVerificationCodeEditText;

    /**
     * The address choice dialog and the USPS helper are both created lazily. mUSPS must exist
     * before the USPS reply handlers run, and it does, because checkToSaveContactInfo creates it
     * before starting a check.
     */
    private AddressSelectionDialog mAddressSelectDialog;
    private USPS mUSPS;

    /**
     * Records which email the in-flight checkIfEmailInUse call is about. onEmailCheckInUseMessage
     * uses it to name the email, and onEmailCheckNotInUseMessage uses it to decide the next step.
     * At most one of the two flags is true after checkToSave sets them.
     */
    private boolean mCheckingNewPrimaryEmailExists;
    private boolean mCheckingNewSecondaryEmailExists;
    /**
     * True when checkToSave found any mailing address part filled. checkToSaveContactInfo then
     * verifies the address with USPS before saving.
     */
    private boolean mCheckAddress;

    public static ContactInfoFragment newInstance() {
        return new ContactInfoFragment();
    }

    /**
     * The working copy and the row list are made here instead of in onCreateView, so they last for
     * the fragment instance while its view is torn down and rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContactInfo = new ContactInfo();
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered here and unregistered in onDestroyView, so the @Subscribe handlers receive
        // messages only while a view exists for them to update.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh from the shared recycler layout is switched off; data loads through
        // fetchUserContactInfo only.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the
        // Save menu item never exists.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // A nextAnim of 0 means no animation resource was given; only a real resource is loaded
        // and watched.
        if (nextAnim > 0) {

            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    nextAnim);

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Blocks updateAdapter for the length of the transition.
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    mFragmentAnimating = false;

                    // If the contact info arrived during the transition, the adapter that was held
                    // back is built now.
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

        else {
            // With no custom animation there is nothing to track, so mFragmentAnimating stays
            // false.
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // single_option supplies a generic menu_item1 that onPrepareOptionsMenu titles "Save".
        menuInflater.inflate(R.menu.single_option, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Caches the item so that onGotUserContactInfoMessage and updateOptionMenuItems can enable
        // or disable it later.
        mSaveMenuItem = menu.findItem(R.id.menu_item1);
        mSaveMenuItem.setTitle("Save");

        super.onPrepareOptionsMenu(menu);

        // Runs after super so the enabled state reflects User's current fetch state every time the
        // menu is prepared.
        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            case R.id.menu_item1:
                // The menu item and the in-list Save button run the same checkToSave path.
                checkToSave();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle();

        // A null adapter means either the first resume or a view rebuilt after onDestroyView. In
        // both cases the rows need data, so the contact info is fetched again. Resuming with the
        // same view keeps the user's unsaved edits.
        if (mAdapter == null) {
            fetchUserContactInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the callout and the activity dialog so neither stays on screen while the fragment
        // is not in the foreground.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Holders hold views from the hierarchy being destroyed. Nulling them makes
        // onCreateViewHolder build fresh ones for the next view, and stops null-checked callers
        // from touching detached views.
        mEmailHeaderView = null;
        mEmailPrimaryView = null;
        mEmailSecondaryView = null;

        mPhoneHeaderView = null;
        mPhoneView = null;
        mPhoneTextMeView = null;
        mPhoneCallMeView = null;
        mPhoneView2 = null;

        mMailHeaderView = null;
        mMailNameView = null;
        mMailStreetView = null;
        mMailApartmentView = null;
        mMailCityView = null;
        mMailStateView = null;
        mMailZipView = null;

        mSaveHeaderView = null;
        mSaveView = null;

        mFooterView = null;

        // Clearing the adapter makes the next onResume refetch, and lets updateAdapter build a new
        // adapter for the new RecyclerView.
        mAdapter = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchUserContactInfo() {

        mSystemActivityDialog.showLoading(false);

        // The outcome arrives as GotUserContactInfoMessage or FailedToGetUserContactInfoMessage.
        User.get(getActivity()).fetchContactInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactInfoMessage(User.GotUserContactInfoMessage message) {

        // Copies field by field. The address parts go into mContactInfo's existing address object,
        // so mContactInfo does not take User's address instance.
        mContactInfo.setPrimaryEmail(User.get(getActivity()).getPrimaryEmail());
        mContactInfo.setSecondaryEmail(User.get(getActivity()).getSecondaryEmail());

        mContactInfo.setMailingName(User.get(getActivity()).getMailingName());
        mContactInfo.getMailingAddress().setAddress1(User.get(getActivity()).getMailingAddress().getAddress1());
        mContactInfo.getMailingAddress().setAddress2(User.get(getActivity()).getMailingAddress().getAddress2());
        mContactInfo.getMailingAddress().setCity(User.get(getActivity()).getMailingAddress().getCity());
        mContactInfo.getMailingAddress().setState(User.get(getActivity()).getMailingAddress().getState());
        mContactInfo.getMailingAddress().setZip(User.get(getActivity()).getMailingAddress().getZip());

        mContactInfo.setPhone(User.get(getActivity()).getPhone());
        mContactInfo.setPhone2(User.get(getActivity()).getPhone2());

        mContactInfo.setPhoneText(User.get(getActivity()).isPhoneText());
        mContactInfo.setPhoneCall(User.get(getActivity()).isPhoneCall());
        mContactInfo.setPhoneOnly(User.get(getActivity()).isPhoneOnly());

        // Depends on onPrepareOptionsMenu having set mSaveMenuItem already. showForm then
        // re-evaluates this state through updateOptionMenuItems.
        mSaveMenuItem.setEnabled(true);

        showForm();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactInfoMessage(User.FailedToGetUserContactInfoMessage message) {

        // Without the contact info there is nothing to edit, so the only choice offered, OK,
        // closes the fragment.
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("😕  Oops");
        builder.setMessage("Sorry, we couldn't download your contact information.  Please check your Internet connection and try again.");

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissFragment();
            }
        });

        builder.show();
    }

    /**
     * Order: hide the loading indicator, refresh the call-me label if that row already exists, set
     * the Save item's state, rebuild the row list, and only then create the adapter, which needs
     * the filled list.
     */
    private void showForm() {

        mSystemActivityDialog.hide();
        updateCallMeLabel();
        updateOptionMenuItems();
        updateSectionsAndTitle();
        updateUI();
    }

    private void updateOptionMenuItems() {

        if (mSaveMenuItem != null) {
            // Save is enabled only when User holds a contact-info updated date and is not in the
            // middle of fetching. Before the menu exists this method does nothing.
            if (User.get(getActivity()).getContactInfoUpdatedDate() != null &&
                    !User.get(getActivity()).isGettingContactInfo()) {
                mSaveMenuItem.setEnabled(true);
            } else {
                mSaveMenuItem.setEnabled(false);
            }
        }
    }

    /**
     * Rebuilds the fixed row order of 18 entries: 3 email, 5 phone, 7 mail, 2 save and 1 footer.
     * positionForListItem and the error scrolling in checkToSave rely on this order; for example,
     * the street row lands at position 10.
     */
    private void updateSectionsAndTitle() {

        //section - email

        mListItems.clear();

        mListItems.add(LIST_ITEM_EMAIL_HEADER);
        mListItems.add(LIST_ITEM_EMAIL_PRIMARY);
        mListItems.add(LIST_ITEM_EMAIL_SECONDARY);

        //section -  phone

        mListItems.add(LIST_ITEM_PHONE_HEADER);
        mListItems.add(LIST_ITEM_PHONE);
        mListItems.add(LIST_ITEM_PHONE_TEXT_ME);
        mListItems.add(LIST_ITEM_PHONE_CALL_ME);
        mListItems.add(LIST_ITEM_PHONE2);

        //section -  mail

        mListItems.add(LIST_ITEM_MAIL_HEADER);
        mListItems.add(LIST_ITEM_MAIL_NAME);
        mListItems.add(LIST_ITEM_MAIL_STREET);
        mListItems.add(LIST_ITEM_MAIL_APARTMENT);
        mListItems.add(LIST_ITEM_MAIL_CITY);
        mListItems.add(LIST_ITEM_MAIL_STATE);
        mListItems.add(LIST_ITEM_MAIL_ZIP);

        //section -  save

        mListItems.add(LIST_ITEM_SAVE_HEADER);
        mListItems.add(LIST_ITEM_SAVE_BUTTON);

        //footer

        mListItems.add(LIST_ITEM_FOOTER);
    }

    private void updateCallMeLabel() {

        // Null until RecyclerView has created the call-me row. That row sets its own label when it
        // is constructed.
        if (mPhoneCallMeView != null) {
            mPhoneCallMeView.displayCallMeLabel();
        }
    }

    private void setTitle() {

        if (getActivity() != null) {
            getActivity().setTitle("Contact Info");
        }
    }

    private void updateUI() {

        updateAdapter();
    }

    private void updateAdapter() {

        // Creates the adapter at most once per view. It must be attached, the row list must be
        // non-empty, and no transition may be running; otherwise mRefreshAdapter asks
        // onAnimationEnd to retry. Later data changes do not rebuild an adapter that already
        // exists.
        if (isAdded() && mAdapter == null) {
            if (mListItems != null && mListItems.size() > 0) {
                if (!mFragmentAnimating) {
                    mAdapter = new ContactInfoAdapter(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mRefreshAdapter = true;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {

        // Whenever a BaseEditText reports that the keyboard was dismissed, focus leaves the form
        // fields.
        clearFormFocus();
    }

    private void clearFormFocus() {

        // Moving focus to the non-editing empty-list view takes it off every text field in one
        // step.
        mEmptyListTextView.requestFocus();
    }

    /**
     * Normalizes every field into mContactInfo and writes the normalized text back into any
     * visible field. It then computes the validity flags and reports only the first failure, in
     * this fixed order: primary blank, primary flagged by the server, primary format, secondary
     * flagged, secondary format, identical emails, street, city, state, zip, phone 1, phone 2. If
     * everything passes, it checks newly entered emails with the server, or goes on to the address
     * and save step.
     */
    private void checkToSave() {

        // Reset on every attempt, so a previous attempt's address state does not carry over.
        mCheckAddress = false;

        //primary email

        if (mContactInfo.getPrimaryEmail() != null) {
            mContactInfo.setPrimaryEmail(mContactInfo.getPrimaryEmail().trim());
        }

        if (mEmailPrimaryView != null) {
            // updateEditText sets the holder's force flag first, so the text change it causes does
            // not hide a callout that is about to be shown.
            mEmailPrimaryView.updateEditText(mContactInfo.getPrimaryEmail());
        }

        boolean primaryEmailBlank = mContactInfo.getPrimaryEmail().length() == 0;
        boolean primaryEmailValid = FormCheck.validEmail(mContactInfo.getPrimaryEmail());
        boolean primaryEmailValidFromServer = User.get(getActivity()).isPrimaryEmailValid() ||
                User.get(getActivity()).getPrimaryEmail() == null ||
                        !(User.get(getActivity()).getPrimaryEmail().toLowerCase().equals(mContactInfo.getPrimaryEmail().toLowerCase()));

        //secondary email

        if (mContactInfo.getSecondaryEmail() != null) {
            mContactInfo.setSecondaryEmail(mContactInfo.getSecondaryEmail().trim());
        }

        if (mEmailSecondaryView != null) {
            mEmailSecondaryView.updateEditText(mContactInfo.getSecondaryEmail());
        }

        // A blank secondary email is allowed; only a non-blank one must pass FormCheck.validEmail.
        boolean secondaryEmailValid = mContactInfo.getSecondaryEmail().length() == 0 ||
                FormCheck.validEmail(mContactInfo.getSecondaryEmail());
        boolean secondaryEmailValidFromServer = User.get(getActivity()).isSecondaryEmailValid() ||
                User.get(getActivity()).getSecondaryEmail() == null ||
                        !(User.get(getActivity()).getSecondaryEmail().toLowerCase().equals(mContactInfo.getSecondaryEmail().toLowerCase()));
        // Compared ignoring case. A blank primary email is reported earlier in the chain, so two
        // empty strings never reach the matching error.
        boolean emailsNotDifferent = mContactInfo.getPrimaryEmail().toLowerCase()
                .equals(mContactInfo.getSecondaryEmail().toLowerCase());

        //phone

        if (mContactInfo.getPhone() != null) {
            // Stores the phone as the output of numbersFromString. The phone row's watcher then
            // reformats the shown text while mContactInfo keeps the stripped value.
            mContactInfo.setPhone(Format.get().numbersFromString(mContactInfo.getPhone().trim()));
        }

        if (mPhoneView != null) {
            mPhoneView.updateEditText(mContactInfo.getPhone());
        }

        // A blank phone is allowed; any other value must pass FormCheck.validPhoneNumber.
        boolean phoneValid = mContactInfo.getPhone().length() == 0 ||
                FormCheck.validPhoneNumber(mContactInfo.getPhone());

        if (mContactInfo.getPhone2() != null) {
            mContactInfo.setPhone2(Format.get().
                    numbersFromString(mContactInfo.getPhone2().trim()));
        }

        if (mPhoneView2 != null) {
            mPhoneView2.updateEditText(mContactInfo.getPhone2());
        }

        boolean phone2Valid = mContactInfo.getPhone2().length() == 0 ||
                FormCheck.validPhoneNumber(mContactInfo.getPhone2());

        //mail

        //street

        if (mContactInfo.getMailingAddress().getAddress1() != null) {
            mContactInfo.getMailingAddress().
                    setAddress1(mContactInfo.getMailingAddress().getAddress1().trim());
        }

        if (mMailStreetView != null) {
            mMailStreetView.updateEditText(mContactInfo.getMailingAddress().getAddress1());
        }

        // The street, apartment, city and zip each count as entered when their trimmed text is
        // non-empty.
        boolean addressEntered = mContactInfo.getMailingAddress().getAddress1().length() > 0;

        //apartment

        if (mContactInfo.getMailingAddress().getAddress2() != null) {
            mContactInfo.getMailingAddress().
                    setAddress2(mContactInfo.getMailingAddress().getAddress2().trim());
        }

        if (mMailApartmentView != null) {
            mMailApartmentView.updateEditText(mContactInfo.getMailingAddress().getAddress2());
        }

        boolean apartmentEntered = mContactInfo.getMailingAddress().getAddress2().length() > 0;

        //city

        if (mContactInfo.getMailingAddress().getCity() != null) {
            mContactInfo.getMailingAddress().setCity(mContactInfo.getMailingAddress().getCity().trim());
        }

        if (mMailCityView != null) {
            mMailCityView.updateEditText(mContactInfo.getMailingAddress().getCity());
        }

        boolean cityEntered = mContactInfo.getMailingAddress().getCity().length() > 0;

        //state

        boolean stateSelected = FormCheck.validState(mContactInfo.getMailingAddress().getState());

        //zip

        if (mContactInfo.getMailingAddress().getZip() != null) {
            mContactInfo.getMailingAddress().setZip(mContactInfo.getMailingAddress().getZip().trim());
        }

        if (mMailZipView != null) {
            mMailZipView.updateEditText(mContactInfo.getMailingAddress().getZip());
        }

        boolean zipEntered = mContactInfo.getMailingAddress().getZip().length() > 0;
        // zipEntered only helps decide mailFilled. The zip error itself depends on zipValid, so a
        // zip that is entered but invalid is still reported.
        boolean zipValid = FormCheck.validZip(mContactInfo.getMailingAddress().getZip());

        // Any one address part makes the whole address required; the mailing name is not part of
        // this test. For example, entering only the apartment "4B" gives mailFilled true with no
        // street, and the street error is shown.
        boolean mailFilled = addressEntered || apartmentEntered || cityEntered || stateSelected ||
                zipEntered;

        mCheckAddress = mailFilled ? true : false;

        //show errors

        //email

        if (primaryEmailBlank) {

            // Each error branch follows the same pattern. If the target row is fully on screen,
            // the callout is shown now; if not, a one-time scroll listener is added, then the list
            // smooth-scrolls to the row. The callout is placed inside the row holder's layout, so
            // the row must be laid out and visible first.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL_PRIMARY);

            if (positionCompletelyVisible(errorPosition)) {
                showPrimaryEmailBlankError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            // A new state of 0 is RecyclerView.SCROLL_STATE_IDLE, meaning the
                            // smooth scroll has come to rest.
                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                // The listener removes itself before showing the callout, so later
                                // scrolls do not show the error again.
                                mRecyclerView.removeOnScrollListener(this);
                                showPrimaryEmailBlankError();
                            }
                        }
                    }
                });

                // The callout appears once the scroll above settles with the row fully visible. If
                // the row never becomes fully visible, the listener stays attached.
                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        else if (!primaryEmailValidFromServer) {

            // The server's invalid flag takes priority over the local format check, so a stored
            // address the server rejected gets the "please update" text.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL_PRIMARY);

            if (positionCompletelyVisible(errorPosition)) {
                showPrimaryEmailInvalidFromServerError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showPrimaryEmailInvalidFromServerError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        else if (!primaryEmailValid) {

            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL_PRIMARY);

            if (positionCompletelyVisible(errorPosition)) {
                showPrimaryEmailInvalidError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showPrimaryEmailInvalidError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        else if (!secondaryEmailValidFromServer) {

            // The secondary email checks run only after the primary email passes all three of its
            // checks.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL_SECONDARY);

            if (positionCompletelyVisible(errorPosition)) {
                showSecondaryEmailInvalidFromServerError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showSecondaryEmailInvalidFromServerError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        else if (!secondaryEmailValid) {

            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL_SECONDARY);

            if (positionCompletelyVisible(errorPosition)) {
                showSecondaryEmailInvalidError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showSecondaryEmailInvalidError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        else if (emailsNotDifferent) {

            // The error is placed on the secondary row, because the secondary is the one that has
            // to change.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL_SECONDARY);

            if (positionCompletelyVisible(errorPosition)) {
                showEmailsNotDifferentError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showEmailsNotDifferentError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        //street

        else if (mailFilled && !addressEntered) {

            // The address checks come before the phone checks, so an incomplete address is
            // reported first even when the phones are also invalid.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_STREET);

            if (positionCompletelyVisible(errorPosition)) {
                showMissingStreetAddressError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showMissingStreetAddressError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        //city

        else if (mailFilled && !cityEntered) {

            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_CITY);

            if (positionCompletelyVisible(errorPosition)) {
                showMissingCityError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showMissingCityError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        else if (mailFilled && !stateSelected) {

            // The state row holds a spinner, so showMissingStateError closes the keyboard instead
            // of focusing a text field.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_STATE);

            if (positionCompletelyVisible(errorPosition)) {
                showMissingStateError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showMissingStateError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        else if (mailFilled && !zipValid) {

            // Points at the zip row for both a missing zip and a malformed one.
            final int errorPosition = positionForListItem(LIST_ITEM_MAIL_ZIP);

            if (positionCompletelyVisible(errorPosition)) {
                showMissingZipError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showMissingZipError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        //phone 1

        else if (!phoneValid) {

            // The phone checks come last among the local checks.
            final int errorPosition = positionForListItem(LIST_ITEM_PHONE);

            if (positionCompletelyVisible(errorPosition)) {
                showPhoneInvalidError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showPhoneInvalidError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        //phone 2

        else if (!phone2Valid) {

            final int errorPosition = positionForListItem(LIST_ITEM_PHONE2);

            if (positionCompletelyVisible(errorPosition)) {
                showPhone2InvalidError();
            }

            else {

                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                        super.onScrollStateChanged(recyclerView, newState);

                        if (errorPosition >= 0) {

                            boolean scrollFinished = newState == 0;

                            if (scrollFinished && positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showPhone2InvalidError();
                            }
                        }
                    }
                });

                mRecyclerView.smoothScrollToPosition(errorPosition);
            }
        }

        //check if email in use

        else if (newlyEnteredEmail(mContactInfo.getPrimaryEmail())) {

            // Only the primary email is sent to the server here. onEmailCheckNotInUseMessage
            // checks the secondary afterward if it is also new.
            mCheckingNewPrimaryEmailExists = true;
            mCheckingNewSecondaryEmailExists = false;

            showSaving();

            // The reply is EmailCheckInUseMessage, EmailCheckNotInUseMessage or
            // EmailCheckFailedMessage.
            User.get(getActivity()).checkIfEmailInUse(getActivity(), mContactInfo.getPrimaryEmail());
        }

        else if (newlyEnteredEmail(mContactInfo.getSecondaryEmail())) {

            mCheckingNewPrimaryEmailExists = false;
            mCheckingNewSecondaryEmailExists = true;

            showSaving();

            User.get(getActivity()).checkIfEmailInUse(getActivity(), mContactInfo.getSecondaryEmail());
        }

        //save

        else {
            // Both emails are already known to User, so no server email check is needed before the
            // address and save step.
            showSaving();
            checkToSaveContactInfo();
        }
    }

    private void showProfileOrg() {

        // Assumes the host activity is a BottomNavActivity. The back stack is cleared before the
        // null check, so it is cleared even when the activity is gone.
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        clearBackStack();

        // The flags are positional arguments of MeFragment.newInstance. Only two of them are true.
        MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false,
                false, false, false, false, false, false, false, true, false, false, false,
                false, false, false, false, true, false, false, false, false, false,
                false, false, false, false, false, false, false, false);

        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void showSaving() {

        // Focus is cleared and the keyboard closed before the saving indicator covers the form.
        // Any callout error from an earlier attempt is removed.
        clearFormFocus();
        closeKeyboard();

        mCalloutError.hide();

        mSystemActivityDialog.showSaving(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckInUseMessage(User.EmailCheckInUseMessage message) {

        // An email already in use stops the chain here. Nothing is saved, and the user must change
        // the email and save again.
        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Email in Use");

        // mCheckingNewPrimaryEmailExists decides which email the reply was about.
        String email = mCheckingNewPrimaryEmailExists ? mContactInfo.getPrimaryEmail() :
                mContactInfo.getSecondaryEmail();

        builder.setMessage(email + " is already in use.  Please use another email address.");
        builder.setPositiveButton(android.R.string.ok, null);

        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckNotInUseMessage(User.EmailCheckNotInUseMessage message) {

        // After the primary passes, a new secondary still gets its own server check, so two new
        // emails take two round trips. When neither flag is set, the message is ignored.
        if (mCheckingNewPrimaryEmailExists) {
            if (newlyEnteredEmail(mContactInfo.getSecondaryEmail())) {

                mCheckingNewPrimaryEmailExists = false;
                mCheckingNewSecondaryEmailExists = true;

                User.get(getActivity()).checkIfEmailInUse(getActivity(), mContactInfo.getSecondaryEmail());
            }

            else {
                checkToSaveContactInfo();
            }
        }

        else if (mCheckingNewSecondaryEmailExists) {
            // The secondary was the last email that needed checking, so the chain moves on to the
            // address and save step.
            checkToSaveContactInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailCheckFailedMessage(User.EmailCheckFailedMessage message) {

        // A failed email check falls through to the same error dialog as a failed save, keyed by
        // User's error code.
        failedToChangeContactInfo();
    }

    private void failedToChangeContactInfo() {

        mSystemActivityDialog.hide();

        // Uses code 0 when User has no error object, which leads to the default "Contact Info"
        // message.
        int errorCode = User.get(getActivity()).getErrorChangingContactInfo() != null ?
                User.get(getActivity()).getErrorChangingContactInfo().getErrorCode() : 0;

        String title = "Primary Email";
        String message;

        // Maps known server codes to a title and message. 500 and 505 name the primary and
        // secondary email, 504 and 508 name phone 1 and phone 2, and 501, 503 and 509 concern
        // texting.
        switch(errorCode) {

            case 500:
                message = "The email " + mContactInfo.getPrimaryEmail() + " is already in use.";
                break;

            case 501:
                // Each texting-related failure turns text-me off in both the model and the switch,
                // so the next save does not send the same texting request.
                mContactInfo.setPhoneText(false);
                // Unchecking the switch also runs its change listener, which writes the same false
                // value into mContactInfo.
                mPhoneTextMeView.getSwitch().setChecked(false);

                title = "Text Messaging";
                message = "We're sorry, but we're unable to verify that your phone can receive text messages. " +
                        "Please try again later or contact us if the problem persists.";
                break;

            case 503:
                mContactInfo.setPhoneText(false);
                mPhoneTextMeView.getSwitch().setChecked(false);

                title = "Verification Code";
                message = "The verification code you entered is not correct.  Please try again.";
                break;

            case 504:
                message = "The phone number " + Format.get().phoneNumber(mContactInfo.getPhone()) +
                        " is already in use by another member.  Please enter another number.";
                mContactInfo.setPhoneText(false);
                mPhoneTextMeView.getSwitch().setChecked(false);

                title = "Phone Number";
                break;

            case 505:
                message = "The email " + mContactInfo.getSecondaryEmail() + " is already in use.";
                break;

            case 508:
                message = "The phone number " + Format.get().phoneNumber(mContactInfo.getPhone2()) +
                        " is already in use by another member.  Please enter another number.";

                title = "Phone Number";
                break;

            case 509:
                message = "The phone number " + Format.get().phoneNumber(mContactInfo.getPhone()) +
                        " has opted out and cannot receive text messages.  " +
                        "If you want to change this, please contact us.";

                mContactInfo.setPhoneText(false);
                mPhoneTextMeView.getSwitch().setChecked(false);

                title = "Phone Number";
                break;

            default:
                title = "Contact Info";
                message = "Sorry, we couldn't save your contact information.  " +
                        "Please check your Internet connection and try again.";
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);

        builder.show();
    }

    private boolean newlyEnteredEmail(String email) {

        if (email != null && email.length() > 0) {

            if (User.get(getActivity()).getPrimaryEmail() != null &&
                    email.equalsIgnoreCase(User.get(getActivity()).getPrimaryEmail())) {

                return false;
            }

            // An empty stored secondary is skipped, so it matches nothing.
            if (User.get(getActivity()).getSecondaryEmail() != null &&
                    User.get(getActivity()).getSecondaryEmail().length() > 0 &&
                    email.equalsIgnoreCase(User.get(getActivity()).getSecondaryEmail())) {

                return false;
            }

            return true;
        }

        else {
            return false;
        }
    }

    private void checkToSaveContactInfo() {

        // Set by checkToSave when any address part is filled. The USPS reply then continues the
        // chain through USPSAddressCheckDoneMessage or USPSAddressCheckFailedMessage.
        if (mCheckAddress) {

            if (mUSPS == null) {
                mUSPS = new USPS();
            }

            mUSPS.verifyAddress(getActivity(), mContactInfo.getMailingAddress());
        }

        else {
            // With no address to check, the contact info is saved directly, with no verification
            // code.
            saveContactInfo(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSAddressCheckDoneMessage(USPS.USPSAddressCheckDoneMessage message) {

        // A suggestion counts only when it has a city, a state and a zip. Without them the address
        // is treated as invalid and nothing is saved.
        if (mUSPS.getSuggestedAddress() != null &&
                mUSPS.getSuggestedAddress().getCity() != null &&
                mUSPS.getSuggestedAddress().getState() != null &&
                mUSPS.getSuggestedAddress().getZip() != null) {

            // When the suggestion matches what the user typed, there is nothing to choose, so the
            // save goes ahead at once.
            if (mContactInfo.getMailingAddress().sameMailingAddress(mUSPS.getSuggestedAddress())) {
                saveContactInfo(null);
            }

            else {

                // The saving indicator is hidden while the user chooses. The choice comes back as
                // USPSSelectOriginalAddressDoneMessage or USPSSelectSuggestedAddressDoneMessage.
                mSystemActivityDialog.hide();

                if (mAddressSelectDialog == null) {
                    mAddressSelectDialog = new AddressSelectionDialog(getActivity());
                }

                // The cached dialog is given the current pair of addresses before every show, so a
                // reused dialog never shows stale addresses.
                mAddressSelectDialog.setOriginalAddress(mContactInfo.getMailingAddress());
                mAddressSelectDialog.setSuggestedAddress(mUSPS.getSuggestedAddress());

                mAddressSelectDialog.show();
            }
        }

        else {

            mSystemActivityDialog.hide();

            // Built once and reused. It is only created while an activity exists.
            if (mInvalidMailingAddressDialog == null && getActivity() != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                getActivity().getLayoutInflater().inflate(R.layout.dialog_powered_by, null);

                builder.setTitle("Invalid Mailing Address");
                builder.setMessage("Sorry, your mailing address doesn't look right. Please double check it and try again.");
                builder.setPositiveButton(android.R.string.ok, null);

                mInvalidMailingAddressDialog = builder.create();
            }

            mInvalidMailingAddressDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSAddressCheckFailedMessage(USPS.USPSAddressCheckFailedMessage message) {

        // If verification itself fails, the address is saved as typed, and the saving indicator is
        // shown again for that save.
        mSystemActivityDialog.showSaving(true);

        saveContactInfo(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSSelectOriginalAddressDoneMessage(AddressSelectionDialog.USPSSelectOriginalAddressDoneMessage message) {

        // The user kept the typed address, so the save goes ahead with it unchanged.
        mSystemActivityDialog.showSaving(true);

        saveContactInfo(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUSPSSelectSuggestedAddressDoneMessage(AddressSelectionDialog.USPSSelectSuggestedAddressDoneMessage message) {

        // Replaces the whole address object with USPS's suggestion. The address row watchers call
        // getMailingAddress() each time, so later edits go into the new object.
        mContactInfo.setMailingAddress(mUSPS.getSuggestedAddress());

        mSystemActivityDialog.showSaving(true);

        saveContactInfo(null);
    }

    private void saveContactInfo(String code) {

        // A null code is a plain save; a non-null code comes from the verification dialog. The
        // outcome is ChangedUserContactInfoMessage, FailedToChangeUserContactInfoMessage or
        // RequestPhoneVerificationCodeMessage.
        User.get(getActivity()).changeContactInfo(getActivity(), mContactInfo, code);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedUserContactInfoMessage(User.ChangedUserContactInfoMessage message) {

        mSystemActivityDialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("📫  Changes Saved");
        builder.setMessage("Thanks for updating your info!");
        // Both OK and cancelling the dialog close the fragment once the save has succeeded.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismissFragment();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dismissFragment();
            }
        });

        builder.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestPhoneVerificationCodeMessage(User.RequestPhoneVerificationCodeMessage message) {

        mSystemActivityDialog.hide();

        // The dialog and its code field are built only on the first request, then reused.
        if (mEnterPhoneVerificationCodeDialog == null && getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);

            mPhoneVerificationCodeEditText = (EditText) view.findViewById(R.id.edit_text);
            mPhoneVerificationCodeEditText.setHint("enter code");
            mPhoneVerificationCodeEditText.setInputType(InputType.TYPE_CLASS_PHONE);

            // Subtracts the edit text's own left and right padding from its margins, then applies
            // those margins to the whole inflated view.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPhoneVerificationCodeEditText.getLayoutParams();
            params.leftMargin -= mPhoneVerificationCodeEditText.getPaddingLeft();
            params.rightMargin -= mPhoneVerificationCodeEditText.getPaddingRight();
            view.setLayoutParams(params);

            mPhoneVerificationCodeEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            builder.setView(view);

            builder.setTitle("Verify Your Phone");

            // The buttons get null listeners here and real click listeners in onShow. Button
            // listeners set through AlertDialog.Builder dismiss the dialog on click; listeners set
            // directly on the buttons keep it open, so an empty code does not close it.
            builder.setNegativeButton("Re-send code", null);

            builder.setPositiveButton("Verify", null);

            mEnterPhoneVerificationCodeDialog = builder.create();
            // Backing out of verification turns text-me off in both the model and the switch.
            mEnterPhoneVerificationCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mContactInfo.setPhoneText(false);
                    mPhoneTextMeView.getSwitch().setChecked(false);
                }
            });
        }

        // Refreshed on every request, with the current phone and an empty code field.
        mEnterPhoneVerificationCodeDialog.setMessage("Enter the verification code we just texted to " + Format.get().phoneNumber(mContactInfo.getPhone()) + ".");
        mPhoneVerificationCodeEditText.setText("");

        // Set again on every request; getButton returns the buttons only once the dialog is
        // showing.
        mEnterPhoneVerificationCodeDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = mEnterPhoneVerificationCodeDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Re-send repeats the save without a code. If the reply is another
                        // RequestPhoneVerificationCodeMessage, this same dialog is updated and
                        // shown again.
                        saveContactInfo(null);
                    }
                });

                button = mEnterPhoneVerificationCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveContactInfoWithCode();
                    }
                });
            }
        });

        mEnterPhoneVerificationCodeDialog.show();

        // Opens the keyboard on the dialog after
        // Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM milliseconds, counted from
        // show().
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showKeyboard(mEnterPhoneVerificationCodeDialog);
            }
        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
    }

    public void saveContactInfoWithCode() {

        // An empty code does nothing and the dialog stays open. Any non-empty code is sent as
        // typed, with no trimming.
        String code = mPhoneVerificationCodeEditText.getText().toString();

        if (code.length() > 0) {

            clearFormFocus();
            // Closes the keyboard and dismisses the dialog before the saving indicator appears, so
            // the indicator is not hidden behind them.
            closeKeyboard(mEnterPhoneVerificationCodeDialog);

            mEnterPhoneVerificationCodeDialog.dismiss();

            mSystemActivityDialog.showSaving(true);

            saveContactInfo(code);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeUserContactInfoMessage(User.FailedToChangeUserContactInfoMessage message) {

        // A failed save goes to the same code-based error dialog as a failed email check.
        failedToChangeContactInfo();
    }

    private void showPrimaryEmailBlankError() {

        // Requires the primary email row to exist, which holds because checkToSave calls this only
        // once that row is fully visible.
        BaseEditText baseEditText = mEmailPrimaryView.getEditText();

        if (!baseEditText.hasFocus()) {
            mEmailPrimaryView.focusOnEditText();
        }

        // Rebuilds the callout only when it is hidden or showing a different error, so pressing
        // Save again does not re-lay out the same message.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PRIMARY_EMAIL_BLANK) {
            mCalloutError.setText("Email is required");
            mCalloutError.setTextAlignment(2);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            // The notch points into the field: x is the field's left padding plus 4 scaled units,
            // and y is its top margin plus 15 scaled units. The street and city errors use the
            // same placement.
            mCalloutError.pointNotchTo(baseEditText.getPaddingLeft() + (int) Device.scaledDimension(4.0f),
                    editTextParams.topMargin + (int) Device.scaledDimension(15.0f));

            mCalloutError.setCalloutTag(ERROR_PRIMARY_EMAIL_BLANK);

            // Anchors the callout inside the row's ConstraintLayout, relative to the edit text.
            mCalloutError.constrainView(baseEditText, ConstraintSet.START,
                    mEmailPrimaryView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.RIGHT, null, 4);

            mCalloutError.show(mEmailPrimaryView.getConstraintLayout());
        }
    }

    private void showPrimaryEmailInvalidError() {

        BaseEditText baseEditText = mEmailPrimaryView.getEditText();

        if (!baseEditText.hasFocus()) {
            mEmailPrimaryView.focusOnEditText();
        }

        // Same single-instance check as the blank error. Only the tag and text differ, so
        // switching from one error to another rebuilds the callout.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PRIMARY_EMAIL_INVALID) {
            mCalloutError.setText("Invalid email");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            // This placement puts the notch at x 0 and y equal to the field's top margin plus 22
            // scaled units, with the callout anchored to the field's start. The other format and
            // server errors use it too.
            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_PRIMARY_EMAIL_INVALID);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mEmailPrimaryView.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mEmailPrimaryView.getConstraintLayout());
        }
    }

    private void showPrimaryEmailInvalidFromServerError() {

        BaseEditText baseEditText = mEmailPrimaryView.getEditText();

        if (!baseEditText.hasFocus()) {
            mEmailPrimaryView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PRIMARY_EMAIL_INVALID_FROM_SERVER) {
            // Same placement as the invalid-format error. The text differs for the case where the
            // server flagged the stored email.
            mCalloutError.setText("Invalid email \nplease update ");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_PRIMARY_EMAIL_INVALID_FROM_SERVER);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mEmailPrimaryView.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mEmailPrimaryView.getConstraintLayout());
        }
    }

    private void showSecondaryEmailInvalidError() {

        BaseEditText baseEditText = mEmailSecondaryView.getEditText();

        if (!baseEditText.hasFocus()) {
            mEmailSecondaryView.focusOnEditText();
        }

        // Shown in the secondary email row's own layout, not the primary's.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_SECONDARY_EMAIL_INVALID) {
            mCalloutError.setText("Invalid email");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_SECONDARY_EMAIL_INVALID);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mEmailSecondaryView.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mEmailSecondaryView.getConstraintLayout());
        }
    }

    private void showSecondaryEmailInvalidFromServerError() {

        BaseEditText baseEditText = mEmailSecondaryView.getEditText();

        if (!baseEditText.hasFocus()) {
            mEmailSecondaryView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_SECONDARY_EMAIL_INVALID_FROM_SERVER) {
            mCalloutError.setText("Invalid email \nplease update ");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_SECONDARY_EMAIL_INVALID_FROM_SERVER);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mEmailSecondaryView.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mEmailSecondaryView.getConstraintLayout());
        }
    }

    private void showEmailsNotDifferentError() {

        BaseEditText baseEditText = mEmailSecondaryView.getEditText();

        if (!baseEditText.hasFocus()) {
            mEmailSecondaryView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_EMAILS_NOT_DIFFERENT) {
            // Placed on the secondary row, because the secondary is the email that has to change.
            mCalloutError.setText("Emails must \nbe different ");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_EMAILS_NOT_DIFFERENT);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mEmailSecondaryView.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mEmailSecondaryView.getConstraintLayout());
        }
    }

    private void showMissingStreetAddressError() {

        // Uses the same in-field placement as the blank primary email error.
        BaseEditText baseEditText = mMailStreetView.getEditText();

        if (!baseEditText.hasFocus()) {
            mMailStreetView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_STREET_NOT_ENTERED) {
            mCalloutError.setText("Enter street address");
            mCalloutError.setTextAlignment(2);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(baseEditText.getPaddingLeft() + (int) Device.scaledDimension(4.0f),
                    editTextParams.topMargin + (int) Device.scaledDimension(15.0f));

            mCalloutError.setCalloutTag(ERROR_STREET_NOT_ENTERED);

            mCalloutError.constrainView(baseEditText, ConstraintSet.START,
                    mMailStreetView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.RIGHT, null, 4);

            mCalloutError.show(mMailStreetView.getConstraintLayout());
        }
    }

    private void showMissingCityError() {

        // Same placement as the street error, applied to the city row.
        BaseEditText baseEditText = mMailCityView.getEditText();

        if (!baseEditText.hasFocus()) {
            mMailCityView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_CITY_NOT_ENTERED) {
            mCalloutError.setText("Enter city");
            mCalloutError.setTextAlignment(2);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(baseEditText.getPaddingLeft() + (int) Device.scaledDimension(4.0f),
                    editTextParams.topMargin + (int) Device.scaledDimension(15.0f));

            mCalloutError.setCalloutTag(ERROR_CITY_NOT_ENTERED);

            mCalloutError.constrainView(baseEditText, ConstraintSet.START,
                    mMailCityView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.RIGHT, null, 4);

            mCalloutError.show(mMailCityView.getConstraintLayout());
        }
    }

    private void showMissingStateError() {

        BaseSpinner baseSpinner = mMailStateView.getSpinner();

        // A spinner takes no text focus, so focus is cleared and the keyboard closed instead.
        clearFormFocus();
        closeKeyboard();

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_STATE_NOT_SELECTED) {
            mCalloutError.setText("Select state");
            mCalloutError.setTextAlignment(2);
            mCalloutError.setNotchPosition(11);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseSpinner.getLayoutParams();

            // The notch x is a fixed 60 scaled units from the spinner's start instead of a padding
            // offset, and y is the top margin plus 22.
            mCalloutError.pointNotchTo((int) Device.scaledDimension(60.0f),
                    editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_STATE_NOT_SELECTED);

            mCalloutError.constrainView(baseSpinner, ConstraintSet.START,
                    mMailStateView.getConstraintLayout(), ConstraintSet.TOP, null,
                    ConstraintSet.END, null, 4);

            mCalloutError.show(mMailStateView.getConstraintLayout());
        }
    }

    private void showMissingZipError() {

        BaseEditText baseEditText = mMailZipView.getEditText();

        if (!baseEditText.hasFocus()) {
            mMailZipView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_ZIP_NOT_ENTERED) {
            // One message covers both an empty zip and one that FormCheck.validZip rejects.
            mCalloutError.setText("Enter valid zip");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_ZIP_NOT_ENTERED);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mMailZipView.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mMailZipView.getConstraintLayout());
        }

    }

    private void showPhoneInvalidError() {

        BaseEditText baseEditText = mPhoneView.getEditText();

        if (!baseEditText.hasFocus()) {
            mPhoneView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PHONE_INVALID) {
            // Phone 1 and phone 2 share this text; their tags differ, so moving from one phone
            // error to the other rebuilds the callout.
            mCalloutError.setText("Invalid phone \nnumber ");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_PHONE_INVALID);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mPhoneView.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mPhoneView.getConstraintLayout());
        }
    }

    private void showPhone2InvalidError() {

        // Placed in the phone 2 row's layout.
        BaseEditText baseEditText = mPhoneView2.getEditText();

        if (!baseEditText.hasFocus()) {
            mPhoneView2.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != ERROR_PHONE2_INVALID) {
            mCalloutError.setText("Invalid phone \nnumber ");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);

            ConstraintLayout.LayoutParams editTextParams = (ConstraintLayout.LayoutParams) baseEditText.getLayoutParams();

            mCalloutError.pointNotchTo(0, editTextParams.topMargin + (int) Device.scaledDimension(22.0f));

            mCalloutError.setCalloutTag(ERROR_PHONE2_INVALID);

            mCalloutError.constrainView(null, ConstraintSet.START,
                    mPhoneView2.getConstraintLayout(), ConstraintSet.TOP,
                    baseEditText, ConstraintSet.START, null, 4);

            mCalloutError.show(mPhoneView2.getConstraintLayout());
        }
    }

    private int positionForListItem(int listItem) {

        int itemPosition = 0;

        // A linear search over the current row order. It returns 0, the email header's position,
        // when the item is absent. For example, LIST_ITEM_MAIL_STREET returns 10 with the order
        // from updateSectionsAndTitle.
        for (int index = 0; index < mListItems.size(); index++) {
            if (mListItems.get(index) == listItem) {
                itemPosition = index;
                break;
            }
        }

        return itemPosition;
    }

    private boolean positionCompletelyVisible(int position) {

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        // True when the position lies between the first and last completely visible positions.
        // With rows 2 to 9 fully visible, position 10 gives false and checkToSave scrolls. When
        // nothing is laid out, both bounds are RecyclerView.NO_POSITION (-1), so any position from
        // 0 up gives false.
        return !(position < layoutManager.findFirstCompletelyVisibleItemPosition()) &&
                !(position > layoutManager.findLastCompletelyVisibleItemPosition());
    }

    @Override
    public int getFragmentContainerType() {
        // Reports the container type defined above to BaseFragment.
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Adapter over the shared row list. onCreateViewHolder returns the fragment's cached holder
     * for each type and creates it only when that holder is null. Each holder sets up its views,
     * watchers and listeners once, in its constructor, so binding only tags the row.
     */
    private class ContactInfoAdapter extends RecyclerView.Adapter<ContactInfoViewHolder> {

        /**
         * Shares the fragment's list instance, so rebuilding the fragment's list changes what this
         * adapter reports.
         */
        private List<Integer> mListItems;

        private ContactInfoAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public ContactInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_EMAIL_HEADER:
                    // The cached holder is returned even when it already exists. That is safe only
                    // because each view type occupies a single row.
                    if (mEmailHeaderView == null) {
                        mEmailHeaderView = new HeaderViewHolder(layoutInflater, parent,
                                LIST_ITEM_EMAIL_HEADER);
                    }

                    // Holders are stored in the fragment's fields, so checkToSave and the error
                    // methods can reach the row views directly.
                    return mEmailHeaderView;

                case RECYCLER_VIEW_TYPE_EMAIL_PRIMARY:
                    if (mEmailPrimaryView == null) {
                        mEmailPrimaryView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_EMAIL_PRIMARY);
                    }

                    return mEmailPrimaryView;

                case RECYCLER_VIEW_TYPE_EMAIL_SECONDARY:
                    if (mEmailSecondaryView == null) {
                        mEmailSecondaryView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_EMAIL_SECONDARY);
                    }

                    return mEmailSecondaryView;

                case RECYCLER_VIEW_TYPE_PHONE_HEADER:
                    if (mPhoneHeaderView == null) {
                        mPhoneHeaderView = new HeaderViewHolder(layoutInflater,
                                parent, LIST_ITEM_PHONE_HEADER);
                    }

                    return mPhoneHeaderView;

                case RECYCLER_VIEW_TYPE_PHONE:
                    if (mPhoneView == null) {
                        mPhoneView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_PHONE);
                    }

                    return mPhoneView;

                case RECYCLER_VIEW_TYPE_PHONE_TEXT_ME:
                    if (mPhoneTextMeView == null) {
                        mPhoneTextMeView = new PhoneTextCallViewHolder(layoutInflater,
                                parent, LIST_ITEM_PHONE_TEXT_ME);
                    }

                    return mPhoneTextMeView;

                case RECYCLER_VIEW_TYPE_PHONE_CALL_ME:
                    if (mPhoneCallMeView == null) {
                        mPhoneCallMeView = new PhoneTextCallViewHolder(layoutInflater,
                                parent, LIST_ITEM_PHONE_CALL_ME);
                    }

                    return mPhoneCallMeView;

                case RECYCLER_VIEW_TYPE_PHONE2:
                    if (mPhoneView2 == null) {
                        mPhoneView2 = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_PHONE2);
                    }

                    return mPhoneView2;

                case RECYCLER_VIEW_TYPE_MAIL_HEADER:
                    if (mMailHeaderView == null) {
                        mMailHeaderView = new HeaderViewHolder(layoutInflater,
                                parent, LIST_ITEM_MAIL_HEADER);
                    }

                    return mMailHeaderView;

                case RECYCLER_VIEW_TYPE_MAIL_NAME:
                    if (mMailNameView == null) {
                        mMailNameView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_MAIL_NAME);
                    }

                    return mMailNameView;

                case RECYCLER_VIEW_TYPE_MAIL_STREET:
                    if (mMailStreetView == null) {
                        mMailStreetView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_MAIL_STREET);
                    }

                    return mMailStreetView;

                case RECYCLER_VIEW_TYPE_MAIL_APARTMENT:
                    if (mMailApartmentView == null) {
                        mMailApartmentView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_MAIL_APARTMENT);
                    }

                    return mMailApartmentView;

                case RECYCLER_VIEW_TYPE_MAIL_CITY:
                    if (mMailCityView == null) {
                        mMailCityView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_MAIL_CITY);
                    }

                    return mMailCityView;

                case RECYCLER_VIEW_TYPE_MAIL_STATE:
                    if (mMailStateView == null) {
                        mMailStateView = new TitleSpinnerViewHolder(layoutInflater,
                                parent, LIST_ITEM_MAIL_STATE);
                    }

                    return mMailStateView;

                case RECYCLER_VIEW_TYPE_MAIL_ZIP:
                    if (mMailZipView == null) {
                        mMailZipView = new TitleTextInputViewHolder(layoutInflater,
                                parent, LIST_ITEM_MAIL_ZIP);
                    }

                    return mMailZipView;

                case RECYCLER_VIEW_TYPE_SAVE_HEADER:
                    if (mSaveHeaderView == null) {
                        mSaveHeaderView = new HeaderViewHolder(layoutInflater, parent,
                                LIST_ITEM_SAVE_HEADER);
                    }

                    return mSaveHeaderView;

                case RECYCLER_VIEW_TYPE_SAVE_BUTTON:
                    if (mSaveView == null) {
                        mSaveView = new ButtonViewHolder(layoutInflater, parent,
                                LIST_ITEM_SAVE_BUTTON);
                    }

                    return mSaveView;

                case RECYCLER_VIEW_TYPE_FOOTER:
                // Any unrecognized view type, including the -1 that getItemViewType returns for an
                // unknown item, gets the footer holder.
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }

                    return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(ContactInfoViewHolder holder, int position) {

            // Binds through the fragment's field for this list item rather than through the holder
            // parameter. The two are the same object, because each type has one cached holder.
            int listItem = mListItems.get(position);
            switch(listItem) {

                case LIST_ITEM_EMAIL_HEADER:
                    mEmailHeaderView.bind(listItem);
                    break;

                case LIST_ITEM_EMAIL_PRIMARY:
                    mEmailPrimaryView.bind(listItem);
                    break;

                case LIST_ITEM_EMAIL_SECONDARY:
                    mEmailSecondaryView.bind(listItem);
                    break;

                case LIST_ITEM_PHONE_HEADER:
                    mPhoneHeaderView.bind(listItem);
                    break;

                case LIST_ITEM_PHONE:
                    mPhoneView.bind(listItem);
                    break;

                case LIST_ITEM_PHONE_TEXT_ME:
                    mPhoneTextMeView.bind(listItem);
                    break;

                case LIST_ITEM_PHONE_CALL_ME:
                    mPhoneCallMeView.bind(listItem);
                    break;

                case LIST_ITEM_PHONE2:
                    mPhoneView2.bind(listItem);
                    break;

                case LIST_ITEM_MAIL_HEADER:
                    mMailHeaderView.bind(listItem);
                    break;

                case LIST_ITEM_MAIL_NAME:
                    mMailNameView.bind(listItem);
                    break;

                case LIST_ITEM_MAIL_STREET:
                    mMailStreetView.bind(listItem);
                    break;

                case LIST_ITEM_MAIL_APARTMENT:
                    mMailApartmentView.bind(listItem);
                    break;

                case LIST_ITEM_MAIL_CITY:
                    mMailCityView.bind(listItem);
                    break;

                case LIST_ITEM_MAIL_STATE:
                    mMailStateView.bind(listItem);
                    break;

                case LIST_ITEM_MAIL_ZIP:
                    mMailZipView.bind(listItem);
                    break;

                case LIST_ITEM_SAVE_HEADER:
                    mSaveHeaderView.bind(listItem);
                    break;

                case LIST_ITEM_SAVE_BUTTON:
                    mSaveView.bind(listItem);
                    break;

                case LIST_ITEM_FOOTER:
                    mFooterView.bind(listItem);
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {

            // Maps each list item to its own view type, one to one.
            int mListItem = mListItems.get(position);

            switch(mListItem) {

                case LIST_ITEM_EMAIL_HEADER:
                    return RECYCLER_VIEW_TYPE_EMAIL_HEADER;

                case LIST_ITEM_EMAIL_PRIMARY:
                    return RECYCLER_VIEW_TYPE_EMAIL_PRIMARY;

                case LIST_ITEM_EMAIL_SECONDARY:
                    return RECYCLER_VIEW_TYPE_EMAIL_SECONDARY;

                case LIST_ITEM_PHONE_HEADER:
                    return RECYCLER_VIEW_TYPE_PHONE_HEADER;

                case LIST_ITEM_PHONE:
                    return RECYCLER_VIEW_TYPE_PHONE;

                case LIST_ITEM_PHONE_TEXT_ME:
                    return RECYCLER_VIEW_TYPE_PHONE_TEXT_ME;

                case LIST_ITEM_PHONE_CALL_ME:
                    return RECYCLER_VIEW_TYPE_PHONE_CALL_ME;

                case LIST_ITEM_PHONE2:
                    return RECYCLER_VIEW_TYPE_PHONE2;

                case LIST_ITEM_MAIL_HEADER:
                    return RECYCLER_VIEW_TYPE_MAIL_HEADER;

                case LIST_ITEM_MAIL_NAME:
                    return RECYCLER_VIEW_TYPE_MAIL_NAME;

                case LIST_ITEM_MAIL_STREET:
                    return RECYCLER_VIEW_TYPE_MAIL_STREET;

                case LIST_ITEM_MAIL_APARTMENT:
                    return RECYCLER_VIEW_TYPE_MAIL_APARTMENT;

                case LIST_ITEM_MAIL_CITY:
                    return RECYCLER_VIEW_TYPE_MAIL_CITY;

                case LIST_ITEM_MAIL_STATE:
                    return RECYCLER_VIEW_TYPE_MAIL_STATE;

                case LIST_ITEM_MAIL_ZIP:
                    return RECYCLER_VIEW_TYPE_MAIL_ZIP;

                case LIST_ITEM_SAVE_HEADER:
                    return RECYCLER_VIEW_TYPE_SAVE_HEADER;

                case LIST_ITEM_SAVE_BUTTON:
                    return RECYCLER_VIEW_TYPE_SAVE_BUTTON;

                case LIST_ITEM_FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;

                default:
                    // An unknown list item falls through to the footer in onCreateViewHolder.
                    return -1;
            }
        }
    }

    /**
     * Base holder that inflates its layout without attaching it to the parent and registers itself
     * as the row's click listener. Its onClick does nothing, and subclasses mark their rows
     * non-clickable.
     */
    private abstract class ContactInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ContactInfoViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {

            // Attachment is left to RecyclerView, so the inflated view uses parent only for its
            // layout parameters.
            super(inflater.inflate(layoutId, parent, false));

            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {
            // Stores the list item on the row view as its tag. The private bind methods in the
            // subclasses forward here.
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Section header whose title is chosen once from the list item. The save section's header is
     * blank, so it only adds spacing above the button.
     */
    private class HeaderViewHolder extends ContactInfoViewHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            switch (listItem) {

                case LIST_ITEM_EMAIL_HEADER:
                    mTitleTextView.setText("Email");
                    break;

                case LIST_ITEM_PHONE_HEADER:
                    mTitleTextView.setText("Phone");
                    break;

                case LIST_ITEM_MAIL_HEADER:
                    mTitleTextView.setText("Mail");
                    break;

                case LIST_ITEM_SAVE_HEADER:
                    mTitleTextView.setText("");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Title and text-field row, configured once in its constructor by list item: label, hint,
     * input type, length limit, initial text from mContactInfo and a watcher that writes edits
     * back into it. The initial text is read at construction, so the holder shows loaded values
     * because updateAdapter runs after the data arrives.
     */
    private class TitleTextInputViewHolder extends ContactInfoViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private BaseEditText mEditText;
        /**
         * Set for the email rows; these mark the rows whose touch listener may block editing.
         */
        private boolean mPrimaryEmailEditText;
        private boolean mSecondaryEmailEditText;
        /**
         * Set by updateEditText. The next afterTextChanged consumes it instead of hiding the
         * callout.
         */
        private boolean mForceChangeText;

        BaseEditText getEditText() {
            return mEditText;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_title_edit_text);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mEditText = (BaseEditText) itemView.findViewById(R.id.edit_text);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mEditText.setClickable(true);

            // Any touch on the field hides the callout. On ACTION_DOWN in an email row, if User's
            // stored email for that row is non-empty and its verify value is not 1, a dialog
            // appears and the touch is consumed so the field does not take it. For example, a
            // stored primary with verify 0 blocks editing the primary field. All other touches
            // return false and are handled normally.
            mEditText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    boolean consumed = false;

                    mCalloutError.hide();

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        String invalidMessage = null;

                        if (mPrimaryEmailEditText) {
                            if (User.get(getActivity()).getPrimaryEmail() != null &&
                                    User.get(getActivity()).getPrimaryEmail().length() > 0 &&
                                    User.get(getActivity()).getPrimaryEmailVerify() != 1) {

                                invalidMessage = User.get(getActivity()).getPrimaryEmail();
                            }
                        }

                        else if (mSecondaryEmailEditText) {
                            if (User.get(getActivity()).getSecondaryEmail() != null &&
                                    User.get(getActivity()).getSecondaryEmail().length() > 0 &&
                                    User.get(getActivity()).getSecondaryEmailVerify() != 1) {

                                invalidMessage = User.get(getActivity()).getSecondaryEmail();
                            }
                        }

                        if (invalidMessage != null) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Email Verification");
                            builder.setMessage("You cannot change your " + invalidMessage +
                                    " email because it's used to verify your organization.\n\n" +
                                    "If you want to change this email, you'll need to first go to " +
                                    "your profile and change your organization.");

                            builder.setNegativeButton("Close", null);
                            builder.setPositiveButton("Go to Profile", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showProfileOrg();
                                }
                            });

                            builder.show();
                        }

                        // Consumed only when the blocking dialog was shown.
                        consumed = invalidMessage != null;
                    }

                    return consumed;
                }
            });

            switch(listItem) {

                case LIST_ITEM_EMAIL_PRIMARY:
                    mPrimaryEmailEditText = true;

                    mTextView.setText("Primary:");
                    mEditText.setHint("your email");
                    mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    mEditText.setMaxLength(253);
                    // Starts from mContactInfo, with an empty field when the value is null.
                    mEditText.setText(mContactInfo.getPrimaryEmail() != null ?
                            mContactInfo.getPrimaryEmail() : "");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable editable) {

                            // The raw text is stored, spaces included; checkToSave trims it before
                            // validating.
                            mContactInfo.setPrimaryEmail(editable.toString());

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    break;

                case LIST_ITEM_EMAIL_SECONDARY:
                    mSecondaryEmailEditText = true;

                    mTextView.setText("Second:");
                    mEditText.setHint("your other email");
                    mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    mEditText.setMaxLength(253);
                    mEditText.setText(mContactInfo.getSecondaryEmail() != null ?
                            mContactInfo.getSecondaryEmail() : "");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable editable) {

                            mContactInfo.setSecondaryEmail(editable.toString());

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    break;

                case LIST_ITEM_PHONE:
                    mTextView.setText("Phone 1:");
                    mEditText.setHint("e.g., mobile");
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Phone 1 shows the formatted stored number, or the formatted empty string
                    // when none is stored.
                    mEditText.setText(Format.get().phoneNumber(mContactInfo.getPhone() != null ? mContactInfo.getPhone() : ""));

                    mEditText.addTextChangedListener(new TextWatcher() {

                        // Guards against re-entry. setText inside this watcher fires
                        // afterTextChanged again, and that nested call only resets the flag
                        // instead of formatting a second time.
                        private boolean formattingPhoneNumber = false;

                        @Override
                        public void afterTextChanged(Editable editable) {


                            // The force flag is handled first, so a text change made by code keeps
                            // the callout even when a formatting pass follows.
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }

                            if (!formattingPhoneNumber) {

                                // Stores the raw text, then reduces it to its first 10 numbers and
                                // formats it. When the shown text differs from the formatted form,
                                // the field is rewritten with the caret at the end, and the model
                                // keeps the stripped form. For example, typing an 11th digit drops
                                // it, because only the first 10 are kept.
                                mContactInfo.setPhone(editable.toString());

                                String originalPhone = Format.get().numbersFromString(mContactInfo.getPhone());
                                String phoneNumber = originalPhone.length() > 10 ? originalPhone.substring(0, 10) : originalPhone;
                                phoneNumber = Format.get().phoneNumber(phoneNumber);

                                if (!mContactInfo.getPhone().equals(phoneNumber)) {
                                    formattingPhoneNumber = true;

                                    mEditText.setText(phoneNumber);
                                    mEditText.setSelection(phoneNumber.length());
                                    mContactInfo.setPhone(Format.get().numbersFromString(phoneNumber));
                                }
                            } else {
                                formattingPhoneNumber = false;
                            }

                            // Validates what the field now shows. Whenever phone 1 stops being a
                            // valid number, for example after one digit is deleted, text-me and
                            // call-me are switched off in both the model and the switches.
                            String phoneNumber = Format.get().numbersFromString(mEditText.getText().toString());
                            if (!FormCheck.validPhoneNumber(phoneNumber)) {
                                mContactInfo.setPhoneText(false);
                                mContactInfo.setPhoneCall(false);

                                if (mPhoneTextMeView != null) {
                                    mPhoneTextMeView.getSwitch().setChecked(false);
                                }

                                if (mPhoneCallMeView != null) {
                                    mPhoneCallMeView.getSwitch().setChecked(false);
                                }
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    break;

                case LIST_ITEM_PHONE2:
                    mTextView.setText("Phone 2:");
                    mEditText.setHint("e.g., work");
                    mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Phone 2 starts empty when nothing is stored, otherwise formatted.
                    mEditText.setText(mContactInfo.getPhone2() != null ? Format.get().phoneNumber(mContactInfo.getPhone2()) : "");

                    // Same 10-digit formatting as phone 1, but phone 2 has no switches to turn
                    // off.
                    mEditText.addTextChangedListener(new TextWatcher() {

                        private boolean formattingPhoneNumber = false;

                        @Override
                        public void afterTextChanged(Editable editable) {

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }

                            if (!formattingPhoneNumber) {

                                mContactInfo.setPhone2(editable.toString());

                                String originalPhone = Format.get().numbersFromString(mContactInfo.getPhone2());
                                String phoneNumber = originalPhone.length() > 10 ? originalPhone.substring(0, 10) : originalPhone;
                                phoneNumber = Format.get().phoneNumber(phoneNumber);

                                if (!mContactInfo.getPhone2().equals(phoneNumber)) {
                                    formattingPhoneNumber = true;

                                    mEditText.setText(phoneNumber);
                                    mEditText.setSelection(phoneNumber.length());
                                    mContactInfo.setPhone2(Format.get().numbersFromString(phoneNumber));
                                }
                            } else {
                                formattingPhoneNumber = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    // Phone 2 is the last field in the phone section. Done closes the keyboard and
                    // takes focus off the form.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if(actionId == EditorInfo.IME_ACTION_DONE){
                                closeKeyboard();
                                clearFormFocus();
                            }

                            // Returns true for every action, so the IME action is always consumed.
                            return true;
                        }
                    });

                    break;

                case LIST_ITEM_MAIL_NAME:
                    mTextView.setText("Name:");
                    mEditText.setHint("your name");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // Name, street, apartment and city are each capped at 64 characters. Trimming
                    // happens later, in checkToSave.
                    mEditText.setMaxLength(64);
                    mEditText.setText(mContactInfo.getMailingName() != null ? mContactInfo.getMailingName() : "");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable editable) {

                            mContactInfo.setMailingName(editable.toString());

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    break;

                case LIST_ITEM_MAIL_STREET:
                    mTextView.setText("Street:");
                    mEditText.setHint("your street");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);
                    mEditText.setText(mContactInfo.getMailingAddress().getAddress1() != null ?
                            mContactInfo.getMailingAddress().getAddress1() : "");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable editable) {

                            mContactInfo.getMailingAddress().setAddress1(editable.toString());

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    break;

                case LIST_ITEM_MAIL_APARTMENT:
                    mTextView.setText("Apt/Unit:");
                    mEditText.setHint("your apartment/unit");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);
                    mEditText.setText(mContactInfo.getMailingAddress().getAddress2() != null ?
                            mContactInfo.getMailingAddress().getAddress2() : "");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable editable) {

                            mContactInfo.getMailingAddress().setAddress2(editable.toString());

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    break;

                case LIST_ITEM_MAIL_CITY:
                    mTextView.setText("City:");
                    mEditText.setHint("your city");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(64);
                    mEditText.setText(mContactInfo.getMailingAddress().getCity() != null ?
                            mContactInfo.getMailingAddress().getCity() : "");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable editable) {

                            mContactInfo.getMailingAddress().setCity(editable.toString());

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    // City is followed by the state spinner, so Done ends text entry here instead
                    // of moving to a next field.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if(actionId == EditorInfo.IME_ACTION_DONE){
                                closeKeyboard();
                                clearFormFocus();
                            }

                            return true;
                        }
                    });

                    break;

                case LIST_ITEM_MAIL_ZIP:
                    mTextView.setText("Zip:");
                    mEditText.setHint("your zip");
                    mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The zip accepts at most 5 characters from a number keypad.
                    // FormCheck.validZip makes the final decision.
                    mEditText.setMaxLength(5);
                    mEditText.setText(mContactInfo.getMailingAddress().getZip() != null ? mContactInfo.getMailingAddress().getZip() : "");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void afterTextChanged(Editable editable) {

                            mContactInfo.getMailingAddress().setZip(editable.toString());

                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            } else {
                                mForceChangeText = false;
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                    });

                    break;

                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        // text set by code keeps the current callout visible
        void updateEditText(String string) {
            // The flag must be set before setText, because setText runs afterTextChanged
            // synchronously and that call clears the flag.
            mForceChangeText = true;
            mEditText.setText(string);
        }

        void focusOnEditText() {
            // Requests focus and opens the keyboard only when the field is not already focused, so
            // repeated error displays do not reopen the keyboard.
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Title and spinner row used for the state. It is set up the same way as the text rows, from
     * mContactInfo, once at construction.
     */
    private class TitleSpinnerViewHolder extends ContactInfoViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private BaseSpinner mSpinner;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_title_spinner);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mSpinner = (BaseSpinner) itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mSpinner.setClickable(true);

            mSpinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch opens the spinner and hides any callout. Returning false lets the
                    // spinner's normal touch handling continue as well.
                    mSpinner.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });

            switch(listItem) {

                case LIST_ITEM_MAIL_STATE:
                    mTextView.setText("State:");

                    StateSpinnerAdapter stateAdapter = new StateSpinnerAdapter();

                    mSpinner.setAdapter(stateAdapter);

                    if (mContactInfo.getMailingAddress().getState() != null) {
                        // The adapter puts the "select" placeholder at position 0, so state index
                        // i is shown at i + 1. For example, positionForState returning 4 selects
                        // spinner row 5. A state not found, a negative index, leaves the
                        // placeholder showing.
                        int statePosition = States.get().positionForState(mContactInfo.getMailingAddress().getState());

                        if (statePosition >= 0) {
                            stateAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(statePosition + 1);
                        }
                    }

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The address state is written only when mSpinner.userMadeSelection()
                            // is true; the item's display text becomes the stored state.
                            if (mSpinner.userMadeSelection()) {

                                mContactInfo.getMailingAddress().setState(mSpinner.getSelectedItem().toString());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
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
     * Switch row shared by text-me and call-me, with an info icon tinted light gray that opens an
     * explanation dialog. Each switch mirrors its state into mContactInfo and refuses to stay on
     * without a valid phone 1.
     */
    private class PhoneTextCallViewHolder extends ContactInfoViewHolder {

        private ConstraintLayout mConstraintLayout;
        private Switch mSwitch;
        private TextView mDescriptionTextView;
        private ImageView mInfoImageView;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public Switch getSwitch() {
            return mSwitch;
        }

        public TextView getDescriptionTextView() {
            return mDescriptionTextView;
        }

        private PhoneTextCallViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_contact_phone);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mSwitch = (Switch) itemView.findViewById(R.id.text_switch);
            mDescriptionTextView = (TextView) itemView.findViewById(R.id.text_textview);
            mInfoImageView = (ImageView) itemView.findViewById(R.id.text_info_imageview);

            mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(),
                    R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

            itemView.setClickable(false);
            mSwitch.setClickable(true);
            mDescriptionTextView.setClickable(false);
            mInfoImageView.setClickable(true);

            switch(listItem) {

                case LIST_ITEM_PHONE_TEXT_ME:
                    mDescriptionTextView.setText("Text me");

                    // Starts from the stored text preference. setChecked runs before the listener
                    // is attached, so it does not trigger the phone check.
                    mSwitch.setChecked(mContactInfo.isPhoneText());

                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                            mContactInfo.setPhoneText(mSwitch.isChecked());

                            if (mSwitch.isChecked()) {

                                // Reads phone 1 from the phone row's field, not from the model, so
                                // it uses whatever is currently typed.
                                String phoneNumber = Format.get().numbersFromString(mPhoneView.getEditText().getText().toString());
                                if (!FormCheck.validPhoneNumber(phoneNumber)) {
                                    if (mTextMeNeedsPhoneDialog == null && getActivity() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Text Me");
                                        builder.setMessage("Please enter a valid phone number and then you can enable texting.");
                                        builder.setPositiveButton(android.R.string.ok, null);

                                        mTextMeNeedsPhoneDialog = builder.create();
                                    }

                                    // Turning the switch back off re-enters this listener, which
                                    // only writes false again.
                                    mSwitch.setChecked(false);
                                    mContactInfo.setPhoneText(false);

                                    mTextMeNeedsPhoneDialog.show();
                                }
                            }
                        }
                    });

                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mExplainTextMeDialog == null && getActivity() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Text Messaging");
                                // The app name comes from Branding. The dialog is built once, so
                                // the name is read only the first time.
                                builder.setMessage("Select this option and we'll send you a text when you receive new messages in your " +
                                        Branding.get(getActivity()).getAppName() + " account.\n\nThis will not share your phone number with anyone.");
                                builder.setPositiveButton(android.R.string.ok, null);

                                mExplainTextMeDialog = builder.create();
                            }

                            mExplainTextMeDialog.show();
                        }
                    });

                    break;

                case LIST_ITEM_PHONE_CALL_ME:
                    mSwitch.setChecked(mContactInfo.isPhoneCall());

                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                            // Turning call-me on with a valid phone asks whether members may only
                            // call or may also email, and the answer sets phoneOnly. Closing that
                            // dialog without choosing leaves phoneOnly unchanged. Turning the
                            // switch off only refreshes the label.
                            mContactInfo.setPhoneCall(mSwitch.isChecked());

                            if (mSwitch.isChecked()) {

                                String phoneNumber = Format.get().numbersFromString(mPhoneView.getEditText().getText().toString());
                                if (!FormCheck.validPhoneNumber(phoneNumber)) {
                                    if (mCallMeNeedsPhoneDialog == null && getActivity() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Call Me");
                                        builder.setMessage("Please enter a valid phone number and then you can enable calling.");
                                        builder.setPositiveButton(android.R.string.ok, null);

                                        mCallMeNeedsPhoneDialog = builder.create();
                                    }

                                    // Same revert as text-me: the switch and the model both go
                                    // back to false before the explanation dialog appears.
                                    mSwitch.setChecked(false);
                                    mContactInfo.setPhoneCall(false);

                                    mCallMeNeedsPhoneDialog.show();
                                }

                                else {
                                    if (mCallOnlyDialog == null && getActivity() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Call Me");
                                        builder.setMessage("Do you want members to only call you, or do you also want to receive emails from members?");
                                        builder.setNegativeButton("Call Only", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mContactInfo.setPhoneOnly(true);
                                                // The label shows the phoneOnly choice straight
                                                // away.
                                                updateCallMeLabel();
                                            }
                                        });
                                        builder.setPositiveButton("Call or Email", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mContactInfo.setPhoneOnly(false);
                                                updateCallMeLabel();
                                            }
                                        });

                                        mCallOnlyDialog = builder.create();
                                    }

                                    mCallOnlyDialog.show();
                                }
                            }

                            else {
                                updateCallMeLabel();
                            }
                        }
                    });

                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mExplainCallMeDialog == null && getActivity() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Calling");
                                builder.setMessage("Select this option to let members call you directly about traveling together.\n\n" +
                                        "This will share your phone number and is not required.");
                                builder.setPositiveButton(android.R.string.ok, null);

                                mExplainCallMeDialog = builder.create();
                            }

                            mExplainCallMeDialog.show();
                        }
                    });

                    // Sets the label once at construction, from the stored state.
                    displayCallMeLabel();

                    break;
            }
        }

        private void displayCallMeLabel() {

            String label;

            // The detailed label needs both a non-empty phone 1 field and the switch on, and
            // phoneOnly picks the wording. For example, a phone typed, the switch on and phoneOnly
            // true give "Call me (no emails)". Any other combination shows plain "Call me".
            if (mPhoneView != null &&
                    mPhoneView.getEditText() != null &&
                    mPhoneView.getEditText().getText() != null &&
                    mPhoneView.getEditText().getText().toString().length() > 0 &&
                    mSwitch.isChecked()) {

                if (mContactInfo.isPhoneOnly()) {
                    label = "Call me (no emails)";
                } else {
                    label = "Call me or email me";
                }
            }

            else {
                label = "Call me";
            }

            mDescriptionTextView.setText(label);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Non-clickable footer row at the end of the list.
     */
    private class FooterViewHolder extends ContactInfoViewHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {

            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * State list with a "select" placeholder in front. The -1 passed to BaseSpinnerAdapter is used
     * as given.
     */
    private class StateSpinnerAdapter extends BaseSpinnerAdapter {

        private StateSpinnerAdapter() {
            super(getActivity(), "select", -1);
        }

        @Override
        public int getCount() {

            // one extra row for the "select" placeholder
            return States.get().getStates().size() + 1;
        }

        /**
         * Uses BaseSpinnerAdapter's item when it returns one. Otherwise position 0 is the
         * placeholder text and position p is state p - 1. For example, position 1 gives the first
         * state, and positions past the list give null.
         */
        @Override
        public Object getItem(int position) {

            Object object = super.getItem(position);

            if (object != null) {
                return object;
            }

            else if (position == 0) {
                return getNoSelectionText();
            }

            else {
                int count = States.get().getStates().size();

                if (position - 1 < count) {
                    return States.get().getStates().get(position - 1);
                }

                else {
                    return null;
                }
            }
        }
    }

    /**
     * Row holding the Save button, which runs the same checkToSave as the Save menu item.
     */
    private class ButtonViewHolder extends ContactInfoViewHolder {

        private Button mButton;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_button);

            mButton = (Button) itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            mButton.setClickable(true);

            switch(listItem) {
                case LIST_ITEM_SAVE_BUTTON:

                    mButton.setText("Save");

                    if (getActivity() != null) {
                        // The secondary color is applied only while an activity exists to supply
                        // the resources.
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
                    }

                    mButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            checkToSave();
                        }
                    });

                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
}
