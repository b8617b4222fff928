// Part of the stand-in for the Qummute server: the member's email notifications, saved locations, vehicles, do-not-contact list and member search, invitations and account deletion reasons.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class AccountRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
