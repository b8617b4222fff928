package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 The app's start (QummuteApplication) fetches the brand of its domain from the server; the launch screen waits
 for it.
*/
@RunWith(RobolectricTestRunner.class)
public class BrandingTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void theBrandIsFetchedAtStart() {
        Application app = RuntimeEnvironment.getApplication();

        StandInWait.until("the brand", () -> Branding.get(app).isHaveBranding());

        assertEquals("Qummute", Branding.get(app).getAppName());
        assertEquals(7, Branding.get(app).getDaysBackToRecordTrip());
        assertTrue(Branding.get(app).isBranded());
    }
}
