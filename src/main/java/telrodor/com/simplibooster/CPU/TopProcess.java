/*
 * Holds one parsed process row from top: pid, priority, CPU percent, state, thread count, VSS,
 * RSS, policy, user and name. readTopOutput fills it field by field as header columns match, so
 * any column that is missing or can't be parsed stays at 0 or an empty string.
 */
package telrodor.com.simplibooster.CPU;

/**
 * TopProcess provides a structure to store
 * an entry from the 'top' command output.
 *
 */
public class TopProcess
{
    private int pid = 0;
    private int priority = 0;
    /**
     * Whole percent, parsed after readTopOutput strips the trailing percent sign.
     */
    private int cpuPercent = 0;
    private String state = "";
    private int threads = 0;
    /**
     * Both sizes are parsed from top's token with its last character removed.
     */
    private int vssKb = 0;
    private int rssKb = 0;
    private String policy = "";
    private String user = "";
    private String name = "";

    public int getPid()
    {
        return pid;
    }

    public void setPid(int pid)
    {
        this.pid = pid;
    }

    public void setPriority(int nPriority)
    {
        priority = nPriority;
    }

    public int getCpuPercent()
    {
        return cpuPercent;
    }

    public void setCpuPercent(int nCpuPercent)
    {
        cpuPercent = nCpuPercent;
    }

    public void setState(String strState)
    {
        state = strState;
    }

    public void setThreads(int nThreads)
    {
        threads = nThreads;
    }

    public void setVssKb(int nVssKb)
    {
        vssKb = nVssKb;
    }

    public void setRssKb(int nRssKb) { rssKb = nRssKb; }

    public void setPolicy(String policy)
    {
        this.policy = policy;
    }

    public void setUser(String strUser)
    {
        user = strUser;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String appName)
    {
        name = appName;
    }
}
