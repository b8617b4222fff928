package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.MoreRoutes;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The message center from the More tab: the list, reading a message, deleting one, and the unread badge. */
@RunWith(RobolectricTestRunner.class)
public class MoreMessagesTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void aMemberReadsAMessageAndDeletesAnother() {
        BottomNavActivity activity = AppDriver.start();
        String email = AppDriver.joinNewMember("Ann", "Lee");
        Member member = Members.byEmail(email);
        MoreRoutes.sendMessage(member, "Bike to Work Day is Friday", "<p>Free breakfast at the Old State Capitol.</p>");

        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        // the poll that opens by itself is closed
        AppDriver.shown(activity, PollFragment.class);
        activity.onBackPressed();
        StandInWait.until("the More list", () -> !AppDriver.shown(activity, MoreFragment.class).isHidden());

        StandInWait.until("2 unread on the More tab", () -> badge(activity).equals("2"));
        View more = AppDriver.shown(activity, MoreFragment.class).getView();
        AppDriver.tapText(more, "Messages");

        MessagesFragment messages = AppDriver.shown(activity, MessagesFragment.class);
        AppDriver.text(messages.getView(), "Bike to Work Day is Friday");
        AppDriver.tapText(messages.getView(), "Welcome to Qummute, Ann!");

        MessageFragment message = AppDriver.shown(activity, MessageFragment.class);
        StandInWait.until("the welcome message's text", () -> page(message).contains("Thanks for joining Qummute"));
        StandInWait.until("1 unread on the More tab", () -> badge(activity).equals("1"));

        activity.onBackPressed();
        messages = AppDriver.shown(activity, MessagesFragment.class);
        AppDriver.tapText(messages.getView(), "Bike to Work Day is Friday");
        MessageFragment second = AppDriver.shown(activity, MessageFragment.class);
        StandInWait.until("the second message's text", () -> page(second).contains("Free breakfast"));
        shadowOf(activity).clickMenuItem(R.id.delete_item);

        StandInWait.until("the deleted message gone from the server", () -> member.mMessages.size() == 1);
        activity.onBackPressed();
        MessagesFragment after = AppDriver.shown(activity, MessagesFragment.class);
        StandInWait.until("only the welcome message listed", () -> {
            List<String> texts = AppDriver.texts(after.getView());
            return texts.contains("Welcome to Qummute, Ann!") && !texts.contains("Bike to Work Day is Friday");
        });
        assertTrue(member.mMessages.get(0).get("read").getAsBoolean());
        assertEquals("", badge(activity));
    }

    /** The text of the badge on the More tab ("" without one). */
    static String badge(BottomNavActivity activity) {
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        ViewGroup moreItem = (ViewGroup) ((BottomNavigationMenuView) navigation.getChildAt(0)).getChildAt(4);
        List<String> texts = AppDriver.texts(moreItem);
        texts.remove("More");
        return texts.isEmpty() ? "" : texts.get(0);
    }

    /** The HTML shown by a web view fragment. */
    static String page(BaseWebViewFragment fragment) {
        WebView webView = fragment.getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
