/*
 * Holds a member's profile, merges it from a server JSON object, and turns its commute times back
 * into web service form parameters. Parsing is a partial update: most text and number fields
 * change only when their key is present, home, organization and languages become null when absent,
 * and gender, smoker and commute days are recomputed on every call. Depart and return times are
 * kept as minutes since midnight, with -1 when the JSON time lacks parts, and
 * webServiceParametersForTime converts them back to 12-hour fields. The getters for home,
 * organization, travel criteria and languages recreate an empty value when the field is null.
 */
package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile
{
    private String         mUserName;
    private String         mFirstName;
    private String         mLastName;
    private String         mAboutMe;
    private int            mGender;
    private int            mSmokes;
    private Location       mHome;
    private TravelCriteria mTravelCriteria;
    private Organization   mOrganization;
    private List<String>   mLanguages;
    private boolean        mBaselineSetup;
    private int            mBaselineDays;
    private int            mBaselineMode;
    private int            mTimeZoneId;
    private int            mDepartTime;
    private int            mReturnTime;
    private List<Integer>  mCommuteDays;
    private Date           mProfileUpdatedDate;

    public Profile()
    {
        init();
    }

    public Profile(JSONObject profileObject)
    {
        init();
        saveProfileFromJSONObject(profileObject);
    }

    /**
     * Gives each object and list field an empty value; mCommuteDays in particular must exist
     * before saveProfileFromJSONObject runs, because that method clears it without a null check.
     */
    private void init()
    {
        mHome = new Location();
        mOrganization = new Organization();
        mTravelCriteria = new TravelCriteria();
        mLanguages = new ArrayList<>();
        mCommuteDays = new ArrayList<>();
    }

    public void saveProfileFromJSONObject(JSONObject profileObject)
    {
        if (profileObject != null)
        {
            // Present-only updates like this keep the previous value when the key is missing, so
            // calling this on an existing profile merges into it rather than resetting it.
            if (profileObject.has("aboutme"))
            {
                mAboutMe = WebService.optString(profileObject, "aboutme");
            }

            if (profileObject.has("baseline"))
            {
                mBaselineSetup = profileObject.optBoolean("baseline", false);
            }

            // Criteria is kept as it was when the key is absent, unlike home and organization
            // below, which are set to null.
            if (profileObject.has("criteria"))
            {
                JSONObject criteriaObject = profileObject.optJSONObject("criteria");
                mTravelCriteria = new TravelCriteria(criteriaObject);
            }

            if (profileObject.has("firstName"))
            {
                mFirstName = WebService.optString(profileObject, "firstName");
            }

            if (profileObject.has("home"))
            {
                JSONObject homeObject = profileObject.optJSONObject("home");
                mHome = new Location(homeObject);
            }
            else
            {
                // Callers do not see this null through getHome, which replaces it with an empty
                // Location.
                mHome = null;
            }

            if (profileObject.has("languages"))
            {
                JSONArray languagesArray = profileObject.optJSONArray("languages");
                if (languagesArray != null && languagesArray.length() > 0)
                {
                    // Goes through getLanguages so a list nulled by an earlier parse is recreated
                    // before it is cleared and filled.
                    getLanguages().clear();
                    for (int index = 0; index < languagesArray.length(); index++)
                    {
                        String languageId = languagesArray.optString(index, null);
                        if (languageId != null)
                        {
                            mLanguages.add(languageId);
                        }
                    }
                }
                else
                {
                    // An empty array and a missing key both leave languages null, which
                    // getLanguages later turns into an empty list.
                    mLanguages = null;
                }
            }
            else
            {
                mLanguages = null;
            }

            if (profileObject.has("lastName"))
            {
                mLastName = WebService.optString(profileObject, "lastName");
            }

            if (profileObject.has("nuriderName"))
            {
                mUserName = WebService.optString(profileObject, "nuriderName");
            }

            if (profileObject.has("organization"))
            {
                JSONObject organizationObject = profileObject.optJSONObject("organization");
                mOrganization = new Organization(organizationObject);
            }
            else
            {
                mOrganization = null;
            }

            if (profileObject.has("timezone"))
            {
                // A present but non-numeric timezone becomes 0.
                mTimeZoneId = profileObject.optInt("timezone", 0);
            }

            // Gender and smoker are read whether or not their keys are present, so each call
            // recomputes them from this object alone.
            String genderCharacter = WebService.optString(profileObject, "gender");
            mGender = Gender.genderValueForString(genderCharacter);

            // Smoker (1-all, 2-non-smoking, 3-smoking areas)
            mSmokes = 1;
            // Any value other than N or Y, including a missing key, keeps the default of 1.
            String smokerString = WebService.optString(profileObject, "smoker");
            if (smokerString != null)
            {
                if (smokerString.equals("N"))
                {
                    mSmokes = 2;
                }
                else if (smokerString.equals("Y"))
                {
                    mSmokes = 3;
                }
            }

            // A time object missing hour, minute or ampm, or holding a negative hour or minute,
            // stores -1; a missing key keeps the previous time.
            if (profileObject.has("dep"))
            {
                JSONObject departTimeObject = profileObject.optJSONObject("dep");
                mDepartTime = timeInMinutesFromCommuteTimeJSONObject(departTimeObject);
            }

            if (profileObject.has("ret"))
            {
                JSONObject returnTimeObject = profileObject.optJSONObject("ret");
                mReturnTime = timeInMinutesFromCommuteTimeJSONObject(returnTimeObject);
            }

            // Cleared first so days from an earlier parse never mix with new ones; a missing key
            // leaves the list empty.
            mCommuteDays.clear();
            if (profileObject.has("commute_days"))
            {
                try
                {
                    JSONArray commuteDaysArray = profileObject.getJSONArray("commute_days");
                    if (commuteDaysArray != null)
                    {
                        for (int index = 0; index < commuteDaysArray.length(); index++)
                        {
                            // The cast needs each element to be an Integer; anything else throws,
                            // and the catch empties the list, so a malformed array yields no days
                            // rather than a partial set. Values outside 0 to 6 are dropped one by
                            // one.
                            Integer day = (Integer) commuteDaysArray.get(index);
                            if (day >= 0 && day <= 6)
                            {
                                mCommuteDays.add(day);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    mCommuteDays.clear();
                }
            }

            if (profileObject.has("profile_updated_date"))
            {
                long profileUpdateTime = profileObject.optLong("profile_updated_date", 0);
                if (profileUpdateTime > 0)
                {
                    // Date reads the number as milliseconds since the epoch; zero, negative or
                    // missing values keep the previous date.
                    mProfileUpdatedDate = new Date(profileUpdateTime);
                }
            }
        }
    }

    /**
     * Returns minutes since midnight from hour and minute, mapping hour 12 or 24 to 0. Example:
     * hour 12, minute 30 gives 30; hour 7, minute 15 gives 435. Returns -1 when the object is
     * null, lacks any of the three keys, or has a negative hour or minute.
     */
    private int timeInMinutesFromCommuteTimeJSONObject(JSONObject commuteTimeObject)
    {
        if (commuteTimeObject != null &&
            commuteTimeObject.has("hour") &&
            commuteTimeObject.has("minute") &&
            commuteTimeObject.has("ampm"))
        {
            int hours = commuteTimeObject.optInt("hour", 0);
            int minutes = commuteTimeObject.optInt("minute", 0);
            String ampm = WebService.optString(commuteTimeObject, "ampm");

            if (hours >= 0 && minutes >= 0)
            {
                if (hours == 12 || hours == 24)
                {
                    hours -= 12;
                }

                return hours * 60 + minutes;
            }
        }

        return -1;
    }

    public Map<String, String> webServiceParametersForDepartTime()
    {
        return webServiceParametersForTime("dep", mDepartTime);
    }

    public Map<String, String> webServiceParametersForReturnTime()
    {
        return webServiceParametersForTime("ret", mReturnTime);
    }

    /**
     * Converts minutes back to a 12-hour clock: 810 gives hour 13, shifted to 1, minute 30, pm; 30
     * gives hour 0, shown as 12, so 12:30 am. A negative time sends -1 for hour and minute and the
     * string -1 for ampm. Keys take the form base[hour], base[minute] and base[ampm].
     */
    private Map<String, String> webServiceParametersForTime(String timeKeyBase, int timeInMinutes)
    {
        int hours = -1;
        int minutes = -1;
        String ampm = "-1";
        if (timeInMinutes >= 0)
        {
            hours = timeInMinutes / 60;
            minutes = timeInMinutes - (hours * 60);
            ampm = "am";
            if (hours >= 12)
            {
                hours -= 12;
                ampm = "pm";
            }

            if (hours < 1)
            {
                hours = 12;
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put(timeKeyBase + "[hour]", String.valueOf(hours));
        params.put(timeKeyBase + "[minute]", String.valueOf(minutes));
        params.put(timeKeyBase + "[ampm]", ampm);

        return params;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    public String getFirstName()
    {
        return mFirstName;
    }

    public void setFirstName(String firstName)
    {
        mFirstName = firstName;
    }

    public String getLastName()
    {
        return mLastName;
    }

    public void setLastName(String lastName)
    {
        mLastName = lastName;
    }

    public int getGender()
    {
        return mGender;
    }

    public void setGender(int gender)
    {
        mGender = gender;
    }

    public int getSmokes()
    {
        return mSmokes;
    }

    public void setSmokes(int smokes)
    {
        mSmokes = smokes;
    }

    public String getAboutMe()
    {
        return mAboutMe;
    }

    public void setAboutMe(String aboutMe)
    {
        mAboutMe = aboutMe;
    }

    public boolean isBaselineSetup()
    {
        return mBaselineSetup;
    }

    public void setBaselineSetup(boolean baselineSetup)
    {
        mBaselineSetup = baselineSetup;
    }

    public int getBaselineDays()
    {
        return mBaselineDays;
    }

    public void setBaselineDays(int baselineDays)
    {
        mBaselineDays = baselineDays;
    }

    public int getBaselineMode()
    {
        return mBaselineMode;
    }

    public void setBaselineMode(int baselineMode)
    {
        mBaselineMode = baselineMode;
    }

    /**
     * Never returns null: a home cleared by parsing is replaced with an empty Location, and that
     * new object stays stored for later calls.
     */
    public Location getHome()
    {
        if (mHome == null)
        {
            mHome = new Location();
        }
        return mHome;
    }

    public void setHome(Location home)
    {
        mHome = home;
    }

    /**
     * Same lazy fallback as getHome, needed because parsing sets organization to null when the key
     * is absent.
     */
    public Organization getOrganization()
    {
        if (mOrganization == null)
        {
            mOrganization = new Organization();
        }
        return mOrganization;
    }

    public void setOrganization(Organization organization)
    {
        mOrganization = organization;
    }

    public TravelCriteria getTravelCriteria()
    {
        if (mTravelCriteria == null)
        {
            mTravelCriteria = new TravelCriteria();
        }
        return mTravelCriteria;
    }

    public void setTravelCriteria(TravelCriteria travelCriteria)
    {
        mTravelCriteria = travelCriteria;
    }

    /**
     * Returns the stored list itself, so adding to or clearing the result changes this profile's
     * languages.
     */
    public List<String> getLanguages()
    {
        if (mLanguages == null)
        {
            mLanguages = new ArrayList<>();
        }
        return mLanguages;
    }

    public void setLanguages(List<String> languages)
    {
        mLanguages = languages;
    }

    /**
     * Minutes since midnight, -1 when the last parsed time object was incomplete, and 0 until a
     * time is parsed or set.
     */
    public int getDepartTime()
    {
        return mDepartTime;
    }

    public void setDepartTime(int departTime)
    {
        mDepartTime = departTime;
    }

    public int getReturnTime()
    {
        return mReturnTime;
    }

    public void setReturnTime(int returnTime)
    {
        mReturnTime = returnTime;
    }

    public int getTimeZoneId()
    {
        return mTimeZoneId;
    }

    public void setTimeZoneId(int timeZoneId)
    {
        mTimeZoneId = timeZoneId;
    }

    /**
     * Unlike getLanguages, this returns the stored list with no null fallback.
     */
    public List<Integer> getCommuteDays()
    {
        return mCommuteDays;
    }

    public void setCommuteDays(List<Integer> commuteDays)
    {
        mCommuteDays = commuteDays;
    }

    public Date getProfileUpdatedDate()
    {
        return mProfileUpdatedDate;
    }

    public void setProfileUpdatedDate(Date profileUpdatedDate)
    {
        mProfileUpdatedDate = profileUpdatedDate;
    }
}
