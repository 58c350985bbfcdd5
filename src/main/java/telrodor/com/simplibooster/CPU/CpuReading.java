/*
 * Carries one CPU reading for a process: its pid and name, a CpuStats, the computed percentage and
 * a timestamp. All fields are read and written directly, with no checks.
 */
package telrodor.com.simplibooster.CPU;

/**
 * Single CPU reading data transfer object.
 *
 */
public class CpuReading
{
    private int pid = 0;
    private String name = "";
    /**
     * Starts null and stays null until setStats is called, so getStats may return null.
     */
    private CpuStats stats = null;
    private float cpuPercent = 0;
    private long timestamp = 0;

    public int getPid()
    {
        return pid;
    }

    public void setPid(int pid)
    {
        this.pid = pid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public CpuStats getStats()
    {
        return stats;
    }

    public void setStats(CpuStats stats)
    {
        this.stats = stats;
    }

    public float getCpuPercent()
    {
        return cpuPercent;
    }

    public void setCpuPercent(float cpuPercent)
    {
        this.cpuPercent = cpuPercent;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
