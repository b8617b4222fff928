// Part of the stand-in for the Qummute server: messages and polls, FAQs, help topics, contact us, legal documents, social networks, special events, partner pages and transportation options.
package com.peldaria.qummute.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.now;
import static com.peldaria.qummute.standin.StandInServer.route;

public class MoreRoutes implements StandInServer.Area {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int TOP_HELP_TOPICS = 10;

    /** What the message center keeps per member, besides the messages themselves (Member.mMessages). */
    public static class MessageCenter {
        boolean mWelcomed;
        final Map<Integer, Integer> mPollViews = new HashMap<>();       // poll id -> times displayed
        final Map<Integer, JsonObject> mPollAnswers = new HashMap<>();  // poll id -> {answer_number, other_answer, date}
        final Set<Integer> mPollsDismissed = new HashSet<>();
    }

    // Parts that other areas add to GET /member/messagecenter (e.g. the Me tab's benefits), by member.
    private static final List<BiConsumer<Member, JsonObject>> sMessageCenterParts = new ArrayList<>();

    // Contact-us messages received, as sent (fields of POST /public/v2/contactus plus "date").
    private static final List<JsonObject> sContactUsMessages = new ArrayList<>();

    // Help topic views by member: topic id -> number of members who viewed it (for the top 10)
    private static final Map<Integer, Set<Integer>> sHelpTopicViews = new HashMap<>();

    @Override
    public void register() {
        // Message center
        route("GET", API + "/member(/v2)?/messagecenter", request -> messageCenter(request.member()));
        route("GET", API + "/member/messagecenter/(\\d+)", request -> message(request.member(), request.intGroup(1)).get("body"));
        route("GET", API + "/member/messagecenter/numailviews/(\\d+)/put", request -> {
            message(request.member(), request.intGroup(1)).addProperty("read", true);
            return true;
        });
        route("GET", API + "/member/messagecenter/numails/(\\d+)/delete", request -> {
            Member member = request.member();
            member.mMessages.remove(message(member, request.intGroup(1)));
            return true;
        });
        route("POST", API + "/member/v2/messagecenter/pollviews/(\\d+)/put", MoreRoutes::pollView);

        // FAQs and help
        route("GET", API + "/public/faq", MoreRoutes::faqs);
        route("GET", API + "/member/help", request -> helpTopics(false));
        route("GET", API + "/member/help/(\\d+)", MoreRoutes::helpTopic);
        route("GET", API + "/public/faqtop10", request -> {
            JsonObject answer = new JsonObject();
            answer.add("top10", topHelpTopics());
            return answer;
        });

        // Contact us
        route("POST", API + "/public/v2/contactus", MoreRoutes::contactUs);

        // Legal documents, social networks, transportation options
        route("GET", API + "/public/legal", request -> StandInServer.data("legal_documents.json"));
        route("GET", API + "/public/socialmedia", MoreRoutes::socialNetworks);
        route("GET", API + "/public/transportation", request -> StandInServer.data("transportation_options.json"));

        // Special events
        route("GET", API + "/public/special_events", MoreRoutes::specialEvents);
        route("GET", API + "/public/special_events/(\\d+)/organizations", request -> {
            JsonArray organizations = new JsonArray();
            for (JsonElement organization : specialEvent(request.intGroup(1)).getAsJsonArray("organizations")) {
                organizations.add(eventOrganization(organization.getAsJsonObject()));
            }
            return organizations;
        });
        route("GET", API + "/public/special_events/(\\d+)/organizations/(\\d+)/aggregates", request -> {
            JsonObject event = specialEvent(request.intGroup(1));
            for (JsonElement organization : event.getAsJsonArray("organizations")) {
                if (organization.getAsJsonObject().get("id").getAsInt() == request.intGroup(2)) {
                    return aggregates(event, organization.getAsJsonObject().getAsJsonObject("aggregates"),
                            organization.getAsJsonObject().get("name").getAsString());
                }
            }
            throw new StandInServer.Failure(404, "No such organization in this event");
        });

        // Partner pages
        route("GET", API + "/member/cobrand", request -> cobrandsOf(request.member()));
        route("GET", API + "/public/cobrand/(\\d+)", request -> {
            JsonObject cobrand = cobrand(request.intGroup(1));
            JsonObject page = new JsonObject();
            page.add("css", cobrand.get("css"));
            page.add("html", cobrand.get("html"));
            return page;
        });
    }

    // Message center
    // --------------

