// Part of the stand-in for the Qummute server: rewards (offers) and their categories from stubs/data (rewards.json,
// reward_categories.json), welcome rewards, the views of offer ads and details, the member's redemptions (a reward
// is redeemed by MemberRoutes' POST /member/v2/redemptions/put), and the reward images.
package com.peldaria.qummute.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.now;
import static com.peldaria.qummute.standin.StandInServer.route;

public class RewardRoutes implements StandInServer.Area {
    private static final double EARTH_RADIUS_MILES = 3958.8;

    // What the list of offers carries of each offer; the rest comes with its details (GET /member/offers/{id}).
    private static final List<String> LISTING_KEYS = Arrays.asList("id", "type", "featured", "name", "company", "logo",
            "ad", "points", "inventory", "mobile_redemption", "print_redemption", "start_date", "end_date",
            "categories", "locations");

    // Views counted per offer id: its ad shown, its details shown
    private static final Map<Integer, Integer> sAdViews = new HashMap<>();
    private static final Map<Integer, Integer> sDetailViews = new HashMap<>();

    @Override
    public void register() {
        // GET /member/offers, /member/v2/offers (include_mobile_only) ?lat&lng  ->  data{balance, offers[]}
        route("GET", API + "/member(/v2)?/offers", RewardRoutes::memberOffers);
        // GET /member/offers/{id}  ->  data{the offer with its details and the member's points}
        route("GET", API + "/member/offers/(\\d+)", request -> details(request.member(), offerOr404(request.intGroup(1))));
        // GET /public/welcomerewards, /public/v2/welcomerewards?operating_region=  ->  data[offers with an ad]
        route("GET", API + "/public(/v2)?/welcomerewards", request -> welcomeRewards());
        // GET /public/offers/categories  ->  data[{id, label}]
        route("GET", API + "/public/offers/categories", request -> StandInServer.data("reward_categories.json"));
        route("GET", API + "/public/offeradviews/(\\d+)/put", request -> counted(sAdViews, request.intGroup(1)));
        route("GET", API + "/member/offerdetailsviews/(\\d+)/put", request -> counted(sDetailViews, request.intGroup(1)));

        // GET /member/redemptions  ->  data{total, recent[]};  GET /member/redemptions/{id}  ->  data{redemption}
        route("GET", API + "/member/redemptions", request -> redemptions(request.member()));
        route("GET", API + "/member/redemptions/(\\d+)", request -> redemption(request.member(), request.intGroup(1)));

        // The offers' logos and ads, drawn here (a plain square in a colour of the image's name)
        route("GET", "/images/rewards/([a-z0-9-]+)\\.png", request -> image(request.group(1)));
    }

    /** How often the ad of an offer was shown (GET /public/offeradviews/{id}/put). */
    public static synchronized int adViews(int offerId) {
        return sAdViews.getOrDefault(offerId, 0);
    }

    /** How often the details of an offer were shown (GET /member/offerdetailsviews/{id}/put). */
    public static synchronized int detailViews(int offerId) {
        return sDetailViews.getOrDefault(offerId, 0);
    }

    /**
     * Test hook, as the server's admins award points: gives the member with this email an action worth these points
     * (Member.mActions), which adds to their balance.
     */
    public static void awardPoints(String email, int points, String notes) {
        synchronized (StandInServer.class) {
            Member member = Members.byEmail(email);
            if (member == null) {
                throw new IllegalArgumentException("No member " + email);
            }
            JsonObject action = new JsonObject();
            action.addProperty("id", Members.nextId("action"));
            action.addProperty("date", now());
            action.addProperty("points", points);
            action.addProperty("notes", notes);
            member.mActions.add(action);
        }
    }

    // Offers
    // ------

    /** The offers running now, in the catalogue's order. */
    private static List<JsonObject> runningOffers() {
        List<JsonObject> offers = new ArrayList<>();
        long now = now();
        for (JsonElement element : StandInServer.data("rewards.json").getAsJsonArray()) {
            JsonObject offer = element.getAsJsonObject();
            if (offer.get("start_date").getAsLong() <= now && now <= offer.get("end_date").getAsLong()) {
                offers.add(offer);
            }
        }
        return offers;
    }

    private static JsonObject offerOr404(int offerId) {
        JsonObject offer = MemberRoutes.offer(offerId);
        if (offer == null) {
            throw new StandInServer.Failure(404, "No such offer: " + offerId);
        }
        return offer;
    }

