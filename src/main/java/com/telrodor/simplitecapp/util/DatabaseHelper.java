/*
 * Stores five kinds of app objects in five SQLite tables, one per TableType constant, on top of an
 * inherited helper. For each table, a switch maps the constant to a table name and a key column.
 * buildContentValues turns an object into column values for inserts and updates, and readValue
 * turns a cursor row back into an object of the matching class. The row id that readValue puts
 * into each object (priority, media type, size, download id or mode) is the value updateObject and
 * deleteObject later use to find that row. upgradeSchema creates each table and seeds default
 * rows, and loadAllObjects delivers a whole table as a report from GetAllObjectsTask through a
 * dispatcher.
 */
package com.telrodor.simplitecapp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galtalor.Tiles.MobileSync.SyncOptions;
import com.telrodor.simplitecapp.DownloadItem;
import com.telrodor.simplitecapp.LeftOverInfo;
import com.telrodor.simplitecapp.coupling.ScanOptions;
import telrodor.com.app.BackgroundTask;
import telrodor.com.app.CleanStats;
import telrodor.com.app.DbAccessor;
import telrodor.com.dispatch.EventDispatcher;

import java.util.ArrayList;

/**
 * This class represents the database which can be used to store specific information in a continuous way,
 */
public class DatabaseHelper extends telrodor.com.app.DatabaseHelper implements DbAccessor {

    /**
     * Only one request kind exists, and the switch in onTaskDone handles only this case, so a new
     * constant would make the task report nothing.
     */
    private static enum RequestType {
        GETALLOBJECTSFROMTABLE;
    }

    /**
     * The ordinals (MOBILECLEAN 0 through MAINTABLE 4) are the table ints passed to the inherited
     * helpers and decoded again with values() in upgradeSchema and readValue. Reordering or
     * inserting constants changes which table an int names. Each new constant also needs a case in
     * every switch below, otherwise its table name stays an empty string.
     */
    public static enum TableType {
        MOBILECLEAN,
        MOBILESYNCSETTINGS,
        APPLIST,
        NEWSFEED,
        MAINTABLE;
    }

    /**
     * This class is responsible to execute the time consuming job of getting all objects for the specific table.
     */
    private class GetAllObjectsTask extends BackgroundTask {

        /**
         * May be null if the caller passes null; the query is then skipped.
         */
        private TableType table = null;
        /**
         * A limit of zero or less also skips the query and leads to a null payload.
         */
        private int limit = 0;

        public GetAllObjectsTask(RequestType request, TableType table, int limit) {
            // The request's ordinal is stored as the task group, and onTaskDone turns it back into
            // a RequestType with values().
            super(request.ordinal());
            this.table = table;
            this.limit = limit;
        }

        @Override
        public void onTaskDone() {
            // A stopped task reports nothing, not even a null payload.
            if (isStopped() == false) {
                RequestType request = RequestType.values()[getGroup()];
                switch (request) {
                    case GETALLOBJECTSFROMTABLE:
                        Object payload = null;
                        // With a null table or a non-positive limit the event still fires,
                        // carrying null instead of a list.
                        if (table != null && limit > 0) {
                            payload = queryAllObjects(table, limit);
                        }

                        report("GetAllObjectsFromTable", payload);
                        break;
                }
            }
        }
    }

    /**
     * This is the one and only constructor.
     *
     * @param context The context where this class resides.
     */
    public DatabaseHelper(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the tables in the order mobile-sync, app list, news feed, main, then
        // mobile-clean. Three of these calls also insert a default row through the db handed in
        // here.
        upgradeSchema(db, TableType.MOBILESYNCSETTINGS.ordinal());
        upgradeSchema(db, TableType.APPLIST.ordinal());
        upgradeSchema(db, TableType.NEWSFEED.ordinal());
        upgradeSchema(db, TableType.MAINTABLE.ordinal());
        upgradeSchema(db, TableType.MOBILECLEAN.ordinal());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored row. All six tables are dropped, including
        // mobilesync_enc_blob, which onCreate does not create again; the other five are rebuilt
        // with fresh default rows.
        db.execSQL("DROP TABLE IF EXISTS mobilesync_settings");
        db.execSQL("DROP TABLE IF EXISTS mobilesync_enc_blob");
        db.execSQL("DROP TABLE IF EXISTS applist");
        db.execSQL("DROP TABLE IF EXISTS newsfeeds");
        db.execSQL("DROP TABLE IF EXISTS main_table");
        db.execSQL("DROP TABLE IF EXISTS mobileclean");

        onCreate(db);
    }

