/*
 * Handles the alarm broadcast: when the action matches, alarm_on is "1" and the intent's textId
 * still has a stored record, it starts the speaking service with that textId and the action
 * "start". Disabled alarms or a deleted text make the broadcast do nothing.
 */
package net.soldavio.textspeaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

import net.soldavio.textspeaker.db.TextSave;

/**
 * アラームを受信するレシーバクラス
 */
public class TextSpeakerAlarmReceiver extends BroadcastReceiver implements TextSpeakerConst {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context ctx, Intent intent)  {
		String action =intent.getAction();
		if (BRACTION_ALARM.equals(action)){
			if ("1".equals(getPref(ctx, "alarm_on"))){
				// DBから値を取り出す
				String textId = intent.getStringExtra("textId");
				TextSave textSave = new TextSave(ctx);
				HashMap<String, Object> mapRec = textSave.selectRecord(textId);
				if (mapRec != null) {
					// 情報を読み上げ
					Intent i = new Intent(ctx, TextSpeakerAlarmService.class);
					i.putExtra("textId", textId);
					// Intentにアクションを設定
					i.setAction("start");
					// サービスをstart
					ctx.startService(i);
				}
			}
		}
	}
	/**
	 * 設定値を取り出す
	 * @param ctx
	 * @param key
	 * @return String
	 */
	private static String getPref(Context ctx, String key){
		// A missing key yields "", which the caller treats as alarms off.
		SharedPreferences pref = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}
}
