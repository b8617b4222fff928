package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 The member's session and account, through the app's own start under Robolectric against the stand-in server:
 signing in again by itself when the server has dropped the session.
*/
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private Application mApp;
    private StandInWait.Messages mMessages;

    @BeforeClass
    public static void startStandIn() {
        // Runs once before all tests of the class, so every test shares the same server.
        StandInServer.start();
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMessages = new StandInWait.Messages();
    }

    @After
    public void tearDown() {
        mMessages.stop();
    }

    @Test
    public void theAppSignsInAgainWhenTheServerHasDroppedTheSession() {
        AppDriver.join("Ann", "Lee");
        StandInServer.dropSessions();
        // Cleared so that only messages caused by refreshProfile are counted, not the ones from
        // joining.
        mMessages.clear();

        User.get(mApp).refreshProfile(mApp);

        assertEquals(User.GotProfileMessage.class, mMessages.await(User.GotProfileMessage.class, User.FailedToGetProfileMessage.class));
        assertTrue(mMessages.got(User.SignInDoneMessage.class));
        assertEquals("Lee", User.get(mApp).getLastName());
    }
}