    /**
     * Maps the constant to its table name and forwards it, with the ordinal and limit, to the
     * inherited initTable overload. It returns true whatever that call does. A null table throws
     * NullPointerException at the switch.
     */
    public boolean initTable(TableType table, int limit) {
        String name = "";
        switch(table) {
            case MOBILECLEAN:
                name = "mobileclean";
                break;
            case MOBILESYNCSETTINGS:
                name = "mobilesync_settings";
                break;
            case APPLIST:
                name = "applist";
                break;
            case NEWSFEED:
                name = "newsfeeds";
                break;
            case MAINTABLE:
                name = "main_table";
                break;
        }
        initTable(this, name, table.ordinal(), limit);
        return true;
    }

    /**
     * Deletes the rows whose key column equals the object's key as a string, and returns the count
     * from deleteRows, or 0 when no case runs. The object must be the class stored in that table,
     * or the cast throws ClassCastException. For example, a LeftOverInfo with size 7 read from
     * applist targets the applist row whose appId is 7.
     */
    public int deleteObject(Object object, TableType table, int limit) {
        String name = "";
        String column = "";
        String value = "";
        int result = 0;
        switch(table) {
            case MOBILECLEAN:
                name = "mobileclean";
                column = "mobileCleanTableId";
                value = String.valueOf(((ScanOptions)object).getPriority());
                result = deleteRows(name, column, value, limit);
                break;
            case MOBILESYNCSETTINGS:
                name = "mobilesync_settings";
                column = "settingsId";
                value = String.valueOf(((SyncOptions)object).getMediaType());
                result = deleteRows(name, column, value, limit);
                break;
            case APPLIST:
                name = "applist";
                column = "appId";
                value = String.valueOf(((LeftOverInfo)object).getSize());
                result = deleteRows(name, column, value, limit);
                break;
            case NEWSFEED:
                name = "newsfeeds";
                column = "newsfeedId";
                value = String.valueOf(((DownloadItem)object).getDownloadId());
                result = deleteRows(name, column, value, limit);
                break;
            case MAINTABLE:
                name = "main_table";
                column = "mainId";
                value = String.valueOf(((CleanStats)object).getMode());
                result = deleteRows(name, column, value, limit);
                break;
        }
        return result;
    }

    /**
     * The values are built before the switch and never contain the key column, so SQLite assigns
     * the id through AUTOINCREMENT.
     */
    public void insertObject(SQLiteDatabase db, Object object, TableType table, int limit) {
        String name = "";
        String column = "";
        ContentValues updateValues = buildContentValues(object, table);

        switch(table) {
            case MOBILECLEAN:
                name = "mobileclean";
                column = "mobileCleanTableId";
                break;
            case MOBILESYNCSETTINGS:
                name = "mobilesync_settings";
                column = "settingsId";
                break;
            case APPLIST:
                name = "applist";
                column = "appId";
                break;
            case NEWSFEED:
                name = "newsfeeds";
                column = "newsfeedId";
                break;
            case MAINTABLE:
                name = "main_table";
                column = "mainId";
                break;
        }

        // When a database is given, as during onCreate through upgradeSchema, the row goes
        // straight into it and limit is ignored. The key column is passed as insert's
        // nullColumnHack, which SQLite uses only when the values are empty, and insert's -1 error
        // result is dropped. With db null, the row goes through the inherited insertRow with the
        // limit.
        if (db != null) {
            db.insert(name, column, updateValues);
        } else {
            insertRow(name, column, updateValues, limit);
        }
    }

