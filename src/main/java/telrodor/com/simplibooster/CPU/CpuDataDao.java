/*
 * Stores six kinds of records (CPU readings, app details, process entries, usage records, traffic
 * counts and rate samples) in SQLite tables and rebuilds them from those tables. Each public
 * method maps a TableType to a table name and, where needed, its integer key column. It converts
 * records to ContentValues with toContentValues or toContentValuesList, then hands the write or
 * query to the inherited helper methods. While the schema is being created, writes go to the
 * SQLiteDatabase directly instead. On reads, the helper queries receive this object and the
 * TableType ordinal, and readValue builds one record per cursor row. readValue copies the row's
 * generated id into a record field, and updateRecord and insertRecords later read that same field
 * back as the key.
 */
package telrodor.com.simplibooster.CPU;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import telrodor.com.app.DatabaseHelper;
import telrodor.com.app.DbAccessor;
import telrodor.com.simplibooster.ProcessEntry;

/**
 * Acts both as the database helper and as the DbAccessor callback, which is why several inherited
 * calls pass this along with a table ordinal.
 */
public class CpuDataDao extends DatabaseHelper implements DbAccessor {

    /**
     * These constants cross the DbAccessor interface as ordinals and are turned back with
     * values(), so declaration order fixes the int for each table. For example, PROCESSCPUSTATS is
     * 3, and reordering the constants would change which table an int means.
     */
    public enum TableType {
        COLLECTIONDATA,
        CPUDATA,
        PROCESSRESTARTLIST,
        PROCESSCPUSTATS,
        PROCESSRESTARTCPUSTATS,
        MEASUREMENTDATA,
    }

    private enum QueryType {
        GETALLOBJECTSFROMTABLE,
    }


    public CpuDataDao(Context context) {
        super(context);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates five of the six tables; COLLECTIONDATA has no call here. On a fresh database,
        // the PROCESSRESTARTCPUSTATS and MEASUREMENTDATA calls also leave one default row in their
        // tables.
        upgradeSchema(db, TableType.CPUDATA.ordinal());
        upgradeSchema(db, TableType.PROCESSRESTARTLIST.ordinal());
        upgradeSchema(db, TableType.PROCESSCPUSTATS.ordinal());
        upgradeSchema(db, TableType.PROCESSRESTARTCPUSTATS.ordinal());
        upgradeSchema(db, TableType.MEASUREMENTDATA.ordinal());
    }


    /**
     * Ignores oldVersion and newVersion: every version change drops all six tables, losing their
     * rows, and then rebuilds through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //delete existing data
        db.execSQL("DROP TABLE IF EXISTS cpu_service_data");
        // Dropped here, but onCreate does not recreate this table.
        db.execSQL("DROP TABLE IF EXISTS cpu_collection_data");
        db.execSQL("DROP TABLE IF EXISTS process_restart_list");
        db.execSQL("DROP TABLE IF EXISTS process_cpustats_data");
        db.execSQL("DROP TABLE IF EXISTS process_restartcpustats_data");
        db.execSQL("DROP TABLE IF EXISTS cpu_measurement_data");
        //re-create tables
        onCreate(db);
    }

    /**
     * Resolves the table name and passes it to the inherited initTable along with this accessor
     * and the ordinal. The method returns true whatever that call does.
     */
    public boolean initTable(TableType tableType, int dbInstance) {

        // Every constant sets a name below, so this empty value is not passed on for any valid
        // TableType.
        String tableName = "";

        switch (tableType) {
            case CPUDATA:
                tableName = "cpu_service_data";
                break;
            case COLLECTIONDATA:
                tableName = "cpu_collection_data";
                break;
            case PROCESSRESTARTLIST:
                tableName = "process_restart_list";
                break;
            case PROCESSCPUSTATS:
                tableName = "process_cpustats_data";
                break;
            case PROCESSRESTARTCPUSTATS:
                tableName = "process_restartcpustats_data";
                break;
            case MEASUREMENTDATA:
                tableName = "cpu_measurement_data";
            default:
        }

        initTable(this, tableName, tableType.ordinal(), dbInstance);

        return true;
    }


