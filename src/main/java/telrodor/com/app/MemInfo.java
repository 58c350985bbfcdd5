package telrodor.com.app;

/**
 * Total and free memory in bytes, as read from /proc/meminfo.
 */
public class MemInfo {

    public long totalBytes;
    public long freeBytes;
}
