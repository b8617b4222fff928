package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Address implements Serializable {

    private String mAddress;
    private String mAddress1;
    private String mAddress1Alternative;
    private String mAddress2;
    private String mCity;
    private String mStreet;
    private String mState;
    private String mZip;

    /**
     * Raised by any setter that stores a different non-null value; resetAddress clears it, while
     * loading from JSON or parsing a string leaves it alone.
     */
    private boolean mAddressChanged;
    /**
     * When true, getAddress, getAddress1 and getAddress2 return only what is stored, or "" if
     * nothing is, instead of building a value from other parts.
     */
    private boolean mDontImputeAddresses;

    public Address() {

        resetAddress();
    }

    public Address(JSONObject jsonObject) {

        // Runs first so that fields whose keys are missing from the JSON hold "" rather than null.
        resetAddress();

        saveAddressFromJSONObject(jsonObject);
    }

    public Address(Address address) {

        if (address != null) {
            this.mAddress = address.getAddress();
            this.mAddress1 = address.getAddress1();
            this.mAddress1Alternative = address.getAddress1Alternative();
            this.mAddress2 = address.getAddress2();
            this.mCity = address.getCity();
            this.mStreet = address.getStreet();
            this.mState = address.getState();
            this.mZip = address.getZip();
            this.mAddressChanged = address.isAddressChanged();
            this.mDontImputeAddresses = address.isDontImputeAddresses();
        } else {
            resetAddress();
        }
    }

    /**
     * A field is overwritten only when one of its keys is present, so other fields keep their
     * earlier values. For each pair of keys the plain name wins over its alternative. A null
     * object changes nothing.
     */
    public void saveAddressFromJSONObject(JSONObject jsonObject) {

        if (jsonObject != null) {
            if (jsonObject.has("address")) {
                mAddress = WebService.optString(jsonObject, "address");
            }

            if (jsonObject.has("address1")) {
                mAddress1 = WebService.optString(jsonObject, "address1");
            } else if (jsonObject.has("user_address1")) {
                mAddress1 = WebService.optString(jsonObject, "user_address1");
            }

            if (jsonObject.has("address2")) {
                mAddress2 = WebService.optString(jsonObject, "address2");
            } else if (jsonObject.has("user_address2")) {
                mAddress2 = WebService.optString(jsonObject, "user_address2");
            }

            if (jsonObject.has("city")) {
                mCity = WebService.optString(jsonObject, "city");
            } else if (jsonObject.has("user_city")) {
                mCity = WebService.optString(jsonObject, "user_city");
            }

            String stateVal = null;
            if (jsonObject.has("state")) {
                stateVal = WebService.optString(jsonObject, "state");
            } else if (jsonObject.has("user_state")) {
                stateVal = WebService.optString(jsonObject, "user_state");
            }
            // The state is kept only when validState accepts it; otherwise the earlier state
            // stays.
            if (stateVal != null && States.get().validState(stateVal)) {
                mState = stateVal;
            }

            if (jsonObject.has("street")) {
                mStreet = WebService.optString(jsonObject, "street");
            } else if (jsonObject.has("street1")) {
                mStreet = WebService.optString(jsonObject, "street1");
            }

            // Zip keys are tried in order: "zip", then "user_zipcode", then "postalCode".
            if (jsonObject.has("zip")) {
                mZip = WebService.optString(jsonObject, "zip");
            } else if (jsonObject.has("user_zipcode")) {
                mZip = WebService.optString(jsonObject, "user_zipcode");
            } else if (jsonObject.has("postalCode")) {
                mZip = WebService.optString(jsonObject, "postalCode");
            }
        }
    }

    /**
     * Parses from the end of the string. For "12 Oak Rd, Springfield, IL 62701" the trimmed parts
     * are ["12 Oak Rd", "Springfield", "IL 62701"]. The last part splits into ["IL", "62701"],
     * which gives zip "62701", state "IL", city "Springfield" and street "12 Oak Rd". Fields are
     * written directly, so mAddressChanged does not change.
     */
    public void saveAddressFromAddressString(String address) {

        if (address != null) {
            this.mAddress = address;

            List<String> commaList = Arrays.asList(address.split(","));

            // Needed because String.split drops trailing empty strings, so an input like ","
            // yields an empty array and list.get would fail.
            if (commaList.size() > 0) {
                List<String> list = new ArrayList<>();
                for (String comma : commaList) {
                    list.add(comma.trim());
                }

                List<String> wordList = Arrays.asList(list.get(list.size() - 1).split(" "));

                // Must contain zip at end
                if (wordList.size() > 0) {
                    String zip = wordList.get(wordList.size() - 1);
                    // The whole last word must be digits, so "62701-1234" sets nothing beyond
                    // mAddress.
                    if (zip.matches("[0-9]+")) {
                        mZip = zip;

                        // Must be state and city
                        if (wordList.size() == 2) {
                            mState = wordList.get(0);

                            if (list.size() > 1) {
                                mCity = list.get(list.size() - 2);

                                if (list.size() > 2) {
                                    mStreet = list.get(list.size() - 3);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An exact, case-sensitive match on the derived getter values and both flags;
     * mAddress1Alternative is not compared.
     */
    public boolean isEqualToAddress(Address address) {

        return address != null
                && getAddress().equals(address.getAddress())
                && getAddress1().equals(address.getAddress1())
                && getAddress2().equals(address.getAddress2())
                && getCity().equals(address.getCity())
                && getStreet().equals(address.getStreet())
                && getState().equals(address.getState())
                && getZip().equals(address.getZip())
                && mAddressChanged == address.isAddressChanged()
                && mDontImputeAddresses == address.isDontImputeAddresses();
    }

    public boolean sameAddress(Address address) {

        return address != null
                && getZip() != null && address.getZip() != null && getZip().equalsIgnoreCase(address.getZip())
                && getState() != null && address.getState() != null && getState().equalsIgnoreCase(address.getState())
                && getCity() != null && address.getCity() != null && getCity().equalsIgnoreCase(address.getCity())
                && (
                        (getAddress1() != null && address.getAddress1() != null && getAddress1().equalsIgnoreCase(address.getAddress1()))
                                || (getAddress1() != null && address.getAddress1Alternative() != null && getAddress1().equalsIgnoreCase(address.getAddress1Alternative()))
                                || (getAddress1Alternative() != null && address.getAddress1() != null && getAddress1Alternative().equalsIgnoreCase(address.getAddress1())));
    }

    public boolean sameMailingAddress(Address address) {

        return address != null
                && getAddress1().equalsIgnoreCase(address.getAddress1())
                && getAddress2().equalsIgnoreCase(address.getAddress2())
                && getCity().equalsIgnoreCase(address.getCity())
                && getState().equalsIgnoreCase(address.getState())
                && getZip().equalsIgnoreCase(address.getZip());
    }

    /**
     * Checks the stored fields directly, with no imputation.
     */
    public boolean hasStreetCityStateZip() {

        return mStreet != null && mStreet.length() > 0
                && mCity != null && mCity.length() > 0
                && mState != null && mState.length() > 0
                && mZip != null && mZip.length() > 0;
    }

    /**
     * Joins the non-empty parts. City "Springfield", state "IL", zip "62701" gives "Springfield,
     * IL 62701"; with no state it gives "Springfield 62701".
     */
    public String cityStateZip() {

        StringBuilder cityStateZip = new StringBuilder();

        if (mCity != null && mCity.length() > 0) {
            cityStateZip.append(mCity);
        }

        if (mState != null && mState.length() > 0) {
            if (cityStateZip.length() > 0) {
                cityStateZip.append(", ");
            }
            cityStateZip.append(mState);
        }

        if (mZip != null && mZip.length() > 0) {
            if (cityStateZip.length() > 0) {
                cityStateZip.append(" ");
            }
            cityStateZip.append(mZip);
        }

        return cityStateZip.toString();
    }

    /**
     * Does not touch mDontImputeAddresses.
     */
    private void resetAddress() {

        mAddress = "";

        mAddress1 = "";
        mAddress1Alternative = "";
        mAddress2 = "";
        mCity = "";
        mStreet = "";
        mState = "";
        mZip = "";
        mAddressChanged = false;
    }

    public String getAddress() {

        if (mAddress != null && mAddress.length() > 0) {
            return mAddress;
        } else if (!mDontImputeAddresses && (mAddress == null || mAddress.length() == 0)) {
            StringBuilder address = new StringBuilder();

            if (getAddress1() != null && getAddress1().length() > 0) {
                address.append(getAddress1());
            }

            if (getAddress2() != null && getAddress2().length() > 0) {
                if (address.length() > 0) {
                    address.append(", ");
                }
                address.append(getAddress2());
            }

            if (address.length() > 0) {
                return address.toString();
            }
        }

        return "";
    }

    public String getAddress1() {

        if (mAddress1 != null && mAddress1.length() > 0) {
            return mAddress1;
        } else if (!mDontImputeAddresses && (mAddress1 == null || mAddress1.length() == 0)) {

            // Try using other backup custom fields
            if (mStreet != null && mStreet.length() > 0) {
                return mStreet;
            }
        }

        return "";
    }

    public String getAddress1Alternative() {

        return mAddress1Alternative;
    }

    public String getAddress2() {

        if (mAddress2 != null && mAddress2.length() > 0) {
            return mAddress2;
        } else if (!mDontImputeAddresses && (mAddress2 == null || mAddress2.length() == 0)) {

            String cityStateZip = cityStateZip();

            // Try using other backup custom fields
            if (cityStateZip != null && cityStateZip.length() > 0) {
                return cityStateZip;
            }
        }

        return "";
    }

    public String getCity() {

        return mCity;
    }

    public String getStreet() {

        return mStreet;
    }

    public String getState() {

        return mState;
    }

    public String getZip() {

        return mZip;
    }

    public boolean isAddressChanged() {

        return mAddressChanged;
    }

    public boolean isDontImputeAddresses() {

        return mDontImputeAddresses;
    }

    /**
     * Like every setter below, ignores null and unchanged values, so the changed flag is raised
     * only by a real change.
     */
    public void setAddress(String address) {

        if (address != null && !address.equals(mAddress)) {
            mAddress = address;
            mAddressChanged = true;
        }
    }

    public void setAddress1(String address1) {

        if (address1 != null && !address1.equals(mAddress1)) {
            mAddress1 = address1;
            mAddressChanged = true;
        }
    }

    public void setAddress1Alternative(String address1Alternative) {

        if (address1Alternative != null && !address1Alternative.equals(mAddress1Alternative)) {
            mAddress1Alternative = address1Alternative;
            mAddressChanged = true;
        }
    }

    public void setAddress2(String address2) {

        if (address2 != null && !address2.equals(mAddress2)) {
            mAddress2 = address2;
            mAddressChanged = true;
        }
    }

    public void setCity(String city) {

        if (city != null && !city.equals(mCity)) {
            mCity = city;
            mAddressChanged = true;
        }
    }

    public void setStreet(String street) {

        if (street != null && !street.equals(mStreet)) {
            mStreet = street;
            mAddressChanged = true;
        }
    }

    public void setState(String state) {

        if (state != null && !state.equals(mState)) {
            mState = state;
            mAddressChanged = true;
        }
    }

    public void setZip(String zip) {

        if (zip != null && !zip.equals(mZip)) {
            mZip = zip;
            mAddressChanged = true;
        }
    }

    /**
     * Lets a caller clear or set the flag directly, independent of any field change.
     */
    public void setAddressChanged(boolean addressChanged) {

        mAddressChanged = addressChanged;
    }

    /**
     * Takes effect on the next getter call; stored fields are untouched.
     */
    public void setDontImputeAddresses(boolean dontImputeAddresses) {

        mDontImputeAddresses = dontImputeAddresses;
    }

}
