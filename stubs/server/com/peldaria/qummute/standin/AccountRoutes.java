// Part of the stand-in for the Qummute server: the member's email notifications, saved locations, vehicles, do-not-contact list and member search, invitations and account deletion reasons.
package com.peldaria.qummute.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.route;

public class AccountRoutes implements StandInServer.Area {
    // The kinds of email a member can turn on or off for each address (EmailNotification's keys)
    private static final String[] EMAIL_KINDS = {"rewards", "features", "special", "raffle", "member", "record", "recurring"};

    // A saved location of neither mode home nor organization
    private static final int LOCATION_OTHER = 3;

    // What this area keeps per member
    public static class State {
        // kind -> on, for the primary and the secondary address (every kind is on for a new member)
        final JsonObject mPrimaryEmails = allEmailKinds();
        final JsonObject mSecondaryEmails = allEmailKinds();
        // {id, color, description, epa_id, make, model, mpg, primary, year}
        public final List<JsonObject> mVehicles = new ArrayList<>();
    }

    @Override
    public void register() {
        // Email notifications
        route("GET", API + "/member/notifications", request -> notifications(request.member()));
        route("POST", API + "/member/v2/notifications/put", AccountRoutes::changeNotifications);

        // Saved locations
        route("GET", API + "/member/locations", request -> {
            JsonArray locations = new JsonArray();
            request.member().mLocations.forEach(location -> locations.add(location.deepCopy()));
            return locations;
        });
        route("POST", API + "/member/v2/locations/put", AccountRoutes::saveLocation);
        route("GET", API + "/member/locations/(\\d+)/delete", AccountRoutes::deleteLocation);

        // Vehicles
        route("GET", API + "/member/vehicles", request -> {
            JsonArray vehicles = new JsonArray();
            request.member().state(State.class).mVehicles.forEach(vehicle -> vehicles.add(vehicle.deepCopy()));
            return vehicles;
        });
        route("POST", API + "/member/v2/vehicles/put", AccountRoutes::addVehicle);
        route("GET", API + "/member/vehicles/(\\d+)/delete", request -> {
            State state = request.member().state(State.class);
            state.mVehicles.remove(vehicle(state, request.intGroup(1)));
            return true;
        });
        route("GET", API + "/member/vehicles/(\\d+)/makeprimary", request -> {
            State state = request.member().state(State.class);
            JsonObject primary = vehicle(state, request.intGroup(1));
            for (JsonObject vehicle : state.mVehicles) {
                vehicle.addProperty("primary", vehicle == primary);
            }
            return true;
        });

        // Other members: the do-not-contact list (changed with /member/v2/buddies/put) and the search
        route("GET", API + "/member/buddies/donotcontact", request -> {
            Member member = request.member();
            JsonArray doNotContact = new JsonArray();
            for (Map.Entry<Integer, Integer> preference : member.mPreferences.entrySet()) {
                Member other = Members.byId(preference.getKey());
                if (preference.getValue() == -1 && other != null) {
                    doNotContact.add(listing(other, member, request.getHost()));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("do_not_contact", doNotContact);
            return answer;
        });
        route("GET", API + "/member", AccountRoutes::searchMembers);

        // Invitations
        route("GET", API + "/member/invite", AccountRoutes::invite);

        // Account deletion: the reasons offered (the reason given is logged by MemberRoutes' /member/v2/delete)
        route("GET", API + "/public/deleteaccountreasons", request -> StandInServer.data("deleteaccountreasons.json"));
    }

    // Email notifications
    // -------------------

    private static JsonObject allEmailKinds() {
        JsonObject kinds = new JsonObject();
        for (String kind : EMAIL_KINDS) {
            kinds.addProperty(kind, true);
        }
        return kinds;
    }

    // {primary{email, rewards, ...}, secondary{email, ...} (no email without a secondary address), recurring_trip_count}
    private static JsonObject notifications(Member member) {
        State state = member.state(State.class);
        JsonObject primary = state.mPrimaryEmails.deepCopy();
        primary.addProperty("email", member.mEmail);
        JsonObject secondary = state.mSecondaryEmails.deepCopy();
        if (member.mSecondaryEmail != null) {
            secondary.addProperty("email", member.mSecondaryEmail);
        }
        JsonObject notifications = new JsonObject();
        notifications.add("primary", primary);
        notifications.add("secondary", secondary);
        notifications.addProperty("recurring_trip_count", member.mTripProfiles.size());
        return notifications;
    }

    // Form primary.<kind> and secondary.<kind> ("true"/"false"); the secondary's only count with a secondary address
    private static Object changeNotifications(Request request) {
        Member member = request.member();
        State state = member.state(State.class);
        for (String kind : EMAIL_KINDS) {
            state.mPrimaryEmails.addProperty(kind, Boolean.parseBoolean(request.required("primary." + kind)));
        }
        if (member.mSecondaryEmail != null) {
            for (String kind : EMAIL_KINDS) {
                state.mSecondaryEmails.addProperty(kind, Boolean.parseBoolean(request.required("secondary." + kind)));
            }
        }
        return notifications(member);
    }

    // Saved locations
    // ---------------

    // Form id (0 or less: a new one), name, lat, lng, address, street, city, state, zip, mode; answers the saved location
    private static Object saveLocation(Request request) {
        Member member = request.member();
        double lat = request.doubleParam("lat", 0);
        double lng = request.doubleParam("lng", 0);
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180 || (lat == 0 && lng == 0)) {
            throw new StandInServer.Failure(400, "Not a valid position: " + lat + ", " + lng);
        }
        String name = trimmed(request.param("name"));
        if (name == null) {
            throw new StandInServer.Failure(400, "Missing name");
        }

        int id = request.intParam("id", 0);
        int mode = request.intParam("mode", LOCATION_OTHER);
        JsonObject location = id > 0 ? location(member, id)
                : mode == Member.LOCATION_HOME || mode == Member.LOCATION_ORGANIZATION ? member.locationOfMode(mode) : null;
        if (id > 0 && location == null) {
            throw new StandInServer.Failure(404, "No location " + id);
        }
        if (location == null) {
            location = new JsonObject();
            location.addProperty("id", Members.nextId("location"));
            location.addProperty("mode", mode == Member.LOCATION_HOME || mode == Member.LOCATION_ORGANIZATION ? mode : LOCATION_OTHER);
            location.add("trip_profiles", new JsonArray());
            member.mLocations.add(location);
        }
        location.addProperty("name", name);
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        for (String field : new String[] {"address", "street", "city", "state", "zip"}) {
            location.addProperty(field, trimmed(request.param(field)));
        }
        return location.deepCopy();
    }

    // The home and the organization's location can't be deleted, nor one a trip profile uses
    private static Object deleteLocation(Request request) {
        Member member = request.member();
        JsonObject location = location(member, request.intGroup(1));
        if (location == null) {
            throw new StandInServer.Failure(404, "No location " + request.group(1));
        }
        int mode = location.get("mode").getAsInt();
        JsonElement tripProfiles = location.get("trip_profiles");
        if (mode == Member.LOCATION_HOME || mode == Member.LOCATION_ORGANIZATION
                || (tripProfiles != null && tripProfiles.isJsonArray() && tripProfiles.getAsJsonArray().size() > 0)) {
            throw new StandInServer.Failure(409, "Location " + location.get("id") + " is in use");
        }
        member.mLocations.remove(location);
        return true;
    }

    private static JsonObject location(Member member, int id) {
        for (JsonObject location : member.mLocations) {
            if (location.get("id").getAsInt() == id) {
                return location;
            }
        }
        return null;
    }

    // Vehicles
    // --------

    // Form color, description, epa_id (0: not from fueleconomy.gov), make, model, mpg, year; answers the vehicle
    private static Object addVehicle(Request request) {
        State state = request.member().state(State.class);
        String description = trimmed(request.param("description"));
        double mpg = request.doubleParam("mpg", 0);
        if (description == null || mpg <= 0) {
            throw new StandInServer.Failure(400, "A vehicle needs a description and its mpg");
        }
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("id", Members.nextId("vehicle"));
        vehicle.addProperty("description", description);
        vehicle.addProperty("color", trimmed(request.param("color")) != null ? trimmed(request.param("color")) : "");
        vehicle.addProperty("epa_id", request.intParam("epa_id", 0));
        vehicle.addProperty("make", trimmed(request.param("make")) != null ? trimmed(request.param("make")) : "");
        vehicle.addProperty("model", trimmed(request.param("model")) != null ? trimmed(request.param("model")) : "");
        vehicle.addProperty("mpg", mpg);
        vehicle.addProperty("year", request.intParam("year", 0));
        vehicle.addProperty("primary", false);
        state.mVehicles.add(vehicle);
        return vehicle.deepCopy();
    }

    private static JsonObject vehicle(State state, int id) {
        for (JsonObject vehicle : state.mVehicles) {
            if (vehicle.get("id").getAsInt() == id) {
                return vehicle;
            }
        }
        throw new StandInServer.Failure(404, "No vehicle " + id);
    }

    // Other members
    // -------------

    // sSearch: words that must each begin the username, first or last name; iDisplayLength: the most to answer
    private static Object searchMembers(Request request) {
        Member member = request.member();
        String[] words = request.required("sSearch").trim().toLowerCase(Locale.US).split("\\s+");
        int most = request.intParam("iDisplayLength", 10);
        JsonArray found = new JsonArray();
        for (Member other : Members.all()) {
            if (found.size() >= most) {
                break;
            }
            if (other != member && !words[0].isEmpty() && matches(other, words)) {
                found.add(listing(other, member, request.getHost()));
            }
        }
        return found;
    }

    private static boolean matches(Member member, String[] words) {
        String names = (" " + member.getUserName() + " " + member.getFirstName() + " " + member.getLastName()).toLowerCase(Locale.US);
        for (String word : words) {
            if (!names.contains(" " + word)) {
                return false;
            }
        }
        return true;
    }

    // Another member as the app's Member(JSONObject) reads it, with the viewer's preference for them
    static JsonObject listing(Member other, Member viewer, String host) {
        JsonObject listing = new JsonObject();
        listing.addProperty("memberId", other.getId());
        listing.addProperty("username", other.getUserName());
        listing.addProperty("firstname", other.getFirstName());
        listing.addProperty("lastname", other.getLastName());
        if (other.getGender() != null) {
            listing.addProperty("gender", other.getGender());
        }
        listing.addProperty("acceptsMessages", other.mAcceptsMessages);
        String photo = other.photoUrl(host);
        if (photo != null) {
            listing.addProperty("photo", photo);
            listing.addProperty("photoMedium", photo);
            listing.addProperty("photoSmall", photo);
        }
        listing.addProperty("memberPreference", viewer.mPreferences.getOrDefault(other.getId(), 0));
        return listing;
    }

    // Invitations
    // -----------

    // The brand's invitation texts (stubs/data/invite.json) with the member's name and the link to join
    private static Object invite(Request request) {
        Member member = request.member();
        JsonObject brand = BrandRoutes.brandForDomain(request.getHost());
        String appName = brand != null ? brand.get("app_name").getAsString() : "Qummute";
        String link = (brand != null ? brand.get("base_url").getAsString() : StandInServer.origin(request.getHost()))
                + "/index.php?join=true&ref=" + member.getId();
        JsonObject texts = StandInServer.data("invite.json").getAsJsonObject();
        for (String key : new ArrayList<>(texts.keySet())) {
            texts.addProperty(key, texts.get(key).getAsString().replace("{appName}", appName)
                    .replace("{firstName}", member.getFirstName()).replace("{link}", link));
        }

        JsonObject email = new JsonObject();
        email.add("subject", texts.get("email_subject"));
        email.add("body", texts.get("email_body"));
        JsonObject facebook = new JsonObject();
        facebook.add("name", texts.get("facebook_name"));
        facebook.add("description", texts.get("facebook_description"));
        facebook.addProperty("link", link);
        JsonObject twitter = new JsonObject();
        twitter.add("description", texts.get("twitter_description"));
        twitter.addProperty("link", link);
        JsonObject messages = new JsonObject();
        messages.add("text", texts.get("text"));
        messages.add("email", email);
        messages.add("facebook", facebook);
        messages.add("twitter", twitter);
        JsonObject user = new JsonObject();
        user.addProperty("firstname", member.getFirstName());

        JsonObject invite = new JsonObject();
        invite.add("html", texts.get("html"));
        invite.add("messages", messages);
        invite.add("user", user);
        return invite;
    }

    private static String trimmed(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
