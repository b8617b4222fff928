package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.MeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The Me tab's profile: every part of it edited through its screens, saved, and shown again as saved. */
@RunWith(RobolectricTestRunner.class)
public class MeProfileTest {
    private static final int MENU_ITEM_SAVE = 2001;  // the Save that About me, Languages and Commute days add

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Before
    public void signedOut() {
        freshEventBus();
        signOutIfSignedIn();
    }

    @Test
    public void theWholeProfileIsSavedAndShownAgain() {
        AppDriver.joinNewMember("Ada", "Byrd");
        BottomNavActivity activity = AppDriver.start();
        View root = openProfile(activity);
        String userName = "ada" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

        // General
        type(field(root, "6 - 16 characters"), userName);
        type(field(root, "your last name"), "Byrd-Lovelace");
        // The index says which view of that type in the labelled row is meant; 0 is the only
        // Gender spinner.
        pick(inRow(root, "Gender:", Spinner.class, 0), "Female");
        AppDriver.click(radio(root, "Smoker:", "No"));
        // TextView 1 of the row is taken as the value beside the label, and tapping it opens the
        // Languages screen.
        AppDriver.click(inRow(root, "Languages:", TextView.class, 1));
        LanguagesFragment languages = AppDriver.shown(activity, LanguagesFragment.class);
        tapRow(languages.getView(), "Spanish");
        tapRow(languages.getView(), "French");
        // The Save these sub-screens add to the options menu keeps the choice; the profile's root
        // view is used again after it.
        menu(activity, MENU_ITEM_SAVE);
        AppDriver.click(inRow(root, "About me:", TextView.class, 1));
        AboutMeFragment aboutMe = AppDriver.shown(activity, AboutMeFragment.class);
        type(field(aboutMe.getView(), "A little bit about you"), "Early riser, happy to share the driving.");
        menu(activity, MENU_ITEM_SAVE);

        // Home, through SelectLocation and the Places stand-in
        tapRow(root, "enter address");
        AppDriver.shown(activity, SelectLocationFragment.class);
        type(searchBar(activity), "Union Station");
        SelectLocationFragment select = AppDriver.shown(activity, SelectLocationFragment.class);
        tapRow(select.getView(), "Union Station");
        // 300 ms for the chosen place's details to arrive before its street shows on the profile.
        later(300);
        showRow(root, "50 Massachusetts Ave NE");

        // Organization, through SelectOrganization, with its department, affiliation and work location
        tapRow(root, "enter name");
        AppDriver.shown(activity, SelectOrganizationFragment.class);
        type(searchBar(activity), "acme");
        SelectOrganizationFragment organizations = AppDriver.shown(activity, SelectOrganizationFragment.class);
        tapRow(organizations.getView(), "Acme Rocket Works");
        // The Department row appears only once an organization is chosen.
        showRow(root, "Department:");
        pick(inRow(root, "Department:", Spinner.class, 0), "Launch Operations");
        pick(inRow(root, "Affiliation:", Spinner.class, 0), "Contractor");
        tapRow(root, "enter address");
        SelectLocationFragment workplaces = AppDriver.shown(activity, SelectLocationFragment.class);
        tapRow(workplaces.getView(), "Acme Test Range");
        later(300);
        showRow(root, "1 Rocket Way");

        // Commute: baseline, days, times, travel criteria
        pick(inRow(root, "I commute by:", Spinner.class, 0), "transit");
        // The second spinner in the same row holds how many days a week.
        pick(inRow(root, "I commute by:", Spinner.class, 1), "4 days a week");
        AppDriver.click(inRow(root, "Days:", TextView.class, 1));
        CommuteDaysFragment days = AppDriver.shown(activity, CommuteDaysFragment.class);
        tapRow(days.getView(), "Monday");
        tapRow(days.getView(), "Tuesday");
        tapRow(days.getView(), "Thursday");
        menu(activity, MENU_ITEM_SAVE);
        pick(inRow(root, "Leave at:", Spinner.class, 0), "7:30 AM");
        pick(inRow(root, "Return at:", Spinner.class, 0), "5:15 PM");
        Spinner respondTo = inRow(root, "I'll respond to:", Spinner.class, 0);
        // The fifth choice is taken by position, and its text is kept for the check after
        // reopening.
        String respondToChoice = respondTo.getAdapter().getItem(4).toString();
        pick(respondTo, respondToChoice);
        // who they want to ...: car/vanpool yes, bike yes, walk no, transit yes
        AppDriver.click((RadioButton) inRow(root, "who want to", RadioGroup.class, 0).getChildAt(0));
        AppDriver.click((RadioButton) inRow(root, "who want to", RadioGroup.class, 1).getChildAt(0));
        AppDriver.click((RadioButton) inRow(root, "who want to", RadioGroup.class, 2).getChildAt(1));
        AppDriver.click((RadioButton) inRow(root, "who want to", RadioGroup.class, 3).getChildAt(0));
        pick(inRow(root, "Carpooling:", Spinner.class, 0), "I need a ride");
        AppDriver.click(radio(root, "I have vehicle:", "No"));

        // Started before Save so the organization message that ends the reload cannot arrive
        // before the wait.
        StandInWait.Messages reloads = new StandInWait.Messages();
        tapRow(root, "Save");
        closeWhenReloaded(reloads);

        // shown again as saved
        root = openProfile(activity);
        assertEquals(userName, field(root, "6 - 16 characters").getText().toString());
        assertEquals("Byrd-Lovelace", field(root, "your last name").getText().toString());
        assertEquals("Female", inRow(root, "Gender:", Spinner.class, 0).getSelectedItem().toString());
        assertTrue(radio(root, "Smoker:", "No").isChecked());
        String shownLanguages = inRow(root, "Languages:", TextView.class, 1).getText().toString();
        assertTrue(shownLanguages, shownLanguages.contains("Spanish") && shownLanguages.contains("French"));
        showRow(root, "Early riser, happy to share the driving.");
        showRow(root, "50 Massachusetts Ave NE");
        showRow(root, "Acme Rocket Works");
        assertEquals("Launch Operations", inRow(root, "Department:", Spinner.class, 0).getSelectedItem().toString());
        assertEquals("Contractor", inRow(root, "Affiliation:", Spinner.class, 0).getSelectedItem().toString());
        showRow(root, "1 Rocket Way");
        // Monday, Tuesday and Thursday tapped come back joined as Mo-Tu-Th.
        assertEquals("Mo-Tu-Th", inRow(root, "Days:", TextView.class, 1).getText().toString());
        assertEquals("7:30 AM", inRow(root, "Leave at:", Spinner.class, 0).getSelectedItem().toString());
        assertEquals("5:15 PM", inRow(root, "Return at:", Spinner.class, 0).getSelectedItem().toString());
        assertEquals(respondToChoice, inRow(root, "I'll respond to:", Spinner.class, 0).getSelectedItem().toString());
        // Of the four mode groups only the one answered no is checked.
        assertTrue(((RadioButton) inRow(root, "who want to", RadioGroup.class, 2).getChildAt(1)).isChecked());
        assertEquals("I need a ride", inRow(root, "Carpooling:", Spinner.class, 0).getSelectedItem().toString());
        assertTrue(radio(root, "I have vehicle:", "No").isChecked());
    }

