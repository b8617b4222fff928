// Part of the stand-in for the Qummute server: rewards (offers), their categories and views, welcome rewards, and the member's redemptions.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class RewardRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