    /**
     * Builds the column values first, so a record of the wrong class throws ClassCastException
     * before anything is written. The key column is never put in the values, which lets SQLite's
     * AUTOINCREMENT assign the new row's id.
     */
    public void insertRecord(SQLiteDatabase db, Object record, TableType tableType, int dbInstance) {

        String tableName = "";
        // Passed as the nullColumnHack to SQLiteDatabase.insert, which is the column SQLite sets
        // to NULL only when the values are empty. Every type here puts at least two columns.
        String columnHack = "";

        ContentValues values = toContentValues(record, tableType);

        switch (tableType) {
            case CPUDATA:
                tableName = "cpu_service_data";
                columnHack = "dataId";
                break;
            case COLLECTIONDATA:
                tableName = "cpu_collection_data";
                columnHack = "dataId";
                break;
            case PROCESSRESTARTLIST:
                tableName = "process_restart_list";
                columnHack = "processRestartId";
                break;
            case PROCESSCPUSTATS:
                tableName = "process_cpustats_data";
                columnHack = "dataId";
                break;
            case PROCESSRESTARTCPUSTATS:
                tableName = "process_restartcpustats_data";
                columnHack = "dataId";
                break;
            case MEASUREMENTDATA:
                tableName = "cpu_measurement_data";
                columnHack = "dataId";
            default:
        }

        // A non-null db is used during onCreate/upgradeSchema, where the database handed to the
        // callback is written directly. Otherwise the inherited insertRow is chosen by dbInstance,
        // which this branch ignores.
        if (db != null)
            db.insert(tableName, columnHack, values);
        else
            insertRow(tableName, columnHack, values, dbInstance);
    }


    /**
     * Updates the single row whose key column equals the record's id, for example an id of 7
     * matched as "7". The record must be of the class paired with tableType or the cast throws
     * ClassCastException. The method returns the row count from updateRows, or 0 when no case
     * matched.
     */
    public int updateRecord(Object record, TableType tableType, int dbInstance) {

        int rows = 0;
        String tableName = "";
        String columnHack = "";
        String dataId = "";

        ContentValues values = toContentValues(record, tableType);

        // In each case the key comes from the record field that readValue fills from the row's id
        // column. A record loaded from row 7 therefore carries 7 and is matched as "7".
        switch (tableType) {
            case CPUDATA:
                tableName = "cpu_service_data";
                columnHack = "dataId";
                // pid holds the dataId that readValue copied from the row.
                dataId = String.valueOf(((CpuReading) record).getPid());
                rows = updateRows(tableName, columnHack, dataId, values, dbInstance);
                break;
            case COLLECTIONDATA:
                tableName = "cpu_collection_data";
                columnHack = "dataId";
                // versionCode holds this table's dataId, set in readValue.
                dataId = String.valueOf(((AppDetail) record).getVersionCode());
                rows = updateRows(tableName, columnHack, dataId, values, dbInstance);
                break;
            case PROCESSRESTARTLIST:
                tableName = "process_restart_list";
                columnHack = "processRestartId";
                // count holds processRestartId, the key column of this table.
                dataId = String.valueOf(((ProcessEntry) record).getCount());
                rows = updateRows(tableName, columnHack, dataId, values, dbInstance);
                break;
            case PROCESSCPUSTATS:
                tableName = "process_cpustats_data";
                columnHack = "dataId";
                // uid holds the dataId of the usage-stats row.
                dataId = String.valueOf(((AppUsageRecord) record).getUid());
                rows = updateRows(tableName, columnHack, dataId, values, dbInstance);
                break;
            case PROCESSRESTARTCPUSTATS:
                tableName = "process_restartcpustats_data";
                columnHack = "dataId";
                // uid holds the dataId of the traffic-count row.
                dataId = String.valueOf(((TrafficCount) record).getUid());
                rows = updateRows(tableName, columnHack, dataId, values, dbInstance);
                break;
            case MEASUREMENTDATA:
                tableName = "cpu_measurement_data";
                columnHack = "dataId";
                // count holds the dataId of the measurement row.
                dataId = String.valueOf(((RateSample) record).getCount());
                rows = updateRows(tableName, columnHack, dataId, values, dbInstance);
            default:
        }
        return rows;
    }


