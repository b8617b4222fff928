/*
 * Shows one of two views, depending on whether a member is logged in. Logged out, it shows a form
 * that switches between sign in and join. Logged in, it shows a RecyclerView with a member header,
 * benefit figures once they have loaded, account, connect and other entries, and a footer. User
 * and Benefits do the network work and answer with EventBus messages on the main thread. The flags
 * mSigningIn, mJoining, mVerifyingEmail and mRefreshing let each handler act only on a request
 * this fragment started. The go-to flags from newInstance are read in onCreate, then consumed one
 * per pass by checkToGoTo, and each is cleared when its screen opens. The fragment is registered
 * with EventBus only between onCreateView and onDestroyView.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaseException;
import com.peldaria.qummute.model.Benefits;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The Me tab.
 *
 *     Signed out: the sign in and join forms.
 *     Signed in: the member's benefits and the entries to every account screen, and sign out.
 *     The newInstance flags open one of those screens (links, web actions, other tabs).
 */
public class MeFragment extends BaseFragment {

    /**
     * Returned by getFragmentContainerType.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    public static final String TAG = Globals.FRAGMENT_TAG_ME;

    /**
     * Bundle keys that carry the newInstance values into onCreate.
     */
    private static final String ARGUMENT_EMAIL_VERIFY_CODE = "email_verify_code";
    private static final String ARGUMENT_GOTO_CONTACT_INFO = "goto_contact_info";
    private static final String ARGUMENT_GOTO_DELETE_ACCOUNT = "goto_delete_account";
    private static final String ARGUMENT_GOTO_DO_NOT_CONTACT = "goto_do_not_contact";
    private static final String ARGUMENT_GOTO_EMAILS = "goto_emails";
    private static final String ARGUMENT_GOTO_INVITE_FRIENDS = "goto_invite_friends";
    private static final String ARGUMENT_GOTO_JOIN = "goto_join";
    private static final String ARGUMENT_GOTO_LOCATIONS = "goto_locations";
    private static final String ARGUMENT_GOTO_PASSWORD = "goto_password";
    private static final String ARGUMENT_GOTO_PHOTO = "goto_photo";
    private static final String ARGUMENT_GOTO_PROFILE = "goto_profile";
    private static final String ARGUMENT_GOTO_PROFILE_SECTIONS = "goto_profile_sections";
    private static final String ARGUMENT_GOTO_SIGN_IN = "goto_sign_in";
    private static final String ARGUMENT_GOTO_SIGN_OUT = "goto_sign_out";
    private static final String ARGUMENT_GOTO_SUPERVISOR = "goto_supervisor";
    private static final String ARGUMENT_GOTO_VEHICLES = "goto_vehicles";

    /**
     * Row ids stored in mListItems. Headers and the footer use 1 to 6, benefit rows 10 to 16, and
     * action rows 20 to 31, so no two kinds collide and both adapter switches can use the ids
     * directly.
     */
    private static final int HEADER_MEMBER = 1;
    private static final int HEADER_BENEFITS = 2;
    private static final int HEADER_ACCOUNT = 3;
    private static final int HEADER_CONNECT = 4;
    private static final int HEADER_OTHER = 5;
    private static final int FOOTER = 6;

    private static final int LIST_ITEM_POINTS = 10;
    private static final int LIST_ITEM_TRIPS = 11;
    private static final int LIST_ITEM_SAVINGS = 12;
    private static final int LIST_ITEM_MILES = 13;
    private static final int LIST_ITEM_GAS = 14;
    private static final int LIST_ITEM_EMISSIONS = 15;
    private static final int LIST_ITEM_CALORIES = 16;
    private static final int LIST_ITEM_PROFILE = 20;
    private static final int LIST_ITEM_CONTACT_INFO = 21;
    private static final int LIST_ITEM_PHOTO = 22;
    private static final int LIST_ITEM_PASSWORD = 23;
    private static final int LIST_ITEM_EMAILS = 24;
    private static final int LIST_ITEM_LOCATIONS = 25;
    private static final int LIST_ITEM_VEHICLES = 26;
    private static final int LIST_ITEM_SUPERVISOR = 27;
    private static final int LIST_ITEM_INVITE_FRIENDS = 28;
    private static final int LIST_ITEM_DO_NOT_CONTACT = 29;
    private static final int LIST_ITEM_SIGN_OUT = 30;
    private static final int LIST_ITEM_DELETE_ACCOUNT = 31;

    /**
     * The four layouts a row can use. getItemViewType maps each row id to one of them.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 1;
    private static final int RECYCLER_VIEW_TYPE_TITLE = 2;
    private static final int RECYCLER_VIEW_TYPE_TITLE_DETAIL = 3;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    /**
     * Code from an email link. verifyEmail clears it, so verification runs only once.
     */
    private String mEmailVerifyCode;
    private boolean mGoToContactInfo;
    private boolean mGoToDeleteAccount;
    private boolean mGoToDoNotContact;
    private boolean mGoToEmails;
    private boolean mGoToInviteFriends;
    private boolean mGoToLocations;
    private boolean mGoToPassword;
    private boolean mGoToPhoto;
    private boolean mGoToProfile;
    /**
     * Sixteen flags, in the order ProfileFragment.newInstance takes its section arguments.
     */
    private boolean[] mGoToProfileSections;
    private boolean mGoToSignOut;
    private boolean mGoToSupervisor;
    private boolean mGoToVehicles;