    /** Lets another area add its part to the message center's answer (called with the member and "data"). */
    public static synchronized void addMessageCenterPart(BiConsumer<Member, JsonObject> part) {
        sMessageCenterParts.add(part);
    }

    /** A message to a member from the program's admins, as they post one; returns its id. */
    public static int sendMessage(Member member, String subject, String body) {
        synchronized (StandInServer.class) {
            welcome(member);
            JsonObject message = newMessage(subject, "The Qummute team", body, "support@localhost", now(), 90);
            member.mMessages.add(0, message);
            return message.get("id").getAsInt();
        }
    }

    /** The contact-us messages received so far (the program's inbox). */
    public static List<JsonObject> contactUsMessages() {
        synchronized (StandInServer.class) {
            return new ArrayList<>(sContactUsMessages);
        }
    }

    private static JsonObject messageCenter(Member member) {
        welcome(member);
        long now = now();
        member.mMessages.removeIf(message -> message.get("expire").getAsLong() < now);
        List<JsonObject> messages = new ArrayList<>(member.mMessages);
        messages.sort(Comparator.comparingLong((JsonObject message) -> message.get("date").getAsLong()).reversed());

        JsonArray list = new JsonArray();
        for (JsonObject message : messages) {
            // the list has no bodies: the app fetches a body when it is read, which marks the message read
            JsonObject listed = message.deepCopy();
            listed.remove("body");
            list.add(listed);
        }
        JsonObject data = new JsonObject();
        data.add("messages", list);
        data.add("poll", pollFor(member));
        List<BiConsumer<Member, JsonObject>> parts;
        synchronized (MoreRoutes.class) {
            parts = new ArrayList<>(sMessageCenterParts);
        }
        for (BiConsumer<Member, JsonObject> part : parts) {
            part.accept(member, data);
        }
        return data;
    }

    // A member's welcome messages, dated when they joined, are put in their mailbox the first time it is opened.
    private static void welcome(Member member) {
        MessageCenter center = member.state(MessageCenter.class);
        if (center.mWelcomed) {
            return;
        }
        center.mWelcomed = true;
        long joined = member.getJoinDate() > 0 ? member.getJoinDate() : now();
        for (JsonElement element : StandInServer.data("messages.json").getAsJsonObject().getAsJsonArray("welcome")) {
            JsonObject welcome = element.getAsJsonObject();
            String firstName = member.getFirstName() != null ? member.getFirstName() : "there";
            member.mMessages.add(newMessage(welcome.get("subject").getAsString().replace("{firstName}", firstName),
                    welcome.get("from").getAsString(), welcome.get("body").getAsString().replace("{firstName}", firstName),
                    welcome.get("reply_to_email").getAsString(), joined, welcome.get("expire_days").getAsInt()));
        }
    }

    private static JsonObject newMessage(String subject, String from, String body, String replyTo, long date, int expireDays) {
        JsonObject message = new JsonObject();
        message.addProperty("id", Members.nextId("message"));
        message.addProperty("subject", subject);
        message.addProperty("from", from);
        message.addProperty("body", body);
        message.addProperty("date", date);
        message.addProperty("expire", date + expireDays * DAY);
        message.addProperty("read", false);
        message.addProperty("reply_to_email", replyTo);
        return message;
    }

    private static JsonObject message(Member member, int messageId) {
        welcome(member);
        for (JsonObject message : member.mMessages) {
            if (message.get("id").getAsInt() == messageId) {
                return message;
            }
        }
        throw new StandInServer.Failure(404, "No such message");
    }

    // The first poll the member has neither answered nor dismissed, with everyone's votes so far; else null.
    private static JsonObject pollFor(Member member) {
        MessageCenter center = member.state(MessageCenter.class);
        for (JsonElement element : StandInServer.data("messages.json").getAsJsonObject().getAsJsonArray("polls")) {
            JsonObject poll = element.getAsJsonObject();
            int pollId = poll.get("id").getAsInt();
            if (!center.mPollAnswers.containsKey(pollId) && !center.mPollsDismissed.contains(pollId)) {
                for (JsonElement response : poll.getAsJsonArray("responses")) {
                    response.getAsJsonObject().addProperty("votes", votes(pollId, response.getAsJsonObject().get("id").getAsInt()));
                }
                return poll;
            }
        }
        return null;
    }

    private static int votes(int pollId, int responseId) {
        int votes = 0;
        for (Member member : Members.all()) {
            JsonObject answer = member.state(MessageCenter.class).mPollAnswers.get(pollId);
            if (answer != null && answer.get("answer_number").getAsInt() == responseId) {
                votes++;
            }
        }
        return votes;
    }

