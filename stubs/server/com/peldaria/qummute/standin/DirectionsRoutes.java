// Part of the stand-in for the Qummute server: the Google Directions web API (maps.googleapis.com): a straight-line route computed from the request.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class DirectionsRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
