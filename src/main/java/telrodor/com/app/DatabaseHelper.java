/*
 * Wraps a SQLite database opened at version 48 whose onCreate and onUpgrade do nothing, so tables
 * come into being through initTable's DbAccessor or through the CREATE TABLE IF NOT EXISTS in the
 * blob methods. Each public method opens the database, runs one operation and closes it again. On
 * an exception it closes, decrements remainingAttempts and, while any remain and
 * DeviceUtils.waitWithTimeout(500, 125) returns true, calls itself; with remainingAttempts 3 the
 * operation is tried at most three times. lastBlobId links saveEncBlob to updateEncBlob.
 */
package telrodor.com.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Holds the blobId recorded by saveEncBlob, which updateEncBlob uses as its key; it stays -1
     * until saveEncBlob succeeds on this instance.
     */
    private int lastBlobId = -1;

    public DatabaseHelper(Context context) {
	super(context, "simpliDatabase", null, 48);
    }
    public void onCreate(SQLiteDatabase db) {}
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    
    /**
     * Only a failure of getReadableDatabase reaches the retrying outer catch; a failing query,
     * such as one on a missing table, is caught inside, logged, and yields false with no retry.
     */
    public boolean hasRows(String table, int remainingAttempts) {
	SQLiteDatabase db = null;
	boolean hasRows = false;
	try {
	    db = getReadableDatabase();
	    try {
		Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
		if (cursor != null) {
		    if (cursor.getCount() > 0) {
			cursor.close();
			hasRows = true;
			closeDatabase(db);
			return hasRows;
		    } else {
			cursor.close();
		    }
		}
	    } catch(Exception e) {
		closeDatabase(db);
		e.printStackTrace();
	    }
	} catch(Exception de) {
	    closeDatabase(db);
	    remainingAttempts--;
	    if (remainingAttempts <= 0) {
		return hasRows;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		return hasRows(table, remainingAttempts);
	    }
	}
	closeDatabase(db);
	return hasRows;
    }
    
    public boolean initTable(DbAccessor accessor, String table, int opCode,
			     int remainingAttempts) {
	SQLiteDatabase db = null;
	try {
	    db = getReadableDatabase();
	    // The accessor builds the schema only when the table is missing; false is returned only
	    // after all attempts fail or when the retry wait is interrupted.
	    if (!tableExists(db, table)) {
		// the database is left open after the schema is created
		accessor.upgradeSchema(db, opCode);
		return true;
	    }
	} catch(Exception de) {
	    // The retry opens the database afresh, so the handle from this attempt is closed first.
	    closeDatabase(db);
	    remainingAttempts--;
	    if (remainingAttempts <= 0) {
		return false;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		return initTable(accessor, table, opCode, remainingAttempts);
	    }
	    return false;
	}
	closeDatabase(db);
	return true;
    }
    
    public void saveEncBlob(byte[] blob, int remainingAttempts) {
	SQLiteDatabase db = null;
	try {
	    db = getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    cv.put("encBlob", blob);
	    // The table is created on demand, so the first save works on a database where initTable
	    // never ran.
	    String sql1 = "CREATE TABLE IF NOT EXISTS mobilesync_enc_blob (blobId INTEGER PRIMARY KEY AUTOINCREMENT, encBlob BLOB );";
	    db.execSQL(sql1);
	    db.insert("mobilesync_enc_blob", "blobId", cv);
	    Cursor cursor = db.rawQuery("SELECT * FROM mobilesync_enc_blob", null);
	    if (cursor != null) {
		if (cursor.getCount() > 0) {
		    cursor.moveToNext();
		    // Takes blobId from the first row the unordered SELECT returns, which is the inserted
		    // row when the table holds only that one.
		    lastBlobId = cursor.getInt(cursor.getColumnIndex("blobId"));
		}
		cursor.close();
	    }
	} catch(Exception e) {
	    closeDatabase(db);
	    remainingAttempts--;
	    if (remainingAttempts <= 0) {
		return;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		saveEncBlob(blob, remainingAttempts);
	    }
	}
	closeDatabase(db);
    }
    
    public int deleteRows(String table, String pkName, String pkVal,
			  int remainingAttempts) {
	SQLiteDatabase db = null;
	int rowsAffected = 0;
	try {
	    db = getWritableDatabase();
	    // pkVal is bound as a parameter, while table and pkName go into the SQL text as given;
	    // returns the count of deleted rows, or 0 after every attempt fails.
	    rowsAffected = db.delete(table, pkName + "=?", new String[]{pkVal});
	} catch(Exception e) {
	    closeDatabase(db);
	    remainingAttempts--;
	    if (remainingAttempts <= 0) {
		return rowsAffected;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		rowsAffected = deleteRows(table, pkName, pkVal, remainingAttempts);
	    }
	}
	closeDatabase(db);
	return rowsAffected;
    }
    
    public void insertRow(String tableName, String fkName, ContentValues fkVal,
		       int remainingAttempts) {
	SQLiteDatabase db = null;
	try {
	    db = getWritableDatabase();
	    // fkName is passed as the nullColumnHack that SQLite uses when fkVal is empty; a failure
	    // that insert reports by returning -1 rather than by throwing is not retried.
	    db.insert(tableName, fkName, fkVal);
	} catch(Exception e) {
	    closeDatabase(db);
	    remainingAttempts--;
	    if (remainingAttempts <= 0) {
		return;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		insertRow(tableName, fkName, fkVal, remainingAttempts);
	    }
	}
	closeDatabase(db);
    }
    
    public int updateEncBlob(byte[] blob, int remainingAttempts) {
	SQLiteDatabase db = null;
	try {
	    db = getWritableDatabase();
	    if (blob != null) {
		String sql1 = "CREATE TABLE IF NOT EXISTS mobilesync_enc_blob (blobId INTEGER PRIMARY KEY AUTOINCREMENT, encBlob BLOB );";
		db.execSQL(sql1);
		ContentValues cv = new ContentValues();
		cv.put("encBlob", blob);
		// Updates only the row whose blobId equals lastBlobId; while lastBlobId is still -1 no row
		// matches and 0 is returned.
		int rowsAffected = db.update("mobilesync_enc_blob", cv, "blobId=?",
				 new String[]{String.valueOf(lastBlobId)});
		closeDatabase(db);
		return rowsAffected;
	    } else {
		// A null blob removes the stored blob table entirely, and the method then returns 0.
		String sql1 = "DROP TABLE IF EXISTS mobilesync_enc_blob";
		db.execSQL(sql1);
	    }
	} catch(Exception e) {
	    closeDatabase(db);
	    remainingAttempts--;
	    if (remainingAttempts <= 0) {
		return 0;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		return updateEncBlob(blob, remainingAttempts);
	    }
	}
	closeDatabase(db);
	return 0;
    }
    
    public int updateRows(String table, String pkName, String pkVal,
			  ContentValues cv, int remainingAttempts) {
	SQLiteDatabase db = null;
	int rowsAffected = 0;
	try {
	    db = getWritableDatabase();
	    rowsAffected = db.update(table, cv, pkName + "=?", new String[]{pkVal});
	} catch(Exception e) {
	    closeDatabase(db);
	    remainingAttempts--;
	    if (remainingAttempts <= 0) {
		return rowsAffected;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		rowsAffected = updateRows(table, pkName, pkVal, cv,
					  remainingAttempts);
	    }
	}
	closeDatabase(db);
	return rowsAffected;
    }
    
    public void batchUpdate(String table, String pkName, ArrayList<String> pkVals,
			    ArrayList<ContentValues> cvs, int remainingAttempts) {
	SQLiteDatabase db = null;
	try {
	    db = getWritableDatabase();
	    db.beginTransaction();
	    try {
		// Entries are paired by index, so pkVals needs at least cvs.size() elements; each update
		// applies cvs[x] to the row keyed by pkVals[x].
		for (int x = 0; x < cvs.size(); ++x) {
		    db.update(table, cvs.get(x), pkName + "=?",
			      new String[]{pkVals.get(x)});
		}
		db.setTransactionSuccessful();
	    } catch(Exception e) {
		e.printStackTrace();
	    } finally {
		db.endTransaction();
	    }
	    // cvs is emptied whether the transaction committed or rolled back; a retry after an outer
	    // failure still receives the full list.
	    cvs.clear();
	} catch(Exception e) {
	    closeDatabase(db);
	    if (--remainingAttempts <= 0) {
		return;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		batchUpdate(table, pkName, pkVals, cvs, remainingAttempts);
	    }
	}
	closeDatabase(db);
    }
    
    public Object queryRow(DbAccessor accessor, String table, String pkName,
			   String pk, int colIndex, int remainingAttempts) {
	SQLiteDatabase db = null;
	Object object = null;
	try {
	    db = getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE "
					+ pkName + " = ?", new String[]{String.valueOf(pk)});
	    if (cursor != null) {
		try {
		    if (cursor.getCount() > 0) {
			// Only the first matching row is read, and accessor.readValue decides how column
			// colIndex is converted; null means no row matched or every attempt failed.
			cursor.moveToNext();
			object = accessor.readValue(cursor, colIndex);
		    }
		} finally {
		    cursor.close();
		}
	    }
	} catch(Exception e) {
	    closeDatabase(db);
	    if (--remainingAttempts <= 0) {
		return null;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		return queryRow(accessor, table, pkName, pk, colIndex,
				remainingAttempts);
	    }
	}
	closeDatabase(db);
	return object;
    }

    public ArrayList<Object> queryAll(DbAccessor accessor, String table, int colIndex,
				   int remainingAttempts) {
	SQLiteDatabase db = null;
	ArrayList<Object> objects = null;
	try {
	    db = getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
	    if (cursor != null) {
		try {
		    // An empty table yields null rather than an empty list, so callers must check for
		    // null.
		    if (cursor.getCount() > 0) {
			objects = new ArrayList<>();
			while(cursor.moveToNext()) {
			    objects.add(accessor.readValue(cursor, colIndex));
			}
		    }
		} finally {
		    cursor.close();
		}
	    }
	} catch(Exception e) {
	    closeDatabase(db);
	    if (--remainingAttempts <= 0) {
		return null;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		return queryAll(accessor, table, colIndex, remainingAttempts);
	    }
	}
	closeDatabase(db);
	return objects;
    }
    
    public byte[] loadEncBlob(int remainingAttempts) {
	SQLiteDatabase db = null;
	try {
	    db = getReadableDatabase();
	    try {
		// A missing table makes rawQuery throw inside the inner try, so null is returned without
		// retry.
		Cursor cursor = db.rawQuery("SELECT * FROM mobilesync_enc_blob", null);
		if (cursor != null) {
		    if (cursor.getCount() > 0) {
			cursor.moveToNext();
			byte[] blob = cursor.getBlob(cursor.getColumnIndex("encBlob"));
			cursor.close();
			closeDatabase(db);
			return blob;
		    } else {
			cursor.close();
		    }
		}
	    } catch(Exception e) {
		closeDatabase(db);
		e.printStackTrace();
	    }
	} catch(Exception de) {
	    closeDatabase(db);
	    if (--remainingAttempts <= 0) {
		return null;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		return loadEncBlob(remainingAttempts);
	    }
	}
	closeDatabase(db);
	return null;
    }
    
    public void dropTable(String table, int remainingAttempts) {
	SQLiteDatabase db = null;
	try {
	    db = getWritableDatabase();
	    // Checks sqlite_master first, so dropping an absent table does nothing.
	    if (tableExists(db, table)) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
	    }
	} catch(Exception e) {
	    closeDatabase(db);
	    if (--remainingAttempts <= 0) {
		return;
	    }
	    if (DeviceUtils.waitWithTimeout(500, 125)) {
		dropTable(table, remainingAttempts);
	    }
	}
	closeDatabase(db);
    }

    private boolean tableExists(SQLiteDatabase db, String table) {
	boolean exists = false;
	// Matches by exact name and type 'table' in sqlite_master, so views and indexes with that name
	// do not count.
	String sqlStr = "SELECT * FROM sqlite_master WHERE type = 'table' "
	    + "AND name = ?";
	Cursor cursor = db.rawQuery(sqlStr, new String[]{String.valueOf(table)});
	if (cursor != null) {
	    if (cursor.getCount() > 0) {
		cursor.close();
		exists = true;
	    } else {
		cursor.close();
	    }
	}
	return exists;
    }

    private void closeDatabase(SQLiteDatabase db) {
	// Errors while closing are only logged, so a failed close does not stop the caller's retry or
	// return.
	try {
	    if (db != null && db.isOpen()) {
		db.close();
	    }
	} catch (Exception ee) {
	    ee.printStackTrace();
	}
    }
}
