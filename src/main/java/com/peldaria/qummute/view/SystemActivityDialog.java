/*
 * Shows a progress dialog with an optional message, but only after a short delay, so work that
 * finishes quickly never flashes a dialog. show records the message and modal flag and posts a
 * delayed call to Dialog.show; hide cancels any pending post before hiding. The first real show
 * triggers onCreate, which looks up the views and applies the stored values through updateView.
 * Later calls, once created, apply them immediately. updateView consumes the stored values and
 * resets them to null and false.
 */
package com.peldaria.qummute.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldaria.qummute.R;

public class SystemActivityDialog extends Dialog {
    private final static String TAG = "QM_SystemActivityDialog";
    /**
     * Runs the delayed show on the thread whose looper created the dialog; clearing all of its
     * callbacks is how pending shows are cancelled.
     */
    private final Handler mHandler = new Handler();
    private Runnable mRunnable;
    /**
     * Set only after onCreate has found the views, so show does not call updateView before the
     * views exist.
     */
    private boolean mCreated;
    private LinearLayout mContainer;
    private LinearLayout mStandAloneContainer;
    private TextView mTextView;
    /**
     * Pending message and modal flag from the latest show, read once by updateView and then reset.
     */
    private String mMessage;
    private boolean mModal;
    /**
     * With 300 ms, a showSaving followed by hide 200 ms later cancels the post and the dialog
     * never appears.
     */
    private int mDelayInMilliseconds = 300;

    public SystemActivityDialog(Activity context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_system_activity);
        // Back press cannot dismiss the dialog; only hide or the non-modal outside touch closes
        // it.
        setCancelable(false);
        mContainer = (LinearLayout)findViewById(R.id.system_activity_container);
        mStandAloneContainer = (LinearLayout)findViewById(R.id.system_activity_stand_alone_container);
        mTextView = (TextView)findViewById(R.id.system_activity_textView);
        // The first show stores its values before the window exists, so they are applied here
        // instead.
        updateView();
        mCreated = true;
    }

    @SuppressWarnings("unused")
    public void hide() {
        // Drops a show that is still waiting, otherwise it would pop up after this hide.
        mHandler.removeCallbacksAndMessages(null);
        mRunnable = null;
        super.hide();
        Log.d(TAG, "hide: ");
    }

    @SuppressWarnings("unused")
    public boolean visible() {
        // Stays false during the delay window, even though show has been called.
        return isShowing();
    }

    public void show(String message, boolean modal) {
        mMessage = message;
        mModal = modal;
        if (mCreated)
            updateView();

        // A second show within the delay replaces the first and restarts the full delay.
        mHandler.removeCallbacksAndMessages(null);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Calls the plain Dialog.show; on its first call this runs onCreate.
                SystemActivityDialog.super.show();
                Log.d(TAG, "show message: ");
            }
        };
        Log.d(TAG, "post message: " + mMessage);
        mHandler.postDelayed(mRunnable, mDelayInMilliseconds);
    }

    @SuppressWarnings("unused")
    public void showSpinner(boolean modal){ show(null, modal); }
    @SuppressWarnings("unused")
    public void showAdding(boolean modal){ show("Adding ...", modal); }
    @SuppressWarnings("unused")
    public void showChecking(boolean modal){ show("Checking ...", modal); }
    @SuppressWarnings("unused")
    public void showConnecting(boolean modal){ show("Connecting ...", modal); }
    @SuppressWarnings("unused")
    public void showDeleting(boolean modal){ show("Deleting ...", modal); }
    @SuppressWarnings("unused")
    public void showEntering(boolean modal){ show("Entering ...", modal); }
    @SuppressWarnings("unused")
    public void showJoining(boolean modal){ show("Joining ...", modal); }
    @SuppressWarnings("unused")
    public void showLoading(boolean modal){ show("Loading ...", modal); }
    @SuppressWarnings("unused")
    public void showRecording(boolean modal){ show("Recording ...", modal); }
    @SuppressWarnings("unused")
    public void showRedeeming(boolean modal){ show("Redeeming ...", modal); }
    @SuppressWarnings("unused")
    public void showRemoving(boolean modal){ show("Removing ...", modal); }
    @SuppressWarnings("unused")
    public void showRefreshing(boolean modal){ show("Refreshing ...", modal); }
    @SuppressWarnings("unused")
    public void showSaving(boolean modal){ show("Saving ...", modal); }
    @SuppressWarnings("unused")
    public void showSending(boolean modal){ show("Sending ...", modal); }
    @SuppressWarnings("unused")
    public void showSearching(boolean modal){ show("Searching ...", modal); }
    @SuppressWarnings("unused")
    public void showSigningIn(boolean modal){ show("Signing in ...", modal); }
    @SuppressWarnings("unused")
    public void showSubmitting(boolean modal){ show("Submitting ...", modal); }
    @SuppressWarnings("unused")
    public void showUpdating(boolean modal){ show("Updating ...", modal); }

    private void updateView() {
        // From Android M on, the message goes into the layout's text view; below that it becomes
        // the dialog title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mMessage != null && mMessage.length() > 0) {
                mTextView.setText(mMessage);
                mContainer.setVisibility(View.VISIBLE);
                mStandAloneContainer.setVisibility(View.INVISIBLE);
            }
            else {
                mContainer.setVisibility(View.INVISIBLE);
                mStandAloneContainer.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Only null is replaced, so an empty message produces an empty title here.
            if (mMessage == null)
                mMessage = "Loading ...";
            setTitle(mMessage);
            mContainer.setVisibility(View.INVISIBLE);
            mStandAloneContainer.setVisibility(View.VISIBLE);
        }
        // Modal dims the background at 0.4 and ignores outside touches; non-modal shows no dim and
        // closes on an outside touch.
        if (mModal) {
            if (getWindow() != null)
                getWindow().setDimAmount(0.4f);
            setCanceledOnTouchOutside(false);
        }
        else {
            if (getWindow() != null)
                getWindow().setDimAmount(0f);
            setCanceledOnTouchOutside(true);
        }
        // Resets so a later show without fresh values falls back to no message and non-modal.
        mMessage = null;
        mModal = false;
    }
}
