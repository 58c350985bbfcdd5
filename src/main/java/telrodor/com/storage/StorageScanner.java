/*
 * Finds candidate storage directories by reading /proc/partitions and /proc/mounts.
 * getVolumeEntries keeps partitions with major number 179, parses the mount lines and hands both
 * lists to matchVolumes. matchVolumes returns at most one mount/partition pair, falling back to
 * the StorageManager volume paths through reflection when a Context is given. getStoragePaths
 * treats that pair as the primary mount and compares it, mostly by total size, with the
 * Environment directories and the EXTERNAL_STORAGE and SECONDARY_STORAGE variables to decide which
 * paths to list. Sizes are cached in static fields shared by all instances, and getUsablePaths
 * drops any listed path equal to the matched mount point.
 */
package telrodor.com.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import telrodor.com.app.FileUtils;

/**
 * Class to scan the file system and discover attached storage devices.  Falls back to
 * reflection on the StorageManager when the mount tables give no result.
 */

public class StorageScanner {

    /**
     * Total bytes of the Environment external directory; static, so shared by every instance for
     * the life of the process, and 0 means not measured yet or the measurement failed.
     */
    private static long externalSize = 0;
    /**
     * Total bytes at the EXTERNAL_STORAGE path; stays 0 while that variable is unset.
     */
    private static long envExternalSize = 0;
    /**
     * Total bytes measured on the raw SECONDARY_STORAGE value, before it is narrowed to one
     * readable path.
     */
    private static long envSecondarySize = 0;
    /**
     * Total bytes of the data directory.
     */
    private static long dataSize = 0;
    /**
     * Total bytes of the first primary mount measured in this process; later calls reuse it even
     * if another mount is matched.
     */
    private static long primarySize = 0;
    /**
     * Total bytes of the resolved secondary path, cached the same way as primarySize.
     */
    private static long secondaryFileSize = 0;

