package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.ContactInfo;
import com.peldaria.qummute.model.Redemption;
import com.peldaria.qummute.model.Redemptions;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.RewardRoutes;
import com.peldaria.qummute.standin.StandInServer;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 The Rewards tab from the app's start, against the stand-in server: browsing signed in and signed out, filtering and
 sorting, a reward's details, redeeming (survey, mobile coupon, mail, email) and its refusals, and More's guaranteed
 ride home.
*/
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class RewardsTest {
    /**
     * The Robolectric application, passed to the User and Redemptions calls that need a context.
     */
    private Application mApp;
    /**
     * One listener per test, made in setUp and stopped in tearDown; helpers clear it before
     * sending a request and then await its success or failure message.
     */
    private StandInWait.Messages mMessages;

    /**
     * Started once for the whole class, so tests share one server; that is why each test joins a
     * fresh member and reads counters relative to a baseline.
     */
    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // the host's part: Android creates the content providers of the manifest, Robolectric doesn't (Picasso.get()
        // takes its context from its provider)
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A new listener for each test, paired with the stop in tearDown.
        mMessages = new StandInWait.Messages();
    }

    @After
    public void tearDown() {
        mMessages.stop();
    }

    // 1. Browse
    // ---------

    @Test
    public void aMemberSeesTheRewardsAndTheirBalanceInAList() {
        // 120 points, read back below as the balance once the list has loaded.
        member(120);
        BottomNavActivity activity = AppDriver.start();
        View rewards = openRewards(activity);

        // rewardNames reads only laid-out rows, so seeing all six relies on the 1400dp-tall screen
        // set in the class's Config.
        assertEquals(Arrays.asList("Free small coffee", "Lunch for two", "Movie night for two", "$10 gift card",
                "Bike tune-up", "Guaranteed Ride Home"), rewardNames(rewards));
        // The title counts the rewards listed: six names give "6 Rewards".
        assertEquals("6 Rewards", activity.getTitle().toString());
        assertEquals(120, User.get(mApp).getPointsBalance());

        // the map, then the list again
        RecyclerView list = rewards.findViewById(R.id.recycler_view);
        // Switching views hides the other one as INVISIBLE, not GONE, in both directions.
        menu(activity, R.id.map_item);
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.map_view).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        menu(activity, R.id.list_item);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.INVISIBLE, rewards.findViewById(R.id.map_view).getVisibility());
    }

    @Test
    public void aVisitorSeesTheWelcomeRewardsAndIsAskedToJoinOrSignIn() {
        // Baseline of reward 1's ad views before the app starts, since the shared server may
        // already have counted views from other tests.
        int adViews = RewardRoutes.adViews(1);
        BottomNavActivity activity = AppDriver.start();
        // No member is made, so the app runs signed out; the tab is opened directly because
        // openRewards would wait for the profile reminder and for rows with reward names.
        View rewards = AppDriver.tab(activity, R.id.bottom_nav_rewards, RewardsFragment.class).getView();

        AppDriver.text(rewards, "Get rewards like these for taking greener trips.");
        RecyclerView list = rewards.findViewById(R.id.recycler_view);
        // the header, then the ads of the four rewards that have one
        StandInWait.until("the welcome rewards", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
                && list.getChildCount() == 5);
        // The first ad's view is counted only once its image is handed over, which needs the main
        // looper's clock to move.
        untilClockRuns("the first ad shown and counted", () -> RewardRoutes.adViews(1) > adViews);

        // Row 0 is the header, so row 1 is the first ad.
        AppDriver.click(list.getChildAt(1));
        Dialog dialog = dialogWith("Join or sign in to get rewards like this.");
        press(dialog, DialogInterface.BUTTON_POSITIVE);   // Sign in
        // Lets the delayed switch to the Me tab run before checking it is shown.
        idleFor(300);
        AppDriver.shown(activity, MeFragment.class);
    }

    // 2. Filter and sort
    // ------------------

    @Test
    public void aMemberShowsOneCategorySortedByPoints() {
        // Zero points: member() then skips the award call.
        member(0);
        BottomNavActivity activity = AppDriver.start();
        View rewards = openRewards(activity);

        menu(activity, R.id.refine_item);
        View criteria = AppDriver.shown(activity, RewardsCriteriaFragment.class).getView();
        // All six categories must be offered before one is chosen.
        for (String category : new String[] {"All categories", "Bikes", "Entertainment", "Food & Drink", "Guaranteed Ride Home", "Shopping"}) {
            AppDriver.text(criteria, category);
        }
        AppDriver.tapText(criteria, "Food & Drink");
        AppDriver.tapText(criteria, "Points (high-low)");
        menu(activity, 1001);   // Save

        // The list is read only after the criteria screen has gone, so it reflects the saved
        // filter and order.
        StandInWait.until("the criteria closed", () -> !criteria.isShown());
        // Only these two are Food & Drink, and with Points (high-low) the dearer one comes first;
        // the coffee costs 100.
        assertEquals(Arrays.asList("Lunch for two", "Free small coffee"), rewardNames(rewards));
        assertEquals("2 Rewards", activity.getTitle().toString());
    }

    // 3. A reward's details
    // ---------------------

    @Test
    public void aRewardsDetailsAreShownAndCounted() {
        member(0);
        // Baselines for reward 1's detail and ad counters, for the same shared-server reason as
        // above.
        int detailViews = RewardRoutes.detailViews(1);
        int adViews = RewardRoutes.adViews(1);
        BottomNavActivity activity = AppDriver.start();
        View rewards = openRewards(activity);

        AppDriver.tapText(rewards, "Free small coffee");
        View details = AppDriver.shown(activity, RewardFragment.class).getView();

        AppDriver.text(details, "One small coffee of your choice.");
        AppDriver.text(details, "Only valid at:");
        AppDriver.text(details, "Terms");
        AppDriver.text(details, "One per visit. Show the coupon on your phone before ordering.");
        assertEquals("Redeem for 100 points", ((TextView) details.findViewById(R.id.redeem_text_view)).getText().toString());
        assertEquals("Reward", activity.getTitle().toString());
        // Both counters are checked together while the clock runs, since the ad image arrives in a
        // Picasso batch.
        untilClockRuns("the details and the ad counted", () -> RewardRoutes.detailViews(1) > detailViews
                && RewardRoutes.adViews(1) > adViews);
    }

    // 4. Redeem
    // ---------

    @Test
    public void aMemberAnswersTheSurveyAndRedeemsToAMobileCoupon() {
        // 120 points for a 100-point reward: 120 − 100 = 20 is checked below both in the app and
        // on the server.
        String email = member(120);
        BottomNavActivity activity = AppDriver.start();
        View screen = redeem(activity, "Free small coffee", "Redeem for 100 points");

        AppDriver.text(screen, "How did you get here today?");
        assertEquals("Quick Question (1 of 2)", activity.getTitle().toString());
        // Each answer is followed by idleFor(300) so the next question or prompt has appeared
        // before its text is looked for.
        AppDriver.tapText(screen, "Biked");
        idleFor(300);
        AppDriver.text(screen, "How often do you visit us?");
        assertEquals("Quick Question (2 of 2)", activity.getTitle().toString());
        AppDriver.tapText(screen, "First time");
        idleFor(300);

        AppDriver.text(screen, "Use your reward now?");
        AppDriver.tapText(screen, "Sure!");
        // The confirmation is found by part of its message, then confirmed with its positive
        // button.
        press(dialogWith("to use this reward on this device before it expires."), DialogInterface.BUTTON_POSITIVE);

        View coupon = AppDriver.shown(activity, RewardCouponFragment.class).getView();
        // The member is new, so the first redemption on the server is the one just made.
        Member member = Members.byEmail(email);
        JsonObject redemption = member.mRedemptions.get(0);
        // The promo code is issued by the server, so the expected text is read from its record
        // rather than written here.
        String promoCode = redemption.getAsJsonObject("coupon").get("promo_code").getAsString();
        AppDriver.text(coupon, "Promo code: " + promoCode);
        AppDriver.text(coupon, "Rita Rider");
        AppDriver.text(coupon, "Expires in");
        assertEquals("Your Coupon", activity.getTitle().toString());

        assertEquals(20, User.get(mApp).getPointsBalance());
        assertEquals(20, member.pointsBalance());
        // The server's record keeps both survey answers under their keys; these are the values the
        // taps on Biked and First time sent.
        assertEquals("112", redemption.getAsJsonObject("answers").get("11").getAsString());
        assertEquals("121", redemption.getAsJsonObject("answers").get("12").getAsString());
    }

    @Test
    public void aRewardByMailGoesToTheMailingAddress() throws Exception {
        // 300 points for a 250-point reward, leaving 300 − 250 = 50.
        String email = member(300);
        // Set before the app starts, so the mail step offers this address to tap.
        setMailingAddress(email, "Rita Rider", "12 Elm St", "Springfield", "IL", "62704");
        BottomNavActivity activity = AppDriver.start();
        View screen = redeem(activity, "Bike tune-up", "Redeem for 250 points");

        AppDriver.text(screen, "Where should we mail your reward?");
        AppDriver.tapText(screen, "12 Elm St");
        // The match spans lines because dialogWith joins the dialog's texts with newlines.
        press(dialogWith("We'll mail it to:\nRita Rider\n12 Elm St"), DialogInterface.BUTTON_POSITIVE);

        AppDriver.text(AppDriver.shown(activity, RewardRedeemedFragment.class).getView(), "Share!");
        JsonObject redemption = Members.byEmail(email).mRedemptions.get(0);
        // The chosen address is copied into the server's redemption record.
        assertEquals("12 Elm St", redemption.get("user_address1").getAsString());
        assertEquals("62704", redemption.get("user_zipcode").getAsString());
        assertEquals(50, User.get(mApp).getPointsBalance());
    }

    @Test
    public void aRewardByEmailGoesToTheChosenAddress() {
        // 500 points, exactly the card's cost, so the balance ends at 0.
        String email = member(500);
        // A first fetch before redeeming shows a fresh member has none, so the later fetch proves
        // the download brings in the new one.
        assertEquals(0, redemptions().size());
        BottomNavActivity activity = AppDriver.start();
        View screen = redeem(activity, "$10 gift card", "Redeem for 500 points");

        AppDriver.text(screen, "Where should we email your reward?");
        // The member's own email is one of the offered addresses.
        AppDriver.tapText(screen, email);
        press(dialogWith("Redeem \"$10 gift card\" for 500 points?"), DialogInterface.BUTTON_POSITIVE);

        AppDriver.text(AppDriver.shown(activity, RewardRedeemedFragment.class).getView(), "Share!");
        JsonObject redemption = Members.byEmail(email).mRedemptions.get(0);
        assertEquals(email, redemption.get("email").getAsString());
        assertEquals(0, User.get(mApp).getPointsBalance());
        // the member's redemptions, downloaded again since the last one
        List<Redemption> redemptions = redemptions();
        assertEquals(1, redemptions.size());
        assertEquals("$10 gift card", redemptions.get(0).getReward().getName());
        assertEquals(500, redemptions.get(0).getReward().getPoints());
        assertEquals(email, redemptions.get(0).getReward().getFulfillment().getEmails().get(0));
    }

    @Test
    public void withoutEnoughPointsTheAppRefusesToRedeem() {
        // 100 points against a 500-point reward; the app refuses, and the server records nothing.
        String email = member(100);
        BottomNavActivity activity = AppDriver.start();
        View rewards = openRewards(activity);
        AppDriver.tapText(rewards, "$10 gift card");
        View details = AppDriver.shown(activity, RewardFragment.class).getView();
        AppDriver.tapText(details, "Redeem for 500 points");

        // Only waited for: the refusal's presence is the check, no button is pressed.
        dialogWith("You don't have enough points to redeem this reward. Want more points? Record a trip!");
        assertTrue(Members.byEmail(email).mRedemptions.isEmpty());
    }

    @Test
    public void aRewardNoLongerAvailableIsRefusedWithTheServersMessage() {
        // 400 points cover the 300-point cost, so this refusal comes from the server, and the
        // balance stays 400.
        String email = member(400);
        BottomNavActivity activity = AppDriver.start();
        View screen = redeem(activity, "Movie night for two", "Redeem for 300 points");

        AppDriver.tapText(screen, "Sure!");
        press(dialogWith("to use this reward on this device before it expires."), DialogInterface.BUTTON_POSITIVE);

        dialogWith("Sorry, this reward is no longer available.");
        assertTrue(Members.byEmail(email).mRedemptions.isEmpty());
        assertEquals(400, Members.byEmail(email).pointsBalance());
    }

    // 5. More -> guaranteed ride home
    // -------------------------------

    @Test
    public void moreOpensTheGuaranteedRideHomeRewardAfterTheRewardsWereBrowsed() {
        // The Rewards tab is browsed first, as the test's case requires, before More is opened.
        member(0);
        BottomNavActivity activity = AppDriver.start();
        openRewards(activity);
        View more = AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class).getView();
        // the poll that opens by itself is closed
        MoreScreens.closePoll(activity);
        StandInWait.until("the More list", () -> more.isShown());

        AppDriver.tapText(more, "Guaranteed Ride Home");
        idleFor(300);
        // More's entry lands on the Rewards tab, which shows the reminder again, then only the
        // guaranteed ride home reward.
        View rewards = AppDriver.shown(activity, RewardsFragment.class).getView();
        dismissProfileReminder();
        AppDriver.text(rewards, "Guaranteed Ride Home");
        assertEquals(Arrays.asList("Guaranteed Ride Home"), rewardNames(rewards));

        AppDriver.tapText(rewards, "Guaranteed Ride Home");
        View details = AppDriver.shown(activity, RewardFragment.class).getView();
        AppDriver.text(details, "A free ride home in an emergency on a day you did not drive alone.");
        // This reward costs 0 points.
        AppDriver.text(details, "Redeem for 0 points");
    }

    // Helpers
    // -------

    // Joins as a new member (email verified) and gives them points as the server's admins would; returns the email
    private String member(int points) {
        // joinNewMember returns the email it joined with, which the caller uses to find the member
        // on the server.
        String email = AppDriver.joinNewMember("Rita", "Rider");
        // Cleared first so the await below matches this refresh's answer; either outcome ends the
        // wait, and neither is asserted here.
        mMessages.clear();
        User.get(mApp).refreshInfo(mApp);
        mMessages.await(User.GotUserInfoMessage.class, User.FailedToGetUserInfoMessage.class);
        // Zero or fewer points makes no call to the server.
        if (points > 0) {
            RewardRoutes.awardPoints(email, points, "Points for testing");
        }
        return email;
    }

    private List<Redemption> redemptions() {
        mMessages.clear();
        Redemptions.get().fetchRedemptions(mApp);
        // Asserting the success class makes a failed download fail the test here instead of
        // returning a stale list.
        assertEquals(Redemptions.GotRedemptionsMessage.class,
                mMessages.await(Redemptions.GotRedemptionsMessage.class, Redemptions.FailedToGetRedemptionsMessage.class));
        return Redemptions.get().getRedemptions();
    }

    /**
     * The JSON keys are those ContactInfo reads; the await fails the test unless the change is
     * confirmed.
     */
    private void setMailingAddress(String email, String name, String street, String city, String state, String zip) throws Exception {
        JSONObject json = new JSONObject();
        json.put("primary_email", email);
        json.put("mailing_name", name);
        json.put("user_address1", street);
        json.put("user_city", city);
        json.put("user_state", state);
        json.put("user_zipcode", zip);
        mMessages.clear();
        User.get(mApp).changeContactInfo(mApp, new ContactInfo(json), null);
        assertEquals(User.ChangedUserContactInfoMessage.class,
                mMessages.await(User.ChangedUserContactInfoMessage.class, User.FailedToChangeUserContactInfoMessage.class));
    }

    // The Rewards tab, its list downloaded; returns its view
    private static View openRewards(BottomNavActivity activity) {
        View rewards = AppDriver.tab(activity, R.id.bottom_nav_rewards, RewardsFragment.class).getView();
        dismissProfileReminder();
        // Waits until at least one row with a reward name is laid out, meaning the list has
        // downloaded.
        StandInWait.until("the rewards", () -> !rewardNames(rewards).isEmpty());
        return rewards;
    }

    // A new member's account is not set up: the tab reminds them to complete their profile, and they go back
    private static void dismissProfileReminder() {
        // dialogWith waits for the reminder, so any caller of openRewards or this method fails if
        // it never appears; cancel closes it without pressing a button.
        dialogWith("Please complete your profile to see all of your local rewards.").cancel();
    }

    // From the Rewards tab, a reward's details, then its Redeem button; returns the screen of the overlays
    private static View redeem(BottomNavActivity activity, String reward, String button) {
        View rewards = openRewards(activity);
        AppDriver.tapText(rewards, reward);
        View details = AppDriver.shown(activity, RewardFragment.class).getView();
        AppDriver.tapText(details, button);
        // The survey, the use-now prompt and the address choices all appear in this overlay
        // container, not in the reward's details.
        return activity.findViewById(R.id.overlay_fragment_container);
    }

    private static List<String> rewardNames(View rewards) {
        List<String> names = new ArrayList<>();
        RecyclerView list = rewards.findViewById(R.id.recycler_view);
        // Goes over laid-out children only; rows without a name view, such as a header or an ad,
        // are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.offer_text_view);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static void menu(BottomNavActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // The condition is already true, so this only gives the click's handling one StandInWait
        // pass before the caller reads the screen.
        StandInWait.until("the menu item is handled", () -> true);
    }

    // Waits for a shown dialog with this text (title, message or button)
    private static Dialog dialogWith(String text) {
        // A one-element array lets the lambda hand the found dialog back out.
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog with \"" + text + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs also lists dialogs shown earlier, so those no longer showing are
                // skipped.
                if (dialog.isShowing() && String.join("\n", AppDriver.texts(dialog.getWindow().getDecorView())).contains(text)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void press(Dialog dialog, int button) {
        // The app shows both platform and androidx AlertDialogs; a dialog of any other type would
        // fail the cast.
        View view = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button);
        AppDriver.click(view);
    }

    // Waits while the app's clock runs: Picasso hands its loaded images over in batches, 200 ms apart
    private static void untilClockRuns(String what, BooleanSupplier condition) {
        StandInWait.until(what, () -> {
            // Each poll moves the main clock 50 ms, so a Picasso batch due 200 ms later is handed
            // over after about four polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static void idleFor(int ms) {
        // Moves the clock by a fixed amount so posted steps due within it run, then gives them one
        // StandInWait pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StandInWait.until("the delayed step", () -> true);
    }
}
