/*
 * Holds received and transmitted byte counts for one uid. The two-argument constructor sets only
 * the byte counts, so uid stays 0 until setUid is called.
 */
package telrodor.com.simplibooster.CPU;

/**
 * Holds Rx and Tx traffic counts
 * for a uid.
 *
 */
public class TrafficCount
{
    private int uid = 0;
    private long rxBytes = 0;
    private long txBytes = 0;

    public TrafficCount()
    {
    }

    public TrafficCount(long rxBytes, long txBytes)
    {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public int getUid() { return uid; }

    public void setUid(int nId) { uid = nId; }

    public long getRxBytes() { return rxBytes; }

    public void setRxBytes(long bytes) { rxBytes = bytes; }

    public long getTxBytes() { return txBytes; }

    public void setTxBytes(long bytes) { txBytes = bytes; }
}