    @Test
    public void aMissingFirstNameShowsTheAppsError() {
        AppDriver.joinNewMember("Eve", "Blank");
        BottomNavActivity activity = AppDriver.start();
        View root = openProfile(activity);
        type(field(root, "6 - 16 characters"), "eveblank" + UUID.randomUUID().toString().substring(0, 4));
        // A single space as the first name, which the app treats as missing.
        type(field(root, "your first name"), " ");
        // The menu item is pressed here rather than the Save row, and the error is waited for on
        // the form itself.
        menu(activity, R.id.menu_item1);
        textInTime(root, "Enter your first name");
    }

    @Test
    public void aNewOrganizationWhoseWebsiteIsKnownBecomesThatOrganization() {
        AppDriver.joinNewMember("Dan", "Dupe");
        BottomNavActivity activity = AppDriver.start();
        View root = openProfile(activity);
        fillRequired(activity, root);

        // the member adds an organization by name and website
        tapRow(root, "enter name");
        AppDriver.shown(activity, SelectOrganizationFragment.class);
        // The typed name matches no listed organization, so the Add organization row is used to
        // add it.
        type(searchBar(activity), "Acme Rocketry Inc");
        SelectOrganizationFragment organizations = AppDriver.shown(activity, SelectOrganizationFragment.class);
        tapRow(organizations.getView(), "Add organization");
        button(dialogWith("Add Organization?"), DialogInterface.BUTTON_POSITIVE);
        tapRow(root, "e.g., www.company.com");
        android.app.Dialog website = dialogWith("Add Organization?");
        type(field(website.getWindow().getDecorView(), "e.g., www.company.com"), "http://acmerockets.example");
        button(website, DialogInterface.BUTTON_POSITIVE);

        // its work address: the website is an organization's already, which the member takes
        tapRow(root, "enter address");
        DuplicateOrgsFragment duplicates = AppDriver.shown(activity, DuplicateOrgsFragment.class);
        AppDriver.text(duplicates.getView(), "Is this your organization?");
        // Taking the match replaces the new organization with the existing one, whose work
        // locations are then listed.
        tapRow(duplicates.getView(), "Acme Rocket Works");
        SelectLocationFragment workplaces = AppDriver.shown(activity, SelectLocationFragment.class);
        tapRow(workplaces.getView(), "Acme Headquarters");
        later(300);
        showRow(root, "233 S Wacker Dr");
        pick(inRow(root, "Department:", Spinner.class, 0), "Finance");
        pick(inRow(root, "Affiliation:", Spinner.class, 0), "Contractor");

        StandInWait.Messages reloads = new StandInWait.Messages();
        tapRow(root, "Save");
        closeWhenReloaded(reloads);
        root = openProfile(activity);
        showRow(root, "Acme Rocket Works");
        showRow(root, "233 S Wacker Dr");
        assertEquals("Finance", inRow(root, "Department:", Spinner.class, 0).getSelectedItem().toString());
    }

