/*
 * Builds one leaderboard race of a special event from a JSON object and formats its leaders for
 * display. Both constructors run init, which creates the leader list and the subscript tag. The
 * JSON constructor then runs the parser, which fills the ids, label, date and leaders and picks a
 * color and drawable from the metric id. formattedLeaderNameString turns a leader into an
 * organization and location label by matching ids against a list the caller passes in, shaped by
 * the address type id. formatterLeaderValueString joins a leader value with the label according to
 * the metric and turns the first subscript tag into a spanned subscript 2.
 */
package com.peldaria.qummute.model;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;

import com.peldaria.qummute.R;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseSubscriptSpan;
import com.peldaria.qummute.view.Format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"SpellCheckingInspection", "BooleanMethodIsAlwaysInverted"})
public class SpecialEventRace implements Serializable {

    /** Contains the default format for subscripted 2 (CO2, CO2e, etc) - format: <sub>2</sub> */
    private String mCO2subscript;

    /** COLOR FOR RACE */
    private int mColor;

    /** ICON TO USE FOR RACE */
    private int mIcon;

    /** DEFAULT CONSTRUCTOR */
    public SpecialEventRace() {
        super();
        // init must run in every constructor because the parser appends to mLeaders and the value
        // formatter searches for mCO2subscript; without it both stay null.
        init();
    }

    /**
     * JSON CONSTRUCTOR
     * @param jsonObject JSON Object containing special event race information
     */
    public SpecialEventRace(JSONObject jsonObject) {
        // init runs before parsing so the leader list exists when leaders are appended. A null
        // JSON object leaves every other field at its Java default, so the id, metric, color and
        // icon are 0 rather than -1.
        super();

        //INITIALIZE RACE
        init();

        //PARSE THE JSON OBJECT
        saveSpecialEventRaceFromJSONObject(jsonObject);
    }

    /**
     * Method will initialize the race properties.
     */
    private void init() {

        //INITIALIZE ARRAY LISTS
        mLeaders = new ArrayList<>();

        //SET DEFAULT CO2 SUBSCRIPTED FORMAT
        mCO2subscript = "<sub>2</sub>";
    }

