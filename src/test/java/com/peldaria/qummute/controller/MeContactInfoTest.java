package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.MeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The Me tab's contact info: emails (and the in-use check), phones, call / text / phone only, the mailing address through USPS. */
@RunWith(RobolectricTestRunner.class)
public class MeContactInfoTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Before
    public void signedOut() {
        // Every test starts signed out on a fresh event bus, whatever ran before it.
        freshEventBus();
        signOutIfSignedIn();
    }

    @Test
    public void contactInfoIsSavedWithTheAddressUspsSuggests() {
        String email = AppDriver.joinNewMember("Cal", "Post");
        // A second member holding a random address, so the first save below meets an email already
        // in use.
        String taken = "taken." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Members.join(taken, "someone's password");
        BottomNavActivity activity = AppDriver.start();
        View root = openContactInfo(activity);

        // an email another member uses is refused
        type(field(root, "your other email"), taken);
        tapRow(root, "Save");
        // Answering the refusal leaves the form open, so the same field is retyped and saved
        // again.
        button(dialogWith(taken + " is already in use."), DialogInterface.BUTTON_POSITIVE);

        type(field(root, "your other email"), "cal.work@example.com");
        // Two phone formats are typed; after reopening only their digits are compared.
        type(field(root, "e.g., mobile"), "(312) 555-0147");
        type(field(root, "e.g., work"), "312.555.0148");
        // With Text me switched on, Call me raises a question; its negative answer leaves the row
        // reading Call me (no emails).
        AppDriver.click(switchBy(root, "Text me"));
        AppDriver.click(switchBy(root, "Call me"));
        button(dialogWith("Do you want members to only call you"), DialogInterface.BUTTON_NEGATIVE);
        showRow(root, "Call me (no emails)");
        type(field(root, "your name"), "Cal Post");
        type(field(root, "your street"), "123 north Main street");
        type(field(root, "your apartment/unit"), "apartment 4");
        type(field(root, "your city"), "Springfield");
        pick(stateSpinner(root), "IL");
        type(field(root, "your zip"), "62701");
        // Save first sends the address to the USPS check; the steps after it come as dialogs one
        // at a time.
        tapRow(root, "Save");

        // USPS suggests the standard form; the member takes it
        Dialog suggestion = dialogWith("The U.S. Postal Service suggests:");
        // The dialog's whole text is the failure message; the suggestion comes back with street,
        // unit and city abbreviated and in upper case.
        assertTrue(AppDriver.texts(suggestion.getWindow().getDecorView()).toString(),
                AppDriver.texts(suggestion.getWindow().getDecorView()).toString().contains("123 N MAIN ST\nAPT 4\nSPRINGFIELD, IL 62701"));
        button(suggestion, DialogInterface.BUTTON_POSITIVE);

        // texting needs the phone verified: the code texted to it
        Dialog code = dialogWith("Enter the verification code we just texted to");
        Member member = Members.byEmail(email);
        type(field(code.getWindow().getDecorView(), "enter code"), member.textedCode());
        button(code, DialogInterface.BUTTON_POSITIVE);
        button(dialogWith("Thanks for updating your info!"), DialogInterface.BUTTON_POSITIVE);

        // shown again as saved
        root = openContactInfo(activity);
        assertEquals("cal.work@example.com", field(root, "your other email").getText().toString());
        // Non-digits are stripped so the check holds whatever format the field shows.
        assertEquals("3125550147", field(root, "e.g., mobile").getText().toString().replaceAll("\\D", ""));
        assertEquals("3125550148", field(root, "e.g., work").getText().toString().replaceAll("\\D", ""));
        assertTrue(switchBy(root, "Text me").isChecked());
        assertTrue(switchBy(root, "Call me").isChecked());
        showRow(root, "Call me (no emails)");
        // The suggested form, not the typed one, is what was saved.
        assertEquals("123 N MAIN ST", field(root, "your street").getText().toString());
        assertEquals("APT 4", field(root, "your apartment/unit").getText().toString());
        assertEquals("SPRINGFIELD", field(root, "your city").getText().toString());
        assertEquals("IL", stateSpinner(root).getSelectedItem().toString());
        assertEquals("62701", field(root, "your zip").getText().toString());
    }

    @Test
    public void theMemberMayKeepTheAddressAsTyped() {
        AppDriver.joinNewMember("Kim", "Keep");
        BottomNavActivity activity = AppDriver.start();
        View root = openContactInfo(activity);
        type(field(root, "your street"), "1600 Pennsylvania Avenue Northwest");
        type(field(root, "your city"), "Washington");
        pick(stateSpinner(root), "DC");
        type(field(root, "your zip"), "20500");
        tapRow(root, "Save");

        Dialog suggestion = dialogWith("The U.S. Postal Service suggests:");
        assertTrue(AppDriver.texts(suggestion.getWindow().getDecorView()).toString(),
                AppDriver.texts(suggestion.getWindow().getDecorView()).toString().contains("1600 PENNSYLVANIA AVE NW\nWASHINGTON, DC 20500"));
        // Declining the suggestion keeps the address as typed, which the checks below read back.
        button(suggestion, DialogInterface.BUTTON_NEGATIVE);
        button(dialogWith("Thanks for updating your info!"), DialogInterface.BUTTON_POSITIVE);

        root = openContactInfo(activity);
        assertEquals("1600 Pennsylvania Avenue Northwest", field(root, "your street").getText().toString());
        // No unit was typed, so it comes back empty.
        assertEquals("", field(root, "your apartment/unit").getText().toString());
        assertEquals("Washington", field(root, "your city").getText().toString());
    }

    @Test
    public void anEleventhDigitTypedIsCutAndTheTenShownAreSaved() {
        AppDriver.joinNewMember("Eli", "Digit");
        BottomNavActivity activity = AppDriver.start();
        View root = openContactInfo(activity);
        // Eleven digits typed; the field keeps the first ten, 4155550147, formats them and drops
        // the final 8.
        type(field(root, "e.g., mobile"), "41555501478");
        assertEquals("(415) 555-0147", field(root, "e.g., mobile").getText().toString());
        tapRow(root, "Save");
        button(dialogWith("Thanks for updating your info!"), DialogInterface.BUTTON_POSITIVE);

        root = openContactInfo(activity);
        // The saved number is the ten shown, not the eleven typed.
        assertEquals("4155550147", field(root, "e.g., mobile").getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void anAddressUspsCannotFindIsRefused() {
        AppDriver.joinNewMember("Nia", "Where");
        BottomNavActivity activity = AppDriver.start();
        View root = openContactInfo(activity);
        type(field(root, "your street"), "Main Street");
        type(field(root, "your city"), "Springfield");
        pick(stateSpinner(root), "IL");
        type(field(root, "your zip"), "62701");
        tapRow(root, "Save");

        // A street with no house number is one the check cannot find; only this notice follows,
        // with no thanks dialog.
        button(dialogWith("Sorry, your mailing address doesn't look right."), DialogInterface.BUTTON_POSITIVE);

        // nothing was saved
        activity.onBackPressed();
        root = openContactInfo(activity);
        assertEquals("", field(root, "your street").getText().toString());
    }

    /**
     * Opens Me with its benefits showing, then the Contact info row, and returns the new screen's
     * root view for the lookups.
     */
    private static View openContactInfo(BottomNavActivity activity) {
        MeFragment me = meWithBenefits(activity);
        tapRow(me.getView(), "Contact info");
        return AppDriver.shown(activity, ContactInfoFragment.class).getView();
    }

    /**
     * Finds the State label's row and takes the first Spinner inside that label's parent view.
     */
    private static Spinner stateSpinner(View root) {
        View label = showRow(root, "State:");
        return first((View) label.getParent(), Spinner.class);
    }
}
