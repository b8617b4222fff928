/*
 * Reads and holds a trip profile's repeat schedule from a JSON object: optional start and end
 * dates in epoch milliseconds and two integer lists, one for weekdays and one for drivers, matched
 * by index. Both lists are created by init in each constructor, so they are empty rather than null
 * when the JSON has no entries.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// When a trip profile repeats: from the start date to the end date (if any), on these days
// of the week (0 = Sunday), with who drives on each of those days (0 alternate, 1 I drive, 2 they drive)
public class TripRecurrence implements Serializable {
    private Date mStartDate;
    private Date mEndDate;
    private List<Integer> mDays;
    private List<Integer> mDrivers;

    public TripRecurrence() {
        init();
    }

    public TripRecurrence(JSONObject data) {
        init();
        saveTripRecurrenceFromJSONObject(data);
    }

    private void init() {
        mDays = new ArrayList<>();
        mDrivers = new ArrayList<>();
    }

    public void saveTripRecurrenceFromJSONObject(JSONObject data) {
        if (data != null) {
            if (data.has("start")) {
                long start = data.optLong("start", 0);
                // A missing, zero or non-numeric start leaves the date unset rather than at the
                // 1970 epoch; the end date below follows the same rule.
                if (start > 0) {
                    mStartDate = new Date(start);
                }
            }
            if (data.has("end")) {
                long end = data.optLong("end", 0);
                if (end > 0) {
                    mEndDate = new Date(end);
                }
            }
            if (data.has("days")) {
                JSONArray days = data.optJSONArray("days");
                if (days != null) {
                    for (int i = 0; i < days.length(); i++) {
                        // Values are appended to what is already in the list, so loading a second
                        // object into the same instance adds to the earlier days; non-numeric
                        // entries become 0.
                        mDays.add(days.optInt(i));
                    }
                }
            }
            if (data.has("drivers")) {
                JSONArray drivers = data.optJSONArray("drivers");
                if (drivers != null) {
                    for (int i = 0; i < drivers.length(); i++) {
                        mDrivers.add(drivers.optInt(i));
                    }
                }
            }
        }
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public List<Integer> getDays() {
        // Returns the live list, so edits by callers change this recurrence.
        return mDays;
    }

    public List<Integer> getDrivers() {
        return mDrivers;
    }
}
