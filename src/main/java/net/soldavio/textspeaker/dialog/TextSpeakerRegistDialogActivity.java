/*
 * Fills the registration form from a saved row or from stored defaults, and on OK writes the form
 * back through TextSave. onCreate reads the "mode" and "textId" extras into fields. Mode 1 loads
 * the row with selectRecord and copies its values into the widgets; any other mode, or a row that
 * is not found, takes pitch, rate and vibration time from the "pref" preferences instead. The OK
 * handler reads the widgets again, formats the time and date as fixed-width strings, and calls
 * update for mode 1 or insert otherwise, so the mode read in onCreate decides both how the form is
 * filled and how it is saved. Checkbox states travel as the ints 1 or 0.
 */
package net.soldavio.textspeaker.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;

import java.util.HashMap;
import java.util.Locale;

import net.soldavio.textspeaker.R;
import net.soldavio.textspeaker.db.TextSave;

/**
 * Adds a text (int extra "mode" 0) or edits the one named by the String extra "textId" (mode 1).
 * OK saves the text, pitch, rate, alarm time ("HH:mm"), one-day date ("yyyy/MM/dd") and vibration
 * time and returns RESULT_OK; Cancel returns without saving.
 */
public class TextSpeakerRegistDialogActivity extends Activity {
	/**
	 * Stays 0 (add) unless the intent says otherwise; the OK handler tests it for 1 to choose
	 * update over insert.
	 */
	private int mode = 0;
	/**
	 * Null for a new text; in mode 1 it keys both the load in onCreate and the update on OK.
	 */
	private String textId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_dialog);

		mode = getIntent().getIntExtra("mode", 0);
		textId = getIntent().getStringExtra("textId");

		TimePicker timePicker = (TimePicker) findViewById(R.id.alarm_time);
		timePicker.setIs24HourView(true);

		HashMap<String, Object> mapRec = null;
		// Only edit mode reads the database; otherwise mapRec stays null and the defaults branch
		// below runs.
		if (mode == 1) {
			mapRec = new TextSave(this).selectRecord(textId);
		}
		if (mapRec != null) {
			((EditText) findViewById(R.id.text)).setText((String) mapRec.get("text"));
			((SeekBar) findViewById(R.id.pitch)).setProgress(toInt(mapRec.get("pitch"), 50));
			((SeekBar) findViewById(R.id.rate)).setProgress(toInt(mapRec.get("rate"), 50));
			((SeekBar) findViewById(R.id.vibration_time)).setProgress(toInt(mapRec.get("vibration_time"), 5));
			((CheckBox) findViewById(R.id.alarm_on)).setChecked(!"0".equals(mapRec.get("alarm_on")));
			((CheckBox) findViewById(R.id.alarm_oneday)).setChecked(!"0".equals(mapRec.get("alarm_oneday")));
			((CheckBox) findViewById(R.id.alarm_vibration)).setChecked(!"0".equals(mapRec.get("alarm_vibration")));
			// Rows saved before the one-day columns existed hold "" for the date; the pickers then
			// keep the current time and day.
			String alarmTime = (String) mapRec.get("alarm_time");
			// Only an exact five-character value is split. For "07:45", characters 0 to 1 give
			// hour 7 and characters from index 3 give minute 45. Any other length leaves the
			// picker at its current time, and a non-numeric part becomes 0 through toInt.
			if (alarmTime != null && alarmTime.length() == 5) {
				timePicker.setCurrentHour(toInt(alarmTime.substring(0, 2), 0));
				timePicker.setCurrentMinute(toInt(alarmTime.substring(3), 0));
			}
			String alarmDay = (String) mapRec.get("alarm_day");
			// A ten-character value is split at fixed offsets. The stored month is 1-based and the
			// picker's is 0-based, so a stored 12 is passed as 11.
			if (alarmDay != null && alarmDay.length() == 10) {
				((DatePicker) findViewById(R.id.alarm_day)).updateDate(toInt(alarmDay.substring(0, 4), 2000),
						toInt(alarmDay.substring(5, 7), 1) - 1, toInt(alarmDay.substring(8), 1));
			}
		} else {
			// New texts start from the defaults saved by TextSpeakerPitchRateDialogActivity.
			SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
			((SeekBar) findViewById(R.id.pitch)).setProgress(pref.getInt("default_pitch", 50));
			((SeekBar) findViewById(R.id.rate)).setProgress(pref.getInt("default_rate", 50));
			((SeekBar) findViewById(R.id.vibration_time)).setProgress(pref.getInt("default_vibration_time", 5));
		}
	}

	/**
	 * Wired from the layout's OK button. Every widget is read back and saved, then RESULT_OK tells
	 * the caller to refresh. The format pads with zeros, so hour 6 and minute 5 are saved as
	 * "06:05", which keeps the fixed-offset reads in onCreate valid.
	 */
	public void onClickFromLayoutFileOK(View targetView) {
		String text = ((EditText) findViewById(R.id.text)).getText().toString();
		int pitch = ((SeekBar) findViewById(R.id.pitch)).getProgress();
		int rate = ((SeekBar) findViewById(R.id.rate)).getProgress();
		TimePicker timePicker = (TimePicker) findViewById(R.id.alarm_time);
		// Locale.US keeps the digits ASCII whatever the device locale, so the saved string can be
		// parsed back by Integer.parseInt.
		String alarmTime = String.format(Locale.US, "%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		DatePicker datePicker = (DatePicker) findViewById(R.id.alarm_day);
		// getMonth is 0-based, hence the +1; onCreate subtracts it again when loading.
		String alarmDay = String.format(Locale.US, "%04d/%02d/%02d",
				datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
		int alarmOn = flag(R.id.alarm_on);
		int alarmOneday = flag(R.id.alarm_oneday);
		int alarmVibration = flag(R.id.alarm_vibration);
		// Unlike pitch and rate, the vibration time is saved as a string.
		String vibrationTime = "" + ((SeekBar) findViewById(R.id.vibration_time)).getProgress();

		TextSave textSave = new TextSave(this);
		if (mode == 1) {
			textSave.update(textId, text, pitch, rate, alarmOn, alarmTime, alarmOneday, alarmDay, alarmVibration, vibrationTime);
		} else {
			textSave.insert(text, pitch, rate, alarmOn, alarmTime, alarmOneday, alarmDay, alarmVibration, vibrationTime);
		}
		// RESULT_OK is set only here. The Cancel handler finishes without setting a result, so the
		// caller sees RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}

	public void onClickFromLayoutFileCancel(View targetView) {
		finish();
	}

	/**
	 * Turns a checkbox state into the 1 or 0 that insert and update take.
	 */
	private int flag(int checkBoxId) {
		return ((CheckBox) findViewById(checkBoxId)).isChecked() ? 1 : 0;
	}

	/**
	 * Parses a stored string and returns def when the string is not a number. A null value also
	 * yields def, because Integer.parseInt(null) throws NumberFormatException.
	 */
	private static int toInt(Object value, int def) {
		try {
			return Integer.parseInt((String) value);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
