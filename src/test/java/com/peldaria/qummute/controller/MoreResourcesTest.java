/*
 * Walks the More list's resource rows, each test with its own new member, checking what the
 * screens show and what they hand to other apps. Rows are reached with MoreScreens.tapRow, which
 * scrolls the list until the row is laid out. Outside links are checked as the Intent the activity
 * would start, read with shadowOf(activity).getNextStartedActivity(). Web pages are checked by
 * polling the HTML last loaded into their WebView until the expected text appears. The leaders
 * helper reads a special event's ranking in the order shown.
 */
package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 The More tab's resources: legal documents, social networks, special events, the partner page, transportation
 options, the commute calculator and the app's version.
*/
@RunWith(RobolectricTestRunner.class)
public class MoreResourcesTest {

    /**
     * Runs once before the class's tests, so they share one server.
     */
    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void theLegalDocumentsAreListedAndOneOpens() {
        // newMemberOnMoreTab returns with the poll already closed and the More list ready.
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Jo", "Lam");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Legal");

        LegalDocumentsFragment documents = AppDriver.shown(activity, LegalDocumentsFragment.class);
        AppDriver.text(documents.getView(), "Terms of Use");
        AppDriver.text(documents.getView(), "Rewards Terms");
        AppDriver.tapText(documents.getView(), "Privacy Policy");

