/*
 * A fixed pair of a display name and an integer value, with no setters after construction.
 */
package com.peldaria.qummute.model;

public class MatchPreferenceSmoker {

    private String mName;
    private int mValue;

    public MatchPreferenceSmoker(String name, int value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }
}
