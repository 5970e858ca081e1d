/*
 * Builds one list row per textsave record from the adapter's cursor, showing the id, text, pitch
 * and rate. The alarm time, one-day date and vibration time each appear only when their flag is
 * not "0"; otherwise the label and value are hidden. Rows at odd positions get a light gray
 * background, which stripes the list.
 */
package net.soldavio.textspeaker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.soldavio.textspeaker.R;

public class TextSaveCursorAdapter extends CursorAdapterBase {

    /**
     * コンストラクタ
     */
    public TextSaveCursorAdapter(
        Context context,
        int layout,
        Cursor c,
        String[] from,
        int[] to) {

        super(context, layout, c, from, to);
    }

    @Override
    public View getView(
        int pos,
        View inView,
        ViewGroup parent) {

        // 行ビューを生成
        LayoutInflater inflater =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and inView is never reused. As a result, no row
        // inherits GONE visibility or a gray background from an earlier row.
        View v = inflater.inflate(R.layout.textsaverow, null);

        // Moves the inherited cursor c to the requested row. All column reads below depend on this
        // position.
        this.c.moveToPosition(pos);

        // データベースから取得
        String textId = c.getString(c.getColumnIndex("text_id"));
        String text = c.getString(c.getColumnIndex("text"));
        String pitch = c.getString(c.getColumnIndex("pitch"));
        String rate = c.getString(c.getColumnIndex("rate"));
        String alarmOn = c.getString(c.getColumnIndex("alarm_on"));
        String alarmTime = c.getString(c.getColumnIndex("alarm_time"));

        String alarm_oneday = c.getString(c.getColumnIndex("alarm_oneday"));
        String alarm_day = c.getString(c.getColumnIndex("alarm_day"));
        String alarm_vibration = c.getString(c.getColumnIndex("alarm_vibration"));
        String vibration_time = c.getString(c.getColumnIndex("vibration_time"));

        TextView txtTextId = (TextView)v.findViewById(R.id.text_id);
        txtTextId.setText(textId);

        TextView txtText = (TextView)v.findViewById(R.id.text);
        txtText.setText(text);

        TextView txtPitch = (TextView)v.findViewById(R.id.pitch);
        txtPitch.setText(pitch);

        TextView txtRate = (TextView)v.findViewById(R.id.rate);
        txtRate.setText(rate);

        TextView txtAlarmTimeLabel = (TextView)v.findViewById(R.id.alarm_time_label);
        TextView txtAlarmTime = (TextView)v.findViewById(R.id.alarm_time);
        
        // Each flag hides its label and value only when it equals "0"; a null flag counts as set,
        // so the value is shown.
        if (!"0".equals(alarmOn)) {
            txtAlarmTime.setText(alarmTime);
        } else {
            txtAlarmTimeLabel.setVisibility(View.GONE);
            txtAlarmTime.setVisibility(View.GONE);
        }

        TextView txtAlarmOneDayLabel = (TextView)v.findViewById(R.id.alarm_oneday_label);
        TextView txtAlarmOneDay = (TextView)v.findViewById(R.id.alarm_oneday);
        
        if (!"0".equals(alarm_oneday)) {
            txtAlarmOneDay.setText(alarm_day);
        } else {
            txtAlarmOneDayLabel.setVisibility(View.GONE);
            txtAlarmOneDay.setVisibility(View.GONE);
        }

        TextView txtAlarmVibrationLabel = (TextView)v.findViewById(R.id.alarm_vibration_label);
        TextView txtAlarmVibration = (TextView)v.findViewById(R.id.alarm_vibration);
        
        if (!"0".equals(alarm_vibration)) {
            txtAlarmVibration.setText(vibration_time);
        } else {
            txtAlarmVibrationLabel.setVisibility(View.GONE);
            txtAlarmVibration.setVisibility(View.GONE);
        }

        // バックカラー
        if (pos % 2 == 1) {
            // Positions 1, 3, 5 and so on turn light gray; even rows keep the layout's background.
            v.setBackgroundColor(Color.LTGRAY);
        }

        return v;
    }
}
