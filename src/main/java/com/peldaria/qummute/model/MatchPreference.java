/*
 * Models twelve match-preference choices as a grid of four gender options by three smoking
 * options, each option holding a display name and an integer value. A flat position from 0 to 11
 * encodes both as gender index times three plus smoking index. titleForPosition, genderForPosition
 * and smokingOptionForPosition decode a position, and positionForGenderAndSmokingOption turns a
 * value pair back into one. The position methods depend on the list order fixed by the
 * constructor, while the value lookups scan the lists and do not.
 */
package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.List;

public class MatchPreference {
    /**
     * List index, not value, drives the position grid: index 1 is "female" with value 3 and index
     * 2 is "male" with value 2.
     */
    private List<MatchPreferenceGender> mGenders;
    private List<MatchPreferenceSmoker> mSmokingOptions;

    /**
     * Insertion order here defines every position mapping below, so reordering these adds changes
     * which titles and values a position yields unless the switches change with it.
     */
    public MatchPreference() {
        mGenders = new ArrayList<>();
        mGenders.add(new MatchPreferenceGender("all", 1));
        mGenders.add(new MatchPreferenceGender("female", 3));
        mGenders.add(new MatchPreferenceGender("male", 2));
        mGenders.add(new MatchPreferenceGender("non-binary", 4));

        mSmokingOptions = new ArrayList<>();
        mSmokingOptions.add(new MatchPreferenceSmoker("members", 1));
        mSmokingOptions.add(new MatchPreferenceSmoker("non-smokers", 2));
        mSmokingOptions.add(new MatchPreferenceSmoker("smokers", 3));
    }

    /**
     * Joins the gender name and the smoking name for the position, e.g. position 4 is gender index
     * 1 and smoking index 1, giving "female non-smokers".
     */
    public String titleForPosition(int position) {
        switch (position) {
            case 0:
                return getGenders().get(0).getName() + " " + getSmokingOptions().get(0).getName();
            case 1:
                return getGenders().get(0).getName() + " " + getSmokingOptions().get(1).getName();
            case 2:
                return getGenders().get(0).getName() + " " + getSmokingOptions().get(2).getName();
            case 3:
                return getGenders().get(1).getName() + " " + getSmokingOptions().get(0).getName();
            case 4:
                return getGenders().get(1).getName() + " " + getSmokingOptions().get(1).getName();
            case 5:
                return getGenders().get(1).getName() + " " + getSmokingOptions().get(2).getName();
            case 6:
                return getGenders().get(2).getName() + " " + getSmokingOptions().get(0).getName();
            case 7:
                return getGenders().get(2).getName() + " " + getSmokingOptions().get(1).getName();
            case 8:
                return getGenders().get(2).getName() + " " + getSmokingOptions().get(2).getName();
            case 9:
                return getGenders().get(3).getName() + " " + getSmokingOptions().get(0).getName();
            case 10:
                return getGenders().get(3).getName() + " " + getSmokingOptions().get(1).getName();
            case 11:
                return getGenders().get(3).getName() + " " + getSmokingOptions().get(2).getName();
        }

        // Positions outside 0 to 11 yield an empty title rather than an exception.
        return "";
    }

    /**
     * Returns the gender value, not the list index, so positions 3 to 5 give 3 ("female") and
     * positions 6 to 8 give 2 ("male").
     */
    public int genderForPosition(int position) {
        switch (position) {
            case 0:
            case 1:
            case 2:
                return getGenders().get(0).getValue();
            case 3:
            case 4:
            case 5:
                return getGenders().get(1).getValue();
            case 6:
            case 7:
            case 8:
                return getGenders().get(2).getValue();
            case 9:
            case 10:
            case 11:
                return getGenders().get(3).getValue();
        }

        // -1 marks a position outside the grid; the same holds in smokingOptionForPosition.
        return -1;
    }

    /**
     * Picks the smoking column as position modulo three, e.g. position 7 gives index 1, whose
     * value is 2.
     */
    public int smokingOptionForPosition(int position) {
        switch (position) {
            case 0:
            case 3:
            case 6:
            case 9:
                return getSmokingOptions().get(0).getValue();
            case 1:
            case 4:
            case 7:
            case 10:
                return getSmokingOptions().get(1).getValue();
            case 2:
            case 5:
            case 8:
            case 11:
                return getSmokingOptions().get(2).getValue();
        }

        return -1;
    }

    /**
     * Linear search by value that returns the first match, or null when no option has that value;
     * the other three value lookups below work the same way.
     */
    public String nameForGenderValue(int value) {
        for (MatchPreferenceGender gender : mGenders) {
            if (gender.getValue() == value) {
                return gender.getName();
            }
        }

        return null;
    }

    public String nameForSmokingValue(int value) {
        for (MatchPreferenceSmoker option : mSmokingOptions) {
            if (option.getValue() == value) {
                return option.getName();
            }
        }

        return null;
    }

    public MatchPreferenceGender genderForGenderValue(int value) {
        for (MatchPreferenceGender gender : mGenders) {
            if (gender.getValue() == value) {
                return gender;
            }
        }

        return null;
    }

    public MatchPreferenceSmoker smokingOptionForSmokerValue(int value) {
        for (MatchPreferenceSmoker option : mSmokingOptions) {
            if (option.getValue() == value) {
                return option;
            }
        }

        return null;
    }

    /**
     * Hands out the field's own list, so a caller's changes to it affect every position method.
     */
    public List<MatchPreferenceGender> getGenders() {
        return mGenders;
    }

    public List<MatchPreferenceSmoker> getSmokingOptions() {
        return mSmokingOptions;
    }

    /**
     * Inverse of the decoders: the gender value selects a block of three positions and the smoking
     * value the slot within it, e.g. (3, 2) gives 4, matching genderForPosition(4) = 3 and
     * smokingOptionForPosition(4) = 2. Gender value 2 maps to 6 to 8 because "male" sits at list
     * index 2.
     */
    public int positionForGenderAndSmokingOption(int gender, int smokingOption) {
        int position = -1;

        switch (gender) {
            case 1:
                switch (smokingOption) {
                    case 1:
                        position = 0;
                        break;
                    case 2:
                        position = 1;
                        break;
                    case 3:
                        position = 2;
                        break;
                }
                break;
            case 2:
                switch (smokingOption) {
                    case 1:
                        position = 6;
                        break;
                    case 2:
                        position = 7;
                        break;
                    case 3:
                        position = 8;
                        break;
                }
                break;
            case 3:
                switch (smokingOption) {
                    case 1:
                        position = 3;
                        break;
                    case 2:
                        position = 4;
                        break;
                    case 3:
                        position = 5;
                        break;
                }
                break;
            case 4:
                switch (smokingOption) {
                    case 1:
                        position = 9;
                        break;
                    case 2:
                        position = 10;
                        break;
                    case 3:
                        position = 11;
                        break;
                }
                break;
        }

        // Stays -1 when either value is unknown, including a known gender paired with an unknown
        // smoking value.
        return position;
    }
}
