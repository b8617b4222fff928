// Part of the stand-in for the Qummute server: messages and polls, FAQs, help topics, contact us, legal documents, social networks, special events, partner pages and transportation options.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class MoreRoutes implements StandInServer.Area {
    @Override
    public void register() {
    }
}
