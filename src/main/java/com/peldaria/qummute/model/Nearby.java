/*
 * Holds a match count and a MatchesCriteria. resetNearby zeroes the count and swaps in a new
 * criteria object, first unregistering the old one from the default EventBus.
 */
package com.peldaria.qummute.model;

import org.greenrobot.eventbus.EventBus;

public class Nearby {

    private int mMatches;
    private MatchesCriteria mCritera;

    public Nearby() {
        resetNearby();
    }

    public void resetNearby() {
        mMatches = 0;
        // Unregisters the old criteria so it stops receiving bus events before it is replaced.
        if (mCritera != null) EventBus.getDefault().unregister(mCritera);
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