    // The logged out form shows join instead of sign in
    private boolean mShowJoin;

    /**
     * Each is set when this fragment starts a request and cleared by the matching result handler.
     * Results of requests started elsewhere then leave the form and dialog alone.
     */
    private boolean mSigningIn;
    private boolean mJoining;
    private boolean mVerifyingEmail;
    /**
     * Stops a second swipe from starting another refresh while one is still running.
     */
    private boolean mRefreshing;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private MeAdapter mAdapter;
    /**
     * Row ids in display order, rebuilt by updateSections and read directly by MeAdapter.
     */
    private List<Integer> mListItems;
    /**
     * True when the last rebuild changed the row count. updateAdapter then sets the adapter again
     * instead of calling notifyDataSetChanged.
     */
    private boolean mUpdatedListItems;
    /**
     * While an enter or exit animation runs, updateAdapter only sets mRefreshAdapter. The
     * animation's end listener then runs the update that was put off.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    private ScrollView mFormScrollView;
    private TextView mFormTitleTextView;
    private BaseEditText mFirstNameEditText;
    private BaseEditText mLastNameEditText;
    private BaseEditText mEmailEditText;
    private BaseEditText mPasswordEditText;
    private TextView mFormErrorTextView;
    private Button mSubmitButton;
    private TextView mSwitchFormTextView;

    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Turns the flags into bundle arguments. Both join and signIn are stored, and onCreate decides
     * between them.
     */
    public static MeFragment newInstance(String unusedString1,
                                         String unusedString2,
                                         String emailVerifyCode,
                                         boolean contactInfo,
                                         boolean deleteAccount,
                                         boolean doNotContact,
                                         boolean unusedFlag1,
                                         boolean emails,
                                         boolean unusedFlag2,
                                         boolean inviteFriends,
                                         boolean join,
                                         boolean locations,
                                         boolean password,
                                         boolean photo,
                                         boolean profile,
                                         boolean profileUsername,
                                         boolean profileFirstName,
                                         boolean profileLastName,
                                         boolean profileGender,
                                         boolean profileSmoker,
                                         boolean profileTimeZone,
                                         boolean profileHomeAddress,
                                         boolean profileOrgName,
                                         boolean profileOrgWebsite,
                                         boolean profileOrgAddress,
                                         boolean profileBaseline,
                                         boolean profileDepartTime,
                                         boolean profileReturnTime,
                                         boolean profileTravelCriteria,
                                         boolean profileAboutMe,
                                         boolean profileLanguages,
                                         boolean signIn,
                                         boolean signOut,
                                         boolean supervisor,
                                         boolean unusedFlag3,
                                         boolean vehicles) {
        // Positions 1, 2, 7, 9 and 35 are never set by any caller
        Bundle args = new Bundle();
        args.putString(ARGUMENT_EMAIL_VERIFY_CODE, emailVerifyCode);
        args.putBoolean(ARGUMENT_GOTO_CONTACT_INFO, contactInfo);
        args.putBoolean(ARGUMENT_GOTO_DELETE_ACCOUNT, deleteAccount);
        args.putBoolean(ARGUMENT_GOTO_DO_NOT_CONTACT, doNotContact);
        args.putBoolean(ARGUMENT_GOTO_EMAILS, emails);
        args.putBoolean(ARGUMENT_GOTO_INVITE_FRIENDS, inviteFriends);
        args.putBoolean(ARGUMENT_GOTO_JOIN, join);
        args.putBoolean(ARGUMENT_GOTO_LOCATIONS, locations);
        args.putBoolean(ARGUMENT_GOTO_PASSWORD, password);
        args.putBoolean(ARGUMENT_GOTO_PHOTO, photo);
        // A profile section alone (RidesFragment, ContactInfoFragment) opens the profile too
        boolean[] profileSections = { profileUsername, profileFirstName, profileLastName, profileGender, profileSmoker,
                profileTimeZone, profileHomeAddress, profileOrgName, profileOrgWebsite, profileOrgAddress, profileBaseline,
                profileDepartTime, profileReturnTime, profileTravelCriteria, profileAboutMe, profileLanguages };
        // ORs all sixteen section flags together. For example, if only profileAboutMe is true, the
        // result is true, so the profile key is stored as true even though profile was false.
        boolean anyProfileSection = false;
        for (boolean profileSection : profileSections) {
            anyProfileSection |= profileSection;
        }
        args.putBoolean(ARGUMENT_GOTO_PROFILE, profile || anyProfileSection);
        // The whole array is stored in argument order, so showProfile can pass it on by index.
        args.putBooleanArray(ARGUMENT_GOTO_PROFILE_SECTIONS, profileSections);
        args.putBoolean(ARGUMENT_GOTO_SIGN_IN, signIn);
        args.putBoolean(ARGUMENT_GOTO_SIGN_OUT, signOut);
        args.putBoolean(ARGUMENT_GOTO_SUPERVISOR, supervisor);
        args.putBoolean(ARGUMENT_GOTO_VEHICLES, vehicles);

        MeFragment fragment = new MeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mEmailVerifyCode = args.getString(ARGUMENT_EMAIL_VERIFY_CODE);
            mGoToContactInfo = args.getBoolean(ARGUMENT_GOTO_CONTACT_INFO);
            mGoToDeleteAccount = args.getBoolean(ARGUMENT_GOTO_DELETE_ACCOUNT);
            mGoToDoNotContact = args.getBoolean(ARGUMENT_GOTO_DO_NOT_CONTACT);
            mGoToEmails = args.getBoolean(ARGUMENT_GOTO_EMAILS);
            mGoToInviteFriends = args.getBoolean(ARGUMENT_GOTO_INVITE_FRIENDS);
            // The join form appears only when join is asked for and sign in is not. If both are
            // true, the sign-in form wins.
            mShowJoin = args.getBoolean(ARGUMENT_GOTO_JOIN) && !args.getBoolean(ARGUMENT_GOTO_SIGN_IN);
            mGoToLocations = args.getBoolean(ARGUMENT_GOTO_LOCATIONS);
            mGoToPassword = args.getBoolean(ARGUMENT_GOTO_PASSWORD);
            mGoToPhoto = args.getBoolean(ARGUMENT_GOTO_PHOTO);
            mGoToProfile = args.getBoolean(ARGUMENT_GOTO_PROFILE);
            mGoToProfileSections = args.getBooleanArray(ARGUMENT_GOTO_PROFILE_SECTIONS);
            mGoToSignOut = args.getBoolean(ARGUMENT_GOTO_SIGN_OUT);
            mGoToSupervisor = args.getBoolean(ARGUMENT_GOTO_SUPERVISOR);
            mGoToVehicles = args.getBoolean(ARGUMENT_GOTO_VEHICLES);
        }
        // A missing array, or one of the wrong length, becomes sixteen false flags, so showProfile
        // can read s[0] to s[15] without going out of bounds.
        if (mGoToProfileSections == null || mGoToProfileSections.length != 16) {
            mGoToProfileSections = new boolean[16];
        }

