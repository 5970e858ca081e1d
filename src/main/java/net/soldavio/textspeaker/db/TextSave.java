/*
 * Reads and writes the textsave table through the shared connection in DBBase. Each text_id starts
 * with a creation timestamp in yyyy/MM/dd HH:mm:ss.SSS form, so ordering by text_id follows
 * creation time. selectAlarmOn and selectAllCursor return the newest rows first. After each
 * insert, the table is cut back to 300 rows by deleting the lowest ids, which are the oldest.
 * Callers must pass non-null strings, since SQLiteStatement.bindString rejects null.
 */
package net.soldavio.textspeaker.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;

/*
 * テキストセーブデータ
 *
 *  text_id          日付時分秒ミリ秒＋乱数で採番
 *  text             テキスト
 *  pitch            ピッチ値
 *  rate             レート値
 *  alarm_on         アラーム有効フラグ(0／1)
 *  alarm_time       アラーム時刻
 *  alarm_oneday     一発アラームフラグ(0／1)
 *  alarm_day        アラーム日付
 *  alarm_vibration  バイブレーション有効フラグ(0／1)
 *  vibration_time   バイブレーション時間
 */
public class TextSave extends DBBase {

    public TextSave(Context context) {
        super(context);
    }

    public int countAll() {

        Cursor cur = null;

        int ret;

        try {

            String sql = "select count(*) as ct from textsave";
            cur = db.rawQuery(sql, null);
            // count(*) always yields exactly one row, so moveToNext needs no check; an empty table
            // gives 0.
            cur.moveToNext();
            ret = cur.getInt(0);

        } finally {

            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    public String getMinId() {

        Cursor cur = null;

        String ret;

        try {

            String sql = "select min(text_id) as ct from textsave";
            cur = db.rawQuery(sql, null);
            // min() also yields one row. On an empty table its value is NULL, so getString returns
            // null.
            cur.moveToNext();
            ret = cur.getString(0);

        } finally {

            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    // アラーム有効のテキストセーブデータ取得
    public ArrayList<HashMap<String, Object>> selectAlarmOn() {

        // Rows whose alarm_on is 0 or NULL are excluded.
        String sql = "select * from textsave where alarm_on=1 order by text_id desc";

        return selectResult(sql, null);
    }

    // テキストセーブデータ取得
    public HashMap<String, Object> selectRecord(String textId) {

        String sql = "select * from textsave where text_id=?";

        return selRecord(sql, new String[] { textId });
    }

    // テキストセーブデータ取得
    public Cursor selectAllCursor() {

        // Aliasing text_id as _id supplies the column that CursorAdapter requires. The caller owns
        // the returned cursor and must close it.
        String sql = "select text_id as _id,* from textsave order by text_id desc";

        return db.rawQuery(sql, null);
    }

    /**
     * テキストセーブデータ登録
     */
    public long insert(String text, int pitch, int rate, int alarm_on, String alarm_time,
                        int alarm_oneday, String alarm_day, int alarm_vibration,
                        String vibration_time) {

        SQLiteStatement stmt = null;

        // The id is generated before the try, so a failure here leaves no statement to close.
        String textId = getNewId();

        try {

            String sql =
                "INSERT INTO textsave (text_id, text, pitch, rate, alarm_on, alarm_time, alarm_oneday, alarm_day, alarm_vibration, vibration_time)" +
                " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            stmt = db.compileStatement(sql);

            // insert実行
            stmt.bindString(1, textId);
            stmt.bindString(2, text);
            stmt.bindLong(3, pitch);
            stmt.bindLong(4, rate);
            stmt.bindLong(5, alarm_on);
            stmt.bindString(6, alarm_time);
            stmt.bindLong(7, alarm_oneday);
            stmt.bindString(8, alarm_day);
            stmt.bindLong(9, alarm_vibration);
            stmt.bindString(10, vibration_time);
            // executeInsert returns the SQLite rowid, not the text_id just generated.
            long ret = stmt.executeInsert();

            // 300件を超えたら古いものから削除
            while (countAll() > 300) {
                deleteByMinId();
            }

            return ret;

        } finally {

            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * テキストセーブデータ更新
     */
    public long update(String textId, String text, int pitch, int rate, int alarm_on,
                        String alarm_time, int alarm_oneday, String alarm_day, int alarm_vibration,
                        String vibration_time) {

        SQLiteStatement stmt = null;

        try {

            String sql =
                "UPDATE textsave SET" +
                " text=?," +
                " pitch=?," +
                " rate=?," +
                " alarm_on=?," +
                " alarm_time=?," +
                " alarm_oneday=?," +
                " alarm_day=?," +
                " alarm_vibration=?," +
                " vibration_time=?" +
                " WHERE text_id=?";

            stmt = db.compileStatement(sql);

            // update実行
            stmt.bindString(1, text);
            stmt.bindLong(2, pitch);
            stmt.bindLong(3, rate);
            stmt.bindLong(4, alarm_on);
            stmt.bindString(5, alarm_time);
            stmt.bindLong(6, alarm_oneday);
            stmt.bindString(7, alarm_day);
            stmt.bindLong(8, alarm_vibration);
            stmt.bindString(9, vibration_time);
            stmt.bindString(10, textId);
            // Returns the number of rows changed; 0 means no row had this textId and nothing was
            // written.
            return stmt.executeUpdateDelete();

        } finally {

            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * テキストセーブデータ削除
     */
    public long delete(String textId) {

        SQLiteStatement stmt = null;

        try {

            String sql = "DELETE FROM textsave WHERE text_id=?";

            stmt = db.compileStatement(sql);

            // delete実行
            stmt.bindString(1, textId);
            // Returns 0 when no row has this textId.
            return stmt.executeUpdateDelete();

        } finally {

            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * テキストセーブデータ削除
     */
    public long deleteByMinId() {

        // When this is called from insert the table holds more than 300 rows, so minId is not null
        // there.
        String minId = getMinId();

        SQLiteStatement stmt = null;

        try {

            String sql = "DELETE FROM textsave WHERE text_id=?";

            stmt = db.compileStatement(sql);

            // delete実行
            stmt.bindString(1, minId);
            return stmt.executeUpdateDelete();

        } finally {

            if (stmt != null) {
                stmt.close();
            }
        }
    }

    // 新規idを生成する
    public String getNewId() {

        // idは日付時分秒ミリ秒＋乱数の文字列にする

        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        Calendar calendar = GregorianCalendar.getInstance();

        Random rnd1 = new Random();
        // Three values from 0 to 99 are appended without padding or separators. For example, 5, 42
        // and 7 give "5427", so the suffix is 3 to 6 digits long.
        int ran1 = rnd1.nextInt(100);
        Random rnd2 = new Random();
        int ran2 = rnd2.nextInt(100);
        Random rnd3 = new Random();
        int ran3 = rnd3.nextInt(100);

        // Ids created in the same millisecond differ only in this random suffix; ordering between
        // them is not by time.
        return df.format(calendar.getTime()) + " " + ran1 + ran2 + ran3;
    }
}
