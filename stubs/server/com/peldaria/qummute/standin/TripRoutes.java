// Part of the stand-in for the Qummute server: trips, trip profiles, the trip calendar and days off, trip summaries, points and trip syncing.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class TripRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