    /** What a member did with a poll: answered it, dismissed it; its votes so far. */
    public static JsonObject pollAnswer(Member member, int pollId) {
        synchronized (StandInServer.class) {
            MessageCenter center = member.state(MessageCenter.class);
            JsonObject answer = new JsonObject();
            answer.addProperty("views", center.mPollViews.getOrDefault(pollId, 0));
            answer.add("answer", center.mPollAnswers.get(pollId));
            answer.addProperty("dismissed", center.mPollsDismissed.contains(pollId));
            return answer;
        }
    }

    private static Object pollView(Request request) {
        Member member = request.member();
        MessageCenter center = member.state(MessageCenter.class);
        int pollId = request.intGroup(1);
        JsonObject poll = null;
        for (JsonElement element : StandInServer.data("messages.json").getAsJsonObject().getAsJsonArray("polls")) {
            if (element.getAsJsonObject().get("id").getAsInt() == pollId) {
                poll = element.getAsJsonObject();
            }
        }
        if (poll == null) {
            throw new StandInServer.Failure(404, "No such poll");
        }
        String action = request.param("action");
        if (action == null) {
            center.mPollViews.merge(pollId, 1, Integer::sum);
        } else if (action.equals("submit")) {
            int answerNumber = request.intParam("answer_number", 0);
            boolean offered = false;
            for (JsonElement response : poll.getAsJsonArray("responses")) {
                offered |= response.getAsJsonObject().get("id").getAsInt() == answerNumber;
            }
            if (!offered) {
                throw new StandInServer.Failure(400, "No such answer: " + answerNumber);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("answer_number", answerNumber);
            answer.addProperty("other_answer", request.param("other_answer"));
            answer.addProperty("date", now());
            center.mPollAnswers.put(pollId, answer);
        } else if (action.equals("dismiss")) {
            center.mPollsDismissed.add(pollId);
        } else {
            throw new StandInServer.Failure(400, "Unknown action " + action);
        }
        return MemberRoutes.status(0);
    }

    // FAQs and help
    // -------------

    private static JsonArray faqs(Request request) {
        int region = request.intParam("region", 0);
        JsonArray faqs = new JsonArray();
        for (JsonElement element : StandInServer.data("faqs.json").getAsJsonArray()) {
            JsonObject faq = element.getAsJsonObject();
            if (faq.get("active").getAsBoolean() && inRegion(faq.getAsJsonArray("regions"), region)) {
                faq.remove("regions");
                faqs.add(faq);
            }
        }
        return faqs;
    }

    // Help topics without their content (the app fetches it when a topic is opened)
    private static JsonArray helpTopics(boolean withContent) {
        JsonArray topics = new JsonArray();
        for (JsonElement element : StandInServer.data("help_topics.json").getAsJsonArray()) {
            JsonObject topic = element.getAsJsonObject();
            if (!withContent) {
                topic.remove("content");
            }
            topics.add(topic);
        }
        return topics;
    }

    private static Object helpTopic(Request request) {
        Member member = request.member();
        int topicId = request.intGroup(1);
        for (JsonElement element : helpTopics(true)) {
            if (element.getAsJsonObject().get("id").getAsInt() == topicId) {
                sHelpTopicViews.computeIfAbsent(topicId, id -> new HashSet<>()).add(member.getId());
                return element.getAsJsonObject().get("content").getAsString();
            }
        }
        throw new StandInServer.Failure(404, "No such help topic");
    }

    // The help topics most members have read (ties in the topics' own order), at most ten
    private static JsonArray topHelpTopics() {
        List<JsonObject> topics = new ArrayList<>();
        for (JsonElement element : helpTopics(false)) {
            topics.add(element.getAsJsonObject());
        }
        topics.sort(Comparator.comparingInt((JsonObject topic) -> -viewsOf(topic)).thenComparingInt(topic -> topic.get("order").getAsInt()));
        JsonArray top = new JsonArray();
        for (int i = 0; i < Math.min(TOP_HELP_TOPICS, topics.size()); i++) {
            JsonObject topic = topics.get(i);
            topic.addProperty("order", i + 1);
            top.add(topic);
        }
        return top;
    }

    private static int viewsOf(JsonObject topic) {
        Set<Integer> viewers = sHelpTopicViews.get(topic.get("id").getAsInt());
        return viewers == null ? 0 : viewers.size();
    }

    // Contact us
    // ----------

    private static Object contactUs(Request request) {
        String email = trimmed(request.param("email"));
        String message = trimmed(request.param("message"));
        int type = request.intParam("type", 0);
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new StandInServer.Failure(400, "A valid email is required");
        }
        if (message == null) {
            throw new StandInServer.Failure(400, "A message is required");
        }
        if (type < 1 || type > 5) {
            throw new StandInServer.Failure(400, "Unknown type " + type);
        }
        JsonObject received = new JsonObject();
        for (String key : request.keys()) {
            received.addProperty(key, request.param(key));
        }
        received.addProperty("date", now());
        sContactUsMessages.add(received);
        return MemberRoutes.status(0);
    }

