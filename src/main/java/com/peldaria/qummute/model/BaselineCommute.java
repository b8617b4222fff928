/*
 * Builds fixed choice lists for describing a baseline commute: seven travel modes and five weekly
 * frequency options. The constructor fills both lists in display order. The getters return the
 * same mutable list instances, so changes made by a caller show up in later calls.
 */
package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.List;

public class BaselineCommute {

    private List<BaselineCommuteMode> mModes;
    private List<BaselineCommuteDays> mDays;

    public BaselineCommute() {

        mModes = new ArrayList<>();
        // The third arguments are not sequential (1, 2, 4, 7, 8, 6, 10), so a mode's list index
        // differs from that number; for example, telecommuting sits at index 5 with 6.
        mModes.add(new BaselineCommuteMode("driving alone", "driving", 1));
        mModes.add(new BaselineCommuteMode("carpool/vanpool", "carpool", 2));
        mModes.add(new BaselineCommuteMode("transit", "transit", 4));
        mModes.add(new BaselineCommuteMode("walking", "walking", 7));
        mModes.add(new BaselineCommuteMode("biking", "biking", 8));
        mModes.add(new BaselineCommuteMode("telecommuting", "telecom.", 6));
        mModes.add(new BaselineCommuteMode("I don't commute", "I don't commute", 10));

        mDays = new ArrayList<>();
        // Each value equals its day count, listed from 5 down to 1, so the entry at index i has
        // value 5 - i.
        mDays.add(new BaselineCommuteDays("5+ days a week", "5+ days/wk", 5));
        mDays.add(new BaselineCommuteDays("4 days a week", "4 days/wk", 4));
        mDays.add(new BaselineCommuteDays("3 days a week", "3 days/wk", 3));
        mDays.add(new BaselineCommuteDays("2 days a week", "2 days/wk", 2));
        mDays.add(new BaselineCommuteDays("1 days a week", "1 days/wk", 1));
    }

    public List<BaselineCommuteMode> getModes() {

        return mModes;
    }

    public List<BaselineCommuteDays> getDays() {

        return mDays;
    }

}