    /**
     * Rewrites every non-key column of the rows whose key equals the object's key, using the same
     * values insertObject would write. It returns the count from updateRows, or 0. Because the key
     * is never in the values, an update cannot move a row to another id.
     */
    public int updateObject(Object object, TableType table, int limit) {
        String name = "";
        String column = "";
        String value = "";
        int result = 0;
        ContentValues updateValues = buildContentValues(object, table);

        switch(table) {
            case MOBILECLEAN:
                name = "mobileclean";
                column = "mobileCleanTableId";
                value = String.valueOf(((ScanOptions)object).getPriority());
                result = updateRows(name, column, value, updateValues, limit);
                break;
            case MOBILESYNCSETTINGS:
                name = "mobilesync_settings";
                column = "settingsId";
                value = String.valueOf(((SyncOptions)object).getMediaType());
                result = updateRows(name, column, value, updateValues, limit);
                break;
            case APPLIST:
                name = "applist";
                column = "appId";
                value = String.valueOf(((LeftOverInfo)object).getSize());
                result = updateRows(name, column, value, updateValues, limit);
                break;
            case NEWSFEED:
                name = "newsfeeds";
                column = "newsfeedId";
                value = String.valueOf(((DownloadItem)object).getDownloadId());
                result = updateRows(name, column, value, updateValues, limit);
                break;
            case MAINTABLE:
                name = "main_table";
                column = "mainId";
                value = String.valueOf(((CleanStats)object).getMode());
                result = updateRows(name, column, value, updateValues, limit);
                break;
        }

        return result;
    }

    /**
     * Nothing is returned here: the table contents arrive as the GetAllObjectsFromTable report of
     * the task started on the given dispatcher.
     */
    public void loadAllObjects(EventDispatcher dispatcher, TableType table, int limit) {
        GetAllObjectsTask task = new GetAllObjectsTask(RequestType.GETALLOBJECTSFROMTABLE, table, limit);
        task.startWith(dispatcher);
    }

    /**
     * This is the direct form of the read that the task runs. It resolves the table name and
     * passes it, with this helper as the DbAccessor, the ordinal and the limit, to the inherited
     * queryAll.
     */
    public ArrayList<Object> queryAllObjects(TableType table, int limit) {
        String name = "";
        switch(table) {
            case MOBILECLEAN:
                name = "mobileclean";
                break;
            case MOBILESYNCSETTINGS:
                name = "mobilesync_settings";
                break;
            case APPLIST:
                name = "applist";
                break;
            case NEWSFEED:
                name = "newsfeeds";
                break;
            case MAINTABLE:
                name = "main_table";
                break;
        }

        return queryAll(this, name, table.ordinal(), limit);
    }

    /**
     * This method creates the table for the given table type and inserts its default values.
     *
     * @param db    The database which was created/upgraded.
     * @param table The table type emphasizing the table.
     */
    @Override
    public void upgradeSchema(SQLiteDatabase db, int table) {
        // The int is a TableType ordinal; a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        TableType value = TableType.values()[table];
        if (value == TableType.MOBILECLEAN) {
            // IF NOT EXISTS lets the statement run on an existing table, but the default row below
            // is still inserted on every call.
            db.execSQL("CREATE TABLE IF NOT EXISTS mobileclean (mobileCleanTableId INTEGER PRIMARY KEY AUTOINCREMENT, macAddress TEXT, allow BOOLEAN, ask BOOLEAN);");

            // insert default values
            insertObject(db, new ScanOptions(), value, 5);
        } else if (value == TableType.MOBILESYNCSETTINGS) {
            // BOOLEAN and LONG give these columns numeric affinity, so booleans put through
            // ContentValues are stored as 1 or 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS mobilesync_settings (settingsId INTEGER PRIMARY KEY AUTOINCREMENT, actionState BOOLEAN, serverName TEXT, serverIp TEXT, videoState BOOLEAN, musicState BOOLEAN, pictureState BOOLEAN, sdCardState BOOLEAN, lastUseDate LONG, powerSuiteFound BOOLEAN);");

            // insert default values
            insertObject(db, new SyncOptions(), value, 5);
        } else if (value == TableType.APPLIST) {
            // applist and newsfeeds start empty; only mobileclean, mobilesync_settings and
            // main_table get a default row.
            db.execSQL("CREATE TABLE IF NOT EXISTS applist (appId INTEGER PRIMARY KEY AUTOINCREMENT, appCategory TEXT, appName TEXT, packageName TEXT);");
        } else if (value == TableType.NEWSFEED) {
            db.execSQL("CREATE TABLE IF NOT EXISTS newsfeeds (newsfeedId INTEGER PRIMARY KEY AUTOINCREMENT, newsfeedHash TEXT, title TEXT, nId INTEGER, text TEXT, btnText TEXT, btnTextColor INTEGER, btnColor INTEGER, url TEXT, imageUrl TEXT, image BLOB, endDate TEXT, actionDate LONG, actionState INTEGER);");
        } else if (value == TableType.MAINTABLE) {
            db.execSQL("CREATE TABLE IF NOT EXISTS main_table (mainId INTEGER PRIMARY KEY AUTOINCREMENT, isCheckerActive BOOLEAN, isChromeCheckerActive BOOLEAN, boostCount INTEGER, cleanDownloadCount INTEGER, cleanCacheCount INTEGER, cleanPrivacyCount INTEGER, crashCount LONG, isRatingShown BOOLEAN, lastAppVersion TEXT, boostWidgetCount INTEGER, cleanWidgetCount INTEGER, lastNewsfeedCheck LONG, lastAppUsage LONG, lastFileTransfer LONG, reportAnalyticsData BOOLEAN, campaign TEXT, treeUri TEXT);");

            // insert default values
            insertObject(db, new CleanStats(), value, 5);
        }
    }