    // Social networks
    // ---------------

    // The accounts of the brand's region and those for every region (region_id 0), by network
    private static JsonObject socialNetworks(Request request) {
        int region = request.intParam("region", 0);
        JsonObject networks = new JsonObject();
        for (Map.Entry<String, JsonElement> network : StandInServer.data("social_networks.json").getAsJsonObject().entrySet()) {
            JsonArray accounts = new JsonArray();
            for (JsonElement element : network.getValue().getAsJsonArray()) {
                int accountRegion = element.getAsJsonObject().get("region_id").getAsInt();
                if (accountRegion == 0 || region <= 0 || accountRegion == region) {
                    accounts.add(element);
                }
            }
            networks.add(network.getKey(), accounts);
        }
        return networks;
    }

    // Special events
    // --------------

    // The events of the member's region (or of the region asked for), with their races' leaders computed
    private static JsonArray specialEvents(Request request) {
        int region = request.intParam("region", 0);
        if (request.has("member")) {
            Member member = Members.byId(request.intParam("member", 0));
            region = member != null ? member.mRegion : 0;
        }
        JsonArray events = new JsonArray();
        for (JsonElement element : StandInServer.data("special_events.json").getAsJsonArray()) {
            JsonObject event = element.getAsJsonObject();
            if (!inRegion(event.getAsJsonArray("regions"), region)) {
                continue;
            }
            JsonArray organizations = new JsonArray();
            for (JsonElement organization : event.getAsJsonArray("organizations")) {
                organizations.add(eventOrganization(organization.getAsJsonObject()));
            }
            JsonArray races = new JsonArray();
            for (JsonElement race : event.getAsJsonArray("races")) {
                races.add(raceWithLeaders(event, race.getAsJsonObject()));
            }
            JsonObject answer = event.deepCopy();
            answer.remove("regions");
            answer.remove("modes");
            answer.add("organizations", organizations);
            answer.add("races", races);
            if (event.getAsJsonArray("organizations").size() > 0) {
                answer.add("results", aggregates(event, totals(event), null));
            }
            events.add(answer);
        }
        return events;
    }

    private static JsonObject specialEvent(int eventId) {
        for (JsonElement element : StandInServer.data("special_events.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsInt() == eventId) {
                return element.getAsJsonObject();
            }
        }
        throw new StandInServer.Failure(404, "No such special event");
    }

    // An event's organization as the app's Organization reads it (without its aggregates)
    private static JsonObject eventOrganization(JsonObject organization) {
        JsonObject answer = new JsonObject();
        answer.add("id", organization.get("id"));
        answer.add("name", organization.get("name"));
        answer.add("url", organization.get("url"));
        answer.add("locations", organization.get("locations"));
        return answer;
    }