    /**
     * Method will load event race from JSON object.
     *
     * @param jsonObject Special event JSON object
     */
    public void saveSpecialEventRaceFromJSONObject(JSONObject jsonObject) {

        //SAVE SPECIAL EVENT PROPERTIES
        if (jsonObject != null) {

            //SAVE RACE ID
            mRaceId = jsonObject.optInt("id", -1);

            //SAVE LEADER NAME DISPLAY TYPE
            mLeaderNameDisplayType = jsonObject.optInt("address_type_id", -1);

            //SAVE CRITERION
            JSONObject criteria = jsonObject.optJSONObject("criteria");
            // When criteria is missing, metric and organizations keep their current values, which
            // are 0 on a new object, so the color switch below takes its default branch; a
            // criteria object without a metric gives -1, with the same result.
            if (criteria != null) {
                mCriterionMetric = criteria.optInt("metric", -1);
                mCriterionOrganizations = criteria.optInt("organizations", -1);
            }
            // updated_date is passed to java.util.Date as milliseconds since the epoch. A missing,
            // zero or negative value leaves mUpdatedDate as it was, which is null on a new object.
            if (jsonObject.has("updated_date")) {

                //SAVE UPDATED DATE
                long updatedTimeStamp = jsonObject.optLong("updated_date", 0);
                if (updatedTimeStamp > 0) {
                    mUpdatedDate = new Date(updatedTimeStamp);
                }
            }

            //SAVE LABEL
            mLabel = WebService.optString(jsonObject, "label");

            //ADD LEADERS
            JSONArray leadersJSON = jsonObject.optJSONArray("leaders");
            // Leaders are appended to the existing list rather than replacing it, so a second call
            // on the same object keeps the earlier leaders as well.
            if ((leadersJSON != null) && (leadersJSON.length() > 0)) {
                for (int loop = 0; loop < leadersJSON.length(); loop++) {
                    try {
                        // An element that is not a JSON object, including JSON null, fails the
                        // cast and is skipped by the catch below. Any exception thrown while
                        // building the leader is skipped the same way, so one bad entry does not
                        // stop the rest of the list from loading.
                        JSONObject leaderJSON = (JSONObject)leadersJSON.get(loop);
                        if (leaderJSON != null) {

                            //SAVE LEADER TO LIST
                            SpecialEventLeader leader = new SpecialEventLeader(leaderJSON);
                            mLeaders.add(leader);
                        }
                    } catch (Exception ex) {
                        //IGNORE ANY EXCEPTIONS
                    }
                }
            }

            //SET RACE COLOR & ICON BASED ON CRITERION
            switch (mCriterionMetric) {
                // Each metric id maps to one color and one drawable, and a mode's percentage
                // variant shares its count variant's pair. Color.argb packs alpha 255 and the red,
                // green and blue parts into a single int.
                case LEADERBOARD_METRIC_PARTICIPANTS:
                case LEADERBOARD_METRIC_PART_RATE_REGISTERED:
                case LEADERBOARD_METRIC_PART_RATE_EMPLOYEES:
                case LEADERBOARD_METRIC_ACTIVE_MEMBERS:
                case LEADERBOARD_METRIC_TOTAL_MEMBERS:
                case LEADERBOARD_METRIC_NEW_MEMBERS:
                    mColor = Color.argb(255, 0, 206, 12);
                    mIcon = R.drawable.ic_trip_passenger;
                    break;

                case LEADERBOARD_METRIC_GREENER_TRIPS:
                    mColor = Color.argb(255, 27, 136, 67);
                    mIcon = R.drawable.ic_list_greener_trips;
                    break;

                case LEADERBOARD_METRIC_TEAM_SPIRIT:
                    mColor = Color.argb(255, 255, 221, 21);
                    mIcon = R.drawable.ic_list_team_spirit;
                    break;

                case LEADERBOARD_METRIC_COMPRESSED_WEEKS:
                case LEADERBOARD_METRIC_COMPRESSED_WEEKS_PCT:
                    mColor = Color.argb(255, 142, 15, 3);
                    mIcon = R.drawable.ic_trip_comp_work_week;
                    break;

                case LEADERBOARD_METRIC_BIKE_TRIPS:
                case LEADERBOARD_METRIC_BIKE_TRIPS_PCT:
                    mColor = Color.argb(255, 184, 35, 206);
                    mIcon = R.drawable.ic_trip_bike;
                    break;

                case LEADERBOARD_METRIC_BROWN_BAGS:
                case LEADERBOARD_METRIC_BROWN_BAGS_PCT:
                    mColor = Color.argb(255, 255, 211, 153);
                    mIcon = R.drawable.ic_trip_brown_bag;
                    break;

                case LEADERBOARD_METRIC_SCOOTER_TRIPS:
                case LEADERBOARD_METRIC_SCOOTER_TRIPS_PCT:
                    mColor = Color.argb(255, 192, 224, 61);
                    mIcon = R.drawable.ic_trip_scooter;
                    break;

                case LEADERBOARD_METRIC_CALORIES_BURNED:
                    mColor = Color.argb(255, 235, 33, 46);
                    mIcon = R.drawable.ic_list_calories;
                    break;

                case LEADERBOARD_METRIC_CARPOOL_TRIPS:
                case LEADERBOARD_METRIC_CARPOOL_TRIPS_PCT:
                case LEADERBOARD_METRIC_RIDESHARE_TRIPS:
                case LEADERBOARD_METRIC_RIDESHARE_TRIPS_PCT:
                    mColor = Color.argb(255, 16, 76, 207);
                    mIcon = R.drawable.ic_trip_carpool;
                    break;

                case LEADERBOARD_METRIC_VANPOOL_TRIPS:
                case LEADERBOARD_METRIC_VANPOOL_TRIPS_PCT:
                    mColor = Color.argb(255, 165, 124, 85);
                    mIcon = R.drawable.ic_trip_vanpool;
                    break;

                case LEADERBOARD_METRIC_EMISSIONS_PREVENTED:
                    mColor = Color.argb(255, 0, 175, 236);
                    mIcon = R.drawable.ic_list_emissions;
                    break;

                case LEADERBOARD_METRIC_GALLONS_GAS_SAVED:
                    mColor = Color.argb(255, 24, 167, 157);
                    mIcon = R.drawable.ic_list_gas;
                    break;

                case LEADERBOARD_METRIC_MONEY_SAVED:
                    mColor = Color.argb(255, 70, 135, 46);
                    mIcon = R.drawable.ic_list_money_saved;
                    break;

                case LEADERBOARD_METRIC_MILES_NOT_DRIVEN:
                    mColor = Color.argb(255, 0, 0, 0);
                    mIcon = R.drawable.ic_list_miles;
                    break;

                case LEADERBOARD_METRIC_MULTIMODE_TRIPS:
                case LEADERBOARD_METRIC_MULTIMODE_TRIPS_PCT:
                    mColor = Color.argb(255, 200, 199, 204);
                    mIcon = R.drawable.ic_trip_multimode;
                    break;

                case LEADERBOARD_METRIC_TELECOMMUTES:
                case LEADERBOARD_METRIC_TELECOMMUTES_PCT:
                    mColor = Color.argb(255, 238, 167, 0);
                    mIcon = R.drawable.ic_trip_telecommute;
                    break;

                case LEADERBOARD_METRIC_TRANSIT_TRIPS:
                case LEADERBOARD_METRIC_TRANSIT_TRIPS_PCT:
                    mColor = Color.argb(255, 0, 175, 158);
                    mIcon = R.drawable.ic_trip_transit;
                    break;

                case LEADERBOARD_METRIC_REDUCED_CAR_TRIPS:
                    mColor = Color.argb(255, 138, 141, 143);
                    mIcon = R.drawable.ic_list_reduced_car_trips;
                    break;

                case LEADERBOARD_METRIC_WALK_TRIPS:
                case LEADERBOARD_METRIC_WALK_TRIPS_PCT:
                    mColor = Color.argb(255, 232, 100, 15);
                    mIcon = R.drawable.ic_trip_walk;
                    break;

                // An unmatched metric, such as the -1 used when criteria has no metric, leaves
                // mColor and mIcon unchanged. On a new object both are 0, so callers get a zero
                // color and a 0 resource id.
                default:
                    break;
            }
        }
    }