    /**
     * This method is able to read the contenvalues from the cursor and return it accordingly to the table.
     *
     * @param curse The cursor containing the contentvalues.
     * @param table The table type emphasizing the table.
     * @return Return the object or null - It depends on the table type.
     */
    @Override
    public Object readValue(Cursor curse, int table) {
        Object result = null;

        // The cursor must sit on a row of the table this int names. Columns are looked up by name,
        // so their order in the query does not matter.
        TableType value = TableType.values()[table];
        if (value == TableType.MOBILECLEAN) {
            int priority = curse.getInt(curse.getColumnIndex("mobileCleanTableId"));
            String macaddress = curse.getString(curse.getColumnIndex("macAddress"));
            // Any positive stored value reads back as true, so the 1 written for true becomes true
            // again and 0 becomes false.
            boolean allow = (curse.getInt(curse.getColumnIndex("allow")) > 0);
            boolean ask = (curse.getInt(curse.getColumnIndex("ask")) > 0);

            result = new ScanOptions(priority, macaddress, allow, ask);
        } else if (value == TableType.MOBILESYNCSETTINGS) {
            int mediaType = curse.getInt(curse.getColumnIndex("settingsId"));
            boolean enabled = (curse.getInt(curse.getColumnIndex("actionState")) > 0);
            String deviceName = curse.getString(curse.getColumnIndex("serverName"));
            String location = curse.getString(curse.getColumnIndex("serverIp"));
            boolean videos = (curse.getInt(curse.getColumnIndex("videoState")) > 0);
            boolean music = (curse.getInt(curse.getColumnIndex("musicState")) > 0);
            boolean pictures = (curse.getInt(curse.getColumnIndex("pictureState")) > 0);
            boolean downloads = (curse.getInt(curse.getColumnIndex("sdCardState")) > 0);
            long lastdownloadtimestamp = curse.getLong(curse.getColumnIndex("lastUseDate"));
            boolean powerSuiteFound = (curse.getInt(curse.getColumnIndex("powerSuiteFound")) > 0);

            result = new SyncOptions(mediaType, enabled, deviceName, location, videos, music, pictures, downloads, lastdownloadtimestamp, powerSuiteFound);
        } else if (value == TableType.APPLIST) {
            LeftOverInfo loi = new LeftOverInfo();
            // The row id goes into size, which deleteObject and updateObject later match against
            // appId; this is the same round trip that newsfeedId and mainId make through
            // setDownloadId and setMode.
            loi.setSize(curse.getInt(curse.getColumnIndex("appId")));
            loi.setHeader(curse.getString(curse.getColumnIndex("appCategory")));
            loi.setMessage(curse.getString(curse.getColumnIndex("appName")));
            loi.setFooter(curse.getString(curse.getColumnIndex("packageName")));

            result = loi;
        } else if (value == TableType.NEWSFEED) {
            DownloadItem di = new DownloadItem();
            di.setDownloadId(curse.getInt(curse.getColumnIndex("newsfeedId")));
            di.setTitle(curse.getString(curse.getColumnIndex("newsfeedHash")));
            di.setLocalPath(curse.getString(curse.getColumnIndex("title")));
            di.setProgress(curse.getInt(curse.getColumnIndex("nId")));
            di.setMimeType(curse.getString(curse.getColumnIndex("text")));
            di.setFileName(curse.getString(curse.getColumnIndex("btnText")));
            di.setRetryCount(curse.getInt(curse.getColumnIndex("btnTextColor")));
            di.setMaxRetries(curse.getInt(curse.getColumnIndex("btnColor")));
            di.setDescription(curse.getString(curse.getColumnIndex("url")));
            di.setThumbnailUrl(curse.getString(curse.getColumnIndex("imageUrl")));
            di.setData(curse.getBlob(curse.getColumnIndex("image")));
            di.setHash(curse.getString(curse.getColumnIndex("endDate")));
            di.setTimestamp(curse.getLong(curse.getColumnIndex("actionDate")));
            // actionState holds the DownloadState ordinal written by buildContentValues. A stored
            // number outside the enum's range throws ArrayIndexOutOfBoundsException, and
            // reordering DownloadState changes the state read from existing rows.
            di.setState(DownloadItem.DownloadState.values()[curse.getInt(curse.getColumnIndex("actionState"))]);

            result = di;
        } else if (value == TableType.MAINTABLE) {
            CleanStats cleanStats = new CleanStats();
            cleanStats.setMode(curse.getInt(curse.getColumnIndex("mainId")));
            cleanStats.setEnabled(curse.getInt(curse.getColumnIndex("isCheckerActive")) > 0);
            cleanStats.setVisible(curse.getInt(curse.getColumnIndex("isChromeCheckerActive")) > 0);
            cleanStats.setBoostCount(curse.getInt(curse.getColumnIndex("boostCount")));
            cleanStats.setDownloadCount(curse.getInt(curse.getColumnIndex("cleanDownloadCount")));
            cleanStats.setCacheCount(curse.getInt(curse.getColumnIndex("cleanCacheCount")));
            cleanStats.setPrivacyCount(curse.getInt(curse.getColumnIndex("cleanPrivacyCount")));
            cleanStats.setEventCount(curse.getLong(curse.getColumnIndex("crashCount")));
            cleanStats.setFinished(curse.getInt(curse.getColumnIndex("isRatingShown")) > 0);
            cleanStats.setLabel(curse.getString(curse.getColumnIndex("lastAppVersion")));
            cleanStats.setErrorCount(curse.getInt(curse.getColumnIndex("boostWidgetCount")));
            cleanStats.setRetryCount(curse.getInt(curse.getColumnIndex("cleanWidgetCount")));
            cleanStats.setStartTime(curse.getLong(curse.getColumnIndex("lastNewsfeedCheck")));
            cleanStats.setEndTime(curse.getLong(curse.getColumnIndex("lastAppUsage")));
            cleanStats.setBytesFreed(curse.getLong(curse.getColumnIndex("lastFileTransfer")));
            cleanStats.setAutoClean(curse.getInt(curse.getColumnIndex("reportAnalyticsData")) > 0);
            cleanStats.setMessage(curse.getString(curse.getColumnIndex("campaign")));
            cleanStats.setResultUriText(curse.getString(curse.getColumnIndex("treeUri")));

            result = cleanStats;
        }

        return result;
    }

