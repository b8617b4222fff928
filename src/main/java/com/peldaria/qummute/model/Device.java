/*
 * Static helpers for screen geometry and installed packages. Sizes are the display metrics' pixel
 * counts divided by the scaled density, sorted into a shorter and a longer edge. Dimensions are
 * converted by that same factor, and package presence is checked through the package manager.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class Device {
    public static final String TAG = "QM_Device";

    /**
     * A 400 by 700 screen gives 400 here and 700 from deviceHeight, in either orientation.
     */
    public static int deviceWidth() {
        int w = screenWidth();
        int h = screenHeight();
        //Return the shorter edge. Width or height specified in portrait
        return h <= w ? h : w;
    }

    public static int deviceHeight() {
        int w = screenWidth();
        int h = screenHeight();
        //Return the longer edge. Width or height specified in portrait
        return h > w ? h : w;
    }

    public static float screenScale() {
        return Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float scaledDimension(float dimension) {
        return dimension * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static float unscaledDimension(float dimension) {
        return dimension / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static int screenWidth() {
        // The int cast truncates, so 1081 pixels at a scale of 3.0 gives 360.
        return (int)(Resources.getSystem().getDisplayMetrics().widthPixels / screenScale());
    }

    public static int screenHeight() {
        return (int)(Resources.getSystem().getDisplayMetrics().heightPixels / screenScale());
    }

    public static int swipeDistance() {
        // Half of the shorter edge, so a width of 400 gives 200.
        return (int)(deviceWidth() / 2.0);
    }

    //Return true if the specified app package is available/installed, otherwise return false
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException for an absent package; the flag only affects what the
            // returned info holds.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
