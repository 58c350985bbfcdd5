package telrodor.com.storage;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import telrodor.com.app.StoragePaths;

public class StorageUtils {
    // Static

    /**
     * Return the used percentage of the known storage directories, or 0
     * when they cannot be listed or measured.
     */
    public static int getUsedPercent() {
        // Starts the result at 0, returned as is on a RuntimeException or when
        // used or total bytes are not positive.
        int value = 0;
        long totalStorage;
        long usedStorage;

        try {
            // Determine the amount of storage available and used
            List<File> paths = StoragePaths.getInstance().getVolumeDirs();
            List<File> extraPaths = StoragePaths.getInstance().getExtraDirs();
            // Extra dirs are summed as primary and volume dirs as secondary; only the combined
            // totals are used here.
            StorageStats stats = StorageUtils.getStorageStats(extraPaths, paths);
            if (stats != null) {
                totalStorage = stats.primaryTotalBytes + stats.secondaryTotalBytes;
                usedStorage = totalStorage - stats.availableBytes;
            } else {
                totalStorage = 0;
                usedStorage = 0;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return value;
        }

        if (usedStorage > 0 && totalStorage > 0) {
            // Integer division truncates before rounding: 30 used of 120 gives 100*30/120 = 25;
            // 119 of 120 gives 99.
            value = Math.round(100L * usedStorage / totalStorage);
        }

        return value;
    }

    /**
     * Return an object holding aggregate storage stats across two sets of storage directories.
     *
     * @param primaryPaths   the directories counted into the primary totals.
     * @param secondaryPaths the directories counted into the secondary totals.
     * @return A single StorageStats object that contains the aggregate results.
     */
    public static StorageStats getStorageStats(List<File> primaryPaths, List<File> secondaryPaths) {
        // Null or empty lists add nothing; a path that cannot be measured adds 0.
        StorageStats stats = new StorageStats();

        stats.availableBytes = 0;
        stats.totalBytes = 0;
        stats.secondaryTotalBytes = 0;
        stats.primaryTotalBytes = 0;
        stats.secondaryAvailableBytes = 0;
        stats.primaryAvailableBytes = 0;

        // Collect up all the primary available storage first
        if (primaryPaths != null && !primaryPaths.isEmpty()) {
            Iterator<File> iterFile = primaryPaths.iterator();
            while (iterFile.hasNext()) {
                File file = iterFile.next();
                stats.primaryAvailableBytes += StorageUtils.getAvailableBytes(file);
                stats.primaryTotalBytes += StorageUtils.getTotalBytes(file);
            }
        }

        // Then, add up all the secondary storage after that
        if (secondaryPaths != null && !secondaryPaths.isEmpty()) {

            Iterator<File> iterFile = secondaryPaths.iterator();
            while (iterFile.hasNext()) {
                File file = iterFile.next();
                stats.secondaryAvailableBytes += StorageUtils.getAvailableBytes(file);
                stats.secondaryTotalBytes += StorageUtils.getTotalBytes(file);
            }
        }

        // Ok... let's aggregate it all up
        stats.availableBytes = stats.secondaryAvailableBytes + stats.primaryAvailableBytes;
        stats.totalBytes = stats.secondaryTotalBytes + stats.primaryTotalBytes;

        // The total is used as a divisor, so never leave it at 0.
        if (stats.totalBytes == 0) { stats.totalBytes = 1; }

        return stats;
    }

    /**
     * Return the number of bytes of total storage at the given directory on the device.
     *
     * @param directory A File object, typically to the root of a storage location.
     * @return the total number of bytes the storage on the given path can contain, or 0 on error.
     */
    public static long getTotalBytes(File directory) {
        long bytes = 0;

        try {
            // Any failure, including a missing path or a null directory, is caught below and
            // leaves 0.
            StatFs stats = new StatFs(directory.getPath());

            // The long getters exist from API 18; older releases use the int getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytes = stats.getBlockCountLong() * stats.getBlockSizeLong();
            } else {
                // Both factors are widened before multiplying: 1,000,000 blocks of 4096 bytes is
                // 4,096,000,000, past the int maximum.
                bytes = (long) stats.getBlockCount() * (long) stats.getBlockSize();
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return bytes;
    }

    /**
     * Return the number of bytes of storage available at the given directory on the device.
     *
     * @param directory A File object, typically to the root of a storage location.
     * @return the number of bytes still available on the given path, or 0 on error.
     */
    public static long getAvailableBytes(File directory) {
        long bytes = 0;

        try {
            // Same API split and widening as getTotalBytes, using available blocks.
            StatFs stats = new StatFs(directory.getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytes = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
            } else {
                bytes = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return bytes;
    }
}
