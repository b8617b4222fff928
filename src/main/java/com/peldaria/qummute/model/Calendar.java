/*
 * Date arithmetic for the trip screens, done through java.util.Calendar in the device's default
 * time zone on a single shared instance that get() creates on first use. Most comparisons first
 * cut both dates down to midnight with startOfDay, so only the day counts and the time of day is
 * ignored. Day numbers 0 to 6 index the four name tables, and daysOfWeek picks a table by how many
 * days it is given. The window of dates a trip may be recorded on is read from Branding each time,
 * counted from today's midnight.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Date helpers for the trip calendar and trip recording.
 * Days of the week are numbered 0 (Sunday) to 6 (Saturday).
 */
public class Calendar {
    private static Calendar sCalendar;

    /**
     * Each table is indexed by day number, so a day outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] DAYS_3_LETTER = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] DAYS_2_LETTER = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
    private static final String[] DAYS_1_LETTER = {"S", "M", "T", "W", "T", "F", "S"};

    public static Calendar get() {
        if (sCalendar == null) {
            sCalendar = new Calendar();
        }
        return sCalendar;
    }

    private Calendar() {
    }

    // Midnight at the start of today
    public Date today() {
        return startOfDay(new Date());
    }

    public String year(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        return String.valueOf(calendar.get(java.util.Calendar.YEAR));
    }

    public String dayOfWeek(int day) {
        return DAYS[day];
    }

    public String dayOfWeek3Letter(int day) {
        return DAYS_3_LETTER[day];
    }

    public String dayOfWeek2Letter(int day) {
        return DAYS_2_LETTER[day];
    }

    public String dayOfWeek1Letter(int day) {
        return DAYS_1_LETTER[day];
    }

    public int dayOfWeekForDate(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY), so subtracting SUNDAY gives the 0 to 6
        // numbering, e.g. Wednesday is 4 - 1 = 3.
        return calendar.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
    }

    // Same wording as a recurring trip's days: "Monday", "Mon & Wed", "M-T-W-T-F-S", "Mo-We-Fr", "Everyday"
    public String daysOfWeek(List<Integer> days) {
        if (days == null || days.size() == 0) {
            return "-";
        }
        // Sorting a copy leaves the caller's list in its own order. Duplicates are kept, so [1, 1]
        // counts as two days and gives "Mon & Mon".
        List<Integer> sortedDays = new ArrayList<>(days);
        Collections.sort(sortedDays);
        switch (sortedDays.size()) {
            case 1:
                return dayOfWeek(sortedDays.get(0));
            case 2:
                return dayOfWeek3Letter(sortedDays.get(0)) + " & " + dayOfWeek3Letter(sortedDays.get(1));
            // Seven entries give "Everyday" without checking which days they are.
            case 7:
                return "Everyday";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < sortedDays.size(); i++) {
            if (i > 0) {
                builder.append("-");
            }
            // Six days use one letter each and three to five days use two, e.g. [5, 1, 3] sorts to
            // "Mo-We-Fr".
            builder.append(sortedDays.size() == 6 ? dayOfWeek1Letter(sortedDays.get(i)) : dayOfWeek2Letter(sortedDays.get(i)));
        }
        return builder.toString();
    }

    public boolean dateSameAsDate(Date date1, Date date2) {
        return compareDates(date1, date2) == 0;
    }

    // Compares the days of two dates, ignoring the time: -1, 0 or 1
    public int compareDates(Date date1, Date date2) {
        // The sign of the millisecond difference between the two midnights, so 23:59 and 00:01 of
        // the same day compare as 0.
        return Long.signum(startOfDay(date1).getTime() - startOfDay(date2).getTime());
    }

    public Date dateDaysAfter(int days, Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_MONTH carries into the month and year, e.g. January 30 plus 3 days is
        // February 2.
        calendar.add(java.util.Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public Date dateDaysBefore(int days, Date date) {
        return dateDaysAfter(-days, date);
    }

    public Date dateHoursAfter(int hours, Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(java.util.Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    public Date dateWithHoursAndMinutes(Date date, int hours, int minutes) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Starting from midnight leaves seconds and milliseconds at zero.
        calendar.setTime(startOfDay(date));
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hours);
        calendar.set(java.util.Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    // The date as the clock reads it in the time zone with this id (see TimeZones)
    public Date dateWithTimeZoneOffset(Date date, int timeZoneId) {
        // Subtracts the zone's offset, e.g. an offset of -8 moves the date 8 hours later.
        return dateHoursAfter(-TimeZones.get().offsetInHoursForDate(date, timeZoneId), date);
    }

    public Date previousSunday(Date date) {
        // Goes back as many days as the day number, so a Sunday gives its own midnight.
        return dateDaysBefore(dayOfWeekForDate(date), startOfDay(date));
    }

    public Date nextSaturday(Date date) {
        // Saturday is day 6, so a Saturday gives its own midnight.
        return dateDaysAfter(6 - dayOfWeekForDate(date), startOfDay(date));
    }

    public Date minRecordTripDate(Context context) {
        return dateDaysBefore(Branding.get(context).getDaysBackToRecordTrip(), today());
    }

    public Date maxRecordTripDate(Context context) {
        return dateDaysAfter(Branding.get(context).getDaysFwdToRecordTrip(), today());
    }

    public boolean canEditTripOnDate(Context context, Date date) {
        // A null date gives false, and both ends of the window are allowed.
        return date != null
                && compareDates(date, minRecordTripDate(context)) >= 0
                && compareDates(date, maxRecordTripDate(context)) <= 0;
    }

    // Trip details are kept for the year the trip calendar shows
    public boolean canViewTripDetailsOnDate(Date date) {
        // Counts back 365 days rather than a calendar year, and the boundary day itself is
        // allowed.
        return date != null && compareDates(date, dateDaysBefore(365, today())) >= 0;
    }

    private Date startOfDay(Date date) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
