/*
 * Edits one stored integer setting with a seek bar, chosen by the string extra "mode": "0"
 * default_pitch, "1" default_rate, "2" default_vibration_time, all kept in the "pref"
 * SharedPreferences. onCreate loads the current value (default 50, 50 or 5) into the bar and its
 * label, and the seek listener keeps the label in step. OK writes the bar's progress to the same
 * key and returns RESULT_OK, while Cancel closes without saving. Play speaks a sample string using
 * the saved pitch and rate, with the value being edited replaced by the bar's value.
 */
package net.soldavio.textspeaker.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import net.soldavio.textspeaker.R;
import net.soldavio.textspeaker.tts.TTSControl;

public class TextSpeakerPitchRateDialogActivity extends Activity {
	private String mode = null;
	private int dataValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pitch_rate_dialog);
        
		Intent intent = getIntent();

		/*
		 * 0: pitch の変更,
		 * 1: rate の変更,
		 * 2: 振動秒数の変更
		 */
		mode = intent.getStringExtra("mode");
		
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		// Any other or missing mode leaves dataValue at 0, and OK then writes no key.
		if ("0".equals(mode)) {
			this.dataValue = pref.getInt("default_pitch", 50);
		} else if ("1".equals(mode)) {
			this.dataValue = pref.getInt("default_rate", 50);
		} else if ("2".equals(mode)) {
			this.dataValue = pref.getInt("default_vibration_time", 5);
		}
		
		SeekBar seekBarWordSize = (SeekBar)this.findViewById(R.id.wordsize);
		TextView txtWordSize = (TextView) findViewById(R.id.wordsize_view);
		// setProgress clamps to the bar's max, which comes from the layout for modes 0 and 1.
		seekBarWordSize.setProgress(this.dataValue);
		// The listener is attached before the mode-2 setProgress calls below, so those calls also
		// refresh the label.
		seekBarWordSize.setOnSeekBarChangeListener(this.getSeekBarChangeListenerWordSize());
		txtWordSize.setText(""+this.dataValue);
		
		if ("0".equals(mode)) {
			this.setTitle(getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.setting_default_pitch));
		} else if ("1".equals(mode)) {
			this.setTitle(getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.setting_default_rate));
		} else if ("2".equals(mode)) {
			this.setTitle(getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.setting_default_vibration_time));
			// Narrows the range to 0..5 seconds and sets the stored value again under the new max;
			// Play is hidden because there is no speech to preview for vibration.
			seekBarWordSize.setMax(5);
			seekBarWordSize.setProgress(0);
			seekBarWordSize.setProgress(this.dataValue);
			Button buttonPlay = (Button)findViewById(R.id.btn_play);
			buttonPlay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * This method and the two below are public and take a View, the signature that layout onClick
	 * attributes call.
	 */
	public void onClickFromLayoutFileOK(View targetView) {
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		SeekBar seekBarWordSize = (SeekBar)this.findViewById(R.id.wordsize);
		SharedPreferences.Editor e = pref.edit();
		if ("0".equals(mode)) {
			e.putInt("default_pitch", seekBarWordSize.getProgress());
		} else if ("1".equals(mode)) {
			e.putInt("default_rate", seekBarWordSize.getProgress());
		} else if ("2".equals(mode)) {
			e.putInt("default_vibration_time", seekBarWordSize.getProgress());
		}
		// commit() writes synchronously, so the value is stored before finish() returns control to
		// the caller.
		e.commit();
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onClickFromLayoutFileCancel(View targetView){
		finish();
	}

	public void onClickFromLayoutFilePlay(View targetView){
		SeekBar seekBar = (SeekBar)findViewById(R.id.wordsize);

		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		// Starting from the saved values means only the setting being edited changes; for example,
		// in mode "1" with the bar at 70, it speaks at the saved pitch and rate 70.
		int pitch = pref.getInt("default_pitch", 50);
		int rate = pref.getInt("default_rate", 50);
		String playString = getResources().getString(R.string.setting_default_playstring);
		int seekVal = seekBar.getProgress();
		if ("0".equals(this.mode)) {
			pitch = seekVal;
		} else if ("1".equals(mode)) {
			rate = seekVal;
		}
		TTSControl.speak(playString, pitch, rate, true);
	}
	
	private SeekBar.OnSeekBarChangeListener getSeekBarChangeListenerWordSize() {
		return new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int size = seekBar.getProgress();
				TextView txtWordSize = (TextView) findViewById(R.id.wordsize_view);
				txtWordSize.setText(""+size);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Reads the bar rather than the progress argument; both carry the same value here.
				int size = seekBar.getProgress();
				TextView txtWordSize = (TextView) findViewById(R.id.wordsize_view);
				txtWordSize.setText(""+size);
			}
		};
	}
}
