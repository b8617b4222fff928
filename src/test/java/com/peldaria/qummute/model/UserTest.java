package com.peldaria.qummute.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.Arrays;
import java.util.UUID;

/**
 The member's session and account, through the app's own start under Robolectric against the stand-in server:
 join, sign in, signing in again by itself when the server has dropped the session, and a profile change.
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
    public void aJoinedMemberSignsInWithThoseCredentials() {
        String email = join();
        signOut();

        User.get(mApp).signInWithEmail(mApp, email, PASSWORD, null);

        assertEquals(User.SignInDoneMessage.class, mMessages.await(User.SignInDoneMessage.class, User.FailedToSignInMessage.class));
        assertTrue(User.get(mApp).isLoggedIn());
        assertEquals(email, User.get(mApp).getEmails().get(0));
        assertEquals("Ann", User.get(mApp).getFirstName());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        String email = join();
        signOut();

        User.get(mApp).signInWithEmail(mApp, email, "not" + PASSWORD, null);

        assertEquals(User.FailedToSignInMessage.class, mMessages.await(User.SignInDoneMessage.class, User.FailedToSignInMessage.class));
        assertFalse(User.get(mApp).isLoggedIn());
        assertEquals(1, User.get(mApp).getErrorSigningIn().getErrorCode());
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

    @Test
    public void aChangedProfileIsReadBack() {
        join();
        String userName = "rider" + unique().substring(0, 8);
        Profile profile = new Profile();
        profile.setUserName(userName);
        profile.setFirstName("Ann");
        profile.setLastName("Lee");
        profile.setAboutMe("I take the 7 bus, and bike when it is dry.");
        profile.setDepartTime(7 * 60 + 30);
        profile.setReturnTime(17 * 60);
        profile.setCommuteDays(Arrays.asList(1, 2, 3, 4, 5));

        User.get(mApp).changeProfile(mApp, profile);
        assertEquals(User.ChangedProfileMessage.class, mMessages.await(User.ChangedProfileMessage.class, User.FailedToChangeProfileMessage.class));
        mMessages.clear();
        User.get(mApp).refreshProfile(mApp);
        assertEquals(User.GotProfileMessage.class, mMessages.await(User.GotProfileMessage.class, User.FailedToGetProfileMessage.class));

        assertEquals(userName, User.get(mApp).getUserName());
        assertEquals("I take the 7 bus, and bike when it is dry.", User.get(mApp).getAboutMe());
        assertEquals(7 * 60 + 30, User.get(mApp).getDepartTime());
        assertEquals(17 * 60, User.get(mApp).getReturnTime());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), User.get(mApp).getCommuteDays());
    }

    // Joins as a new member (a new email each time); returns the email
    private String join() {
        String email = "ann." + unique() + "@example.com";
        User.get(mApp).join(mApp, email, PASSWORD, "Ann", "Lee");
        assertEquals(User.JoinDoneMessage.class, mMessages.await(User.JoinDoneMessage.class, User.FailedToJoinMessage.class));
        mMessages.clear();
        return email;
    }

    private void signOut() {
        User.get(mApp).signOut(mApp);
        mMessages.await(User.SignOutDoneMessage.class);
        assertFalse(User.get(mApp).isLoggedIn());
        mMessages.clear();
    }

    private static String unique() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
