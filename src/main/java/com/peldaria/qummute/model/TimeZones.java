/*
 * Keeps a lazily created single instance holding a fixed list of five U.S. time zones, looked up
 * by id. offsetInHoursForDate compares a zone's rules with the device's current zone at a given
 * moment to give the hour difference between them.
 */
package com.peldaria.qummute.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeZones {

    private static TimeZones sTimeZones;

    private List<TimeZone> mTimeZones = new ArrayList<TimeZone>();

    public static TimeZones get() {
        if (sTimeZones == null) {
            sTimeZones = new TimeZones();
        }
        return sTimeZones;
    }

    private TimeZones() {

        // Add U.S. time zones
        mTimeZones.add(new TimeZone(1, "Eastern Time", "EST", "EDT", -5, -4, "America/New_York"));
        mTimeZones.add(new TimeZone(3, "Central Time", "CST", "CDT", -6, -5, "America/Chicago"));
        mTimeZones.add(new TimeZone(4, "Mountain Time", "MST", "MDT", -7, -6, "America/Denver"));
        mTimeZones.add(new TimeZone(5, "Mountain Time (Arizona)", "MST", "MST", -7, -7, "America/Phoenix"));
        mTimeZones.add(new TimeZone(6, "Pacific Time", "PST", "PDT", -8, -7, "America/Los_Angeles"));
    }

    /**
     * Linear search; an unknown id returns null, which timeZoneNameForId passes on.
     */
    public TimeZone timeZoneWithId(int timeZoneId) {

        for (TimeZone timeZone : mTimeZones) {
            if (timeZone.getTimeZoneId() == timeZoneId)
                return timeZone;
        }
        return null;
    }

    public String timeZoneNameForId(int timeZoneId) {

        TimeZone timeZone = timeZoneWithId(timeZoneId);
        if (timeZone != null)
            return timeZone.getName();
        else
            return null;
    }

    /**
     * Returns the device offset minus the zone offset. For example, with the device in Chicago and
     * id 1 (New York) in January, the zone gives -18000 s and the device -21600 s, so (-21600 -
     * -18000) / 3600 = -1. Unknown ids and matching offsets give 0. Integer division drops partial
     * hours, so a 90-minute gap gives 1.
     */
    public int offsetInHoursForDate(Date date, int timeZoneId) {

        int offsetInHours = 0;

        TimeZone timeZone = timeZoneWithId(timeZoneId);

        if (timeZone != null) {

            long dateTimeInMs = date.getTime();
            long linkedSystemTimeZoneOffsetInSec = java.util.TimeZone.getTimeZone(timeZone.getAndroidId()).getOffset(dateTimeInMs)/1000;
            long currentSystemTimeZoneOffsetInSec = java.util.Calendar.getInstance().getTimeZone().getOffset(dateTimeInMs)/1000;

            if (linkedSystemTimeZoneOffsetInSec != currentSystemTimeZoneOffsetInSec) {
                offsetInHours = (int)((currentSystemTimeZoneOffsetInSec - linkedSystemTimeZoneOffsetInSec) / 3600);
            }
        }

        return offsetInHours;
    }

    /*
     * Public Properties
     */
    public List<TimeZone> getTimeZones() {
        return mTimeZones;
    }

}
