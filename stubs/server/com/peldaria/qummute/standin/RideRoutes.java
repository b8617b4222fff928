// Part of the stand-in for the Qummute server: finding rides (members and vanpools near a home and work), members' public pages, vanpools, trip providers, park and rides, welcome regions and the mileage rate.
package com.peldaria.qummute.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.now;
import static com.peldaria.qummute.standin.StandInServer.route;

/**
 * Members found are those stored (joined through the app, with the home and work locations of their profile, or
 * loaded from stubs/data/members.json at start); vanpools, park and rides, trip providers' service areas, welcome
 * regions and the mileage rate are the stand-in's own content in stubs/data.
 */
public class RideRoutes implements StandInServer.Area {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final double KM_PER_MILE = 1.609344;

    // Inquiries logged per vanpool: "phone" or "email", in the order they came
    private static final Map<Integer, List<String>> sInquiries = new HashMap<>();

    /** What the ride search keeps per member: when the member last used the app, if known. */
    public static class RideState {
        long mLastActive;
    }

    @Override
    public void register() {
        loadMembers();

        // POST (JSON) /public/member/findj  ->  top level {matches, data[{username, memberId, vanpoolId, home, work, additionalLocations}]}
        route("POST", API + "/public/member/findj", RideRoutes::findMatches);
        // GET /public/member/shared7/{id}  ->  the member's public page, top level (no data wrapper)
        route("GET", API + "/public/member/shared7/(\\d+)", request -> {
            Member member = Members.byId(request.intGroup(1));
            if (member == null || member.getUserName() == null) {
                throw new StandInServer.Failure(404, "No such member");
            }
            return Reply.json(publicMember(member, request.memberOrNull(), request.getHost()));
        });
        route("GET", API + "/public/stats/membersall", request -> {
            JsonObject stats = new JsonObject();
            stats.addProperty("members", Members.all().size());
            return stats;
        });

        // Vanpools
        route("GET", API + "/public/vanpools/(\\d+)", request -> vanpool(request.intGroup(1)));
        route("GET", API + "/public/vanpools/(\\d+)/event/(phone|email)", request -> {
            vanpool(request.intGroup(1));
            synchronized (sInquiries) {
                sInquiries.computeIfAbsent(request.intGroup(1), id -> new ArrayList<>()).add(request.group(2));
            }
            return true;
        });

        // Around the search
        route("GET", API + "/public/tripproviders", RideRoutes::tripProviders);
        route("GET", API + "/public/reimbursementrate", request -> StandInServer.data("reimbursementrate.json"));
        route("GET", API + "/public/welcomeregions", RideRoutes::welcomeRegions);
        route("GET", API + "/public/v2/welcomeregions", RideRoutes::welcomeRegions);

        // Park and rides, bike share, car share and EV charging locations
        route("GET", API + "/public/parkandrides", RideRoutes::specialLocations);
        route("GET", API + "/public/parkandrides/(\\d+)", request -> {
            JsonObject location = specialLocation(request.intGroup(1));
            if (location == null) {
                throw new StandInServer.Failure(404, "No such location");
            }
            JsonObject details = location(location);
            details.add("provider", location.get("provider"));
            details.add("website", location.get("website"));
            JsonArray data = new JsonArray();
            data.add(details);
            return data;
        });
    }

    /** The inquiries logged for a vanpool ("phone", "email"), in order. */
    public static List<String> inquiries(int vanpoolId) {
        synchronized (sInquiries) {
            return new ArrayList<>(sInquiries.getOrDefault(vanpoolId, new ArrayList<>()));
        }
    }

    // Finding rides
    // -------------

