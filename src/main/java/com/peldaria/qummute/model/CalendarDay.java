package com.peldaria.qummute.model;

import java.util.Date;
import java.util.List;

// One day of the trip calendar: its trips, and the holiday or day off that falls on it
public class CalendarDay {
    private Date mDate;
    private List<TripListing> mTrips;
    private Holiday mHoliday;
    private DayOff mDayOff;

    public CalendarDay() {
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public List<TripListing> getTrips() {
        return mTrips;
    }

    public void setTrips(List<TripListing> trips) {
        mTrips = trips;
    }

    public Holiday getHoliday() {
        return mHoliday;
    }

    public void setHoliday(Holiday holiday) {
        mHoliday = holiday;
    }

    public DayOff getDayOff() {
        return mDayOff;
    }

    public void setDayOff(DayOff dayOff) {
        mDayOff = dayOff;
    }
}
