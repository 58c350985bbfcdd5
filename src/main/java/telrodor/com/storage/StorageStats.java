/*
 * Holds byte totals and available bytes, overall and split into primary and secondary.
 */
package telrodor.com.storage;

public class StorageStats {

    public long totalBytes;
    public long availableBytes;
    public long primaryTotalBytes;
    public long secondaryTotalBytes;
    public long primaryAvailableBytes;
    public long secondaryAvailableBytes;

}
