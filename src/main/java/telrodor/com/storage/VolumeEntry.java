package telrodor.com.storage;

import android.util.Pair;

/**
 * first is the mount; second is null for entries built from StorageManager paths.
 */
public class VolumeEntry {
    /** Hold a pair up of the mount and partition information */
    public Pair<MountInfo, PartitionInfo> pair;
}
