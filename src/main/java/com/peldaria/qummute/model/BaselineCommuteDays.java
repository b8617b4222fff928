/*
 * Holds one weekly commute frequency option as a mutable bean: a full display name, a short
 * abbreviation and an integer day count, set by the three-argument constructor or by setters.
 */
package com.peldaria.qummute.model;

public class BaselineCommuteDays {

    private String mName;
    private String mAbbreviation;
    private int mValue;

    /**
     * Leaves both strings null and the value 0 until the setters are called.
     */
    public BaselineCommuteDays() {

    }

    public BaselineCommuteDays(String name, String abbreviation, int value) {

        mName = name;
        mAbbreviation = abbreviation;
        mValue = value;
    }

    public String getName() {

        return mName;
    }

    public void setName(String name) {

        mName = name;
    }

    public String getAbbreviation() {

        return mAbbreviation;
    }

    public void setAbbreviation(String abbreviation) {

        mAbbreviation = abbreviation;
    }

    public int getValue() {

        return mValue;
    }

    public void setValue(int value) {

        mValue = value;
    }
}
