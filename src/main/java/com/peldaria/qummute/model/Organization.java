/*
 * Holds one organization's details and fills them from JSON through
 * saveOrganizationFromJSONObject, either at construction or when the download started by
 * fetchDetails completes. fetchDetails reports its result by posting GotOrgDetailsMessage or
 * FailedToGetOrgDetailsMessage on the default EventBus, and keeps any exception in mError. Parsing
 * merges into the current state: a scalar whose keys are absent keeps its value, and each list is
 * cleared and refilled only when its array key is present. The copy constructor builds new list
 * containers but shares their elements and the selected subgroup and affiliation objects.
 * validOrganizationName is a standalone check that uses no instance state.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Organization implements Serializable {
    /**
     * Set only by fetchDetails: reset to null when a fetch with a positive id starts, set to the
     * parse or download exception on failure, and set to a message-less Exception when the id is
     * not positive.
     */
    private Exception              mError;

    private int                    mOrganizationId;
    private String                 mName;
    private String                 mWebsite;
    /**
     * Parsed from the top-level JSON object only while still null, so later parses never replace
     * an existing selection.
     */
    private Location               mSelectedLocation;
    private List<Location>         mLocations; // Holds all the locations for this organization
    private List<String>           mPostfixes;
    private String                 mSubgroupDescriptor;
    private String                 mSubgroupsDescriptor;
    private List<OrganizationSubgroup> mSubgroups; // Holds all the Subgroups for this organization
    /**
     * Overwritten on every parse: it becomes false whenever "locations_locked" is absent, even if
     * it was true before.
     */
    private boolean                mLocationsLocked;
    private List<OrganizationAffiliation> mAffiliations; // Holds all the Affiliations for this organization
    private List<EmailVerify>      mEmailVerifications; // Holds all the Email Verifications for this organization

    /**
     * Created lazily from the flat keys "subgroupId", "subgroupName" and "orgSubgroupName", not
     * from the "subgroups" list.
     */
    private OrganizationSubgroup   mSelectedSubgroup;
    /**
     * Created lazily from "orgAffiliationName", "affiliationName" and "affiliationId";
     * "affiliationName" is applied later, so it wins when both name keys are present.
     */
    private OrganizationAffiliation mSelectedAffiliation;

    // Nested Constructors
    public Organization() {
    }

    /**
     * A null object leaves every field at its default: id 0 and null references.
     */
    public Organization(JSONObject organizations) {
        saveOrganizationFromJSONObject(organizations);
    }

    /**
     * A null source gives the same empty state as the no-argument constructor.
     */
    public Organization(Organization copyCat) {
        if (copyCat != null) {
            mOrganizationId = copyCat.getOrganizationId();
            mName = copyCat.getName();
            mWebsite = copyCat.getWebsite();
            // A new Location is built from the source's selection rather than sharing the same
            // instance.
            mSelectedLocation = new Location(copyCat.getSelectedLocation());
            // A null or empty source list becomes null, not an empty list, so callers must
            // null-check. Non-empty lists are new ArrayLists that hold the same element objects as
            // the source.
            mLocations = (copyCat.getLocations() != null && copyCat.getLocations().size() > 0) ? new ArrayList<>(copyCat.getLocations()) : null;
            mPostfixes = (copyCat.getPostfixes() != null && copyCat.getPostfixes().size() > 0) ? new ArrayList<>(copyCat.getPostfixes()) : null;
            mSubgroupDescriptor = copyCat.getSubgroupDescriptor();
            mSubgroupsDescriptor = copyCat.getSubgroupsDescriptor();
            mSubgroups = (copyCat.getSubgroups() != null && copyCat.getSubgroups().size() > 0) ? new ArrayList<>(copyCat.getSubgroups()) : null;
            // getLocationsLocked returns a Boolean, which is unboxed here.
            mLocationsLocked = copyCat.getLocationsLocked();
            mAffiliations = (copyCat.getAffiliations() != null && copyCat.getAffiliations().size() > 0) ? new ArrayList<>(copyCat.getAffiliations()) : null;
            mEmailVerifications = (copyCat.getEmailVerifications() != null && copyCat.getEmailVerifications().size() > 0) ? new ArrayList<>(copyCat.getEmailVerifications()) : null;

            // These are shared references, so renaming the copy's selected subgroup or affiliation
            // also changes the source's.
            mSelectedSubgroup = copyCat.getSelectedSubgroup();
            mSelectedAffiliation = copyCat.getSelectedAffiliation();
        }
    }

    // Methods
    public void saveOrganizationFromJSONObject(JSONObject data) {
        // A null object is ignored. Otherwise each field changes only when its key is present,
        // except mLocationsLocked and the normalized website.
        if (data != null) {
            // The id, name and url may come under either of two key names
            if (data.has("orgId")) {
                // The "orgId" key takes precedence: {"orgId":5,"id":9} gives 5. A non-numeric
                // value gives 0.
                mOrganizationId = data.optInt("orgId", 0);
            } else if (data.has("id")) {
                mOrganizationId = data.optInt("id", 0);
            }

            if (data.has("orgName")) {
                mName = WebService.optString(data, "orgName");
            } else if (data.has("name")) {
                mName = WebService.optString(data, "name");
            }

            // The keys are tried in the order "orgUrl", "website", "url", and only the first one
            // present is read.
            if (data.has("orgUrl")) {
                mWebsite = WebService.optString(data, "orgUrl");
            } else if (data.has("website")) {
                mWebsite = WebService.optString(data, "website");
            } else if (data.has("url")) {
                mWebsite = WebService.optString(data, "url");
            }

            if (mWebsite != null) {
                // This runs on whatever website is held, including one kept from an earlier parse,
                // so a stored value is normalized again on each call.
                mWebsite = FormCheck.checkUrlStringForHTTP(mWebsite);
            }

            // Parse out the user's preferred working address
            if (mSelectedLocation == null) {
                // The Location is built from the top-level object itself, which carries the user's
                // working-address fields.
                mSelectedLocation = new Location(data);
            }

            // Parse out all the locations for the organization
            JSONArray locations = data.optJSONArray("locations");
            // An absent or non-array "locations" key leaves the list untouched. An empty array
            // leaves an empty list, not null.
            if (locations != null) {
                // Start by preparing our buffer for the Location object's we will create
                if (mLocations == null) {
                    mLocations = new ArrayList<>();
                } else {
                    mLocations.clear();
                }

                // Now we are ready to loop through all the location JSONObject's and create our Location objects
                for (int i = 0; i < locations.length(); i++) {
                    // optJSONObject returns null for an element that is not an object, and that
                    // null is passed to Location as is.
                    Location location = new Location(locations.optJSONObject(i));

                    mLocations.add(location);
                }

                // The list is sorted after filling, so its order does not follow the JSON array.
                Collections.sort(mLocations, Comparators.LocationAddressComparator);
            }

            // Parse out all the postfixes for the organization
            JSONArray postfixes = data.optJSONArray("postfixes");
            if (postfixes != null) {
                if (mPostfixes == null) {
                    mPostfixes = new ArrayList<>();
                } else {
                    mPostfixes.clear();
                }

                // Now we are ready to loop through all the postfix strings and collect them
                for (int i = 0; i < postfixes.length(); i++) {
                    // Postfixes keep the JSON array order; unlike the other lists, they are not
                    // sorted.
                    mPostfixes.add(postfixes.optString(i));
                }
            }

            // Parse out the subgroup descriptor (singular & plural)
            JSONObject subgroupDescriptor = data.optJSONObject("subgroup_descriptor");
            // The plural descriptor comes only from this nested object.
            if (subgroupDescriptor != null) {
                if (subgroupDescriptor.has("singular")) {
                    mSubgroupDescriptor = WebService.optString(subgroupDescriptor, "singular");
                }

                if (subgroupDescriptor.has("plural")) {
                    mSubgroupsDescriptor = WebService.optString(subgroupDescriptor, "plural");
                }
            }

            if (data.has("orgSubgroupDescriptor")) {
                // This flat key is read after the nested "singular" key, so it overrides it when
                // both are present.
                mSubgroupDescriptor = WebService.optString(data, "orgSubgroupDescriptor");
            }


            // Parse out all the subgroups for the organization
            JSONArray subgroups = data.optJSONArray("subgroups");
            // This fills the full subgroup list, which is separate from the selected subgroup set
            // from the flat keys below.
            if (subgroups != null) {
                // Start by preparing our buffer for the OrganizationSubgroup objects we will create
                if (mSubgroups == null) {
                    mSubgroups = new ArrayList<>();
                } else {
                    mSubgroups.clear();
                }
                // Now we are ready to loop through all the subgroup objects and create our OrganizationSubgroup objects
                for (int i = 0; i < subgroups.length(); i++) {
                    OrganizationSubgroup orgSubgroup = new OrganizationSubgroup(subgroups.optJSONObject(i));
                    mSubgroups.add(orgSubgroup);
                }

                Collections.sort(mSubgroups, Comparators.OrganizationSubgroupComparator);
            }

            if (data.has("subgroupId")) {
                if (mSelectedSubgroup == null) {
                    mSelectedSubgroup = new OrganizationSubgroup();
                }
                // A non-numeric value sets the id to 0.
                mSelectedSubgroup.setSubgroupId(data.optInt("subgroupId",0));
            }

            if (data.has("subgroupName")) {
                if (mSelectedSubgroup == null) {
                    mSelectedSubgroup = new OrganizationSubgroup();
                }
                // This name may still be replaced below: with "subgroupName":"A" and
                // "orgSubgroupName":"B", the selected subgroup ends up named "B".
                mSelectedSubgroup.setName(WebService.optString(data,"subgroupName"));
            }

            // Parse out all the email verifications for the organization.
            JSONArray emailVerifyRecords = data.optJSONArray("email_verify");
            // Unlike locations, subgroups and affiliations, these records keep their JSON order.
            if (emailVerifyRecords != null) {
                // Start by preparing our buffer for the EmailVerify objects we will create
                if (mEmailVerifications == null) {
                    mEmailVerifications = new ArrayList<>();
                } else {
                    mEmailVerifications.clear();
                }
                // Now we are ready to loop through all the email verify objects and create our EmailVerify objects
                for (int i = 0; i < emailVerifyRecords.length(); i++) {
                    EmailVerify emailVerify = new EmailVerify(emailVerifyRecords.optJSONObject(i));

                    mEmailVerifications.add(emailVerify);
                }
            }

            // Retrieve "locations_locked"
            mLocationsLocked = data.optBoolean("locations_locked", false);

            // Retrieve Subgroup Name
            if (data.has("orgSubgroupName")) {
                if (mSelectedSubgroup == null) {
                    mSelectedSubgroup = new OrganizationSubgroup();
                }
                mSelectedSubgroup.setName(WebService.optString(data, "orgSubgroupName"));
            }

            // Retrieve Affiliation Name
            if (data.has("orgAffiliationName")) {
                if (mSelectedAffiliation == null) {
                    mSelectedAffiliation = new OrganizationAffiliation();
                }
                mSelectedAffiliation.setName(WebService.optString(data, "orgAffiliationName"));
            }

            // Retrieve Affiliation Name
            if (data.has("affiliationName")) {
                if (mSelectedAffiliation == null) {
                    mSelectedAffiliation = new OrganizationAffiliation();
                }
                mSelectedAffiliation.setName(WebService.optString(data, "affiliationName"));
            }

            // Retrieve Affiliation Id
            if (data.has("affiliationId")) {
                if (mSelectedAffiliation == null) {
                    mSelectedAffiliation = new OrganizationAffiliation();
                }
                // optInt without a fallback gives 0 for a missing or non-numeric value.
                mSelectedAffiliation.setAffiliationId(data.optInt("affiliationId"));
            }

            // Parse out all the affiliations for the organization.
            JSONArray affiliations = data.optJSONArray("affiliations");
            if (affiliations != null) {
                // Start by preparing our buffer for the OrganizationAffiliation objects we will create
                if (mAffiliations == null) {
                    mAffiliations = new ArrayList<>();
                } else {
                    mAffiliations.clear();
                }
                // Now we are ready to loop through all the affiliation objects and create our OrganizationAffiliation objects
                for (int i = 0; i < affiliations.length(); i++) {
                    OrganizationAffiliation orgAffiliation = new OrganizationAffiliation(affiliations.optJSONObject(i));

                    mAffiliations.add(orgAffiliation);
                }
                // Sorted after filling, as the locations and subgroups are.
                Collections.sort(mAffiliations, Comparators.OrganizationAffiliationComparator);
            }
        }
    }

    public void fetchDetails(Context referenceContext) {
        // Without a positive id no request is made, and failure is posted at once on the calling
        // thread.
        if (getOrganizationId() > 0) {
            mError = null;

            // Starting up our WebService object
            WebService webService = new WebService(referenceContext.getApplicationContext());
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String data) {
                    try {
                        JSONObject detailsJSONObject = new JSONObject(data);

                        // The details sit under "data". If that object is missing, this becomes
                        // null, saveOrganizationFromJSONObject ignores it, and success is still
                        // posted with nothing changed.
                        detailsJSONObject = detailsJSONObject.optJSONObject("data");

                        // Save out all the organization details
                        saveOrganizationFromJSONObject(detailsJSONObject);

                        // Let the caller know we got the organization details
                        EventBus.getDefault().post(new GotOrgDetailsMessage());
                    } catch (Exception ex) {
                        // Malformed JSON and any exception thrown while saving end up here as a
                        // failure.
                        mError = ex;

                        EventBus.getDefault().post(new FailedToGetOrgDetailsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    mError = e;

                    EventBus.getDefault().post(new FailedToGetOrgDetailsMessage());
                }
            });

            Map<String, String> requestParameters = null;
            // A region parameter is sent only for a branded build with a positive region id;
            // otherwise the parameters stay null. For example, region 7 sends region=7.
            if(Branding.get(referenceContext).isBranded() == true && Branding.get(referenceContext).getOperatingRegionId() > 0) {
                requestParameters = new HashMap<>();
                requestParameters.put("region", String.valueOf(Branding.get(referenceContext).getOperatingRegionId()));
            }

            // Make the call to the web service to load the organization's location & subgroup details
            webService.callQummuteWebservice("/public/organizations/" + getOrganizationId(), "GET", requestParameters, null, false, null);
        } else {
            // A message-less exception marks the invalid-id failure in mError.
            mError = new Exception();

            EventBus.getDefault().post(new FailedToGetOrgDetailsMessage());
        }
    }

    // Getters & Setters
    public int getOrganizationId() {
        return mOrganizationId;
    }

    public void setOrganizationId(int organizationId) {
        mOrganizationId = organizationId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public Location getSelectedLocation() {
        return mSelectedLocation;
    }

    public void setSelectedLocation(Location selectedLocation) {
        mSelectedLocation = selectedLocation;
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    public void setLocations(List<Location> newLocationList) {
        mLocations = newLocationList;
    }

    public List<String> getPostfixes() {
        return mPostfixes;
    }

    public void setPostfixes(List<String> mPostfixes) {
        this.mPostfixes = mPostfixes;
    }

    public String getSubgroupDescriptor() {
        return mSubgroupDescriptor;
    }

    public void setSubgroupDescriptor(String mSubgroupDescriptor) {
        this.mSubgroupDescriptor = mSubgroupDescriptor;
    }

    public String getSubgroupsDescriptor() {
        return mSubgroupsDescriptor;
    }

    public void setSubgroupsDescriptor(String mSubgroupsDescriptor) {
        this.mSubgroupsDescriptor = mSubgroupsDescriptor;
    }

    public List<OrganizationSubgroup> getSubgroups() {
        return mSubgroups;
    }

    public void setSubgroups(List<OrganizationSubgroup> subgroups) {
        mSubgroups = subgroups;
    }

    /**
     * The primitive field is boxed, so this never returns null.
     */
    public Boolean getLocationsLocked() {
        return mLocationsLocked;
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException.
     */
    public void setLocationsLocked(Boolean mLocationsLocked) {
        this.mLocationsLocked = mLocationsLocked;
    }

    public List<OrganizationAffiliation> getAffiliations() {
        return mAffiliations;
    }

    public void setSelectedAffiliation(OrganizationAffiliation selectedAffiliation) {
        mSelectedAffiliation = selectedAffiliation;
    }

    public void setAffiliations(List<OrganizationAffiliation> mAffiliations) {
        this.mAffiliations = mAffiliations;
    }

    public List<EmailVerify> getEmailVerifications() {
        return mEmailVerifications;
    }

    public void setEmailVerifications(List<EmailVerify> mEmailVerifications) {
        this.mEmailVerifications = mEmailVerifications;
    }

    public OrganizationSubgroup getSelectedSubgroup() {
        return mSelectedSubgroup;
    }

    public void setSelectedSubgroup(OrganizationSubgroup mSelectedSubgroup) {
        this.mSelectedSubgroup = mSelectedSubgroup;
    }
    public OrganizationAffiliation getSelectedAffiliation() {
        return mSelectedAffiliation;
    }

    // EventBus messages
    public static class GotOrgDetailsMessage {
    }

    /**
     * Neither message carries any fields; on failure the exception is kept in mError of the
     * Organization that posted it.
     */
    public static class FailedToGetOrgDetailsMessage {
    }

    /**
     * Returns false for null, for an empty string, or for an exact case-insensitive match with a
     * placeholder word. For example, "Work" fails but "Work Inc" passes. Input is not trimmed, so
     * " home" passes.
     */
    public static boolean validOrganizationName(String organization) {
        if (organization == null || organization.length() == 0) {
            return false;
        }

        // Reject generic placeholder words that are not real organization names
        if (organization.equalsIgnoreCase("home") ||
                organization.equalsIgnoreCase("work") ||
                organization.equalsIgnoreCase("school") ||
                organization.equalsIgnoreCase("company") ||
                organization.equalsIgnoreCase("organization") ||
                organization.equalsIgnoreCase("none") ||
                organization.equalsIgnoreCase("no organization") ||
                organization.equalsIgnoreCase("no org") ||
                organization.equalsIgnoreCase("unemployed") ||
                organization.equalsIgnoreCase("retired") ||
                organization.equalsIgnoreCase("no name")) {
            return false;
        }

        return true;
    }
}
