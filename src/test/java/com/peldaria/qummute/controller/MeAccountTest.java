package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.MeScreens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;
import com.peldaria.qummute.view.Format;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.UUID;

/** The Me tab's account jobs: join, sign in and out, a refused password; the benefits summary; the email verification link; the forced password and profile updates. */
@RunWith(RobolectricTestRunner.class)
public class MeAccountTest {

    @BeforeClass
    public static void startStandIn() {
        // Started per class, not per test, so the tests rely only on members they create
        // themselves.
        StandInServer.start();
    }

    @Before
    public void signedOut() {
        // A new event bus keeps subscribers and messages left by an earlier test from reaching
        // this one, and signing out gives each test the same start whatever order they run in.
        freshEventBus();
        signOutIfSignedIn();
    }

    @Test
    public void joinSignOutSignInAndAWrongPasswordIsRefused() {
        BottomNavActivity activity = AppDriver.start();
        MeFragment me = AppDriver.shown(activity, MeFragment.class);
        // Signed out, Me shows the sign-in form, so this fails at once if a session survived the
        // setup.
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
        showRow(me.getView(), "Profile");
        // The app moves on to the next screen only after this delay, so the clock is advanced by
        // it before ProfileFragment is expected.
        later(Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
        AppDriver.shown(activity, ProfileFragment.class);
        // Back returns to Me, which now lists the signed-in member's name in place of the form.
        activity.onBackPressed();
        me = AppDriver.shown(activity, MeFragment.class);
        showRow(me.getView(), "Joe Rider");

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
        // Putting a prefix before the right password gives one that cannot match, whatever
        // AppDriver.PASSWORD holds.
        type(me.getView().findViewById(R.id.me_password_edit_text), "not" + AppDriver.PASSWORD);
        AppDriver.click(me.getView().findViewById(R.id.me_submit_button));
        AppDriver.text(me.getView(), "The email or password you entered is incorrect");
        // The refusal must leave no session, not merely show the message.
        assertFalse(User.get(activity).isLoggedIn());
    }

    @Test
    public void theSummaryShowsTheBenefitsOfTheTripsRecorded() throws Exception {
        String email = TripsDriver.signInAsNewMember("Bea", "Biker");
        Date today = Calendar.get().today();
        TripsDriver.recordTrip(6, today, true);     // biked there and back, 1.5 miles each way: 20 points + 1 a mile
        TripsDriver.recordTrip(13, today, false);   // transit one way: 10 points
        BottomNavActivity activity = AppDriver.start();
        MeFragment me = meWithBenefits(activity);
        // The bike trip's 20 points plus 3 for its 1.5 miles each way, plus 10 for transit, make
        // 33; 5 miles not driven then leaves 2 for the transit trip beside the bike's 3.
        assertTrue(TripsDriver.shows(row(me.getView(), "Points balance"), Format.get().points(33)));
        assertTrue(TripsDriver.shows(row(me.getView(), "Trips recorded"), Format.get().trips(2)));
        assertTrue(TripsDriver.shows(row(me.getView(), "Miles not driven"), Format.get().miles(5)));

        // the transit trip deleted (what a trip's Delete calls), then Trips and back to Me: the bike trip's alone
        StandInWait.Messages messages = new StandInWait.Messages();
        // The listener is set up before deleteTrip so its message cannot be missed, and stopped in
        // finally so a failed wait leaves nothing listening into later tests.
        try {
            new Trips().deleteTrip(activity, Members.byEmail(email).mTrips.get(1).get("id").getAsInt());
            messages.await(Trips.DeletedTripMessage.class);
        } finally {
            messages.stop();
        }
        // Going to Trips and back makes Me read the benefits again; the answer may come after the
        // tab shows, so the first row is waited for.
        TripsDriver.tripsTab(activity);
        MeFragment meAgain = (MeFragment) AppDriver.tab(activity, R.id.bottom_nav_me, MeFragment.class);
        // 33 less the transit trip's 10 leaves 23, and 5 miles less its 2 leaves the bike trip's
        // 3.
        StandInWait.until("the benefits after the deletion", () -> TripsDriver.shows(row(meAgain.getView(), "Points balance"), Format.get().points(23)));
        assertTrue(TripsDriver.shows(row(meAgain.getView(), "Trips recorded"), Format.get().trips(1)));
        assertTrue(TripsDriver.shows(row(meAgain.getView(), "Miles not driven"), Format.get().miles(3)));
    }

    @Test
    public void theLinkInTheVerificationEmailVerifiesItAndOpensEmails() {
        // The member exists before the app starts, so the first start finds an unverified account
        // and raises the verify alert, dismissed here.
        String email = AppDriver.join("Val", "Green");
        BottomNavActivity activity = AppDriver.start();
        dialogWith(Globals.VERIFY_YOUR_ACCOUNT_ALERT_TITLE);
        dismissDialogs();

        BottomNavActivity linked = AppDriver.openLink("https://localhost/email_verify.php?c=" + Members.verifyCodeSentTo(email));
        // 300 ms lets the verification request answer before its dialog is looked for.
        later(300);
        button(dialogWith("Thanks for verifying your email address!"), DialogInterface.BUTTON_POSITIVE);
        later(Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
        AppDriver.shown(linked, EmailsFragment.class);

        // the server has it verified: the account read again asks for no verification
        StandInWait.Messages messages = new StandInWait.Messages();
        // Reading the account again and waiting for its message shows the flag now comes from the
        // server.
        User.get(activity).refreshInfo(activity);
        messages.await(User.GotUserInfoMessage.class);
        messages.stop();
        assertFalse(User.get(activity).isVerifyEmail());
    }

    @Test
    public void aLinkWithAnUnknownCodeIsRefused() {
        AppDriver.join("Val", "Green");
        // No activity is started here, so User is read through the application instead.
        AppDriver.openLink("https://localhost/email_verify.php?c=notacode");
        later(300);
        dialogWith("Sorry, we couldn't verify your email address.");
        // A refused code leaves the account still needing verification.
        assertTrue(User.get(RuntimeEnvironment.getApplication()).isVerifyEmail());
    }

    @Test
    public void anExpiredPasswordTakesTheMemberFromMoreToPassword() {
        String email = AppDriver.joinNewMember("Pat", "Old");
        // Only the password is marked expired here; the next test sets the other flag, for the
        // profile.
        Members.byEmail(email).expire(true, false);
        // The sign-in comes before the app starts, so the expiry is known on the first start and
        // its alert shows at once.
        signInThroughUser(email, AppDriver.PASSWORD);

        BottomNavActivity activity = AppDriver.start();
        // The alert comes at start and again when More opens; only the second, answered positive,
        // leads to the password screen.
        dialogWith(Globals.PASSWORD_EXPIRED_ALERT_MESSAGE);
        dismissDialogs();
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        button(dialogWith(Globals.PASSWORD_EXPIRED_ALERT_MESSAGE), DialogInterface.BUTTON_POSITIVE);
        // 300 ms for the answer to be handled, then the app's own delay before it changes screens.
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
}
