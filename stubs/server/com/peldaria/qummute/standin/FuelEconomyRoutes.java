// Part of the stand-in for the Qummute server: the fueleconomy.gov vehicle web service (www.fueleconomy.gov), from a small vehicle table in stubs/data.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class FuelEconomyRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
