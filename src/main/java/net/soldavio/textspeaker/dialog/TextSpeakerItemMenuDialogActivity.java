/*
 * Shows a three-entry menu (play, edit, delete) for one saved text whose id, text, pitch and rate
 * arrive as intent extras, and acts on the tapped entry. onCreate copies those extras into fields
 * that the click listener reads later. Play speaks the text through TTSControl and closes. Edit
 * returns RESULT_OK with action "edit" and the textId. Delete asks for confirmation, removes the
 * record inside a DBBase.db transaction, then returns action "delete".
 */
package net.soldavio.textspeaker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.soldavio.textspeaker.R;
import net.soldavio.textspeaker.db.DBBase;
import net.soldavio.textspeaker.db.TextSave;
import net.soldavio.textspeaker.tts.TTSControl;

public class TextSpeakerItemMenuDialogActivity extends Activity {
	private String textId = null;
	private String text   = null;
	private int    pitch  = 0;
	private int    rate   = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menudialog);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// The launching intent must carry extras, because getExtras() returns null when there are
		// none; a missing pitch or rate key reads as 0.
		textId = bundle.getString("textId");
		text   = bundle.getString("text");
		pitch  = bundle.getInt("pitch");
		rate   = bundle.getInt("rate");
       
		// ListView
		ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String,String>>();
		// Each map holds only a "title" key, which the SimpleAdapter binds to R.id.title in
		// menurow; the order of adds sets the row order: play, edit, delete.
		HashMap<String, String> mapMenuItem1 = new HashMap<String, String>();
		mapMenuItem1.put("title", getResources().getString(R.string.play));
		menuItems.add(mapMenuItem1);
		
		HashMap<String, String> mapMenuItem2 = new HashMap<String, String>();
		mapMenuItem2.put("title", getResources().getString(R.string.edit));
		menuItems.add(mapMenuItem2);
		
		HashMap<String, String> mapMenuItem3 = new HashMap<String, String>();
		mapMenuItem3.put("title", getResources().getString(R.string.delete));
		menuItems.add(mapMenuItem3);
		
		// アダプタに項目を追加
		SimpleAdapter simpleAdapter = new SimpleAdapter(
				this, 
				menuItems, // リストのデータ
				R.layout.menurow,  // テンプレート
				new String[] {"title"}, // 各項目のキー
				new int[] {R.id.title} // テンプレートの上にあるビュー
				);
		
		// ListView を取得してアダプタを指定
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(eventListViewOnItemClickListener());
    }
    
	public AdapterView.OnItemClickListener eventListViewOnItemClickListener(){
		return new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is identified by comparing its displayed text with the same
				// string resources used to build the rows, not by position; a title that matches
				// none of the three checks does nothing.
				TextView textTitle = (TextView)view.findViewById(R.id.title);
				String title = textTitle.getText().toString();
				if (title.equals(getResources().getString(R.string.play))){
					// Speaks with the pitch and rate the caller passed, then closes without
					// setResult, so the caller receives RESULT_CANCELED.
					TTSControl.speak(
									text,
									pitch,
									rate,
									true
								);
					finish();
				}
				if (title.equals(getResources().getString(R.string.edit))) {
					Intent intent = new Intent();
					intent.putExtra("action", "edit");
					intent.putExtra("textId", textId);
					setResult(RESULT_OK, intent);
					finish();
				}
				if (title.equals(getResources().getString(R.string.delete))) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(TextSpeakerItemMenuDialogActivity.this);
					alertDialog.setTitle(getResources().getString(R.string.delete));
					alertDialog.setMessage(getResources().getString(R.string.message_inq_delete));
					// Only OK deletes; its result carries action "delete" but no textId.
					alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteText(textId);
							Intent intent = new Intent();
							intent.putExtra("action", "delete");
							setResult(RESULT_OK, intent);
							finish();
						}
					});
					// Cancel closes the whole activity, not just the alert, and sets no result.
					alertDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
					alertDialog.create();
					alertDialog.show();
				}
			}
		};
	}
	
	/**
	 * 選択された idのテキストレコードを削除
	 * @param id
	 */
	private void deleteText(String id)
	{
		// TextSave のインスタンス作成
		TextSave textSave = new TextSave(this);
		
		// setTransactionSuccessful is reached only if delete returns normally, while the finally
		// block always ends the transaction; a throwing delete therefore rolls back, propagates,
		// and skips the toast.
		try{
			//トランザクション処理開始
			DBBase.db.beginTransaction();
		
			//削除
			textSave.delete(id);
			
			//トランザクション処理終了
			DBBase.db.setTransactionSuccessful();
		}finally{
			//トランザクション処理完了（成功時のみコミット）
			DBBase.db.endTransaction();
		}
		//削除完了メッセージ表示
		Toast.makeText(this, getResources().getString(R.string.message_deletetext), Toast.LENGTH_SHORT).show();
	}
}
