// Part of the stand-in for the Qummute server: finding rides (members and vanpools near a home and work), members' public pages, vanpools, trip providers, park and rides, welcome regions and the mileage rate.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class RideRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
