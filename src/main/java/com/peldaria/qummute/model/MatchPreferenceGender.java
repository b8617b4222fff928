/*
 * A fixed pair of a display name and an integer value, both set once in the constructor.
 */
package com.peldaria.qummute.model;

public class MatchPreferenceGender {

    private String mName;
    private int mValue;

    public MatchPreferenceGender(String name, int value) {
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
