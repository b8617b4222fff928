package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.DoNotContact;
import com.peldaria.qummute.model.EmailNotifications;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.Vehicles;
import com.peldaria.qummute.standin.AccountRoutes;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.SystemActivityDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Random;

/**
 The Me tab's account settings, from the app's start as a signed-in member against the stand-in server: email
 notifications, saved locations, vehicles, the do-not-contact list, inviting friends, the supervisor and deleting
 the account.
*/
@RunWith(RobolectricTestRunner.class)
public class MeAccountSettingsTest {

    /**
     * Set by meTab; the helpers look for views, menus and started activities in it.
     */
    private BottomNavActivity mActivity;
    private String mEmail;

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    // A fresh start of the app holds nothing of an earlier member (here the model's singletons outlive a test)
    @Before
    public void forgetEarlierMembers() {
        // These screens read both lists, so emptying them keeps each test's rows to its own
        // member.
        Vehicles.get().clearVehicles();
        DoNotContact.get().clearDoNotContact();
    }

    // Email notifications
    // -------------------

    @Test
    public void emailSettingsChangedAreReadBackFromTheServer() {
        meTab("Emma", "Stone");
        openMeRow("Emails");
        AppDriver.shown(mActivity, EmailsFragment.class);
        Switch drawings = switchShown(R.id.drawing_winners_primary_switch);
        // The switch turns on once the member's settings arrive; waiting for it keeps the click
        // below from racing that read.
        StandInWait.until("the settings read", drawings::isChecked);

        // Registered before the click, so the change message, posted from the call's own thread,
        // can't be missed.
        StandInWait.Messages messages = new StandInWait.Messages();
        AppDriver.click(drawings);
        messages.await(EmailNotifications.ChangedEmailNotificationsMessage.class);
        messages.stop();

        // Leaving and reopening the screen makes it read the settings again, so the states below
        // come from the server, not from the view just clicked.
        mActivity.onBackPressed();
        openMeRow("Emails");
        AppDriver.shown(mActivity, EmailsFragment.class);
        Switch drawingsAgain = switchShown(R.id.drawing_winners_primary_switch);
        Switch features = switchShown(R.id.new_features_primary_switch);
        // The new-features switch turning on marks the second read as done; only then is the
        // drawing switch's stored off state checked.
        StandInWait.until("the settings read again", features::isChecked);
        assertFalse(drawingsAgain.isChecked());
    }

    @Test
    public void aSecondarySwitchWithoutASecondaryEmailOffersToAddOne() {
        meTab("Mia", "Chen");
        openMeRow("Emails");
        AppDriver.shown(mActivity, EmailsFragment.class);
        StandInWait.until("the settings read", switchShown(R.id.whats_new_primary_switch)::isChecked);
        Switch secondary = switchShown(R.id.whats_new_secondary_switch);

        // This member has no secondary email on the account.
        AppDriver.click(secondary);

        // Instead of turning on, the switch offers to add an email and stays unchecked.
        AppDriver.text(dialogAfterDelays(null).getWindow().getDecorView(), "You don't have a secondary email.  Would you like to add one?");
        assertFalse(secondary.isChecked());
    }

    // Saved locations
    // ---------------

