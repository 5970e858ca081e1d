/*
 * Shows a three-row settings list and opens the pitch and rate dialog for the tapped row. onCreate
 * builds one map per title string under the key "title". A SimpleAdapter binds that key to
 * R.id.title in the menurow layout. The click listener passes the row position to the dialog as
 * its "mode".
 */
package net.soldavio.textspeaker.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.soldavio.textspeaker.R;

/**
 * Settings menu: lists the default pitch, rate and vibration time and opens
 * TextSpeakerPitchRateDialogActivity for the tapped one, with "mode" "0", "1" or "2".
 */
public class TextSpeakerSettingDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menudialog);

		// ListView
		ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String,String>>();
		// The array order fixes each row's position, and so the mode that row sends. Reordering
		// the array changes which default the dialog edits.
		for (int titleId : new int[] {R.string.setting_default_pitch, R.string.setting_default_rate, R.string.setting_default_vibration_time}) {
			HashMap<String, String> mapMenuItem = new HashMap<String, String>();
			mapMenuItem.put("title", getResources().getString(titleId));
			menuItems.add(mapMenuItem);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(
				this,
				menuItems,
				R.layout.menurow,
				new String[] {"title"},
				new int[] {R.id.title}
				);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's position is the mode: 0 pitch, 1 rate, 2 vibration time.
				Intent intent = new Intent(getApplicationContext(), TextSpeakerPitchRateDialogActivity.class);
				// Sent as a String, not an int, so the receiving activity has to read it with
				// getStringExtra.
				intent.putExtra("mode", String.valueOf(position));
				// Started with startActivity, not for a result, so nothing comes back to this menu
				// when the dialog closes.
				startActivity(intent);
			}
		});
    }
}
