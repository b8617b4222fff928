package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 Links into the app: https links on the app's domain (as Android hands them to BottomNavActivity) and the
 native.app.example actions of the app's own web pages open the screens they name.
*/
@RunWith(RobolectricTestRunner.class)
public class MoreLinksTest {
    /**
     * Stops at the first quote, so a match ends where the link's attribute value closes.
     */
    private static final Pattern NATIVE_LINK = Pattern.compile("http://native\\.app\\.example/[^\"']*");

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void linksOnTheAppsDomainOpenTheScreensTheyName() {
        // A signed-in member must exist before links are opened; the activity it returns is not
        // needed.
        MoreScreens.newMemberOnMoreTab("Rae", "Tate");

        BottomNavActivity faqs = open("https://localhost/faqs.php");
        AppDriver.text(AppDriver.shown(faqs, FAQsFragment.class).getView(), "How do I earn points?");

        // The www host counts as the app's domain too.
        BottomNavActivity legal = open("https://www.localhost/legal.php");
        AppDriver.text(AppDriver.shown(legal, LegalDocumentsFragment.class).getView(), "Privacy Policy");

        BottomNavActivity leaderboard = open("https://localhost/index.php?event=61&leaderboard=true");
        SpecialEventFragment event = AppDriver.shown(leaderboard, SpecialEventFragment.class);
        AppDriver.text(event.getView(), "Acme Manufacturing (North Plant)");

        BottomNavActivity social = open("https://localhost/social_media.php");
        SocialNetworksFragment networks = AppDriver.shown(social, SocialNetworksFragment.class);
        AppDriver.text(networks.getView(), "Springfield Commutes");

        BottomNavActivity rewards = open("https://localhost/rewards.php?category=3");
        RewardsFragment category = AppDriver.shown(rewards, RewardsFragment.class);
        assertEquals(3, category.getArguments().getInt("preselected_category_id"));

        // a number in a link that is not a number is left out, as if not given
        RewardsFragment any = AppDriver.shown(open("https://localhost/rewards.php?category=three"), RewardsFragment.class);
        assertEquals(-1, any.getArguments().getInt("preselected_category_id"));
    }

    @Test
    public void theNativeLinksOfAnInAppPageOpenTheScreensTheyName() {
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Sol", "Vega");
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Messages");
        AppDriver.tapText(AppDriver.shown(activity, MessagesFragment.class).getView(), "Welcome to Qummute, Sol!");
        MessageFragment message = AppDriver.shown(activity, MessageFragment.class);
        StandInWait.until("the message", () -> MoreScreens.page(message).contains("Thanks for joining"));

        // the welcome message links to the FAQs and to contact us (support), as native.app.example actions
        Matcher links = NATIVE_LINK.matcher(MoreScreens.page(message));
        assertTrue(links.find());
        assertEquals("http://native.app.example/faqs", links.group());
        tap(message, links.group());
        AppDriver.text(AppDriver.shown(activity, FAQsFragment.class).getView(), "How do I earn points?");

        // back on the More list, the message again
        activity.onBackPressed();
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Messages");
        AppDriver.tapText(AppDriver.shown(activity, MessagesFragment.class).getView(), "Welcome to Qummute, Sol!");
        MessageFragment again = AppDriver.shown(activity, MessageFragment.class);
        StandInWait.until("the message", () -> MoreScreens.page(again).contains("Thanks for joining"));
        // The same matcher continues after the first link, so this finds the page's second link;
        // the page must list the links in the same order both times.
        assertTrue(links.find());
        assertEquals("http://native.app.example/contact_us/1", links.group());
        tap(again, links.group());
        ContactUsFormFragment form = AppDriver.shown(activity, ContactUsFormFragment.class);
        AppDriver.text(form.getView(), "Username:");
    }

    // The link opened as Android does: a VIEW intent to the app, whose activity is brought to the front
    private static BottomNavActivity open(String url) {
        BottomNavActivity activity = AppDriver.openLink(url);
        // Gives the activity time to show the screen the link names.
        MoreScreens.letTimePass(1000);
        return activity;
    }

    // A tap on a link of the page: the web view asks its client
    private static void tap(BaseWebViewFragment fragment, String url) {
        WebView webView = fragment.getView().findViewById(R.id.webView);
        // True means the app handled the link itself instead of loading it in the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        MoreScreens.letTimePass(1000);
    }
}