    /**
     * Discover available file storage paths for the device.  Some of the discovered storage is accessible
     * by the standard file API and some of it is not.
     */
    public List<File> getStoragePaths() {
        // Nothing removes entries once added, so callers get the candidates in the order added;
        // the list can end up empty when no size check passes.
        List<File> results = new ArrayList<>();

        // Decides between the two branches below, together with whether a mount was matched.
        int sdkVersion = Build.VERSION.SDK_INT;
        File primaryFile = null;
        File extraExternalStorage = null;

        // Gather up as much information as we can
        File internalStorage = Environment.getDataDirectory();
        // Either environment variable below is null when unset, and each later use checks for
        // that.
        File externalStorage = Environment.getExternalStorageDirectory();
        String envExternalStorage = System.getenv("EXTERNAL_STORAGE");
        String envSecondaryStorage = System.getenv("SECONDARY_STORAGE");

        // Initialize all of the sizes for all of the discovered storage
        {
            // Each size is measured on its own while it is still 0.
            if (dataSize == 0) {
                // getTotalBytes returns 0 on failure, so a failed measurement is tried again on
                // the next call.
                dataSize = StorageUtils.getTotalBytes(internalStorage);
            }
            if (externalSize == 0) {
                externalSize = StorageUtils.getTotalBytes(externalStorage);
            }

            // With EXTERNAL_STORAGE unset, envExternalSize stays 0 and the later comparisons treat
            // that path as having size 0.
            if ((envExternalStorage != null) && (envExternalSize == 0)) {
                envExternalSize = StorageUtils.getTotalBytes(new File(envExternalStorage));
            }

            if ((envSecondaryStorage != null) && (envSecondarySize == 0)) {
                // Measured on the raw value, so when the variable holds several colon-separated
                // paths the whole string is used as one path here.
                envSecondarySize = StorageUtils.getTotalBytes(new File(envSecondaryStorage));
            }
        }

        // There are potentially multiple external storage paths that are separated by a
        // colon (:) character.  If we see one of those, take the first one that can be
        // read on this device.
        if ((envSecondaryStorage != null) && (!envSecondaryStorage.isEmpty())) {
            // Example: "/a::/b" splits to ["/a", "", "/b"], and removeAll drops the empty piece.
            ArrayList<String> ss = new ArrayList<>(Arrays.asList(envSecondaryStorage.split(":")));
            ss.removeAll(Collections.singleton(""));
            Iterator<String> sssIter = ss.iterator();
            while (sssIter.hasNext()) {
                String item = sssIter.next();
                try {
                    // canRead is the only test; a SecurityException from it is printed and the
                    // next piece is tried. Example: if /a cannot be read and /b can,
                    // envSecondaryStorage becomes "/b".
                    if (new File(item).canRead()) {
                        envSecondaryStorage = item;
                        break;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            // When no piece was readable the variable still holds the whole original string, so
            // this sets it to null unless that string itself is a readable path; later code sees
            // one readable path or null.
            if (!(new File(envSecondaryStorage)).canRead()) {
                envSecondaryStorage = null;
            }
        }

        // Passing null skips the reflection fallback in matchVolumes, and the returned list is
        // never null and holds at most one entry.
        List<VolumeEntry> mounts = this.getVolumeEntries(null);
        // This pre-KitKat branch runs only when a mount was matched; an empty match, or KitKat and
        // later, goes to the else branch.
        if ((mounts != null) && (mounts.size() > 0) && (sdkVersion < Build.VERSION_CODES.KITKAT)) {

            // Takes the first entry whose mount point does not contain "asec"; if the single entry
            // does, primaryFile stays null and only the data directory can be added below.
            Iterator<VolumeEntry> iterMount = mounts.iterator();
            while (iterMount.hasNext()) {
                VolumeEntry entry = iterMount.next();
                try {
                    MountInfo mount = entry.pair.first;
                    if (!mount.mountPoint.contains("asec")) {
                        primaryFile = (new File(mount.mountPoint));

                        if (primarySize == 0) {
                            primarySize = StorageUtils.getTotalBytes(primaryFile);
                        }

                        break;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            // Set the Environmental External Storage if it wasn't valid
            if ((externalSize == envExternalSize) || (envExternalStorage == null)) {
                // Example: EXTERNAL_STORAGE names the same volume as the external directory, so
                // both sizes are 16 GB and the variable is replaced by the external directory's
                // absolute path; an unset variable is replaced as well, while envExternalSize
                // keeps its earlier value.
                envExternalStorage = externalStorage.getAbsolutePath();
            }

            // Use the external storage as an extra entry when it matches the secondary storage size
            if ((envSecondaryStorage != null)
                    && (externalSize == envSecondarySize)) {
                extraExternalStorage = externalStorage;
            } else {
                extraExternalStorage = null;
            }

            // Add in the potential locations to the list...
            if ((primaryFile != null)) {
                // True when a secondary path survived the readability check, its string differs
                // from the primary path and its raw size differs from the primary size; example:
                // primary 8 GB against secondary 32 GB gives true.
                boolean isSecondaryExternalStorage = ((envSecondaryStorage != null)
                        && (!envSecondaryStorage.equals(primaryFile.toString()))
                        && (envSecondarySize != primarySize));

                if (isSecondaryExternalStorage) {
                    File secondaryFile = new File(envSecondaryStorage);
                    boolean isEnvExternalStorage = false;

                    if (secondaryFileSize == 0) {
                        secondaryFileSize = StorageUtils.getTotalBytes(secondaryFile);
                    }

                    // Compares the size measured on the raw variable with the size of the resolved
                    // path; they can differ when the raw value was a colon list narrowed above.
                    if ((extraExternalStorage != null)
                            && (envSecondarySize != secondaryFileSize)) {
                        isEnvExternalStorage = true;
                    }

                    if (isEnvExternalStorage) {
                        results.add(extraExternalStorage);
                    }

                    // Pre-KitKat order: the optional external directory, then the secondary path,
                    // then the primary mount.
                    results.add(secondaryFile);
                    results.add(primaryFile);
                } else {
                    results.add(primaryFile);
                }

                // Also add the storage named by the environment variable when it differs
                boolean isEnvExternalStorage = (!(primaryFile.equals(new File(envExternalStorage)))
                        && (primarySize != envExternalSize));
                // File.equals compares path strings, so the same directory under another spelling
                // counts as different, and the size check then keeps out a volume of the same
                // total size.
                if (isEnvExternalStorage) {
                    try {
                        // This is where the Environmental External Storage is different
                        File envExternalFile = new File(envExternalStorage);
                        results.add(envExternalFile);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

            }

            // On some devices, the data size is the same as the external size... we don't
            // want to show this as it provides no value.
            if ((externalSize != dataSize) && (externalSize - StorageUtils.getAvailableBytes(externalStorage) != dataSize - StorageUtils.getAvailableBytes(internalStorage))) {
                // The data directory is listed only when both its total and its used bytes (total
                // minus available) differ from the external directory's; example: external 16 GB
                // with 4 GB free (12 GB used) and data 12 GB with 2 GB free (10 GB used) differ in
                // both, so data is listed, while equal 16 GB totals leave it out.
                results.add(internalStorage);
            }
        } else {
            // Look for the primary storage among the mounts
            Iterator<VolumeEntry> iterMount = mounts.iterator();
            // Reached on KitKat and later, or when nothing matched; with an empty list this loop
            // does nothing and the no-mount fallback below runs.
            while (iterMount.hasNext()) {
                VolumeEntry entry = iterMount.next();
                try {
                    MountInfo mount = entry.pair.first;
                    if (!mount.mountPoint.contains("asec")) {
                        primaryFile = (new File(mount.mountPoint));

                        if (primarySize == 0) {
                            primarySize = StorageUtils.getTotalBytes(primaryFile);
                        }

                        break;
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }


            // With a primary mount this branch adds only the external directory and the
            // environment path; the primary and secondary paths serve only for comparison and are
            // not listed.
            if ((primaryFile != null)) {
                // Set the Environmental External Storage if it wasn't valid
                if ((externalSize == envExternalSize) || (envExternalStorage == null)) {
                    envExternalStorage = externalStorage.getAbsolutePath();
                }

                // Use the external storage as an extra entry when it differs from the secondary storage size
                if ((envSecondaryStorage != null)
                        && (externalSize != envSecondarySize)) {
                    extraExternalStorage = externalStorage;
                } else {
                    extraExternalStorage = null;
                }

                // Add in the potential locations to the list...
                boolean isSecondaryExternalStorage = ((envSecondaryStorage != null)
                        && (!envSecondaryStorage.equals(primaryFile.toString()))
                        && (envSecondarySize != primarySize));

                // Same test as in the pre-KitKat branch, but here it only decides whether the
                // external directory is added; secondaryFile is measured and compared, never
                // added.
                if (isSecondaryExternalStorage) {
                    File secondaryFile = new File(envSecondaryStorage);
                    boolean isSecondaryStorageAccessible = false;

                    if (secondaryFileSize == 0) {
                        secondaryFileSize = StorageUtils.getTotalBytes(secondaryFile);
                    }

                    if ((extraExternalStorage != null)
                            && (envSecondarySize != secondaryFileSize)) {
                        isSecondaryStorageAccessible = true;
                    }

                    if (isSecondaryStorageAccessible) {
                        results.add(extraExternalStorage);
                    }
                }

                // Also add the storage named by the environment variable when it differs
                boolean isPrimaryStorage = (!primaryFile.getAbsolutePath().equals(envExternalStorage)
                        && (envExternalSize != primarySize));
                // Compares absolute path strings rather than File objects; example: primary "/x"
                // against environment "/y" with different sizes adds "/y".
                if (isPrimaryStorage) {
                    try {
                        // This is where the Environmental External Storage is different
                        File envExternalFile = new File(envExternalStorage);
                        results.add(envExternalFile);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

            } else {
                // No usable mount was found, fall back to the environment paths
                if (externalSize != envExternalSize) {
                    // With no primary mount the external directory is always added, and the
                    // environment path as well when the sizes differ and the variable is set;
                    // example: EXTERNAL_STORAGE unset gives envExternalSize 0, so the sizes differ
                    // but the path is null and only the external directory is added.
                    results.add(externalStorage);
                    if (envExternalStorage != null) {
                        results.add(new File(envExternalStorage));
                    }
                } else {
                    results.add(externalStorage);
                }

                // The secondary path is added when it passed the readability check and its raw
                // size differs from the external directory's.
                if ((envSecondaryStorage != null) && (externalSize != envSecondarySize)) {
                    try {
                        results.add(new File(envSecondaryStorage));
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }

            // On some devices, the data size is the same as the external size... we don't
            // want to show this as it provides no value.
            if ((externalSize != dataSize)
                    && (externalSize - StorageUtils.getAvailableBytes(externalStorage) != dataSize - StorageUtils.getAvailableBytes(internalStorage))) {
                // Same data-directory rule as in the pre-KitKat branch.
                results.add(internalStorage);
            }
        }

        return results;
    }

    /**
     * Discover the storage paths that are not themselves a matched volume mount point.
     */
    public List<File> getUsablePaths() {
        // Removes each listed path whose absolute path string equals the matched mount point; the
        // match list holds at most one entry, so only that one string is filtered, every copy of
        // it. The files in /proc are read again here, separately from the read inside
        // getStoragePaths.
        List<File> storagePaths = this.getStoragePaths();
        List<File> usablePaths = new ArrayList<File>();

        List<VolumeEntry> mounts = this.getVolumeEntries(null);

        Iterator<File> iterFile = storagePaths.iterator();
        while (iterFile.hasNext()) {
            File storagePath = iterFile.next();
            boolean found = false;

            Iterator<VolumeEntry> iterMount = mounts.iterator();
            search:
            while (iterMount.hasNext()) {
                MountInfo mount = iterMount.next().pair.first;

                // Exact, case-sensitive string comparison, so another spelling of the same
                // directory, such as one reached through a symbolic link, stays in the list.
                if (storagePath.getAbsolutePath().equals(mount.mountPoint)) {
                    found = true;
                    break search;
                }
            }

            if (!found) {
                usablePaths.add(storagePath);
            }
        }

        return usablePaths;
    }

    /**
     * Return the list of device mounts that we have access to.
     *
     * @param context Context of the application's current activity state.  Can be null.
     */
    public ArrayList<VolumeEntry> getVolumeEntries(Context context) {

        // Only partitions whose major number equals 179 are kept, where -1 would take every major;
        // the Context matters only for the reflection fallback in matchVolumes.
        ArrayList<PartitionInfo> parts = this.readPartitions(179);
        ArrayList<MountInfo> mounts = this.readMounts();

        ArrayList<VolumeEntry> result = this.matchVolumes(mounts, parts, context);

        return result;
    }

    /**
     * For each partition in file order, finds mounts whose device string contains its major and
     * minor joined by ':', '_' or ','; example: partition 179/1 matches a device containing
     * "179:1". The result is filled at most once, so the first qualifying pair wins and every
     * later candidate is skipped.
     */
    private ArrayList<VolumeEntry> matchVolumes(ArrayList<MountInfo> mountList, ArrayList<PartitionInfo> partitionList, Context context) {
        ArrayList<VolumeEntry> result = new ArrayList<VolumeEntry>();

        if (mountList != null && partitionList != null) {
            Iterator<PartitionInfo> iterPartition = partitionList.iterator();
            while (iterPartition.hasNext()) {
                PartitionInfo partition = iterPartition.next();

                String patDigits = partition.major + ":" + partition.minor;
                String patUnderscore = partition.major + "_" + partition.minor;
                String patComma = partition.major + "," + partition.minor;

                Iterator<MountInfo> iterMount = mountList.iterator();
                while (iterMount.hasNext()) {
                    MountInfo mount = iterMount.next();

                    if (mount.device.contains(patDigits)
                            || mount.device.contains(patUnderscore)
                            || mount.device.contains(patComma)) {
                        // Tests every partition whose name is a prefix of this one's, including
                        // the partition itself; example: "disk" and "disk1" are both tested for
                        // "disk1".
                        Iterator<PartitionInfo> iterPartition2 = partitionList.iterator();
                        while (iterPartition2.hasNext()) {
                            PartitionInfo partition2 = iterPartition2.next();

                            if (partition.deviceName.startsWith(partition2.deviceName)) {
                                // Only block devices that report themselves as SD are taken
                                String[] removableRaw = FileUtils.readFile("/sys/block/" + partition2.deviceName + "/device/type").split(System.getProperty("line.separator"));
                                // Only the first line of the sysfs type file counts, compared
                                // ignoring case; a device reporting anything else is passed over.
                                if (removableRaw != null && removableRaw.length >= 1 && removableRaw[0].equalsIgnoreCase("SD")) {
                                    // Keeps only non-empty path segments; example:
                                    // "/mnt/media_rw/card" gives [mnt, media_rw, card].
                                    ArrayList<String> zePrimaryStorageList = new ArrayList<String>(Arrays.asList(mount.mountPoint.split("/")));
                                    zePrimaryStorageList.removeAll(Collections.singleton(""));

                                    // Prefer another readable mount point with the same last path segment
                                    Iterator<MountInfo> iterMount2 = mountList.iterator();
                                    while (iterMount2.hasNext()) {
                                        MountInfo mount2 = iterMount2.next();
                                        int index;
                                        ArrayList<String> zePrimaryStorageList2 = new ArrayList<String>(Arrays.asList(mount2.mountPoint.split("/")));
                                        zePrimaryStorageList2.removeAll(Collections.singleton(""));
                                        // Skipped unless both mount points have at least two
                                        // segments with the same last segment ignoring case, and
                                        // nothing is stored yet; the mount itself also passes, so
                                        // the first qualifying mount in /proc/mounts order is
                                        // taken. Example: "/storage/card" pairs with
                                        // "/mnt/media_rw/card".
                                        if (zePrimaryStorageList2.size() <= 1 || zePrimaryStorageList.size() <= 1 || result.size() != 0 || (!((String) zePrimaryStorageList2.get(zePrimaryStorageList2.size() - 1)).equalsIgnoreCase((String) zePrimaryStorageList.get(zePrimaryStorageList.size() - 1)))) {
                                            continue;
                                        }
                                        try {
                                            // An exception from canRead is printed and the next
                                            // mount is tried.
                                            if ((new File(mount2.mountPoint)).canRead()) {

                                                index = 0;
                                                Iterator<VolumeEntry> iterResult = result.iterator();
                                                while (iterResult.hasNext()) {
                                                    VolumeEntry entry = iterResult.next();
                                                    if (entry.pair.first.mountPoint.equalsIgnoreCase(mount2.mountPoint)) {
                                                        index++;
                                                    }
                                                }

                                                if (index == 0) {
                                                    if (result.size() == 0) {
                                                        VolumeEntry entry = new VolumeEntry();
                                                        // Pairs the other mount point with the partition
                                                        // found through the device numbers, then leaves the
                                                        // search loop.
                                                        entry.pair = new Pair<MountInfo, PartitionInfo>(mount2, partition);
                                                        result.add(entry);
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }
                                    }
                                    // Fallback when no same-named mount was readable, including
                                    // single-segment mount points such as "/card": the matched
                                    // mount itself is stored if readable.
                                    if (result.size() == 0) {
                                        try {
                                            if ((new File(mount.mountPoint)).canRead()) {

                                                int index = 0;
                                                Iterator<VolumeEntry> iterResult = result.iterator();
                                                while (iterResult.hasNext()) {
                                                    VolumeEntry entry = iterResult.next();
                                                    if (entry.pair.first.mountPoint.equalsIgnoreCase(mount.mountPoint)) {
                                                        index++;
                                                    }
                                                }

                                                if (index == 0) {
                                                    if (result.size() == 0) {
                                                        VolumeEntry entry = new VolumeEntry();
                                                        entry.pair = new Pair<MountInfo, PartitionInfo>(mount, partition);
                                                        result.add(entry);
                                                    }
                                                }
                                            }
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // Runs only when nothing matched and a Context was given; getStoragePaths and
        // getUsablePaths pass null, so for them it never runs.
        if ((result != null) && (result.size() == 0) && (context != null)) {
            //try using reflection to get hold of the list of mount points

            String[] mountPoints = null;
            try {
                // Only the four checked reflection exceptions are caught; a runtime exception,
                // such as a failed cast, reaches the caller.
                Class<?> zeClass = Class.forName("android.os.storage.StorageManager");
                Method zeMethod = zeClass.getMethod("getVolumePaths");
                zeMethod.setAccessible(true);
                mountPoints = (String[]) zeMethod.invoke(context.getSystemService(Context.STORAGE_SERVICE));
            } catch (java.lang.ClassNotFoundException exc) {
                exc.printStackTrace();
            } catch (java.lang.NoSuchMethodException exc) {
                exc.printStackTrace();
            } catch (java.lang.reflect.InvocationTargetException exc) {
                exc.printStackTrace();
            } catch (java.lang.IllegalAccessException exc) {
                exc.printStackTrace();
            }

            // Needs at least two paths and uses the second; the entry carries only a mount point
            // and a null partition, so code reading pair.second must allow null.
            if ((mountPoints != null) && (mountPoints.length > 1)) {
                VolumeEntry entry = new VolumeEntry();
                MountInfo mount = new MountInfo();
                mount.mountPoint = mountPoints[1];
                entry.pair = new Pair<MountInfo, PartitionInfo>(mount, null);
                entry.pair.first.mountPoint = mountPoints[1];
                result.add(entry);
            }

        }

        return result;
    }

    /**
     * Rows are split on single spaces with empty pieces removed; a row with fewer than four fields
     * is ignored, and a row whose numbers fail to parse is printed and skipped. The block-count
     * column goes into sectors. Example: "179 1 15558144 disk1" is kept for partitionType 179.
     */
    private ArrayList<PartitionInfo> readPartitions(int partitionType) {
        ArrayList<PartitionInfo> result = new ArrayList<PartitionInfo>();

        //get raw partitions list
        String[] zeRaw = FileUtils.readFile("/proc/partitions").split(System.getProperty("line.separator"));
        // Starting at index 2 skips the header line and the blank line that follows it.
        int i = 2;
        while (i < zeRaw.length) {
            try {
                //format of the /proc/partitions file is:
                //8       32    1953514584 sdc8
                //major minor #blocks name
                ArrayList<String> zeFields = new ArrayList<String>(Arrays.asList(zeRaw[i].split(" ")));
                zeFields.removeAll(Collections.singleton(""));
                if (zeFields.size() >= 4) {
                    PartitionInfo zePartition = new PartitionInfo();
                    zePartition.major = Integer.parseInt(zeFields.get(0));
                    zePartition.minor = Integer.parseInt(zeFields.get(1));
                    zePartition.sectors = Long.parseLong(zeFields.get(2));
                    zePartition.deviceName = zeFields.get(3);
                    //we obviously need a name, and a partition type of -1 takes every major
                    if (!zePartition.deviceName.isEmpty() && (partitionType == -1 || zePartition.major == partitionType)) {
                        result.add(zePartition);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            ++i;
        }

        return result;
    }

    /**
     * Builds one MountInfo per line with at least four space-separated fields, ignoring later
     * fields; example: "dev /mnt/card vfat rw 0 0" gives device "dev", mount point "/mnt/card",
     * type "vfat" and options "rw". Unlike readPartitions, no leading line is skipped and no
     * number is parsed.
     */
    private ArrayList<MountInfo> readMounts() {
        ArrayList<MountInfo> result = new ArrayList<MountInfo>();


        String[] listRaw = FileUtils.readFile("/proc/mounts").split(System.getProperty("line.separator"));
        int i = 0;
        while (i < listRaw.length) {
            ArrayList<String> listFields = new ArrayList<String>(Arrays.asList(listRaw[i].split(" ")));
            listFields.removeAll(Collections.singleton(""));
            if (listFields.size() >= 4) {
                MountInfo mount = new MountInfo();
                mount.device = listFields.get(0);
                mount.mountPoint = listFields.get(1);
                mount.fsType = listFields.get(2);
                mount.options = listFields.get(3);
                if (!mount.device.isEmpty() && !mount.mountPoint.isEmpty()) { //partition without a device or a mount point are useless for us
                    result.add(mount);
                }
            }

            ++i;
        }


        return result;
    }

}
