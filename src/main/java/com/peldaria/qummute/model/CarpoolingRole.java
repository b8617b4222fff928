package com.peldaria.qummute.model;

public class CarpoolingRole {

    // Carpooling role values: 1 - drive or ride, 2 - need a ride, 3 - only drive
    private String mName;
    private int mValue;

    public CarpoolingRole(String name, int value) {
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
