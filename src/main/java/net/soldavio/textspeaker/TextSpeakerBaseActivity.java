/*
 * Shared base for the app's screens. onCreate builds the DB link that DBBase keeps in static
 * fields, initialises TTSControl and re-registers both alarm sets. It then either finishes at once
 * for a startup launch or cancels the status bar notification the screen was opened from.
 * onDestroy undoes this: speech shutdown, cursor close, alarm removal and DB close. The class also
 * fills the list from TextSave, takes row listeners from the subclass, handles the back key and
 * the options menu, and stores string settings in the "pref" file.
 */
package net.soldavio.textspeaker;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import net.soldavio.textspeaker.adapter.CursorAdapterBase;
import net.soldavio.textspeaker.adapter.TextSaveCursorAdapter;
import net.soldavio.textspeaker.db.DBBase;
import net.soldavio.textspeaker.db.TextSave;
import net.soldavio.textspeaker.dialog.TextSpeakerSettingDialogActivity;
import net.soldavio.textspeaker.tts.TTSControl;

/**
 * メインクラス、info、menu系を統一的に管理するクラス
 */
public abstract class TextSpeakerBaseActivity extends Activity implements TextSpeakerConst{

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DB基本設定の接続処理
		new DBBase(this);
		// TextToSpeechを初期化
		TTSControl.init(this);
		// 既存のアラームをリセット
		TextSpeakerSetAlarmReceiver.removeAlarms(this);
		TextSpeakerSetAlarmReceiver.setAlarms(this);
		TextSpeakerSetAlarmReceiver.removeMyAlarm(this);
		TextSpeakerSetAlarmReceiver.setMyAlarm(this);
		// A launch by the startup receiver needs only the alarm registration above, so the
		// activity finishes without showing anything.
		if (this.getIntent().getStringExtra("fromStartupReceiver") != null){
			// 起動時通知の場合はActivityは不要
			this.finish();
		}
		else
		if (this.getIntent().getStringExtra("fromNotification") != null){
			// ステータスバーから起動された場合はステータスバー左上の未読通知を表すオーバレイＩＣＯＮを削除
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// rndId is the id the alarm service passed to notify; 1 is used when the extra is
			// missing.
			notificationManager.cancel(this.getIntent().getIntExtra("rndId", 1));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
	    // TTSシャットダウン
	    TTSControl.shutdown();
		// DBカーソルクローズ
		this.closeCursor();
		// 既存のアラームをリセット
		// A startup launch finishes at once and keeps the alarms it has just set.
		if (this.getIntent().getStringExtra("fromStartupReceiver") == null) {
			TextSpeakerSetAlarmReceiver.removeAlarms(this);
			TextSpeakerSetAlarmReceiver.removeMyAlarm(this);
		}
		// DB切断処理
		try {
			// The DB and the helper are closed in separate try blocks, so a failure on one does
			// not stop the other from closing; each field is nulled only after a successful close.
			DBBase.db.close();
			DBBase.db = null;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		try {
			DBBase.helper.close();
			DBBase.helper = null;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	/**
	 * アラームが有効な場合、戻るキーでは終了せず
	 * タスクをバックグラウンドに回す
	 * @param keyCode
	 * @param event
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With alarms on, the back key moves the task to the background instead of finishing,
			// so onDestroy does not run and remove the alarms; the key is then reported as
			// unhandled.
			if ("1".equals(this.getPref("alarm_on"))){
				// タスクをバックグランドに回す
				this.moveTaskToBack(true);
				ret = false;
			}
			else{
				// With alarms off, back gets the default handling, which finishes the activity.
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			// キー処理はスーパーに任せる
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	/**
	 * メニュー仕様
	 * @param menu
	 * @return boolean
	 */
   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニューを設定値
		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}
	/**
	 * メニューアイテムクリックイベント
	 * @param item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_setting:
			// 設定画面に遷移
	    	intent = new Intent(getApplicationContext(), TextSpeakerSettingDialogActivity.class);
	    	startActivity(intent);
			break;
		case R.id.menu_sendmyappurl:
			// 自作のアプリをSNSなどで紹介するリンクを送信
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=net.soldavio.textspeaker");
			startActivity(intent);
			break;
		case R.id.menu_myapps:
			// 自作のアプリ一覧をマーケットで表示
			Uri uri = Uri.parse("https://market.android.com/developer?pub=example_developer");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}
		// Returns true even for items that match no case.
		return true;
	}
	/**
	 * リソースの解放処理
	 */
	public void closeCursor(){
		// DBカーソルクローズ
		ListView v = (ListView) this.findViewById(R.id.listview);
		// The adapter is null until setTextSave has set one, so there is no cursor to close; the
		// list view must exist in the current layout.
		CursorAdapterBase adapter = (CursorAdapterBase)v.getAdapter();
		if (adapter != null){
			Cursor cur;
			try {
				cur = adapter.getCursor();
				if (cur != null) {
					cur.close();
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * リストビューアダプタのカーソルを設定
	 */
	public void setTextSave(){
		// リソースの解放処理
		this.closeCursor();
		// 自動保存メモクラスを初期化
		TextSave textSave = new TextSave(this);
		// Cursor取得
		Cursor cur = textSave.selectAllCursor();
		// reqres layout to Adapter
		TextSaveCursorAdapter adapter = new TextSaveCursorAdapter(this.getApplicationContext(), R.layout.textsaverow,
				cur, new String[] {}, new int[] {});
		// set Adapter
		ListView v = (ListView) this.findViewById(R.id.listview);
		// The previous cursor was closed at the start of this method, and closeCursor later closes
		// the one given to this adapter. Row click and long click handling comes from the
		// subclass's listener factories.
		v.setAdapter(adapter);
		v.setOnItemClickListener(this.eventListViewOnItemClickListener());
		v.setOnItemLongClickListener(this.eventOnItemLongClickListener());
	}
	/**
	 * リストアイテムのクリックイベント
	 * @return OnItemClickListener
	 */
	public abstract AdapterView.OnItemClickListener eventListViewOnItemClickListener();
	/**
	 * リストアイテムの長押しイベント
	 * @return OnItemLongClickListener
	 */
	public abstract AdapterView.OnItemLongClickListener eventOnItemLongClickListener();
	/**
	 * 設定値を取り出す
	 * @param key
	 * @return String
	 */
	protected String getPref(String key){
		// A missing key returns "", so callers comparing against "1" treat it as off.
		SharedPreferences pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}
	/**
	 * 設定値を保存
	 * @param key
	 * @param val
	 */
	protected void savePref(String key, String val){
		SharedPreferences pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(key, val);
		// commit writes the change before returning.
		e.commit();
	}
}
