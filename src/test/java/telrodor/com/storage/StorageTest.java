/*
 * Robolectric tests for StoragePaths and StorageUtils. They cover scan-path discovery after init,
 * document lookup for an unknown path, and the file-type rule. They also cover getStorageStats
 * summing StatFs figures from the shadow over primary and secondary paths.
 */
package telrodor.com.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import telrodor.com.app.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void discoveryListsTheExternalStorageDirectory() {
        StoragePaths paths = StoragePaths.getInstance();
        // init with a context comes before listScanPaths.
        paths.init(RuntimeEnvironment.getApplication());
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();

        List<String> all = paths.listScanPaths(StoragePaths.ScanScope.ALL);
        assertTrue(all.toString(), all.contains(external));
        List<String> downloads = paths.listScanPaths(StoragePaths.ScanScope.INTERNAL_DOWNLOAD);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                downloads.get(0));
        // A path under no known storage gives no document file.
        assertNull(paths.findDocumentFile(RuntimeEnvironment.getApplication(), "/storage/card/a.mp3"));
    }

    @Test
    public void fileTypeIsTheLowerCaseExtension() {
        StoragePaths paths = StoragePaths.getInstance();
        // The type is everything after the first dot, lower-cased: "a.LOG.1" gives "log.1", and a
        // name without a dot gives "".
        assertEquals("log.1", paths.getFileType("a.LOG.1"));
        assertEquals("jpg", paths.getFileType("x.JPG"));
        assertEquals("", paths.getFileType("README"));
    }

    @Test
    public void statsSumPrimaryAndSecondaryPaths() {
        File a = new File("/tmp/a");
        File b = new File("/tmp/b");
        // Arguments are block count, free blocks and available blocks, at the shadow's 4096-byte
        // block size.
        ShadowStatFs.registerStats(a, 100, 40, 30);
        ShadowStatFs.registerStats(b, 200, 100, 50);
        StorageStats stats = StorageUtils.getStorageStats(Arrays.asList(a), Arrays.asList(b));
        long block = 4096;
        assertEquals(100 * block, stats.primaryTotalBytes);
        assertEquals(30 * block, stats.primaryAvailableBytes);
        // Totals sum both lists: (100 + 200) blocks; available uses available blocks, 30 + 50 =
        // 80, not the free ones.
        assertEquals(300 * block, stats.totalBytes);
        assertEquals(80 * block, stats.availableBytes);
        // Null path lists give a total of 1 byte, not 0.
        assertEquals(1, StorageUtils.getStorageStats(null, null).totalBytes);
    }
}
