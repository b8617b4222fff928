// Part of the stand-in for the Qummute server: organizations (search, details).
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class OrganizationRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
