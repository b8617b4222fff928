/*
 * A fixed label and time pair, the time being minutes after midnight, e.g. 450 for 7:30 AM.
 */
package com.peldaria.qummute.model;

public class TripTime {

    private String mName;
    private int mTime;  // minutes after midnight

    public TripTime(String name, int time) {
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