    @Test
    public void aLocationAddedByItsAddressIsListedThenDeleted() {
        meTab("Liam", "Park");
        openMeRow("Locations");
        LocationsFragment locations = AppDriver.shown(mActivity, LocationsFragment.class);
        // The empty list's prompt shows that a new member starts with no saved locations.
        AppDriver.text(locations.getView(), "Come on, add a location");

        shadowOf(mActivity).clickMenuItem(R.id.menu_item1);
        AppDriver.shown(mActivity, SelectLocationFragment.class);
        // Typing in the search bar fills the overlay's list with matching places.
        searchBar().setText("1600 Pennsylvania");
        RecyclerView places = mActivity.findViewById(R.id.overlay_fragment_container).findViewById(R.id.recycler_view);
        AppDriver.click(rowOf(places, "The White House"));

        // Picking a place opens a naming dialog, its field prefilled with the place's name.
        Dialog nameDialog = dialogAfterDelays(null);
        TextView name = nameDialog.findViewById(R.id.edit_text);
        assertEquals("The White House", name.getText().toString());
        name.setText("Meetings downtown");
        clickButton(nameDialog, DialogInterface.BUTTON_POSITIVE);

        locations = AppDriver.shown(mActivity, LocationsFragment.class);
        RecyclerView list = locations.getView().findViewById(R.id.recycler_view);
        View row = rowOf(list, "Meetings downtown");
        // The row shows the name just given together with the picked place's full address.
        assertTrue(AppDriver.texts(row).contains("1600 Pennsylvania Ave NW, Washington, DC 20500, USA"));

        swipeLeft(list, row);
        StandInWait.until("the row gone", () -> !AppDriver.texts(list).contains("Meetings downtown"));
        assertTrue(Members.byEmail(mEmail).mLocations.isEmpty());
    }

    @Test
    public void theHomeLocationCannotBeDeleted() {
        meTab("Lena", "Ortiz");
        Members.byEmail(mEmail).mLocations.add(savedLocation("Home", Member.LOCATION_HOME));
        openMeRow("Locations");
        RecyclerView list = AppDriver.shown(mActivity, LocationsFragment.class).getView().findViewById(R.id.recycler_view);

        swipeLeft(list, rowOf(list, "Home"));

        AppDriver.text(dialogAfterDelays(null).getWindow().getDecorView(), "Your home address is required and can't be deleted.");
        assertEquals(1, Members.byEmail(mEmail).mLocations.size());
    }

    // Rename is offered from a location's marker on the map (LocationsFragment's info window), and the map never
    // becomes ready here: this is the app's rename of a listed location, as that menu makes it
    @Test
    public void aRenamedLocationKeepsItsPlace() {
        meTab("Kai", "Moreno");
        Members.byEmail(mEmail).mLocations.add(savedLocation("Gym", 3));
        Application app = RuntimeEnvironment.getApplication();
        StandInWait.Messages messages = new StandInWait.Messages();
        // The seeded location reaches the Locations model only through a refresh, awaited by its
        // message.
        Locations.get().refreshLocations(app);
        messages.await(Locations.GotLocationsMessage.class);

        Locations.get().getLocations().get(0).rename(app, "Climbing gym");
        messages.await(Location.RenameLocationDoneMessage.class);
        // Without clearing, the first GotLocationsMessage would end the next await at once, before
        // the renamed list is read.
        messages.clear();
        Locations.get().refreshLocations(app);
        messages.await(Locations.GotLocationsMessage.class);
        messages.stop();

        // Only the name changed: the street and latitude still match the seeded location.
        Location renamed = Locations.get().getLocations().get(0);
        assertEquals("Climbing gym", renamed.getName());
        assertEquals("1 Market St", renamed.getAddress().getStreet());
        assertEquals(37.7942, renamed.getLatitude(), 1e-6);
    }

    // Vehicles
    // --------

