package com.peldaria.qummute.view;

import android.telephony.PhoneNumberUtils;

import com.peldaria.qummute.model.TimeZones;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//
// Singleton
//

public class Format {

    //
    // Instance Variables
    //
    private static Format sFormat;
    private NumberFormat mNumberFormat, mIntegerFormat, mMoneyDollarsFormat, mMoneyDollarsCentsFormat;
    private SimpleDateFormat mDateFormat, mDateFormatDDMM, mTimeFormat;

    /**
     * Created lazily on the first call, so every caller shares one instance and its cached
     * formatters.
     */
    public static Format get() {
        if (sFormat == null)
            sFormat = new Format();

        return sFormat;
    }

    private Format() {

    }

    /***
     *
     * <p>
     *     Returns a string representation of the given {value} formatted to show {digits} amount of information.
     * </p>
     *
     * @param value
     *      The double to show.
     * @param digits
     *      The number of fractional digits to show.
     *
     * @return
     *      The formatted string.
     */
    public String numberWithSignificantDigits(double value, int digits)
    {
        if (mNumberFormat == null)
            mNumberFormat = NumberFormat.getInstance(Locale.getDefault());

        // The shared formatter is reset on every call because other callers leave a different
        // limit on it. This is a cap on fraction digits, not significant digits: 3.14159 with 2
        // gives "3.14", and 2.5 with 0 gives a whole number.
        mNumberFormat.setMaximumFractionDigits(digits);

        return mNumberFormat.format(value);
    }

    /***
     *
     * <p>
     *     Returns the given integer formatted as an integer
     * </p>
     *
     * @param value
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String integer(int value) {
        if (mIntegerFormat == null)
            mIntegerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());

        return mIntegerFormat.format(value);
    }

    /***
     *
     * <p>
     *     Returns the given real number formatted as a monetary value in the device's locale,
     *     without fractional digits.
     * </p>
     *
     * @param value
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String moneyDollars(double value) {
        if (mMoneyDollarsFormat == null) {
            // This has its own instance because its fraction limit differs from the cents
            // formatter. In a US locale, 12.6 becomes "$13".
            mMoneyDollarsFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            mMoneyDollarsFormat.setMaximumFractionDigits(0);
        }

        return mMoneyDollarsFormat.format(value);
    }

    /***
     *
     * <p>
     *     Returns the given real number formatted as a monetary value, to the hundredths,
     *     in the device's locale.
     * </p>
     *
     * @param value
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String moneyDollarsCents(double value) {
        if (mMoneyDollarsCentsFormat == null) {
            mMoneyDollarsCentsFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            mMoneyDollarsCentsFormat.setMaximumFractionDigits(2);
        }

        return mMoneyDollarsCentsFormat.format(value);
    }

    /***
     *
     * <p>
     *     Returns the given value formatted as miles/km
     * </p>
     *
     * @param miles
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String miles(double miles) {
        int deciPlacesToShow = 0;

        // Smaller values keep more decimals so they don't round to zero. For example, 0.05 keeps 3
        // places, 0.5 keeps 2, 5.3 keeps 1, and 12.7 becomes "13". Negative values fall into the
        // first branch.
        if (miles < 0.1)
            deciPlacesToShow = 3;
        else if (miles < 1)
            deciPlacesToShow = 2;
        else if (miles < 10)
            deciPlacesToShow = 1;

        return numberWithSignificantDigits(miles, deciPlacesToShow);
    }

    /***
     *
     * <p>
     *     Returns the given value formatted as gallons.
     * </p>
     *
     * @param gallons
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String gas(double gallons) {
        int deciPlacesToShow = 0;

        if (gallons < 0.1)
            deciPlacesToShow = 3;
        else if (gallons < 1)
            deciPlacesToShow = 2;
        else if (gallons < 10)
            deciPlacesToShow = 1;

        // The unit text is fixed and does not follow the device locale.
        return numberWithSignificantDigits(gallons, deciPlacesToShow) + " gallons";
    }

    /***
     *
     * <p>
     *     Returns the given value formatted as calories.
     * </p>
     *
     * @param calories
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String calories(double calories) {
        int deciPlacesToShow = 0;

        if (calories < 1)
            deciPlacesToShow = 2;
        else if (calories < 10)
            deciPlacesToShow = 1;

        return numberWithSignificantDigits(calories, deciPlacesToShow);
    }

    /***
     *
     * <p>
     *     Returns the given value formatted as C02 emissions.
     * </p>
     *
     * @param pounds
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String emissions(double pounds) {
        int deciPlacesToShow = 0;

        String unit = "lbs";

        // Only values strictly above 2000 switch to tons, so 2000 stays "2,000 lbs". The decimal
        // rule below applies after the conversion: 5000 becomes 2.5 tons, shown as "2.5 tons".
        if (pounds > 2000) {
            pounds /= 2000;
            unit = "tons";
        }

        if (pounds < 0.1)
            deciPlacesToShow = 3;
        else if (pounds < 1)
            deciPlacesToShow = 2;
        else if (pounds < 10)
            deciPlacesToShow = 1;

        return numberWithSignificantDigits(pounds, deciPlacesToShow) + " " + unit;
    }

    /***
     *
     * <p>
     *     Returns the given value formatted as points.
     * </p>
     *
     * @param points
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String points(double points) {
        int deciPlacesToShow = 0;

        return numberWithSignificantDigits(points, deciPlacesToShow);
    }

    /***
     *
     * <p>
     *     Returns the given value formatted as rewards.
     * </p>
     *
     * @param rewards
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String rewards(double rewards) {
        int deciPlacesToShow = 0;

        return numberWithSignificantDigits(rewards, deciPlacesToShow);
    }

    /***
     *
     * <p>
     *     Returns the given value formatted as trips.
     * </p>
     *
     * @param numberOfTrips
     *      The value to show
     *
     * @return
     *      The formatted string
     */
    public String trips(double numberOfTrips) {
        int deciPlacesToShow = 0;

        return numberWithSignificantDigits(numberOfTrips, deciPlacesToShow);
    }

