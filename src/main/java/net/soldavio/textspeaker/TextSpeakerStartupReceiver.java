/*
 * Launches TextSpeakerActivity on any broadcast it receives while the "alarm_on" preference is
 * "1". The launch carries a "fromStartupReceiver" extra of "true" and an explicitly null
 * "fromAlarmReceiver" extra.
 */
package net.soldavio.textspeaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/***
 * アプリの再起動復元用
 */
public class TextSpeakerStartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("1".equals(getPref(context, "alarm_on"))) {

            // アラームが設定されているのでアクティビティを起動

            // サブアクティビティではなく、
            // startActivity() メソッドがコールされる
            // そのための FLAG_ACTIVITY_NEW_TASK 指定。

            Intent i = new Intent(context, TextSpeakerActivity.class);

            i.putExtra("fromStartupReceiver", "true");
            i.putExtra("fromAlarmReceiver", (String)null);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    protected String getPref(Context context, String key) {

        // Reads the private "pref" file. A missing key yields "", so the activity is not launched.
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        return pref.getString(key, "");
    }

}