    @Test
    public void vehiclesAddedFromFuelEconomyOrByHandTakeTurnsAsPrimaryAndAreDeleted() {
        meTab("Noah", "Reyes");
        openMeRow("Vehicles");
        VehiclesFragment vehicles = AppDriver.shown(mActivity, VehiclesFragment.class);
        AppDriver.text(vehicles.getView(), "Got a vehicle? Add it!");

        // year -> make -> model -> option -> color, and the mpg comes from fueleconomy.gov
        shadowOf(mActivity).clickMenuItem(R.id.menu_item1);
        RecyclerView form = AppDriver.shown(mActivity, VehicleAddFragment.class).getView().findViewById(R.id.recycler_view);
        // Picks run in order, each one waiting until its value shows as selected, so the next row
        // is filled from the choice before it.
        pick(form, "Year:", "2023");
        pick(form, "Make:", "Toyota");
        pick(form, "Model:", "Prius");
        pick(form, "Options:", "Auto (AV-S6), 4 cyl, 2.0 L");
        pick(form, "Color:", "Blue");
        EditText mpg = rowOf(form, "MPG:").findViewById(R.id.edit_text);
        // The mpg field fills in by itself after the option is picked, and only after an
        // asynchronous answer.
        StandInWait.until("the mpg from fueleconomy.gov", () -> mpg.getText().toString().equals("57.0"));
        // The description is built from color, year, make and model, e.g. Blue, 2023, Toyota and
        // Prius give this text.
        assertEquals("Blue 2023 Toyota Prius", ((EditText) rowOf(form, "Descrip.:").findViewById(R.id.edit_text)).getText().toString());
        AppDriver.click(rowOf(form, "Add").findViewById(R.id.button));
        // Passing null accepts any new showing dialog that is not the loading one.
        Dialog added = dialogAfterDelays(null);
        AppDriver.text(added.getWindow().getDecorView(), "Vehicle Added");
        clickButton(added, DialogInterface.BUTTON_POSITIVE);

        // a vehicle fueleconomy.gov doesn't list: the member gives its mpg
        vehicles = AppDriver.shown(mActivity, VehiclesFragment.class);
        RecyclerView list = vehicles.getView().findViewById(R.id.recycler_view);
        // The first vehicle added is primary, so its row shows the check mark.
        assertTrue(checked(rowOf(list, "Blue 2023 Toyota Prius")));
        shadowOf(mActivity).clickMenuItem(R.id.menu_item1);
        form = AppDriver.shown(mActivity, VehicleAddFragment.class).getView().findViewById(R.id.recycler_view);
        // With year other the catalogue rows are not used, so mpg and description are typed by
        // hand.
        pick(form, "Year:", "other");
        pick(form, "Color:", "Red");
        ((EditText) rowOf(form, "MPG:").findViewById(R.id.edit_text)).setText("21");
        ((EditText) rowOf(form, "Descrip.:").findViewById(R.id.edit_text)).setText("Company van");
        AppDriver.click(rowOf(form, "Add").findViewById(R.id.button));
        // The first confirmation is passed as before, so the wait ends only on the dialog for this
        // second add.
        added = dialogAfterDelays(added);
        clickButton(added, DialogInterface.BUTTON_POSITIVE);

        vehicles = AppDriver.shown(mActivity, VehiclesFragment.class);
        RecyclerView vehicleList = vehicles.getView().findViewById(R.id.recycler_view);
        // A second vehicle is not primary until chosen.
        assertFalse(checked(rowOf(vehicleList, "Company van")));
        AppDriver.click(rowOf(vehicleList, "Company van"));
        // Clicking a row opens its options dialog; the last confirmation is excluded so it can't
        // be taken for this dialog.
        Dialog options = dialogAfterDelays(added);
        AppDriver.tapText(options.getWindow().getDecorView(), "Make Primary Vehicle");
        // Making the van primary also moves the check mark off the other vehicle.
        StandInWait.until("the van primary", () -> checked(rowOf(vehicleList, "Company van")));
        assertFalse(checked(rowOf(vehicleList, "Blue 2023 Toyota Prius")));

        // deleting the primary vehicle makes the one left primary
        AppDriver.click(rowOf(vehicleList, "Company van"));
        AppDriver.tapText(dialogAfterDelays(null).getWindow().getDecorView(), "Delete");
        StandInWait.until("the van gone", () -> !AppDriver.texts(vehicleList).contains("Company van"));
        StandInWait.until("the Prius primary again", () -> checked(rowOf(vehicleList, "Blue 2023 Toyota Prius")));
        assertEquals(1, Members.byEmail(mEmail).state(AccountRoutes.State.class).mVehicles.size());
    }

