/*
 * Creates and migrates the "mydb" database that holds the textsave table, at schema version 2.
 * onCreate builds the version-1 table and then applies ver2, so new and upgraded installs end up
 * with the same columns.
 */
package net.soldavio.textspeaker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "mydb", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(
          "CREATE TABLE textsave (" +
            " text_id TEXT PRIMARY KEY," +
            " text TEXT," +
            " pitch INTEGER," +
            " rate INTEGER," +
            " alarm_on INTEGER," +
            " alarm_time TEXT" +
          ");");
          ver2(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // ver2 runs only when the stored database is at version 1 or lower.
        if (oldVersion <= 1) {
            ver2(db);
        }
    }

    private void ver2(SQLiteDatabase db) {

        db.execSQL(
              "ALTER TABLE textsave ADD COLUMN alarm_oneday INTEGER");
        db.execSQL(
              "ALTER TABLE textsave ADD COLUMN alarm_day TEXT");
        db.execSQL(
              "ALTER TABLE textsave ADD COLUMN alarm_vibration INTEGER");
        db.execSQL(
              "ALTER TABLE textsave ADD COLUMN vibration_time TEXT");
        // Existing rows get 0 for the new flags and empty strings for the new text columns, so
        // readers see "0" rather than null. On a freshly created table these updates touch no
        // rows.
        db.execSQL(
              "UPDATE textsave SET alarm_oneday=0");
        db.execSQL(
                "UPDATE textsave SET alarm_day=''");
        db.execSQL(
                "UPDATE textsave SET alarm_vibration=0");
        db.execSQL(
                "UPDATE textsave SET vibration_time=''");
    }
}
