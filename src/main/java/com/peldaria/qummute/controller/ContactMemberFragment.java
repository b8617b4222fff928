/*
 * Shows a form for sending a message to another member, laid out as RecyclerView rows that are
 * chosen only after the signed-in user's info has been fetched. Each resume sets the title and
 * starts a fetch through User. The EventBus reply sets the phone flags, builds the row list, shows
 * or hides the Send menu item and attaches the adapter, waiting until any fragment animation has
 * ended. The adapter creates one holder per row type and keeps it in a fragment field, and the
 * error callouts and the email picker reach those holders directly. Send, from the menu or the
 * button row, first checks the reply-to email and the message text, scrolling to the failing row
 * to point a callout at it. Otherwise it calls sendMessageToMember and reports the outcome, which
 * arrives as another EventBus message, in an alert.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaseException;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment owns all state for the form: the inner holder classes are non-static so they can
 * read and write its fields, such as mMember, mEmail, mMessage, mCalloutError and the cached
 * holders.
 */
public class ContactMemberFragment extends BaseFragment {

    /**
     * Tags stored on the shared callout so that a repeat of the error already showing is not
     * redrawn; the two values only need to differ from each other.
     */
    private static final int ERROR_MESSAGE_BLANK = 21;
    private static final int ERROR_EMAIL_INVALID = 20;

    /**
     * View types returned by getItemViewType. Each LIST_ITEM value maps to exactly one of these,
     * and any unrecognised list item falls through to the footer type.
     */
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 12;
    private static final int RECYCLER_VIEW_TYPE_SEND = 11;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SEND = 10;
    private static final int RECYCLER_VIEW_TYPE_MESSAGE = 9;
    private static final int RECYCLER_VIEW_TYPE_HEADER_MESSAGE = 8;
    private static final int RECYCLER_VIEW_TYPE_EMAIL = 7;

    /**
     * Row identifiers kept in mListItems. Their order in that list is the order on screen, and in
     * both layouts built by updateSectionsAndTitle each identifier appears at most once, which the
     * one-holder-per-type caching in the adapter depends on.
     */
    private static final int LIST_ITEM_FOOTER = 6;
    private static final int LIST_ITEM_SEND = 5;
    private static final int LIST_ITEM_HEADER_SEND = 4;
    private static final int LIST_ITEM_MESSAGE = 3;
    private static final int LIST_ITEM_HEADER_MESSAGE = 2;
    private static final int LIST_ITEM_EMAIL = 1;

    /**
     * Item id of the Send action that onPrepareOptionsMenu adds in code; onOptionsItemSelected
     * matches on it.
     */
    private static final int MENU_ITEM_SEND = 567;

    /**
     * Bundle key under which newInstance stores the Member and onCreate reads it back.
     */
    private static final String ARGUMENT_MEMBER = "member";

    public static final String TAG = "QM_ContactMemberFrag";
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Created at most once per view by updateAdapter. Null means no adapter is attached yet, and
     * onDestroyView resets it so a recreated view gets a fresh adapter.
     */
    private ContactAdapter mAdapter;
    private BottomSheetDialog mEmailOptionsDialog;
    private AlertDialog mEmailExplanationDialog;
    /**
     * Loading or sending overlay. It is shown while a fetch or send is in flight and hidden by the
     * success and failure subscribers for that call, as well as in onPause.
     */
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * One callout view is reused for both validation errors; its callout tag records which error
     * it is currently showing.
     */
    private CalloutView mCalloutError;
    /**
     * Member being contacted, taken from the fragment arguments; it supplies the title, the header
     * text, the phone flags and the recipient id for sending.
     */
    private Member mMember;
    private RecyclerView mRecyclerView;
    /**
     * Nothing is shown in this view here. It serves only as a focus target, so clearFormFocus can
     * pull focus off the message field.
     */
    private TextView mEmptyListTextView;
    /**
     * Cached email row holder. It is created once by onCreateViewHolder and read by
     * showEmailInvalidError for its ConstraintLayout.
     */
    private TitleTextImageViewHolder mEmailView;
    /**
     * Assigned as a side effect of building the email row holder, so it stays null until that row
     * exists; updateEmailAddress checks for that before using it.
     */
    private BaseTextViewButton mEmailTextView;
    // !!!: Message
    private HeaderViewHolder mHeaderMessageView;
    /**
     * Cached message row holder; showMessageBlankError takes the edit text and layout from it to
     * focus the field and anchor the callout.
     */
    private TextAreaViewHolder mMessageView;
    // !!!: Send
    private HeaderTextViewHolder mHeaderSendView;
    /**
     * Cached Send button row holder, built only when the full form is shown.
     */
    private ButtonViewHolder mSendView;
    // !!!: Footer
    private FooterViewHolder mFooterView;
    // !!!: List
    private List<Integer> mListItems;