        // The list starts empty, so the first call to updateSections always records a size change.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView. EventBus throws if the same
        // subscriber registers twice, so the two calls must stay paired.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_me, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.me_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.me_swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a refresh only when a member is logged in and no refresh is running.
                // Otherwise the spinner from this gesture is stopped at once, because this gesture
                // started no request.
                if (!mRefreshing && User.get(getActivity()).isLoggedIn()) {
                    mRefreshing = true;
                    Benefits.get().refreshBenefits(getActivity());
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        mFormScrollView = view.findViewById(R.id.me_form_scroll_view);
        mFormTitleTextView = view.findViewById(R.id.me_form_title_text_view);
        mFirstNameEditText = view.findViewById(R.id.me_first_name_edit_text);
        mLastNameEditText = view.findViewById(R.id.me_last_name_edit_text);
        mEmailEditText = view.findViewById(R.id.me_email_edit_text);
        mPasswordEditText = view.findViewById(R.id.me_password_edit_text);
        mFormErrorTextView = view.findViewById(R.id.me_form_error_text_view);
        mSubmitButton = view.findViewById(R.id.me_submit_button);
        mSwitchFormTextView = view.findViewById(R.id.me_switch_form_text_view);

        mFirstNameEditText.setMaxLength(Globals.FIRST_NAME_LENGTH_MAX);
        mLastNameEditText.setMaxLength(Globals.LAST_NAME_LENGTH_MAX);
        mEmailEditText.setMaxLength(Globals.EMAIL_LENGTH_MAX);
        mPasswordEditText.setMaxLength(Globals.PASSWORD_LENGTH_MAX);

        // The keyboard's Done key submits the form just as the button does.
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitForm();
                    return true;
                }
                return false;
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        mSwitchFormTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping forms clears the error, so a message from one form never shows under
                // the other.
                mShowJoin = !mShowJoin;
                mFormErrorTextView.setText("");
                updateForm();
                setTitle();
            }
        });

        // A new dialog is made for each view. onDestroyView dismisses it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animation resource id. With 0 there is no animation to listen to, so the
        // base class handles it.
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
                    // Runs an adapter update that updateAdapter put off while the animation ran.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any menu items left by other fragments, so this tab shows none.
        if (menu != null) {
            menu.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing here runs unless updateMeFragment returns true.
        if (updateMeFragment()) {
            setTitle();
            updateUI();

            // A pending email code goes first: verification runs instead of the go-to and
            // forced-update checks. Benefits are then fetched when the verification dialog opens.
            if (mEmailVerifyCode != null && mEmailVerifyCode.length() > 0) {
                verifyEmail();
            } else if (User.get(getActivity()).isLoggedIn()) {
                // Forced-update alerts appear only when no go-to screen is about to open.
                if (!checkToGoTo()) {
                    checkForcedUpdates();
                }
                fetchBenefits();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only hidden here, since the fragment may resume; it is dismissed when the view is
        // destroyed.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        // Stops the spinner so it is not left running on a view that is being destroyed.
        mSwipeRefreshLayout.setRefreshing(false);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    private void setTitle() {
        // The logged-out title follows mShowJoin, so it must be reset each time the form switches.
        if (updateMeFragment() && getActivity() != null) {
            if (User.get(getActivity()).isLoggedIn()) {
                getActivity().setTitle("Me");
            } else {
                getActivity().setTitle(mShowJoin ? "Join" : "Sign In");
            }
        }
    }

    private void updateUI() {
        // Chooses which of the two views is visible from the login state. Logged in, it also
        // rebuilds the list; logged out, it relabels the form.
        if (User.get(getActivity()).isLoggedIn()) {
            closeKeyboard();
            mFormScrollView.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            updateSections();
            updateAdapter();
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mFormScrollView.setVisibility(View.VISIBLE);
            updateForm();
        }
    }

    //region ---GO TO---

    // Opens the screen a flag asks for; returns whether one was opened
    private boolean checkToGoTo() {
        Runnable goTo = null;

        // Flags are checked in this fixed order, and only the first one set acts on each call; any
        // others stay set for a later call. Sign out runs at once. Every other screen is posted to
        // open after Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT.
        if (mGoToSignOut) {
            mGoToSignOut = false;
            signOut();
            return true;
        } else if (mGoToContactInfo) {
            goTo = new Runnable() { public void run() { showContactInfo(); } };
        } else if (mGoToDeleteAccount) {
            goTo = new Runnable() { public void run() { showDeleteAccount(); } };
        } else if (mGoToDoNotContact) {
            goTo = new Runnable() { public void run() { showDoNotContact(); } };
        } else if (mGoToEmails) {
            goTo = new Runnable() { public void run() { showEmails(); } };
        } else if (mGoToInviteFriends) {
            goTo = new Runnable() { public void run() { showInviteFriends(); } };
        } else if (mGoToLocations) {
            goTo = new Runnable() { public void run() { showLocations(); } };
        } else if (mGoToPassword) {
            goTo = new Runnable() { public void run() { showPassword(); } };
        } else if (mGoToPhoto) {
            goTo = new Runnable() { public void run() { showPhoto(); } };
        } else if (mGoToProfile) {
            goTo = new Runnable() { public void run() { showProfile(); } };
        } else if (mGoToSupervisor) {
            goTo = new Runnable() { public void run() { showSupervisor(); } };
        } else if (mGoToVehicles) {
            goTo = new Runnable() { public void run() { showVehicles(); } };
        }

        if (goTo != null) {
            // The flag stays set until the show method runs after the delay, because that method
            // is what clears it.
            new Handler().postDelayed(goTo, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            return true;
        }
        return false;
    }

    private void checkForcedUpdates() {
        // Returns early if the fragment is not attached to an activity, since the alert builder
        // needs one.
        if (getActivity() == null) {
            return;
        }

        // Shows at most one alert: a password expiry is checked before a profile expiry, which is
        // checked before email verification. Each alert cannot be cancelled, and its single button
        // opens the screen that deals with it.
        if (User.get(getActivity()).isPasswordExpired()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(Globals.PASSWORD_EXPIRED_ALERT_TITLE);
            builder.setMessage(Globals.PASSWORD_EXPIRED_ALERT_MESSAGE);
            builder.setPositiveButton(Globals.PASSWORD_EXPIRED_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPassword();
                }
            });
            builder.show();
        } else if (User.get(getActivity()).isProfileExpired()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(Globals.PROFILE_EXPIRED_ALERT_TITLE);
            builder.setMessage(Globals.PROFILE_EXPIRED_ALERT_MESSAGE);
            builder.setPositiveButton(Globals.PROFILE_EXPIRED_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });
            builder.show();
        } else if (User.get(getActivity()).isVerifyEmail()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(Globals.VERIFY_YOUR_ACCOUNT_ALERT_TITLE);
            builder.setMessage(Globals.VERIFY_YOUR_ACCOUNT_ALERT_MESSAGE);
            builder.setPositiveButton(Globals.VERIFY_YOUR_ACCOUNT_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });
            builder.show();
        }
    }

    /**
     * Each show method clears its own flag first, so a later checkToGoTo does not open the same
     * screen again.
     */
    private void showContactInfo() {
        mGoToContactInfo = false;
        changeFragment(ContactInfoFragment.newInstance());
    }

    private void showDeleteAccount() {
        mGoToDeleteAccount = false;
        changeFragment(DeleteAccountReasonsFragment.newInstance());
    }

    private void showDoNotContact() {
        mGoToDoNotContact = false;
        // Unlike changeFragment, this goes through BaseFragment's showFragment with false.
        showFragment(DoNotContactFragment.newInstance(), false);
    }

    private void showEmails() {
        mGoToEmails = false;
        showFragment(EmailsFragment.newInstance(), false);
    }

    private void showInviteFriends() {
        mGoToInviteFriends = false;
        showFragment(new InviteFriendsFragment(), false);
    }

    private void showLocations() {
        mGoToLocations = false;
        showFragment(LocationsFragment.newInstance(null, null), false);
    }

    private void showPassword() {
        mGoToPassword = false;
        changeFragment(PasswordFragment.newInstance());
    }

    private void showPhoto() {
        mGoToPhoto = false;
        showFragment(PhotoFragment.newInstance(), false);
    }

    private void showProfile() {
        mGoToProfile = false;
        // Takes the section flags and resets the field before opening the profile. Sections asked
        // for once are then passed only once: after a link that asks for About me, a later tap on
        // Profile passes all sixteen as false.
        boolean[] s = mGoToProfileSections;
        mGoToProfileSections = new boolean[16];
        changeFragment(ProfileFragment.newInstance(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10],
                s[11], s[12], s[13], s[14], s[15]));
    }

    private void showSupervisor() {
        mGoToSupervisor = false;
        changeFragment(SupervisorFragment.newInstance());
    }

    private void showVehicles() {
        mGoToVehicles = false;
        showFragment(VehiclesFragment.newInstance(), false);
    }

    private void changeFragment(BaseFragment fragment) {
        // The cast requires the host to be a BottomNavActivity. Any other host throws
        // ClassCastException here.
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    //endregion

    //region ---SIGN IN, JOIN, SIGN OUT---

    private void updateForm() {
        // The name fields show only on the join form; sign in needs just email and password.
        mFormTitleTextView.setText(mShowJoin ? "Become a member" : "Sign in to your account");
        mFirstNameEditText.setVisibility(mShowJoin ? View.VISIBLE : View.GONE);
        mLastNameEditText.setVisibility(mShowJoin ? View.VISIBLE : View.GONE);
        mSubmitButton.setText(mShowJoin ? "Join" : "Sign In");
        mSwitchFormTextView.setText(mShowJoin ? "Already a member? Sign in" : "Not a member yet? Join");
    }

    private void submitForm() {
        // Email and names are trimmed. The password is kept exactly as typed, so spaces at either
        // end count as characters.
        String email = mEmailEditText.getText() != null ? mEmailEditText.getText().toString().trim() : "";
        String password = mPasswordEditText.getText() != null ? mPasswordEditText.getText().toString() : "";
        String firstName = mFirstNameEditText.getText() != null ? mFirstNameEditText.getText().toString().trim() : "";
        String lastName = mLastNameEditText.getText() != null ? mLastNameEditText.getText().toString().trim() : "";

        // Checks run in order, and only the first failure is shown. For example, a join with empty
        // names and an empty email shows only "Enter your first name". Password strength is
        // checked only when joining, so sign in accepts any password that is not empty.
        String error = null;
        if (mShowJoin && firstName.length() < Globals.FIRST_NAME_LENGTH_MIN) {
            error = "Enter your first name";
        } else if (mShowJoin && lastName.length() < Globals.LAST_NAME_LENGTH_MIN) {
            error = "Enter your last name";
        } else if (email.length() == 0) {
            error = "Enter your email";
        } else if (!FormCheck.validEmail(email)) {
            error = "Enter a valid email";
        } else if (password.length() == 0) {
            error = "Enter your password";
        } else if (mShowJoin && !FormCheck.validPassword(password)) {
            error = "Your password needs at least 8 characters, with 1 letter and 1 number";
        }

        if (error != null) {
            mFormErrorTextView.setText(error);
            return;
        }

        mFormErrorTextView.setText("");
        closeKeyboard();

        // The flag is set before the request, so the result handlers know this fragment started
        // it.
        if (mShowJoin) {
            mJoining = true;
            mSystemActivityDialog.showJoining(true);
            User.get(getActivity()).join(getActivity(), email, password, firstName, lastName);
        } else {
            mSigningIn = true;
            mSystemActivityDialog.showSigningIn(true);
            User.get(getActivity()).signInWithEmail(getActivity(), email, password, null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInDoneMessage(User.SignInDoneMessage message) {
        // A join also ends in this message, which is why mJoining is checked here alongside
        // mSigningIn.
        if (mSigningIn || mJoining) {
            mSigningIn = false;
            mSystemActivityDialog.hide();

            // Clears the password so it does not stay in the form after a later sign out.
            mPasswordEditText.setText("");

            // A new member is sent to the profile through mGoToProfile, which checkToGoTo picks up
            // below.
            if (mJoining) {
                // A new member starts with the profile
                mJoining = false;
                mGoToProfile = true;
            }

            setTitle();
            updateUI();
            if (updateMeFragment()) {
                if (!checkToGoTo()) {
                    checkForcedUpdates();
                }
            }
            fetchBenefits();
        } else {
            setTitle();
            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToSignInMessage(User.FailedToSignInMessage message) {
        // Only a sign in started here shows its failure in the form.
        if (mSigningIn) {
            mSigningIn = false;
            mSystemActivityDialog.hide();
            mFormErrorTextView.setText(signInErrorMessage(User.get(getActivity()).getErrorSigningIn()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToJoinMessage(User.FailedToJoinMessage message) {
        if (mJoining) {
            mJoining = false;
            mSystemActivityDialog.hide();
            mFormErrorTextView.setText(joinErrorMessage(User.get(getActivity()).getErrorJoining()));
        }
    }

    private String signInErrorMessage(BaseException error) {
        // A null error gives code 0, which matches no case and falls through to the connection
        // message.
        int code = error != null ? error.getErrorCode() : 0;
        if (code == 1) {
            return "The email or password you entered is incorrect";
        } else if (code == Globals.WEB_SERVICE_STATUS_CODE_ACCOUNT_LOCKED) {
            return "Your account is locked after too many tries. Please contact us to unlock it.";
        } else if (code == Globals.USER_BRAND_ERROR_CODE) {
            return "Your account belongs to another region. Please sign in with that region's app.";
        }
        return Globals.ERROR_MESSAGE_CHECK_YOUR_INTERNET_CONNECTION;
    }

    private String joinErrorMessage(BaseException error) {
        // Maps the server's join error codes to form messages. Any other code, and a null error
        // (code 0), gives the connection message.
        int code = error != null ? error.getErrorCode() : 0;
        switch (code) {
            case 500:
                return "That email is already in use. Sign in instead?";
            case 2:
                return "Your password needs at least 8 characters, with 1 letter and 1 number";
            case 506:
                return "Enter your first name";
            case 507:
                return "Enter your last name";
            case 8:
                return "Enter a valid email";
            default:
                return Globals.ERROR_MESSAGE_CHECK_YOUR_INTERNET_CONNECTION;
        }
    }

    private void confirmSignOut() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Sign Out");
            builder.setMessage("Are you sure you want to sign out?");
            // Cancel passes a null listener, so it only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    signOut();
                }
            });
            builder.show();
        }
    }

    private void signOut() {
        // The progress dialog stays up until a sign-out or account-deletion message reaches
        // signedOut.
        mSystemActivityDialog.show("Signing out ...", true);
        User.get(getActivity()).signOut(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignOutDoneMessage(User.SignOutDoneMessage message) {
        signedOut();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountDoneMessage(User.DeleteAccountDoneMessage message) {
        signedOut();
    }

    /**
     * Shared by sign out and account deletion. It hides the progress dialog, clears the cached
     * benefits so no figures from this account remain, and returns to the sign-in form rather than
     * join.
     */
    private void signedOut() {
        mSystemActivityDialog.hide();

        Benefits.get().clearBenefits();

        mShowJoin = false;
        setTitle();
        updateUI();
    }

    //endregion

    //region ---EMAIL VERIFICATION---

    private void verifyEmail() {
        String code = mEmailVerifyCode;
        // The code is cleared before the request, so a later onResume does not verify it again.
        mEmailVerifyCode = null;

        mVerifyingEmail = true;
        mSystemActivityDialog.showChecking(true);
        User.get(getActivity()).verifyEmail(getActivity(), code);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEmailDoneMessage(User.VerifyEmailDoneMessage message) {
        // Only a verification started here hides the dialog and shows the result.
        if (mVerifyingEmail) {
            mVerifyingEmail = false;
            mSystemActivityDialog.hide();
            showEmailVerifiedDialog("\uD83D\uDCEB  Email Verified", "Thanks for verifying your email address!");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEmailFailedMessage(User.VerifyEmailFailedMessage message) {
        if (mVerifyingEmail) {
            mVerifyingEmail = false;
            mSystemActivityDialog.hide();
            showEmailVerifiedDialog("\uD83D\uDE15  Oops", "Sorry, we couldn't verify your email address. The link may have expired: you can ask for a new one from your profile.");
        }
    }

    private void showEmailVerifiedDialog(String title, String message) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens any pending go-to screen, but only for a logged-in member.
                    if (User.get(getActivity()).isLoggedIn()) {
                        checkToGoTo();
                    }
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
        // Runs whether or not the dialog could be shown, because onResume skipped the fetch while
        // a code was pending.
        if (User.get(getActivity()).isLoggedIn()) {
            fetchBenefits();
        }
    }

    //endregion

    //region ---BENEFITS---

    private void fetchBenefits() {
        Benefits.get().fetchBenefits(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotBenefitsMessage(Benefits.GotBenefitsMessage message) {
        // Success and failure end a refresh the same way. benefitsHeader later tells the two apart
        // from the Benefits state.
        mRefreshing = false;
        mSwipeRefreshLayout.setRefreshing(false);
        // The message can arrive after sign out, when the list is hidden and must not be rebuilt.
        if (User.get(getActivity()).isLoggedIn()) {
            updateSections();
            updateAdapter();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetBenefitsMessage(Benefits.FailedToGetBenefitsMessage message) {
        mRefreshing = false;
        mSwipeRefreshLayout.setRefreshing(false);
        if (User.get(getActivity()).isLoggedIn()) {
            updateSections();
            updateAdapter();
        }
    }

    //endregion

    //region ---LIST---

    private void updateSections() {
        // Builds the row ids in display order. The seven benefit rows appear only once Benefits
        // has an updated date. That gives 18 rows without benefits (5 headers, 12 actions, footer)
        // and 25 with them.
        List<Integer> newListItems = new ArrayList<>();

        newListItems.add(HEADER_MEMBER);

        newListItems.add(HEADER_BENEFITS);
        if (Benefits.get().getUpdatedDate() != null) {
            newListItems.add(LIST_ITEM_POINTS);
            newListItems.add(LIST_ITEM_TRIPS);
            newListItems.add(LIST_ITEM_SAVINGS);
            newListItems.add(LIST_ITEM_MILES);
            newListItems.add(LIST_ITEM_GAS);
            newListItems.add(LIST_ITEM_EMISSIONS);
            newListItems.add(LIST_ITEM_CALORIES);
        }

        newListItems.add(HEADER_ACCOUNT);
        newListItems.add(LIST_ITEM_PROFILE);
        newListItems.add(LIST_ITEM_CONTACT_INFO);
        newListItems.add(LIST_ITEM_PHOTO);
        newListItems.add(LIST_ITEM_PASSWORD);
        newListItems.add(LIST_ITEM_EMAILS);
        newListItems.add(LIST_ITEM_LOCATIONS);
        newListItems.add(LIST_ITEM_VEHICLES);
        newListItems.add(LIST_ITEM_SUPERVISOR);

        newListItems.add(HEADER_CONNECT);
        newListItems.add(LIST_ITEM_INVITE_FRIENDS);
        newListItems.add(LIST_ITEM_DO_NOT_CONTACT);

        newListItems.add(HEADER_OTHER);
        newListItems.add(LIST_ITEM_SIGN_OUT);
        newListItems.add(LIST_ITEM_DELETE_ACCOUNT);

        newListItems.add(FOOTER);

        // Records only a change in size. Going from 18 to 25 rows when benefits first load sets
        // it; a rebuild of the same size does not.
        mUpdatedListItems = newListItems.size() != mListItems.size();

        // Clearing and refilling keeps the same list object that MeAdapter reads.
        mListItems.clear();
        mListItems.addAll(newListItems);
    }

    private void updateAdapter() {
        // Does nothing if the fragment is detached. A message that arrives then has no views to
        // update.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                // The first call creates the adapter and attaches it; later calls reuse it.
                if (mAdapter == null) {
                    mAdapter = new MeAdapter();
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mUpdatedListItems || mRecyclerView.getAdapter() == null) {
                    mUpdatedListItems = false;
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Put off until the animation's end listener calls this method again.
                mRefreshAdapter = true;
            }
        }
    }

    private String memberHeader() {
        // Falls back to the primary email when the name is null or blank. For example, a name of "
        // " shows the email; if both are missing, the header is empty.
        String name = User.get(getActivity()).getName();
        if (name == null || name.trim().length() == 0) {
            name = User.get(getActivity()).getPrimaryEmail();
        }
        return name != null ? name : "";
    }

    private String benefitsHeader() {
        // A loaded date wins over an error, and an error wins over the loading text. Data from an
        // earlier fetch therefore keeps "Your benefits" showing even if a refresh fails.
        if (Benefits.get().getUpdatedDate() != null) {
            return "Your benefits";
        } else if (Benefits.get().getErrorGettingBenefits() != null) {
            return Globals.ERROR_MESSAGE_CHECK_YOUR_INTERNET_CONNECTION;
        } else {
            return "Loading your benefits ...";
        }
    }

    /**
     * onBindViewHolder casts each holder to the class that onCreateViewHolder made for its view
     * type. getItemViewType and onBindViewHolder must therefore agree on every row id.
     */
    private class MeAdapter extends RecyclerView.Adapter<MeHolder> {

        @Override
        public MeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE_DETAIL:
                    return new TitleDetailViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TITLE:
                // Title rows and any unknown view type both get the plain title layout.
                default:
                    return new TitleViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(MeHolder holder, int position) {
            // Benefit values are read from the Benefits singleton on each bind, so
            // notifyDataSetChanged shows fresh figures.
            int listItem = mListItems.get(position);
            Benefits benefits = Benefits.get();

            switch (listItem) {
                case HEADER_MEMBER:
                    ((HeaderViewHolder) holder).bind(memberHeader(), listItem);
                    break;
                case HEADER_BENEFITS:
                    ((HeaderViewHolder) holder).bind(benefitsHeader(), listItem);
                    break;
                case HEADER_ACCOUNT:
                    ((HeaderViewHolder) holder).bind("Account", listItem);
                    break;
                case HEADER_CONNECT:
                    ((HeaderViewHolder) holder).bind("Connect", listItem);
                    break;
                case HEADER_OTHER:
                    ((HeaderViewHolder) holder).bind("Other", listItem);
                    break;
                case LIST_ITEM_POINTS:
                    ((TitleDetailViewHolder) holder).bind("Points balance", Format.get().points(benefits.getPointsBalance()), listItem);
                    break;
                case LIST_ITEM_TRIPS:
                    ((TitleDetailViewHolder) holder).bind("Trips recorded", Format.get().trips(benefits.getTotalTrips()), listItem);
                    break;
                case LIST_ITEM_SAVINGS:
                    ((TitleDetailViewHolder) holder).bind("Money saved", Format.get().moneyDollars(benefits.getSavings()), listItem);
                    break;
                case LIST_ITEM_MILES:
                    ((TitleDetailViewHolder) holder).bind("Miles not driven", Format.get().miles(benefits.getMiles()), listItem);
                    break;
                case LIST_ITEM_GAS:
                    ((TitleDetailViewHolder) holder).bind("Gas saved", Format.get().gas(benefits.getGas()), listItem);
                    break;
                case LIST_ITEM_EMISSIONS:
                    ((TitleDetailViewHolder) holder).bind("Emissions prevented", Format.get().emissions(benefits.getEmissions()), listItem);
                    break;
                case LIST_ITEM_CALORIES:
                    ((TitleDetailViewHolder) holder).bind("Calories burned", Format.get().calories(benefits.getCalories()), listItem);
                    break;
                case LIST_ITEM_PROFILE:
                    ((TitleViewHolder) holder).bind("Profile", listItem);
                    break;
                case LIST_ITEM_CONTACT_INFO:
                    ((TitleViewHolder) holder).bind("Contact info", listItem);
                    break;
                case LIST_ITEM_PHOTO:
                    ((TitleViewHolder) holder).bind("Photo", listItem);
                    break;
                case LIST_ITEM_PASSWORD:
                    ((TitleViewHolder) holder).bind("Password", listItem);
                    break;
                case LIST_ITEM_EMAILS:
                    ((TitleViewHolder) holder).bind("Emails", listItem);
                    break;
                case LIST_ITEM_LOCATIONS:
                    ((TitleViewHolder) holder).bind("Locations", listItem);
                    break;
                case LIST_ITEM_VEHICLES:
                    ((TitleViewHolder) holder).bind("Vehicles", listItem);
                    break;
                case LIST_ITEM_SUPERVISOR:
                    ((TitleViewHolder) holder).bind("Supervisor", listItem);
                    break;
                case LIST_ITEM_INVITE_FRIENDS:
                    ((TitleViewHolder) holder).bind("Invite friends", listItem);
                    break;
                case LIST_ITEM_DO_NOT_CONTACT:
                    ((TitleViewHolder) holder).bind("Do not contact", listItem);
                    break;
                case LIST_ITEM_SIGN_OUT:
                    ((TitleViewHolder) holder).bind("Sign out", listItem);
                    break;
                case LIST_ITEM_DELETE_ACCOUNT:
                    ((TitleViewHolder) holder).bind("Delete account", listItem);
                    break;
                // FOOTER lands here: its holder has no text to fill, and its tag is never set.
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
            switch (mListItems.get(position)) {
                case HEADER_MEMBER:
                case HEADER_BENEFITS:
                case HEADER_ACCOUNT:
                case HEADER_CONNECT:
                case HEADER_OTHER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_POINTS:
                case LIST_ITEM_TRIPS:
                case LIST_ITEM_SAVINGS:
                case LIST_ITEM_MILES:
                case LIST_ITEM_GAS:
                case LIST_ITEM_EMISSIONS:
                case LIST_ITEM_CALORIES:
                    return RECYCLER_VIEW_TYPE_TITLE_DETAIL;
                case FOOTER:
                    return RECYCLER_VIEW_TYPE_FOOTER;
                default:
                    return RECYCLER_VIEW_TYPE_TITLE;
            }
        }
    }

    private abstract class MeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * setOnClickListener makes the root view clickable. Subclasses that must not respond call
         * setClickable(false) after this constructor runs, and that order matters.
         */
        private MeHolder(LayoutInflater inflater, ViewGroup parent, int layout) {
            super(inflater.inflate(layout, parent, false));

            itemView.setOnClickListener(this);
        }

        void bind(int listItem) {
            // The row id stored here is what onClick switches on, and a recycled holder gets a new
            // tag on every bind.
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // The footer is never bound, so it has no Integer tag and is ignored. Header and
            // benefit ids reach the default case.
            if (!(tag instanceof Integer)) {
                return;
            }

            switch ((int) tag) {
                case LIST_ITEM_PROFILE:
                    showProfile();
                    break;
                case LIST_ITEM_CONTACT_INFO:
                    showContactInfo();
                    break;
                case LIST_ITEM_PHOTO:
                    showPhoto();
                    break;
                case LIST_ITEM_PASSWORD:
                    showPassword();
                    break;
                case LIST_ITEM_EMAILS:
                    showEmails();
                    break;
                case LIST_ITEM_LOCATIONS:
                    showLocations();
                    break;
                case LIST_ITEM_VEHICLES:
                    showVehicles();
                    break;
                case LIST_ITEM_SUPERVISOR:
                    showSupervisor();
                    break;
                case LIST_ITEM_INVITE_FRIENDS:
                    showInviteFriends();
                    break;
                case LIST_ITEM_DO_NOT_CONTACT:
                    showDoNotContact();
                    break;
                // Sign out asks for confirmation first. Delete account goes straight to the
                // reasons screen.
                case LIST_ITEM_SIGN_OUT:
                    confirmSignOut();
                    break;
                case LIST_ITEM_DELETE_ACCOUNT:
                    showDeleteAccount();
                    break;
                default:
                    break;
            }
        }
    }

    private class HeaderViewHolder extends MeHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            // Undoes the clickable setting that the base constructor's listener turned on, so
            // headers do not respond to taps.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
        }
    }

    private class TitleViewHolder extends MeHolder {
        private TextView mTitleTextView;

        private TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_textview);
        }

        private void bind(String title, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
        }
    }

    private class TitleDetailViewHolder extends MeHolder {
        private TextView mTitleTextView;
        private TextView mDetailTextView;

        private TitleDetailViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_detail);

            // Benefit rows show figures only. Turning off clickable after the base constructor
            // keeps them from reacting to taps.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mDetailTextView = itemView.findViewById(R.id.detail_textview);
        }

        private void bind(String title, String detail, int listItem) {
            super.bind(listItem);

            mTitleTextView.setText(title);
            mDetailTextView.setText(detail);
        }
    }

    private class FooterViewHolder extends MeHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            // The footer carries no row id and takes no taps.
            itemView.setClickable(false);
        }
    }

    //endregion
}