    /**
     * This method is able to build contentvalues accordingly to the object and table type.
     *
     * @param object The object used to build the contentvalues.
     * @param table  The table type emphasizing the table.
     * @return Return the contentvalues or null - It depends on the table type.
     */
    private ContentValues buildContentValues(Object object, TableType table) {
        // A null table gives null rather than throwing, since only == comparisons are used here;
        // insertObject and updateObject still throw at their own switch.
        ContentValues result = null;

        if (table == TableType.MOBILECLEAN) {
            result = new ContentValues();
            // Each put mirrors a column that readValue reads, for example macAddress filled from
            // getTitle. Renaming a column needs the same change here, in readValue and in the
            // CREATE TABLE in upgradeSchema.
            result.put("macAddress", ((ScanOptions) object).getTitle());
            result.put("allow", ((ScanOptions) object).isHidden());
            result.put("ask", ((ScanOptions) object).isEnabled());
        } else if (table == TableType.MOBILESYNCSETTINGS) {
            result = new ContentValues();
            result.put("actionState", ((SyncOptions) object).isEnabled());
            result.put("serverName", ((SyncOptions) object).getLabel());
            result.put("serverIp", ((SyncOptions) object).getLocation());
            result.put("videoState", ((SyncOptions) object).isRecursive());
            result.put("musicState", ((SyncOptions) object).isVerbose());
            result.put("pictureState", ((SyncOptions) object).isNotifications());
            result.put("sdCardState", ((SyncOptions) object).isAutoStart());
            result.put("lastUseDate", ((SyncOptions) object).getTimestamp());
            result.put("powerSuiteFound", ((SyncOptions) object).isDeleteAfter());
        } else if (table == TableType.APPLIST) {
            result = new ContentValues();
            result.put("appCategory", ((LeftOverInfo) object).getHeader());
            result.put("appName", ((LeftOverInfo) object).getMessage());
            result.put("packageName", ((LeftOverInfo) object).getFooter());
        } else if (table == TableType.NEWSFEED) {
            result = new ContentValues();
            result.put("newsfeedHash", ((DownloadItem) object).getTitle());
            result.put("title", ((DownloadItem) object).getLocalPath());
            result.put("nId", ((DownloadItem) object).getProgress());
            result.put("text", ((DownloadItem) object).getMimeType());
            result.put("btnText", ((DownloadItem) object).getFileName());
            result.put("btnTextColor", ((DownloadItem) object).getRetryCount());
            result.put("btnColor", ((DownloadItem) object).getMaxRetries());
            result.put("url", ((DownloadItem) object).getDescription());
            result.put("imageUrl", ((DownloadItem) object).getThumbnailUrl());
            result.put("image", ((DownloadItem) object).getData());
            result.put("endDate", ((DownloadItem) object).getHash());
            result.put("actionDate", ((DownloadItem) object).getTimestamp());
            // The state is stored as its ordinal, which readValue decodes with
            // DownloadState.values(); a null state throws NullPointerException here.
            result.put("actionState", ((DownloadItem) object).getState().ordinal());
        } else if (table == TableType.MAINTABLE) {
            result = new ContentValues();
            result.put("isCheckerActive", ((CleanStats) object).getEnabled());
            result.put("isChromeCheckerActive", ((CleanStats) object).getVisible());
            result.put("boostCount", ((CleanStats) object).getBoostCount());
            result.put("cleanDownloadCount", ((CleanStats) object).getDownloadCount());
            result.put("cleanCacheCount", ((CleanStats) object).getCacheCount());
            result.put("cleanPrivacyCount", ((CleanStats) object).getPrivacyCount());
            result.put("crashCount", ((CleanStats) object).getEventCount());
            result.put("isRatingShown", ((CleanStats) object).getFinished());
            result.put("lastAppVersion", ((CleanStats) object).getLabel());
            result.put("boostWidgetCount", ((CleanStats) object).getErrorCount());
            result.put("cleanWidgetCount", ((CleanStats) object).getRetryCount());
            result.put("lastNewsfeedCheck", ((CleanStats) object).getStartTime());
            result.put("lastAppUsage", ((CleanStats) object).getEndTime());
            result.put("lastFileTransfer", ((CleanStats) object).getBytesFreed());
            result.put("reportAnalyticsData", ((CleanStats) object).getAutoClean());
            result.put("campaign", ((CleanStats) object).getMessage());
            result.put("treeUri", ((CleanStats) object).getResultUriText());
        }

        return result;
    }
}
