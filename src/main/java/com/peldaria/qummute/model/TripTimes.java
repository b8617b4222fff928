/*
 * Builds the list of selectable trip times in 15-minute steps, naming midnight and noon in words
 * and formatting the rest through Format.
 */
package com.peldaria.qummute.model;

import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.List;

public class TripTimes {
    public static List<TripTime> tripTimes() {
        List<TripTime> times = new ArrayList<>();
        int minutes = 0;
        // 96 entries with t from 0 to 95, so minutes run 0, 15, 30 up to 1425; every call builds a
        // new list.
        for (int t = 0; t <= 95; t++) {  // midnight - 11:45 PM
            minutes = t * 15;
            times.add(new TripTime(nameForTripTime(minutes), minutes));
        }
        return times;
    }

    private static String nameForTripTime(int minutes) {
        if (minutes == 0)
            return "Midnight";
        // 720 minutes is 12:00 PM, which is shown as a word instead of a formatted time.
        if (minutes == 12 * 60)
            return "Noon";
        return Format.get().timeFromMinutes(minutes);
    }
}
