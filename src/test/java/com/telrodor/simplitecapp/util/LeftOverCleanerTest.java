/*
 * Tests LeftOverCleaner against folders on Robolectric's external storage: a package's data and
 * obb folders under Android, plus the folder named in its app-list row, are measured and deleted
 * together, while another package's folders stay. Rows are added with the footer as package name
 * and the message as folder name.
 */
package com.telrodor.simplitecapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.telrodor.simplitecapp.LeftOverInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeftOverCleanerTest {

    private final File root = Environment.getExternalStorageDirectory();
    private final LeftOverCleaner cleaner = new LeftOverCleaner();

    @Before
    public void setUp() {
        // Rows are added after init and the checks still see them, so the cleaner reads the table
        // when asked, not during init.
        cleaner.init();
    }

    private File dirWithFile(String path, int bytes) throws IOException {
        File dir = new File(root, path);
        // writeByteArrayToFile creates the missing parent folders and writes that many zero bytes.
        FileUtils.writeByteArrayToFile(new File(dir, "f.bin"), new byte[bytes]);
        return dir;
    }

    private void addRow(String packageName, String folder) {
        LeftOverInfo row = new LeftOverInfo();
        row.setFooter(packageName);
        row.setMessage(folder);
        new DatabaseHelper(RuntimeEnvironment.getApplication())
                .insertObject(null, row, DatabaseHelper.TableType.APPLIST, 5);
    }

    @Test
    public void measuresAndDeletesOnlyThePackagesFolders() throws IOException {
        File data = dirWithFile("Android/data/org.example.gone", 100);
        File obb = dirWithFile("Android/obb/org.example.gone", 50);
        File named = dirWithFile("GoneFiles", 25);
        addRow("org.example.gone", "GoneFiles");
        File otherData = dirWithFile("Android/data/org.example.kept", 10);
        File otherNamed = dirWithFile("KeptFiles", 10);
        addRow("org.example.kept", "KeptFiles");

        // 175 is 100 from data, 50 from obb and 25 from the named folder.
        assertEquals(175L, cleaner.getLeftOverSize("org.example.gone"));
        assertTrue(cleaner.deleteLeftOvers("org.example.gone"));

        assertFalse(data.exists());
        assertFalse(obb.exists());
        assertFalse(named.exists());
        assertTrue(otherData.exists());
        assertTrue(otherNamed.exists());
        assertEquals(0L, cleaner.getLeftOverSize("org.example.gone"));
    }

    @Test
    public void nothingFoundIsNoSuccessAndAnEmptyRowNeverNamesTheRoot() throws IOException {
        dirWithFile("Android/data/org.example.kept", 10);
        // An empty folder name must not make the cleaner measure or delete the storage root
        // itself.
        addRow("org.example.blank", "");

        assertEquals(0L, cleaner.getLeftOverSize("org.example.blank"));
        // With nothing to delete, deleteLeftOvers reports false.
        assertFalse(cleaner.deleteLeftOvers("org.example.blank"));
        assertTrue(new File(root, "Android/data/org.example.kept").exists());
    }
}