    @Test
    public void anAffiliationVerifiedByEmailIsVerifiedThroughTheLinkSentOnSave() {
        AppDriver.joinNewMember("Uma", "Student");
        BottomNavActivity activity = AppDriver.start();
        View root = openProfile(activity);
        fillRequired(activity, root);
        tapRow(root, "enter name");
        AppDriver.shown(activity, SelectOrganizationFragment.class);
        type(searchBar(activity), "green valley");
        tapRow(AppDriver.shown(activity, SelectOrganizationFragment.class).getView(), "Green Valley University");
        // For this organization the row reads College, not Department.
        pick(inRow(root, "College:", Spinner.class, 0), "Engineering");
        pick(inRow(root, "Affiliation:", Spinner.class, 0), "Student");
        tapRow(root, "enter address");
        tapRow(AppDriver.shown(activity, SelectLocationFragment.class).getView(), "Main Campus");
        later(300);
        showRow(root, "1701 Wynkoop St");

        // saving asks for an email at the university, added as the second email, verified through the link sent
        StandInWait.Messages reloads = new StandInWait.Messages();
        tapRow(root, "Save");
        // Saving with this affiliation asks for an email under one of the two named domains.
        android.app.Dialog enterEmail = dialogWith("you must have a verified email that ends in @greenvalley.example or @mail.greenvalley.example.");
        String schoolEmail = "uma." + UUID.randomUUID().toString().substring(0, 6) + "@greenvalley.example";
        type(field(enterEmail.getWindow().getDecorView(), "enter your email"), schoolEmail);
        button(enterEmail, DialogInterface.BUTTON_POSITIVE);
        // The school address becomes the member's second email, and the link to verify it is sent
        // when the profile is saved.
        button(dialogWith("When you save your profile, we'll send an email to " + schoolEmail), DialogInterface.BUTTON_POSITIVE);
        closeWhenReloaded(reloads);

        root = openProfile(activity);
        // Until the link is followed the affiliation row reads Verification required.
        showRow(root, "Verification required");
        AppDriver.verifyEmail(schoolEmail);
        activity.onBackPressed();
        root = openProfile(activity);
        showRow(root, "Verified!");
    }

