/*
 * Pairs a Reward with one of its Locations. The constructor stores both only when both are
 * non-null; otherwise both getters return null.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

public class RewardLocation implements Serializable {
    private Reward mReward;
    private Location mLocation;

    public RewardLocation(Reward reward, Location location) {
        if (reward != null &&
                location != null) {
            mReward = reward;
            mLocation = location;
        }
    }

    public Reward getReward() {
        return mReward;
    }

    public Location getLocation() {
        return mLocation;
    }
}