    private static Object findMatches(Request request) {
        if (request.json() == null || !request.json().isJsonObject()) {
            throw new StandInServer.Failure(400, "Expected a JSON search");
        }
        JsonObject query = request.json().getAsJsonObject();
        Member searcher = request.memberOrNull();

        double[] home = point(query.get("homeStart"));
        double[] work = point(query.get("workStart"));
        Circle homeCircle = circle(query.get("homeBounds"));
        Circle workCircle = circle(query.get("workBounds"));
        List<double[]> route = new ArrayList<>();
        if (bool(query, "showOnTheWay", false) && query.has("onTheWayCoordinates")) {
            for (JsonElement coordinate : query.getAsJsonArray("onTheWayCoordinates")) {
                double[] point = point(coordinate);
                if (point != null) {
                    route.add(point);
                }
            }
        }
        double homeRangeMiles = number(query, "homeRange", 0) / KM_PER_MILE;
        double workRangeMiles = number(query, "workRange", 0) / KM_PER_MILE;
        Set<Integer> days = new HashSet<>();
        if (query.has("commuteDays") && query.get("commuteDays").isJsonArray()) {
            for (JsonElement day : query.getAsJsonArray("commuteDays")) {
                days.add(day.getAsInt());
            }
        }

        List<JsonObject> matches = new ArrayList<>();
        Map<JsonObject, Double> distances = new HashMap<>();
        for (Member member : Members.all()) {
            JsonObject memberHome = member.getHome();
            JsonObject memberWork = member.locationOfMode(Member.LOCATION_ORGANIZATION);
            if (member == searcher || member.getUserName() == null || memberHome == null) {
                continue;
            }
            boolean near;
            if (homeCircle == null && workCircle == null) {
                near = route.isEmpty();
            } else {
                near = (homeCircle == null || homeCircle.contains(memberHome))
                        && (workCircle == null || (memberWork != null && workCircle.contains(memberWork)));
            }
            boolean onTheWay = !near && memberWork != null && !route.isEmpty()
                    && nearRoute(memberHome, route, homeRangeMiles) && nearRoute(memberWork, route, workRangeMiles);
            if ((near || onTheWay) && wanted(member, searcher, query, days)) {
                JsonObject match = new JsonObject();
                match.addProperty("username", member.getUserName());
                match.addProperty("memberId", member.getId());
                match.addProperty("vanpoolId", 0);
                double distance = 0;
                JsonObject homeLocation = matchLocation(memberHome, home);
                match.add("home", homeLocation);
                distance += home != null ? homeLocation.get("distance").getAsDouble() : 0;
                if (memberWork != null) {
                    JsonObject workLocation = matchLocation(memberWork, work);
                    match.add("work", workLocation);
                    distance += work != null ? workLocation.get("distance").getAsDouble() : 0;
                }
                matches.add(match);
                distances.put(match, distance);
            }
        }

        if (bool(query, "vanpoolStops", true) && (homeCircle != null || workCircle != null)) {
            for (JsonElement element : StandInServer.data("vanpools.json").getAsJsonArray()) {
                JsonObject vanpool = element.getAsJsonObject();
                if (!days.isEmpty() && !runsOn(vanpool, days)) {
                    continue;
                }
                JsonArray stops = vanpool.getAsJsonArray("stops");
                int homeStop = homeCircle == null ? -1 : nearestStop(stops, homeCircle, 0, stops.size());
                int workStop = workCircle == null ? -1 : nearestStop(stops, workCircle, homeStop + 1, stops.size());
                if ((homeCircle != null && homeStop < 0) || (workCircle != null && workStop < 0)) {
                    continue;
                }
                JsonArray additionalLocations = new JsonArray();
                double distance = 0;
                if (homeStop >= 0) {
                    JsonObject stop = stopWithDistance(stops.get(homeStop).getAsJsonObject(), home);
                    distance += stop.get("distance").getAsDouble();
                    additionalLocations.add(stop);
                }
                if (workStop >= 0) {
                    JsonObject stop = stopWithDistance(stops.get(workStop).getAsJsonObject(), work);
                    distance += stop.get("distance").getAsDouble();
                    additionalLocations.add(stop);
                }
                JsonObject match = new JsonObject();
                match.addProperty("memberId", 0);
                match.add("vanpoolId", vanpool.get("id"));
                match.add("additionalLocations", additionalLocations);
                matches.add(match);
                distances.put(match, distance);
            }
        }

        matches.sort(Comparator.comparingDouble(distances::get));
        int maxResults = (int) number(query, "maxResultsAllowed", 250);
        JsonArray data = new JsonArray();
        for (int i = 0; i < matches.size() && i < maxResults; i++) {
            data.add(matches.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("matches", matches.size());
        answer.add("data", data);
        return Reply.json(answer);
    }

    // Whether the member fits the criteria of the search (modes, preferences, organization, dates, days, times)
    private static boolean wanted(Member member, Member searcher, JsonObject query, Set<Integer> days) {
        if (searcher != null) {
            Integer preference = searcher.mPreferences.get(member.getId());
            Integer theirs = member.mPreferences.get(searcher.getId());
            if ((preference != null && preference < 0) || (theirs != null && theirs < 0)) {
                return false;
            }
            if (number(query, "memberPreference", 0) == 1 && (preference == null || preference != 1)) {
                return false;
            }
        } else if (number(query, "memberPreference", 0) == 1) {
            return false;
        }

        JsonObject criteria = member.mCriteria != null ? member.mCriteria : new JsonObject();
        boolean mode = (bool(query, "rideshare", true) && bool(criteria, "rideshare", true))
                || (bool(query, "biking", true) && bool(criteria, "bike", true))
                || (bool(query, "walking", true) && bool(criteria, "walk", true))
                || (bool(query, "transit", true) && bool(criteria, "transit", true));
        if (!mode) {
            return false;
        }
        // 1 drive or ride, 2 need a ride (so the other drives), 3 only drive (so the other rides)
        int role = (int) number(query, "carpoolingRole", 1);
        int theirRole = (int) number(criteria, "carpooling_role", 1);
        if ((role == 2 && theirRole == 2) || (role == 3 && theirRole == 3)) {
            return false;
        }
        String gender = text(query, "gender");
        if (!gender.isEmpty() && !gender.equalsIgnoreCase(member.mGender)) {
            return false;
        }
        String smokes = text(query, "smokes");
        if (!smokes.isEmpty() && !smokes.equalsIgnoreCase(member.mSmoker)) {
            return false;
        }
        String language = text(query, "language");
        if (!language.isEmpty() && member.mLanguages.stream().noneMatch(language::equalsIgnoreCase)) {
            return false;
        }

        int orgId = (int) number(query, "orgId", -1);
        if (orgId > 0) {
            JsonObject organization = member.mOrganization;
            if (organization == null || (int) number(organization, "orgId", 0) != orgId) {
                return false;
            }
            int subgroupId = (int) number(query, "org_subgroup_id", -1);
            if (subgroupId > 0 && (int) number(organization, "subgroupId", 0) != subgroupId) {
                return false;
            }
            int affiliationId = (int) number(query, "org_affiliation_id", -1);
            if (affiliationId > 0 && (int) number(organization, "affiliationId", 0) != affiliationId) {
                return false;
            }
        }

        if (query.has("join_after") && member.mJoinDate < (long) number(query, "join_after", 0)) {
            return false;
        }
        int lastActiveDays = (int) number(query, "lastActive", 0);
        if (lastActiveDays > 0 && lastActive(member) < now() - lastActiveDays * DAY) {
            return false;
        }
        if (!days.isEmpty() && !member.mCommuteDays.isEmpty() && member.mCommuteDays.stream().noneMatch(days::contains)) {
            return false;
        }
        int timeDelta = (int) number(query, "commuteTimeDelta", 0);
        int departTime = (int) number(query, "departTime", -1);
        int departs = minutes(member.mDepart);
        if (departTime >= 0 && (departs < 0 || Math.abs(departs - departTime) > timeDelta)) {
            return false;
        }
        int returnTime = (int) number(query, "returnTime", -1);
        int returns = minutes(member.mReturn);
        return returnTime < 0 || (returns >= 0 && Math.abs(returns - returnTime) <= timeDelta);
    }

    // A member's location as a match shows it: the place (no street), and its distance in miles from the searched point
    private static JsonObject matchLocation(JsonObject location, double[] from) {
        JsonObject shown = new JsonObject();
        shown.add("name", location.get("name"));
        for (String key : new String[] {"city", "state", "zip", "lat", "lng"}) {
            shown.add(key, location.get(key));
        }
        shown.addProperty("distance", from == null ? 0
                : DirectionsRoutes.miles(from[0], from[1], location.get("lat").getAsDouble(), location.get("lng").getAsDouble()));
        return shown;
    }

    private static JsonObject stopWithDistance(JsonObject stop, double[] from) {
        JsonObject shown = location(stop);
        shown.add("inTime", stop.get("inTime"));
        shown.add("returnTime", stop.get("returnTime"));
        shown.addProperty("distance", from == null ? 0
                : DirectionsRoutes.miles(from[0], from[1], stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble()));
        return shown;
    }

    // The stop (between from and to) in the circle nearest its center, or -1
    private static int nearestStop(JsonArray stops, Circle circle, int from, int to) {
        int nearest = -1;
        double nearestMiles = Double.MAX_VALUE;
        for (int i = Math.max(0, from); i < to; i++) {
            JsonObject stop = stops.get(i).getAsJsonObject();
            double miles = circle.miles(stop);
            if (miles <= circle.mRadiusMiles && miles < nearestMiles) {
                nearest = i;
                nearestMiles = miles;
            }
        }
        return nearest;
    }

    // The vanpool's days are Monday..Sunday; commute days 0 (Sunday)..6 (Saturday)
    private static boolean runsOn(JsonObject vanpool, Set<Integer> days) {
        JsonArray runs = vanpool.getAsJsonArray("days");
        for (int i = 0; i < runs.size(); i++) {
            if (runs.get(i).getAsBoolean() && days.contains((i + 1) % 7)) {
                return true;
            }
        }
        return false;
    }

    private static boolean nearRoute(JsonObject location, List<double[]> route, double rangeMiles) {
        for (double[] point : route) {
            if (DirectionsRoutes.miles(point[0], point[1], location.get("lat").getAsDouble(), location.get("lng").getAsDouble()) <= rangeMiles) {
                return true;
            }
        }
        return false;
    }

    /** A circle of search: around the center of the bounds sent, out to their corners (the flex distance). */
    private static class Circle {
        final double mLat;
        final double mLng;
        final double mRadiusMiles;

        Circle(double lat, double lng, double radiusMiles) {
            mLat = lat;
            mLng = lng;
            mRadiusMiles = radiusMiles;
        }

        double miles(JsonObject location) {
            return DirectionsRoutes.miles(mLat, mLng, location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
        }

        boolean contains(JsonObject location) {
            return miles(location) <= mRadiusMiles;
        }
    }

    // [{ne{lat,lng}, sw{lat,lng}}] -> the circle through the corners of that box, or null when none was sent
    private static Circle circle(JsonElement bounds) {
        if (bounds == null || !bounds.isJsonArray() || bounds.getAsJsonArray().size() == 0) {
            return null;
        }
        JsonObject box = bounds.getAsJsonArray().get(0).getAsJsonObject();
        double[] ne = point(box.get("ne"));
        double[] sw = point(box.get("sw"));
        if (ne == null || sw == null) {
            return null;
        }
        double lat = (ne[0] + sw[0]) / 2;
        double lng = (ne[1] + sw[1]) / 2;
        return new Circle(lat, lng, DirectionsRoutes.miles(lat, lng, ne[0], ne[1]));
    }

    // {lat, lng} (numbers or strings) -> {lat, lng}; null when missing or 0,0
    private static double[] point(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        double lat = number(object, "lat", 0);
        double lng = number(object, "lng", 0);
        return lat == 0 && lng == 0 ? null : new double[] {lat, lng};
    }

    private static double number(JsonObject object, String key, double otherwise) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) {
            return otherwise;
        }
        try {
            return value.getAsDouble();
        } catch (NumberFormatException e) {
            throw new StandInServer.Failure(400, key + " is not a number: " + value);
        }
    }

    private static boolean bool(JsonObject object, String key, boolean otherwise) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? otherwise : value.getAsBoolean();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    // {hour, minute, ampm} as the profile keeps it (hour 1..12, plus 12 after noon) -> minutes after midnight, or -1
    static int minutes(JsonObject time) {
        if (time == null || number(time, "hour", -1) < 1) {
            return -1;
        }
        boolean pm = "pm".equals(text(time, "ampm"));
        int hour12 = (int) number(time, "hour", 0) - (pm ? 12 : 0);
        return ((hour12 % 12) + (pm ? 12 : 0)) * 60 + (int) number(time, "minute", 0);
    }

    // minutes after midnight -> {hour, minute, ampm} as the profile keeps it
    private static JsonObject time(int minutes) {
        JsonObject time = new JsonObject();
        int hour24 = minutes / 60;
        boolean pm = hour24 >= 12;
        int hour12 = hour24 % 12 == 0 ? 12 : hour24 % 12;
        time.addProperty("hour", hour12 + (pm ? 12 : 0));
        time.addProperty("minute", minutes % 60);
        time.addProperty("ampm", pm ? "pm" : "am");
        return time;
    }

    /** When the member last used the app: known for loaded members, else their last join or profile change. */
    static long lastActive(Member member) {
        long lastActive = member.state(RideState.class).mLastActive;
        return lastActive > 0 ? lastActive : Math.max(member.mJoinDate, member.mProfileUpdatedDate);
    }

    // Members' public pages
    // ---------------------

    // The member as /public/member/shared7 shows them (model/Member.java), with the viewer's preference for them
    private static JsonObject publicMember(Member member, Member viewer, String host) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        JsonObject shown = new JsonObject();
        shown.addProperty("memberId", member.getId());
        shown.addProperty("username", member.getUserName());
        shown.addProperty("firstname", member.mFirstName);
        shown.addProperty("lastname", member.mLastName);
        shown.addProperty("aboutMe", member.mAboutMe);
        shown.addProperty("acceptsMessages", member.mAcceptsMessages);
        shown.addProperty("disabled", false);
        shown.addProperty("departTime", minutes(member.mDepart));
        shown.addProperty("returnTime", minutes(member.mReturn));
        shown.addProperty("gender", member.mGender);
        shown.addProperty("smokes", member.mSmoker);
        JsonArray languages = new JsonArray();
        member.mLanguages.forEach(languages::add);
        shown.add("langs", languages);
        JsonArray commuteDays = new JsonArray();
        member.mCommuteDays.forEach(commuteDays::add);
        shown.add("commute_days", commuteDays);
        shown.addProperty("memberSince", format.format(new Date(member.mJoinDate)));
        shown.addProperty("lastActive", format.format(new Date(lastActive(member))));
        Integer preference = viewer != null ? viewer.mPreferences.get(member.getId()) : null;
        shown.addProperty("memberPreference", preference != null ? preference : 0);
        if (member.mPhoneCall && member.mPhone != null) {
            shown.addProperty("phone", member.mPhone);
        }
        shown.addProperty("phoneOnly", member.mPhoneOnly);
        String photo = member.photoUrl(host);
        if (photo != null) {
            shown.addProperty("photo", photo);
            shown.addProperty("photoMedium", photo);
            shown.addProperty("photoSmall", photo);
        }
        shown.addProperty("flagRed", member.mFlagRed);
        if (member.mFlagRed) {
            shown.addProperty("flagDate", format.format(new Date(member.mFlagDate)));
            shown.addProperty("flagWho", member.mFlagWho);
        }
        // travel criteria (travelGender / travelSmoker, so they are not read as the member's own)
        JsonObject criteria = member.mCriteria != null ? member.mCriteria : new JsonObject();
        shown.addProperty("travelGender", text(criteria, "gender"));
        shown.addProperty("travelSmoker", criteria.has("smoke") ? text(criteria, "smoke") : "YN");
        shown.addProperty("rideshare", bool(criteria, "rideshare", true));
        shown.addProperty("biking", bool(criteria, "bike", true));
        shown.addProperty("walking", bool(criteria, "walk", true));
        shown.addProperty("transit", bool(criteria, "transit", true));
        shown.addProperty("carpooling_role", (int) number(criteria, "carpooling_role", 1));
        shown.addProperty("carpooling_vehicle", bool(criteria, "carpooling_vehicle", true));
        if (member.mOrganization != null) {
            for (String key : new String[] {"orgId", "orgName", "orgUrl", "subgroupId", "subgroupName", "affiliationId", "affiliationName"}) {
                if (member.mOrganization.has(key)) {
                    shown.add(key, member.mOrganization.get(key));
                }
            }
        }
        return shown;
    }

