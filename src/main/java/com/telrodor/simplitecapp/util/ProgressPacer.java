/*
 * Turns reported progress into a displayed rate and a delay before the next update, aiming to keep
 * the summed delays within a 3000 ms budget. A reset call sets the minimum delay to 750 ms; it is
 * 0 before then.
 */
package com.telrodor.simplitecapp.util;

public class ProgressPacer {

    private long maxWait = 3000;
    private long totalWaited = 0;
    private boolean throttled = false;

    private double currentRate = 0;
    private double previousRate = 0;
    private double progress = 0;
    private double step = 10;
    private long currentDelay = 0;
    private long baseDelay = 1000;
    private long minDelay = 0;

    public void setThrottled(boolean value) {
        throttled = value;
    }

    public void advance(boolean reset, double newProgress) {

        progress = newProgress;

        if (reset) {
            totalWaited = 0;
            step = 10;
            minDelay = (long)(baseDelay * 0.75);
            currentDelay = baseDelay;
            previousRate = 0;
            currentRate = step;
        } else {
            // Step halves on every call, so the amount added while progress stalls shrinks from 6
            // to 3.5 to 2.25, toward 1.
            step = step *= 0.5;
            double scheduled = step + 1;
            previousRate = currentRate;
            if (progress >= 100) {
                currentDelay = maxWait - totalWaited;
                progress = 100;
                currentRate = 100;
            } else if (progress <= previousRate && throttled == false) {
                currentRate = previousRate + scheduled;
                // The added amount stops at 99, so only progress of 100 or more reports 100.
                if (currentRate > 99)
                    currentRate = 99;
                currentDelay = minDelay;
            } else if (progress > previousRate) {
                currentRate = progress;
                currentDelay = baseDelay;
            }
            if ((totalWaited + currentDelay) > maxWait)
                currentDelay = maxWait - totalWaited;
        }

        // This floor runs after the budget cap, so a capped delay is raised back to minDelay. With
        // 2750 ms already waited, a 1000 ms delay is capped to 250 and then raised to 750.
        if (currentDelay <= minDelay)
            currentDelay = minDelay;

        totalWaited += currentDelay;
    }

    public long getCurrentDelay() { return currentDelay; }

    public long getMinDelay() { return minDelay; }

    public double getCurrentRate() { return  currentRate; }

    public double getPreviousRate() { return previousRate; }
}
