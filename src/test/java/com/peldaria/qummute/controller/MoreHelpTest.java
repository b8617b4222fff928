package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.MoreRoutes;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Help from the More tab: FAQs, help topics, and contact us (its top help topics and its form). */
@RunWith(RobolectricTestRunner.class)
public class MoreHelpTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void theFaqsOfTheRegionAreListedAndOneOpens() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Fay", "Hill");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "FAQs");

        FAQsFragment faqs = AppDriver.shown(activity, FAQsFragment.class);
        AppDriver.text(faqs.getView(), "Who runs the Springfield commuter program?");
        // The texts are read only after a known Springfield FAQ has been found, so the two
        // negative checks below run against a filled list rather than an empty one.
        List<String> listed = AppDriver.texts(faqs.getView());
        assertFalse("another region's FAQ", listed.contains("Where do I park and ride in Capital City?"));
        assertFalse("a retired FAQ", listed.contains("How do I print my trip log?"));

        AppDriver.tapText(faqs.getView(), "How do I earn points?");
        FAQFragment faq = AppDriver.shown(activity, FAQFragment.class);
        // The answer's page fills in after the fragment shows, so its text is polled until it
        // holds the expected sentence.
        StandInWait.until("the answer", () -> MoreScreens.page(faq).contains("for every greener trip you record"));
    }

    @Test
    public void aMemberListsTheHelpTopicsAndReadsOne() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Gil", "Ito");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Help");

        HelpTopicsFragment topics = AppDriver.shown(activity, HelpTopicsFragment.class);
        AppDriver.text(topics.getView(), "Turning off emails");
        AppDriver.tapText(topics.getView(), "Redeeming a reward");

        HelpTopicFragment topic = AppDriver.shown(activity, HelpTopicFragment.class);
        StandInWait.until("the topic's text", () -> MoreScreens.page(topic).contains("pick a reward you have enough points for"));
    }

    @Test
    public void contactUsOffersTheTopHelpTopicsAndOneOpens() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Hal", "Jung");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Contact us");
        AppDriver.tapText(AppDriver.shown(activity, ContactUsFragment.class).getView(), "Recording trips");

        ContactUsTopHelpTopicsFragment top = AppDriver.shown(activity, ContactUsTopHelpTopicsFragment.class);
        AppDriver.text(top.getView(), "Maybe these will help:");
        // The email row at the end of the list must be reachable too, before a topic above it is
        // tapped.
        MoreScreens.scrollTo(top.getView(), "Still need help? Email us!");
        MoreScreens.tapRow(top.getView(), "Changing your password");

        HelpTopicFragment topic = AppDriver.shown(activity, HelpTopicFragment.class);
        StandInWait.until("the topic's text", () -> MoreScreens.page(topic).contains("enter your current and new password"));
    }

    @Test
    public void theContactFormRefusesEmptyFieldsThenSendsTheMessage() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Ida", "Kim");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Contact us");
        AppDriver.tapText(AppDriver.shown(activity, ContactUsFragment.class).getView(), "Rewards");
        MoreScreens.tapRow(AppDriver.shown(activity, ContactUsTopHelpTopicsFragment.class).getView(), "Still need help? Email us!");

        ContactUsFormFragment form = AppDriver.shown(activity, ContactUsFormFragment.class);
        // scrollTo hands back the text it scrolled to, so the same label is then used to fetch the
        // Send view.
        View send = AppDriver.text(form.getView(), MoreScreens.scrollTo(form.getView(), "Send"));
        // Counted before any send, so the equality check after the two refused sends shows neither
        // one posted a message.
        int received = MoreRoutes.contactUsMessages().size();

        // the new member has no username yet: the form asks for one
        AppDriver.click(send);
        // Lets the form's delayed work run before its prompt is looked for.
        MoreScreens.letTimePass(2000);
        AppDriver.text(form.getView(), "Enter your username");
        // then for the message
        type(form, "your username", "idakim42");
        AppDriver.click(send);
        MoreScreens.letTimePass(2000);
        AppDriver.text(form.getView(), "Please enter\nyour message");
        assertEquals(received, MoreRoutes.contactUsMessages().size());

        type(form, null, "My carpool trips from last week are missing.");
        AppDriver.click(send);
        MoreScreens.dialogWith(activity, "Message sent!");

        List<JsonObject> messages = MoreRoutes.contactUsMessages();
        // The last stored message is taken as the one just sent; the count taken above ignores
        // messages from earlier tests.
        JsonObject sent = messages.get(messages.size() - 1);
        assertEquals("1", sent.get("type").getAsString());
        assertEquals("idakim42", sent.get("name").getAsString());
        // Only the start of the email is checked: it begins with the member's first name, followed
        // by a dot.
        assertTrue(sent.get("email").getAsString().startsWith("ida."));
        assertTrue(sent.get("message").getAsString().startsWith("My carpool trips from last week are missing."));
    }

    // Types into the form's field with this hint (the message field when null)
    private static void type(ContactUsFormFragment form, String hint, String text) {
        EditText[] field = new EditText[1];
        // Polls until the form's view tree holds the field, storing it through the one-slot array
        // because a lambda cannot assign a local.
        StandInWait.until("the field", () -> (field[0] = findField(form.getView(), hint)) != null);
        field[0].setText(text);
        StandInWait.until("typed", () -> true);
    }

    private static EditText findField(View view, String hint) {
        if (view instanceof EditText) {
            CharSequence fieldHint = ((EditText) view).getHint();
            // A null hint selects the message field, which has the id edit_text and no hint;
            // type(form, null, ...) lands there. type(form, "your username", ...) matches on the
            // hint's text instead. An EditText that matches neither way yields null, and the
            // search goes on with its siblings.
            boolean isMessage = view.getId() == R.id.edit_text && hint == null && (fieldHint == null || fieldHint.length() == 0);
            return isMessage || (hint != null && fieldHint != null && hint.contentEquals(fieldHint)) ? (EditText) view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
