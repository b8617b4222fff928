/*
 * Base class for screens hosted by BottomNavActivity. It forwards navigation, tab queries, refresh
 * requests and back-stack operations to that host activity. Each forwarding call is guarded
 * against a detached fragment: when getActivity() is null it does nothing, or returns false or 0.
 * It also shows and hides the soft keyboard through the focused view of the activity or of a
 * dialog, and it hides the keyboard on every pause. The window background color is resolved lazily
 * from the theme and cached in a field.
 */
package com.peldaria.qummute.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.peldaria.qummute.view.BaseEditText;

public class BaseFragment extends Fragment {

    public static final String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    public static final int REQUEST_LOCATION_PERMISSIONS = 0;

    public final String TAG = null; // Override this to finalize a TAG for debug logging.

    public final int FRAGMENT_CONTAINER_TYPE = 1;

    /**
     * Zero means "not resolved yet". A theme color whose value is 0 cannot be told apart from
     * that, so such a color is resolved again on every call.
     */
    public int mActivityBackgroundColor = 0;

    public void matchActivityBackgroundColor(View view) {
        view.setBackgroundColor(getActivityBackgroundColor());
    }

    /**
     * The host must be a BottomNavActivity, because the cast throws ClassCastException for any
     * other activity. A detached fragment gets null here and the call does nothing.
     */
    public void showFragment(BaseFragment fragment, boolean newInstance) {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.showFragment(fragment, newInstance);
        }
    }

    // Starts the intent in the app it names, or in any app that takes it when that one is missing or disabled
    public void startActivityOrAnyApp(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Clearing the package lets the system resolve the intent to any app that handles its
            // action and data. If that also fails, the exception is swallowed, so the caller gets
            // no error and nothing starts.
            intent.setPackage(null);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every subclass reports an options menu. The base supplies no view, so subclasses must
        // inflate and return their own layout.
        setHasOptionsMenu(true);
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden using whichever view currently has focus in the activity.
        closeKeyboard();
    }

    /**
     * This and the other update and tab-selected methods share one pattern: they delegate to the
     * host and return false when the fragment is detached.
     */
    public boolean updateRidesFragment() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.updateRidesFragment() : false;
    }

    public boolean updateTripsFragment() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.updateTripsFragment() : false;
    }

    public boolean updateRewardsFragment() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.updateRewardsFragment() : false;
    }

    public boolean updateMeFragment() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.updateMeFragment() : false;
    }

    public boolean updateMoreFragment() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.updateMoreFragment() : false;
    }

    public boolean ridesTabSelected() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.ridesTabSelected() : false;
    }

    public boolean tripsTabSelected() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.tripsTabSelected() : false;
    }

    public boolean rewardsTabSelected() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.rewardsTabSelected() : false;
    }

    public boolean meTabSelected() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.meTabSelected() : false;
    }

    public boolean moreTabSelected() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        return activity != null ? activity.moreTabSelected() : false;
    }

    public void dismissFragment() {
        // Unlike the other helpers, this one checks the host type with instanceof, so any other
        // host makes it a no-op. Dismissing is done as an up-navigation on the host.
        if (getActivity() instanceof BottomNavActivity) {
            ((BottomNavActivity) getActivity()).onSupportNavigateUp();
        }
    }

    public void clearBackStack() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.clearBackStack();
        }
    }

    public void selectEditText(BaseEditText field) {
        if (field != null && getActivity() != null) {
            // Focus is requested first so the keyboard attaches to this field.
            field.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // toggleSoftInput flips the current state, so calling this while the keyboard is
                // already showing can hide it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void closeKeyboard() {
        if (getActivity() != null) {
            // If nothing has focus, getCurrentFocus() returns null and the overload below does
            // nothing.
            closeKeyboard(getActivity().getCurrentFocus(), getActivity());
        }
    }

    public void closeKeyboard(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            closeKeyboard(dialog.getWindow().getCurrentFocus(), dialog.getContext());
        }
    }

    public void closeKeyboard(View view, Context context) {
        if (view != null && context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Hiding works through the window token of the focused view, so any view in the
                // same window would do.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void showKeyboard() {
        if (getActivity() != null) {
            showKeyboard(getActivity().getCurrentFocus(), getActivity());
        }
    }

    public void showKeyboard(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            showKeyboard(dialog.getWindow().getCurrentFocus(), dialog.getContext());
        }
    }

    public void showKeyboard(View view, Context context) {
        if (view != null && context != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // showSoftInput only takes effect for a view that currently has focus. With no
                // focused view, nothing is shown.
                inputMethodManager.showSoftInput(view, 0);
            }
        }
    }

    /**
     * Returns the final null field. A subclass can override this getter to supply a real tag.
     */
    public String getTAG() {
        return TAG;
    }

    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    public int getActivityBackgroundColor() {
        if (mActivityBackgroundColor == 0 && getActivity() != null) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            // A color value is accepted only if the theme attribute resolves to a color type. For
            // example, a windowBackground of a solid color gives a color type, and its ARGB int is
            // cached. A drawable reference gives a non-color type, so the field stays 0 and 0 is
            // returned.
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                mActivityBackgroundColor = typedValue.data;
            }
        }
        return mActivityBackgroundColor;
    }

    public int getOverlayBackStackCount() {
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        // Returns 0 when the fragment is detached.
        return activity != null ? activity.getOverlayBackstackCount() : 0;
    }
}
