/*
 * Checks a postal address against the USPS Verify web API in the background and reports the result
 * through EventBus. verifyAddress builds an XML AddressValidateRequest, URL-encodes it into a GET
 * query and starts the DownloadData AsyncTask. That task downloads the raw XML, parses it with
 * ParseAddresses in onPostExecute and keeps the first complete address as the suggestion. The
 * outcome is posted as a done or failed message, and listeners then read the getters.
 * mVerifyingAddress acts as a busy flag, so each instance runs only one check at a time.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class USPS {

    /**
     * Posted when the request could not be started or downloaded; it carries no data, so listeners
     * read getErrorCheckingAddress.
     */
    public static class USPSAddressCheckFailedMessage {

    }

    /**
     * Posted after a response was received and parsed; getSuggestedAddress stays null if no
     * complete address came back.
     */
    public static class USPSAddressCheckDoneMessage {

    }

    /**
     * Set in verifyAddress and cleared only by checkedAddress or failedToCheckAddress, so a call
     * made while it is true is silently ignored.
     */
    private boolean mVerifyingAddress;
    private Exception mErrorCheckingAddress;
    private Address mSuggestedAddress;
    /**
     * Lets failedToCheckAddress build a WebService for its error log; it holds the context from
     * the most recent verifyAddress call.
     */
    private Context mContext;

    public void verifyAddress(Context context, Address address) {
        // If not already verifying an address then verify the
        // address using the USPS web service.
        if (!mVerifyingAddress) {
            mContext = context;
            mVerifyingAddress = true;
            // Cleared before the request so a listener never sees the suggestion from an earlier
            // check.
            mSuggestedAddress = null;

            // This is the url that will be requested
            String urlString = "";

            // Use the street field if it is set, otherwise address1.
            String street = address.getAddress1();
            // Example: street "12 Oak St" with address1 "12 Oak Street" sends "12 Oak St"; a null
            // or empty street falls back to address1.
            if (address.getStreet() != null && address.getStreet().length() > 0)
                street = address.getStreet();

            // set up request
            String request = "";
            request += "<AddressValidateRequest USERID=\"YOUR_USPS_USER_ID\">";
            request += "<Address ID=\"0\">";
            request += "<FirmName />";
            // The element names are crossed: Address1 carries address2 and Address2 carries the
            // street line, and ParseAddresses maps them back the same way.
            request += "<Address1>" + escapeXml(address.getAddress2()) + "</Address1>";
            request += "<Address2>" + escapeXml(street) + "</Address2>";
            request += "<City>" + escapeXml(address.getCity()) + "</City>";
            request += "<State>" + escapeXml(address.getState()) + "</State>";
            request += "<Zip5>" + escapeXml(address.getZip()) + "</Zip5>";
            request += "<Zip4 />";
            request += "</Address>";
            request += "</AddressValidateRequest>";

            // The whole XML document travels in the XML query parameter, so it is XML-escaped
            // first and then URL-encoded.
            urlString = "https://secure.shippingapis.com/ShippingAPITest.dll?API=Verify&XML=" + WebService.URLEncode(request);

            try {
                // make the request
                new DownloadData().execute(urlString);
            } catch (Exception e) {
                // Covers failures in starting the task; download errors are caught inside
                // downloadXML instead.
                failedToCheckAddress(e);
            }
        }
    }

    // Escapes a value for use as XML element text; null is written as "null".
    private static String escapeXml(String value) {
        // htmlEncode escapes characters such as <, > and &, so "A&B" becomes "A&amp;B" and cannot
        // break the request markup.
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    private class DownloadData extends AsyncTask<String, Void, String> {
        private static final String TAG = "USPS_DownloadData";
        /**
         * Written on the worker thread in downloadXML and read in onPostExecute on the UI thread;
         * AsyncTask orders these steps, so the read sees the write.
         */
        private Exception mErrorDownloading;

        @Override
        protected String doInBackground(String... strings) {
            mErrorDownloading = null;
            return downloadXML(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // check for an error, failures were already reported in downloadXML
            if (mErrorDownloading == null) {
                // parse the address response
                ParseAddresses parseAddresses = new ParseAddresses();
                // Addresses completed before any parse error stay in the list, so a partly read
                // response can still yield a suggestion.
                parseAddresses.parse(s);

                // use the first complete address as the suggestion
                List<Address> addresses = parseAddresses.getAddresses();
                if (addresses != null && addresses.size() > 0) {
                    Address a = addresses.get(0);
                    // A suggestion needs a non-empty address1, city, state and zip, while address2
                    // may be empty; otherwise mSuggestedAddress stays null.
                    if (a.getAddress1() != null && a.getAddress1().length() > 0 && a.getCity() != null && a.getCity().length() > 0 &&
                            a.getState() != null && a.getState().length() > 0 && a.getZip() != null && a.getZip().length() > 0) {
                        mSuggestedAddress = a;
                        mSuggestedAddress.setDontImputeAddresses(true);
                    }
                }

                // Reached even when no suggestion was accepted, so the done message means the
                // service answered, not that the address is valid.
                checkedAddress();
            }
        }

        // retrieves xml data from a given url
        private String downloadXML(String address) {
            StringBuilder response = new StringBuilder();
            try {
                // attempt to connect and download data
                URL url = new URL(address);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                // save resulting stream as string
                char[] buff = new char[500];
                int bytesRead;
                // read returns -1 at end of stream; each chunk is up to 500 chars, and zero-length
                // reads append nothing.
                while ((bytesRead = in.read(buff)) >= 0) {
                    if (bytesRead > 0)
                        response.append(String.copyValueOf(buff, 0, bytesRead));
                }
                in.close();
            } catch (Exception e) {
                // A non-null value makes onPostExecute skip parsing and the done message, because
                // failure has already been reported here.
                mErrorDownloading = e;

                // failed to send address to web service
                failedToCheckAddress(e);
                return null;
            }
            return response.toString();
        }
    }

    private void checkedAddress() {
        mVerifyingAddress = false;
        mErrorCheckingAddress = null;
        EventBus.getDefault().post(new USPSAddressCheckDoneMessage());
    }

    /**
     * When called from downloadXML this runs on the worker thread, so the failed message is posted
     * from that thread.
     */
    private void failedToCheckAddress(Exception e) {
        mVerifyingAddress = false;
        mErrorCheckingAddress = e;

        // Log this to the server so we know it happened
        if (mContext != null) {
            WebService w = new WebService(mContext);
            // Both callbacks are empty, so the outcome of the log call never changes the failure
            // event.
            w.setDownloadListener(new WebService.DownloadListener() {
                public void onDownloadFailed(Exception e) {
                    // do nothing
                }

                public void onDownloadComplete(String results) {
                    // do nothing
                }
            });
            Map<String,String> params = new HashMap<String,String>();

            // Build the message
            String m = "There was an error validating a member's address via the USPS portal on the Android app, the response from the server was: ";
            // Example: an exception whose message is "timeout" ends the log text with "timeout"; a
            // null exception ends it with "No response".
            if (e != null)
                m += e.getMessage();
            else
                m += "No response";
            params.put("message", m);
            params.put("source", "USPS Address Validation");
            params.put("level", "error");
            w.callQummuteWebservice("/member/v2/log", "POST", null, params, false, null);
        }

        // Posted whether or not the log call was made, since mContext may be null.
        EventBus.getDefault().post(new USPSAddressCheckFailedMessage());
    }

    /**
     * Each Address element in the response becomes one Address object; repeated parse calls append
     * to the same list.
     */
    public class ParseAddresses {

        private ArrayList<Address> addresses;
        ParseAddresses() {
            addresses = new ArrayList<Address>();
        }
        ArrayList<Address> getAddresses() {
            return addresses;
        }

        public boolean parse(String xmlString) {
            boolean success = true;
            try {
                // parse values from XML response
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlString));
                int event = xpp.getEventType();
                // Field end tags only count while inside an Address element; elements outside one
                // are ignored.
                boolean inAddress = false;
                Address a = null;
                // Replaced on every TEXT event, including whitespace between tags; an end tag
                // stores whatever text came last.
                String curText = "";

                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName returns null for TEXT events, and equalsIgnoreCase with a null
                    // argument returns false, so no branch matches them.
                    String tag = xpp.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("Address".equalsIgnoreCase(tag)) {
                                // new address
                                inAddress = true;
                                a = new Address();
                                a.setDontImputeAddresses(true);

                            }
                            break;
                        case XmlPullParser.TEXT:
                            curText = xpp.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (inAddress) {
                                if ("Address".equalsIgnoreCase(tag)) {
                                    addresses.add(a);
                                    inAddress = false;
                                } else if ("Address1".equalsIgnoreCase(tag)) {
                                    // The service's Address1 is the secondary line, and its
                                    // Address2 is stored as both address1 and street.
                                    a.setAddress2(curText);
                                } else if ("Address2".equalsIgnoreCase(tag)) {
                                    a.setAddress1(curText);
                                    a.setStreet(curText);
                                } else if ("City".equalsIgnoreCase(tag)) {
                                    a.setCity(curText);
                                } else if ("State".equalsIgnoreCase(tag)) {
                                    a.setState(curText);
                                } else if ("Zip5".equalsIgnoreCase(tag)) {
                                    a.setZip(curText);
                                }
                            }

                            break;
                        default:
                            break;
                    }
                    event = xpp.next();
                }

            } catch (Exception e) {
                // Any exception ends parsing; addresses added before it stay in the list.
                e.printStackTrace();
                success = false;
            }

            return success;
        }
    }

    /**
     * Null until a check finishes with a complete first address, and cleared at the start of each
     * new check.
     */
    public Address getSuggestedAddress() {
        return mSuggestedAddress;
    }

    /**
     * Set by a failure and cleared by a successful check.
     */
    public Exception getErrorCheckingAddress() {
        return mErrorCheckingAddress;
    }

    public boolean isVerifyingAddress() {
        return mVerifyingAddress;
    }
}
