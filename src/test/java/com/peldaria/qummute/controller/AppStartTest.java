package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's start: the launch screen, the five tabs, and How it works. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void getStartedOpensTheMeTabAndEachTabShowsItsFragment() {
        BottomNavActivity activity = AppDriver.start();

        AppDriver.shown(activity, MeFragment.class);
        // Each call names a navigation item and the fragment that must then be shown; ending on
        // the Me tab checks that going back to the first tab shows it again.
        AppDriver.tab(activity, R.id.bottom_nav_rides, RidesFragment.class);
        AppDriver.tab(activity, R.id.bottom_nav_trips, TripsFragment.class);
        AppDriver.tab(activity, R.id.bottom_nav_rewards, RewardsFragment.class);
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        AppDriver.tab(activity, R.id.bottom_nav_me, MeFragment.class);
    }

    @Test
    public void howItWorksPagesThroughItsFiveTitles() {
        LaunchActivity launch = AppDriver.launch();
        AppDriver.click(launch.findViewById(R.id.launch_how_it_works_button));
        HowItWorksActivity howItWorks = AppDriver.follow(launch, HowItWorksActivity.class);

        ViewPager pager = howItWorks.findViewById(R.id.how_it_works_view_pager);
        List<String> titles = new ArrayList<>();
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            // The condition always holds, so this only idles the main looper once, letting the
            // page change settle before its text is looked for.
            StandInWait.until("page " + page, () -> true);
            // Picks this page's title from the five title resources by index, e.g. page 2 gives
            // how_it_works_title_2.
            titles.add(howItWorks.getString(new int[] {R.string.how_it_works_title_0, R.string.how_it_works_title_1,
                    R.string.how_it_works_title_2, R.string.how_it_works_title_3, R.string.how_it_works_title_4}[page]));
            AppDriver.text(pager, titles.get(page));
        }
        assertEquals(5, pager.getAdapter().getCount());
        // Checks an actual string value, not only ids, so the titles read from resources are the
        // app's real texts.
        assertTrue(titles.contains("Redeem rewards"));
    }
}
