// Part of the stand-in for the Google Directions web API (maps.googleapis.com): a straight-line route computed from the request.
package com.peldaria.qummute.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.peldaria.qummute.standin.StandInServer.route;

/**
 * GET https://maps.googleapis.com/maps/api/directions/json?origin=lat,lng&destination=lat,lng&mode=&key=&waypoints=lat,lng|...
 * answers, as Google does (no data wrapper), {status, routes[{legs[{distance, duration, start_location, end_location,
 * steps[{polyline{points}, start_location, end_location, distance, duration}]}], overview_polyline, fare (transit)}]}:
 * one leg per pair of consecutive points, each a straight line whose duration comes from the mode's speed.
 */
public class DirectionsRoutes implements StandInServer.Area {
    private static final double EARTH_RADIUS_METERS = 6371000;
    private static final double METERS_PER_MILE = 1609.344;
    // Points of a leg's polyline (straight, so the points only trace it for code that looks along it)
    private static final int POINTS_PER_LEG = 10;
    // Transit fare of a trip, in dollars
    private static final double TRANSIT_FARE = 2.00;

    @Override
    public void register() {
        route("GET", "/maps/api/directions/json", DirectionsRoutes::directions);
    }

    private static Object directions(Request request) {
        JsonObject answer = new JsonObject();
        JsonArray routes = new JsonArray();
        answer.add("routes", routes);

        String key = request.param("key");
        // Any non-blank key is taken, whereas Google also answers REQUEST_DENIED for a key that is
        // not valid or not enabled for this API.
        if (key == null || key.trim().isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "You must use an API key to authenticate each request.");
            return Reply.json(answer);
        }
        List<double[]> points = new ArrayList<>();
        double[] origin = point(request.param("origin"));
        double[] destination = point(request.param("destination"));
        // Only "lat,lng" is read for origin and destination; an address or a place_id, which
        // Google accepts, gets INVALID_REQUEST here.
        if (origin == null || destination == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            return Reply.json(answer);
        }
        points.add(origin);
        String waypoints = request.param("waypoints");
        if (waypoints != null && !waypoints.trim().isEmpty()) {
            // A waypoint in another form, such as Google's "optimize:true" flag or a "via:" point,
            // gets INVALID_REQUEST here.
            for (String waypoint : waypoints.split("\\|")) {
                double[] point = point(waypoint);
                if (point == null) {
                    answer.addProperty("status", "INVALID_REQUEST");
                    return Reply.json(answer);
                }
                points.add(point);
            }
        }
        points.add(destination);

        String mode = request.param("mode") != null ? request.param("mode").toLowerCase(Locale.US) : "driving";
        double speed = milesPerHour(mode);
        if (speed <= 0) {
            answer.addProperty("status", "INVALID_REQUEST");
            return Reply.json(answer);
        }

        JsonObject route = new JsonObject();
        JsonArray legs = new JsonArray();
        List<double[]> overview = new ArrayList<>();
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] from = points.get(i);
            double[] to = points.get(i + 1);
            double meters = meters(from[0], from[1], to[0], to[1]);
            long seconds = Math.round(meters / METERS_PER_MILE / speed * 3600);
            List<double[]> line = line(from, to);
            overview.addAll(i == 0 ? line : line.subList(1, line.size()));

            JsonObject step = new JsonObject();
            step.add("distance", distance(meters));
            step.add("duration", duration(seconds));
            step.add("start_location", latLng(from));
            step.add("end_location", latLng(to));
            step.addProperty("travel_mode", mode.toUpperCase(Locale.US));
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encode(line));
            step.add("polyline", polyline);
            JsonArray steps = new JsonArray();
            steps.add(step);

            // The legs carry no start_address or end_address, and their single step carries no
            // html_instructions, unlike Google's legs and steps, which have these fields.
            JsonObject leg = new JsonObject();
            leg.add("distance", distance(meters));
            leg.add("duration", duration(seconds));
            leg.add("start_location", latLng(from));
            leg.add("end_location", latLng(to));
            leg.add("steps", steps);
            legs.add(leg);
        }
        route.add("legs", legs);
        JsonObject overviewPolyline = new JsonObject();
        overviewPolyline.addProperty("points", encode(overview));
        route.add("overview_polyline", overviewPolyline);
        if ("transit".equals(mode)) {
            JsonObject fare = new JsonObject();
            fare.addProperty("currency", "USD");
            // The fare is the same fixed amount for any transit trip, whereas Google's depends on
            // the agencies' fares and may be missing.
            fare.addProperty("value", TRANSIT_FARE);
            fare.addProperty("text", String.format(Locale.US, "$%.2f", TRANSIT_FARE));
            route.add("fare", fare);
        }
        routes.add(route);
        answer.addProperty("status", "OK");
        return Reply.json(answer);
    }

    /** Average door-to-door speed of a Google travel mode, in miles per hour; 0 for an unknown mode. */
    static double milesPerHour(String mode) {
        switch (mode) {
            case "driving":
                return 30;
            case "transit":
                return 15;
            case "bicycling":
                return 10;
            case "walking":
                return 3;
            default:
                return 0;
        }
    }

    /** The great-circle distance between two points, in meters. */
    public static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The same distance in miles. */
    public static double miles(double lat1, double lng1, double lat2, double lng2) {
        return meters(lat1, lng1, lat2, lng2) / METERS_PER_MILE;
    }

    /** Google's encoded polyline of these points (lat, lng pairs). */
    public static String encode(List<double[]> points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }

    // "lat,lng" -> {lat, lng}, or null
    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<double[]> line(double[] from, double[] to) {
        List<double[]> line = new ArrayList<>();
        for (int i = 0; i <= POINTS_PER_LEG; i++) {
            double fraction = (double) i / POINTS_PER_LEG;
            line.add(new double[] {from[0] + (to[0] - from[0]) * fraction, from[1] + (to[1] - from[1]) * fraction});
        }
        return line;
    }

    private static JsonObject latLng(double[] point) {
        JsonObject latLng = new JsonObject();
        latLng.addProperty("lat", point[0]);
        latLng.addProperty("lng", point[1]);
        return latLng;
    }

    private static JsonObject distance(double meters) {
        JsonObject distance = new JsonObject();
        distance.addProperty("value", Math.round(meters));
        distance.addProperty("text", String.format(Locale.US, "%.1f mi", meters / METERS_PER_MILE));
        return distance;
    }

    private static JsonObject duration(long seconds) {
        JsonObject duration = new JsonObject();
        duration.addProperty("value", seconds);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        // The text always says "mins" and "hours", where Google writes "1 min" and "1 hour": 3900
        // seconds gives 65 minutes, shown here as "1 hours 5 mins" and by Google as "1 hour 5
        // mins".
        duration.addProperty("text", minutes >= 60 ? (minutes / 60) + " hours " + (minutes % 60) + " mins" : minutes + " mins");
        return duration;
    }
}
