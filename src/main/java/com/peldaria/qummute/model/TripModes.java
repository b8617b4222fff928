/*
 * Lazily built registry of TripMode entries, one per supported mode, shared through the single
 * instance returned by get. tripModeForMode turns a mode number into the matching entry. Each
 * entry getter builds its TripMode on the first call that supplies a non-null context, loading the
 * icon from the application's resources, and returns that same object afterwards. A getter called
 * with a null context before its entry exists returns null.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

public class TripModes {

    /**
     * Created on the first call to get and kept while the class stays loaded. The cached TripMode
     * objects and their Drawables live just as long and are shared by every caller.
     */
    private static TripModes sTripModes;
    private TripMode mRideshare;
    private TripMode mTransit;
    private TripMode mBike;
    private TripMode mWalk;
    private TripMode mMultimode;
    private TripMode mTelecommute;
    private TripMode mBrownBag;
    private TripMode mCompressedWeek;
    private TripMode mDriveAlone;
    private TripMode mScooter;

    public static TripModes get() {
        if (sTripModes == null)
            sTripModes = new TripModes();
        return sTripModes;
    }

    private TripModes() {

    }

    /**
     * Modes 4 and 5 both return the rideshare entry, whose getMode is 4, so tripModeForMode(ctx,
     * 5).getMode() returns 4. The difference between the two, which TripListing keeps, is lost
     * here. Any unmatched mode, for example 9, returns null, as does any mode whose entry has not
     * been built yet when context is null.
     */
    public TripMode tripModeForMode(Context context, int mode) {
        switch (mode) {
            case 13:
                return getTransit(context);
            case 4:
            case 5:
                return getRideshare(context);
            case 6:
                return getBike(context);
            case 7:
                return getWalk(context);
            case 14:
                return getMultimode(context);
            case 8:
                return getTelecommute(context);
            case 15:
                return getBrownBag(context);
            case 12:
                return getCompressedWeek(context);
            case 16:
                return getDriveAlone(context);
            case 17:
                return getScooter(context);
            default:
                break;
        }
        return null;
    }

    /**
     * Every getter below follows the same pattern. Once the entry is built, later calls ignore
     * context. A null context only matters before the first build: the method then returns null
     * and caches nothing.
     */
    public TripMode getRideshare(Context context) {
        if (mRideshare == null && context != null) {
            // The Drawable comes from the application context's resources, so the cached entry
            // does not depend on the particular context passed in.
            mRideshare = new TripMode(4, "carpool or vanpool", "carpool or vanpool", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_carpool), R.drawable.ic_trip_carpool);
        }
        return mRideshare;
    }

    public TripMode getTransit(Context context) {
        if (mTransit == null && context != null) {
            mTransit = new TripMode(13, "transit", "transit", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_transit), R.drawable.ic_trip_transit);
        }
        return mTransit;
    }

    public TripMode getBike(Context context) {
        if (mBike == null && context != null) {
            mBike = new TripMode(6, "bike", "bike", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_bike), R.drawable.ic_trip_bike);
        }
        return mBike;
    }

    public TripMode getWalk(Context context) {
        if (mWalk == null && context != null) {
            mWalk = new TripMode(7, "walk", "walk", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_walk), R.drawable.ic_trip_walk);
        }
        return mWalk;
    }

    public TripMode getMultimode(Context context) {
        if (mMultimode == null && context != null) {
            // Multi-mode and brown bag are the only entries whose full and short names differ, so
            // lists that show getShortName get the shorter text for just these two.
            mMultimode = new TripMode(14, "multi (e.g., walk + transit)", "multi-mode", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_multimode), R.drawable.ic_trip_multimode);
        }
        return mMultimode;
    }

    public TripMode getTelecommute(Context context) {
        if (mTelecommute == null && context != null) {
            mTelecommute = new TripMode(8, "telecommute", "telecommute", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_telecommute), R.drawable.ic_trip_telecommute);
        }
        return mTelecommute;
    }

    public TripMode getBrownBag(Context context) {
        if (mBrownBag == null && context != null) {
            mBrownBag = new TripMode(15, "brown bag lunch", "brown bag", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_brown_bag), R.drawable.ic_trip_brown_bag);
        }
        return mBrownBag;
    }

    public TripMode getCompressedWeek(Context context) {
        if (mCompressedWeek == null && context != null) {
            mCompressedWeek = new TripMode(12, "compressed week", "compressed week", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_comp_work_week), R.drawable.ic_trip_comp_work_week);
        }
        return mCompressedWeek;
    }

    public TripMode getDriveAlone(Context context) {
        if (mDriveAlone == null && context != null) {
            mDriveAlone = new TripMode(16, "drive alone", "drive alone", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_drive_alone), R.drawable.ic_trip_drive_alone);
        }
        return mDriveAlone;
    }

   public TripMode getScooter(Context context) {
        if (mScooter == null && context != null) {
            mScooter = new TripMode(17, "scooter", "scooter", context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_scooter), R.drawable.ic_trip_scooter);
        }
        return mScooter;
    }

}
