/*
 * Pairs a display name with a commute time; both are fixed in the constructor and only read
 * afterwards.
 */
package com.peldaria.qummute.model;

public class CommuteTime {

    private String mName;
    private int mTime;  // minutes after midnight, -1 for no preference

    public CommuteTime(String name, int time) {
        mName = name;
        mTime = time;
    }

    public String getName() {
        return mName;
    }

    public int getTime() {
        return mTime;
    }
}