    /**
     * Method will find the leader's organization and location by their IDs and format the
     * leader name. The format will be [organization] ([location]) or [location name].
     *
     * @param leader Special event leader
     * @param organizations Array list of organizations to search in
     *
     * @return Special event leader name
     */
    public String formattedLeaderNameString(SpecialEventLeader leader,
                                            List<Organization> organizations) {

        //BUILD LEADER NAME STRING
        StringBuilder formattedLabel = new StringBuilder();
        // With a null or empty list, or when no organization id matches the leader, the result is
        // an empty string. leader must be non-null whenever the list has entries, because its ids
        // are read for each organization.
        if ((organizations != null) && (organizations.size() > 0)) {
            for (Organization organization : organizations) {

                //SEARCH THROUGH ORGANIZATIONS FOR MATCHING ID
                if (leader.getOrgId() == organization.getOrganizationId()) {

                    //FOUND MATCHING ORGANIZATION, SO FORMAT ORGANIZATION & LOCATION NAMES
                    formattedLabel.append(organization.getName());
                    // Once an organization matches, its name starts the label unless NAME_ONLY
                    // replaces it below. If no location matches, or the address type id is not one
                    // of the five, the label is just the organization name.
                    if ((organization.getLocations() != null) &&
                            (organization.getLocations().size() > 0)) {
                        for (Location location : organization.getLocations()) {

                            //SEARCH THROUGH LOCATIONS FOR MATCHING ID
                            if (leader.getLocationId() == location.getLocationId()) {

                                //FOUND MATCHING LOCATION, SO FORMAT ADDRESS
                                switch (mLeaderNameDisplayType) {
                                    // The street forms need location.getAddress() to be non-null.
                                    // Example with type 2: organization Org A, street S and city C
                                    // give "Org A (S, C)"; type 3 adds a space and the state
                                    // before the closing parenthesis.
                                    case LEADERBOARD_ORG_LOC_DISPLAY_STREET:
                                        formattedLabel.append(" (");
                                        formattedLabel.append(location.getAddress().getStreet());
                                        formattedLabel.append(")");
                                        break;

                                    case LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY:
                                        formattedLabel.append(" (");
                                        formattedLabel.append(location.getAddress().getStreet());
                                        formattedLabel.append(", ");
                                        formattedLabel.append(location.getAddress().getCity());
                                        formattedLabel.append(")");
                                        break;

                                    case LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY_STATE:
                                        formattedLabel.append(" (");
                                        formattedLabel.append(location.getAddress().getStreet());
                                        formattedLabel.append(", ");
                                        formattedLabel.append(location.getAddress().getCity());
                                        formattedLabel.append(" ");
                                        formattedLabel.append(location.getAddress().getState());
                                        formattedLabel.append(")");
                                        break;

                                    // Type 4 puts the location name in parentheses after the
                                    // organization name, as in "Org A (Main Office)". A null or
                                    // empty location name falls back to the street, city and state
                                    // form.
                                    case LEADERBOARD_ORG_LOC_DISPLAY_NAME:

                                        //ATTEMPT TO SHOW NAME FIRST, IF NONE, SHOW ADDRESS
                                        if ((location.getName() != null) &&
                                                (location.getName().length() > 0)) {
                                            formattedLabel.append(" (");
                                            formattedLabel.append(location.getName());
                                            formattedLabel.append(")");
                                        } else {
                                            formattedLabel.append(" (");
                                            formattedLabel.append(location.getAddress().getStreet());
                                            formattedLabel.append(", ");
                                            formattedLabel.append(location.getAddress().getCity());
                                            formattedLabel.append(" ");
                                            formattedLabel.append(location.getAddress().getState());
                                            formattedLabel.append(")");
                                        }
                                        break;

                                    // Type 5 drops the organization name when the location has a
                                    // name, giving just "Main Office". Without a location name its
                                    // output matches type 4's fallback, so the organization name
                                    // is kept.
                                    case LEADERBOARD_ORG_LOC_DISPLAY_NAME_ONLY:

                                        //ATTEMPT TO SHOW NAME FIRST, IF NONE, SHOW ADDRESS
                                        if ((location.getName() != null) &&
                                                (location.getName().length() > 0)) {
                                            // The new builder discards the organization name
                                            // appended above; this is the only branch that removes
                                            // it.
                                            formattedLabel = new StringBuilder();
                                            formattedLabel.append(location.getName());
                                        } else {
                                            formattedLabel.append(" (");
                                            formattedLabel.append(location.getAddress().getStreet());
                                            formattedLabel.append(", ");
                                            formattedLabel.append(location.getAddress().getCity());
                                            formattedLabel.append(" ");
                                            formattedLabel.append(location.getAddress().getState());
                                            formattedLabel.append(")");
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                // Leaves the location loop at the first location whose id matches,
                                // so later locations with the same id are ignored.
                                break;
                            }
                        }
                    }
                    // Stops at the first organization with the leader's id, even when no location
                    // matched, so a later organization with the same id is not checked.
                    break;
                }
            }
        }
        return formattedLabel.toString();
    }

    /**
     * Method will format the leader value together with the race label, based on the
     * criterion metric. Percentage metrics are shown as whole percentages.
     *
     * @param value Value assigned to leader
     *
     * @return Special Event Leader Value String
     */
    @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
    public SpannableString formatterLeaderValueString(double value) {

        //FORMAT VALUE LABEL
        StringBuilder formattedValue = new StringBuilder();
        // The metric picks one of four layouts: a count with a space and the label, an emissions
        // value that gets more digits when small, money with the label first, or a percentage
        // followed directly by the label. LEADERBOARD_METRIC_TEAM_SPIRIT and any unknown metric
        // reach default and give an empty string.
        switch (mCriterionMetric) {

            case LEADERBOARD_METRIC_PARTICIPANTS:
            case LEADERBOARD_METRIC_ACTIVE_MEMBERS:
            case LEADERBOARD_METRIC_TOTAL_MEMBERS:
            case LEADERBOARD_METRIC_NEW_MEMBERS:
            case LEADERBOARD_METRIC_TRANSIT_TRIPS:
            case LEADERBOARD_METRIC_CARPOOL_TRIPS:
            case LEADERBOARD_METRIC_VANPOOL_TRIPS:
            case LEADERBOARD_METRIC_RIDESHARE_TRIPS:
            case LEADERBOARD_METRIC_MULTIMODE_TRIPS:
            case LEADERBOARD_METRIC_TELECOMMUTES:
            case LEADERBOARD_METRIC_BIKE_TRIPS:
            case LEADERBOARD_METRIC_WALK_TRIPS:
            case LEADERBOARD_METRIC_GREENER_TRIPS:
            case LEADERBOARD_METRIC_COMPRESSED_WEEKS:
            case LEADERBOARD_METRIC_MILES_NOT_DRIVEN:
            case LEADERBOARD_METRIC_CALORIES_BURNED:
            case LEADERBOARD_METRIC_GALLONS_GAS_SAVED:
            case LEADERBOARD_METRIC_REDUCED_CAR_TRIPS:
            case LEADERBOARD_METRIC_SCOOTER_TRIPS:
            case LEADERBOARD_METRIC_BROWN_BAGS:
                formattedValue.append(Format.get().numberWithSignificantDigits(value, 0));
                formattedValue.append(" ");
                formattedValue.append(mLabel);
                break;

            case LEADERBOARD_METRIC_EMISSIONS_PREVENTED:
                // The digit count rises as the value shrinks. 3.2 passes neither test and keeps 0,
                // 0.5 passes the first and gets 1, and 0.05 passes both and gets 2. The second
                // test overrides the first, so their order matters.
                int digits = 0;
                if (value < 1.0) {
                    digits = 1;
                }
                if (value < 0.1) {
                    digits = 2;
                }
                formattedValue.append(Format.get().numberWithSignificantDigits(value, digits));
                formattedValue.append(" ");
                formattedValue.append(mLabel);
                break;

            case LEADERBOARD_METRIC_MONEY_SAVED:
                // The label comes first with no separator, so any unit or symbol for this metric
                // must be part of the label text.
                formattedValue.append(mLabel);
                formattedValue.append(Format.get().numberWithSignificantDigits(value, 0));
                break;

            // These values are treated as fractions that percentString scales by 100. The label
            // follows with no space, so any separator or sign must be in the label itself.
            case LEADERBOARD_METRIC_PART_RATE_REGISTERED:
            case LEADERBOARD_METRIC_PART_RATE_EMPLOYEES:
            case LEADERBOARD_METRIC_TRANSIT_TRIPS_PCT:
            case LEADERBOARD_METRIC_CARPOOL_TRIPS_PCT:
            case LEADERBOARD_METRIC_VANPOOL_TRIPS_PCT:
            case LEADERBOARD_METRIC_RIDESHARE_TRIPS_PCT:
            case LEADERBOARD_METRIC_MULTIMODE_TRIPS_PCT:
            case LEADERBOARD_METRIC_TELECOMMUTES_PCT:
            case LEADERBOARD_METRIC_BIKE_TRIPS_PCT:
            case LEADERBOARD_METRIC_WALK_TRIPS_PCT:
            case LEADERBOARD_METRIC_COMPRESSED_WEEKS_PCT:
            case LEADERBOARD_METRIC_SCOOTER_TRIPS_PCT:
            case LEADERBOARD_METRIC_BROWN_BAGS_PCT:
                formattedValue.append(percentString(value));
                formattedValue.append(mLabel);
                break;

            default:
                break;
        }

        //SEARCH FOR CO2 ... OR CO2E ... SUBSCRIPTED 2, REPLACE FORMAT WITH SPAN
        String formatted = formattedValue.toString();
        // The search runs on a lowercased copy, so upper or mixed case tags still match the
        // all-lowercase mCO2subscript. indexOf finds only the first tag, so any second tag stays
        // as literal text.
        final int subScriptIndex = formatted.toLowerCase().indexOf(mCO2subscript);
        SpannableString spannableString = new SpannableString(formatted);
        if (subScriptIndex >= 0) {
            // The tag is cut out and a plain "2" put in its place. Example: "12 kg CO<sub>2</sub>"
            // splits at index 8 and becomes "12 kg CO2", with both spans covering index 8 to 9.
            String firstPart = formatted.substring(0, subScriptIndex);
            String secondPart = formatted.substring(subScriptIndex + mCO2subscript.length());

            //SPAN CHARACTER FORMAT
            final int spanTextIndex = firstPart.length();
            final int spanLength = 1;
            // The spannable is rebuilt from the shortened text because the span indexes refer to
            // the string without the tag.
            formatted = firstPart + "2" + secondPart;
            spannableString = new SpannableString(formatted);

            //CREATE A SUBSCRIPT SIZED SPAN
            spannableString.setSpan(BaseSpans.SubscriptSizeSpan(), spanTextIndex, spanTextIndex + spanLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            //CREATE A SUBSCRIPT SPAN
            spannableString.setSpan(new BaseSubscriptSpan(), spanTextIndex, spanTextIndex + spanLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //RETURN FORMATTED SPAN
        return spannableString;
    }

    // Scales a fraction to a whole percentage string: 0.256 becomes 25.6 and is formatted with 0
    // digits, 0.005 becomes 0.5 and gives "< 1", and 0 or any negative value gives "0". No percent
    // sign is added here.
    private String percentString(double value) {
        value *= 100.0;

        // The test is strictly greater than, so a scaled value of exactly 1.0 also gives "< 1".
        if (value > 1.0) {
            return Format.get().numberWithSignificantDigits(value, 0);
        }

        if (value > 0.0) {
            return "< 1";
        }

        return "0";
    }

    //SPECIAL EVENT METRIC CONSTANTS
    private static final int LEADERBOARD_METRIC_TEAM_SPIRIT = 1001;
    // Metric ids are compared with the criteria metric read from JSON. Both the color switch and
    // the value formatter switch on them, and a metric without a case in one of them takes that
    // switch's default branch.
    private static final int LEADERBOARD_METRIC_GREENER_TRIPS = 1002;
    private static final int LEADERBOARD_METRIC_NEW_MEMBERS = 1003;
    private static final int LEADERBOARD_METRIC_TOTAL_MEMBERS = 1004;
    private static final int LEADERBOARD_METRIC_CARPOOL_TRIPS = 1005;
    private static final int LEADERBOARD_METRIC_VANPOOL_TRIPS = 1006;
    private static final int LEADERBOARD_METRIC_RIDESHARE_TRIPS = 1007;
    private static final int LEADERBOARD_METRIC_BIKE_TRIPS = 1008;
    private static final int LEADERBOARD_METRIC_WALK_TRIPS = 1009;
    private static final int LEADERBOARD_METRIC_MULTIMODE_TRIPS = 1010;
    private static final int LEADERBOARD_METRIC_TELECOMMUTES = 1011;
    private static final int LEADERBOARD_METRIC_COMPRESSED_WEEKS = 1012;
    private static final int LEADERBOARD_METRIC_MILES_NOT_DRIVEN = 1013;
    private static final int LEADERBOARD_METRIC_EMISSIONS_PREVENTED = 1014;
    private static final int LEADERBOARD_METRIC_CALORIES_BURNED = 1015;
    private static final int LEADERBOARD_METRIC_GALLONS_GAS_SAVED = 1016;
    private static final int LEADERBOARD_METRIC_MONEY_SAVED = 1017;
    private static final int LEADERBOARD_METRIC_TRANSIT_TRIPS = 1018;
    private static final int LEADERBOARD_METRIC_PARTICIPANTS = 1019;
    private static final int LEADERBOARD_METRIC_PART_RATE_REGISTERED = 1020;
    private static final int LEADERBOARD_METRIC_REDUCED_CAR_TRIPS = 1021;
    private static final int LEADERBOARD_METRIC_TRANSIT_TRIPS_PCT = 1105;
    private static final int LEADERBOARD_METRIC_CARPOOL_TRIPS_PCT = 1103;
    private static final int LEADERBOARD_METRIC_VANPOOL_TRIPS_PCT = 1104;
    private static final int LEADERBOARD_METRIC_RIDESHARE_TRIPS_PCT = 1102;
    private static final int LEADERBOARD_METRIC_BIKE_TRIPS_PCT = 1107;
    private static final int LEADERBOARD_METRIC_WALK_TRIPS_PCT = 1108;
    private static final int LEADERBOARD_METRIC_MULTIMODE_TRIPS_PCT = 1110;
    private static final int LEADERBOARD_METRIC_TELECOMMUTES_PCT = 1106;
    private static final int LEADERBOARD_METRIC_COMPRESSED_WEEKS_PCT = 1109;
    private static final int LEADERBOARD_METRIC_PART_RATE_EMPLOYEES = 1111;
    private static final int LEADERBOARD_METRIC_BROWN_BAGS = 1114;
    private static final int LEADERBOARD_METRIC_BROWN_BAGS_PCT = 1115;
    private static final int LEADERBOARD_METRIC_ACTIVE_MEMBERS = 1116;
    private static final int LEADERBOARD_METRIC_SCOOTER_TRIPS = 1112;
    private static final int LEADERBOARD_METRIC_SCOOTER_TRIPS_PCT = 1113;

    // Returns true only for the all-organizations id 500; the large, medium and small ids and any
    // other value give false.
    public static boolean isAllOrganizationsCriterion(int organization) {
        return organization == LEADERBOARD_ORGANIZATIONS_ALL;
    }

    //LEADER LOCATION NAME DISPLAY TYPE CONSTANTS
    //Define the way leader's location name is displayed
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_STREET = 1;
    // Address type ids are read from address_type_id into mLeaderNameDisplayType and switched on
    // in formattedLeaderNameString; any other id shows only the organization name.
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY = 2;
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_STREET_CITY_STATE = 3;
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_NAME = 4;
    private static final int LEADERBOARD_ORG_LOC_DISPLAY_NAME_ONLY = 5;

    //SPECIAL EVENT ORGANIZATION CRITERION TYPE CONSTANTS
    private static final int LEADERBOARD_ORGANIZATIONS_ALL = 500;
    private static final int LEADERBOARD_ORGANIZATIONS_LARGE = 300;
    private static final int LEADERBOARD_ORGANIZATIONS_MEDIUM = 200;
    private static final int LEADERBOARD_ORGANIZATIONS_SMALL = 100;

    //PRIVATE FIELDS
    private int mRaceId;
    // Metric and organizations ids are 0 until criteria is parsed, and -1 when criteria lacks
    // them.
    private int mCriterionMetric;
    private int mCriterionOrganizations;
    private String mLabel;
    // Null until a positive updated_date is parsed.
    private Date mUpdatedDate;

    //LIST OF RACE LEADERS
    private List<SpecialEventLeader> mLeaders;

    //ADDRESS TYPE ID FOR LEADER NAME DISPLAY
    private int mLeaderNameDisplayType;

    /**************************************************************************
     * GETTERS
     **************************************************************************/

    /**
     * Method will return the color for this event race.
     *
     * @return Event race color
     */
    public int getColor() {
        // 0 when the metric matched no case in the parser or no JSON was parsed.
        return mColor;
    }

    /**
     * Method will return the icon for this event race.
     *
     * @return Event race icon
     */
    public int getIcon() {
        // A drawable resource id, 0 when the metric matched no case in the parser.
        return mIcon;
    }

    //GETTERS FOR PRIVATE FIELDS
    public int getRaceId() {
        return mRaceId;
    }

    public int getCriterionMetric() {
        return mCriterionMetric;
    }

    public int getCriterionOrganizations() {
        return mCriterionOrganizations;
    }

    public int getLeaderNameDisplayType() {
        return mLeaderNameDisplayType;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public String getLabel() {
        return mLabel;
    }

    public List<SpecialEventLeader> getLeaders() {
        // Returns the internal list itself, so changes a caller makes to it change this race's
        // leaders.
        return mLeaders;
    }
}
