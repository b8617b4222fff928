// Part of the stand-in for the Qummute server: trips, trip profiles, the trip calendar and days off, trip summaries,
// points and trip syncing. It also stands in for the outside trip services a member connects (Lyft, Uber, Strava...):
// their sign-in page, which hands back a code, and the trips they give when asked (stubs/data/trip_sync.json).
package com.peldaria.qummute.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.now;
import static com.peldaria.qummute.standin.StandInServer.route;

/*
 Trips are kept in Member.mTrips in the shape GET /member/trips/{id} answers (model/Trip.java), trip profiles in
 Member.mTripProfiles in the shape GET /member/tripprofiles/{id} answers (model/TripProfile.java, with "mode" for
 the listings). Days are the server's local days (the JVM's time zone, as the app's device's in tests).

 Points (the rule of this stand-in): a trip earns points once its day has come: 10 for each way (20 for a round
 trip), plus 1 a mile biked, walked or scootered; driving alone earns none; only the first two trips of a day earn
 points. Telecommuting, a compressed work week and a brown bag lunch earn 10.
*/
public class TripRoutes implements StandInServer.Area {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int DRIVE_ALONE = 16;
    private static final int MULTI_MODE = 14;
    // Modes without a route: home and organization are the trip's locations
    private static final Set<Integer> NO_ROUTE_MODES = Set.of(8, 12, 15);
    // The modes of the completed-trips summary, in the app's order
    private static final int[] SUMMARY_MODES = {4, 5, 16, 13, 7, 6, 17, 8, 15, 12};

    // Codes the app explains (RecordTripFragment.failedToSaveTrip); the others it shows as "(code)"
    private static final int ERROR_NO_MODE = 700;
    private static final int ERROR_NO_LOCATIONS = 701;
    private static final int ERROR_TOO_FAR_BACK = 702;
    private static final int ERROR_TOO_FAR_AHEAD = 703;
    private static final int ERROR_RECURRING_DAY_TAKEN = 704;
    private static final int ERROR_TELECOMMUTE_TAKEN = 800;
    private static final int ERROR_COMPRESSED_WEEK_TAKEN = 801;
    private static final int ERROR_BROWN_BAG_TAKEN = 802;
    private static final int ERROR_TELECOMMUTE_ON_BROWN_BAG_DAY = 804;
    private static final int ERROR_BROWN_BAG_ON_TELECOMMUTE_DAY = 805;

    // Trip syncing: the service's key in GET /member/tripsyncing -> its source id (model/TripSyncSetting)
    private static final String[] SYNC_SERVICES = {"lyft", "uber", "hytch", "scoop", "love_to_ride", "strava", "under_armour"};
    // Codes handed out by the services' sign-in page: code -> service key
    private static final Map<String, String> sIssuedCodes = new HashMap<>();

    /** What this area keeps per member besides its trips and trip profiles. */
    public static class TripState {
        public final TreeSet<Long> mDaysOff = new TreeSet<>();          // start of each day off, ms
        public final Set<Long> mObservedHolidays = new HashSet<>();      // start of each observed holiday, ms
        public final Map<String, String> mSyncCodes = new HashMap<>();   // service key -> code it connected with
        public final Map<String, Set<Integer>> mSyncedTrips = new HashMap<>();  // service key -> its trips already recorded

        public TripState() {
        }
    }

