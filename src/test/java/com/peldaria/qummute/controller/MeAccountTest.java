package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The Me tab's account jobs: join, sign in and out, a refused password. */
@RunWith(RobolectricTestRunner.class)
public class MeAccountTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Before
    public void signedOut() {
        signOutIfSignedIn();
    }

    @Test
    public void joinSignOutSignInAndAWrongPasswordIsRefused() {
        BottomNavActivity activity = AppDriver.start();
        MeFragment me = AppDriver.shown(activity, MeFragment.class);
        AppDriver.text(me.getView(), "Sign in to your account");

        // Join
        AppDriver.tapText(me.getView(), "Not a member yet? Join");
        String email = "joe." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        type(me.getView().findViewById(R.id.me_first_name_edit_text), "Joe");
        type(me.getView().findViewById(R.id.me_last_name_edit_text), "Rider");
        type(me.getView().findViewById(R.id.me_email_edit_text), email);
        type(me.getView().findViewById(R.id.me_password_edit_text), AppDriver.PASSWORD);
        AppDriver.click(me.getView().findViewById(R.id.me_submit_button));

        // a new member starts with the profile; back on Me, the member's name and the account rows
        AppDriver.text(me.getView(), "Profile");
        later(Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
        AppDriver.shown(activity, ProfileFragment.class);
        activity.onBackPressed();
        me = AppDriver.shown(activity, MeFragment.class);
        AppDriver.text(me.getView(), "Joe Rider");

        // Sign out
        signOutThroughMe(activity, me);

        // Sign in with that account
        type(me.getView().findViewById(R.id.me_email_edit_text), email);
        type(me.getView().findViewById(R.id.me_password_edit_text), AppDriver.PASSWORD);
        AppDriver.click(me.getView().findViewById(R.id.me_submit_button));
        showRow(me.getView(), "Joe Rider");
        assertTrue(User.get(activity).isLoggedIn());

        // A wrong password is refused
        signOutThroughMe(activity, me);
        type(me.getView().findViewById(R.id.me_email_edit_text), email);
        type(me.getView().findViewById(R.id.me_password_edit_text), "not" + AppDriver.PASSWORD);
        AppDriver.click(me.getView().findViewById(R.id.me_submit_button));
        AppDriver.text(me.getView(), "The email or password you entered is incorrect");
        assertFalse(User.get(activity).isLoggedIn());
    }

    @Test
    public void theLinkInTheVerificationEmailVerifiesItAndOpensEmails() {
        String email = joinThroughUser("Val", "Green");
        BottomNavActivity activity = AppDriver.start();
        dialogWith(Globals.VERIFY_YOUR_ACCOUNT_ALERT_TITLE);
        dismissDialogs();

        BottomNavActivity linked = AppDriver.openLink("https://localhost/email_verify.php?c=" + Members.verifyCodeSentTo(email));
        later(300);
        button(dialogWith("Thanks for verifying your email address!"), DialogInterface.BUTTON_POSITIVE);
        later(Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
        AppDriver.shown(linked, EmailsFragment.class);

        // the server has it verified: the account read again asks for no verification
        StandInWait.Messages messages = new StandInWait.Messages();
        User.get(activity).refreshInfo(activity);
        messages.await(User.GotUserInfoMessage.class);
        messages.stop();
        assertFalse(User.get(activity).isVerifyEmail());
    }

    @Test
    public void aLinkWithAnUnknownCodeIsRefused() {
        joinThroughUser("Val", "Green");
        AppDriver.openLink("https://localhost/email_verify.php?c=notacode");
        later(300);
        dialogWith("Sorry, we couldn't verify your email address.");
        assertTrue(User.get(RuntimeEnvironment.getApplication()).isVerifyEmail());
    }

    @Test
    public void anExpiredPasswordTakesTheMemberFromMoreToPassword() {
        String email = AppDriver.joinNewMember("Pat", "Old");
        Members.byEmail(email).expire(true, false);
        signInThroughUser(email, AppDriver.PASSWORD);

        BottomNavActivity activity = AppDriver.start();
        dialogWith(Globals.PASSWORD_EXPIRED_ALERT_MESSAGE);
        dismissDialogs();
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        button(dialogWith(Globals.PASSWORD_EXPIRED_ALERT_MESSAGE), DialogInterface.BUTTON_POSITIVE);
        later(300);
        later(Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
        AppDriver.shown(activity, PasswordFragment.class);
    }

    @Test
    public void anExpiredProfileTakesTheMemberFromRewardsToProfile() {
        String email = AppDriver.joinNewMember("Pat", "Old");
        Members.byEmail(email).expire(false, true);
        signInThroughUser(email, AppDriver.PASSWORD);

        BottomNavActivity activity = AppDriver.start();
        dialogWith(Globals.PROFILE_EXPIRED_ALERT_TITLE);
        dismissDialogs();
        AppDriver.tab(activity, R.id.bottom_nav_rewards, RewardsFragment.class);
        button(dialogWith(Globals.PROFILE_EXPIRED_ALERT_MESSAGE), DialogInterface.BUTTON_POSITIVE);
        later(300);
        later(Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
        AppDriver.shown(activity, ProfileFragment.class);
    }

    // Helpers

    /** Joins through the app's session (User) with the email not yet verified; returns the email. */
    static String joinThroughUser(String firstName, String lastName) {
        String email = firstName.toLowerCase() + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).join(RuntimeEnvironment.getApplication(), email, AppDriver.PASSWORD, firstName, lastName);
            assertEquals(User.JoinDoneMessage.class, messages.await(User.JoinDoneMessage.class, User.FailedToJoinMessage.class));
        } finally {
            messages.stop();
        }
        return email;
    }

    /** Signs in through the app's session (User), as a member who signed in before starting the app. */
    static void signInThroughUser(String email, String password) {
        signOutIfSignedIn();
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).signInWithEmail(RuntimeEnvironment.getApplication(), email, password, null);
            assertEquals(User.SignInDoneMessage.class, messages.await(User.SignInDoneMessage.class, User.FailedToSignInMessage.class));
        } finally {
            messages.stop();
        }
    }

    static void signOutThroughMe(BottomNavActivity activity, MeFragment me) {
        dismissDialogs();
        tapRow(me.getView(), "Sign out");
        Dialog confirm = dialogWith("Are you sure you want to sign out?");
        button(confirm, DialogInterface.BUTTON_POSITIVE);
        AppDriver.text(me.getView(), "Sign in to your account");
        assertFalse(User.get(activity).isLoggedIn());
    }

    /** Scrolls the view's list (a RecyclerView) until a row with this text shows, and taps it. */
    static void tapRow(View root, String text) {
        showRow(root, text);
        AppDriver.tapText(root, text);
    }

    /** Scrolls the view's list (a RecyclerView) until a row with this text shows; returns that text's view. */
    static View showRow(View root, String text) {
        RecyclerView list = recycler(root);
        StandInWait.until("a list with rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> seen = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (String shown : AppDriver.texts(list)) {
                if (shown.contains(text)) {
                    return AppDriver.text(list, text);
                }
                seen.add(shown);
            }
        }
        throw new AssertionError("No row \"" + text + "\" in " + seen);
    }

    static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the main looper's clock run on by this much (postDelayed work). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StandInWait.until("the delayed work is done", () -> true);
    }

    static void type(EditText editText, String text) {
        editText.requestFocus();
        editText.setText(text);
    }

    /** Waits for a shown dialog with this text (title, message or a view in it); returns it. */
    static Dialog dialogWith(String text) {
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog with \"" + text + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getWindow() != null) {
                    for (String shown : AppDriver.texts(dialog.getWindow().getDecorView())) {
                        if (shown.contains(text)) {
                            found[0] = dialog;
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    static void button(Dialog dialog, int which) {
        AppDriver.click(((AlertDialog) dialog).getButton(which));
    }

    static void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        StandInWait.until("dialogs closed", () -> true);
    }

    static void signOutIfSignedIn() {
        User user = User.get(RuntimeEnvironment.getApplication());
        if (user.isLoggedIn()) {
            StandInWait.Messages messages = new StandInWait.Messages();
            try {
                user.signOut(RuntimeEnvironment.getApplication());
                messages.await(User.SignOutDoneMessage.class);
            } finally {
                messages.stop();
            }
        }
        assertEquals(false, user.isLoggedIn());
    }
}
