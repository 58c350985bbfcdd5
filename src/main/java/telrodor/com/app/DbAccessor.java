/*
 * Contract for upgrading a SQLite schema from an older version and reading one cursor column as an
 * Object.
 */
package telrodor.com.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface DbAccessor {

    public void upgradeSchema(SQLiteDatabase db, int oldVersion);
    public Object readValue(Cursor cursor, int index);
}
