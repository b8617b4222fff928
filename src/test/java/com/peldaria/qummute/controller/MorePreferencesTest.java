package com.peldaria.qummute.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** More → Preferences: "Skip launch screen" decides what the next start of the app shows. */
@RunWith(RobolectricTestRunner.class)
public class MorePreferencesTest {

    /**
     * Started once for the class, so the server's data carries over from one test to the next.
     */
    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void skipLaunchScreenIsHonouredAtTheNextStart() {
        // after the first start the launch screen is skipped: the preference shows on
        BottomNavActivity activity = MoreScreens.newMemberOnMoreTab("Tom", "Wu");
        Switch skip = skipSwitch(activity);
        assertTrue(skip.isChecked());
        // The first start turned the preference on, so this start skips the launch screen and goes
        // straight to the bottom navigation.
        BottomNavActivity skipped = MoreScreens.startAgain();

        // turned off, the next start shows the launch screen's buttons again
        skip = skipSwitch(skipped);
        // skipped is a new activity, so the switch was looked up afresh in it before this click.
        AppDriver.click(skip);
        assertFalse(skip.isChecked());
        // A new launch now stops on the launch screen and shows its Get Started button.
        LaunchActivity launch = AppDriver.launch();
        AppDriver.text(launch.findViewById(android.R.id.content), "Get Started");
    }

    /**
     * Goes More → Preferences on this activity, which every new activity needs again, and returns
     * the switch of the Skip launch screen row.
     */
    private static Switch skipSwitch(BottomNavActivity activity) {
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Preferences");
        PreferencesFragment preferences = AppDriver.shown(activity, PreferencesFragment.class);
        AppDriver.text(preferences.getView(), "Skip launch screen");
        return preferences.getView().findViewById(R.id.list_item_title_info_switch_switch);
    }
}