    @Test
    public void aYearChangedToOtherLeavesTheFuelEconomyMakeAndVehicleBehind() {
        RecyclerView form = vehicleForm("Ida", "Varga");
        pick(form, "Year:", "2023");
        pick(form, "Make:", "Toyota");
        pick(form, "Model:", "Prius");
        pick(form, "Options:", "Auto (AV-S6), 4 cyl, 2.0 L");
        // Switching back to other after a full catalogue pick; the make and vehicle picked before
        // must not go out with the vehicle.
        pick(form, "Year:", "other");
        pick(form, "Color:", "Red");
        ((EditText) rowOf(form, "MPG:").findViewById(R.id.edit_text)).setText("21");
        ((EditText) rowOf(form, "Descrip.:").findViewById(R.id.edit_text)).setText("Company van");
        AppDriver.click(rowOf(form, "Add").findViewById(R.id.button));
        clickButton(dialogAfterDelays(null), DialogInterface.BUTTON_POSITIVE);

        // sent as a vehicle typed by hand: no make ("0") and no fueleconomy.gov id
        JsonObject van = Members.byEmail(mEmail).state(AccountRoutes.State.class).mVehicles.get(0);
        assertEquals("0", van.get("make").getAsString());
        assertEquals(0, van.get("epa_id").getAsInt());
    }

