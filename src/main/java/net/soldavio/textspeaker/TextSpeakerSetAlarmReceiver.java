/*
 * Keeps the app's per-text speech alarms registered with AlarmManager. setMyAlarm sets a repeating
 * broadcast to this receiver every ten minutes. The receiver also reacts to date, time, timezone
 * and package-replaced broadcasts. In each case, when the "alarm_on" preference is "1", onReceive
 * cancels the per-text alarms and rebuilds them from the textsave rows that have alarm_on=1. Each
 * rebuilt alarm is a one-time broadcast to TextSpeakerAlarmReceiver that carries the text id.
 * Request codes are handed out from 0 upward, which is why removeAlarms cancels a fixed range of
 * codes.
 */
package net.soldavio.textspeaker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.soldavio.textspeaker.db.TextSave;

/***
 * アプリの再起動復元用
 */
public class TextSpeakerSetAlarmReceiver extends BroadcastReceiver implements TextSpeakerConst {

	// 自身のアラームのリクエストコード
	private final static int MYALARMNO = 9999;

	/*
	 * アラーム発生
	 */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Only these actions trigger a rebuild, and only while the app-wide flag is on. Removing
        // before setting matters because setAlarms only adds alarms. Without the removal, alarms
        // for rows that have since been deleted or switched off would stay scheduled.
        if ((   BRACTION_SETALARM.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action))