    // A race's leaders: the organizations of its size class, ranked by its metric's aggregate
    private static JsonObject raceWithLeaders(JsonObject event, JsonObject race) {
        int metric = race.getAsJsonObject("criteria").get("metric").getAsInt();
        int sizeClass = race.getAsJsonObject("criteria").get("organizations").getAsInt();
        String aggregate = null;
        for (JsonElement criterion : event.getAsJsonObject("criteria").getAsJsonArray("metrics")) {
            if (criterion.getAsJsonObject().get("type").getAsInt() == metric) {
                aggregate = criterion.getAsJsonObject().get("aggregate").getAsString();
            }
        }
        int minEmployees = 0;
        for (JsonElement criterion : event.getAsJsonObject("criteria").getAsJsonArray("organizations")) {
            if (criterion.getAsJsonObject().get("type").getAsInt() == sizeClass) {
                minEmployees = criterion.getAsJsonObject().get("min_employees").getAsInt();
            }
        }
        List<JsonObject> leaders = new ArrayList<>();
        for (JsonElement element : event.getAsJsonArray("organizations")) {
            JsonObject organization = element.getAsJsonObject();
            JsonElement value = aggregate == null ? null : organization.getAsJsonObject("aggregates").get(aggregate);
            if (value == null || organization.get("employees").getAsInt() < minEmployees) {
                continue;
            }
            JsonObject leader = new JsonObject();
            leader.add("org_id", organization.get("id"));
            JsonArray locations = organization.getAsJsonArray("locations");
            leader.add("location_id", locations.size() > 0 ? locations.get(0).getAsJsonObject().get("id") : null);
            leader.add("value", value);
            leader.add("label", race.get("label"));
            leaders.add(leader);
        }
        leaders.sort(Comparator.comparingDouble((JsonObject leader) -> -leader.get("value").getAsDouble()));
        JsonArray leaderArray = new JsonArray();
        leaders.forEach(leaderArray::add);
        JsonObject answer = race.deepCopy();
        answer.add("leaders", leaderArray);
        answer.addProperty("updated_date", now());
        return answer;
    }

    // The sum of every organization's aggregates
    private static JsonObject totals(JsonObject event) {
        Map<String, Double> totals = new LinkedHashMap<>();
        for (JsonElement organization : event.getAsJsonArray("organizations")) {
            for (Map.Entry<String, JsonElement> aggregate : organization.getAsJsonObject().getAsJsonObject("aggregates").entrySet()) {
                totals.merge(aggregate.getKey(), aggregate.getValue().getAsDouble(), Double::sum);
            }
        }
        JsonObject answer = new JsonObject();
        totals.forEach(answer::addProperty);
        return answer;
    }

    // Aggregates as the app's SpecialEventResults reads them: {org_name, modes, <aggregate>: {value, order}, updated_date}
    private static JsonObject aggregates(JsonObject event, JsonObject values, String organizationName) {
        JsonObject answer = new JsonObject();
        answer.addProperty("org_name", organizationName);
        answer.add("modes", event.get("modes"));
        int order = 1;
        for (Map.Entry<String, JsonElement> value : values.entrySet()) {
            JsonObject result = new JsonObject();
            result.add("value", value.getValue());
            result.addProperty("order", order++);
            answer.add(value.getKey(), result);
        }
        answer.addProperty("updated_date", now());
        return answer;
    }

    // Partner pages
    // -------------

    // The member's partners: their region's (id1) and their organization's (id2)
    private static JsonObject cobrandsOf(Member member) {
        JsonObject regionPartner = null;
        JsonObject organizationPartner = null;
        int organizationId = member.getOrganization() != null && member.getOrganization().has("orgId")
                ? member.getOrganization().get("orgId").getAsInt() : 0;
        for (JsonElement element : StandInServer.data("cobrands.json").getAsJsonArray()) {
            JsonObject cobrand = element.getAsJsonObject();
            if (regionPartner == null && member.mRegion > 0 && contains(cobrand.getAsJsonArray("regions"), member.mRegion)) {
                regionPartner = cobrand;
            }
            if (organizationPartner == null && organizationId > 0 && contains(cobrand.getAsJsonArray("organizations"), organizationId)) {
                organizationPartner = cobrand;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id1", regionPartner != null ? regionPartner.get("id").getAsInt() : 0);
        answer.add("name1", regionPartner != null ? regionPartner.get("name") : null);
        answer.add("logo_retina1", regionPartner != null ? regionPartner.get("logo_retina") : null);
        answer.addProperty("id2", organizationPartner != null ? organizationPartner.get("id").getAsInt() : 0);
        answer.add("name2", organizationPartner != null ? organizationPartner.get("name") : null);
        answer.add("logo_retina2", organizationPartner != null ? organizationPartner.get("logo_retina") : null);
        return answer;
    }

    private static JsonObject cobrand(int cobrandId) {
        for (JsonElement element : StandInServer.data("cobrands.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsInt() == cobrandId) {
                return element.getAsJsonObject();
            }
        }
        throw new StandInServer.Failure(404, "No such partner");
    }

    // Helpers
    // -------

    // Content for every region (an empty list) or for this one; without a region, everything
    private static boolean inRegion(JsonArray regions, int region) {
        return regions.size() == 0 || region <= 0 || contains(regions, region);
    }

    private static boolean contains(JsonArray values, int value) {
        for (JsonElement element : values) {
            if (element.getAsInt() == value) {
                return true;
            }
        }
        return false;
    }

    private static String trimmed(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