    @Override
    public void register() {
        // Trips
        route("GET", API + "/member/trips/(\\d+)", request -> {
            Member member = request.member();
            JsonObject trip = find(member.mTrips, request.intGroup(1));
            return trip == null ? null : tripAnswer(trip);
        });
        route("POST", API + "/member/v2/trips/put", TripRoutes::putTrip);
        route("GET", API + "/member/trips/(\\d+)/delete", request -> {
            Member member = request.member();
            JsonObject trip = find(member.mTrips, request.intGroup(1));
            member.mTrips.remove(trip);
            return trip != null;
        });
        route("GET", API + "/member/trips", TripRoutes::completedTrips);
        route("GET", API + "/member/hasmultimodetrip", request -> {
            for (JsonObject trip : completed(request.member())) {
                if (trip.getAsJsonArray("modes").size() > 1) {
                    return true;
                }
            }
            return false;
        });
        route("GET", API + "/member/tripssummary", TripRoutes::summary);
        route("GET", API + "/member/points", TripRoutes::points);
        // The Me tab's benefits, part of GET /member/messagecenter
        MoreRoutes.addMessageCenterPart(TripRoutes::messageCenterBenefits);

        // Trip profiles
        route("GET", API + "/member/tripprofiles", request -> {
            JsonArray listings = new JsonArray();
            for (JsonObject profile : request.member().mTripProfiles) {
                JsonObject listing = new JsonObject();
                listing.add("id", profile.get("id"));
                listing.add("name", profile.get("name"));
                listing.add("mode", profile.get("mode"));
                listings.add(listing);
            }
            return listings;
        });
        route("GET", API + "/member/tripprofiles/(\\d+)", request -> find(request.member().mTripProfiles, request.intGroup(1)));
        route("POST", API + "/member/v2/tripprofiles/put", TripRoutes::putTripProfile);
        route("GET", API + "/member/tripprofiles/(\\d+)/delete", request -> {
            Member member = request.member();
            JsonObject profile = find(member.mTripProfiles, request.intGroup(1));
            if (profile != null) {
                removeTripsOfProfile(member, profile, today());
                member.mTripProfiles.remove(profile);
            }
            return profile != null;
        });
        route("GET", API + "/member/tripprofiles/(\\d+)/(keeprecording|stoprecording)", request -> {
            Member member = request.member();
            JsonObject profile = find(member.mTripProfiles, request.intGroup(1));
            if (profile == null || !profile.has("recurrence")) {
                return MemberRoutes.status(1);
            }
            if (request.group(2).equals("keeprecording")) {
                keepRecording(member, profile);
            } else {
                profile.addProperty("recording", false);
                profile.getAsJsonObject("recurrence").addProperty("end", today());
                removeTripsOfProfile(member, profile, today() + DAY);
            }
            return MemberRoutes.status(0);
        });
        // The answer to the "keep recording your recurring trips?" email, which names the member (no session)
        route("GET", API + "/public/tripprofiles/keeprecording", request -> {
            Member member = Members.byId(request.intParam("m", 0));
            if (member == null) {
                return MemberRoutes.status(1);
            }
            for (JsonObject profile : member.mTripProfiles) {
                if (profile.has("recurrence") && !profile.get("recording").getAsBoolean()) {
                    keepRecording(member, profile);
                }
            }
            return MemberRoutes.status(0);
        });

        // The trip calendar
        route("GET", API + "/member/calendar", TripRoutes::calendar);
        route("POST", API + "/member/v2/dayoff/put", TripRoutes::changeDayOff);

        // Trip syncing
        route("GET", API + "/member/tripsyncing", request -> {
            TripState state = request.member().state(TripState.class);
            JsonObject settings = new JsonObject();
            for (String service : SYNC_SERVICES) {
                JsonObject setting = new JsonObject();
                setting.addProperty("connected", state.mSyncCodes.containsKey(service));
                setting.add("client_id", syncService(service).get("client_id"));
                setting.addProperty("authorize_url", StandInServer.origin(request.getHost()) + "/standin/oauth/" + service + "/authorize");
                settings.add(service, setting);
            }
            return settings;
        });
        route("POST", API + "/member/v2/tripsyncing/authorize", TripRoutes::authorizeTripSyncing);
        route("GET", API + "/member/tripsyncing/update", TripRoutes::updateSyncedTrips);
        // The outside service's sign-in page: the member signs in there and it sends them back to the app
        route("GET", "/standin/oauth/(\\w+)/authorize", request -> {
            String service = request.group(1);
            String redirect = request.required("redirect_uri");
            String code = UUID.randomUUID().toString().replace("-", "");
            sIssuedCodes.put(code, service);
            String key = "token".equals(request.param("response_type")) ? "access_token" : "code";
            // The page redirects at once, with no sign-in or consent step and no check of
            // client_id or redirect_uri. For response_type=token, OAuth 2.0 puts access_token in
            // the URL fragment along with a token_type, whereas this page puts it in the query
            // like a code.
            return Reply.text("text/plain", "").status(302).header("Location",
                    redirect + "?state=" + request.required("state") + "&" + key + "=" + code);
        });
    }

    // Trips
    // -----

    private static Object putTrip(Request request) {
        Member member = request.member();
        int tripId = request.intParam("id", -1);
        JsonObject existing = tripId > 0 ? find(member.mTrips, tripId) : null;
        if (tripId > 0 && existing == null) {
            return MemberRoutes.status(1);
        }
        JsonObject trip = new JsonObject();
        int status = readTrip(request, member, trip);
        if (status == 0) {
            status = checkDate(request, trip.get("depart_date").getAsLong());
        }
        if (status == 0) {
            status = checkDay(member, trip, existing);
        }
        if (status != 0) {
            return MemberRoutes.status(status);
        }
        trip.addProperty("method", 1);
        trip.addProperty("source", 0);
        trip.add("sourceDescription", null);
        trip.addProperty("profileId", existing != null ? existing.get("profileId").getAsInt() : 0);

        // A trip recorded with a name is also saved as a trip profile of that name
        String name = trimmed(request.param("name"));
        if (existing == null && name != null) {
            JsonObject profile = trip.deepCopy();
            profile.addProperty("id", Members.nextId("tripprofile"));
            profile.addProperty("name", name);
            profile.addProperty("mode", listingMode(profile));
            profile.addProperty("recording", false);
            member.mTripProfiles.add(profile);
            trip.addProperty("profileId", profile.get("id").getAsInt());
        }

        if (existing != null) {
            trip.add("id", existing.get("id"));
            member.mTrips.set(member.mTrips.indexOf(existing), trip);
        } else {
            trip.addProperty("id", Members.nextId("trip"));
            member.mTrips.add(trip);
        }
        award(member, trip);
        return MemberRoutes.status(0);
    }