    // Members loaded at start from stubs/data/members.json, as if they had joined and saved their profile
    private static void loadMembers() {
        for (JsonElement element : StandInServer.data("members.json").getAsJsonArray()) {
            JsonObject seed = element.getAsJsonObject();
            if (Members.byEmail(seed.get("email").getAsString()) != null) {
                continue;
            }
            Member member = Members.join(seed.get("email").getAsString(), seed.get("password").getAsString());
            member.mUserName = text(seed, "username");
            member.mFirstName = text(seed, "firstName");
            member.mLastName = text(seed, "lastName");
            member.mGender = text(seed, "gender");
            member.mSmoker = text(seed, "smoker");
            member.mAboutMe = text(seed, "aboutme");
            member.mTimeZone = 1;
            member.mBaseline = true;
            member.mAccountSetup = true;
            seed.getAsJsonArray("languages").forEach(language -> member.mLanguages.add(language.getAsString()));
            seed.getAsJsonArray("commute_days").forEach(day -> member.mCommuteDays.add(day.getAsInt()));
            member.mDepart = time(seed.get("depart_minutes").getAsInt());
            member.mReturn = time(seed.get("return_minutes").getAsInt());
            member.mCriteria = seed.getAsJsonObject("criteria").deepCopy();
            member.mJoinDate = now() - seed.get("joined_days_ago").getAsLong() * DAY;
            member.mProfileUpdatedDate = member.mJoinDate;
            member.state(RideState.class).mLastActive = now() - seed.get("active_days_ago").getAsLong() * DAY;
            member.mPhone = seed.get("phone").isJsonNull() ? null : seed.get("phone").getAsString();
            member.mPhoneCall = bool(seed, "phone_call", false);
            member.mPhoneOnly = bool(seed, "phone_only", false);
            member.mAcceptsMessages = bool(seed, "accepts_messages", true);
            if (seed.get("organization").isJsonObject()) {
                member.mOrganization = seed.getAsJsonObject("organization").deepCopy();
            }
            addLocation(member, seed.getAsJsonObject("home"), Member.LOCATION_HOME);
            if (seed.get("work").isJsonObject()) {
                addLocation(member, seed.getAsJsonObject("work"), Member.LOCATION_ORGANIZATION);
            }
        }
    }

