/*
 * Builds the list of selectable commute times: first a "No preference" entry with the value -1,
 * then every quarter hour of the day starting at midnight, each labelled with its display name.
 */
package com.peldaria.qummute.model;

import com.peldaria.qummute.view.Format;

import java.util.ArrayList;
import java.util.List;

public class CommuteTimes {
    public static List<CommuteTime> commuteTimes() {
        List<CommuteTime> times = new ArrayList<>();
        times.add(new CommuteTime(nameForCommuteTime(-1), -1)); // no preference
        int minutes = 0;
        // There are 96 steps of 15 minutes; t = 95 gives 1425 minutes, which is 11:45 PM.
        for (int t = 0; t <= 95; t++) {  // midnight - 11:45 PM
            minutes = t * 15;
            times.add(new CommuteTime(nameForCommuteTime(minutes), minutes));
        }
        return times;
    }

    public static String nameForCommuteTime(int minutes) {
        if (minutes == -1)
            return "No preference";
        if (minutes == 0)
            return "Midnight";
        if (minutes == 12 * 60)
            return "Noon";
        return Format.get().timeFromMinutes(minutes);
    }
}