    /**
     * Reads the trip fields of a trips/put or tripprofiles/put into trip (benefits included); returns 0 or the
     * error code.
     */
    private static int readTrip(Request request, Member member, JsonObject trip) {
        JsonArray modes = new JsonArray();
        for (String mode : request.params("modes[]")) {
            modes.add(Integer.parseInt(mode.trim()));
        }
        if (modes.size() == 0) {
            return ERROR_NO_MODE;
        }
        trip.add("modes", modes);
        boolean noRoute = NO_ROUTE_MODES.contains(modes.get(0).getAsInt());

        JsonArray locations = new JsonArray();
        if (noRoute) {
            JsonObject home = member.getHome();
            JsonObject organization = member.locationOfMode(Member.LOCATION_ORGANIZATION);
            if (home == null || organization == null) {
                return ERROR_NO_LOCATIONS;
            }
            locations.add(home.deepCopy());
            locations.add(organization.deepCopy());
        } else {
            for (int i = 0; request.has("locations[" + i + "][id]"); i++) {
                JsonObject location = tripLocation(request, member, "locations[" + i + "]");
                if (location == null) {
                    return ERROR_NO_LOCATIONS;
                }
                locations.add(location);
            }
            if (locations.size() < (modes.size() > 1 ? modes.size() + 1 : 2)) {
                return ERROR_NO_LOCATIONS;
            }
        }
        trip.add("locations", locations);

        trip.addProperty("commuting", request.boolParam("commuting", false));
        trip.addProperty("round_trip", request.boolParam("round_trip", false));
        trip.addProperty("timezone", request.intParam("timezone", member.getTimeZone()));
        long departDate = request.has("depart_date") ? Long.parseLong(request.param("depart_date")) : now();
        trip.addProperty("depart_date", departDate);
        trip.addProperty("return_date", request.has("return_date") ? Long.parseLong(request.param("return_date")) : 0);
        trip.addProperty("depart_time", request.intParam("depart_time", -1));
        trip.addProperty("return_time", request.intParam("return_time", -1));
        trip.addProperty("use_trip_time", request.intParam("depart_time", -1) >= 0);

        int carpoolers = request.intParam("carpool[carpoolers]", 0);
        trip.addProperty("carpoolers", carpoolers);
        trip.addProperty("you_drove", request.boolParam("carpool[you_drove]", false));
        JsonArray nuriders = new JsonArray();
        for (String memberId : request.params("carpool[nuriders][]")) {
            Member other = Members.byId(Integer.parseInt(memberId.trim()));
            if (other != null) {
                nuriders.add(memberSummary(other));
            }
        }
        trip.add("nuriders", nuriders);

        if (request.has("compressed[type]")) {
            JsonObject compressed = new JsonObject();
            compressed.addProperty("type", request.intParam("compressed[type]", 0));
            compressed.addProperty("day", request.intParam("compressed[day]", -1));
            trip.add("compressed", compressed);
        }
        benefits(trip);
        return 0;
    }

    // A location of a trip: a saved one by its id, or the address sent with the trip; null when neither is usable
    private static JsonObject tripLocation(Request request, Member member, String key) {
        int locationId = request.intParam(key + "[id]", 0);
        if (locationId > 0) {
            JsonObject saved = find(member.mLocations, locationId);
            return saved == null ? null : saved.deepCopy();
        }
        double lat = request.doubleParam(key + "[lat]", 0);
        double lng = request.doubleParam(key + "[lng]", 0);
        if (lat == 0 && lng == 0) {
            return null;
        }
        JsonObject location = new JsonObject();
        location.addProperty("id", 0);
        location.addProperty("name", trimmed(request.param(key + "[name]")));
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        for (String field : new String[] {"address", "street", "city", "state", "zip"}) {
            location.addProperty(field, trimmed(request.param(key + "[" + field + "]")));
        }
        location.addProperty("mode", request.intParam(key + "[mode]", 3));
        return location;
    }

    // 702 / 703 when the day is outside the days the brand lets members record
    private static int checkDate(Request request, long departDate) {
        JsonObject brand = BrandRoutes.brandForDomain(request.getHost());
        int daysBack = brand != null ? brand.get("record_trip_days_back").getAsInt() : 7;
        int daysForward = brand != null ? brand.get("record_trip_days_forward").getAsInt() : 7;
        long day = startOfDay(departDate);
        if (day < today() - daysBack * DAY) {
            return ERROR_TOO_FAR_BACK;
        }
        if (day > today() + daysForward * DAY) {
            return ERROR_TOO_FAR_AHEAD;
        }
        return 0;
    }

    // One telecommute and one brown bag a day (not both), one compressed work week a week
    private static int checkDay(Member member, JsonObject trip, JsonObject replacing) {
        int mode = listingMode(trip);
        long day = startOfDay(trip.get("depart_date").getAsLong());
        for (JsonObject other : member.mTrips) {
            if (other == replacing) {
                continue;
            }
            int otherMode = listingMode(other);
            long otherDay = startOfDay(other.get("depart_date").getAsLong());
            if (mode == 12 && otherMode == 12 && weekOf(otherDay) == weekOf(day)) {
                return ERROR_COMPRESSED_WEEK_TAKEN;
            }
            if (otherDay != day) {
                continue;
            }
            if (mode == 8 && otherMode == 8) {
                return ERROR_TELECOMMUTE_TAKEN;
            }
            if (mode == 15 && otherMode == 15) {
                return ERROR_BROWN_BAG_TAKEN;
            }
            if (mode == 8 && otherMode == 15) {
                return ERROR_TELECOMMUTE_ON_BROWN_BAG_DAY;
            }
            if (mode == 15 && otherMode == 8) {
                return ERROR_BROWN_BAG_ON_TELECOMMUTE_DAY;
            }
        }
        return 0;
    }

