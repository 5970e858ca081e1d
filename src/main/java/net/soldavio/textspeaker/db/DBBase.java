/*
 * Holds one SQLite connection shared by every subclass instance and turns query results into maps
 * keyed by column name. The first constructor call opens the database for writing through
 * DatabaseHelper, and later instances reuse the static db.
 */
package net.soldavio.textspeaker.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class DBBase {

    /**
     * Both fields are static, so all instances share one helper and one connection. The
     * constructor's null check relies on helper being assigned only there, together with db.
     */
    static public DatabaseHelper helper = null;
    static public SQLiteDatabase db = null;

    public DBBase(Context context) {

        if (helper == null) {
            helper = new DatabaseHelper(context);
            db = helper.getWritableDatabase();
        }
    }

    public ArrayList<HashMap<String, Object>> selectResult(String sql, String[] args) {

        ArrayList<HashMap<String, Object>> resultList
            = new ArrayList<HashMap<String, Object>>();

        Cursor cur = null;

        try { 
            cur = db.rawQuery(sql, args);

            // Cursorからデータを取り出す
            String[] cols = cur.getColumnNames();

            while (cur.moveToNext()) {

                HashMap<String, Object> mapRec
                    = new HashMap<String, Object>();

                for (int i = 0; i < cols.length; i++) {
                    // Every column is read with getString, so integer columns come back as text
                    // (alarm_on 1 becomes "1") and SQL NULL becomes null.
                    mapRec.put(cols[i], cur.getString(cur.getColumnIndex(cols[i])));
                }

                resultList.add(mapRec);
            }
        } finally {

            // The cursor is closed even when the query or a read throws. The rows have already
            // been copied into maps, so nothing refers to the cursor afterwards.
            if (cur != null) {
                cur.close();
            }
        }

        return resultList;
    }

    public HashMap<String, Object> selRecord(String sql, String[] args) {

        Cursor cur = null;
        HashMap<String, Object> resultMap = null;

        try { 
            cur = db.rawQuery(sql, args);

            // Cursorからデータを取り出す
            String[] cols = cur.getColumnNames();

            // Only the first row is used. When nothing matches, the method returns null rather
            // than an empty map.
            if(cur.moveToNext()) {

                HashMap<String, Object> mapRec
                    = new HashMap<String, Object>();

                for (int i = 0; i < cols.length; i++) {
                    mapRec.put(cols[i], cur.getString(cur.getColumnIndex(cols[i])));
                }

                resultMap = mapRec;
            }
        } finally {

            if (cur != null) {
                cur.close();
            }
        }

        return resultMap;
    }
}
