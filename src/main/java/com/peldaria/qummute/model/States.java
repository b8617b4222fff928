/*
 * Keeps one shared table of the 50 U.S. states plus the District of Columbia, built on the first
 * call to get(). A list holds the abbreviations in insertion order, which is alphabetical by
 * abbreviation, and a map goes from lower-case full name to abbreviation. positionForState finds
 * an abbreviation's index in that list, validState tests for it, and abbreviationForState accepts
 * an abbreviation or a full name and returns the upper-case abbreviation.
 */
package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class States {

    private static States sStates;

    private List<String> mStates = new ArrayList<>();                  // abbreviations, in alphabetical order
    private Map<String, String> mAbbreviations = new HashMap<>();      // lower case state name -> abbreviation

    public static States get() {
        // Created lazily and reused afterwards; the constructor is private, so get() is the only
        // way to obtain the table.
        if (sStates == null) {
            sStates = new States();
        }
        return sStates;
    }

    /**
     * The order of these calls sets the order of getStates() and the positions positionForState
     * returns, so inserting a state shifts every later index.
     */
    private States() {

        // U.S. states and the District of Columbia
        addState("AK", "Alaska");
        addState("AL", "Alabama");
        addState("AR", "Arkansas");
        addState("AZ", "Arizona");
        addState("CA", "California");
        addState("CO", "Colorado");
        addState("CT", "Connecticut");
        addState("DC", "District of Columbia");
        addState("DE", "Delaware");
        addState("FL", "Florida");
        addState("GA", "Georgia");
        addState("HI", "Hawaii");
        addState("IA", "Iowa");
        addState("ID", "Idaho");
        addState("IL", "Illinois");
        addState("IN", "Indiana");
        addState("KS", "Kansas");
        addState("KY", "Kentucky");
        addState("LA", "Louisiana");
        addState("MA", "Massachusetts");
        addState("MD", "Maryland");
        addState("ME", "Maine");
        addState("MI", "Michigan");
        addState("MN", "Minnesota");
        addState("MO", "Missouri");
        addState("MS", "Mississippi");
        addState("MT", "Montana");
        addState("NC", "North Carolina");
        addState("ND", "North Dakota");
        addState("NE", "Nebraska");
        addState("NH", "New Hampshire");
        addState("NJ", "New Jersey");
        addState("NM", "New Mexico");
        addState("NV", "Nevada");
        addState("NY", "New York");
        addState("OH", "Ohio");
        addState("OK", "Oklahoma");
        addState("OR", "Oregon");
        addState("PA", "Pennsylvania");
        addState("RI", "Rhode Island");
        addState("SC", "South Carolina");
        addState("SD", "South Dakota");
        addState("TN", "Tennessee");
        addState("TX", "Texas");
        addState("UT", "Utah");
        addState("VA", "Virginia");
        addState("VT", "Vermont");
        addState("WA", "Washington");
        addState("WI", "Wisconsin");
        addState("WV", "West Virginia");
        addState("WY", "Wyoming");
    }

    private void addState(String abbreviation, String name) {
        mStates.add(abbreviation);
        // Names are keyed in lower case so abbreviationForState can lower-case its input and match
        // any capitalisation.
        mAbbreviations.put(name.toLowerCase(), abbreviation);
    }

    public List<String> getStates() {
        // Returns the internal list itself, so a caller that changes it changes every later
        // lookup.
        return mStates;
    }

    /**
     * Only abbreviations pass; a full name such as "Ohio" gives false because positionForState
     * never consults the name map.
     */
    public boolean validState(String state) {
        return positionForState(state) >= 0;
    }

    /**
     * A linear, case-insensitive scan of the trimmed input, e.g. " ca " gives 4; null or an
     * unknown string gives -1.
     */
    public int positionForState(String state) {
        if (state != null) {
            for (int i = 0; i < mStates.size(); i++) {
                if (mStates.get(i).equalsIgnoreCase(state.trim()))
                    return i;
            }
        }
        return -1;
    }

    // Full state name (e.g. from the Geocoder's admin area) or abbreviation -> abbreviation, null if not a U.S. state
    public String abbreviationForState(String state) {
        // Tries the input as an abbreviation first, so "ny" comes back as "NY"; otherwise looks it
        // up as a name, e.g. " New York " becomes "new york" and gives "NY", and an unknown name
        // gives null from the map.
        if (state != null) {
            int position = positionForState(state);
            if (position >= 0)
                return mStates.get(position);
            return mAbbreviations.get(state.trim().toLowerCase());
        }
        return null;
    }
}