    /***
     *
     * <p>
     *     Returns the given date, shifted by the offset of the time zone with the given id.
     * </p>
     *
     * @param date
     *      The date to adjust
     * @param timeZoneOffset
     *      The id of the time zone to adjust the {date} by
     *
     * @return
     *      The string representation of the adjusted {date}
     */
    public String dateWithTimeZoneId(Date date, int timeZoneOffset) {
        if (mDateFormat == null)
            mDateFormat = new SimpleDateFormat("M/d/yy", Locale.US);

        //
        // Adjust this bad boy
        //
        if (date != null && timeZoneOffset > 0 && TimeZones.get().timeZoneWithId(timeZoneOffset) != null) {
            // The offset is looked up for this particular date, so it can differ from one date to
            // another in the same zone.
            int offsetHours = TimeZones.get().offsetInHoursForDate(date, timeZoneOffset);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.HOUR_OF_DAY, offsetHours);
            date = calendar.getTime();
        }

        return date != null ? mDateFormat.format(date) : null;
    }

    /***
     *
     * <p>
     *     Returns the given date in the format M/d
     * </p>
     *
     * @param date
     *      The date to adjust
     *
     * @return
     *      The string representation of the given {date}
     */
    public String dateDDMM(Date date) {
        if (mDateFormatDDMM == null)
            mDateFormatDDMM = new SimpleDateFormat("M/d", Locale.US);

        // The pattern gives month then day, so March 5 becomes "3/5".
        return mDateFormatDDMM.format(date);
    }

    /***
     *
     * <p>
     *     Formats the time of a date in the format h:mm a
     * </p>
     *
     * @param date
     *      The date to format
     *
     * @return
     *      The string representation of the given date
     */
    public String time(Date date) {
        if (mTimeFormat == null)
            mTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);

        // For example, 14:05 becomes "2:05 PM".
        return mTimeFormat.format(date);
    }

    /***
     *
     * <p>
     *     Returns a time based on the given number of minutes
     * </p>
     *
     * @param minutes
     *      The number of minutes past midnight
     *
     * @return
     *      The string representation of the given number of minutes
     */
    public String timeFromMinutes(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // The hour is zeroed so the minute count runs from midnight. Calendar is lenient, so 90
        // rolls over to "1:30 AM", and 1500 wraps past the day to "1:00 AM".
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, minutes);
        return time(calendar.getTime());
    }

    /***
     *
     * <p>
     *     Returns an elapsed time based on the given number of seconds.
     * </p>
     *
     * @param seconds
     *      The seconds to format
     *
     * @return
     *      The string representation of the given number of seconds
     */
    public String elapsedTime(long seconds) {
        double minutes = (int)Math.floor(seconds / 60.0);

        int hours = (int)Math.floor(minutes / 60);
        int remainingMinutes = (int)Math.floor(minutes - (hours * 60.0));
        int days = 0;

        // Days start only above 24 hours, so exactly one day shows as "24 hrs 0 min". As a worked
        // case, 90061 seconds gives 1501 minutes, then 25 hours, then 1 day 1 hr.
        if (hours > 24) {
            days = (int)Math.floor(hours / 24.0);
            hours = (int)Math.floor(hours - (days * 24.0));
        }

        String elapsed = "";

        // Once days are shown, the leftover minutes are dropped.
        if (days > 0) {
            elapsed += integer(days) + " day" + (days == 1 ? "" : "s") + " " +
                       integer(hours) + " hr" + (hours == 1 ? "" : "s");
        } else if (hours > 0) {
            elapsed += integer(hours) + " hr" + (hours == 1 ? "" : "s") + " " +
                       integer(remainingMinutes) + " min";
        } else {
            elapsed += integer(remainingMinutes) + " min";
        }

        return elapsed;
    }

    /***
     *
     * <p>
     *     Takes a phone number as a string and formats it in the USA phone format.
     * </p>
     *
     * @param phone
     *      The phone to format.
     *
     * @return
     *      The formatted phone number.
     */
    public String phoneNumber(String phone) {
        if (phone != null) {
            String filtered = numbersFromString(phone);

            // Only exactly ten digits are reformatted. Any other count, such as eleven digits with
            // a leading 1, returns the input unchanged.
            if (filtered.length() == 10)
                phone = PhoneNumberUtils.formatNumber(filtered, "US");
        }

        return phone;
    }

    /***
     *
     * <p>
     *     Returns only the numbers from a String.
     * </p>
     *
     * @param text
     *      The String to parse numbers from.
     *
     * @return
     *      The numbers part of the String.
     */
    public String numbersFromString(String text) {
        // Removes every character that is not 0-9, so "(123) 456-7890" becomes "1234567890".
        return text.replaceAll("\\D+", "");
    }

    /***
     *
     * <p>
     *     Capitalizes the first letter of the given string.
     * </p>
     *
     * @param text
     *      The string to modify.
     *
     * @return
     *      The processed string.
     */
    public String capitalizeFirstLetter(String text) {
        return capitalizeFirstLetters(1, text);
    }

    /***
     *
     * <p>
     *     Capitalizes the first {numLetters} letters of the given string.
     * </p>
     *
     * @param numLetters
     *      The number of leading letters to capitalize.
     * @param text
     *      The string to modify.
     *
     * @return
     *      The processed string.
     */
    public String capitalizeFirstLetters(int numLetters, String text) {
        // The text must have at least numLetters characters, or substring throws.
        String formattedString = text.substring(0, numLetters).toUpperCase() + text.substring(numLetters);
        return formattedString;
    }

    /***
     *
     * <p>
     *     Goes through a list of words with spaces between them and returns a "properly" formatted
     *     string.
     * </p>
     *
     * @param string
     *      The list of words to process.
     *
     * @return
     *      The processed list of words.
     */
    public String capitalizeFirstLetterForAllWords(String string) {
        // Runs of spaces produce empty entries, which are kept as-is because capitalizing an empty
        // word would throw. Trailing spaces in the input are dropped by split.
        String[] words = string.split(" ");

        StringBuilder formatted = new StringBuilder();

        for (String word : words) {
            formatted.append(word.isEmpty() ? word : capitalizeFirstLetter(word)).append(" ");
        }

        // The result always ends with one extra space: "a  b" becomes "A  B ".
        return formatted.toString();
    }
}