    private static void addLocation(Member member, JsonObject seed, int mode) {
        JsonObject location = location(seed);
        location.addProperty("id", Members.nextId("location"));
        if (!seed.has("name")) {
            location.addProperty("name", member.mOrganization != null ? text(member.mOrganization, "orgName") : "Work");
        }
        location.addProperty("mode", mode);
        location.add("trip_profiles", new JsonArray());
        member.mLocations.add(location);
    }

    // Vanpools, places
    // ----------------

    private static JsonObject vanpool(int vanpoolId) {
        for (JsonElement element : StandInServer.data("vanpools.json").getAsJsonArray()) {
            JsonObject vanpool = element.getAsJsonObject();
            if (vanpool.get("id").getAsInt() == vanpoolId) {
                JsonArray stops = new JsonArray();
                for (JsonElement stop : vanpool.getAsJsonArray("stops")) {
                    JsonObject shown = location(stop.getAsJsonObject());
                    shown.add("inTime", stop.getAsJsonObject().get("inTime"));
                    shown.add("returnTime", stop.getAsJsonObject().get("returnTime"));
                    stops.add(shown);
                }
                vanpool.add("stops", stops);
                vanpool.addProperty("totalStops", stops.size());
                return vanpool;
            }
        }
        throw new StandInServer.Failure(404, "No such vanpool");
    }