    /**
     * Despite the name, the records go to the inherited batchUpdate along with a key list. dataIds
     * and valuesList are built in the same order as records, so entry i of one pairs with entry i
     * of the other. For two CpuReading records with pids 4 and 9, the keys are ["4", "9"], matched
     * to valuesList[0] and valuesList[1]. An empty list passes two empty lists on.
     */
    public void insertRecords(ArrayList<Object> records, TableType tableType, int dbInstance) {

        String tableName = "";
        String columnHack = "";
        ArrayList<String> dataIds = new ArrayList<>();

        // The conversion casts each element, so a list of the wrong class fails here before any
        // key is collected.
        ArrayList<ContentValues> valuesList = toContentValuesList(records, tableType);


        switch (tableType) {

            case CPUDATA:
                tableName = "cpu_service_data";
                columnHack = "dataId";
                // The raw cast only silences generics; each element is still cast as the loop
                // reads it.
                for (CpuReading data : (ArrayList<CpuReading>) (ArrayList) records)
                    dataIds.add(String.valueOf(data.getPid()));
                // The first column-name argument is the key column the ids refer to.
                batchUpdate(tableName, columnHack, dataIds, valuesList, dbInstance);
                break;

            case COLLECTIONDATA:
                tableName = "cpu_collection_data";
                columnHack = "dataId";
                for (AppDetail data : (ArrayList<AppDetail>) (ArrayList) records)
                    dataIds.add(String.valueOf(data.getVersionCode()));
                batchUpdate(tableName, columnHack, dataIds, valuesList, dbInstance);
                break;
            case PROCESSRESTARTLIST:
                tableName = "process_restart_list";
                columnHack = "processRestartId";
                for (ProcessEntry data : (ArrayList<ProcessEntry>) (ArrayList) records)
                    dataIds.add(String.valueOf(data.getCount()));
                batchUpdate(tableName, columnHack, dataIds, valuesList, dbInstance);
                break;
            case PROCESSCPUSTATS:
                tableName = "process_cpustats_data";
                columnHack = "dataId";
                for (AppUsageRecord data : (ArrayList<AppUsageRecord>) (ArrayList) records)
                    dataIds.add(String.valueOf(data.getUid()));
                batchUpdate(tableName, columnHack, dataIds, valuesList, dbInstance);
                break;
            case PROCESSRESTARTCPUSTATS:
                tableName = "process_restartcpustats_data";
                columnHack = "dataId";
                for (TrafficCount data : (ArrayList<TrafficCount>) (ArrayList) records)
                    dataIds.add(String.valueOf(data.getUid()));
                batchUpdate(tableName, columnHack, dataIds, valuesList, dbInstance);
                break;
            case MEASUREMENTDATA:
                tableName = "cpu_measurement_data";
                columnHack = "dataId";
                for (RateSample data : (ArrayList<RateSample>) (ArrayList) records)
                    dataIds.add(String.valueOf(data.getCount()));
                batchUpdate(tableName, columnHack, dataIds, valuesList, dbInstance);
            default:
                break;
        }
    }


    /**
     * The inherited queryAll gets this accessor and the ordinal, which are the same two inputs
     * readValue takes to build one object per row. Each element's class therefore follows the
     * TableType passed in.
     */
    public ArrayList<Object> loadRecords(TableType tableType, int dbInstance) {

        String tableName = "";

        switch (tableType) {
            case CPUDATA:
                tableName = "cpu_service_data";
                break;
            case COLLECTIONDATA:
                tableName = "cpu_collection_data";
                break;
            case PROCESSRESTARTLIST:
                tableName = "process_restart_list";
                break;
            case PROCESSCPUSTATS:
                tableName = "process_cpustats_data";
                break;
            case PROCESSRESTARTCPUSTATS:
                tableName = "process_restartcpustats_data";
                break;
            case MEASUREMENTDATA:
                tableName = "cpu_measurement_data";
            default:
                break;
        }
        // Every constant sets tableName above, so the query never runs against an empty name for a
        // valid TableType.
        return queryAll(this, tableName, tableType.ordinal(), dbInstance);
    }


    /**
     * Looks up a row by its appName text rather than by id. The cast assumes the helper builds the
     * result through readValue's CPUDATA branch. A null result passes the cast unchanged.
     */
    public CpuReading loadCpuDataByAppName(String appName, int dbInstance) {
        return (CpuReading) queryRow(this, "cpu_service_data", "appName", appName, TableType.CPUDATA.ordinal(), dbInstance);
    }