             && "1".equals(getPref(context, "alarm_on"))) {

            // 10分に一回強制的に復帰
            removeAlarms(context);
            setAlarms(context);
        }
    }

	/**
	 * このアプリのアラーム設定
	 */
	public static void setMyAlarm(Context context) {

        // The target class, action and request code MYALARMNO are the same as in removeMyAlarm, so
        // both methods build an equal PendingIntent. That lets removeMyAlarm cancel this alarm,
        // and it lets a repeated call replace the existing alarm instead of adding a second one.
        Intent intent = new Intent(context, TextSpeakerSetAlarmReceiver.class);
        intent.setAction(BRACTION_SETALARM);

        PendingIntent sender = PendingIntent.getBroadcast(
            context, MYALARMNO, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // アラーム時刻を設定するCalendarインスタンスの生成
        Calendar calendar = GregorianCalendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Seconds are set to 30 while milliseconds keep their current value, so the first trigger
        // falls at the current minute's 30-second mark. If that mark has already passed,
        // AlarmManager fires the alarm at once.
        calendar.set(year, month, day, hour, minute, 30);

        // 10分置き（600000ミリ秒毎）にアラームを発行
        long interval = 1000 * 60 * 10;

        // 現在時刻（1970年1月1日からの経過時間をミリ秒で指定）
        long firstTime = calendar.getTimeInMillis();

        // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm is due.
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval, sender);
	}

	/**
	 * このアプリのアラーム解除
	 */
	public static void removeMyAlarm(Context context) {

        // Built exactly as in setMyAlarm so that the PendingIntent matches the registered one;
        // cancel only acts on a matching PendingIntent.
        Intent intent = new Intent(context, TextSpeakerSetAlarmReceiver.class);
        intent.setAction(BRACTION_SETALARM);
        PendingIntent sender = PendingIntent.getBroadcast(
            context, MYALARMNO, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
	}


    /**
     * アラーム設定
     */
    public static void setAlarms(Context context) {

        // 全アラームのアクティベート
        if ("1".equals(getPref(context, "alarm_on"))) {

            String textId = "";

            // テキストセーブデータへのアラーム設定
            TextSave textSave = new TextSave(context);

            // Rows come back newest text_id first. Every column value is a string, so flags are
            // compared with "0" and times are parsed from text.
            ArrayList<HashMap<String, Object>> resultList = textSave.selectAlarmOn();

            // count is the next request code. It advances only for rows that reach the
            // PendingIntent step, so rows skipped as past or unparsable leave no gap. It also
            // advances when scheduling throws, so each code stays tied to one row.
            int count = 0;

            for (HashMap<String, Object> mapRec : resultList) {

                textId = (String) mapRec.get("text_id");
                String alarm_oneday = (String) mapRec.get("alarm_oneday");

                try {

                    String alarmTime = (String) mapRec.get("alarm_time");

                    // alarm_time is read as two hour digits, a separator, then the minutes. For
                    // example, "07:45" gives hour 7 and minute 45. A null or malformed value
                    // throws, and the outer catch skips just this row.
                    int hour = Integer.parseInt(alarmTime.substring(0, 2));
                    int minute = Integer.parseInt(alarmTime.substring(3));

                    Calendar calendar = GregorianCalendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int currHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int currMinute = calendar.get(Calendar.MINUTE);

                    // Any alarm_oneday value other than "0", including null, is treated as a
                    // one-time alarm on alarm_day; "0" means the alarm repeats daily.
                    if (!"0".equals(alarm_oneday)) {

                        // 一発アラーム

                        // 現在時刻を超えたかチェック
                        String alarmDay = (String) mapRec.get("alarm_day");

                        // alarm_day is read by fixed positions: the year from characters 0–3, the
                        // month from 5–6 and the day from 8 onward. The month is reduced by one to
                        // match Calendar's zero-based months, the same basis as month above.
                        int alarmYear = Integer.parseInt(alarmDay.substring(0, 4));
                        int alarmMonth = Integer.parseInt(alarmDay.substring(5, 7)) - 1;
                        int alarmDayInt = Integer.parseInt(alarmDay.substring(8));

                        DecimalFormat d4 = new DecimalFormat("0000");
                        DecimalFormat d2 = new DecimalFormat("00");
                        // Both timestamps become 12-digit strings of zero-padded year, month, day,
                        // hour and minute. Because the width is fixed, string order equals time
                        // order at minute precision.
                        String alarmFull =  d4.format(alarmYear)
                                          + d2.format(alarmMonth)
                                          + d2.format(alarmDayInt)
                                          + d2.format(hour)
                                          + d2.format(minute);
                        String currFull =  d4.format(year)
                                          + d2.format(month)
                                          + d2.format(day)
                                          + d2.format(currHour)
                                          + d2.format(currMinute);

                        // A one-time alarm whose minute is now or earlier is not scheduled. Its
                        // row is left unchanged, so it is skipped again on every rebuild.
                        if (alarmFull.compareTo(currFull) <= 0) {
                            continue;
                        }

                        // Seconds are zeroed, but milliseconds keep their current value.
                        calendar.set(alarmYear, alarmMonth, alarmDayInt, hour, minute, 0);

                    } else {

                        // 毎日アラーム

                        calendar.set(year, month, day, hour, minute, 0);

                        // アラームを出す時刻を既に過ぎていたら翌日からに
                        if (currHour > hour
                            || (currHour == hour && currMinute >= minute)) {
                            // For example, at 09:30 an alarm of 09:15, or of 09:30 itself, moves
                            // to tomorrow, while 09:45 stays today. Daily alarms are also set with
                            // the one-shot am.set, so each next firing relies on setAlarms running
                            // again.
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    }

                    // Every per-text alarm shares this class and action and differs only in its
                    // extras. PendingIntent matching ignores extras, so the distinct request code
                    // is what keeps the alarms apart.
                    Intent intent = new Intent(context, TextSpeakerAlarmReceiver.class);

                    intent.setAction(BRACTION_ALARM);
                    intent.putExtra("textId", textId);

                    int id = count + 1;

                    try {

                        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
                        // with the same request code, so a reused code now carries this row's text
                        // id.
                        PendingIntent sender = PendingIntent.getBroadcast(
                            context, count, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        // 現在時刻（1970年1月1日からの経過時間をミリ秒で指定）
                        long firstTime = calendar.getTimeInMillis();

                        // アラームを発行
                        am.set(AlarmManager.RTC_WAKEUP, firstTime, sender);

                        // アラームの件数把握
                        count = id;

                    } catch (Exception ex) {
                        // なんとか続けよう
                        count = id;
                    }

                } catch (Exception ex) {
                    // なんとか続けよう
                }
            }
        }
    }

    /**
     * アラーム解除
     */
    public static void removeAlarms(Context context) {

        // アラーム設定を解除する
        for (int i = 0; i < 300; i++) {

            // Cancels request codes 0 through 299, which covers every code setAlarms can hand out
            // as long as no more than 300 rows have alarms on; TextSave.insert trims the table to
            // 300 rows. This intent carries no extras, but matching ignores extras, so it still
            // matches.
            Intent intent = new Intent(context, TextSpeakerAlarmReceiver.class);

            intent.setAction(BRACTION_ALARM);

            PendingIntent sender = PendingIntent.getBroadcast(
                context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
    }

    private static String getPref(Context context, String key) {

        // Reads from the private "pref" file. A missing key yields "", which fails every "1"
        // check, so alarms stay off until the flag is stored.
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        return pref.getString(key, "");
    }

}
