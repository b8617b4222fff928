/*
 * Runs the launch screen. It waits until branding data is available, either already stored in
 * Branding when onResume runs or announced later by an EventBus message. It then goes straight to
 * BottomNavActivity, finishes, or shows the How It Works and Get Started buttons. The choice
 * depends on a stored skip preference, on whether the activity came back through onRestart, and on
 * whether the intent carries a notification extra, which forces a skip. The first time branding is
 * seen with no stored preference, the preference is written as true, so later launches skip this
 * screen.
 */
package com.peldaria.qummute.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LaunchActivity extends AppCompatActivity {
    private static final String TAG = "QM_LaunchActivity";

    private Button mHowItWorksButton;
    private Button mGetStartedButton;

    /**
     * Set when an intent extra key contains qummute_notification. It is passed once to
     * BottomNavActivity and then cleared.
     */
    private boolean mLaunchingFromNotification;
    private boolean mGotBranding;
    /**
     * Set by onRestart, so a skip on return finishes this activity instead of opening
     * BottomNavActivity again.
     */
    private boolean mGoingBackwards;
    private boolean mSkipLaunchScreen;
    /**
     * True only when the skip key exists in preferences. Without it, checkToSkipLaunchScreen takes
     * the first-run branch that writes the key.
     */
    private boolean mHaveUsersSkipPreference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // Registered here and unregistered in onDestroy, so branding messages arriving at any
        // point before destruction are received.
        EventBus.getDefault().register(this);

        Window window = getWindow();

        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorBlack));
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        mGetStartedButton = findViewById(R.id.launch_get_started_button);
        // Both buttons start hidden and are shown only by checkToSkipLaunchScreen once branding is
        // available.
        mGetStartedButton.setVisibility(View.INVISIBLE);
        mGetStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoBottomNavActivity(false);
            }
        });

        mHowItWorksButton = findViewById(R.id.launch_how_it_works_button);
        mHowItWorksButton.setVisibility(View.INVISIBLE);
        mHowItWorksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHowItWorks();
            }
        });
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs only when the activity comes back after being stopped.
        mGoingBackwards = true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        mGotBranding = Branding.get(this).isHaveBranding();

        // This is the only place mHaveUsersSkipPreference becomes true, and nothing resets it for
        // this instance.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("User Default Key Preference Skip Launch Screen")) {
            mSkipLaunchScreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("User Default Key Preference Skip Launch Screen", false);
            mHaveUsersSkipPreference = true;
        }

        Intent receivedIntent = getIntent();

        if (receivedIntent != null) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                // Any key containing the marker counts. A notification launch forces a skip even
                // if the stored preference is false. It does not set mHaveUsersSkipPreference, so
                // with no stored preference the buttons are still shown.
                for (String key : bundle.keySet()) {
                    if (key.contains("qummute_notification")) {
                        mLaunchingFromNotification = true;
                        mSkipLaunchScreen = true;
                    }
                }
            }
        }

        checkToSkipLaunchScreen();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotBrandingMessage(Branding.GotBrandingMessage gotBrandingMessage) {
        // If onResume already found branding, the message is ignored, which avoids a second check
        // and a second navigation.
        if (!mGotBranding) {
            mGotBranding = true;

            checkToSkipLaunchScreen();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetBrandingMessage(Branding.FailedToGetBrandingMessage failedToGetBrandingMessage) {
        // The dialog comes from Branding itself, and this activity only shows it.
        Dialog failedToGetBrandingDialog = Branding.get(this).failedToGetBrandingDialog(this);
        failedToGetBrandingDialog.show();
    }


    private void showHowItWorks() {
        Intent intent = new Intent(this, HowItWorksActivity.class);
        startActivity(intent);
    }


    // Once branding is available, either skip straight on or show the launch buttons.
    // Without a stored preference, the preference is set so the launch screen is skipped next time.
    private void checkToSkipLaunchScreen() {
        // Nothing happens until branding is available. For example, with a stored preference of
        // true on a fresh launch, BottomNavActivity starts. The same state reached after onRestart
        // finishes this activity instead.
        if (mGotBranding) {
            if (mHaveUsersSkipPreference) {
                if (mSkipLaunchScreen) {
                    if (mGoingBackwards) {
                        finish();
                    } else {
                        gotoBottomNavActivity(true);
                    }
                } else {
                    mHowItWorksButton.setVisibility(View.VISIBLE);
                    mGetStartedButton.setVisibility(View.VISIBLE);
                }
            } else {
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("User Default Key Preference Skip Launch Screen", true)
                        .apply();

                mHowItWorksButton.setVisibility(View.VISIBLE);
                mGetStartedButton.setVisibility(View.VISIBLE);
            }
        }
    }


    private void gotoBottomNavActivity(boolean skipLaunchScreen) {
        Intent intent = new Intent(LaunchActivity.this, BottomNavActivity.class);

        // Only the automatic skip path adds this flag; the Get Started button passes false.
        if (skipLaunchScreen) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        if (mLaunchingFromNotification) {
            // Cleared after one use, so a later navigation from this instance does not repeat the
            // notification extra.
            mLaunchingFromNotification = false;
            intent.putExtra("coming_from_notification", true);
        }

        startActivity(intent);
    }
}