    /**
     * Receives the ordinal as an int from onCreate and from the DbAccessor side. An int outside
     * 0..5 throws ArrayIndexOutOfBoundsException at values().
     */
    @Override
    public void upgradeSchema(SQLiteDatabase db, int tableTypeInt) {

        TableType tableType = TableType.values()[tableTypeInt];

        if (tableType == TableType.CPUDATA) {

            // IF NOT EXISTS makes a repeat call leave an existing table alone. Under SQLite type
            // affinity, LONG columns get NUMERIC affinity and FLOAT columns get REAL.
            db.execSQL("CREATE TABLE IF NOT EXISTS cpu_service_data (dataId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "appName TEXT, " +
                    "cpuTime LONG, systemCpuTime LONG, lastCpuTime LONG, " +
                    "cpuAdaptTime LONG, " +
                    "averageInstallationCpuTime FLOAT, averageInstallationCounter LONG, " +
                    "averageRestartCpuTime FLOAT, averageRestartCounter LONG, " +
                    "chargingCpuTime LONG, chargingTotalCpuTime LONG, " +
                    "activeCpuTime FLOAT, " +
                    "lastMinuteActiveCpuTime FLOAT, lastMinuteActiveSystemCpuTime FLOAT, " +
                    "lastTimestamp LONG, timestamp LONG, " +
                    "chargingBatteryLevel FLOAT, chargingTimestamp LONG" +
                    ");");
        } else if (tableType == TableType.COLLECTIONDATA) {

            // Column names follow this table's schema, and toContentValues writes AppDetail fields
            // into them in the same order readValue reads them back.
            db.execSQL("CREATE TABLE IF NOT EXISTS cpu_collection_data (dataId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "processName TEXT, userID TEXT, device TEXT, appVersion TEXT, "
                    + "fgCpuTime LONG, bgCpuTime LONG, "
                    + "processStartCount LONG, processRunningTime LONG, measurementCount LONG"
                    + ");");

        } else if (tableType == TableType.PROCESSRESTARTLIST) {

            // This table's key is processRestartId, not dataId, which is why the insert and update
            // paths switch the key column for PROCESSRESTARTLIST.
            db.execSQL("CREATE TABLE IF NOT EXISTS process_restart_list (processRestartId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "packageName TEXT, " +
                    "maxValue INTEGER" +
                    ");");
        } else if (tableType == TableType.PROCESSCPUSTATS) {

            // consumedBattery is declared LONG, but readValue reads it with getFloat into loadSum.
            db.execSQL("CREATE TABLE IF NOT EXISTS process_cpustats_data (" +
                            "dataId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "packageName TEXT, " +
                            "lastCleaningTime LONG, " +
                            "lastFgCpuTime LONG, " +
                            "consumedCpuTime LONG, " +
                            "cpuCounter LONG, " +
                            "activeTimeSpan LONG, " +
                            "efficiencyAverageValue FLOAT, " +
                            "efficiencyCounter LONG, " +
                            "lastEfficiencyCalculationTime LONG, " +
                            "lastEfficiencyCalculationTimespan LONG, " +
                            "consumedBattery LONG" +
                            ");"
            );
        } else if (tableType == TableType.PROCESSRESTARTCPUSTATS) {

            // The default row is inserted after the CREATE even when the table already existed, so
            // each call for this type adds one more row.
            db.execSQL("CREATE TABLE IF NOT EXISTS process_restartcpustats_data (dataId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "cleaningTime LONG, " +
                    "restartRam LONG" +
                    ");");

            // Insert an initial default row
            TrafficCount data = new TrafficCount();
            // Passing db routes insertRecord to db.insert, so the value 5 is not used on this
            // path. The row holds whatever a new TrafficCount reports for its two fields.
            insertRecord(db, data, tableType, 5);
        } else if (tableType == TableType.MEASUREMENTDATA) {

            db.execSQL("CREATE TABLE IF NOT EXISTS cpu_measurement_data (dataId INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lastMeasurementTimestamp LONG, " +
                    "lastBatteryValue FLOAT, disconnectedBatteryValue FLOAT" +
                    ");");
            // Seeds one measurement row in the same way, and it too is added on each call for this
            // type.
            RateSample rateSample = new RateSample();
            insertRecord(db, rateSample, tableType, 5);

        }
    }


