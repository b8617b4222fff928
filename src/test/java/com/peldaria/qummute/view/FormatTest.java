/*
 * Checks the app's number and phone formats under a fixed US locale: money rounds to whole dollars
 * or to cents, points round to whole numbers with grouping, miles keep two significant digits, and
 * only ten-digit phone numbers are reformatted.
 */
package com.peldaria.qummute.view;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The formatting shown on the trip, benefit and reward screens.
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @BeforeClass
    public static void usLocale() {
        // Fixed so that the grouping and decimal separators match the expected strings; it applies
        // to every test in the class.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void moneyPointsAndMilesKeepTheirPrecision() {
        assertEquals("$13", Format.get().moneyDollars(12.6));
        assertEquals("$12.57", Format.get().moneyDollarsCents(12.567));
        assertEquals("1,235", Format.get().points(1234.6));
        // fewer decimals as the distance grows
        assertEquals("0.057", Format.get().miles(0.0567));
        assertEquals("0.57", Format.get().miles(0.567));
        assertEquals("5.7", Format.get().miles(5.67));
        assertEquals("57", Format.get().miles(56.7));
    }

    @Test
    public void tenDigitPhoneNumbersAreFormattedOthersKept() {
        assertEquals("(802) 555-0123", Format.get().phoneNumber("802.555.0123"));
        assertEquals("555-0123", Format.get().phoneNumber("555-0123"));
    }
}