    // Distance (miles), calories, gas (gallons), emissions (lbs of CO2) and savings ($) of a trip
    private static void benefits(JsonObject trip) {
        JsonArray modes = trip.getAsJsonArray("modes");
        JsonArray locations = trip.getAsJsonArray("locations");
        int ways = trip.get("round_trip").getAsBoolean() || NO_ROUTE_MODES.contains(modes.get(0).getAsInt()) ? 2 : 1;
        double miles = 0;
        double activeMiles = 0;
        double calories = 0;
        double avoidedMiles = 0;
        for (int leg = 0; leg + 1 < locations.size(); leg++) {
            double legMiles = miles(locations.get(leg).getAsJsonObject(), locations.get(leg + 1).getAsJsonObject()) * ways;
            int mode = modes.get(Math.min(leg, modes.size() - 1)).getAsInt();
            miles += legMiles;
            if (mode == 6 || mode == 7 || mode == 17) {
                activeMiles += legMiles;
            }
            calories += legMiles * (mode == 6 ? 40 : mode == 7 ? 90 : 0);
            avoidedMiles += mode == DRIVE_ALONE ? 0 : legMiles;
        }
        double gas = avoidedMiles / 24.0;
        trip.addProperty("distance", round(miles));
        trip.addProperty("avoided_miles", round(avoidedMiles));
        trip.addProperty("active_miles", round(activeMiles));
        trip.addProperty("calories", Math.round(calories));
        trip.addProperty("gas", round(gas));
        trip.addProperty("emissions", round(gas * 19.6));
        trip.addProperty("savings", round(avoidedMiles * 0.58));
        trip.addProperty("points", 0);
    }

    // Gives a trip its points (the rule at the top of this file), once its day has come
    private static void award(Member member, JsonObject trip) {
        long day = startOfDay(trip.get("depart_date").getAsLong());
        int points = 0;
        if (day <= today()) {
            boolean driveAlone = true;
            for (JsonElement mode : trip.getAsJsonArray("modes")) {
                driveAlone &= mode.getAsInt() == DRIVE_ALONE;
            }
            int pointedThatDay = 0;
            for (JsonObject other : member.mTrips) {
                if (other != trip && startOfDay(other.get("depart_date").getAsLong()) == day && other.get("points").getAsInt() > 0) {
                    pointedThatDay++;
                }
            }
            if (!driveAlone && pointedThatDay < 2) {
                points = NO_ROUTE_MODES.contains(listingMode(trip)) ? 10
                        : 10 * (trip.get("round_trip").getAsBoolean() ? 2 : 1) + (int) Math.floor(trip.get("active_miles").getAsDouble());
            }
        }
        trip.addProperty("points", points);
    }

    // What GET /member/trips/{id} answers: the trip, and whether its day has come
    private static JsonObject tripAnswer(JsonObject trip) {
        JsonObject answer = trip.deepCopy();
        answer.addProperty("completed", completed(trip));
        return answer;
    }

    private static boolean completed(JsonObject trip) {
        return startOfDay(trip.get("depart_date").getAsLong()) <= today();
    }

    private static List<JsonObject> completed(Member member) {
        materialize(member);
        List<JsonObject> trips = new ArrayList<>();
        for (JsonObject trip : member.mTrips) {
            if (completed(trip)) {
                trips.add(trip);
            }
        }
        trips.sort(Comparator.comparingLong((JsonObject trip) -> trip.get("depart_date").getAsLong()).reversed());
        return trips;
    }

