package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.MeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.StandInServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** The Me tab's password and photo: change the password (and a wrong current one), pick, upload, see and delete a photo. */
@RunWith(RobolectricTestRunner.class)
public class MePasswordPhotoTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Before
    public void signedOut() {
        freshEventBus();
        signOutIfSignedIn();
    }

    @Test
    public void changePasswordAfterAWrongCurrentOneIsRefused() {
        String email = AppDriver.joinNewMember("Sam", "Lock");
        BottomNavActivity activity = AppDriver.start();
        MeFragment me = meWithBenefits(activity);
        tapRow(me.getView(), "Password");
        PasswordFragment password = AppDriver.shown(activity, PasswordFragment.class);

        // The current password is wrong while the new one and its repeat match, so only that field
        // can cause the refusal.
        type(field(password.getView(), "current password"), "wrong" + AppDriver.PASSWORD);
        type(field(password.getView(), "new password"), "bike2work");
        type(field(password.getView(), "re-enter new password"), "bike2work");
        tapRow(password.getView(), "Save");
        button(dialogWith("your current password was entered incorrectly"), DialogInterface.BUTTON_POSITIVE);

        // Only the current password is retyped; the new ones stay in their fields from the first
        // try.
        type(field(password.getView(), "current password"), AppDriver.PASSWORD);
        tapRow(password.getView(), "Save");
        button(dialogWith("Your password has been changed."), DialogInterface.BUTTON_POSITIVE);

        // the new password signs in; the old one no longer does
        me = AppDriver.shown(activity, MeFragment.class);
        signOutThroughMe(activity, me);
        type(me.getView().findViewById(R.id.me_email_edit_text), email);
        // The old password must now fail and the new one, tried next, succeed.
        type(me.getView().findViewById(R.id.me_password_edit_text), AppDriver.PASSWORD);
        AppDriver.click(me.getView().findViewById(R.id.me_submit_button));
        AppDriver.text(me.getView(), "The email or password you entered is incorrect");
        type(me.getView().findViewById(R.id.me_password_edit_text), "bike2work");
        AppDriver.click(me.getView().findViewById(R.id.me_submit_button));
        showRow(me.getView(), "Sam Lock");
        assertTrue(User.get(activity).isLoggedIn());
    }

    @Test
    public void aPickedPhotoIsUploadedShownAndDeleted() throws IOException {
        // the host's part, as Android does at the app's start: the manifest's content providers (Picasso's gives it its context)
        Robolectric.setupContentProvider(PicassoProvider.class, "com.peldaria.qummute.com.squareup.picasso");
        AppDriver.joinNewMember("Ria", "Snap");
        BottomNavActivity activity = AppDriver.start();
        MeFragment me = meWithBenefits(activity);
        tapRow(me.getView(), "Photo");
        PhotoFragment photo = AppDriver.shown(activity, PhotoFragment.class);

        tapRow(photo.getView(), "Add your photo");
        AppDriver.tapText(dialogWith("Select photo").getWindow().getDecorView(), "Select photo");
        // The app starts a chooser for a result, and the pick intent it offers sits inside it as
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the gallery was asked for a photo", chooser);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result is delivered against the chooser intent with RESULT_OK and a file Uri to a
        // 640 by 480 JPEG.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(activity, 640, 480))));

        // uploaded: the photo comes back from the server and shows, with change and delete
        showRow(photo.getView(), "Delete photo");
        String url = User.get(activity).getPhotoURL();
        assertNotNull(url);
        ImageView image = photo.getView().findViewById(R.id.image_view);
        View progress = photo.getView().findViewById(R.id.progress_bar);
        // Picasso hands its decoded images over in batches, every 200 ms of the (test's) clock
        StandInWait.until("the photo from " + url, () -> {
            // Each poll advances the main looper 50 ms, so Picasso's 200 ms batches arrive after a
            // few polls; a hidden progress bar marks the image as set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return progress.getVisibility() == View.INVISIBLE;
        });
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // From a 640 by 480 source the shown image is 480 square, the source's shorter side.
        assertEquals(480, shown.getWidth());
        assertEquals(480, shown.getHeight());

        tapRow(photo.getView(), "Delete photo");
        showRow(photo.getView(), "Add your photo");
        // Deleting clears the URL in User as well as the row on screen.
        assertNull(User.get(activity).getPhotoURL());
    }

    // A small JPEG in the app's cache, as a gallery would hand it over
    private static File jpeg(Activity activity, int width, int height) throws IOException {
        // One colour filled in and written at quality 90; the fixed name means each call
        // overwrites the file before it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 140, 90));
        File file = new File(activity.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
