// Part of the stand-in for the USPS address verification API (secure.shippingapis.com), which the test and start
// JVMs reach on this machine: the Verify API answers the address it was sent in the Postal Service's standard form
// (upper case, standard abbreviations, ZIP+4), or USPS's error when it cannot be an address.
package com.peldaria.qummute.standin;

import static com.peldaria.qummute.standin.StandInServer.route;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers USPS Verify requests on both the test and production paths by reformatting each Address
 * element locally. No address directory sits behind it, so no result is ever checked against
 * postal data.
 */
public class UspsRoutes implements StandInServer.Area {
    private static final String XML = "text/xml; charset=UTF-8";

    // USPS state codes, by name
    private static final Map<String, String> STATES = new HashMap<>();
    // Street suffixes, directions and unit designators, as USPS Publication 28 abbreviates them
    private static final Map<String, String> WORDS = new HashMap<>();

    static {
        String[] states = {"AL", "ALABAMA", "AK", "ALASKA", "AZ", "ARIZONA", "AR", "ARKANSAS", "CA", "CALIFORNIA",
                "CO", "COLORADO", "CT", "CONNECTICUT", "DE", "DELAWARE", "DC", "DISTRICT OF COLUMBIA", "FL", "FLORIDA",
                "GA", "GEORGIA", "HI", "HAWAII", "ID", "IDAHO", "IL", "ILLINOIS", "IN", "INDIANA", "IA", "IOWA",
                "KS", "KANSAS", "KY", "KENTUCKY", "LA", "LOUISIANA", "ME", "MAINE", "MD", "MARYLAND",
                "MA", "MASSACHUSETTS", "MI", "MICHIGAN", "MN", "MINNESOTA", "MS", "MISSISSIPPI", "MO", "MISSOURI",
                "MT", "MONTANA", "NE", "NEBRASKA", "NV", "NEVADA", "NH", "NEW HAMPSHIRE", "NJ", "NEW JERSEY",
                "NM", "NEW MEXICO", "NY", "NEW YORK", "NC", "NORTH CAROLINA", "ND", "NORTH DAKOTA", "OH", "OHIO",
                "OK", "OKLAHOMA", "OR", "OREGON", "PA", "PENNSYLVANIA", "RI", "RHODE ISLAND", "SC", "SOUTH CAROLINA",
                "SD", "SOUTH DAKOTA", "TN", "TENNESSEE", "TX", "TEXAS", "UT", "UTAH", "VT", "VERMONT", "VA", "VIRGINIA",
                "WA", "WASHINGTON", "WV", "WEST VIRGINIA", "WI", "WISCONSIN", "WY", "WYOMING", "PR", "PUERTO RICO",
                "GU", "GUAM", "VI", "VIRGIN ISLANDS", "AS", "AMERICAN SAMOA", "MP", "NORTHERN MARIANA ISLANDS"};
        for (int i = 0; i < states.length; i += 2) {
            STATES.put(states[i], states[i]);
            STATES.put(states[i + 1], states[i]);
        }
        String[] words = {"ALLEY", "ALY", "AVENUE", "AVE", "AV", "AVE", "BOULEVARD", "BLVD", "CIRCLE", "CIR",
                "COURT", "CT", "CRESCENT", "CRES", "DRIVE", "DR", "EXPRESSWAY", "EXPY", "FREEWAY", "FWY",
                "HIGHWAY", "HWY", "LANE", "LN", "LOOP", "LOOP", "PARKWAY", "PKWY", "PLACE", "PL", "PLAZA", "PLZ",
                "ROAD", "RD", "ROUTE", "RTE", "SQUARE", "SQ", "STREET", "ST", "STR", "ST", "TERRACE", "TER",
                "TRAIL", "TRL", "TURNPIKE", "TPKE", "WAY", "WAY",
                "NORTH", "N", "SOUTH", "S", "EAST", "E", "WEST", "W",
                "NORTHEAST", "NE", "NORTHWEST", "NW", "SOUTHEAST", "SE", "SOUTHWEST", "SW",
                "APARTMENT", "APT", "BUILDING", "BLDG", "FLOOR", "FL", "ROOM", "RM", "SUITE", "STE", "UNIT", "UNIT",
                "DEPARTMENT", "DEPT", "#", "#"};
        for (int i = 0; i < words.length; i += 2) {
            WORDS.put(words[i], words[i + 1]);
        }
    }

    @Override
    public void register() {
        route("GET", "/ShippingAPITest\\.dll", UspsRoutes::verify);
        route("GET", "/ShippingAPI\\.dll", UspsRoutes::verify);
    }