    // GET /member/trips?summarize_multimode_trips&mode: the completed trips of a mode (0: all). Unless multi-mode
    // trips are summarized, such a trip is listed under each of its modes.
    private static Object completedTrips(Request request) {
        boolean summarize = request.boolParam("summarize_multimode_trips", false);
        int mode = request.intParam("mode", 0);
        JsonArray recent = new JsonArray();
        for (JsonObject trip : completed(request.member())) {
            for (JsonObject listing : listings(trip, summarize)) {
                if (mode == 0 || listing.get("mode").getAsInt() == mode) {
                    recent.add(listing);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", recent.size());
        answer.add("recent", recent);
        return answer;
    }

    // GET /member/tripssummary?summarize_multimode_trips: trips, miles and calories of the completed trips by mode
    private static Object summary(Request request) {
        boolean summarize = request.boolParam("summarize_multimode_trips", false);
        Map<Integer, double[]> byMode = new HashMap<>();
        for (JsonObject trip : completed(request.member())) {
            List<JsonObject> listings = listings(trip, summarize);
            for (JsonObject listing : listings) {
                double[] totals = byMode.computeIfAbsent(listing.get("mode").getAsInt(), key -> new double[3]);
                totals[0]++;
                totals[1] += trip.get("distance").getAsDouble() / listings.size();
                totals[2] += trip.get("calories").getAsDouble() / listings.size();
            }
        }
        JsonArray summary = new JsonArray();
        List<Integer> modes = new ArrayList<>();
        for (int mode : SUMMARY_MODES) {
            modes.add(mode);
        }
        if (summarize) {
            modes.add(MULTI_MODE);
        }
        for (int mode : modes) {
            double[] totals = byMode.getOrDefault(mode, new double[3]);
            JsonObject entry = new JsonObject();
            entry.addProperty("mode", mode);
            entry.addProperty("trips", (int) totals[0]);
            entry.addProperty("miles", round(totals[1]));
            entry.addProperty("calories", Math.round(totals[2]));
            summary.add(entry);
        }
        return summary;
    }

    // GET /member/points: the points awarded, for actions and for trips
    private static Object points(Request request) {
        Member member = request.member();
        JsonArray trips = new JsonArray();
        for (JsonObject trip : completed(member)) {
            if (trip.get("points").getAsInt() > 0) {
                trips.add(listings(trip, true).get(0));
            }
        }
        JsonArray actions = new JsonArray();
        member.mActions.forEach(actions::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("user_timezone", member.getTimeZone());
        answer.addProperty("total", trips.size() + actions.size());
        answer.add("actions", actions);
        answer.add("trips", trips);
        return answer;
    }

    // The message center's "benefits" (the completed trips' figures summed, points awarded, value of the rewards
    // redeemed) and "user" (balance, trips by every mode as summary counts them, home and work), as model/Benefits reads them
    private static void messageCenterBenefits(Member member, JsonObject data) {
        String[] figures = {"avoided_miles", "savings", "gas", "emissions", "calories"};
        double[] sums = new double[figures.length];
        Map<Integer, Integer> tripsByMode = new TreeMap<>(Map.of(MULTI_MODE, 0));
        for (int mode : SUMMARY_MODES) {
            tripsByMode.put(mode, 0);
        }
        for (JsonObject trip : completed(member)) {
            for (int i = 0; i < figures.length; i++) {
                sums[i] += trip.get(figures[i]).getAsDouble();
            }
            tripsByMode.merge(listingMode(trip), 1, Integer::sum);
        }
        double rewards = 0;
        for (JsonObject redemption : member.mRedemptions) {
            JsonElement value = redemption.get("value");
            rewards += value == null || value.isJsonNull() ? 0 : value.getAsDouble();
        }
        JsonObject benefits = new JsonObject();
        benefits.addProperty("miles", Math.round(sums[0]));
        benefits.addProperty("savings", Math.round(sums[1]));
        benefits.addProperty("gas", Math.round(sums[2]));
        benefits.addProperty("emissions", Math.round(sums[3]));
        benefits.addProperty("calories", Math.round(sums[4]));
        benefits.addProperty("points", member.pointsAwarded());
        benefits.addProperty("rewards", Math.round(rewards));
        data.add("benefits", benefits);

        JsonObject user = new JsonObject();
        user.addProperty("points_balance", member.pointsBalance());
        user.addProperty("redemptions", !member.mRedemptions.isEmpty());
        boolean primaryVehicle = false;
        for (JsonObject vehicle : member.state(AccountRoutes.State.class).mVehicles) {
            primaryVehicle |= vehicle.get("primary").getAsBoolean();
        }
        user.addProperty("primary_vehicle", primaryVehicle);
        user.addProperty("gender", member.getGender());
        JsonArray trips = new JsonArray();
        tripsByMode.forEach((mode, count) -> {
            JsonObject modeTrips = new JsonObject();
            modeTrips.addProperty("mode", mode);
            modeTrips.addProperty("trips", count);
            trips.add(modeTrips);
        });
        user.add("trips", trips);
        String[] prefixes = {"live_", "commute_"};
        JsonObject[] locations = {member.getHome(), member.locationOfMode(Member.LOCATION_ORGANIZATION)};
        for (int i = 0; i < prefixes.length; i++) {
            if (locations[i] != null) {
                user.add(prefixes[i] + "lat", locations[i].get("lat"));
                user.add(prefixes[i] + "lng", locations[i].get("lng"));
                user.add(prefixes[i] + "address", locations[i].get("address"));
            }
        }
        data.add("user", user);
    }

    // A trip as the lists read it (model/TripListing): one listing, or one a mode for a multi-mode trip unless summarized
    private static List<JsonObject> listings(JsonObject trip, boolean summarizeMultiMode) {
        List<JsonObject> listings = new ArrayList<>();
        JsonArray modes = trip.getAsJsonArray("modes");
        JsonArray locations = trip.getAsJsonArray("locations");
        if (modes.size() == 1 || summarizeMultiMode) {
            listings.add(listing(trip, listingMode(trip), locations.get(0), locations.get(locations.size() - 1)));
        } else {
            for (int leg = 0; leg < modes.size(); leg++) {
                JsonObject listing = listing(trip, modes.get(leg).getAsInt(), locations.get(leg), locations.get(Math.min(leg + 1, locations.size() - 1)));
                listing.add("rideMultiModeId", trip.get("id"));
                listings.add(listing);
            }
        }
        return listings;
    }

    private static JsonObject listing(JsonObject trip, int mode, JsonElement origin, JsonElement destination) {
        JsonObject listing = new JsonObject();
        listing.add("id", trip.get("id"));
        listing.addProperty("origin", placeName(origin.getAsJsonObject()));
        listing.addProperty("destination", placeName(destination.getAsJsonObject()));
        listing.add("date", trip.get("depart_date"));
        listing.add("timezone", trip.get("timezone"));
        listing.addProperty("mode", mode);
        listing.add("points", trip.get("points"));
        listing.add("commuting", trip.get("commuting"));
        listing.add("profileId", trip.get("profileId"));
        listing.addProperty("rideMultiModeId", 0);
        return listing;
    }

    // The mode a trip is listed under: its mode, or 14 (multi-mode) for more than one
    private static int listingMode(JsonObject trip) {
        JsonArray modes = trip.getAsJsonArray("modes");
        return modes.size() > 1 ? MULTI_MODE : modes.get(0).getAsInt();
    }

    // Trip profiles
    // -------------

    private static Object putTripProfile(Request request) {
        Member member = request.member();
        int profileId = request.intParam("id", -1);
        JsonObject existing = profileId > 0 ? find(member.mTripProfiles, profileId) : null;
        if (profileId > 0 && existing == null) {
            return MemberRoutes.status(1);
        }
        JsonObject profile = new JsonObject();
        int status = readTrip(request, member, profile);
        if (status != 0) {
            return MemberRoutes.status(status);
        }
        String name = trimmed(request.param("name"));
        profile.addProperty("name", name != null ? name : existing != null ? existing.get("name").getAsString() : "Trip");
        profile.addProperty("mode", listingMode(profile));
        profile.addProperty("method", 1);
        profile.addProperty("source", 0);

        if (request.has("recurring[start]")) {
            JsonObject recurrence = new JsonObject();
            long start = startOfDay(Long.parseLong(request.param("recurring[start]")));
            recurrence.addProperty("start", start);
            recurrence.addProperty("end", request.has("recurring[end]") ? startOfDay(Long.parseLong(request.param("recurring[end]"))) : 0);
            JsonArray days = new JsonArray();
            request.params("recurring[days][]").forEach(day -> days.add(Integer.parseInt(day.trim())));
            JsonArray drivers = new JsonArray();
            request.params("recurring[drivers][]").forEach(driver -> drivers.add(Integer.parseInt(driver.trim())));
            recurrence.add("days", days);
            recurrence.add("drivers", drivers);
            // the time of day of the trips, from the start sent
            recurrence.addProperty("time_of_day", Long.parseLong(request.param("recurring[start]")) - start);
            profile.add("recurrence", recurrence);
            profile.addProperty("recording", true);
            status = checkRecurringDays(member, profile, existing);
            if (status != 0) {
                return MemberRoutes.status(status);
            }
        } else {
            profile.addProperty("recording", false);
        }

        if (existing != null) {
            // its trips from today on follow the profile as it is now
            removeTripsOfProfile(member, existing, today());
            profile.add("id", existing.get("id"));
            member.mTripProfiles.set(member.mTripProfiles.indexOf(existing), profile);
        } else {
            profile.addProperty("id", Members.nextId("tripprofile"));
            member.mTripProfiles.add(profile);
        }
        if (profile.has("recurrence")) {
            profile.addProperty("generated_through", Math.max(profile.getAsJsonObject("recurrence").get("start").getAsLong(), today()) - DAY);
            materialize(member);
        }
        return MemberRoutes.status(0);
    }

    // 704 when another recurring profile that is still recording repeats on one of the same days
    private static int checkRecurringDays(Member member, JsonObject profile, JsonObject replacing) {
        JsonArray days = profile.getAsJsonObject("recurrence").getAsJsonArray("days");
        for (JsonObject other : member.mTripProfiles) {
            if (other == replacing || !other.has("recurrence") || !other.get("recording").getAsBoolean()) {
                continue;
            }
            for (JsonElement day : other.getAsJsonObject("recurrence").getAsJsonArray("days")) {
                if (days.contains(day)) {
                    return ERROR_RECURRING_DAY_TAKEN;
                }
            }
        }
        return 0;
    }

    private static void keepRecording(Member member, JsonObject profile) {
        JsonObject recurrence = profile.getAsJsonObject("recurrence");
        if (!profile.get("recording").getAsBoolean()) {
            profile.addProperty("generated_through", today() - DAY);
        }
        profile.addProperty("recording", true);
        recurrence.addProperty("end", 0);
        materialize(member);
    }

    // Removes the trips of a profile from a day on
    private static void removeTripsOfProfile(Member member, JsonObject profile, long fromDay) {
        int profileId = profile.get("id").getAsInt();
        member.mTrips.removeIf(trip -> trip.get("profileId").getAsInt() == profileId
                && startOfDay(trip.get("depart_date").getAsLong()) >= fromDay);
    }

    // Records the trips of each recurring profile that is recording, up to the last day members may record ahead
    private static void materialize(Member member) {
        JsonObject brand = BrandRoutes.brandForDomain("localhost");
        long horizon = today() + (brand != null ? brand.get("record_trip_days_forward").getAsInt() : 7) * DAY;
        TripState state = member.state(TripState.class);
        for (JsonObject profile : member.mTripProfiles) {
            if (!profile.has("recurrence") || !profile.get("recording").getAsBoolean()) {
                continue;
            }
            JsonObject recurrence = profile.getAsJsonObject("recurrence");
            long end = recurrence.get("end").getAsLong() > 0 ? Math.min(recurrence.get("end").getAsLong(), horizon) : horizon;
            List<Integer> days = new ArrayList<>();
            recurrence.getAsJsonArray("days").forEach(day -> days.add(day.getAsInt()));
            if (days.isEmpty()) {
                days.add(dayOfWeek(recurrence.get("start").getAsLong()));
            }
            long from = Math.max(recurrence.get("start").getAsLong(), profile.get("generated_through").getAsLong() + DAY);
            for (long day = from; day <= end; day = startOfDay(day + DAY + DAY / 2)) {
                int index = days.indexOf(dayOfWeek(day));
                if (index < 0 || state.mDaysOff.contains(day) || state.mObservedHolidays.contains(day)) {
                    continue;
                }
                JsonObject trip = profile.deepCopy();
                for (String key : new String[] {"name", "mode", "recurrence", "recording", "generated_through"}) {
                    trip.remove(key);
                }
                trip.addProperty("id", Members.nextId("trip"));
                trip.add("profileId", profile.get("id"));
                long timeOfDay = recurrence.get("time_of_day").getAsLong();
                trip.addProperty("depart_date", day + timeOfDay);
                trip.addProperty("return_date", trip.get("round_trip").getAsBoolean() ? day + timeOfDay : 0);
                // who drives on that day: 1 I drive (4), 2 they drive (5), 0 alternate (as recorded)
                JsonArray drivers = recurrence.getAsJsonArray("drivers");
                int driver = index < drivers.size() ? drivers.get(index).getAsInt() : 0;
                JsonArray modes = new JsonArray();
                for (JsonElement mode : trip.getAsJsonArray("modes")) {
                    int value = mode.getAsInt();
                    modes.add(driver == 1 && value == 5 ? 4 : driver == 2 && value == 4 ? 5 : value);
                }
                trip.add("modes", modes);
                trip.addProperty("you_drove", driver == 1);
                member.mTrips.add(trip);
                award(member, trip);
            }
            profile.addProperty("generated_through", Math.max(profile.get("generated_through").getAsLong(), end));
        }
    }

    // The trip calendar
    // -----------------

    // GET /member/calendar?startDate&endDate (ms): the trips, days off and holidays of those days
    private static Object calendar(Request request) {
        Member member = request.member();
        materialize(member);
        TripState state = member.state(TripState.class);
        long from = startOfDay(request.has("startDate") ? Long.parseLong(request.param("startDate")) : today() - 365 * DAY);
        long to = startOfDay(request.has("endDate") ? Long.parseLong(request.param("endDate")) : today() + 7 * DAY) + DAY;

        List<JsonObject> trips = new ArrayList<>();
        for (JsonObject trip : member.mTrips) {
            long date = trip.get("depart_date").getAsLong();
            if (date >= from && date < to) {
                trips.add(trip);
            }
        }
        trips.sort(Comparator.comparingLong(trip -> trip.get("depart_date").getAsLong()));
        JsonArray tripListings = new JsonArray();
        for (JsonObject trip : trips) {
            tripListings.add(listings(trip, true).get(0));
        }

        JsonArray daysOff = new JsonArray();
        for (long day : state.mDaysOff.subSet(from, to)) {
            daysOff.add(day);
        }

        JsonArray holidays = new JsonArray();
        for (Map.Entry<Long, JsonObject> holiday : holidays(from, to).entrySet()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("date", holiday.getKey());
            answer.addProperty("observed", state.mObservedHolidays.contains(holiday.getKey()));
            answer.add("name", holiday.getValue().get("name"));
            answer.add("icon", holiday.getValue().get("icon"));
            holidays.add(answer);
        }

        JsonObject calendar = new JsonObject();
        calendar.addProperty("joinDate", member.getJoinDate());
        calendar.add("trips", tripListings);
        calendar.add("days_off", daysOff);
        calendar.add("holidays", holidays);
        return calendar;
    }

    // POST /member/v2/dayoff/put (date, status 1 add / 0 remove, delete_trips): a day off, or observing the holiday
    // that falls on that day
    private static Object changeDayOff(Request request) {
        Member member = request.member();
        TripState state = member.state(TripState.class);
        long day = startOfDay(Long.parseLong(request.required("date")));
        boolean add = request.intParam("status", 0) == 1;
        boolean holiday = holidays(day, day + DAY).containsKey(day);
        Set<Long> days = holiday ? state.mObservedHolidays : state.mDaysOff;
        if (add) {
            days.add(day);
            if (request.boolParam("delete_trips", false)) {
                member.mTrips.removeIf(trip -> startOfDay(trip.get("depart_date").getAsLong()) == day);
            }
        } else {
            days.remove(day);
        }
        return MemberRoutes.status(0);
    }

    // The holidays (stubs/data/holidays.json: a fixed day of a month, or the nth (-1: last) weekday of a month)
    // falling from one day (inclusive) to another (exclusive), by the start of their day
    private static TreeMap<Long, JsonObject> holidays(long from, long to) {
        TreeMap<Long, JsonObject> holidays = new TreeMap<>();
        ZoneId zone = ZoneId.systemDefault();
        int firstYear = Instant.ofEpochMilli(from).atZone(zone).getYear();
        int lastYear = Instant.ofEpochMilli(to).atZone(zone).getYear();
        for (int year = firstYear; year <= lastYear; year++) {
            for (JsonElement element : StandInServer.data("holidays.json").getAsJsonArray()) {
                JsonObject rule = element.getAsJsonObject();
                LocalDate first = LocalDate.of(year, rule.get("month").getAsInt(), 1);
                LocalDate date;
                if (rule.has("day")) {
                    date = first.withDayOfMonth(rule.get("day").getAsInt());
                } else {
                    DayOfWeek weekday = DayOfWeek.of(rule.get("weekday").getAsInt());
                    int nth = rule.get("nth").getAsInt();
                    date = nth < 0 ? first.with(TemporalAdjusters.lastInMonth(weekday))
                            : first.with(TemporalAdjusters.dayOfWeekInMonth(nth, weekday));
                }
                long day = date.atStartOfDay(zone).toInstant().toEpochMilli();
                if (day >= from && day < to) {
                    holidays.put(day, rule);
                }
            }
        }
        return holidays;
    }

    // Trip syncing
    // ------------

    // POST /member/v2/tripsyncing/authorize (type, token): connects a service with the code its sign-in page gave
    // (200), or disconnects it (empty token); 502 for a code the service did not give, 501 when another member
    // connected that account
    private static Object authorizeTripSyncing(Request request) {
        Member member = request.member();
        TripState state = member.state(TripState.class);
        String service = serviceForSource(request.intParam("type", 0));
        if (service == null) {
            return MemberRoutes.status(500);
        }
        String code = request.param("token") == null ? "" : request.param("token").trim();
        if (code.isEmpty()) {
            state.mSyncCodes.remove(service);
            return MemberRoutes.status(200);
        }
        if (!service.equals(sIssuedCodes.get(code))) {
            return MemberRoutes.status(502);
        }
        for (Member other : Members.all()) {
            if (other != member && code.equals(other.state(TripState.class).mSyncCodes.get(service))) {
                return MemberRoutes.status(501);
            }
        }
        state.mSyncCodes.put(service, code);
        return MemberRoutes.status(200);
    }

    // GET /member/tripsyncing/update?source: records the connected service's trips not yet recorded; trip_count
    private static Object updateSyncedTrips(Request request) {
        Member member = request.member();
        TripState state = member.state(TripState.class);
        String service = serviceForSource(request.intParam("source", 0));
        if (service == null || !state.mSyncCodes.containsKey(service)) {
            return MemberRoutes.status(403);
        }
        Set<Integer> recorded = state.mSyncedTrips.computeIfAbsent(service, key -> new HashSet<>());
        JsonArray serviceTrips = syncService(service).getAsJsonArray("trips");
        int count = 0;
        for (int index = 0; index < serviceTrips.size(); index++) {
            if (recorded.contains(index)) {
                continue;
            }
            JsonObject serviceTrip = serviceTrips.get(index).getAsJsonObject();
            JsonObject trip = new JsonObject();
            JsonArray modes = new JsonArray();
            modes.add(serviceTrip.get("mode").getAsInt());
            trip.add("modes", modes);
            JsonArray locations = new JsonArray();
            locations.add(place(serviceTrip.get("from").getAsString()));
            locations.add(place(serviceTrip.get("to").getAsString()));
            trip.add("locations", locations);
            trip.addProperty("commuting", false);
            trip.addProperty("round_trip", false);
            trip.addProperty("timezone", member.getTimeZone());
            trip.addProperty("depart_date", today() - serviceTrip.get("days_ago").getAsInt() * DAY + serviceTrip.get("hour").getAsLong() * 60 * 60 * 1000);
            trip.addProperty("return_date", 0);
            trip.addProperty("depart_time", -1);
            trip.addProperty("return_time", -1);
            trip.addProperty("use_trip_time", false);
            trip.addProperty("carpoolers", 0);
            trip.addProperty("you_drove", serviceTrip.get("mode").getAsInt() == 4);
            trip.add("nuriders", new JsonArray());
            trip.addProperty("method", 2);
            trip.add("source", syncService(service).get("source"));
            trip.add("sourceDescription", serviceTrip.get("description"));
            trip.addProperty("profileId", 0);
            trip.addProperty("id", Members.nextId("trip"));
            benefits(trip);
            member.mTrips.add(trip);
            award(member, trip);
            recorded.add(index);
            count++;
        }
        JsonObject answer = MemberRoutes.status(0);
        answer.addProperty("trip_count", count);
        return answer;
    }

    private static JsonObject syncService(String service) {
        return StandInServer.data("trip_sync.json").getAsJsonObject().getAsJsonObject(service);
    }

    private static String serviceForSource(int source) {
        for (String service : SYNC_SERVICES) {
            if (syncService(service).get("source").getAsInt() == source) {
                return service;
            }
        }
        return null;
    }

    // A place of stubs/data/places.json as a trip location
    private static JsonObject place(String placeId) {
        for (JsonElement element : StandInServer.data("places.json").getAsJsonObject().getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            if (place.get("id").getAsString().equals(placeId)) {
                JsonObject location = new JsonObject();
                location.addProperty("id", 0);
                location.add("name", place.has("name") ? place.get("name") : place.get("street"));
                location.add("lat", place.get("lat"));
                location.add("lng", place.get("lng"));
                location.addProperty("address", place.get("street").getAsString() + ", " + place.get("city").getAsString()
                        + ", " + place.get("state").getAsString() + " " + place.get("zip").getAsString());
                for (String field : new String[] {"street", "city", "state", "zip"}) {
                    location.add(field, place.get(field));
                }
                location.addProperty("mode", 3);
                return location;
            }
        }
        throw new IllegalStateException("No place " + placeId + " in places.json");
    }

    // Helpers
    // -------

    /** A member as the app's Member(JSONObject) reads it, with what a trip shows of them. */
    static JsonObject memberSummary(Member member) {
        JsonObject summary = new JsonObject();
        summary.addProperty("memberId", member.getId());
        summary.addProperty("username", member.getUserName());
        summary.addProperty("firstname", member.getFirstName());
        summary.addProperty("lastname", member.getLastName());
        summary.addProperty("gender", member.getGender());
        return summary;
    }

    private static JsonObject find(List<JsonObject> items, int id) {
        for (JsonObject item : items) {
            if (item.get("id").getAsInt() == id) {
                return item;
            }
        }
        return null;
    }

    private static String placeName(JsonObject location) {
        for (String key : new String[] {"name", "street", "address"}) {
            JsonElement value = location.get(key);
            if (value != null && !value.isJsonNull() && !value.getAsString().trim().isEmpty()) {
                return value.getAsString();
            }
        }
        return "";
    }

    // Miles between two locations (great circle)
    private static double miles(JsonObject from, JsonObject to) {
        double lat1 = Math.toRadians(from.get("lat").getAsDouble());
        double lat2 = Math.toRadians(to.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.get("lng").getAsDouble() - from.get("lng").getAsDouble());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static long today() {
        return startOfDay(now());
    }

    private static long startOfDay(long time) {
        ZoneId zone = ZoneId.systemDefault();
        return Instant.ofEpochMilli(time).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }

    // 0 = Sunday ... 6 = Saturday, as the app numbers days
    private static int dayOfWeek(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).getDayOfWeek().getValue() % 7;
    }

    // The Sunday starting the week of a day
    private static long weekOf(long day) {
        return startOfDay(day - dayOfWeek(day) * DAY + DAY / 2);
    }

    private static String trimmed(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
