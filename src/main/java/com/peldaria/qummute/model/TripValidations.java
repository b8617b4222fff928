package com.peldaria.qummute.model;

// Limits past which a recorded trip is unlikely, so the user is asked to confirm it
public class TripValidations {
    private static TripValidations sTripValidations;

    public static TripValidations get() {
        if (sTripValidations == null) {
            sTripValidations = new TripValidations();
        }
        return sTripValidations;
    }

    private TripValidations() {
    }

    // One-way distance in miles
    public double warnDistanceInMilesForMode(int mode) {
        switch (mode) {
            case 6:  // biking
                return 50;
            case 7:  // walking
                return 15;
            case 17: // scooter
                return 20;
            default: // rideshare, transit, multi-mode, driving alone; home to organization for telecommute, compressed week, brown bag
                return 150;
        }
    }
}
