/*
 * Keeps running CPU-tick counters, and the loads worked out from them, across repeated samples.
 * setTotalTime and setCurrentTime each move the old value into its previous slot, so a caller sets
 * both for a new sample and then calls updateLoad to compute deltaCpu and currentLoad.
 * updateAverageLoad, updateSmoothedLoad and accumulate all read that deltaCpu, so they reflect the
 * new sample only when called after updateLoad. resetSnapshot takes the current total as a new
 * baseline.
 */
package telrodor.com.simplibooster.CPU;

/**
 * CPU time statistics and the load values
 * derived from them.
 *
 */
public class CpuStats
{
    private long totalTime = 0;
    private long prevTotalTime = 0;
    private long prevWallTime = 0;
    private long idleTotal = 0;

    private float averageLoad = 0;
    private long sampleCount = 0;
    private float smoothedLoad = 0;
    private long smoothCount = 0;

    private long snapshotTotal = 0;
    private long accumulated = 0;

    /**
     * Ticks used since the previous sample, as set by updateLoad.
     */
    private float deltaCpu = 0;
    private float currentLoad = 0;
    private float currentWindow = 0;
    private long prevTime = 0;
    private long currentTime = 0;

    private long cachedValue = 0;

    public long getTotalTime()
    {
        return totalTime;
    }

    /**
     * The old total moves into prevTotalTime first, so calling this twice for one sample loses the
     * true previous total.
     */
    public void setTotalTime(long totalTime)
    {
        prevTotalTime = this.totalTime;
        this.totalTime = totalTime;
    }

    public long getPrevTotalTime()
    {
        return prevTotalTime;
    }

    public void setPrevTotalTime(long prevTotalTime)
    {
        this.prevTotalTime = prevTotalTime;
    }

    public long getPrevWallTime()
    {
        return prevWallTime;
    }

    public void setPrevWallTime(long prevWallTime)
    {
        this.prevWallTime = prevWallTime;
    }

    public long getIdleTotal()
    {
        return idleTotal;
    }

    public void setIdleTotal(long total)
    {
        idleTotal = total;
    }

    public float getAverageLoad()
    {
        return averageLoad;
    }

    /**
     * Turns deltaCpu into ticks per minute and folds that into a running mean: old mean times
     * count, plus the new value, over the new count. Example: a mean of 10 over 2 samples and a
     * new value of 40 give (20 + 40) / 3 = 20. This always scales by minutes, so 500 ticks over
     * 30000 ms count as 1000.
     */
    public void updateAverageLoad()
    {
        if (prevTime > 0)
        {
            long elapsed = currentTime - prevTime;
            if (deltaCpu > 0 && elapsed > 0)
            {
                float elapsedMinutes = elapsed / 60000f;
                float cpuLoad = (float)deltaCpu / (float)elapsedMinutes;

                if (sampleCount <= 0)
                {
                    sampleCount = 1;
                    averageLoad = cpuLoad;
                }
                else
                {
                    float average = averageLoad * sampleCount;

                    sampleCount++;

                    averageLoad = (average + cpuLoad) / sampleCount;
                }
            }
        }
    }

    public void setAverageLoad(float averageLoad)
    {
        this.averageLoad = averageLoad;
    }

    public long getSampleCount()
    {
        return sampleCount;
    }

    public void setSampleCount(long sampleCount)
    {
        this.sampleCount = sampleCount;
    }

    public float getSmoothedLoad()
    {
        return smoothedLoad;
    }

    /**
     * Same computation as updateAverageLoad, but with its own mean and count.
     */
    public void updateSmoothedLoad()
    {
        if (prevTime > 0)
        {
            long elapsed = currentTime - prevTime;
            if (deltaCpu > 0 && elapsed > 0)
            {
                float elapsedMinutes = elapsed / 60000f;
                float cpuLoad = (float)deltaCpu / elapsedMinutes;

                if (smoothCount <= 0)
                {
                    smoothCount = 1;
                    smoothedLoad = cpuLoad;
                }
                else
                {
                    float average = smoothedLoad * smoothCount;

                    smoothCount++;

                    smoothedLoad = (average + cpuLoad) / smoothCount;
                }
            }
        }
    }

