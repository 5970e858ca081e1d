/*
 * Shows one saved text and its settings when opened from an alarm. It dismisses the notification,
 * loads the record named by the textId extra through TextSave, and fills the text, pitch and rate
 * views. Each alarm detail row is hidden when its flag column is "0", and a banner ad follows the
 * activity lifecycle.
 */
package net.soldavio.textspeaker;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import net.soldavio.textspeaker.db.TextSave;

/*
 * アラーム起動Activity
 */
public class TextSpeakerInfoActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面を作成
        setContentView(R.layout.info);
        
     	// 広告の読み込み始め
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // 自分を起動したインテントを取得
        Intent intent = getIntent();
        
        // The notification is cancelled by the rndId extra, falling back to id 1 when the extra is
        // absent, so the id must match the one the notification was posted with.
        NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int rndId = intent.getIntExtra("rndId", 1);
        notMan.cancel(rndId);
        
        // インテントのIDでDBからデータを取得
        TextSave textSave = new TextSave(this);
        
        String text, pitch, rate, alarm_on, 
			alarm_time, alarm_oneday, 
			alarm_day, alarm_vibration, vibration_time;
        // Every value starts empty, so a missing record leaves blank views. An empty flag is not
        // "0", so the alarm rows then stay visible with no value.
        text = "";
        pitch = "";
        rate = "";
        alarm_on = "";
        alarm_time = "";
        alarm_oneday = "";
        alarm_day = "";
        alarm_vibration = "";
        vibration_time = "";
        
        String textId = intent.getStringExtra("textId");	
        HashMap<String, Object> mapRec = textSave.selectRecord(textId);
 		if (mapRec != null) {
 			text = (String)mapRec.get("text");
 			pitch = (String)mapRec.get("pitch");
 			rate = (String)mapRec.get("rate");
 			alarm_on = (String)mapRec.get("alarm_on");
 			alarm_time = (String)mapRec.get("alarm_time");
 			alarm_oneday = (String)mapRec.get("alarm_oneday");
 			alarm_day = (String)mapRec.get("alarm_day");
 			alarm_vibration = (String)mapRec.get("alarm_vibration");
 			vibration_time = (String)mapRec.get("vibration_time");
 		}
 		
        TextView txtText = (TextView) findViewById(R.id.text);
        txtText.setText(text);
        
        TextView txtPitch = (TextView) findViewById(R.id.pitch);
        txtPitch.setText(pitch);
        
        TextView txtRate = (TextView) findViewById(R.id.rate);
        txtRate.setText(rate);
        
        TextView txtAlarmTimeLabel = (TextView) findViewById(R.id.alarm_time_label);
        TextView txtAlarmTime = (TextView) findViewById(R.id.alarm_time);
        // Any flag other than "0", including null, shows the row.
        if (!"0".equals(alarm_on)) {
        	txtAlarmTime.setText(alarm_time);
        } else {
        	txtAlarmTimeLabel.setVisibility(View.GONE);
        	txtAlarmTime.setVisibility(View.GONE);
        }
        
     
        TextView txtAlarmOneDayLabel = (TextView) findViewById(R.id.alarm_oneday_label);
        TextView txtAlarmOneDay = (TextView) findViewById(R.id.alarm_oneday);
        // The one-day row displays alarm_day, not the alarm_oneday flag that gates it.
        if (!"0".equals(alarm_oneday)) {
            txtAlarmOneDay.setText(alarm_day);
        } else {
        	txtAlarmOneDayLabel.setVisibility(View.GONE);
        	txtAlarmOneDay.setVisibility(View.GONE);
        }
        
        TextView txtAlarmVibrationLabel = (TextView) findViewById(R.id.alarm_vibration_label);
        TextView txtAlarmVibration = (TextView) findViewById(R.id.alarm_vibration);
        // Likewise the vibration row shows vibration_time, gated by alarm_vibration.
        if (!"0".equals(alarm_vibration)) {
        	txtAlarmVibration.setText(vibration_time);
        } else {
        	txtAlarmVibrationLabel.setVisibility(View.GONE);
        	txtAlarmVibration.setVisibility(View.GONE);
        }
	}
	
	// Pauseの処理
    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    // Resumeの処理
    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
    }
    
    @Override
	protected void onDestroy()
	{
    	 // 広告処理(destroy)
        mAdView.destroy();
        
	    super.onDestroy();
	}
    
    private AdView mAdView;
    
}
