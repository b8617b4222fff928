package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 The member's session and account, through the app's own start under Robolectric against the stand-in server:
 signing in again by itself when the server has dropped the session.
*/
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private static final String PASSWORD = "rides2work";

    private Application mApp;
    private StandInWait.Messages mMessages;

    @BeforeClass
    public static void startStandIn() {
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
        join();
        StandInServer.dropSessions();
        mMessages.clear();

        User.get(mApp).refreshProfile(mApp);

        assertEquals(User.GotProfileMessage.class, mMessages.await(User.GotProfileMessage.class, User.FailedToGetProfileMessage.class));
        assertTrue(mMessages.got(User.SignInDoneMessage.class));
        assertEquals("Lee", User.get(mApp).getLastName());
    }

    // Joins as a new member (a new email each time); returns the email
    private String join() {
        String email = "ann." + unique() + "@example.com";
        User.get(mApp).join(mApp, email, PASSWORD, "Ann", "Lee");
        assertEquals(User.JoinDoneMessage.class, mMessages.await(User.JoinDoneMessage.class, User.FailedToJoinMessage.class));
        mMessages.clear();
        return email;
    }

    private static String unique() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
