// Part of the stand-in for the Qummute server: the member's own account (sign-in, join, profile, contact info,
// photo, password, supervisor, points, redeeming a reward, deleting the account) and what a member does to other
// members (message, flag, buddy / do-not-contact), as model/User.java calls them.
package com.peldaria.qummute.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static com.peldaria.qummute.standin.StandInServer.API;
import static com.peldaria.qummute.standin.StandInServer.now;
import static com.peldaria.qummute.standin.StandInServer.route;

public class MemberRoutes implements StandInServer.Area {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int SIGN_IN_ATTEMPTS = 5;
    private static final int MESSAGES_PER_DAY = 5;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9]{6,16}");
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register() {
        // Session
        route("POST", API + "/public/v2/signin", MemberRoutes::signIn);
        route("POST", API + "/public/v2/join", MemberRoutes::join);
        route("GET", API + "/member/signout", request -> {
            request.signOut();
            return true;
        });

        // Account data
        route("GET", API + "/member/info", request -> info(request.member(), request.getHost()));
        route("GET", API + "/member/profile", request -> profile(request.member()));
        route("POST", API + "/member/v2/profile/put", MemberRoutes::changeProfile);
        route("GET", API + "/member/contactinfo", request -> contactInfo(request.member()));
        route("POST", API + "/member/v2/contactinfo/put", MemberRoutes::changeContactInfo);
        route("GET", API + "/member/emailinuse", request -> {
            Member other = Members.byEmail(request.required("email"));
            return other != null && other != request.member();
        });
        route("POST", API + "/member/v2/verifyemail/put", request -> {
            sendVerifyEmails(request.member(), request.getHost());
            return status(0);
        });
        route("GET", "/email_verify\\.php", MemberRoutes::verifyEmail);
        route("POST", API + "/public/v2/verifyemail", request -> status(verifiedEmail(request.param("code")) != null ? 0 : 1));
        route("GET", API + "/member/photo", request -> {
            JsonObject photo = new JsonObject();
            photo.addProperty("photo", request.member().photoUrl(request.getHost()));
            return photo;
        });
        route("POST", API + "/member/v2/photo/put", MemberRoutes::uploadPhoto);
        route("GET", API + "/member/photo/delete", request -> {
            request.member().mPhoto = null;
            return true;
        });
        route("GET", "/photos/(\\d+)/(\\d+)\\.jpg", MemberRoutes::photo);
        route("POST", API + "/member/v2/password/put", MemberRoutes::changePassword);
        route("GET", API + "/member/supervisor", request -> supervisor(request.member()));
        route("POST", API + "/member/v2/supervisor/put", MemberRoutes::changeSupervisor);
        route("GET", API + "/member/pointsbalance", request -> {
            Member member = request.member();
            JsonObject points = new JsonObject();
            points.addProperty("balance", member.pointsBalance());
            points.addProperty("awarded", member.pointsAwarded());
            points.addProperty("redeemed", member.pointsRedeemed());
            return points;
        });
        route("GET", API + "/member/recordtripinfo", request -> recordTripInfo(request.member()));
        route("GET", API + "/member/contactusinfo", request -> contactUsInfo(request.member()));

        // Acting on other members
        route("POST", API + "/member/v2/contactmember/put", MemberRoutes::contactMember);
        route("POST", API + "/member/v2/flags/put", request -> {
            Member member = request.member();
            Member other = otherMember(request);
            other.mFlagRed = request.boolParam("flag", false);
            other.mFlagDate = other.mFlagRed ? now() : 0;
            other.mFlagWho = other.mFlagRed ? member.getId() : 0;
            return status(0);
        });
        route("POST", API + "/member/v2/buddies/put", request -> {
            Member member = request.member();
            Member other = otherMember(request);
            int preference = request.intParam("preference", 0);
            if (preference == 0) {
                member.mPreferences.remove(other.getId());
            } else {
                member.mPreferences.put(other.getId(), preference);
            }
            return status(0);
        });

        // Rewards and account deletion
        route("POST", API + "/member/v2/redemptions/put", MemberRoutes::redeem);
        route("POST", API + "/member/v2/delete", request -> {
            Member member = request.member();
            System.out.println("Stand-in: member " + member.getId() + " leaving, reason " + request.param("reason")
                    + ", feedback: " + request.param("feedback"));
            if (request.boolParam("delete", false)) {
                request.signOut();
                Members.remove(member);
            }
            return status(0);
        });
    }

    // Session
    // -------

    private static Object signIn(Request request) {
        Member member = Members.byEmail(request.required("email"));
        if (member == null) {
            return status(1);
        }
        if (member.mLocked) {
            return status(601);
        }
        if (!member.mPassword.equals(request.param("password"))) {
            member.mFailedSignIns++;
            member.mLocked = member.mFailedSignIns >= SIGN_IN_ATTEMPTS;
            return status(member.mLocked ? 601 : 1);
        }
        member.mFailedSignIns = 0;
        int region = request.intParam("region", 0);
        if (member.mRegion > 0 && region > 0 && member.mRegion != region) {
            return status(5005);
        }
        request.signIn(member);
        return withStatus(info(member, request.getHost()));
    }

    private static Object join(Request request) {
        String email = trimmed(request.param("email"));
        String password = request.param("password");
        String firstName = trimmed(request.param("firstName"));
        String lastName = trimmed(request.param("lastName"));
        if (email == null || !EMAIL.matcher(email).matches()) {
            return status(8);
        }
        if (Members.byEmail(email) != null) {
            return status(500);
        }
        if (password == null || password.length() < 8) {
            return status(2);
        }
        if (firstName == null) {
            return status(506);
        }
        if (lastName == null) {
            return status(507);
        }
        Member member = Members.join(email, password);
        member.mFirstName = firstName;
        member.mLastName = lastName;
        member.mRegion = Math.max(0, request.intParam("region", 0));
        member.mJoinDate = now();
        member.mTimeZone = 1;
        member.mLanguages.add("English");   // the app's language id; every member speaks it (LanguagesFragment)
        member.mVerifyEmail = true;
        sendVerifyEmails(member, request.getHost());
        request.signIn(member);
        return withStatus(info(member, request.getHost()));
    }

    // Account data
    // ------------

    /** The member's account object (sign-in, join, GET /member/info). */
    static JsonObject info(Member member, String host) {
        JsonObject info = new JsonObject();
        info.addProperty("id", member.getId());
        info.addProperty("username", member.mUserName);
        info.addProperty("firstName", member.mFirstName);
        info.addProperty("lastName", member.mLastName);
        JsonArray emails = new JsonArray();
        emails.add(member.mEmail);
        if (member.mSecondaryEmail != null) {
            emails.add(member.mSecondaryEmail);
        }
        info.add("emails", emails);
        info.addProperty("account_setup", member.mAccountSetup);
        info.addProperty("home_address_entered", member.getHome() != null);
        info.addProperty("photo", member.photoUrl(host));
        info.addProperty("gender", member.mGender);
        info.addProperty("timezone", member.mTimeZone);
        info.addProperty("join_date", member.mJoinDate);
        info.addProperty("points_balance", member.pointsBalance());
        info.addProperty("password_expired", member.mPasswordExpired);
        info.addProperty("profile_expired", member.mProfileExpired);
        info.addProperty("profile_mode_select_required", member.mProfileModeSelectRequired);
        info.addProperty("verify_email", member.mVerifyEmail);
        info.add("organization", organization(member, false));
        return info;
    }

    /** The profile, as the app's Profile(JSONObject) reads it. */
    static JsonObject profile(Member member) {
        JsonObject profile = new JsonObject();
        profile.addProperty("nuriderName", member.mUserName);
        profile.addProperty("firstName", member.mFirstName);
        profile.addProperty("lastName", member.mLastName);
        profile.addProperty("gender", member.mGender);
        profile.addProperty("smoker", member.mSmoker);
        profile.addProperty("aboutme", member.mAboutMe);
        profile.addProperty("baseline", member.mBaseline);
        profile.addProperty("timezone", member.mTimeZone);
        JsonArray languages = new JsonArray();
        member.mLanguages.forEach(languages::add);
        profile.add("languages", languages);
        JsonArray commuteDays = new JsonArray();
        member.mCommuteDays.forEach(commuteDays::add);
        profile.add("commute_days", commuteDays);
        profile.add("dep", member.mDepart != null ? member.mDepart : unsetTime());
        profile.add("ret", member.mReturn != null ? member.mReturn : unsetTime());
        // a member who never saved a profile has the default criteria (everyone, every mode, drive or ride)
        profile.add("criteria", member.mCriteria != null ? member.mCriteria : criteria(null));
        if (member.getHome() != null) {
            profile.add("home", member.getHome());
        }
        if (member.mOrganization != null) {
            profile.add("organization", organization(member, true));
        }
        profile.addProperty("profile_updated_date", member.mProfileUpdatedDate);
        return profile;
    }

    private static JsonObject organization(Member member, boolean withLocation) {
        if (member.mOrganization == null) {
            return null;
        }
        JsonObject organization = member.mOrganization.deepCopy();
        JsonObject location = member.locationOfMode(Member.LOCATION_ORGANIZATION);
        if (withLocation && location != null) {
            for (String key : new String[] {"id", "lat", "lng", "address", "street", "city", "state", "zip"}) {
                organization.add(key, location.get(key));
            }
        }
        return organization;
    }

    private static Object changeProfile(Request request) {
        Member member = request.member();

        String userName = trimmed(request.param("nuriderName"));
        if (userName != null) {
            if (!USERNAME.matcher(userName).matches()) {
                return status(8003);
            }
            if (hasBadWords(userName, false)) {
                return status(8005);
            }
            for (Member other : Members.all()) {
                if (other != member && userName.equalsIgnoreCase(other.mUserName)) {
                    return status(8006);
                }
            }
        }
        String aboutMe = trimmed(request.param("aboutme"));
        if (aboutMe != null && hasBadWords(aboutMe, true)) {
            return status(8001);
        }
        int organizationId = request.intParam("organization[id]", 0);
        String organizationName = trimmed(request.param("organization[name]"));
        if (organizationId != 0 && organizationName != null && hasBadWords(organizationName, true)) {
            return status(8002);
        }
        JsonObject workLocation = null;
        if (organizationId != 0 && request.has("organization[location][lat]")) {
            workLocation = location(request, "organization[location]", Member.LOCATION_ORGANIZATION);
            if (workLocation == null) {
                return status(8004);
            }
        }
        JsonObject home = null;
        if (request.has("home[lat]")) {
            home = location(request, "home", Member.LOCATION_HOME);
        }

        JsonObject previousOrganization = member.mOrganization;
        member.mUserName = userName;
        if (trimmed(request.param("firstName")) != null) {
            member.mFirstName = trimmed(request.param("firstName"));
        }
        if (trimmed(request.param("lastName")) != null) {
            member.mLastName = trimmed(request.param("lastName"));
        }
        member.mGender = trimmed(request.param("gender"));
        member.mSmoker = trimmed(request.param("smoker"));
        member.mTimeZone = request.intParam("timezone", member.mTimeZone);
        if (!request.boolParam("baseline", true)) {
            member.mBaselineDays = request.intParam("baseline_days", 0);
            member.mBaselineMode = request.intParam("baseline_mode", 0);
        }
        member.mBaseline = true;
        member.mAboutMe = aboutMe;
        member.mLanguages = new ArrayList<>(request.params("languages"));
        member.mCommuteDays = new ArrayList<>();
        for (String day : request.params("commute_days")) {
            int value = Integer.parseInt(day.trim());
            if (value >= 0 && value <= 6 && !member.mCommuteDays.contains(value)) {
                member.mCommuteDays.add(value);
            }
        }
        member.mDepart = time(request, "dep");
        member.mReturn = time(request, "ret");

        member.mCriteria = criteria(request);

        if (home != null) {
            saveLocation(member, home);
        }

        if (organizationId == 0) {
            member.mOrganization = null;
            member.mLocations.remove(member.locationOfMode(Member.LOCATION_ORGANIZATION));
        } else {
            int previousId = member.mOrganization != null ? member.mOrganization.get("orgId").getAsInt() : 0;
            if (organizationId < 0) {
                // a new organization, named by the member
                organizationId = 10000 + Members.nextId("organization");
            }
            JsonObject organization = new JsonObject();
            organization.addProperty("orgId", organizationId);
            organization.addProperty("orgName", organizationName);
            organization.addProperty("orgUrl", trimmed(request.param("organization[url]")));
            organization.addProperty("subgroupId", request.intParam("organization[subgroup_id]", 0));
            organization.addProperty("affiliationId", request.intParam("organization[affiliation_id]", 0));
            member.mOrganization = organization;
            if (workLocation != null) {
                saveLocation(member, workLocation);
            } else if (previousId != organizationId) {
                member.mLocations.remove(member.locationOfMode(Member.LOCATION_ORGANIZATION));
            }
        }

        reverifyEmails(member, previousOrganization, request.getHost());
        member.mProfileUpdatedDate = now();
        member.mProfileExpired = false;
        member.mAccountSetup = member.mAccountSetup || (member.mUserName != null && member.getHome() != null);
        return withStatus(profile(member));
    }

    // The emails the (new) organization must verify: a verification email to each not yet verified for it
    private static void reverifyEmails(Member member, JsonObject previousOrganization, String host) {
        boolean sameAffiliation = previousOrganization != null && member.mOrganization != null
                && previousOrganization.get("orgId").equals(member.mOrganization.get("orgId"))
                && previousOrganization.get("affiliationId").equals(member.mOrganization.get("affiliationId"));
        member.mPrimaryEmailVerify = reverified(member, member.mEmail, member.mPrimaryEmailVerify, sameAffiliation, host);
        member.mSecondaryEmailVerify = reverified(member, member.mSecondaryEmail, member.mSecondaryEmailVerify, sameAffiliation, host);
    }

    private static int reverified(Member member, String email, int state, boolean sameAffiliation, String host) {
        if (OrganizationRoutes.emailVerifyState(member, email) == Member.EMAIL_VERIFY_NOT_REQUIRED) {
            return Member.EMAIL_VERIFY_NOT_REQUIRED;
        }
        if (sameAffiliation && (state == Member.EMAIL_VERIFYING || state == Member.EMAIL_VERIFIED)) {
            return state;
        }
        sendVerifyEmail(member, email, host);
        return Member.EMAIL_VERIFYING;
    }

    // The travel criteria sent as criteria[...], with the defaults for what was not sent (all of them without a request)
    private static JsonObject criteria(Request request) {
        JsonObject criteria = new JsonObject();
        String gender = request != null ? request.param("criteria[gender]") : null;
        String smoke = request != null ? request.param("criteria[smoke]") : null;
        criteria.addProperty("gender", gender != null ? gender : "");
        criteria.addProperty("smoke", smoke != null ? smoke : "YN");
        for (String mode : new String[] {"rideshare", "bike", "walk", "transit", "carpooling_vehicle"}) {
            criteria.addProperty(mode, request == null || request.boolParam("criteria[" + mode + "]", true));
        }
        criteria.addProperty("carpooling_role", request != null ? request.intParam("criteria[carpooling_role]", 1) : 1);
        return criteria;
    }

    // {hour, minute, ampm} as the app's parser reads it: hour = 1..12, plus 12 after noon
    private static JsonObject time(Request request, String key) {
        int hour = request.intParam(key + "[hour]", -1);
        int minute = request.intParam(key + "[minute]", -1);
        String ampm = request.param(key + "[ampm]");
        if (hour < 1 || hour > 12 || minute < 0 || minute > 59 || !("am".equals(ampm) || "pm".equals(ampm))) {
            return unsetTime();
        }
        JsonObject time = new JsonObject();
        time.addProperty("hour", hour + ("pm".equals(ampm) ? 12 : 0));
        time.addProperty("minute", minute);
        time.addProperty("ampm", ampm);
        return time;
    }

    private static JsonObject unsetTime() {
        JsonObject time = new JsonObject();
        time.addProperty("hour", -1);
        time.addProperty("minute", -1);
        time.addProperty("ampm", "-1");
        return time;
    }

    // A location sent as key[id], key[name], key[lat], ...; null when its coordinates are not valid
    private static JsonObject location(Request request, String key, int mode) {
        double lat = request.doubleParam(key + "[lat]", 0);
        double lng = request.doubleParam(key + "[lng]", 0);
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180 || (lat == 0 && lng == 0)) {
            return null;
        }
        JsonObject location = new JsonObject();
        location.addProperty("id", request.intParam(key + "[id]", 0));
        location.addProperty("name", trimmed(request.param(key + "[name]")));
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        for (String field : new String[] {"address", "street", "city", "state", "zip"}) {
            location.addProperty(field, trimmed(request.param(key + "[" + field + "]")));
        }
        location.addProperty("mode", mode);
        return location;
    }

    // Replaces the member's location of the same mode, keeping its id and trip profiles
    private static void saveLocation(Member member, JsonObject location) {
        int mode = location.get("mode").getAsInt();
        JsonObject previous = member.locationOfMode(mode);
        if (previous != null) {
            location.add("id", previous.get("id"));
            location.add("trip_profiles", previous.get("trip_profiles"));
            member.mLocations.set(member.mLocations.indexOf(previous), location);
        } else {
            location.addProperty("id", Members.nextId("location"));
            location.add("trip_profiles", new JsonArray());
            member.mLocations.add(location);
        }
        if (location.get("name").isJsonNull()) {
            JsonElement organizationName = member.mOrganization != null ? member.mOrganization.get("orgName") : null;
            location.addProperty("name", mode == Member.LOCATION_HOME ? "Home"
                    : organizationName != null && !organizationName.isJsonNull() ? organizationName.getAsString() : "Work");
        }
    }

    /** The contact info, as the app's ContactInfo(JSONObject) reads it, with the states of the emails. */
    static JsonObject contactInfo(Member member) {
        JsonObject contact = new JsonObject();
        // absent values are "": the app's contact form works on them as strings
        contact.addProperty("primary_email", member.mEmail);
        contact.addProperty("secondary_email", orEmpty(member.mSecondaryEmail));
        contact.addProperty("phone", orEmpty(member.mPhone));
        contact.addProperty("phone2", orEmpty(member.mPhone2));
        contact.addProperty("phone_call", member.mPhoneCall);
        contact.addProperty("phone_text", member.mPhoneText);
        contact.addProperty("phone_only", member.mPhoneOnly);
        contact.addProperty("mailing_name", orEmpty(member.mMailingName));
        contact.addProperty("user_address1", orEmpty(member.mAddress1));
        contact.addProperty("user_address2", orEmpty(member.mAddress2));
        contact.addProperty("user_city", orEmpty(member.mCity));
        contact.addProperty("user_state", orEmpty(member.mState));
        contact.addProperty("user_zipcode", orEmpty(member.mZip));
        contact.addProperty("primary_email_verify", member.mPrimaryEmailVerify);
        contact.addProperty("secondary_email_verify", member.mSecondaryEmailVerify);
        contact.addProperty("primary_email_valid", deliverable(member.mEmail));
        contact.addProperty("secondary_email_valid", member.mSecondaryEmail == null || deliverable(member.mSecondaryEmail));
        return contact;
    }

    private static Object changeContactInfo(Request request) {
        Member member = request.member();
        String primary = trimmed(request.param("primary_email"));
        String secondary = trimmed(request.param("secondary_email"));
        String phone = digits(request.param("phone"));
        String phone2 = digits(request.param("phone2"));
        boolean phoneText = request.boolParam("phone_text", false);
        String code = trimmed(request.param("code"));

        if (primary == null || !EMAIL.matcher(primary).matches() || (secondary != null && !EMAIL.matcher(secondary).matches())) {
            return status(8);
        }
        for (Member other : Members.all()) {
            if (other == member) {
                continue;
            }
            if (other.usesEmail(primary)) {
                return status(500);
            }
            if (other.usesEmail(secondary)) {
                return status(505);
            }
            if (phone != null && (phone.equals(other.mPhone) || phone.equals(other.mPhone2))) {
                return status(504);
            }
            if (phone2 != null && (phone2.equals(other.mPhone) || phone2.equals(other.mPhone2))) {
                return status(508);
            }
        }
        if (phoneText && phone != null && !member.mTextVerifiedPhones.contains(phone)) {
            if (phone.matches("1?8(00|33|44|55|66|77|88)\\d{7}")) {
                return status(501);  // a toll-free number takes no texts
            }
            if (code == null) {
                member.mTextedPhone = phone;
                member.mTextedCode = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
                System.out.println("Stand-in: text to " + phone + ": your Qummute code is " + member.mTextedCode);
                return status(502);
            }
            if (!phone.equals(member.mTextedPhone) || !code.equals(member.mTextedCode)) {
                return status(503);
            }
            member.mTextVerifiedPhones.add(phone);
            member.mTextedPhone = null;
            member.mTextedCode = null;
        }

        boolean newPrimary = !primary.equalsIgnoreCase(member.mEmail);
        if (newPrimary) {
            member.mPrimaryEmailVerify = OrganizationRoutes.emailVerifyState(member, primary);
        }
        if (secondary == null || !secondary.equalsIgnoreCase(member.mSecondaryEmail)) {
            member.mSecondaryEmailVerify = OrganizationRoutes.emailVerifyState(member, secondary);
        }
        member.mEmail = primary;
        member.mSecondaryEmail = secondary;
        if (newPrimary) {
            // the account's new address must be verified
            member.mVerifyEmail = true;
            sendVerifyEmails(member, request.getHost());
        }
        member.mPhone = phone;
        member.mPhone2 = phone2;
        member.mPhoneCall = request.boolParam("phone_call", false);
        member.mPhoneText = phoneText;
        member.mPhoneOnly = request.boolParam("phone_only", false);
        member.mMailingName = trimmed(request.param("mailing_name"));
        member.mAddress1 = trimmed(request.param("user_address1"));
        member.mAddress2 = trimmed(request.param("user_address2"));
        member.mCity = trimmed(request.param("user_city"));
        member.mState = trimmed(request.param("user_state"));
        member.mZip = trimmed(request.param("user_zipcode"));
        return withStatus(contactInfo(member));
    }

    // Sends a link to each email still to be verified (for the account or for the organization)
    static void sendVerifyEmails(Member member, String host) {
        if (member.mVerifyEmail || member.mPrimaryEmailVerify == Member.EMAIL_VERIFY_REQUIRED || member.mPrimaryEmailVerify == Member.EMAIL_VERIFYING) {
            sendVerifyEmail(member, member.mEmail, host);
        }
        if (member.mPrimaryEmailVerify == Member.EMAIL_VERIFY_REQUIRED || member.mPrimaryEmailVerify == Member.EMAIL_VERIFYING) {
            member.mPrimaryEmailVerify = Member.EMAIL_VERIFYING;
        }
        if (member.mSecondaryEmail != null && (member.mSecondaryEmailVerify == Member.EMAIL_VERIFY_REQUIRED
                || member.mSecondaryEmailVerify == Member.EMAIL_VERIFYING)) {
            sendVerifyEmail(member, member.mSecondaryEmail, host);
            member.mSecondaryEmailVerify = Member.EMAIL_VERIFYING;
        }
    }

    private static void sendVerifyEmail(Member member, String email, String host) {
        String code = Long.toString(Math.abs(RANDOM.nextLong()), 36);
        member.mVerifyCodes.put(code, email);
        System.out.println("Stand-in: email to " + email + ": verify it at " + StandInServer.origin(host) + "/email_verify.php?c=" + code);
    }

    // The page the link in a verification email opens
    private static Object verifyEmail(Request request) {
        String email = verifiedEmail(request.required("c"));
        if (email != null) {
            return Reply.text("text/html; charset=UTF-8", "<html><body><p>" + email + " is verified.</p></body></html>");
        }
        return Reply.text("text/html; charset=UTF-8", "<html><body><p>This link is not valid.</p></body></html>").status(404);
    }

    // Marks the email a verification code was sent to as verified; returns that email, or null for an unknown code
    private static String verifiedEmail(String code) {
        for (Member member : Members.all()) {
            String email = member.mVerifyCodes.remove(code);
            if (email != null) {
                if (email.equalsIgnoreCase(member.mEmail)) {
                    member.mVerifyEmail = false;
                    if (member.mPrimaryEmailVerify != Member.EMAIL_VERIFY_NOT_REQUIRED) {
                        member.mPrimaryEmailVerify = Member.EMAIL_VERIFIED;
                    }
                } else if (email.equalsIgnoreCase(member.mSecondaryEmail) && member.mSecondaryEmailVerify != Member.EMAIL_VERIFY_NOT_REQUIRED) {
                    member.mSecondaryEmailVerify = Member.EMAIL_VERIFIED;
                }
                return email;
            }
        }
        return null;
    }

    private static Object uploadPhoto(Request request) {
        Member member = request.member();
        Request.Upload upload = request.upload("photo");
        if (upload == null || upload.getBytes().length == 0) {
            throw new StandInServer.Failure(400, "Missing photo");
        }
        member.mPhoto = upload.getBytes();
        member.mPhotoVersion++;
        JsonObject answer = status(0);
        answer.addProperty("photo", member.photoUrl(request.getHost()));
        return answer;
    }

    private static Object photo(Request request) {
        Member member = Members.byId(request.intGroup(1));
        if (member == null || member.mPhoto == null || member.mPhotoVersion != request.intGroup(2)) {
            throw new StandInServer.Failure(404, "No such photo");
        }
        return Reply.bytes("image/jpeg", member.mPhoto);
    }

    private static Object changePassword(Request request) {
        Member member = request.member();
        if (!member.mPassword.equals(request.param("current_password"))) {
            return status(1);
        }
        String password = request.param("new_password");
        if (password == null || password.length() < 8 || password.length() > 128) {
            return status(2);
        }
        member.mPassword = password;
        member.mPasswordExpired = false;
        return status(0);
    }

    static JsonObject supervisor(Member member) {
        JsonObject supervisor = new JsonObject();
        supervisor.addProperty("first_name", member.mSupervisorFirstName);
        supervisor.addProperty("last_name", member.mSupervisorLastName);
        supervisor.addProperty("email", member.mSupervisorEmail);
        supervisor.addProperty("phone", member.mSupervisorPhone);
        supervisor.addProperty("extension", member.mSupervisorExtension);
        return supervisor;
    }

    private static Object changeSupervisor(Request request) {
        Member member = request.member();
        String firstName = trimmed(request.param("first_name"));
        String lastName = trimmed(request.param("last_name"));
        String email = trimmed(request.param("email"));
        String phone = digits(request.param("phone"));
        if (firstName == null && lastName == null && email == null && phone == null) {   // all blank: no supervisor
            member.mSupervisorFirstName = member.mSupervisorLastName = member.mSupervisorEmail = member.mSupervisorPhone = member.mSupervisorExtension = null;
            return withStatus(supervisor(member));
        }
        if (firstName == null) {
            return status(506);
        }
        if (lastName == null) {
            return status(507);
        }
        if (email != null && !EMAIL.matcher(email).matches()) {
            return status(508);
        }
        if (phone != null && phone.length() != 10) {
            return status(509);
        }
        if (email == null && phone == null) {
            return status(510);
        }
        member.mSupervisorFirstName = firstName;
        member.mSupervisorLastName = lastName;
        member.mSupervisorEmail = email;
        member.mSupervisorPhone = phone;
        member.mSupervisorExtension = trimmed(request.param("extension"));
        return withStatus(supervisor(member));
    }

    private static JsonObject recordTripInfo(Member member) {
        JsonObject info = new JsonObject();
        info.addProperty("timezone", member.mTimeZone);
        info.addProperty("join_date", member.mJoinDate);
        info.addProperty("account_setup", member.mAccountSetup);
        info.addProperty("gender", member.mGender);
        JsonArray locations = new JsonArray();
        member.mLocations.forEach(locations::add);
        info.add("locations", locations);
        JsonArray profiles = new JsonArray();
        for (JsonObject tripProfile : member.mTripProfiles) {
            JsonObject listing = new JsonObject();
            listing.add("id", tripProfile.get("id"));
            listing.add("name", tripProfile.get("name"));
            listing.add("mode", tripProfile.get("mode"));
            profiles.add(listing);
        }
        info.add("trip_profiles", profiles);
        return info;
    }

    private static JsonObject contactUsInfo(Member member) {
        JsonObject info = new JsonObject();
        info.addProperty("username", member.mUserName);
        info.addProperty("firstName", member.mFirstName);
        info.addProperty("lastName", member.mLastName);
        info.addProperty("primary_email", member.mEmail);
        info.addProperty("phone", member.mPhone);
        JsonObject organization = null;
        if (member.mOrganization != null) {
            organization = new JsonObject();
            organization.add("orgId", member.mOrganization.get("orgId"));
            organization.add("orgName", member.mOrganization.get("orgName"));
        }
        info.add("organization", organization);
        return info;
    }

    // Acting on other members
    // -----------------------

    private static Member otherMember(Request request) {
        Member other = Members.byId(request.intParam("member_id", 0));
        if (other == null) {
            throw new StandInServer.Failure(404, "No such member");
        }
        return other;
    }

    private static Object contactMember(Request request) {
        Member member = request.member();
        Member other = otherMember(request);
        String message = trimmed(request.param("message"));
        if (message == null || hasBadWords(message, true)) {
            return status(1);
        }
        Integer preference = other.mPreferences.get(member.getId());
        if (!other.mAcceptsMessages || (preference != null && preference < 0)) {
            return status(2);
        }
        long now = now();
        member.mMessagesSent.removeIf(sent -> sent < now - DAY);
        if (member.mMessagesSent.size() >= MESSAGES_PER_DAY) {
            JsonObject answer = status(3);
            answer.addProperty("limit", MESSAGES_PER_DAY);
            return answer;
        }
        member.mMessagesSent.add(now);

        String sender = member.mUserName != null ? member.mUserName : member.mFirstName;
        JsonObject received = new JsonObject();
        received.addProperty("id", Members.nextId("message"));
        received.addProperty("subject", "Message from " + sender);
        received.addProperty("from", sender);
        received.addProperty("from_member_id", member.getId());
        received.addProperty("body", message);
        received.addProperty("date", now);
        received.addProperty("expire", now + 30 * DAY);
        received.addProperty("read", false);
        received.addProperty("reply_to_email", trimmed(request.param("email")) != null ? trimmed(request.param("email")) : member.mEmail);
        other.mMessages.add(0, received);
        return status(0);
    }

    // Rewards
    // -------

    /** A reward of the catalogue (stubs/data/rewards.json), or null. */
    public static JsonObject offer(int offerId) {
        for (JsonElement element : StandInServer.data("rewards.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsInt() == offerId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** How many of a reward are left: its inventory less every member's redemptions of it. */
    public static int offerLeft(JsonObject offer) {
        int left = offer.get("inventory").getAsInt();
        for (Member member : Members.all()) {
            for (JsonObject redemption : member.mRedemptions) {
                if (redemption.get("offer_id").getAsInt() == offer.get("id").getAsInt()) {
                    left--;
                }
            }
        }
        return Math.max(0, left);
    }

    private static Object redeem(Request request) {
        Member member = request.member();
        JsonObject offer = offer(request.intParam("offer_id", 0));
        long now = now();
        if (offer == null || offerLeft(offer) <= 0 || now < offer.get("start_date").getAsLong() || now > offer.get("end_date").getAsLong()) {
            return refused(2, "Sorry, this reward is no longer available.");
        }
        JsonObject frequency = offer.getAsJsonObject("frequency");
        if (frequency != null && frequency.get("count").getAsInt() > 0) {
            String period = frequency.get("period").getAsString();
            long since = now - DAY * ("day".equals(period) ? 1 : "week".equals(period) ? 7 : "month".equals(period) ? 30 : 365);
            int count = 0;
            for (JsonObject redemption : member.mRedemptions) {
                if (redemption.get("offer_id").getAsInt() == offer.get("id").getAsInt() && redemption.get("redeem_date").getAsLong() > since) {
                    count++;
                }
            }
            if (count >= frequency.get("count").getAsInt()) {
                return refused(3, "You have already redeemed this reward " + (count == 1 ? "once" : count + " times") + " this " + period + ".");
            }
        }
        int points = offer.get("points").getAsInt();
        if (member.pointsBalance() < points) {
            return refused(1, "You need " + (points - member.pointsBalance()) + " more points to redeem this reward.");
        }

        int mode = offer.getAsJsonObject("fulfillment").get("mode").getAsInt();
        boolean mobile = request.boolParam("mobile", false);
        JsonObject redemption = new JsonObject();
        int redemptionId = Members.nextId("redemption");
        redemption.addProperty("id", redemptionId);
        redemption.add("offer_id", offer.get("id"));
        redemption.addProperty("redeem_date", now);
        redemption.addProperty("delivery_date", mode == 0 ? 0 : now);
        redemption.addProperty("delivery", mode);
        redemption.addProperty("status", mode == 0 ? 1 : 3);
        redemption.add("company", offer.get("company"));
        redemption.add("reward", offer.get("name"));
        redemption.addProperty("points", points);
        redemption.add("value", offer.get("value"));
        redemption.addProperty("mode", mode);
        redemption.addProperty("email", trimmed(request.param("email")));
        if (mode == 0) {
            redemption.addProperty("name", trimmed(request.param("mailing_name")));
            for (String field : new String[] {"user_address1", "user_address2", "user_city", "user_state", "user_zipcode"}) {
                redemption.addProperty(field, trimmed(request.param(field)));
            }
        }
        JsonObject answers = new JsonObject();
        for (String key : request.keys()) {
            if (key.startsWith("answers[") && key.endsWith("]")) {
                answers.addProperty(key.substring(8, key.length() - 1), request.param(key));
            }
        }
        redemption.add("answers", answers);

        JsonObject answer = status(0);
        if (mobile) {
            JsonObject coupon = new JsonObject();
            String promoCode = String.format(Locale.US, "QM%d-%04d", redemptionId, RANDOM.nextInt(10000));
            coupon.addProperty("expiry", now + 4 * 60 * 60 * 1000L);
            coupon.addProperty("show_locations", offer.getAsJsonArray("locations").size() > 0);
            coupon.add("voucher_url", null);
            coupon.add("barcode_image", null);
            coupon.addProperty("barcode_text", promoCode);
            coupon.addProperty("firstName", member.mFirstName);
            coupon.addProperty("lastName", member.mLastName);
            coupon.addProperty("promo_code", promoCode);
            coupon.addProperty("random", Long.toString(Math.abs(RANDOM.nextLong()), 36));
            coupon.addProperty("usage", "Show this screen when you order.");
            redemption.add("coupon", coupon);
            answer.add("coupon", coupon);
        }
        member.mRedemptions.add(redemption);
        answer.addProperty("balance", member.pointsBalance());
        answer.addProperty("redemption_id", redemptionId);
        return answer;
    }

    // Helpers
    // -------

    static JsonObject status(int status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject refused(int status, String message) {
        JsonObject answer = status(status);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject withStatus(JsonObject object) {
        JsonObject answer = status(0);
        for (String key : object.keySet()) {
            answer.add(key, object.get(key));
        }
        return answer;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    private static String trimmed(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String digits(String value) {
        return value == null ? null : trimmed(value.replaceAll("\\D", ""));
    }

    // An address is undeliverable when its domain is one reserved for that (RFC 2606)
    private static boolean deliverable(String email) {
        return email != null && !email.toLowerCase(Locale.US).endsWith(".invalid");
    }

    // wholeWords: match words of a text; otherwise any part of a single word (a username)
    static boolean hasBadWords(String text, boolean wholeWords) {
        String lower = text.toLowerCase(Locale.US);
        for (JsonElement word : StandInServer.data("bad_words.json").getAsJsonArray()) {
            String bad = word.getAsString().toLowerCase(Locale.US);
            if (wholeWords ? Pattern.compile("\\b" + Pattern.quote(bad) + "\\b").matcher(lower).find() : lower.contains(bad)) {
                return true;
            }
        }
        return false;
    }
}
