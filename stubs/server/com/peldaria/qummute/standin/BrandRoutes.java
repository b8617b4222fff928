// Part of the stand-in for the Qummute server: the brand (operating region) that the app asks for by its
// domain, from stubs/data/brand.json (a list of brands in the shape model/Branding.java reads, each with the
// domains it serves).
package com.peldaria.qummute.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class BrandRoutes implements StandInServer.Area {
    @Override
    public void register() {
        // GET /public/brand?domain=  ->  data{id, app_name, base_url, ...}
        route("GET", API + "/public/brand", request -> {
            String domain = request.required("domain");
            JsonObject brand = brandForDomain(domain);
            if (brand == null) {
                throw new StandInServer.Failure(404, "No brand for domain " + domain);
            }
            brand.remove("domains");
            return brand;
        });
    }

    /** The brand serving a domain, or null. */
    public static JsonObject brandForDomain(String domain) {
        for (JsonElement element : StandInServer.data("brand.json").getAsJsonArray()) {
            JsonObject brand = element.getAsJsonObject();
            for (JsonElement served : brand.getAsJsonArray("domains")) {
                if (served.getAsString().equalsIgnoreCase(domain)) {
                    return brand;
                }
            }
        }
        return null;
    }
}
