// Part of the stand-in for the Qummute server: the USPS address verification API (secure.shippingapis.com), which the test and start JVMs reach on this machine.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class UspsRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