    @Test
    public void anAboutMeTheServerRefusesShowsWhy() {
        AppDriver.joinNewMember("Ray", "Rude");
        BottomNavActivity activity = AppDriver.start();
        View root = openProfile(activity);
        fillRequired(activity, root);
        AppDriver.click(inRow(root, "About me:", TextView.class, 1));
        AppDriver.shown(activity, AboutMeFragment.class);
        type(field(AppDriver.shown(activity, AboutMeFragment.class).getView(), "A little bit about you"), "Traffic sucks.");
        menu(activity, MENU_ITEM_SAVE);

        tapRow(root, "Save");
        // The missing organization brings a recommendation first; its negative answer saves
        // without one, and the server's refusal follows.
        button(dialogWith("We highly recommend entering the organization"), DialogInterface.BUTTON_NEGATIVE);
        dialogWith("There's inappropriate language in your 'about me.'");
    }

    // What a profile must have to be saved: username, gender, smoker, home, the usual commute, the modes to share
    private static void fillRequired(BottomNavActivity activity, View root) {
        // 'member' plus 8 hex characters makes 14, inside the field's 6 to 16, and stays unique
        // across tests.
        type(field(root, "6 - 16 characters"), "member" + UUID.randomUUID().toString().replace("-", "").substring(0, 8));
        pick(inRow(root, "Gender:", Spinner.class, 0), "Non-binary");
        AppDriver.click(radio(root, "Smoker:", "Yes"));
        tapRow(root, "enter address");
        AppDriver.shown(activity, SelectLocationFragment.class);
        type(searchBar(activity), "Pike Place");
        tapRow(AppDriver.shown(activity, SelectLocationFragment.class).getView(), "Pike Place Market");
        later(300);
        showRow(root, "85 Pike St");
        pick(inRow(root, "I commute by:", Spinner.class, 0), "driving alone");
        pick(inRow(root, "I commute by:", Spinner.class, 1), "5+ days a week");
        // Child 1, no, in each of the four mode groups.
        for (int mode = 0; mode < 4; mode++) {
            AppDriver.click((RadioButton) inRow(root, "who want to", RadioGroup.class, mode).getChildAt(1));
        }
    }

    /**
     Closes the "Thanks" dialog once the saved profile has reloaded behind it, its organization last: answered later,
     that organization would end the loading of the profile opened next, before its own profile and organization came.
    */
    private static void closeWhenReloaded(StandInWait.Messages reloads) {
        // Found before the wait, so the dialog is known to be up; it is closed only once the
        // organization has arrived.
        android.app.Dialog saved = dialogWith("Thanks for updating your profile!");
        reloads.await(Organization.GotOrgDetailsMessage.class);
        reloads.stop();
        button(saved, DialogInterface.BUTTON_POSITIVE);
    }

    private static View openProfile(BottomNavActivity activity) {
        // Me first, with its benefits showing, then the Profile row.
        MeFragment me = meWithBenefits(activity);
        tapRow(me.getView(), "Profile");
        ProfileFragment profile = AppDriver.shown(activity, ProfileFragment.class);
        // Waiting for the Username row keeps callers from reading the form before it is built.
        showRow(profile.getView(), "Username:");
        return profile.getView();
    }

    private static RadioButton radio(View root, String label, String text) {
        // Walks the row's radio buttons in order and returns the first whose text equals the one
        // given; contentEquals compares it with the CharSequence that getText returns.
        for (int i = 0; ; i++) {
            RadioButton button = inRow(root, label, RadioButton.class, i);
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
    }
}
