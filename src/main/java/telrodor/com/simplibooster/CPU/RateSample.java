/*
 * Holds one rate sample: a count, a duration in milliseconds, a rate and a peak value. Each field
 * is a plain get/set pair that starts at zero.
 */
package telrodor.com.simplibooster.CPU;

/**
 * CPU rate sample data transfer object
 *
 */
public class RateSample
{
    private int count = 0;
    private long durationMs = 0;
    private float rate = 0;
    private float peak = 0;

    public int getCount() { return count; }

    public void setCount(int nCount) { count = nCount; }

    public long getDurationMs() { return durationMs;}

    public void setDurationMs(long nDuration) { durationMs = nDuration; }

    public float getRate() { return rate; }

    public void setRate(float nRate) { rate = nRate; }

    public float getPeak() { return peak; }

    public void setPeak(float nPeak) { peak = nPeak; }
}
