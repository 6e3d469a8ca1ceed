/*
 * Stores string values by key in one SQLite table through DictionaryOpenHelper, opening and
 * closing its own connection on every call. Errors are not thrown: each is logged as a Firebase
 * Analytics event, after which getValue returns an empty string and insertOrUpdate returns without
 * writing.
 */
package storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class DictionaryStore {

    /**
     * Returns the value of the first row with the key, or an empty string when no row matches or
     * any step fails, so a stored empty value and a missing key look the same to callers.
     */
    public static String getValue(Context context, String key) {
        try {
            SQLiteDatabase db = new DictionaryOpenHelper(context).getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from dictionary where key=?", new String[]{key});

            if (cursor != null && cursor.moveToFirst()){
                String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                cursor.close();
                db.close();

                return value;
            }
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }
        catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("dv_exception", e.getMessage());
            FirebaseAnalytics.getInstance(context).logEvent("getValue_exception", bundle);
        }

        return "";
    }

    public static void insertOrUpdate(Context context, String key, String value) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new DictionaryOpenHelper(context).getWritableDatabase();
            String sql;
            Object[] args;

            cursor = db.rawQuery("select * from dictionary where key=?", new String[]{key});

            // The table has no unique key, so this lookup is what keeps one row per key: an
            // existing key is updated in place, and a new one is inserted.
            if (cursor != null && cursor.moveToFirst()) {
                sql = "update dictionary set value=? where key = ?";
                args = new Object[]{value, key};
            }
            else {
                // Values are bound in table column order, key then value.
                sql = "insert into dictionary values(?, ?)";
                args = new Object[]{key, value};
            }

            db.execSQL(sql, args);
        }
        catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("dv_exception", e.getMessage());
            FirebaseAnalytics.getInstance(context).logEvent("insertOrUpdate_exception", bundle);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
