/*
 * Writes files of known sizes under a fixed folder on external storage and checks which ones
 * WhatsAppScanner sorts into sent images, voice notes and database backups, and what computeTotals
 * adds up.
 */
package com.telrodor.simplitecapp.util;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppScannerTest {

    private static File write(String relative, int bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "WhatsApp/" + relative);
        // Parent folders are created first, since the media paths are several levels deep.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void findsMediaUnderTheWhatsAppFolder() throws IOException {
        File sentImage = write("Media/WhatsApp Images/Sent/a.jpg", 100);
        File voiceNote = write("Media/WhatsApp Voice Notes/201901/b.opus", 20);
        File oldBackup = write("Databases/msgstore-2019-01-01.1.db.crypt12", 5);

        WhatsAppScanner scanner = new WhatsAppScanner();
        scanner.scanFiles();

        assertEquals(1, scanner.getSentImageFiles().size());
        assertEquals(sentImage.getAbsolutePath(), scanner.getSentImageFiles().get(0).getAbsolutePath());
        assertEquals(voiceNote.getAbsolutePath(), scanner.getVoiceNoteFiles().get(0).getAbsolutePath());
        assertEquals(oldBackup.getAbsolutePath(), scanner.getDatabaseFiles().get(0).getAbsolutePath());
        ScanTotals totals = scanner.computeTotals();
        assertEquals(3, totals.fileCount);
        // 100 + 20 + 5 bytes over the three files gives 125.
        assertEquals(125, totals.totalBytes);
    }

    @Test
    public void leavesOutTheLiveDatabaseMarkersAndDeeperSentFolders() throws IOException {
        // The undated database name is left out, while a dated backup like the one in the other
        // test is kept.
        write("Databases/msgstore.db.crypt12", 5);
        // .nomedia is not counted as an image, and c.jpg sits one folder below Sent, which is not
        // searched.
        write("Media/WhatsApp Images/Sent/.nomedia", 0);
        write("Media/WhatsApp Images/Sent/old/c.jpg", 10);

        WhatsAppScanner scanner = new WhatsAppScanner();
        scanner.scanFiles();

        assertEquals(0, scanner.getDatabaseFiles().size());
        assertEquals(0, scanner.getSentImageFiles().size());
        // Totals cover only the files the scanner lists, so they come to zero here.
        assertEquals(0, scanner.computeTotals().fileCount);
    }
}