    private static Object memberOffers(Request request) {
        Member member = request.member();
        boolean near = request.has("lat") && request.has("lng");
        JsonObject home = member.getHome();
        JsonObject work = member.locationOfMode(Member.LOCATION_ORGANIZATION);

        JsonArray offers = new JsonArray();
        for (JsonObject offer : runningOffers()) {
            JsonObject listing = listing(offer);
            if (near) {
                putDistance(listing, "distance", offer, request.doubleParam("lat", 0), request.doubleParam("lng", 0));
            }
            if (home != null) {
                putDistance(listing, "distance_home", offer, home.get("lat").getAsDouble(), home.get("lng").getAsDouble());
            }
            if (work != null) {
                putDistance(listing, "distance_org", offer, work.get("lat").getAsDouble(), work.get("lng").getAsDouble());
            }
            offers.add(listing);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("balance", member.pointsBalance());
        answer.add("offers", offers);
        return answer;
    }

    // What a visitor is shown: the running offers that have an ad
    private static Object welcomeRewards() {
        JsonArray offers = new JsonArray();
        for (JsonObject offer : runningOffers()) {
            if (offer.has("ad")) {
                offers.add(listing(offer));
            }
        }
        return offers;
    }

    private static JsonObject listing(JsonObject offer) {
        JsonObject listing = new JsonObject();
        for (String key : LISTING_KEYS) {
            if (offer.has(key)) {
                listing.add(key, offer.get(key));
            }
        }
        listing.addProperty("inventory", MemberRoutes.offerLeft(offer));
        listing.addProperty("redemptions", redemptionsOf(offer.get("id").getAsInt()));
        return listing;
    }

    /** An offer with its details, as the member sees it: their points, their last redemption, where it goes to. */
    private static JsonObject details(Member member, JsonObject offer) {
        JsonObject details = offer.deepCopy();
        details.addProperty("inventory", MemberRoutes.offerLeft(offer));
        details.addProperty("redemptions", redemptionsOf(offer.get("id").getAsInt()));
        details.addProperty("user_points_avail", member.pointsBalance());
        long lastRedeemed = 0;
        for (JsonObject redemption : member.mRedemptions) {
            if (redemption.get("offer_id").getAsInt() == offer.get("id").getAsInt()) {
                lastRedeemed = Math.max(lastRedeemed, redemption.get("redeem_date").getAsLong());
            }
        }
        if (lastRedeemed > 0) {
            details.addProperty("user_last_redeemed", lastRedeemed);
        }

        // the fulfillment: to the member's emails, or by mail to their mailing name and address
        JsonObject fulfillment = details.getAsJsonObject("fulfillment");
        JsonArray emails = new JsonArray();
        emails.add(member.mEmail);
        if (member.mSecondaryEmail != null) {
            emails.add(member.mSecondaryEmail);
        }
        fulfillment.add("emails", emails);
        fulfillment.addProperty("name", member.mMailingName != null ? member.mMailingName
                : member.mFirstName + " " + member.mLastName);
        fulfillment.addProperty("user_address1", member.mAddress1);
        fulfillment.addProperty("user_address2", member.mAddress2);
        fulfillment.addProperty("user_city", member.mCity);
        fulfillment.addProperty("user_state", member.mState);
        fulfillment.addProperty("user_zipcode", member.mZip);
        return details;
    }

    private static int redemptionsOf(int offerId) {
        int count = 0;
        for (Member member : Members.all()) {
            for (JsonObject redemption : member.mRedemptions) {
                if (redemption.get("offer_id").getAsInt() == offerId) {
                    count++;
                }
            }
        }
        return count;
    }

    // Miles from a point to the offer's nearest location; none when it has no location
    private static void putDistance(JsonObject listing, String key, JsonObject offer, double lat, double lng) {
        double nearest = -1;
        for (JsonElement element : offer.getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject();
            double miles = miles(lat, lng, location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
            if (nearest < 0 || miles < nearest) {
                nearest = miles;
            }
        }
        if (nearest >= 0) {
            listing.addProperty(key, Math.round(nearest * 100) / 100.0);
        }
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    private static synchronized Object counted(Map<Integer, Integer> views, int offerId) {
        offerOr404(offerId);
        views.merge(offerId, 1, Integer::sum);
        return MemberRoutes.status(0);
    }

    // Redemptions
    // -----------

    private static Object redemptions(Member member) {
        List<JsonObject> recent = new ArrayList<>(member.mRedemptions);
        recent.sort((a, b) -> Long.compare(b.get("redeem_date").getAsLong(), a.get("redeem_date").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject redemption : recent) {
            list.add(withoutCoupon(redemption));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", member.mRedemptions.size());
        answer.add("recent", list);
        return answer;
    }

    private static Object redemption(Member member, int redemptionId) {
        for (JsonObject redemption : member.mRedemptions) {
            if (redemption.get("id").getAsInt() == redemptionId) {
                return withoutCoupon(redemption);
            }
        }
        throw new StandInServer.Failure(404, "No such redemption: " + redemptionId);
    }

    // The coupon stays on the device it was redeemed to
    private static JsonObject withoutCoupon(JsonObject redemption) {
        JsonObject copy = redemption.deepCopy();
        copy.remove("coupon");
        return copy;
    }

    // Images
    // ------

    private static Object image(String name) throws IOException {
        boolean ad = name.endsWith("-ad");
        BufferedImage image = new BufferedImage(ad ? 240 : 64, ad ? 200 : 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Reply.bytes("image/png", png.toByteArray());
    }
}
