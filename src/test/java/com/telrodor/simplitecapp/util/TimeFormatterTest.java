/*
 * Checks which unit TimeFormatter picks for millisecond values, building the expected text from
 * the same format resources.
 */
package com.telrodor.simplitecapp.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.nero.tuneitup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    private static String text(int format, long value) {
        Context context = RuntimeEnvironment.getApplication();
        // The value is passed as a decimal string, so the placeholder is filled with the whole
        // number as text.
        return String.format(context.getString(format), Long.toString(value));
    }

    @Test
    public void formatsInTheLargestUnitTheValueExceeds() {
        TimeFormatter formatter = new TimeFormatter();

        assertEquals(text(R.string.format_milliseconds, 500), formatter.format(500f));
        assertEquals(text(R.string.format_seconds, 30), formatter.format(30000f));
        // Exactly 60 s is not above the step, so it stays in seconds.
        assertEquals(text(R.string.format_seconds, 60), formatter.format(60000f));
        // 7200000 ms is two hours, so hours are used.
        assertEquals(text(R.string.format_hours, 2), formatter.format(7200000f));
        // 3 × 86400000 ms is three days.
        assertEquals(text(R.string.format_days, 3), formatter.format(3 * 86400000f));
    }

    @Test
    public void unitAndScopeCapTheConversion() {
        TimeFormatter formatter = new TimeFormatter();
        String minutes = RuntimeEnvironment.getApplication().getString(R.string.format_minutes);

        // The given minutes format fixes the unit: 7200000 / 60000 = 120 minutes, not 2 hours.
        assertEquals(text(R.string.format_minutes, 120), formatter.formatWithUnit(7200000L, minutes));
        // With scope 2 each step needs twice its size: 100 min stays in minutes.
        assertEquals(text(R.string.format_minutes, 100), new TimeFormatter(2).format(6000000f));
    }
}