    /**
     * Every TableType has a branch, so a valid ordinal never returns null. Each getColumnIndex
     * must find its column: a missing name gives -1, and the cursor getter then fails.
     */
    @Override
    public Object readValue(Cursor cursor, int tableTypeInt) {

        // Uses the same ordinal-to-constant conversion as upgradeSchema, with the same 0..5 range.
        TableType tableType = TableType.values()[tableTypeInt];

        Object object = null;

        if (tableType == TableType.CPUDATA) {

            // The row id goes into pid, and cpuPercent and timestamp come from the charging
            // columns, mirroring where toContentValues wrote them.
            object = new CpuReading();
            ((CpuReading) object).setPid(cursor.getInt(cursor.getColumnIndex("dataId")));
            ((CpuReading) object).setName(cursor.getString(cursor.getColumnIndex("appName")));
            ((CpuReading) object).setCpuPercent(cursor.getFloat(cursor.getColumnIndex("chargingBatteryLevel")));
            ((CpuReading) object).setTimestamp(cursor.getLong(cursor.getColumnIndex("chargingTimestamp")));

            // Stats are rebuilt as a separate object from fifteen columns. The column-to-setter
            // pairs must match toContentValues exactly, or values come back in the wrong fields.
            CpuStats cpuValue = new CpuStats();
            cpuValue.setTotalTime(cursor.getLong(cursor.getColumnIndex("cpuTime")));
            cpuValue.setPrevWallTime(cursor.getLong(cursor.getColumnIndex("systemCpuTime")));
            cpuValue.setPrevTotalTime(cursor.getLong(cursor.getColumnIndex("lastCpuTime")));
            cpuValue.setIdleTotal(cursor.getLong(cursor.getColumnIndex("cpuAdaptTime")));
            cpuValue.setAverageLoad(cursor.getFloat(cursor.getColumnIndex("averageInstallationCpuTime")));
            cpuValue.setSampleCount(cursor.getLong(cursor.getColumnIndex("averageInstallationCounter")));
            cpuValue.setSmoothedLoad(cursor.getFloat(cursor.getColumnIndex("averageRestartCpuTime")));
            cpuValue.setSmoothCount(cursor.getLong(cursor.getColumnIndex("averageRestartCounter")));
            cpuValue.setSnapshotTotal(cursor.getLong(cursor.getColumnIndex("chargingCpuTime")));
            cpuValue.setAccumulated(cursor.getLong(cursor.getColumnIndex("chargingTotalCpuTime")));
            cpuValue.setDeltaCpu(cursor.getFloat(cursor.getColumnIndex("activeCpuTime")));
            cpuValue.setCurrentLoad(cursor.getFloat(cursor.getColumnIndex("lastMinuteActiveCpuTime")));
            cpuValue.setCurrentWindow(cursor.getFloat(cursor.getColumnIndex("lastMinuteActiveSystemCpuTime")));
            cpuValue.setCurrentTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
            cpuValue.setPrevTime(cursor.getLong(cursor.getColumnIndex("lastTimestamp")));

            ((CpuReading) object).setStats(cpuValue);

        } else if (tableType == TableType.COLLECTIONDATA) {

            // dataId becomes versionCode, the field updateRecord and insertRecords use as this
            // table's key.
            object = new AppDetail();
            ((AppDetail) object).setVersionCode(cursor.getInt(cursor.getColumnIndex("dataId")));
            ((AppDetail) object).setPackageName(cursor.getString(cursor.getColumnIndex("processName")));
            ((AppDetail) object).setVersionName(cursor.getString(cursor.getColumnIndex("userID")));
            ((AppDetail) object).setInstallerName(cursor.getString(cursor.getColumnIndex("device")));
            ((AppDetail) object).setDataDir(cursor.getString(cursor.getColumnIndex("appVersion")));
            ((AppDetail) object).setFirstInstallTime(cursor.getLong(cursor.getColumnIndex("fgCpuTime")));
            ((AppDetail) object).setLastUpdateTime(cursor.getLong(cursor.getColumnIndex("bgCpuTime")));
            ((AppDetail) object).setCacheSize(cursor.getLong(cursor.getColumnIndex("processStartCount")));
            ((AppDetail) object).setDataSize(cursor.getLong(cursor.getColumnIndex("processRunningTime")));
            ((AppDetail) object).setCodeSize(cursor.getLong(cursor.getColumnIndex("measurementCount")));


        } else if (tableType == TableType.PROCESSRESTARTLIST) {

            // processRestartId becomes count, which is this table's key on later updates.
            object = new ProcessEntry();
            ((ProcessEntry) object).setCount(cursor.getInt(cursor.getColumnIndex("processRestartId")));
            ((ProcessEntry) object).setName(cursor.getString(cursor.getColumnIndex("packageName")));
            ((ProcessEntry) object).setSize(cursor.getInt(cursor.getColumnIndex("maxValue")));

        } else if (tableType == TableType.PROCESSCPUSTATS) {

            // dataId becomes uid, the key read back for PROCESSCPUSTATS.
            object = new AppUsageRecord();
            ((AppUsageRecord) object).setUid(cursor.getInt(cursor.getColumnIndex("dataId")));
            ((AppUsageRecord) object).setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
            ((AppUsageRecord) object).setFirstTime(cursor.getLong(cursor.getColumnIndex("lastCleaningTime")));
            ((AppUsageRecord) object).setForegroundTime(cursor.getLong(cursor.getColumnIndex("lastFgCpuTime")));
            ((AppUsageRecord) object).setInteractiveTime(cursor.getLong(cursor.getColumnIndex("consumedCpuTime")));
            ((AppUsageRecord) object).setLaunchTime(cursor.getLong(cursor.getColumnIndex("cpuCounter")));
            ((AppUsageRecord) object).setVisibleTime(cursor.getLong(cursor.getColumnIndex("activeTimeSpan")));
            ((AppUsageRecord) object).setRateSum(cursor.getFloat(cursor.getColumnIndex("efficiencyAverageValue")));
            ((AppUsageRecord) object).setRateCount(cursor.getLong(cursor.getColumnIndex("efficiencyCounter")));
            ((AppUsageRecord) object).setPeakTime(cursor.getLong(cursor.getColumnIndex("lastEfficiencyCalculationTime")));
            ((AppUsageRecord) object).setIdleTime(cursor.getLong(cursor.getColumnIndex("lastEfficiencyCalculationTimespan")));
            ((AppUsageRecord) object).setLoadSum(cursor.getFloat(cursor.getColumnIndex("consumedBattery")));

        } else if (tableType == TableType.PROCESSRESTARTCPUSTATS) {

            // dataId becomes uid, and the two stored columns fill rxBytes and txBytes.
            object = new TrafficCount();
            ((TrafficCount) object).setUid(cursor.getInt(cursor.getColumnIndex("dataId")));
            ((TrafficCount) object).setRxBytes(cursor.getLong(cursor.getColumnIndex("cleaningTime")));
            ((TrafficCount) object).setTxBytes(cursor.getLong(cursor.getColumnIndex("restartRam")));

        } else if (tableType == TableType.MEASUREMENTDATA) {

            // dataId becomes count, the key for MEASUREMENTDATA updates.
            object = new RateSample();
            ((RateSample) object).setCount(cursor.getInt(cursor.getColumnIndex("dataId")));
            ((RateSample) object).setDurationMs(cursor.getLong(cursor.getColumnIndex("lastMeasurementTimestamp")));
            ((RateSample) object).setRate(cursor.getFloat(cursor.getColumnIndex("lastBatteryValue")));
            ((RateSample) object).setPeak(cursor.getFloat(cursor.getColumnIndex("disconnectedBatteryValue")));

        }

        // Returned as Object; callers cast it to the class that matches the TableType they passed.
        return object;
    }