    public void setSmoothedLoad(float smoothedLoad)
    {
        this.smoothedLoad = smoothedLoad;
    }

    public long getSmoothCount()
    {
        return smoothCount;
    }

    public void setSmoothCount(long smoothCount)
    {
        this.smoothCount = smoothCount;
    }

    public long getSnapshotTotal()
    {
        return snapshotTotal;
    }

    public void resetSnapshot()
    {
        snapshotTotal = totalTime;
        accumulated = 0;
    }

    public void setSnapshotTotal(long snapshotTotal)
    {
        this.snapshotTotal = snapshotTotal;
    }

    public long getAccumulated()
    {
        return accumulated;
    }

    /**
     * The float sum is narrowed back to long, so any fraction is dropped.
     */
    public void accumulate()
    {
        accumulated += deltaCpu;
    }

    public void setAccumulated(long accumulated)
    {
        this.accumulated = accumulated;
    }

    public float getCurrentLoad()
    {
        return currentLoad;
    }

    public void setCurrentLoad(float currentLoad)
    {
        this.currentLoad = currentLoad;
    }

    public float getDeltaCpu()
    {
        return deltaCpu;
    }

    /**
     * elapsed is a wall counter supplied by the caller. Its difference from the last call gives
     * the window dt, and it is stored as prevWallTime even when no load is computed. Both outputs
     * start at 0, so a missing previous time, no elapsed time or zero CPU use all leave a load of
     * 0.
     */
    public void updateLoad(long elapsed)
    {
        currentLoad = 0;
        deltaCpu = 0;

        if (prevTime > 0)
        {
            long elapsedTime = currentTime - prevTime;
            if (elapsedTime > 0)
            {
                float dt;
                float ellapsedMinutes;

                // A positive previous total no larger than the new one gives a normal delta.
                // Otherwise, on a first sample or a counter that went backwards, the whole total
                // becomes the delta and elapsed becomes the window.
                if (prevTotalTime > 0 && totalTime >= prevTotalTime)
                {
                    deltaCpu = totalTime - prevTotalTime;
                    dt = elapsed - prevWallTime;
                }
                else
                {
                    deltaCpu = totalTime;
                    dt = elapsed;
                }

                if (deltaCpu > 0)
                {
                    // Under a minute the raw delta and window are kept; from one minute up both
                    // are scaled per minute. Example: 3000 ticks over 120000 ms is 2 minutes,
                    // giving a load of 1500.
                    if (elapsedTime < 60000)
                    {
                        currentLoad = deltaCpu;
                        currentWindow = dt;
                    }
                    else
                    {
                        ellapsedMinutes = elapsedTime / 60000f;
                        currentLoad = deltaCpu / ellapsedMinutes;
                        currentWindow = dt / ellapsedMinutes;
                    }
                }
            }
        }

        prevWallTime = elapsed;
    }

    public void setDeltaCpu(float deltaCpu)
    {
        this.deltaCpu = deltaCpu;
    }

    public float getCurrentWindow()
    {
        return currentWindow;
    }

    public void setCurrentWindow(float currentWindow)
    {
        this.currentWindow = currentWindow;
    }

    public long getCurrentTime()
    {
        return currentTime;
    }

    /**
     * The old time moves into prevTime, so after the first call prevTime is 0 and the update
     * methods skip that sample.
     */
    public void setCurrentTime(long currentTime)
    {
        prevTime = this.currentTime;
        this.currentTime = currentTime;
    }

    public long getPrevTime()
    {
        return prevTime;
    }

    public void setPrevTime(long time)
    {
        prevTime = time;
    }

    public void setCachedValue(long cachedValue)
    {
        this.cachedValue = cachedValue;
    }
}
