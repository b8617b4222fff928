/*
 * Immutable description of one time zone. It holds an id used by TimeZones lookups, a display name
 * and abbreviations, whole-hour UTC offsets for standard and daylight time, and the zone id that
 * TimeZones passes to java.util.TimeZone.getTimeZone.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

public class TimeZone implements Serializable {

    private int mTimeZoneId;
    private String mName;
    private String mStandardTimeAbbreviation;
    private String mDaylightSavingsTimeAbbreviation;
    private int mStandardTimeOffsetInHours;
    private int mDaylightSavingsTimeOffsetInHours;
    private String mAndroidId;

    /**
     * Offsets are whole hours relative to UTC, for example -5 standard and -4 daylight. A zone
     * without daylight time passes the same value twice, as the Arizona entry in TimeZones does.
     */
    public TimeZone(int timeZoneId, String name, String standardTimeAbbreviation, String daylightSavingsTimeAbbreviation, int standardTimeOffset, int daylightSavingsTimeOffset, String androidId) {
        mTimeZoneId = timeZoneId;
        mName = name;
        mStandardTimeAbbreviation = standardTimeAbbreviation;
        mDaylightSavingsTimeAbbreviation = daylightSavingsTimeAbbreviation;
        mStandardTimeOffsetInHours = standardTimeOffset;
        mDaylightSavingsTimeOffsetInHours = daylightSavingsTimeOffset;
        mAndroidId = androidId;
    }


    public int getTimeZoneId() {
        return mTimeZoneId;
    }

    public String getName() {
        return mName;
    }

    public String getStandardTimeAbbreviation() {
        return mStandardTimeAbbreviation;
    }

    public String getDaylightSavingsTimeAbbreviation() {
        return mDaylightSavingsTimeAbbreviation;
    }

    public int getStandardTimeOffsetInHours() {
        return mStandardTimeOffsetInHours;
    }

    public int getDaylightSavingsTimeOffsetInHours() {
        return mDaylightSavingsTimeOffsetInHours;
    }

    public String getAndroidId() {
        return mAndroidId;
    }
}