        LegalDocumentFragment document = AppDriver.shown(activity, LegalDocumentFragment.class);
        // The document's HTML loads asynchronously, so its text is polled.
        StandInWait.until("the policy's text", () -> MoreScreens.page(document).contains("We never sell your data"));
    }

    @Test
    public void theRegionsSocialNetworksOpenInTheBrowser() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Kai", "Moss");
        View more = MoreScreens.moreList(activity);
        // Scrolling to the last network first lays out every social row, so the absence checks
        // below see the whole group.
        MoreScreens.scrollTo(more, "YouTube");
        List<String> rows = AppDriver.texts(more);
        assertFalse("another region's network", rows.contains("LinkedIn"));
        assertFalse("a network without accounts", rows.contains("Instagram"));

        // one account: straight to it
        MoreScreens.tapRow(more, "Facebook");
        // A network with one account opens its URL directly, with no list in between.
        assertEquals("https://www.facebook.com/qummute", shadowOf(activity).getNextStartedActivity().getDataString());

        // two accounts: a list of them
        MoreScreens.tapRow(more, "Twitter");
        // A network with two accounts opens a list to choose from instead.
        SocialNetworksFragment twitter = AppDriver.shown(activity, SocialNetworksFragment.class);
        AppDriver.text(twitter.getView(), "Qummute");
        AppDriver.tapText(twitter.getView(), "Springfield Commutes");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // The chosen account opens as a VIEW intent with its URL.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://twitter.com/springfieldcommutes", browser.getDataString());
    }

    @Test
    public void aSpecialEventShowsItsAboutRulesAndLeaderboardByMetric() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Lu", "Nash");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Springfield Commuter Challenge");

        SpecialEventFragment event = AppDriver.shown(activity, SpecialEventFragment.class);
        WebView page = event.getView().findViewById(R.id.web_view);
        // The about page shown is the one for members already taking part.
        StandInWait.until("the members' about page", () -> MoreScreens.page(page).contains("You're in!"));
        // The menu swaps the same web view's page to the rules and prizes.
        shadowOf(activity).clickMenuItem(R.id.rules_prizes_item);
        StandInWait.until("the rules and prizes", () -> MoreScreens.page(page).contains("wins a catered lunch"));

        shadowOf(activity).clickMenuItem(R.id.leaders_item);
        TextView criteria = event.getView().findViewById(R.id.leaders_text_view);
        AppDriver.text(event.getView(), "Carpool trips");
        // The default metric is carpool trips; leaders returns the organizations in displayed
        // order.
        assertEquals(List.of("Acme Manufacturing (North Plant)", "Lincoln Memorial Hospital (Main Campus)", "Prairie Coffee Roasters (Roastery)"),
                leaders(event));
        AppDriver.text(event.getView(), "310 carpool trips");

        // by another metric
        AppDriver.click(criteria);
        // Tapping the criteria text opens a screen to choose another metric.
        SpecialEventLeadersCriteriaFragment choice = AppDriver.shown(activity, SpecialEventLeadersCriteriaFragment.class);
        AppDriver.tapText(choice.getView(), "Active members");
        shadowOf(activity).clickMenuItem(555);  // Save
        // After saving, the criteria text and then the ranking change asynchronously, so both are
        // polled.
        StandInWait.until("the active members race", () -> criteria.getText().toString().startsWith("Active members"));
        // Under active members the order changes: the hospital moves ahead of Acme.
        StandInWait.until("its leaders", () -> leaders(event).equals(List.of("Lincoln Memorial Hospital (Main Campus)",
                "Acme Manufacturing (North Plant)", "Prairie Coffee Roasters (Roastery)")));
        AppDriver.text(event.getView(), "73 active members");
    }

    @Test
    public void aSpecialEventsParticipatingOrganizationShowsItsAggregates() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Mo", "Owen");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Springfield Commuter Challenge");
        AppDriver.shown(activity, SpecialEventFragment.class);

        // The find-organization menu item lists the workplaces taking part.
        shadowOf(activity).clickMenuItem(R.id.find_org_item);
        SpecialEventOrganizationsFragment organizations = AppDriver.shown(activity, SpecialEventOrganizationsFragment.class);
        AppDriver.text(organizations.getView(), "Workplaces taking part in the challenge");
        MoreScreens.tapRow(organizations.getView(), "Prairie Coffee Roasters");

        SpecialEventOrganizationFragment organization = AppDriver.shown(activity, SpecialEventOrganizationFragment.class);
        AppDriver.text(organization.getView(), "carpool trips");
        // The organization's figures are shown beside their labels, here 62 carpool trips.
        AppDriver.text(organization.getView(), "62");
        // The calories row sits lower in the list, so it is scrolled into layout before reading.
        MoreScreens.scrollTo(organization.getView(), "calories burned");
        AppDriver.text(organization.getView(), "30,100");
    }

    @Test
    public void theMembersPartnerPageOpensFromItsLink() {
        // this brand shows no partner rows in More (its cobrand settings are off); a partner's link opens its page
        MoreScreens.newMemberOnMoreTab("Ned", "Park");
        // Opening the partner link starts the app on the partner's page.
        BottomNavActivity linked = AppDriver.openLink("https://localhost/partner.php?partnerID=41");
        // One second of main-looper time lets the navigation to the partner fragment settle.
        MoreScreens.letTimePass(1000);

        CobrandFragment partner = AppDriver.shown(linked, CobrandFragment.class);
        StandInWait.until("the partner's page", () -> MoreScreens.page(partner).contains("Local employers and the city"));
        // The activity takes the partner's name as its title.
        assertEquals("Springfield Area Commute Partnership", linked.getTitle().toString());
    }

    @Test
    public void theTransportationOptionsAreListedAndOneOpensItsWebsite() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Oda", "Quinn");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Transportation options");

        TransportationOptionsFragment options = AppDriver.shown(activity, TransportationOptionsFragment.class);
        // Scrolling to the last option lays out the whole list before the vanpool row is tapped.
        MoreScreens.scrollTo(options.getView(), "Work from home");
        MoreScreens.tapRow(options.getView(), "Springfield Vanpool");
        // An option with a website hands its URL to the browser.
        assertEquals("https://vanpool.localhost", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theCommuteCalculatorReckonsTheYearlySavingsAtTheMileageRate() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Pia", "Ross");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Commute Calculator");

        // The calculator opens as a dialog, found by a sentence of its text.
        Dialog calculator = MoreScreens.dialogWith(activity, "yearly savings from not driving alone!");
        TextView savings = calculator.findViewById(R.id.calculator_savings_amount_textView);
        // 15 miles one way, 5 days a week, 50 weeks, at the server's mileage rate ($0.67 a mile, /public/reimbursementrate)
        AppDriver.text(calculator.getWindow().getDecorView(), "I commute: 15 miles one-way");
        // 15 × 5 × 50 = 3,750 miles at $0.67 is $2,512.50, shown as $2,513.
        assertEquals("$2,513", savings.getText().toString());
        ((SeekBar) calculator.findViewById(R.id.calculator_distance_seekBar)).setProgress(30);
        // At 30 the amount doubles to $5,025, so the savings grow in step with the distance.
        assertEquals("$5,025", savings.getText().toString());
    }

    @Test
    public void theVersionRowShowsTheAppsVersionAndAboutUsIsLeftToBrandedApps() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Quy", "Shaw");
        View more = MoreScreens.moreList(activity);
        // About us is a row of some branded apps only: Branding's settings for this package don't show it
        MoreScreens.scrollTo(more, "Facebook");
        List<String> connect = AppDriver.texts(more);
        // The Connect group is laid out up to Facebook, so a missing About us row is really absent
        // rather than scrolled away.
        assertTrue(connect.containsAll(List.of("Connect", "Messages", "Facebook")));
        assertFalse(connect.contains("About us"));

        MoreScreens.scrollTo(more, "Version");
        List<String> rows = AppDriver.texts(more);
        // The version is the text laid out right after the "Version" label.
        assertEquals("1.0", rows.get(rows.indexOf("Version") + 1));
    }

    // The names of the leaders shown, in order
    private static List<String> leaders(SpecialEventFragment event) {
        // Only children currently laid out are read, so a ranking longer than the screen would be
        // cut short.
        List<String> names = new java.util.ArrayList<>();
        androidx.recyclerview.widget.RecyclerView list = event.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.offer_text_view);
            // Children without this text view are skipped, so only leader rows are collected.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