    // A place in the shape model/Location.java reads: name, address (one line), street, city, state, zip, lat, lng
    private static JsonObject location(JsonObject place) {
        JsonObject location = new JsonObject();
        if (place.has("id")) {
            location.add("id", place.get("id"));
        }
        if (place.has("name")) {
            location.add("name", place.get("name"));
        }
        String street = text(place, "street");
        String city = text(place, "city");
        location.addProperty("address", street + (street.isEmpty() || city.isEmpty() ? "" : ", ") + city
                + (text(place, "state").isEmpty() ? "" : ", " + text(place, "state")) + (text(place, "zip").isEmpty() ? "" : " " + text(place, "zip")));
        for (String key : new String[] {"street", "city", "state", "zip", "lat", "lng"}) {
            location.add(key, place.get(key));
        }
        return location;
    }

    private static JsonObject specialLocation(int id) {
        for (JsonElement element : StandInServer.data("parkandrides.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    // GET /public/parkandrides?types=1001,1002&maxResultsAllowed=&bounds[0].ne.lat=&bounds[0].ne.lng=&bounds[0].sw.lat=&bounds[0].sw.lng=
    private static Object specialLocations(Request request) {
        Set<Integer> types = new HashSet<>();
        for (String type : request.required("types").split(",")) {
            try {
                types.add(Integer.parseInt(type.trim()));
            } catch (NumberFormatException e) {
                throw new StandInServer.Failure(400, "types is not a list of numbers: " + request.param("types"));
            }
        }
        double neLat = request.doubleParam("bounds[0].ne.lat", 90);
        double neLng = request.doubleParam("bounds[0].ne.lng", 180);
        double swLat = request.doubleParam("bounds[0].sw.lat", -90);
        double swLng = request.doubleParam("bounds[0].sw.lng", -180);
        int maxResults = request.intParam("maxResultsAllowed", Integer.MAX_VALUE);
        JsonArray found = new JsonArray();
        for (JsonElement element : StandInServer.data("parkandrides.json").getAsJsonArray()) {
            JsonObject place = element.getAsJsonObject();
            double lat = place.get("lat").getAsDouble();
            double lng = place.get("lng").getAsDouble();
            if (types.contains(place.get("type").getAsInt()) && lat <= neLat && lat >= swLat && lng <= neLng && lng >= swLng
                    && found.size() < maxResults) {
                JsonObject location = location(place);
                location.add("type", place.get("type"));
                found.add(location);
            }
        }
        return found;
    }

    // GET /public/tripproviders?latitude=&longitude=  ->  data{lyft{available, count, client_id, product_id}, uber{...}}:
    // a provider is available where one of its service areas covers the point; count is how many do
    private static Object tripProviders(Request request) {
        double lat = request.doubleParam("latitude", 0);
        double lng = request.doubleParam("longitude", 0);
        JsonObject providers = new JsonObject();
        JsonObject data = StandInServer.data("tripproviders.json").getAsJsonObject();
        for (String name : data.keySet()) {
            JsonObject provider = data.getAsJsonObject(name);
            int count = 0;
            for (JsonElement area : provider.getAsJsonArray("areas")) {
                JsonObject circle = area.getAsJsonObject();
                if (DirectionsRoutes.miles(lat, lng, circle.get("lat").getAsDouble(), circle.get("lng").getAsDouble())
                        <= circle.get("radius_mi").getAsDouble()) {
                    count++;
                }
            }
            JsonObject shown = new JsonObject();
            shown.addProperty("available", count > 0);
            shown.addProperty("count", count);
            shown.add("client_id", provider.get("client_id"));
            shown.add("product_id", provider.get("product_id"));
            providers.add(name, shown);
        }
        return providers;
    }

    // GET /public/welcomeregions  ->  data[{id, name, lat, lng, zoom, launchDate, events, rewards, results{members, trips, start}}]:
    // the results count the members whose home is in the region and their trips
    private static Object welcomeRegions(Request request) {
        SimpleDateFormat launchFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
        JsonArray regions = new JsonArray();
        for (JsonElement element : StandInServer.data("welcomeregions.json").getAsJsonArray()) {
            JsonObject region = element.getAsJsonObject();
            double radius = region.get("radius_mi").getAsDouble();
            int members = 0;
            int trips = 0;
            for (Member member : Members.all()) {
                JsonObject home = member.getHome();
                if (home != null && DirectionsRoutes.miles(region.get("lat").getAsDouble(), region.get("lng").getAsDouble(),
                        home.get("lat").getAsDouble(), home.get("lng").getAsDouble()) <= radius) {
                    members++;
                    trips += member.mTrips.size();
                }
            }
            JsonObject results = new JsonObject();
            results.addProperty("members", members);
            results.addProperty("trips", trips);
            try {
                results.addProperty("start", launchFormat.parse(region.get("launchDate").getAsString()).getTime());
            } catch (java.text.ParseException e) {
                throw new IllegalStateException("Bad launchDate in welcomeregions.json", e);
            }
            region.remove("radius_mi");
            region.add("results", results);
            regions.add(region);
        }
        return regions;
    }
}
