/*
 * Main list screen that shows saved texts, lets the user add, edit or delete them through dialog
 * activities, stop speech, and switch scheduled alarms on and off. The base class sets up the DB
 * link, the speech engine and the alarms before this onCreate continues. List rows come from
 * setTextSave, and their clicks open the item menu dialog. Results from both dialogs arrive in
 * onActivityResult, which requeries the list cursor and re-registers alarms; an edit choice chains
 * straight into the registration dialog. The alarm switch stores "1" or "0" under alarm_on, the
 * same key the receiver and service check before speaking.
 */
package net.soldavio.textspeaker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import net.soldavio.textspeaker.adapter.CursorAdapterBase;
import net.soldavio.textspeaker.dialog.TextSpeakerItemMenuDialogActivity;
import net.soldavio.textspeaker.dialog.TextSpeakerRegistDialogActivity;
import net.soldavio.textspeaker.tts.TTSControl;

/**
 * TextSpeakerメイン
 */
public class TextSpeakerActivity extends TextSpeakerBaseActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * 登録ダイアログ 要求コード
	 */
	private static final int INTENT_REQUEST_REGISTDIALOG_END = 1;
	/**
	 * アイテムメニューダイアログ 要求コード
	 */
	private static final int INTENT_REQUEST_ITEMMENUDIALOG_END = 2;
	/**
	 * 広告情報
	 */
	private AdView mAdView;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the ad view, the list view and the toggle are looked up
		// below.
		setContentView(R.layout.main);
		// Admobの広告を初期化
		this.mAdView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		this.mAdView.loadAd(adRequest);
		// リストビューに値を設定
		setTextSave();
		// アラームON/OFF
		ToggleButton toggleAlarmOn = (ToggleButton)findViewById(R.id.toggle_alarmon);
		// Anything other than "1", including the empty default for a missing key, shows the switch
		// as off.
		if ("1".equals(this.getPref("alarm_on"))){
			toggleAlarmOn.setChecked(true);
		}else{
			toggleAlarmOn.setChecked(false);
		}
		// The listener is attached after the initial state is set, so restoring the saved state
		// does not fire onCheckedChanged and reset alarms.
		toggleAlarmOn.setOnCheckedChangeListener(this);
		// プライベートキャッシュを削除
		try {
			// Any failure while clearing cache, form data, history or cookies is swallowed so it
			// cannot stop startup.
			WebView web = new WebView(this.getApplicationContext());
	    	web.clearCache(true);
	    	web.clearFormData();
	    	web.clearHistory();
	    	CookieSyncManager.createInstance(this.getApplicationContext());
	        CookieManager cookieManager = CookieManager.getInstance();
	        cookieManager.removeAllCookie();
		}
		catch (Exception e){}
	}

	@Override
	protected void onPause() {
		// The ad view follows the activity lifecycle: it is paused here, resumed in onResume and
		// destroyed in onDestroy.
		this.mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mAdView.resume();
	}

	@Override
	protected void onDestroy() {
		this.mAdView.destroy();
		super.onDestroy();
	}
	/**
	 * {@inheritDoc}
	 */
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		String val = "0";
		if (checked){
			val = "1";
		}
		// Both alarm sets are removed whatever the new state and set again only when switched on,
		// so turning the switch off leaves none registered.
		this.savePref("alarm_on", val);
		// 既存のアラームをリセット
		TextSpeakerSetAlarmReceiver.removeAlarms(this);
		TextSpeakerSetAlarmReceiver.removeMyAlarm(this);
		if (checked) {
			TextSpeakerSetAlarmReceiver.setAlarms(this);
			TextSpeakerSetAlarmReceiver.setMyAlarm(this);
		}
	}
	/**
	 * 「新しいテキストを追加」クリックイベント
	 * @param view
	 */
	public void onClickFromLayoutFileAddNewText(View view) {
    	Intent intent = new Intent(getApplicationContext(), TextSpeakerRegistDialogActivity.class);
    	// Mode 0 opens the dialog for a new text; the edit path in onActivityResult passes mode 1
    	// together with a textId.
    	intent.putExtra("mode", 0);
    	this.startActivityForResult(intent, INTENT_REQUEST_REGISTDIALOG_END);
	}
	/**
	 * 「停止」クリックイベント
	 * @param view
	 */
	public void onClickFromLayoutFileStop(View view) {
		TTSControl.stop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdapterView.OnItemClickListener eventListViewOnItemClickListener() {
		return new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// メニュー表示
				Intent intent = new Intent(getApplicationContext(), TextSpeakerItemMenuDialogActivity.class);
				// The row's own fields supply the values; pitch and rate must hold integer text or
				// parseInt throws.
				TextView txtTextId = (TextView)view.findViewById(R.id.text_id);
				TextView txtText = (TextView)view.findViewById(R.id.text);
				TextView txtPitch = (TextView)view.findViewById(R.id.pitch);
				TextView txtRate = (TextView)view.findViewById(R.id.rate);
				intent.putExtra("textId", txtTextId.getText());
				intent.putExtra("text", txtText.getText());
				intent.putExtra("pitch", Integer.parseInt(txtPitch.getText().toString()));
				intent.putExtra("rate", Integer.parseInt(txtRate.getText().toString()));
				startActivityForResult(intent, INTENT_REQUEST_ITEMMENUDIALOG_END);
			}
		};
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AdapterView.OnItemLongClickListener eventOnItemLongClickListener() {
		return new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false reports the long press as unhandled.
				return false;
			}
		};
	}
	/**
	 * 子画面からの戻り値イベント
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case INTENT_REQUEST_REGISTDIALOG_END:
			// Only an OK result refreshes. The cursor is requeried in place so the existing
			// adapter shows the changed rows, and the alarms are removed and registered again.
			if (resultCode == RESULT_OK){
	    		// カーソルを再作成
    			ListView v = (ListView) this.findViewById(R.id.listview);
				CursorAdapterBase adapter = (CursorAdapterBase)v.getAdapter();
    			adapter.getCursor().requery();
    			// アラームをリセット
    			TextSpeakerSetAlarmReceiver.removeAlarms(this);
    			TextSpeakerSetAlarmReceiver.setAlarms(this);
			}
			break;

		case INTENT_REQUEST_ITEMMENUDIALOG_END:
			String action = "";
			// A cancelled dialog may return null data; the exception is swallowed and action stays
			// empty, so neither branch below runs.
			try{
				action = data.getStringExtra("action");
			}
			catch (Exception e){}
    		if ("delete".equals(action)){
    			ListView v = (ListView) this.findViewById(R.id.listview);
    			CursorAdapterBase adapter = (CursorAdapterBase)v.getAdapter();
				adapter.getCursor().requery();
    			// アラームをリセット
    			TextSpeakerSetAlarmReceiver.removeAlarms(this);
    			TextSpeakerSetAlarmReceiver.setAlarms(this);
    		}
    		// Edit reuses the registration request code, so an OK result from that dialog lands in
    		// the refresh branch above.
    		if ("edit".equals(action)){
	        	Intent i = new Intent(getApplicationContext(), TextSpeakerRegistDialogActivity.class);
	        	i.putExtra("mode", 1);
	        	i.putExtra("textId", data.getStringExtra("textId"));
	        	this.startActivityForResult(i, INTENT_REQUEST_REGISTDIALOG_END);
    		}
    		break;
		}
	}
}