    /**
     * Builds the column map for one record. The id column is left out in every branch, so an
     * insert gets a generated id, and an update keeps the row's key as long as the helper does not
     * add it.
     */
    private ContentValues toContentValues(Object record, TableType tableType) {

        // Stays null only for a TableType without a branch, and all six constants have one.
        ContentValues values = null;

        if (tableType == TableType.CPUDATA) {

            values = new ContentValues();

            values.put("appName", ((CpuReading) record).getName());

            CpuStats cpuValue = ((CpuReading) record).getStats();

            // A reading without stats is written with the values of a fresh CpuStats instead of
            // failing on null.
            if (cpuValue == null) cpuValue = new CpuStats();

            values.put("cpuTime", cpuValue.getTotalTime());
            values.put("systemCpuTime", cpuValue.getPrevWallTime());
            values.put("lastCpuTime", cpuValue.getPrevTotalTime());
            values.put("cpuAdaptTime", cpuValue.getIdleTotal());
            values.put("averageInstallationCpuTime", cpuValue.getAverageLoad());
            values.put("averageInstallationCounter", cpuValue.getSampleCount());
            values.put("averageRestartCpuTime", cpuValue.getSmoothedLoad());
            values.put("averageRestartCounter", cpuValue.getSmoothCount());
            values.put("chargingCpuTime", cpuValue.getSnapshotTotal());
            values.put("chargingTotalCpuTime", cpuValue.getAccumulated());
            values.put("activeCpuTime", cpuValue.getDeltaCpu());
            values.put("lastMinuteActiveCpuTime", cpuValue.getCurrentLoad());
            values.put("lastMinuteActiveSystemCpuTime", cpuValue.getCurrentWindow());
            values.put("lastTimestamp", cpuValue.getPrevTime());
            values.put("timestamp", cpuValue.getCurrentTime());

            // cpuPercent and timestamp are stored in the charging columns, which readValue reads
            // back into the same two fields.
            values.put("chargingBatteryLevel", ((CpuReading) record).getCpuPercent());
            values.put("chargingTimestamp", ((CpuReading) record).getTimestamp());

        } else if (tableType == TableType.COLLECTIONDATA) {

            values = new ContentValues();

            values.put("processName", ((AppDetail) record).getPackageName());
            values.put("userID", ((AppDetail) record).getVersionName());
            values.put("device", ((AppDetail) record).getInstallerName());
            values.put("appVersion", ((AppDetail) record).getDataDir());
            values.put("fgCpuTime", ((AppDetail) record).getFirstInstallTime());
            values.put("bgCpuTime", ((AppDetail) record).getLastUpdateTime());
            values.put("processStartCount", ((AppDetail) record).getCacheSize());
            values.put("processRunningTime", ((AppDetail) record).getDataSize());
            values.put("measurementCount", ((AppDetail) record).getCodeSize());

        } else if (tableType == TableType.PROCESSRESTARTLIST) {

            values = new ContentValues();
            values.put("packageName", ((ProcessEntry) record).getName());
            values.put("maxValue", ((ProcessEntry) record).getSize());

        } else if (tableType == TableType.PROCESSCPUSTATS) {

            values = new ContentValues();

            values.put("packageName", ((AppUsageRecord) record).getPackageName());
            values.put("lastCleaningTime", ((AppUsageRecord) record).getFirstTime());
            values.put("lastFgCpuTime", ((AppUsageRecord) record).getForegroundTime());
            values.put("consumedCpuTime", ((AppUsageRecord) record).getInteractiveTime());
            values.put("cpuCounter", ((AppUsageRecord) record).getLaunchTime());
            values.put("activeTimeSpan", ((AppUsageRecord) record).getVisibleTime());
            values.put("efficiencyAverageValue", ((AppUsageRecord) record).getRateSum());
            values.put("efficiencyCounter", ((AppUsageRecord) record).getRateCount());
            values.put("lastEfficiencyCalculationTime", ((AppUsageRecord) record).getPeakTime());
            values.put("lastEfficiencyCalculationTimespan", ((AppUsageRecord) record).getIdleTime());
            values.put("consumedBattery", ((AppUsageRecord) record).getLoadSum());

        } else if (tableType == TableType.PROCESSRESTARTCPUSTATS) {

            values = new ContentValues();
            values.put("cleaningTime", ((TrafficCount) record).getRxBytes());
            values.put("restartRam", ((TrafficCount) record).getTxBytes());

        } else if (tableType == TableType.MEASUREMENTDATA) {

            values = new ContentValues();

            values.put("lastMeasurementTimestamp", ((RateSample) record).getDurationMs());
            values.put("lastBatteryValue", ((RateSample) record).getRate());
            values.put("disconnectedBatteryValue", ((RateSample) record).getPeak());

        }
        // A null String getter result is stored as SQL NULL by ContentValues.
        return values;
    }


