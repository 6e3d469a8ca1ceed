package storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DictionaryOpenHelper extends SQLiteOpenHelper {
    /**
     * Database file "RalleFen" at schema version 1; raising the version calls onUpgrade, which
     * does nothing.
     */
    DictionaryOpenHelper(Context context) { super(context, "RalleFen", null, 1); }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no unique key, so DictionaryStore checks for an existing row before
        // inserting.
        db.execSQL("CREATE TABLE Dictionary ('key' TEXT, 'value' TEXT);");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
}
