/*
 * Holds a nearby-match count with the criteria behind it; construction and resetNearby both start
 * from zero matches and a new default MatchesCriteria.
 */
package com.peldaria.qummute.model;

public class Nearby {

    private int mMatches;
    private MatchesCriteria mCritera;

    public Nearby() {
        resetNearby();
    }

    /**
     * Replaces the criteria object rather than changing it, so references to the old criteria held
     * elsewhere stay as they were.
     */
    public void resetNearby() {
        mMatches = 0;
        mCritera = new MatchesCriteria();
    }

    public int getMatches() {
        return mMatches;
    }

    public void setMatches(int matches) {
        mMatches = matches;
    }

    public MatchesCriteria getCritera() {
        return mCritera;
    }

    public void setCritera(MatchesCriteria criteria) {
        mCritera = criteria;
    }

}
