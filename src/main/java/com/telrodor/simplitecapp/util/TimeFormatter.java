package com.telrodor.simplitecapp.util;

import android.content.Context;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.math.BigDecimal;

/**
 * Keeps the last unit and result in fields, so one instance formats one value at a time.
 */
public class TimeFormatter {

    // TODO maybe change to only one timeUnit String?
    Context context = null;

    String millisFormat = "";
    String secondsFormat = "";
    String minutesFormat = "";
    String hoursFormat = "";
    String daysFormat = "";

    private long value = 0;
    private String currentFormat = "";
    private String formatted = "";
    private String unit = "";

    private int baseStep = 1000; // 1000 = move from milliseconds to seconds
    private int minuteStep = 60; // 60 = move from seconds to minutes
    private int hourStep = 60; // 60 = move from minutes to hours
    private int dayStep = 24; // 24 = move from hours to days
    private int scale = 1;

    public TimeFormatter() {
        refresh();
    }

    public TimeFormatter(int timeScale) {
        refresh();
        // refresh never touches scale, so the order of these two steps does not matter.
        scale = timeScale;
    }

    /*
     **************************************************************
     * PUBLIC METHODS
     **************************************************************
     */

    public void refresh() {
        context = TelrodorApp.getAppContext();
        if(context != null) {
            millisFormat = context.getResources().getString(R.string.format_milliseconds);
            secondsFormat = context.getResources().getString(R.string.format_seconds);
            minutesFormat = context.getResources().getString(R.string.format_minutes);
            hoursFormat = context.getResources().getString(R.string.format_hours);
            daysFormat = context.getResources().getString(R.string.format_days);

            currentFormat = minutesFormat;
            // format() reuses this unit until formatWithUnit passes another one, which then
            // replaces it.
            unit = daysFormat;
        }
    }

    public String format(float timeInMillis) {
        // The float is truncated to whole milliseconds.
        return formatWithUnit((long) timeInMillis, unit);
    }

    public String formatWithUnit(long timeInMillis, String timeUnit) {
        return formatValue(timeInMillis, timeUnit, scale);
    }

    /*
    **************************************************************
    * PRIVATE METHODS
    **************************************************************
    */

    /**
     * Formats a time value given in milliseconds in a format
     * which can be read by humans
     *
     * @param timeInMillis
     *            time value in milliseconds
     * @param timeUnit
     *            format string of the largest unit to convert to,
     *            which is passed to String.format
     * @param scope
     *            a factor applied to each step threshold, so a value is
     *            only converted to the next unit once it exceeds the
     *            step multiplied by this factor.
     * @return formatted value in a readable format
     */
    private String formatValue(long timeInMillis, String timeUnit, int scope) {
        // Each step divides with truncation. It moves on only while the value is strictly above
        // step times scope and the target unit is within timeUnit. Example with daysFormat and
        // scope 1: 7,200,000 ms gives 7200 s, then 120 min, then 2 h. 2 is not above 24, so
        // hoursFormat is used. Exactly 60,000 ms stays at 60 s.
        value = timeInMillis;
        unit = timeUnit;
        currentFormat = timeUnit;

        // millis -> ...
        if (value > baseStep * scope && !currentFormat.equals(millisFormat)) {
            value = value / baseStep;

            // seconds -> ...
            if (value > minuteStep * scope && (currentFormat.equals(minutesFormat) || currentFormat.equals(hoursFormat) || currentFormat.equals(daysFormat))) {
                value = value / minuteStep;

                // minutes -> ...
                if (value > hourStep * scope && (currentFormat.equals(hoursFormat) || currentFormat.equals(daysFormat))) {
                    value = value / hourStep;

                    // hours -> days
                    if (value > dayStep * scope && currentFormat.equals(daysFormat)) {
                        value = value / dayStep;
                        // currentFormat is already daysFormat here
                    } else {
                        currentFormat = hoursFormat;
                    }

                } else {
                    currentFormat = minutesFormat;
                }

            } else {
                currentFormat = secondsFormat;
            }

        } else {
            currentFormat = millisFormat;
        }

        // round to x decimals
        if (value > 0)
            value = roundTo(value, 0);

        // format everything and return it
        formatted = String.format(currentFormat, Long.toString(value));
        return formatted;
    }

    private long roundTo(long value, int decimals) {
        BigDecimal rounded = new BigDecimal(Long.toString(value));
        rounded = rounded.setScale(decimals, BigDecimal.ROUND_HALF_UP);
        return rounded.longValue();
    }

}
