/*
 * Service started by the alarm receiver that speaks a saved text and then posts a status bar
 * notification for it. onStart registers a receiver that turns BRACTION_MESSAGE broadcasts into
 * toasts. It then checks that alarms are on, that the record exists and that its alarm_time
 * matches the current hour and minute. On a match a worker thread speaks through
 * TTSControlForService, waits for speech to end, builds the notification and calls stopSelf, which
 * leads to onDestroy unregistering the message receiver.
 */
package net.soldavio.textspeaker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;

import net.soldavio.textspeaker.db.TextSave;
import net.soldavio.textspeaker.tts.TTSControlForService;

/**
 * 情報の読み上げと通知を行うサービスクラス
 */
public class TextSpeakerAlarmService extends Service implements TextSpeakerConst {

	/**
	 * 通知を受け取ったことをUIに反映するためのレシーバ
	 */
	private final BroadcastReceiver broadcastReceiverMessage = new BroadcastReceiver(){
		// Broadcasts sent from the worker thread are handled here rather than on that thread, and
		// the toast is shown from here; a missing message extra is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BRACTION_MESSAGE.equals(action)){
				String msg = intent.getStringExtra(BRACTION_MESSAGE);
				if (msg != null) {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * IBinderオブジェクトは使用しない
	 * @param intent
	 * @return IBinder
	 */
	@Override
	public IBinder onBind(Intent intent)	{
		// Returning null means the service can only be started, not bound.
		return null;
	}
	/**
	 * レシーバインテントを登録したのち、本クラスの処理を呼び出す
	 * @param intent
	 * @param startId
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// The message receiver is registered before the worker thread starts so that its error
		// broadcasts are caught.
		super.onStart(intent, startId);
		// 成否メッセージ表示のためのレシーバを登録
        this.registerReceiver(broadcastReceiverMessage, new IntentFilter(BRACTION_MESSAGE));
		// アラーム通知があった場合の処理
        this.fromAlarmReceiverProc(intent);
	}

	/**
	 * レシーバインテントを登録解除
	 */
	@Override
	public void onDestroy(){
		// Unregisters the receiver registered in onStart; the stopSelf call at the end of the
		// worker thread is what normally leads here.
		super.onDestroy();
		// レシーバを登録解除
		this.unregisterReceiver(broadcastReceiverMessage);
	}
	/**
	 * アラーム通知があった場合の処理
	 * @param intent
	 */
	private void fromAlarmReceiverProc(final Intent intent){
		// If alarms were switched off between scheduling and delivery, nothing happens.
		if ("1".equals(getPref(this.getApplicationContext(), "alarm_on"))){
			TextSave textSave = new TextSave(this);
			HashMap<String, Object> mapRec = textSave.selectRecord(intent.getStringExtra("textId"));
			if (mapRec != null){
				// チェック処理
				String tmpAlarmTime = (String)mapRec.get("alarm_time");
				// alarm_time is split by position: characters 0–1 give the hour and everything
				// from index 3 the minute, e.g. "07:30" gives 7 and 30.
				int timeHour = Integer.parseInt(tmpAlarmTime.substring(0,2));
				int timeMinute = Integer.parseInt(tmpAlarmTime.substring(3));
				Log.d(this.getClass().getName(), "onCreate alarm_time = " +timeHour+":"+timeMinute);
				Calendar calendar = GregorianCalendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				Log.d(this.getClass().getName(), "onCreate now time = " +hour+":"+minute);
				// Speech runs only when the stored time equals the current hour and minute; a
				// delivery in any other minute only logs.
				if (timeHour == hour && timeMinute == minute){
					// Values are copied into final locals so the Runnable can use them after this
					// method has returned.
					final String textId = intent.getStringExtra("textId");
					final String text = (String)mapRec.get("text");
					final String pitch = (String)mapRec.get("pitch");
					final String rate = (String)mapRec.get("rate");
					final String alarm_vibration = (String)mapRec.get("alarm_vibration");
					final String vibration_time = (String)mapRec.get("vibration_time");
			        // スレッドで処理を行う
					Runnable r = new Runnable() {
						public void run() {
							// Speaking runs off the calling thread because of the sleeps: the
							// engine is created, the thread waits 5 seconds, then speak is called.
							try {
								// ■■■■■ 読み上げ処理 ■■■■■
								final TTSControlForService tts = new TTSControlForService(TextSpeakerAlarmService.this);
								// 5秒ほど待機
								Thread.sleep(5000);
								// 読み上げ
								if (tts.speak(text, Integer.parseInt(pitch), Integer.parseInt(rate), false) != TextToSpeech.SUCCESS)
						        {
						        	// エラーメッセージを通知
						        	Intent intent = new Intent(BRACTION_MESSAGE);
						        	// A speak result other than SUCCESS is reported through the
						        	// message receiver, and no waiting for speech takes place.
						        	intent.putExtra(BRACTION_MESSAGE, getResources().getString(R.string.message_notts));
						        	sendBroadcast(intent);
						        }
						        else
						        {
									// Polls every 500 ms while speaking. wCnt runs from 0 to 100,
									// so there are at most 101 sleeps, about 50.5 seconds, before
									// shutdown even if speech continues.
									int wCnt = 0;
									do {
										// 終了判定
										if (!tts.isSpeaking()) {break;}
										// 0.5秒ほど待機
										Thread.sleep(500);
										wCnt +=1;
									}
									while (wCnt <= 100); //~50秒くらい
						        }
								// テキスト読み上げエンジンを解放
								tts.shutdown();
							}
					        catch (Exception e){
					        	// Any exception while speaking, such as a non-numeric pitch or
					        	// rate, is logged and reported, and the notification is still
					        	// built below.
					        	Log.d("d", e.getMessage(), e);
					        	// エラーメッセージを通知
					        	Intent intent = new Intent(BRACTION_MESSAGE);
					        	intent.putExtra(BRACTION_MESSAGE, getResources().getString(R.string.message_notts));
					        	sendBroadcast(intent);
					        }
							// ■■■■■ 通知アイコン生成処理 ■■■■■
					        try
					        {
								// ランダムなID ( ステータスバー表示、選択時にデータ判別するのに使用して呼び出し時に削除 )
								Random rnd1 = new Random();
								// Three values from 0 to 99 are summed, so rndId lies between 0
								// and 297. It serves as the notification id, the PendingIntent
								// request code and the extra the opened screen uses to cancel this
								// notification.
								int ran1 = rnd1.nextInt(100);
								Random rnd2 = new Random();
								int ran2 = rnd2.nextInt(100);
								Random rnd3 = new Random();
								int ran3 = rnd3.nextInt(100);
								int rndId = ran1+ran2+ran3;

								// 通知登録
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								Notification n = new Notification(R.drawable.icon, text, System.currentTimeMillis());
								// バイブレーションを設定
		                        if (!"0".equals(alarm_vibration)){
			                        // A vibration_time of N gives 2N entries alternating 100 and
			                        // 900, e.g. N=3 yields {100,900,100,900,100,900}, read as wait
			                        // and vibrate durations in milliseconds, about 3 seconds in
			                        // all. With N=0 the array is empty and is not set.
			                        long[] vibs = new long[Integer.parseInt(vibration_time)*2];
			                        for (int i = 0; i < vibs.length; i++) {
			                            if (i % 2 == 0) {
			                            	vibs[i] = 100;
			                            } else {
			                            	vibs[i] = 900;
			                            }
			                        }
			                        // 配列が空の場合は未設定になるので空では無い場合のみ設定
			                        if (vibs != null && vibs.length > 0){
				                        // 通知時のバイブレーション設定
				                        n.vibrate = vibs;
			                        }
		                        }
								// 通知バーを選択した際に起動するアクティビティを指定
		                        Intent i = new Intent(TextSpeakerAlarmService.this, TextSpeakerInfoActivity.class);
		                        // 通知バーを選択した場合にのみ引数を設定
		                        i.putExtra("fromNotification", "true");
		                        // fromNotification and rndId let the base activity cancel this
		                        // notification when the user opens it.
		                        i.putExtra("rndId", rndId);
		                        i.putExtra("textId", textId);
								// ランダムなIDをリクエストコードに使用
								PendingIntent pend = PendingIntent.getActivity(TextSpeakerAlarmService.this, rndId, i, 0);
								n.setLatestEventInfo(TextSpeakerAlarmService.this, getResources().getString(R.string.app_name), text, pend);
						        // 通知
						        notificationManager.notify(rndId, n);
					        }
					        catch (Exception e){
					        	// Notification failures are only logged; stopSelf still runs
					        	// afterwards.
					        	Log.d("d", e.getMessage(), e);
					        }
							// ■■■■■ スレッド終了 ■■■■■
					        stopSelf();
						}
					};
					new Thread(r).start();
				}
				else
				{
					Log.d(this.getClass().getName(), "onCreate ??? ");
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
		// Reads the same "pref" file the activities write; a missing key returns "".
		SharedPreferences pref = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}
}