    /**
     * Created in onPrepareOptionsMenu; until then updateMenuItems leaves it alone.
     */
    private MenuItem mSendMenuItem;
    /**
     * Reply-to address sent with the message. It starts as the user's primary email when one
     * exists and is replaced when an option is picked in the email sheet.
     */
    private String mEmail;
    /**
     * Kept in step with the message field by its TextWatcher. It starts empty, so checkToSubmit
     * treats a form where nothing was typed as blank.
     */
    private String mMessage = "";
    /**
     * True between the start and end of the fragment's transition animation. While it is set,
     * updateAdapter only raises mRefreshAdapter, and onAnimationEnd attaches the adapter later.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    /**
     * Becomes true on the first successful user-info reply. Until then updateMenuItems does not
     * reveal Send and the row list stays empty.
     */
    private boolean mFetchedMemberInfo;
    /**
     * True when the member has a non-empty phone number. mPhoneOnly also requires isPhoneOnly, so
     * mPhoneOnly can only be true when this flag is.
     */
    private boolean mPhone;
    private boolean mPhoneOnly;

    // *****************************************************************************************************************
    // !!!: Lifecycle
    // *****************************************************************************************************************
    public ContactMemberFragment() {
        // Required empty public constructor
    }
    /**
     * Puts the member into the arguments as a Serializable, so the framework can hand the same
     * arguments to a recreated fragment; onCreate reads them back.
     */
    public static ContactMemberFragment newInstance(Member member) {
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_MEMBER, member);
        ContactMemberFragment fragment = new ContactMemberFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // mMember is assigned only when the arguments carry the member key.
        if (args != null && args.containsKey(ARGUMENT_MEMBER)) mMember = (Member) args.getSerializable(ARGUMENT_MEMBER);
        // This list object is later handed to the adapter itself, so it is refilled in place and
        // never replaced.
        mListItems = new ArrayList<>();
        // Default reply-to address: the primary email when the user has one; otherwise mEmail
        // stays null until one is picked.
        if (User.get(getActivity()).getPrimaryEmail() != null) mEmail = User.get(getActivity()).getPrimaryEmail();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the @Subscribe handlers below only
        // run while this fragment has a view.
        EventBus.getDefault().register(this);
        View baseView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(baseView);
        mRecyclerView = (RecyclerView) baseView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) baseView.findViewById(R.id.swipe_container);
        // Pull-to-refresh is disabled; the rows are rebuilt only through the info fetch started on
        // resume.
        swipeRefresh.setEnabled(false);
        mEmptyListTextView = (TextView) baseView.findViewById(R.id.empty_text_view);
        ProgressBar progressBar = (ProgressBar) baseView.findViewById(R.id.progress_bar);
        // The shared layout's progress bar is hidden because loading is shown through
        // mSystemActivityDialog instead.
        progressBar.setVisibility(View.INVISIBLE);
        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);
        // Needed for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        return baseView;
    }
    /**
     * A positive nextAnim is an animation resource to load; its listener tracks when the
     * transition runs so the adapter is not attached mid-animation. Zero falls back to the default
     * behaviour of the superclass.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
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
                    // Retries an adapter attach that updateAdapter deferred while the animation
                    // was running.
                    if (mRefreshAdapter) updateAdapter();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.single_option, menu);
    }
    /**
     * The shared menu's inflated items are all hidden, then Send is added disabled and invisible.
     * The closing updateMenuItems call reveals it if the info fetch has already finished, which
     * matters when the menu is prepared after the fetch reply.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hide optional menu items
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem currentMenuItem = menu.getItem(i);
                currentMenuItem.setVisible(false);
            }
        }
        // This item is added each time the menu is prepared; onResume invalidates the menu, which
        // makes that happen again.
        mSendMenuItem = menu.add(Menu.NONE, MENU_ITEM_SEND, Menu.NONE, "Send");
        mSendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mSendMenuItem.setTitle("Send");
        mSendMenuItem.setIcon(R.drawable.ic_action_send);
        mSendMenuItem.setEnabled(false);
        mSendMenuItem.setVisible(false);
        super.onPrepareOptionsMenu(menu);
        // Runs last so the default hidden state set above is overridden by the current fetch and
        // phone flags.
        updateMenuItems();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_ITEM_SEND:
                // Runs the same checks as the Send button row, so both entry points behave alike.
                checkToSubmit();
                handled = true;
                break;
            default:
                break;
        }
        // Returning false for any other id leaves that item to be handled elsewhere.
        return handled;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again so the Send item reflects the current flags.
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
        setTitle();
        // A fetch starts on every resume. Each reply rebuilds the row list, but updateAdapter
        // attaches an adapter only while mAdapter is null, so the first attach per view is the one
        // that takes effect.
        fetchUserInfo();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The error callout and the overlay are both hidden when the fragment leaves the
        // foreground.
        mCalloutError.hide();
        mSystemActivityDialog.hide();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These holders belong to the destroyed view. Clearing them makes onCreateViewHolder build
        // new ones for the next view, and clearing mAdapter lets updateAdapter attach a new
        // adapter.
        mEmailView = null;
        mHeaderMessageView = null;
        mHeaderSendView = null;
        mMessageView = null;
        mSendView = null;
        mFooterView = null;
        mAdapter = null;
        // Dismissed rather than just hidden because the view that needed it is gone; the EventBus
        // registration from onCreateView is released on the next line.
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    // *****************************************************************************************************************
    // !!!: Web Service Calls
    // *****************************************************************************************************************
    private void fetchUserInfo() {
        mSystemActivityDialog.showLoading(false);
        // The result is not returned here; it arrives on the main thread as either
        // GotUserInfoMessage or FailedToGetUserInfoMessage.
        User.get(getActivity()).fetchInfo(getActivity());
    }
    // *****************************************************************************************************************
    // !!!: Subscribers
    // *****************************************************************************************************************
    // !!!: User fetch info
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserInfoMessage(User.GotUserInfoMessage message) {
        // The order matters: the flags are set first because updateMenuItems and
        // updateSectionsAndTitle read them, and the rows must be built before updateUI because
        // updateAdapter ignores an empty list.
        mFetchedMemberInfo = true;
        // For example, a member with phone "" gets mPhone false and therefore mPhoneOnly false, so
        // the full email and message form is built.
        mPhone = mMember != null && mMember.getPhone() != null && mMember.getPhone().length() > 0;
        mPhoneOnly = mPhone && mMember != null && mMember.isPhoneOnly();
        mSystemActivityDialog.hide();
        updateMenuItems();
        updateSectionsAndTitle();
        updateUI();
    }
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserInfoMessage(User.FailedToGetUserInfoMessage message) {
        // On failure only the overlay goes away. mFetchedMemberInfo stays false, so the rows stay
        // empty and Send stays hidden until a later resume brings a successful reply.
        mSystemActivityDialog.hide();
    }

    // *****************************************************************************************************************
    // !!!: ClickableSpans
    // *****************************************************************************************************************
    private BaseClickableSpan callMemberClickableSpan(final String phoneNumber) {
        // Tapping the span opens the dialer through ACTION_DIAL with the given number in a tel:
        // URI. HeaderTextViewHolder passes an already URI-encoded string.
        BaseClickableSpan clickableSpan = new BaseClickableSpan() {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        };
        return clickableSpan;
    }
    // *****************************************************************************************************************
    // !!!: Menu Items
    // *****************************************************************************************************************
    private void updateMenuItems() {
        // Acts only once both the menu item exists and the info has been fetched. Because it is
        // called from onPrepareOptionsMenu and from the info reply, whichever of the two happens
        // last applies the state. mPhoneOnly already implies mPhone, so the test depends on
        // mPhoneOnly alone.
        if (mFetchedMemberInfo && mSendMenuItem != null) {
            if (mPhone && mPhoneOnly) {
                mSendMenuItem.setEnabled(false);
                mSendMenuItem.setVisible(false);
            }
            else {
                mSendMenuItem.setEnabled(true);
                mSendMenuItem.setVisible(true);
            }
        }
    }
    // *****************************************************************************************************************
    // !!!: Sections And Titles
    // *****************************************************************************************************************
    private void updateSectionsAndTitle() {
        // Build the list items
        List<Integer> listItems = new ArrayList<>();
        // Phone-only members get just the send header, whose text holds the call link, and the
        // footer. Everyone else gets the email, message header, message, send header, Send button
        // and footer rows, in that order.
        if (mPhone && mPhoneOnly) {
            listItems.add(LIST_ITEM_HEADER_SEND);
            listItems.add(LIST_ITEM_FOOTER);
        }
        else {
            listItems.add(LIST_ITEM_EMAIL);
            listItems.add(LIST_ITEM_HEADER_MESSAGE);
            listItems.add(LIST_ITEM_MESSAGE);
            listItems.add(LIST_ITEM_HEADER_SEND);
            listItems.add(LIST_ITEM_SEND);
            listItems.add(LIST_ITEM_FOOTER);
        }
        // Cleared and refilled in place, because the adapter holds this same list object.
        mListItems.clear();
        mListItems.addAll(listItems);
    }
    // *****************************************************************************************************************
    // !!!: Title
    // *****************************************************************************************************************
    private void setTitle() {
        // A member preference of 1 or -1 each puts its own icon before the username; any other
        // value shows the username alone.
        if (getActivity() == null) return;
        Drawable drawable = null;
        if (mMember.getMemberPreference() == 1) {
            drawable = getResources().getDrawable(R.drawable.ic_list_buddy);
        }
        else if (mMember.getMemberPreference() == -1) {
            drawable = getResources().getDrawable(R.drawable.ic_list_do_not_contact);
        }
        if (drawable == null) {
            getActivity().setTitle(mMember.getUsername());
        }
        else {
            // Five leading spaces: the ImageSpan covers characters 0 to 3, so the icon replaces
            // three of them and the remaining two separate it from the name. For example, for
            // "abc" the text is 8 characters long and the name starts at index 5.
            String text = "     " + mMember.getUsername();
            SpannableString ss = new SpannableString(text);
            // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
            // size first.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            ss.setSpan(span, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            getActivity().setTitle(ss);
        }
    }
    // *****************************************************************************************************************
    // !!!: Update the View
    // *****************************************************************************************************************
    public void updateUI() {
        // At present the only refresh step is attaching the adapter.
        updateAdapter();
    }
    private void updateAdapter() {
        // Needs the fragment to be attached, no adapter yet, and at least one row. Once an adapter
        // exists this does nothing, so a later rebuild of mListItems is not announced to the
        // RecyclerView from here.
        if (isAdded() && mAdapter == null && mListItems != null && mListItems.size() > 0) {
            if (!mFragmentAnimating) {
                mAdapter = new ContactAdapter(mListItems);
                mRecyclerView.setAdapter(mAdapter);
            }
            else {
                // Deferred: onAnimationEnd checks this flag and calls back in.
                mRefreshAdapter = true;
            }
        }
    }
    // *****************************************************************************************************************
    // !!!: Keyboard
    // *****************************************************************************************************************
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        // A dismissed keyboard also clears focus from the form fields.
        clearFormFocus();
    }
    private void clearFormFocus() {
        // Moves focus onto the empty-list view, which takes it away from the message field.
        mEmptyListTextView.requestFocus();
    }
    // *****************************************************************************************************************
    // !!!: Show Dialogs
    // *****************************************************************************************************************
    private void showEmailExplanationDialog() {
        // The dialog is built on first use and then reused. Its Change button opens the email
        // sheet when the user has more than one email and otherwise goes straight to the contact
        // info screen; OK just closes it.
        if (getActivity() != null) {
            if (mEmailExplanationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDCEB  Reply-to Email");
                builder.setMessage("This is the email address we'll share with the other member so they can reply to you.");
                builder.setNegativeButton("Change", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int emailCount = User.get(getActivity()).getEmails().size();
                        if (emailCount > 1) {
                            showEmailChoicesDialog();
                        }
                        else {
                            showContactInfo();
                        }
                    }
                });
                builder.setPositiveButton(android.R.string.ok, null);
                mEmailExplanationDialog = builder.create();
            }
            mEmailExplanationDialog.show();
        }
    }
    private void showEmailChoicesDialog() {
        // The sheet is built on first use and reused, so it lists the primary and secondary emails
        // as they were at that moment. Each of the first two rows carries its address as the view
        // tag, which its click handler copies into mEmail; the third row opens contact info.
        if (mEmailOptionsDialog == null) {
            View bottomSheetView = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
            final LinearLayout option1Layout = (LinearLayout) bottomSheetView.findViewById(R.id.option1_layout);
            LinearLayout option2Layout = (LinearLayout) bottomSheetView.findViewById(R.id.option2_layout);
            LinearLayout option3Layout = (LinearLayout) bottomSheetView.findViewById(R.id.option3_layout);
            option1Layout.setTag(User.get(getActivity()).getPrimaryEmail());
            option1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmail = (String) v.getTag();
                    mEmailOptionsDialog.dismiss();
                    // Refreshes the email row so it shows the address just picked.
                    updateEmailAddress();
                }
            });
            option2Layout.setTag(User.get(getActivity()).getSecondaryEmail());
            option2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmailOptionsDialog.dismiss();
                    mEmail = (String) v.getTag();
                    updateEmailAddress();
                }
            });
            option3Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmailOptionsDialog.dismiss();
                    showContactInfo();
                }
            });
            TextView headerTextView = (TextView) bottomSheetView.findViewById(R.id.header_textview);
            TextView option1TextView = (TextView) bottomSheetView.findViewById(R.id.option1_textview);
            TextView option2TextView = (TextView) bottomSheetView.findViewById(R.id.option2_textview);
            TextView option3TextView = (TextView) bottomSheetView.findViewById(R.id.option3_textview);
            ImageView option1ImageView = (ImageView) bottomSheetView.findViewById(R.id.option1_imageview);
            ImageView option2ImageView = (ImageView) bottomSheetView.findViewById(R.id.option2_imageview);
            ImageView option3ImageView = (ImageView) bottomSheetView.findViewById(R.id.option3_imageview);
            headerTextView.setText("Select email");
            option1TextView.setText(User.get(getActivity()).getPrimaryEmail());
            option2TextView.setText(User.get(getActivity()).getSecondaryEmail());
            option3TextView.setText("Edit emails");
            // Both email icons are tinted black, and the third row's image is cleared with
            // resource id 0.
            int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
            option1ImageView.setImageResource(R.drawable.ic_list_emails);
            option1ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            option2ImageView.setImageResource(R.drawable.ic_list_emails);
            option2ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            option3ImageView.setImageResource(0);
            // The sheet is only built while the fragment has an activity to host it.
            if (getActivity() != null) {
                mEmailOptionsDialog = new BottomSheetDialog(getActivity());
                mEmailOptionsDialog.setContentView(bottomSheetView);
            }
        }
        mEmailOptionsDialog.show();
    }
    private void updateEmailAddress() {
        // Shows mEmail in the email row, or a prompt when mEmail is null or empty. It does nothing
        // while the email row has not been built.
        if (mEmailTextView != null && mEmail != null && mEmail.length() > 0) {
            mEmailTextView.setText(mEmail);
        }
        else if (mEmailTextView != null) {
            mEmailTextView.setText("enter your email");
        }
    }
    private void showContactInfo() {
        // Clears the back stack before switching the bottom navigation to a MeFragment. The cast
        // expects the host activity to be a BottomNavActivity, and a null activity skips the
        // switch. Of the many boolean arguments, only the first is true.
        BottomNavActivity bNavActivity = (BottomNavActivity) getActivity();
        clearBackStack();
        MeFragment meFragment = MeFragment.newInstance(null,null,null,
                true,false,false,false,
                false,false,false,false,
                false,false,false,false,
                false,false,false,false,
                false,false,false,false,
                false,false,false,false,
                false,false,false,false,
                false,false,false,false,false);
        if (bNavActivity != null) bNavActivity.changeBottomNavFragment(meFragment);
    }
    // *****************************************************************************************************************
    // !!!: Check to Submit
    // *****************************************************************************************************************
    private void checkToSubmit() {
        boolean emailIsValid = false;
        if (mEmail != null && mEmail.length() > 0 && User.get(getActivity()).getEmails().size() > 0) {
            for (String email : User.get(getActivity()).getEmails()) {
                if (mEmail.equalsIgnoreCase(email)) {
                    emailIsValid = true;
                    break;
                }
            }
        }
        if (!emailIsValid) {
            // If the row is completely on screen, the callout shows at once. Otherwise a one-shot
            // scroll listener waits until scrolling is idle with the row fully visible, removes
            // itself and then shows the callout, which is anchored to views inside that row.
            final int errorPosition = positionForListItem(LIST_ITEM_EMAIL);
            if (positionCompletelyVisible(errorPosition)) {
                showEmailInvalidError();
            }
            else {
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
        }
        else if (mMessage == null || mMessage.length() == 0) {
            // Same scroll-then-show pattern as the email error, aimed at the message row.
            final int errorPosition = positionForListItem(LIST_ITEM_MESSAGE);
            if (positionCompletelyVisible(errorPosition)) {
                showMessageBlankError();
            }
            else {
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
        }
        else {
            // The outcome is not returned here; it arrives as SentMemberMessageDoneMessage or
            // FailedToSendMemberMessageMessage.
            mSystemActivityDialog.showSending(true);
            User.get(getActivity()).sendMessageToMember(getActivity(), mMessage,
                    mEmail, mMember.getMemberId());
        }
    }
    // *****************************************************************************************************************
    // !!!: User sendMessageToMember
    // *****************************************************************************************************************
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSentMemberMessageDoneMessage(User.SentMemberMessageDoneMessage message) {
        // The overlay is hidden first, even when the fragment is no longer attached and no alert
        // can be shown.
        mSystemActivityDialog.hide();
        if (getActivity() == null) return;
        // Set up the message
        long memberLastRecentDate = new Date().getTime() - (mMember.getLastActiveDate() != null ? mMember.getLastActiveDate().getTime() : 0L);
        // Divided by 1000 to compare in seconds. For example, a member last active 5 days ago
        // gives 432000 seconds, under 8640000, so the short success text is used instead of the
        // note.
        String alertMessage = memberLastRecentDate/1000 > 8640000
                ? "Note that this member hasn't used " + Branding.get(getActivity()).getAppName() + " recently and may not respond.  Fingers crossed!"
                : "Way to go Poe!";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("\u2709\uFE0F  Message Sent");
        alertDialog.setMessage(alertMessage);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK closes this fragment once the message has been sent.
                dismissFragment();
            }
        });
        alertDialog.show();
    }
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToSendMemberMessageMessage(User.FailedToSendMemberMessageMessage message) {
        // Starts from a generic connectivity message and replaces it according to the error code
        // in User's stored send error. Codes other than 1 to 4, or no stored error, keep the
        // generic text.
        mSystemActivityDialog.hide();
        if (getActivity() == null) return;
        String alertMessage = "Sorry, we couldn't send your message. Please check your Internet connection and try again.";
        if (User.get(getActivity()).getErrorSendingMessage() != null) {
            BaseException error = User.get(getActivity()).getErrorSendingMessage();
            if (error.getErrorCode() == 1) {
                alertMessage = "Sorry, we couldn't send your message. Make sure there are no inappropriate words in your message.";
            }
            else if (error.getErrorCode() == 2) {
                alertMessage = "Sorry, we couldn't send your message because this member is not receiving messages at this time.";
            }
            else if (error.getErrorCode() == 3) {
                // For code 3, "limit" is read from the error's JSON, defaulting to 0. A positive
                // limit is put into the text; for example, limit 10 gives "...allowance of 10
                // messages every 24 hours.". Zero or a failed read falls back to the wording
                // without a number.
                int maxDailyMessageCount = 0;
                if (error.getJSONObject() != null) {
                    try {
                        maxDailyMessageCount = error.getJSONObject().optInt("limit",0);
                    }
                    catch (Exception ignored) {

                    }
                }
                if (maxDailyMessageCount > 0) {
                    alertMessage = "Sorry, we couldn't send your message because you've exceeded your daily allowance of "+String.valueOf(maxDailyMessageCount)+" messages every 24 hours.";
                }
                else {
                    alertMessage = "Sorry, we couldn't send your message because you've exceeded your daily allowance of messages in a 24 hour period.";
                }
            }
            else if (error.getErrorCode() == 4) {
                alertMessage = "Sorry, we couldn't send your message because we cannot detemine if you're a human or a robot.";
            }
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("\uD83D\uDE15  Oops");
        alertDialog.setMessage(alertMessage);
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.show();
    }
    // *****************************************************************************************************************
    // !!!: Error Callouts
    // *****************************************************************************************************************
    private void showEmailInvalidError() {
        // Skips redrawing when the callout is already up for this same error; the condition is
        // equivalent to "not visible, or showing a different error".
        if (!mCalloutError.isVisible() || (mCalloutError.isVisible() && mCalloutError.getCalloutTag() != ERROR_EMAIL_INVALID)) {
            mCalloutError.setText("Invalid");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            // The notch points at x 0 and at a y that is the email text view's top margin plus 25
            // scaled units. The callout is then constrained against the email row's layout and
            // shown inside it, so the email row must already be built.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mEmailTextView.getLayoutParams();
            int calloutX = 0;
            int calloutY = params.topMargin + (int) Device.scaledDimension(25);
            mCalloutError.pointNotchTo(calloutX, calloutY);
            mCalloutError.setCalloutTag(ERROR_EMAIL_INVALID);
            mCalloutError.constrainView(null, ConstraintLayout.LayoutParams.START,
                    mEmailView.getConstraintLayout(), ConstraintLayout.LayoutParams.TOP,
                    mEmailTextView, ConstraintLayout.LayoutParams.START,
                    null, ConstraintLayout.LayoutParams.BOTTOM);
            mCalloutError.show(mEmailView.getConstraintLayout());
        }
    }
    private void showMessageBlankError() {
        // Focuses the message field first, which also raises the keyboard through focusOnEditText,
        // before placing the callout.
        BaseEditText editText = mMessageView.getEditText();
        if (!editText.hasFocus()) {
            mMessageView.focusOnEditText();
        }
        if (!mCalloutError.isVisible() || (mCalloutError.isVisible() && mCalloutError.getCalloutTag() != ERROR_MESSAGE_BLANK)) {
            mCalloutError.setText("Please enter\nyour message");
            mCalloutError.setTextAlignment(2);
            mCalloutError.setNotchPosition(10);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            // The notch points just inside the editor's top-left corner: margin plus padding plus
            // 10 scaled units on each axis.
            int calloutX = params.leftMargin + editText.getPaddingLeft() + (int) Device.scaledDimension(10);
            int calloutY = params.topMargin + editText.getPaddingTop() + (int) Device.scaledDimension(10);
            mCalloutError.pointNotchTo(calloutX, calloutY);
            mCalloutError.setCalloutTag(ERROR_MESSAGE_BLANK);
            ConstraintLayout constraintLayout = mMessageView.getConstraintLayout();
            mCalloutError.constrainView(constraintLayout, ConstraintLayout.LayoutParams.START,
                    constraintLayout, ConstraintLayout.LayoutParams.TOP,
                    null, ConstraintLayout.LayoutParams.RIGHT,
                    null, ConstraintLayout.LayoutParams.BOTTOM);
            mCalloutError.show(mMessageView.getConstraintLayout());
        }
    }
    // *****************************************************************************************************************
    // !!!: Recycler View Position
    // *****************************************************************************************************************
    private boolean positionCompletelyVisible(int position) {
        // Only completely visible rows count, so a partly cut-off row returns false. When no row
        // is fully visible both bounds are -1, and no real position passes the check.
        LinearLayoutManager linearMan = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstVisiblePosition = linearMan.findFirstCompletelyVisibleItemPosition();
        int lastVisiblePosition = linearMan.findLastCompletelyVisibleItemPosition();
        return position >= firstVisiblePosition && position <= lastVisiblePosition;
    }
    /**
     * Returns the index of the first matching row, or 0 when there is none. For example, in the
     * full layout the message row is at 2; in the phone-only layout there is no email row, so 0 is
     * returned.
     */
    private int positionForListItem(int listItem) {
        int position = 0;
        for (int i = 0; i < mListItems.size(); i++) {
            int currentListItem = mListItems.get(i);
            if (currentListItem == listItem) {
                position = i;
                break;
            }
        }
        return position;
    }
    // *****************************************************************************************************************
    // !!!: Metadata
    // *****************************************************************************************************************
    @Override
    public int getFragmentContainerType() {
        // Reports this fragment's container type constant to the BaseFragment contract.
        return FRAGMENT_CONTAINER_TYPE;
    }
    /**
     * Reports the tag constant to the BaseFragment contract.
     */
    @Override
    public String getTAG() {
        return TAG;
    }
    // *****************************************************************************************************************
    // !!!: Header Views
    // *****************************************************************************************************************
    private class HeaderViewHolder extends ContactHolder {
        /**
         * Plain section header whose text is fixed when it is constructed. The adapter builds this
         * class only for the message header, which reads "Message"; the send header uses
         * HeaderTextViewHolder instead.
         */
        private TextView mTitleTextView;
        private HeaderViewHolder(LayoutInflater inflater, ViewGroup container, int listItem) {
            super(inflater, container, R.layout.list_item_header);
            itemView.setClickable(false);
            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
            switch (listItem) {
                case LIST_ITEM_HEADER_MESSAGE:
                    mTitleTextView.setText("Message");
                    break;
                case LIST_ITEM_HEADER_SEND:
                    mTitleTextView.setText("");
                    break;
            }
        }
        /**
         * Binding only records the list item on the row through ContactHolder.
         */
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
    /**
     * Italic header above Send, written once when it is constructed. It describes the member's
     * rideshare role and vehicle: roles 1 and 3 have two variants depending on the vehicle, role 2
     * has one sentence, and any other role adds nothing. When the member has a phone, a sentence
     * with a tappable number follows.
     */
    private class HeaderTextViewHolder extends ContactHolder {
        private TextView mTextView;
        private HeaderTextViewHolder(LayoutInflater inflater, ViewGroup container, int listItem) {
            super(inflater, container, R.layout.list_item_header_text);
            mTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            mTextView.setTypeface(null, Typeface.ITALIC);
            itemView.setClickable(false);
            mTextView.setClickable(false);
            String headerText = "";
            if (mMember.getTravelCriteria().isRideshare()) {
                if (mMember.getTravelCriteria().getCarpoolingRole() == 1) {
                    if (mMember.getTravelCriteria().isCarpoolingVehicle()) {
                        headerText = "This member will ride or drive and has their own vehicle.";
                    }
                    else {
                        headerText = "This member will ride or drive but does not have their own vehicle.";
                    }
                }
                else if (mMember.getTravelCriteria().getCarpoolingRole() == 3) {
                    if (mMember.getTravelCriteria().isCarpoolingVehicle()) {
                        headerText = "This member will drive and has their own vehicle.";
                    }
                    else {
                        headerText = "This member will drive but does not have their own vehicle.";
                    }
                }
                else if (mMember.getTravelCriteria().getCarpoolingRole() == 2) {
                    headerText = "This member needs a ride.";
                }
            }
            if (mPhone) {
                // A blank line separates the phone sentence from any rideshare text that came
                // before it.
                if (headerText.length() > 0) headerText += "\n\n";
                String formattedNumber = Format.get().phoneNumber(mMember.getPhone());
                if (mPhoneOnly) {
                    headerText += "To contact this member, please call them directly at " + formattedNumber + ".";
                }
                else {
                    headerText += "You can also call this member directly at " + formattedNumber + ".";
                }
                // With no rideshare text, "You can also call this member directly at " is 42
                // characters long, so the number's span starts at 42. Any rideshare prefix plus
                // the two newlines shifts it further.
                int indexStart = headerText.indexOf(formattedNumber);
                int indexEnd = indexStart + formattedNumber.length();
                SpannableString ss = new SpannableString(headerText);
                // The formatted number goes through numbersFromString and Uri.encode before it
                // becomes the tel: target.
                ss.setSpan(callMemberClickableSpan(Uri.encode(Format.get().numbersFromString(formattedNumber))),
                        indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod, the TextView does not pass taps on to the
                // ClickableSpan.
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
                mTextView.setText(ss);
            }
            else {
                mTextView.setText(headerText);
            }

        }
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
    // *****************************************************************************************************************
    // !!!: Title Text Image Views
    // *****************************************************************************************************************
    private class TitleTextImageViewHolder extends ContactHolder {
        /**
         * Only the email row is set up in this holder. Building it also sets the fragment's
         * mEmailTextView, and tapping either the address or the icon opens the reply-to
         * explanation dialog.
         */
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private ImageView mImageView;
        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }
        private TitleTextImageViewHolder(LayoutInflater inflater, ViewGroup container, int listItem) {
            super(inflater, container, R.layout.list_item_title_text_image);
            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            itemView.setClickable(false);
            switch (listItem) {
                case LIST_ITEM_EMAIL:
                    mTitleTextView = (TextView) itemView.findViewById(R.id.offer_text_view);
                    mTitleTextView.setClickable(false);
                    mTitleTextView.setText("Email:");
                    mEmailTextView = (BaseTextViewButton) itemView.findViewById(R.id.text_text_view);
                    if (getActivity() != null) {
                        mEmailTextView.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }
                    mEmailTextView.setClickable(true);
                    mEmailTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEmailExplanationDialog();
                        }
                    });
                    // Filled in at once so the row shows the current mEmail, or the prompt when
                    // there is none.
                    updateEmailAddress();
                    mImageView = (ImageView) itemView.findViewById(R.id.image_view);
                    mImageView.setClickable(true);
                    mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight,
                            null), PorterDuff.Mode.SRC_IN);
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEmailExplanationDialog();
                        }
                    });
                    break;
            }
        }
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
    // *****************************************************************************************************************
    // !!!: Text Area Views
    // *****************************************************************************************************************
    private class TextAreaViewHolder extends ContactHolder {
        /**
         * Multi-line message editor. It keeps mMessage in step with the text and hides the error
         * callout when the user touches or edits the field.
         */
        private BaseEditText mEditText;
        /**
         * When set, the next text change keeps the callout visible and clears the flag, so it
         * affects exactly one change.
         */
        private boolean mForceChangeText;
        private ConstraintLayout mConstraintLayout;
        BaseEditText getEditText() {
            return mEditText;
        }
        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }
        private TextAreaViewHolder(LayoutInflater inflater, ViewGroup container, int listItem) {
            super(inflater, container, R.layout.list_item_multiline_text);
            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mEditText = (BaseEditText) itemView.findViewById(R.id.edit_text);
            itemView.setClickable(false);
            mEditText.setClickable(true);
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch hides the error callout. Returning false lets the edit text still
                    // handle the touch itself.
                    mEditText.performClick();
                    mCalloutError.hide();
                    return false;
                }
            });
            switch (listItem) {
                case LIST_ITEM_MESSAGE:
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // Input length is capped through BaseEditText.setMaxLength.
                    mEditText.setMaxLength(253);
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every edit updates mMessage, which checkToSubmit reads; the callout
                            // hides unless mForceChangeText is being used up.
                            mMessage = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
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

        void focusOnEditText() {
            // Requests focus and shows the keyboard only when the field does not already have
            // focus.
            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }
    // *****************************************************************************************************************
    // !!!: Button Views
    // *****************************************************************************************************************
    private class ButtonViewHolder extends ContactHolder {
        /**
         * Send button row; its click runs checkToSubmit, the same as the menu item.
         */
        private Button mButton;
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup container, int listItem) {
            super(inflater, container, R.layout.list_item_button);
            mButton = (Button) itemView.findViewById(R.id.button);
            itemView.setClickable(false);
            mButton.setClickable(true);
            switch (listItem) {
                case LIST_ITEM_SEND:
                    mButton.setText("Send");
                    if (getActivity() != null) mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
    // *****************************************************************************************************************
    // !!!: Footer Views
    // *****************************************************************************************************************
    private class FooterViewHolder extends ContactHolder {
        /**
         * Footer row with no content set here; only its layout is inflated.
         */
        private FooterViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater, container, R.layout.list_item_footer);
            itemView.setClickable(false);
        }
        private void bind(int listItem) {
            super.bind(listItem);
        }
    }
    // *****************************************************************************************************************
    // !!!: Adapter
    // *****************************************************************************************************************
    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder> {
        /**
         * Holds the same list object as the fragment, so in-place refills show up through
         * getItemCount and getItemViewType. setListItems swaps the reference but does not notify
         * the RecyclerView.
         */
        List<Integer> mListItems;
        private ContactAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Holders are cached in fragment fields and returned again on later calls. That works
            // because each row type appears at most once in mListItems.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_EMAIL:
                    if (mEmailView == null) mEmailView = new TitleTextImageViewHolder(layoutInflater, parent, LIST_ITEM_EMAIL);
                    return mEmailView;
                case RECYCLER_VIEW_TYPE_HEADER_MESSAGE:
                    if (mHeaderMessageView == null) mHeaderMessageView = new HeaderViewHolder(layoutInflater,
                            parent, LIST_ITEM_HEADER_MESSAGE);
                    return mHeaderMessageView;
                case RECYCLER_VIEW_TYPE_HEADER_SEND:
                    if (mHeaderSendView == null) mHeaderSendView = new HeaderTextViewHolder(layoutInflater,
                            parent, LIST_ITEM_HEADER_SEND);
                    return mHeaderSendView;
                case RECYCLER_VIEW_TYPE_MESSAGE:
                    if (mMessageView == null) {
                        mMessageView = new TextAreaViewHolder(layoutInflater, parent, LIST_ITEM_MESSAGE);
                        // The first time the message row is created, a delayed task focuses it and
                        // shows the keyboard. The null check covers onDestroyView clearing the
                        // holder before the delay runs out.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mMessageView != null) {
                                    mMessageView.getEditText().requestFocus();
                                    showKeyboard();
                                }
                            }
                        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
                    }
                    return mMessageView;
                case RECYCLER_VIEW_TYPE_SEND:
                    if (mSendView == null) mSendView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_SEND);
                    return mSendView;
                case RECYCLER_VIEW_TYPE_FOOTER:
                default:
                    if (mFooterView == null) mFooterView = new FooterViewHolder(layoutInflater, parent);
                    return mFooterView;
            }
        }
        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            // Binds through the cached fields rather than the holder argument; these are the same
            // objects because each type has only one holder.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_EMAIL:
                    mEmailView.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_MESSAGE:
                    mHeaderMessageView.bind(listItem);
                    break;
                case LIST_ITEM_HEADER_SEND:
                    mHeaderSendView.bind(listItem);
                    break;
                case LIST_ITEM_MESSAGE:
                    mMessageView.bind(listItem);
                    break;
                case LIST_ITEM_SEND:
                    mSendView.bind(listItem);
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
            // Maps each row identifier to its view type; unknown values are treated as the footer.
            int listItem = mListItems.get(position);
            switch (listItem) {
                case LIST_ITEM_SEND:
                    return RECYCLER_VIEW_TYPE_SEND;
                case LIST_ITEM_HEADER_SEND:
                    return RECYCLER_VIEW_TYPE_HEADER_SEND;
                case LIST_ITEM_MESSAGE:
                    return RECYCLER_VIEW_TYPE_MESSAGE;
                case LIST_ITEM_HEADER_MESSAGE:
                    return RECYCLER_VIEW_TYPE_HEADER_MESSAGE;
                case LIST_ITEM_EMAIL:
                    return RECYCLER_VIEW_TYPE_EMAIL;
                case LIST_ITEM_FOOTER:
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }
    // *****************************************************************************************************************
    // !!!: ContactHolder
    // *****************************************************************************************************************
    private abstract class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Inflates the given layout and registers the holder as the row's click listener. onClick
         * is empty, so tapping a row's background does nothing.
         */
        private ContactHolder(LayoutInflater inflater, ViewGroup container, int resource) {
            super(inflater.inflate(resource, container, false));
            itemView.setOnClickListener(this);
        }
        private void bind(int listItem) {
            // Stores the list item id as the row's view tag.
            itemView.setTag(listItem);
        }
        @Override
        public void onClick(View v) {

        }
    }
}