    /**
     * Repeats toContentValues per element, so a column change must be made in both methods. The
     * output has one entry per record, in the same order, which insertRecords relies on to pair
     * values with keys.
     */
    private ArrayList<ContentValues> toContentValuesList(ArrayList<Object> records, TableType tableType) {

        // An empty records list, or a type with no branch, yields this empty list rather than
        // null.
        ArrayList<ContentValues> valuesList = new ArrayList<>();

        if (tableType == TableType.CPUDATA) {

            for (Object data : records) {

                ContentValues values = new ContentValues();

                values.put("appName", ((CpuReading) data).getName());

                CpuStats cpuValue = ((CpuReading) data).getStats();

                // Same default as the single-record path, so batch and single writes store
                // identical values for a reading without stats.
                if (cpuValue == null) cpuValue = new CpuStats();

                values.put("cpuTime", cpuValue.getTotalTime());
                values.put("systemCpuTime", cpuValue.getPrevWallTime());
                values.put("lastCpuTime", cpuValue.getPrevTotalTime());
                values.put("cpuAdaptTime", cpuValue.getIdleTotal());
                values.put("averageInstallationCpuTime", cpuValue.getAverageLoad());
                values.put("averageInstallationCounter", cpuValue.getSampleCount());
                values.put("averageRestartCpuTime", cpuValue.getSmoothedLoad());
                values.put("averageRestartCounter", cpuValue.getSmoothCount());
                values.put("chargingCpuTime", cpuValue.getSnapshotTotal());
                values.put("chargingTotalCpuTime", cpuValue.getAccumulated());
                values.put("activeCpuTime", cpuValue.getDeltaCpu());
                values.put("lastMinuteActiveCpuTime", cpuValue.getCurrentLoad());
                values.put("lastMinuteActiveSystemCpuTime", cpuValue.getCurrentWindow());
                values.put("lastTimestamp", cpuValue.getPrevTime());
                values.put("timestamp", cpuValue.getCurrentTime());

                values.put("chargingBatteryLevel", ((CpuReading) data).getCpuPercent());
                values.put("chargingTimestamp", ((CpuReading) data).getTimestamp());

                // Added inside the loop, keeping index i aligned with records.get(i).
                valuesList.add(values);
            }

        } else if (tableType == TableType.COLLECTIONDATA) {

            for (Object data : records) {

                ContentValues values = new ContentValues();

                values.put("processName", ((AppDetail) data).getPackageName());
                values.put("userID", ((AppDetail) data).getVersionName());
                values.put("device", ((AppDetail) data).getInstallerName());
                values.put("appVersion", ((AppDetail) data).getDataDir());
                values.put("fgCpuTime", ((AppDetail) data).getFirstInstallTime());
                values.put("bgCpuTime", ((AppDetail) data).getLastUpdateTime());
                values.put("processStartCount", ((AppDetail) data).getCacheSize());
                values.put("processRunningTime", ((AppDetail) data).getDataSize());
                values.put("measurementCount", ((AppDetail) data).getCodeSize());

                valuesList.add(values);
            }

        } else if (tableType == TableType.PROCESSRESTARTLIST) {

            for (Object data : records) {

                ContentValues values = new ContentValues();

                values.put("packageName", ((ProcessEntry) data).getName());
                values.put("maxValue", ((ProcessEntry) data).getSize());
                valuesList.add(values);
            }

        } else if (tableType == TableType.PROCESSCPUSTATS) {

            for (Object data : records) {

                ContentValues values = new ContentValues();

                values.put("packageName", ((AppUsageRecord) data).getPackageName());
                values.put("lastCleaningTime", ((AppUsageRecord) data).getFirstTime());
                values.put("lastFgCpuTime", ((AppUsageRecord) data).getForegroundTime());
                values.put("consumedCpuTime", ((AppUsageRecord) data).getInteractiveTime());
                values.put("cpuCounter", ((AppUsageRecord) data).getLaunchTime());
                values.put("activeTimeSpan", ((AppUsageRecord) data).getVisibleTime());
                values.put("efficiencyAverageValue", ((AppUsageRecord) data).getRateSum());
                values.put("efficiencyCounter", ((AppUsageRecord) data).getRateCount());
                values.put("lastEfficiencyCalculationTime", ((AppUsageRecord) data).getPeakTime());
                values.put("lastEfficiencyCalculationTimespan", ((AppUsageRecord) data).getIdleTime());
                values.put("consumedBattery", ((AppUsageRecord) data).getLoadSum());

                valuesList.add(values);
            }

        } else if (tableType == TableType.PROCESSRESTARTCPUSTATS) {

            for (Object data : records) {

                ContentValues values = new ContentValues();
                values.put("cleaningTime", ((TrafficCount) data).getRxBytes());
                values.put("restartRam", ((TrafficCount) data).getTxBytes());
                valuesList.add(values);

            }

        } else if (tableType == TableType.MEASUREMENTDATA) {

            for (Object data : records) {

                ContentValues values = new ContentValues();

                values.put("lastMeasurementTimestamp", ((RateSample) data).getDurationMs());
                values.put("lastBatteryValue", ((RateSample) data).getRate());
                values.put("disconnectedBatteryValue", ((RateSample) data).getPeak());

                valuesList.add(values);
            }
        }

        // Its size equals records.size() for any of the six types.
        return valuesList;
    }
}
