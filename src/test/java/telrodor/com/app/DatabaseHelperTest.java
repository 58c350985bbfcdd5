/*
 * Drives the generic DatabaseHelper calls on a scratch items table and on the blob store. The
 * DbAccessor supplies the schema and turns each cursor row into a name:size string, so query
 * results compare as plain text.
 */
package telrodor.com.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private final DbAccessor accessor = new DbAccessor() {
        @Override
        public void upgradeSchema(SQLiteDatabase sql, int oldVersion) {
            // name is the primary key and the column every lookup, update and delete below filters
            // on.
            sql.execSQL("CREATE TABLE items (name TEXT PRIMARY KEY, size INTEGER)");
        }

        @Override
        public Object readValue(Cursor cursor, int index) {
            // Column 0 is name; with the index 1 passed to the query calls, the second column is
            // size, giving strings such as a:10.
            return cursor.getString(0) + ":" + cursor.getLong(index);
        }
    };

    private ContentValues item(String name, long size) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("size", size);
        return cv;
    }

    @Test
    public void createReadUpdateDelete() {
        assertTrue(db.initTable(accessor, "items", 1, 3));
        assertFalse(db.hasRows("items", 3));
        // An empty table reads back as null rather than an empty list.
        assertNull(db.queryAll(accessor, "items", 1, 3));

        db.insertRow("items", null, item("a", 1), 3);
        db.insertRow("items", null, item("b", 2), 3);
        assertTrue(db.hasRows("items", 3));
        assertEquals("b:2", db.queryRow(accessor, "items", "name", "b", 1, 3));

        assertEquals(1, db.updateRows("items", "name", "a", item("a", 10), 3));
        ArrayList<String> keys = new ArrayList<>();
        keys.add("b");
        ArrayList<ContentValues> rows = new ArrayList<>();
        rows.add(item("b", 20));
        db.batchUpdate("items", "name", keys, rows, 3);
        // batchUpdate empties the list of rows it was given.
        assertTrue(rows.isEmpty());
        // Both updates landed: a from 1 to 10 and b from 2 to 20.
        assertEquals("[a:10, b:20]", db.queryAll(accessor, "items", 1, 3).toString());

        assertEquals(1, db.deleteRows("items", "name", "a", 3));
        assertNull(db.queryRow(accessor, "items", "name", "a", 1, 3));

        db.dropTable("items", 3);
        assertFalse(db.hasRows("items", 3));
    }

    @Test
    public void blobStoreSavesUpdatesAndDrops() {
        assertNull(db.loadEncBlob(3));
        db.saveEncBlob(new byte[] {1, 2}, 3);
        assertArrayEquals(new byte[] {1, 2}, db.loadEncBlob(3));
        assertEquals(1, db.updateEncBlob(new byte[] {3}, 3));
        assertArrayEquals(new byte[] {3}, db.loadEncBlob(3));
        // Updating with null reports no changed rows and leaves nothing to load.
        assertEquals(0, db.updateEncBlob(null, 3));
        assertNull(db.loadEncBlob(3));
    }
}
