/*
 * Round-trips the app's tables through DatabaseHelper: seeded rows are read, changed and written
 * back with updateObject, new rows are added with insertObject, and every table is then read again
 * and compared field by field. Each call names its table through TableType and casts the returned
 * Objects to that table's row class. The second test calls onUpgrade by hand and checks that it
 * empties user rows and reseeds the defaults.
 */
package com.telrodor.simplitecapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galtalor.Tiles.MobileSync.SyncOptions;
import com.telrodor.simplitecapp.DownloadItem;
import com.telrodor.simplitecapp.LeftOverInfo;
import com.telrodor.simplitecapp.coupling.ScanOptions;
import com.telrodor.simplitecapp.util.DatabaseHelper.TableType;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telrodor.com.app.CleanStats;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void appTablesRoundTrip() {
        // The seeded rows come first: one each in mobileclean, mobilesync_settings, main_table.
        SyncOptions sync = (SyncOptions) db.queryAllObjects(TableType.MOBILESYNCSETTINGS, 5).get(0);
        assertEquals("", sync.getLabel());
        sync.setLabel("desk");
        sync.setLocation("10.0.0.2");
        sync.setVerbose(false);
        sync.setDeleteAfter(true);
        // updateObject returns how many rows it changed: one, the seeded row whose id the read
        // filled in.
        assertEquals(1, db.updateObject(sync, TableType.MOBILESYNCSETTINGS, 5));

        CleanStats stats = (CleanStats) db.queryAllObjects(TableType.MAINTABLE, 5).get(0);
        stats.setEndTime(111L);
        stats.setBytesFreed(222L);
        stats.setMessage("campaign");
        // The stats update is not checked here; the read-back below verifies it.
        db.updateObject(stats, TableType.MAINTABLE, 5);

        // Constructor arguments two to four come back as title, hidden and enabled, as the checks
        // below show.
        db.insertObject(null, new ScanOptions(-1, "peer", true, false), TableType.MOBILECLEAN, 5);

        LeftOverInfo app = new LeftOverInfo();
        app.setHeader("tools");
        app.setMessage("Tool");
        app.setFooter("org.example.tool");
        // No row is seeded for the app list or the news feed, so these inserts are the only rows
        // there.
        db.insertObject(null, app, TableType.APPLIST, 5);

        DownloadItem news = new DownloadItem();
        news.setTitle("hash1");
        news.setLocalPath("Title");
        news.setProgress(7);
        news.setMimeType("text");
        news.setFileName("Open");
        news.setRetryCount(3);
        news.setMaxRetries(4);
        news.setDescription("http://example.org/");
        news.setThumbnailUrl("http://example.org/i.png");
        // The byte array is compared by content through assertArrayEquals, not by reference.
        news.setData(new byte[] {1, 2, 3});
        news.setHash("2030-01-01");
        news.setTimestamp(99L);
        news.setState(DownloadItem.DownloadState.SHOWN);
        db.insertObject(null, news, TableType.NEWSFEED, 5);

        // Fresh reads from the database, not the objects changed above, so the assertions prove
        // the values were stored.
        sync = (SyncOptions) db.queryAllObjects(TableType.MOBILESYNCSETTINGS, 5).get(0);
        assertEquals("desk", sync.getLabel());
        assertEquals("10.0.0.2", sync.getLocation());
        assertEquals(false, sync.isVerbose());
        assertEquals(true, sync.isRecursive());
        assertEquals(true, sync.isDeleteAfter());

        stats = (CleanStats) db.queryAllObjects(TableType.MAINTABLE, 5).get(0);
        assertEquals(111L, stats.getEndTime());
        assertEquals(222L, stats.getBytesFreed());
        assertEquals("campaign", stats.getMessage());

        ArrayList<Object> peers = db.queryAllObjects(TableType.MOBILECLEAN, 5);
        // The seeded mobileclean row comes first, so the inserted peer is the last element.
        ScanOptions peer = (ScanOptions) peers.get(peers.size() - 1);
        assertEquals("peer", peer.getTitle());
        assertEquals(true, peer.isHidden());
        assertEquals(false, peer.isEnabled());

        LeftOverInfo readApp = (LeftOverInfo) db.queryAllObjects(TableType.APPLIST, 5).get(0);
        assertEquals("tools", readApp.getHeader());
        assertEquals("Tool", readApp.getMessage());
        assertEquals("org.example.tool", readApp.getFooter());

        DownloadItem read = (DownloadItem) db.queryAllObjects(TableType.NEWSFEED, 5).get(0);
        assertEquals("hash1", read.getTitle());
        assertEquals("Title", read.getLocalPath());
        assertEquals(7, read.getProgress());
        assertEquals("text", read.getMimeType());
        assertEquals("Open", read.getFileName());
        assertEquals(3, read.getRetryCount());
        assertEquals(4, read.getMaxRetries());
        assertEquals("http://example.org/", read.getDescription());
        assertEquals("http://example.org/i.png", read.getThumbnailUrl());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getData());
        assertEquals("2030-01-01", read.getHash());
        assertEquals(99L, read.getTimestamp());
        assertEquals(DownloadItem.DownloadState.SHOWN, read.getState());

        // Rows are deleted by the id that was read back into the object.
        assertEquals(1, db.deleteObject(read, TableType.NEWSFEED, 5));
        assertEquals(1, db.deleteObject(readApp, TableType.APPLIST, 5));
        // An empty table reads back as null, not as an empty list.
        assertNull(db.queryAllObjects(TableType.NEWSFEED, 5));
        assertNull(db.queryAllObjects(TableType.APPLIST, 5));
    }

    @Test
    public void upgradeDropsRowsAndReseedsDefaults() {
        LeftOverInfo app = new LeftOverInfo();
        app.setFooter("org.example.tool");
        db.insertObject(null, app, TableType.APPLIST, 5);

        // onUpgrade is called directly on the writable database with an old and a new version
        // number.
        db.onUpgrade(db.getWritableDatabase(), 47, 48);

        // After the upgrade the inserted app row is gone, and the two seeded tables hold exactly
        // one row each again.
        assertNull(db.queryAllObjects(TableType.APPLIST, 5));
        assertEquals(1, db.queryAllObjects(TableType.MAINTABLE, 5).size());
        assertEquals(1, db.queryAllObjects(TableType.MOBILESYNCSETTINGS, 5).size());
    }
}