    // GET ?API=Verify&XML=<AddressValidateRequest USERID=".."><Address ID="0"><FirmName/><Address1>unit</Address1>
    // <Address2>street</Address2><City/><State/><Zip5/><Zip4/></Address></AddressValidateRequest>
    private static Object verify(Request request) {
        Document document;
        try {
            byte[] xml = String.valueOf(request.param("XML")).getBytes(StandardCharsets.UTF_8);
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return Reply.text(XML, error("80040B19", "XML Syntax Error: Please check the XML request to see if it can be parsed.", "USPSCOM::DoAuth"));
        }
        // The USERID attribute is never read, so any user ID or none is accepted, whereas USPS
        // rejects a request whose USERID is not authorized.
        if (!"Verify".equals(request.param("API")) || !"AddressValidateRequest".equals(document.getDocumentElement().getTagName())) {
            return Reply.text(XML, error("80040B1A", "API Authorization failure. User is not authorized to use API " + request.param("API") + ".", "USPSCOM::DoAuth"));
        }

        StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AddressValidateResponse>");
        for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "Address".equals(node.getNodeName())) {
                answer.append(verified((Element) node));
            }
        }
        return Reply.text(XML, answer.append("</AddressValidateResponse>").toString());
    }

    private static String verified(Element address) {
        String id = address.getAttribute("ID");
        String unit = words(field(address, "Address1"));
        String street = words(field(address, "Address2"));
        String city = field(address, "City").toUpperCase(Locale.US).replaceAll("[.,]", "").replaceAll("\\s+", " ");
        String state = field(address, "State").toUpperCase(Locale.US).replace(".", "").trim();
        String zip5 = field(address, "Zip5").replaceAll("\\s", "");

        String houseNumber = street.isEmpty() ? "" : street.split(" ")[0];
        String failure = null;
        if (!houseNumber.matches("\\d+[A-Z]?(-\\d+)?") && !street.matches("PO BOX \\d+")) {
            failure = "-2147219401|Address Not Found.  ";
        } else if (!zip5.isEmpty() && !zip5.matches("\\d{5}")) {
            failure = "-2147219399|Invalid Zip Code.  ";
        } else if (zip5.isEmpty() && city.isEmpty()) {
            failure = "-2147219400|Invalid City.  ";
        } else if (!state.isEmpty() && !STATES.containsKey(state) || state.isEmpty() && zip5.isEmpty()) {
            failure = "-2147219402|Invalid State Code.  ";
        } else if (zip5.isEmpty()) {
            // no ZIP Code to place it by, and no directory here to find one
            failure = "-2147219401|Address Not Found.  ";
        }
        if (failure != null) {
            String[] parts = failure.split("\\|");
            return "<Address ID=\"" + id + "\">" + errorElement(parts[0], parts[1], "clsAMS") + "</Address>";
        }

        StringBuilder answer = new StringBuilder("<Address ID=\"" + id + "\">");
        if (!unit.isEmpty()) {
            answer.append(element("Address1", unit.matches("\\d+[A-Z]?") ? "APT " + unit : unit));
        }
        answer.append(element("Address2", street));
        // City and state come back as sent, upper-cased and with a state name turned into its
        // code, whereas USPS returns the city and state its directory holds for the address.
        answer.append(element("City", city));
        answer.append(element("State", state.isEmpty() ? "" : STATES.get(state)));
        answer.append(element("Zip5", zip5));
        answer.append(element("Zip4", zip4(houseNumber)));
        return answer.append("</Address>").toString();
    }

    // The ZIP+4 add-on: a sector and segment for the block face of the house number (the 100-block, then the side)
    private static String zip4(String houseNumber) {
        // The add-on is computed from the house number alone rather than looked up in the USPS
        // directory: 1234 gives sector 12 and segment 34 / 10 * 2 + 0 + 1 = 7, so "1207".
        int number = Integer.parseInt(houseNumber.replaceAll("\\D.*", "").isEmpty() ? "0" : houseNumber.replaceAll("\\D.*", ""));
        int sector = (number / 100) % 100;
        int segment = (number % 100) / 10 * 2 + (number % 2) + 1;
        return String.format(Locale.US, "%02d%02d", sector, segment);
    }

    // Upper case, without punctuation, with the standard abbreviations ("North Main Street" -> "N MAIN ST")
    private static String words(String text) {
        String cleaned = text.toUpperCase(Locale.US).replaceAll("[.,]", " ").replace("#", " # ").trim();
        List<String> words = new ArrayList<>();
        for (String word : cleaned.split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(WORDS.getOrDefault(word, word));
            }
        }
        String joined = String.join(" ", words).replaceAll("^(P O|PO|POST OFFICE) BOX ", "PO BOX ");
        return joined.replaceAll("^# ", "APT ").replaceAll(" # ", " APT ");
    }

    private static String field(Element address, String name) {
        for (Node node = address.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent().trim();
            }
        }
        return "";
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    private static String errorElement(String number, String description, String source) {
        return "<Error><Number>" + number + "</Number><Source>" + source + "</Source><Description>" + description
                + "</Description><HelpFile/><HelpContext/></Error>";
    }

    private static String error(String number, String description, String source) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + errorElement(number, description, source);
    }
}