    @Test
    public void aVehicleWithoutItsMpgIsNotAdded() {
        RecyclerView form = vehicleForm("Sven", "Olsen");
        pick(form, "Year:", "other");
        pick(form, "Color:", "Silver");
        ((EditText) rowOf(form, "Descrip.:").findViewById(R.id.edit_text)).setText("Old hatchback");

        // The MPG field is left empty before Add.
        AppDriver.click(rowOf(form, "Add").findViewById(R.id.button));

        // Each step also runs 100 ms of posted delays on the main looper, which plain idle() would
        // leave waiting.
        StandInWait.until("the MPG error", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return AppDriver.texts(form).contains("Enter MPG");
        });
        assertTrue(Members.byEmail(mEmail).state(AccountRoutes.State.class).mVehicles.isEmpty());
    }

    // Do not contact
    // --------------

    @Test
    public void aMemberFoundBySearchIsPutOnTheDoNotContactListThenTakenOff() {
        String lastName = unique("Quill");
        // The other member joins first, so the search can find them.
        String otherEmail = AppDriver.joinNewMember("Dana", lastName);
        int otherId = Members.byEmail(otherEmail).getId();
        meTab("Omar", "Haddad");
        openMeRow("Do not contact");
        DoNotContactFragment doNotContact = AppDriver.shown(mActivity, DoNotContactFragment.class);
        AppDriver.text(doNotContact.getView(), "not allowed to contact you");

        shadowOf(mActivity).clickMenuItem(R.id.menu_item1);
        AppDriver.shown(mActivity, SelectMemberFragment.class);
        searchBar().setText(lastName);
        RecyclerView found = mActivity.findViewById(R.id.overlay_fragment_container).findViewById(R.id.recycler_view);
        AppDriver.click(rowOf(found, "Dana " + lastName));

        doNotContact = AppDriver.shown(mActivity, DoNotContactFragment.class);
        RecyclerView list = doNotContact.getView().findViewById(R.id.recycler_view);
        View row = rowOf(list, "Dana " + lastName);
        assertEquals(Integer.valueOf(-1), Members.byEmail(mEmail).mPreferences.get(otherId));

        swipeLeft(list, row);
        StandInWait.until("the row gone", () -> !AppDriver.texts(list).contains("Dana " + lastName));
        // Taking the member off removes the key itself, not just its value.
        assertFalse(Members.byEmail(mEmail).mPreferences.containsKey(otherId));
    }

    // Invite friends
    // --------------

    @Test
    public void theServersInvitationTextsAreHandedToTheShareIntents() {
        meTab("Ines", "Duarte");
        // The invitation link ends with the member's id, e.g. id 12 gives ref=12.
        int memberId = Members.byEmail(mEmail).getId();
        String link = "https://localhost/index.php?join=true&ref=" + memberId;
        openMeRow("Invite friends");
        InviteFriendsFragment invite = AppDriver.shown(mActivity, InviteFriendsFragment.class);
        AppDriver.text(invite.getView(), "Invite your friends and coworkers to Qummute.");
        RecyclerView list = invite.getView().findViewById(R.id.recycler_view);

        // Each share row starts a chooser; sharedIntent takes the next started activity, so each
        // click is checked before the next one.
        AppDriver.click(rowOf(list, "Email"));
        Intent email = sharedIntent();
        assertEquals("Ines invites you to Qummute", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Join me at " + link));

        AppDriver.click(rowOf(list, "Text message"));
        // The text message's body travels in the sms_body extra, not in EXTRA_TEXT.
        assertEquals("Ines invites you to Qummute: find a carpool, vanpool or bike buddy and earn rewards for green trips. Join at " + link,
                sharedIntent().getStringExtra("sms_body"));

        AppDriver.click(rowOf(list, "Facebook"));
        assertEquals("I share my commute with Qummute. Join me and earn rewards for your green trips!  " + link,
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        AppDriver.click(rowOf(list, "Twitter"));
        assertEquals("Sharing my commute with Qummute and earning rewards. Join me!  " + link,
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Supervisor
    // ----------

    @Test
    public void theSupervisorSavedIsReadBack() {
        meTab("Priya", "Nair");
        openMeRow("Supervisor");
        RecyclerView form = supervisorForm();
        field(form, "First name:").setText("Grace");
        field(form, "Last name:").setText("Hopper");
        field(form, "Email:").setText("grace.hopper@example.com");
        field(form, "Phone:").setText("5551234567");
        field(form, "Extension:").setText("42");
        AppDriver.click(rowOf(form, "Save").findViewById(R.id.button));
        Dialog saved = dialogAfterDelays(null);
        AppDriver.text(saved.getWindow().getDecorView(), "Thanks for updating your supervisor!");
        clickButton(saved, DialogInterface.BUTTON_POSITIVE);

        openMeRow("Supervisor");
        RecyclerView shown = supervisorForm();
        assertEquals("Grace", field(shown, "First name:").getText().toString());
        assertEquals("Hopper", field(shown, "Last name:").getText().toString());
        assertEquals("grace.hopper@example.com", field(shown, "Email:").getText().toString());
        // Non-digits are stripped first, so a phone number shown formatted still matches.
        assertEquals("5551234567", field(shown, "Phone:").getText().toString().replaceAll("\\D", ""));
        assertEquals("42", field(shown, "Extension:").getText().toString());
    }

    @Test
    public void aSupervisorWithoutLastNameIsNotSent() {
        meTab("Theo", "Brandt");
        openMeRow("Supervisor");
        RecyclerView form = supervisorForm();
        field(form, "First name:").setText("Ada");
        field(form, "Email:").setText("ada@example.com");
        // Registered before Save, so any supervisor answer posted from then on is recorded.
        StandInWait.Messages messages = new StandInWait.Messages();
        AppDriver.click(rowOf(form, "Save").findViewById(R.id.button));

        AppDriver.text(dialogAfterDelays(null).getWindow().getDecorView(),
                "please provide first name, last name, and email or phone");
        messages.stop();
        // Neither answer message came back, so the form was stopped before any supervisor call was
        // made.
        assertFalse(messages.got(User.ChangedSupervisorInfoMessage.class) || messages.got(User.FailedToChangeSupervisorInfoMessage.class));
    }

    @Test
    public void blankingEveryFieldRemovesTheSupervisor() {
        meTab("Rosa", "Lind");
        Application app = RuntimeEnvironment.getApplication();
        StandInWait.Messages messages = new StandInWait.Messages();
        // The supervisor is set through the model's call, without the form, with no phone or
        // extension.
        User.get(app).changeSupervisorInfo(app, "Ada", "Byron", "ada@example.com", null, null);
        messages.await(User.ChangedSupervisorInfoMessage.class);
        messages.stop();
        openMeRow("Supervisor");
        RecyclerView form = supervisorForm();
        assertEquals("Ada", field(form, "First name:").getText().toString());

        // Every field is emptied, the optional ones included.
        for (String title : new String[] {"First name:", "Last name:", "Email:", "Phone:", "Extension:"}) {
            field(form, title).setText("");
        }
        AppDriver.click(rowOf(form, "Save").findViewById(R.id.button));
        Dialog saved = dialogAfterDelays(null);
        // With all fields blank the save removes the supervisor, and the first name reads back
        // empty.
        AppDriver.text(saved.getWindow().getDecorView(), "Changes Saved");
        clickButton(saved, DialogInterface.BUTTON_POSITIVE);

        openMeRow("Supervisor");
        assertEquals("", field(supervisorForm(), "First name:").getText().toString());
    }

    // Delete account
    // --------------

    @Test
    public void anAccountDeletedAfterReasonRebuttalAndFeedbackIsGoneAndSignedOut() {
        meTab("Hugo", "Lam");
        openMeRow("Delete account");
        DeleteAccountReasonsFragment reasons = AppDriver.shown(mActivity, DeleteAccountReasonsFragment.class);
        // This reason leads to a rebuttal about choosing which emails are sent.
        AppDriver.click(rowOf(reasons.getView().findViewById(R.id.recycler_view), "I get too many emails"));

        DeleteAccountRebuttalFragment rebuttal = AppDriver.shown(mActivity, DeleteAccountRebuttalFragment.class);
        AppDriver.text(rebuttal.getView(), "You can choose which emails we send you");
        AppDriver.click(rowOf(rebuttal.getView().findViewById(R.id.recycler_view), "Delete my account"));

        DeleteAccountFragment delete = AppDriver.shown(mActivity, DeleteAccountFragment.class);
        RecyclerView form = delete.getView().findViewById(R.id.recycler_view);
        // Waits for the feedback row; the form's findViewById then returns the first edit_text in
        // its rows.
        rowOf(form, "we can take it");
        ((EditText) form.findViewById(R.id.edit_text)).setText("Weekly digest only, please");
        AppDriver.click(rowOf(form, "Delete Account").findViewById(R.id.button));
        Dialog deleted = dialogAfterDelays(null);
        AppDriver.text(deleted.getWindow().getDecorView(), "Account Deleted");
        clickButton(deleted, DialogInterface.BUTTON_POSITIVE);

        MeFragment me = AppDriver.shown(mActivity, MeFragment.class);
        AppDriver.text(me.getView(), "Sign in to your account");
        assertFalse(User.get(mActivity).isLoggedIn());
        assertEquals(null, Members.byEmail(mEmail));
    }

    @Test
    public void keepingTheAccountAtTheRebuttalLeavesItSignedIn() {
        meTab("Iris", "Vance");
        openMeRow("Delete account");
        DeleteAccountReasonsFragment reasons = AppDriver.shown(mActivity, DeleteAccountReasonsFragment.class);
        AppDriver.click(rowOf(reasons.getView().findViewById(R.id.recycler_view), "I moved away"));

        DeleteAccountRebuttalFragment rebuttal = AppDriver.shown(mActivity, DeleteAccountRebuttalFragment.class);
        // Keeping the account ends in a thank-you dialog and a return to the Me tab with the
        // member still stored.
        AppDriver.click(rowOf(rebuttal.getView().findViewById(R.id.recycler_view), "I'll keep my account"));
        Dialog cool = dialogAfterDelays(null);
        AppDriver.text(cool.getWindow().getDecorView(), "Thanks for hanging 'round partner.");
        clickButton(cool, DialogInterface.BUTTON_POSITIVE);

        MeFragment me = AppDriver.shown(mActivity, MeFragment.class);
        rowOf(me.getView().findViewById(R.id.me_recycler_view), "Delete account");
        assertTrue(User.get(mActivity).isLoggedIn());
        assertNotNull(Members.byEmail(mEmail));
    }

    // Helpers
    // -------

    // A new member who has verified their email, signed in, on the Me tab
    private void meTab(String firstName, String lastName) {
        mEmail = AppDriver.joinNewMember(firstName, lastName);
        Application app = RuntimeEnvironment.getApplication();
        StandInWait.Messages messages = new StandInWait.Messages();
        // Signed in through the model before the activity starts, so the app starts as a signed-in
        // member; await returns whichever message came, and a failed sign-in fails the assert.
        User.get(app).signInWithEmail(app, mEmail, AppDriver.PASSWORD, null);
        assertEquals(User.SignInDoneMessage.class, messages.await(User.SignInDoneMessage.class, User.FailedToSignInMessage.class));
        messages.stop();
        // The activity is started only after sign-in, so the Me tab is built for the signed-in
        // member.
        mActivity = AppDriver.start();
        AppDriver.shown(mActivity, MeFragment.class);
    }

    // A saved location (at 1 Market St, San Francisco) as the stand-in keeps it
    private static JsonObject savedLocation(String name, int mode) {
        // The fixed fields; id, name and mode are added per call.
        JsonObject location = JsonParser.parseString("{\"lat\": 37.7942, \"lng\": -122.3947, \"address\": \"1 Market St, San Francisco, CA 94105, USA\", "
                + "\"street\": \"1 Market St\", \"city\": \"San Francisco\", \"state\": \"CA\", \"zip\": \"94105\", \"trip_profiles\": []}").getAsJsonObject();
        // Each seeded location takes a new id from Members.nextId.
        location.addProperty("id", Members.nextId("location"));
        location.addProperty("name", name);
        location.addProperty("mode", mode);
        return location;
    }

    // A name no other member of the stand-in has
    private static String unique(String name) {
        StringBuilder unique = new StringBuilder(name);
        Random random = new Random();
        // Six random lowercase letters, e.g. Quill followed by six letters such as xkqbze.
        for (int i = 0; i < 6; i++) {
            unique.append((char) ('a' + random.nextInt(26)));
        }
        return unique.toString();
    }

    // The intent the app handed to the share chooser it started last
    private Intent sharedIntent() {
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull("an activity was started", chooser);
        // The app wraps its share intent in a chooser; the intent it shares is the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // Taps the row of the Me tab's list with this title
    private void openMeRow(String title) {
        AppDriver.shown(mActivity, MeFragment.class);
        RecyclerView list = mActivity.findViewById(R.id.me_recycler_view);
        AppDriver.click(rowOf(list, title));
    }

    // The row of a list showing this text, scrolled into view
    private static View rowOf(RecyclerView list, String text) {
        // A one-slot array holds the result, since the lambda can't assign a local variable.
        View[] found = new View[1];
        // Matching is by substring, so the first row whose text contains the given text wins. When
        // no laid-out row matches, it scrolls down half the list's height (at least 1 px) so
        // further rows get bound; it never scrolls back up.
        StandInWait.until("a row \"" + text + "\"", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (AppDriver.texts(row).stream().anyMatch(shown -> shown.contains(text))) {
                    found[0] = row;
                    return true;
                }
            }
            if (list.canScrollVertically(1)) {
                list.scrollBy(0, Math.max(1, list.getHeight() / 2));
            }
            return false;
        });
        return found[0];
    }

    // The supervisor form, once the saved supervisor has come from the server
    private RecyclerView supervisorForm() {
        SupervisorFragment supervisor = AppDriver.shown(mActivity, SupervisorFragment.class);
        RecyclerView form = supervisor.getView().findViewById(R.id.recycler_view);
        // Waits for the first field's row before the form is used.
        rowOf(form, "First name:");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // the form focuses its first field
        return form;
    }

    // The text field in the form's row with this title
    private static EditText field(RecyclerView form, String title) {
        return rowOf(form, title).findViewById(R.id.edit_text);
    }

    // Picks an item of the spinner in the form's row with this title, as the user would from its list
    private static void pick(RecyclerView form, String title, String item) {
        AppDriver.pick(title + " " + item, () -> rowOf(form, title).findViewById(R.id.spinner), item::equals);
        // Then waits until the spinner, found again in its row at each step, has the item
        // selected.
        StandInWait.until(item + " picked", () -> item.equals(String.valueOf(((BaseSpinner) rowOf(form, title).findViewById(R.id.spinner)).getSelectedItem())));
    }

    // Whether a list row shows its check mark (the primary vehicle)
    private static boolean checked(View row) {
        return row.findViewById(R.id.image_imageview).getVisibility() == View.VISIBLE;
    }

    // The search field that SelectLocation and SelectMember put in the action bar
    private EditText searchBar() {
        EditText[] found = new EditText[1];
        // The custom view and its field may come later and the field may start disabled; all three
        // must hold, and found[0] is assigned inside the condition.
        StandInWait.until("the search bar", () -> mActivity.getSupportActionBar().getCustomView() != null
                && (found[0] = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text)) != null
                && found[0].isEnabled());
        return found[0];
    }

    // The dialog shown next, letting the app's short delays (postDelayed) pass while it waits
    // A new member's Vehicles, and its add menu: the form
    private RecyclerView vehicleForm(String firstName, String lastName) {
        meTab(firstName, lastName);
        openMeRow("Vehicles");
        AppDriver.text(AppDriver.shown(mActivity, VehiclesFragment.class).getView(), "Got a vehicle? Add it!");
        shadowOf(mActivity).clickMenuItem(R.id.menu_item1);
        RecyclerView form = AppDriver.shown(mActivity, VehicleAddFragment.class).getView().findViewById(R.id.recycler_view);
        return form;
    }

    /**
     * Each step runs 100 ms of posted delays, then takes the latest dialog; passing a dialog
     * already handled as before keeps the wait from ending on it while it is still showing.
     */
    private static Dialog dialogAfterDelays(Dialog before) {
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            found[0] = ShadowDialog.getLatestDialog();
            // not the loading spinner, which is a dialog too
            return found[0] != null && found[0] != before && found[0].isShowing() && !(found[0] instanceof SystemActivityDialog);
        });
        return found[0];
    }

    private static void clickButton(Dialog dialog, int which) {
        // The dialog is either an AndroidX or a platform AlertDialog; both give their buttons by
        // the DialogInterface.BUTTON_ constants.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        AppDriver.click(button);
    }

    // A swipe to the left across a row, as to delete it
    private static void swipeLeft(RecyclerView list, View row) {
        // All events share the down time start, their event times 16 ms apart like frames.
        long start = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts at 90% of the width and moves 8% left per step, so after 10 moves x is at 10%,
        // e.g. on a 1000 px list 900, 820 and so on down to 100.
        float x = list.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            x = list.getWidth() * (0.9f - 0.08f * step);
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 16 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event comes 16 ms after the last move at start + 160.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time lets the swipe's animation and the work it posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Switch switchShown(int id) {
        Switch[] found = new Switch[1];
        // Waits until the view exists and is shown; the timeout message names the switch by its
        // resource entry.
        StandInWait.until("switch " + mActivity.getResources().getResourceEntryName(id),
                () -> (found[0] = mActivity.findViewById(id)) != null && found[0].isShown());
        return found[0];
    }
}
