/*
 * Holds one partition's device numbers, size, name and attached mounts; every field starts at
 * zero, empty or an empty list.
 */
package telrodor.com.storage;

import java.util.ArrayList;

public class PartitionInfo {
    public int major = 0;
    public int minor = 0;
    public long sectors = 0;
    public long startSector = 0;
    public long endSector = 0;
    public String deviceName = "";
    public ArrayList<MountInfo> mounts = new ArrayList<MountInfo>();
}
