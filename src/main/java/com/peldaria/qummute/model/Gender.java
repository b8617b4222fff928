/*
 * Pairs a gender label with its numeric value, and maps the codes M, F, NB and X to those values.
 */
package com.peldaria.qummute.model;

public class Gender {

    // Gender values: 1 - unknown (no preference), 2 - male, 3 - female, 4 - non-binary, 5 - prefer not to say
    private String mName;
    private int mValue;

    public Gender(String name, int value) {
        mName = name;
        mValue = value;
    }

    /**
     * Compares case-insensitively without trimming, so "f" gives 3, while " F", an unknown code or
     * null gives the fallback 1.
     */
    public static int genderValueForString(String gender) {
        if (gender != null) {
            if (gender.equalsIgnoreCase("M"))
                return 2;
            if (gender.equalsIgnoreCase("F"))
                return 3;
            if (gender.equalsIgnoreCase("NB"))
                return 4;
            if (gender.equalsIgnoreCase("X"))
                return 5;
        }
        return 1;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }
}
