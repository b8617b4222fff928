// Part of the stand-in for the Qummute server: organizations (search by name or website, details), from the
// catalogue in stubs/data/organizations.json, and which of a member's emails its organization must verify.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public class OrganizationRoutes implements StandInServer.Area {
    @Override
    public void register() {
        // search results: [{id, label, url}], best match first
        route("GET", API + "/public/organizations", request -> search(request.param("srch"), false));
        route("GET", API + "/public/organizationsbyurl", request -> search(request.param("srch"), true));
        route("GET", API + "/public/organizations/(\\d+)", request -> {
            JsonObject organization = organization(request.intGroup(1));
            int region = request.intParam("region", 0);
            if (organization == null || region > 0 && organization.get("region").getAsInt() > 0 && organization.get("region").getAsInt() != region) {
                throw new StandInServer.Failure(404, "No such organization");
            }
            return details(organization);
        });
    }

    /** The organization of the catalogue with this id, or null. */
    static JsonObject organization(int organizationId) {
        for (JsonElement element : StandInServer.data("organizations.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsInt() == organizationId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     The verify state an email of this member gets from the member's organization: REQUIRED when the organization
     verifies the member's affiliation by an email at one of its domains and this email is at one, else NOT_REQUIRED.
    */
    static int emailVerifyState(Member member, String email) {
        JsonObject organization = member.mOrganization != null ? organization(member.mOrganization.get("orgId").getAsInt()) : null;
        if (email == null || organization == null) {
            return Member.EMAIL_VERIFY_NOT_REQUIRED;
        }
        int affiliationId = member.mOrganization.get("affiliationId").getAsInt();
        for (JsonElement element : organization.getAsJsonArray("email_verify")) {
            JsonObject verify = element.getAsJsonObject();
            int verifyAffiliation = verify.get("affiliation_id").getAsInt();
            if (verifyAffiliation <= 0 || verifyAffiliation == affiliationId) {
                for (JsonElement postfix : verify.getAsJsonArray("postfixes")) {
                    if (email.toLowerCase(Locale.US).endsWith(postfix.getAsString().toLowerCase(Locale.US))) {
                        return Member.EMAIL_VERIFY_REQUIRED;
                    }
                }
            }
        }
        return Member.EMAIL_VERIFY_NOT_REQUIRED;
    }

    // Organizations whose name (or website) contains the text; those starting with it first
    private static JsonArray search(String text, boolean byWebsite) {
        JsonArray found = new JsonArray();
        String wanted = text == null ? "" : simplified(text, byWebsite);
        if (wanted.isEmpty()) {
            return found;
        }
        JsonArray later = new JsonArray();
        for (JsonElement element : StandInServer.data("organizations.json").getAsJsonArray()) {
            JsonObject organization = element.getAsJsonObject();
            String value = simplified(organization.get(byWebsite ? "url" : "name").getAsString(), byWebsite);
            if (value.contains(wanted) || byWebsite && wanted.contains(value)) {
                JsonObject result = new JsonObject();
                result.add("id", organization.get("id"));
                result.add("label", organization.get("name"));
                result.add("url", organization.get("url"));
                (value.startsWith(wanted) ? found : later).add(result);
            }
        }
        found.addAll(later);
        return found;
    }

    private static String simplified(String text, boolean website) {
        String lower = text.trim().toLowerCase(Locale.US);
        if (website) {
            lower = lower.replaceFirst("^https?://", "").replaceFirst("^www\\.", "").replaceFirst("/.*$", "");
        }
        return lower;
    }

    // The details as the app's Organization reads them
    private static JsonObject details(JsonObject organization) {
        JsonObject details = new JsonObject();
        details.add("orgId", organization.get("id"));
        details.add("orgName", organization.get("name"));
        details.add("orgUrl", organization.get("url"));
        details.add("locations", organization.get("locations"));
        JsonArray postfixes = new JsonArray();
        for (JsonElement verify : organization.getAsJsonArray("email_verify")) {
            postfixes.addAll(verify.getAsJsonObject().getAsJsonArray("postfixes"));
        }
        details.add("postfixes", postfixes);
        details.add("subgroup_descriptor", organization.get("subgroup_descriptor"));
        details.add("subgroups", organization.get("subgroups"));
        details.add("affiliations", organization.get("affiliations"));
        details.add("email_verify", organization.get("email_verify"));
        details.add("locations_locked", organization.get("locations_locked"));
        return details;
    }
}
