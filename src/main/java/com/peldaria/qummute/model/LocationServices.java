/*
 * Reports whether location can be used, by checking the device-wide location mode and this app's
 * two location permissions, and turns the first failing check into a user message or a settings
 * Intent. failedToGetLocationMessage and fixLocationServicesIntent both test the device setting
 * before the app permissions, so a user who has both off is sent to the device setting first.
 */
package com.peldaria.qummute.model;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class LocationServices {

    public static boolean serviceOnForDevice(Context context) {
        try {
            // Any exception while reading the setting is reported as location off, so callers only
            // ever see true or false.
            return (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) !=
                    Settings.Secure.LOCATION_MODE_OFF);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean serviceOnForThisApp(Context context) {
        boolean coarseLocation = (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean fineLocation = (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Both coarse and fine must be granted; having only coarse counts as off for this app.
        return (coarseLocation && fineLocation);
    }

    public static boolean servicesEnabled(Context context) {
        return (serviceOnForDevice(context) && serviceOnForThisApp(context));
    }

    /**
     * Picks the message for the first failing check; the last message is used when both checks
     * pass but a fix still failed.
     */
    public static String failedToGetLocationMessage(Context context) {
        if (!serviceOnForDevice(context)) {
            return ("You need to enable location services to use this feature.");
        } else if (!serviceOnForThisApp(context)) {
            return ("You need to enable location services for the " +
                    Branding.get(context).getAppName() + " app to use this feature.");
        } else {
            return ("Sorry, we're unable to determine your location.");
        }
    }

    /**
     * Returns null when both checks pass, or when no installed activity can handle the chosen
     * settings screen, so callers must check for null before starting it.
     */
    public static Intent fixLocationServicesIntent(Context context) {
        Intent intent = null;

        if (!serviceOnForDevice(context)) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = null;
            }
        } else if (!serviceOnForThisApp(context)) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
            // The package URI points the settings screen at this app rather than at the general
            // app list.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                // Falls back to the per-app details screen, keeping the same package URI, when
                // nothing handles the first action.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    intent = null;
                }
            }
        }

        return intent;
    }

}
