/*
 * Reads aloud text shared to the app through ACTION_SEND, one fragment at a time. Plain shared
 * text goes straight to the activity's own broadcast receiver. A shared URL is first loaded in a
 * hidden WebView, whose page body comes back through a JavaScript bridge as the same GETSOURCE
 * broadcast. The receiver strips tags, splits the result into lines and starts a polling thread.
 * Whenever speech finishes, that thread broadcasts a request for the next line, which the receiver
 * then speaks. The fields lines, lineNo, lineCount, playing and speaking are shared between the
 * receiver on the main thread, the play button and that polling thread.
 */
package net.soldavio.textspeaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.soldavio.textspeaker.tts.TTSControlForService;

public class TextSpeakerForShareActivity extends Activity implements TextSpeakerConst
{
	// 共有されたテキストがURLかどうかを判定するパターン
	private final static String MATCH_URL = "^(https?)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";
	
	/**
	 * Pitch and rate passed to every speak call; onCreate overwrites them from the "pref"
	 * preferences, using 50 when a key is unset.
	 */
	private int defPitch = 50;
	private int defRate = 50;
	private TTSControlForService tts = null;
	private String text = "", title = "";
	private ProgressDialog progressDialog = null;
	/**
	 * Fragments produced by splitting the cleaned text. lineNo indexes the one just spoken or
	 * about to be spoken, and lineCount is their number. lineCount stays 0 until the first source
	 * arrives, which keeps the play button inert.
	 */
	private String[] lines;
	private int lineCount = 0;
	private int lineNo = 0;
	/**
	 * The current polling thread; volatile because each thread compares itself against it to learn
	 * it has been replaced. threadEnd asks any polling thread to stop at its next check.
	 */
	private volatile Thread playThread = null;
	private volatile boolean threadEnd = false;
	/**
	 * playing means reading should continue; speaking means a speak request is out and the polling
	 * thread should watch for it to end. Both must be true before the next line is requested.
	 */
	private boolean playing = false;
	private boolean speaking = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//画面作成前にレシーバー登録
		IntentFilter ift = new IntentFilter(BRACTION_GETSOURCE);
		// Registered before the layout and before the plain-text branch below broadcasts the
		// source, so that broadcast has a receiver to reach.
		registerReceiver(broadcastReceiverMessage, ift);
		ift = new IntentFilter(BRACTION_MESSAGE);
		registerReceiver(broadcastReceiverMessage, ift);
		ift = new IntentFilter(BRACTION_LINENEXT);
		registerReceiver(broadcastReceiverMessage, ift);
		
		// 画面を作成
		setContentView(R.layout.forshare);
        
		 // 広告の読み込み始め
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
		
		// 設定値を取得
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		defPitch = pref.getInt("default_pitch", 50);
		defRate = pref.getInt("default_rate", 50);
		
		// 渡されたインテントを取得	 
		// インテントのアクションを表す文字列を取得する	
        Intent intent = getIntent();
        String action = intent.getAction();
	 
        // Any other launch action has nothing to read, so the activity finishes at once.
        if (Intent.ACTION_SEND.equals(action)) {
        //正常な呼び出しの場合、テキスト化された内容を取り出して表示する
	   	    // ダイアログを表示
	        progressDialog = new ProgressDialog(this);  
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
	        progressDialog.setMessage("Please wait...");  
	        progressDialog.setCancelable(true);
	        // Spinner stays up until the GETSOURCE handling dismisses it once the text has been
	        // split.
	        progressDialog.show();
	        
	     	// TTSコントロール
			tts = new TTSControlForService(this);
        	
        	Bundle extras = intent.getExtras();
            if (extras!=null) {
            	title = extras.getString(Intent.EXTRA_SUBJECT);
           		text = extras.getString(Intent.EXTRA_TEXT);
           		if (title == null) title = "";
           		if (text == null) text = "";
           	}
           
            if (text.matches(MATCH_URL)) {
        	   	WebView web = (WebView) findViewById(R.id.web);
        	
        		WebSettings webSettings = web.getSettings();
        		// JavaScript must stay enabled because onPageFinished pulls the page body out
        		// through the HTMLOUT bridge.
        		webSettings.setJavaScriptEnabled(true); 
        		webSettings.setBuiltInZoomControls(true); 
        		webSettings.setAllowFileAccess(false);
        		web.setWebViewClient(new WebViewCallback());
        	
        		// JavaScriptのインタフェースを追加する
        		web.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        	
        		// 非表示にする
        		web.setVisibility(View.GONE);
        	
        		// ロードするURL
        		web.loadUrl(text);
            } else {
            	// ソースを送信する
           	    final Intent bcIntent = new Intent(BRACTION_GETSOURCE);
           	    // The receiver reads the text field, not this extra, so text must already hold the
           	    // shared string.
           	    bcIntent.putExtra("source", text);
           	    sendBroadcast(bcIntent);
           	    
           		// タイトルをセット
           		if (title.length() > 0) {
    	        	setTitle(getResources().getString(R.string.app_name) + " - " + title);
    	        }
    	        else
    	        	setTitle(getResources().getString(R.string.app_name));
           	}
        } else {
           // エラー
           finish();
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
	
    /**
     * レシーバーを解除
     */
    @Override
    protected void onDestroy()
    {
    	//受信アクションを除外
    	unregisterReceiver(broadcastReceiverMessage);
    	 // 広告処理(destroy)
        mAdView.destroy();
        
        // Clearing the flags and raising threadEnd makes the polling thread leave its loop within
        // about 200 ms instead of requesting more lines.
        playing = false;
        speaking = false;
    	if (playThread != null) {
    		threadEnd = true;
    		playThread = null;
    	}
    	
        //TTSライブラリとのコネクションを切る
        if (tts != null) {
        	// tts is only created for ACTION_SEND, so it is still null when the activity finished
        	// straight away.
        	tts.stop();
        	tts.shutdown();
        }
        
        /*WebViewのメモリ開放処理 */
        WebView web = null;
        try
        {
        	// Exceptions here are only logged so the cleanup below still runs.
        	web = (WebView) findViewById(R.id.web);
        	web.stopLoading();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            unregisterForContextMenu(web);
            web.destroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
        	// A throwaway WebView is built just to clear the cache, form data and history; any
        	// failure in this block is ignored.
        	WebView newWeb = new WebView(getApplicationContext());
        	newWeb.clearCache(true);
        	newWeb.clearFormData();
        	newWeb.clearHistory();
       
        	//クッキー削除（ログイン状態を残さない）
        	CookieSyncManager.createInstance(getApplicationContext());
        	CookieManager cookieManager = CookieManager.getInstance();
        	cookieManager.removeAllCookie();
        } catch (Exception e) {
        }
        
     	super.onDestroy();
    }
	
	
	/**
	 * Toggles reading. Stopping hands the wait to buttonStop. Starting speaks lines[lineNo]
	 * directly, wrapping to 0 once the end was reached, and the polling thread keeps the sequence
	 * going from there. Nothing happens before the source has been split.
	 */
	public void onClickFromLayoutFilePlay(View view) {
		Button btnPlay = (Button) findViewById(R.id.btn_play);
		if (playing) {
			speaking = false;
			playing = false;
			
			// 停止タスクを実行
			buttonStop();
			
			//停止ボタンのテキストをインタフェースに反映
			btnPlay.setText(getResources().getString(R.string.play));
		} else {
			if (lineCount > 0) {
				if (lineNo >= lineCount) lineNo = 0;
				String text = lines[lineNo];
				// Unlike the other speak calls, this one passes true as the fourth argument. The
				// flags and the button label change only when the call reports SUCCESS.
				int ret = tts.speak(text, defPitch, defRate, true);
                if(ret == TextToSpeech.SUCCESS){
                	speaking = true;
                	playing = true;
                	//停止ボタンのテキストをインタフェースに反映
                	btnPlay.setText(getResources().getString(R.string.stop));
                }
			}
		}
	}

	/**
	 * Stops speech off the main thread behind a non-cancelable spinner. After a 300 ms pause it
	 * polls isSpeaking every 250 ms. wtc passes 5000 on the 21st poll (5250), so the dialog closes
	 * after roughly 5.5 s at most, even if speech never reports finished.
	 */
	private void buttonStop() {
	     	
		//ダイアログを表示
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialog.setMessage("Please wait...");  
	    progressDialog.setCancelable(false);
	    progressDialog.show();
	     	
	    //別タスクを作成
	    Runnable runnable = new Runnable() {  
	    	public void run() {  
	    		//停止
	    		tts.stop();
	    		//ちょっとまち
	    		try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		     
	    		//停止待ち
	    		int wtc = 0;
	    		while (tts.isSpeaking()) {
	    			try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			wtc+=250;
	    			if (wtc > 5000) break; //強制終了
	    		}
	    		progressDialog.dismiss();//ダイアログ消去
	    	}
	    };
	    
	    //別タスクを実行
	    new Thread(runnable).start();
	 }
	
	/**
	 * Builds, but does not start, the polling thread. It waits 5 s for the engine and speaks the
	 * current line. Then every 200 ms it checks whether that line has finished; if so it clears
	 * speaking and broadcasts LINENEXT, so the receiver speaks the next line on the main thread.
	 */
	private Thread getPlayThread() {
		Runnable runnable = new Runnable() {  
	    	public void run() {
	    		String text = "";
	    		if (lines != null) {
	    			// An empty split result leaves text empty rather than indexing past the end.
	    			if (lines.length > lineNo) {
	    				text = lines[lineNo];
	    			}
	    		}
	    		//TTS準備完了まで待ち
	    		try {
	    			Thread.sleep(5000);
	    			// A newer page's thread has taken over: leave its lines to it.
	    			if (playThread != Thread.currentThread()) return;
	    			// A failed call only triggers a no-TTS toast through BRACTION_MESSAGE.
	    			// speaking is still set, so the loop below treats the line as done and moves
	    			// on.
	    			int ret = tts.speak(text, defPitch, defRate, false);
	                if(ret != TextToSpeech.SUCCESS){
						//メッセージ送信
						 final Intent bcIntent = new Intent(BRACTION_MESSAGE);
						 bcIntent.putExtra(BRACTION_MESSAGE, getResources().getString(R.string.message_notts));
						 sendBroadcast(bcIntent);
	                }
	    				
	    			//読み上げフラグ設定
	    			speaking = true;
	    			Thread.sleep(500);
	    		} catch(Exception e) {
	    			// Any exception, including an interrupted sleep, sends the same message, and
	    			// the polling loop still runs afterwards.
	    			Log.d("d", e.getMessage(), e);
					//メッセージ送信
					 final Intent bcIntent = new Intent(BRACTION_MESSAGE);
					 bcIntent.putExtra(BRACTION_MESSAGE, getResources().getString(R.string.message_notts));
					 sendBroadcast(bcIntent);
	    		}
	    			
	    		//スレッド
	    		while (true) {
		    		try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				    // speaking is cleared before broadcasting so one finished line cannot request
				    // LINENEXT twice; the receiver sets it again once the next line is queued.
				    if (playing && speaking) {
				    	//speaking変更
				    	if (!tts.isSpeaking()) {
				    		speaking = false;
				    		//次アイテム送信
				    		final Intent bcIntent = new Intent(BRACTION_LINENEXT);
				    		sendBroadcast(bcIntent);
				    	}
				    }
	    			//終了ならbreakして終わる
	    			if (threadEnd || playThread != Thread.currentThread()) break;
	    		}
				Log.d(getClass().getName(), "END THREAD");
	    	}
		};
		return new Thread(runnable);
	}
	
	/**
	 * レシーバーのインスタンス生成
	 */
	private final BroadcastReceiver broadcastReceiverMessage = new BroadcastReceiver() {

		// Runs on the main thread and checks each action separately. onCreate registers GETSOURCE,
		// MESSAGE and LINENEXT.
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			 * if receive broadcast from other activity
			 * */
		    String action = intent.getAction();
		    if (BRACTION_MESSAGE.equals(action)) {
				String message = intent.getStringExtra(BRACTION_MESSAGE);
				if (message != null) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
		    }
		    if (BRACTION_BUTTONRESTORE.equals(action)) {
	    		speaking = true;
	    		playing = true;
	            
	    		Button btnPlay = (Button) findViewById(R.id.btn_play);
	    		btnPlay.setText(getResources().getString(R.string.stop));
		    }
		    //ソースを取得
		    if (BRACTION_GETSOURCE.equals(action)) {
		    	//HTMLタグを消すため
		    	text = removeTag(text);
		    	//&nbsp;などのエスケープ文字をテキスト化するため
		    	TextView txt_disp1 = (TextView) findViewById(R.id.txt_disp1);
		    	// Html.fromHtml decodes entities such as &nbsp; and drops remaining tags; reading
		    	// the TextView back gives the plain text that is split below.
		    	txt_disp1.setText(Html.fromHtml(text));
		    	//位置調整のため再取得
		    	text = txt_disp1.getText().toString();
		    	
		    	// Splits at commas, semicolons, a period followed by a space, ], the Japanese
		    	// comma and full stop, the closing corner bracket and newlines. Example: "Hello,
		    	// world. Bye" gives "Hello", " world", "Bye". Trailing empty pieces are dropped by
		    	// split; empty pieces in the middle stay.
		    	lines = text.split(",|;|\\. |\\]|」|、|。|\n");
               
		        if (lines != null) {
               		lineNo = 0;
               		lineCount = lines.length;
               		playThread = getPlayThread();
               		threadEnd = false;
               		playThread.start();
               		playing = true;
               		speaking = false;
               	}
               
		        //ダイアログを閉じる
		        if (progressDialog != null) {
		        	progressDialog.dismiss();
               	}
		    }
		    //行選択要求
		    if (BRACTION_LINENEXT.equals(action)) {
		    	int ln = lineNo;
		    	ln++;
		    	if (ln < lineCount) {
		    		lineNo = ln;
				    String text = lines[lineNo];
				    if (text.trim().length() > 0) {
				    	int ret = -1;
				    	// Up to five attempts one second apart, all on the main thread, so a
				    	// failing engine blocks here for about 5 s.
				    	for (int i = 0; i < 5; i++) {
				    		ret = tts.speak(text, defPitch, defRate, false);
				                if(ret == TextToSpeech.SUCCESS){
				                	//読み上げフラグ設定
				                	speaking = true;
				                	break;
					            } else {
					            	//失敗した場合、一定時間待ってやり直し
					            	try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
					            }	
				    	}
			    		if (ret != TextToSpeech.SUCCESS){
			    			//読み上げできなかった場合
			    			//メッセージ表示
							 Toast.makeText(context, getResources().getString(R.string.message_notts), Toast.LENGTH_SHORT).show();
							 
	    					 playing = false;
	    					 // Steps back to the line before the failed one, so the next play
	    					 // press starts by re-reading that line.
	    					 lineNo = lineNo - 1;
	    					 
	    					 //停止ボタンのテキストをインタフェースに反映
	    					 Button btn = (Button) findViewById(R.id.btn_play);
	    					 btn.setText(getResources().getString(R.string.play));
			    		}
				    } else {
				    	//空行は少し待って次へ進む
				    	try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				    	// Blank fragments are not spoken. Setting speaking while the engine is
				    	// idle makes the polling thread request the next line on its next tick.
				    	speaking = true;
				    }
		    	} else {
		    		//読み上げ完了したので停止状態
		    		playing = false;
		    		//行NOをクリア
		    		lineNo = 0;
		    		
					 //停止ボタンのテキストをインタフェースに反映
					 Button btn = (Button) findViewById(R.id.btn_play);
					 btn.setText(getResources().getString(R.string.play));
		    	}
		    }
		}
	};
	
	/**
	 * 非同期でタブの情報を取得するためのJavascriptInterface
	 * 
	 */
	private class MyJavaScriptInterface
	{ 
	    /**
	     * Called by the WebView on its own thread, not the main one. It only stores the page HTML
	     * in text; the GETSOURCE broadcast moves the parsing and UI work onto the main thread.
	     */
	    @JavascriptInterface
	    public void getHtml(final String source)
	    { 
	    	// Broadcastの準備
	    	final Intent bcIntent = new Intent(BRACTION_GETSOURCE);
	    	
	    	// ソースを送信する
	    	text = source;
	    	sendBroadcast(bcIntent);
	    } 
	}
	
	/**
	 * WebViewCallback
	 */
	private class WebViewCallback extends WebViewClient
	{ 
		/**
		 * タブ情報が更新された
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true in every case keeps navigation inside this WebView. http and https
			// links are loaded here, and any other scheme is dropped.
			if (url != null && url.matches(MATCH_URL)) {
				//遷移時に再度タイトル上書き
				setTitle(getResources().getString(R.string.app_name));
				view.loadUrl(url);
			}
			return true;
		} 

		/**
		 * 再度読み込み
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Title preference is the page title, then the URL, then the bare app name. The
			// JavaScript call below hands document.body.innerHTML to HTMLOUT.getHtml, so each
			// finished page restarts reading with its own text.
			title = view.getTitle();
			if (title != null) {
	        	setTitle(getResources().getString(R.string.app_name) + " - " + title);
	        }
	        else {
	        	if (url != null) {
	        		setTitle(getResources().getString(R.string.app_name) + " - " + url);
	        	} else {
	        		setTitle(getResources().getString(R.string.app_name));
	        	}
	        }
			
			view.loadUrl("javascript:window.HTMLOUT.getHtml(document.body.innerHTML);");
		} 
	}
	
	/**
	 * タグを除去
	 * @param t
	 * @return String
	 */
	private String removeTag(String t) {
		// Deletes script and style blocks and HTML comments, matching only the lowercase,
		// capitalised and all-caps spellings listed. With DOTALL, the non-greedy patterns end each
		// match at the first closing tag, even across lines. Image tags become a space, so "a<img
		// src=x>b" gives "a b" and neighbouring words stay apart.
		String ret = t;
		Pattern p1 = Pattern.compile("<script.+?/script>", Pattern.DOTALL);  
        Matcher m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");
        
		p1 = Pattern.compile("<Script.+?/Script>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");

        p1 = Pattern.compile("<SCRIPT.+?/SCRIPT>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");

        // Runs after the full-block passes, so only SCRIPT tags without a closing tag remain:
        // self-closing ones first, then bare opening tags.
        p1 = Pattern.compile("<SCRIPT.+?/>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");

        p1 = Pattern.compile("<SCRIPT.+?>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");

        p1 = Pattern.compile("<!--.+?-->", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");
        
        p1 = Pattern.compile("<style.+?/style>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");
        
        p1 = Pattern.compile("<Style.+?/Style>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");

        p1 = Pattern.compile("<STYLE.+?/STYLE>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll("");
        
        //画像
        p1 = Pattern.compile("<img.+?>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll(" ");
        
        p1 = Pattern.compile("<Img.+?>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll(" ");
        
        p1 = Pattern.compile("<IMG.+?>", Pattern.DOTALL);  
        m1 = p1.matcher(ret); 
        ret = m1.replaceAll(" ");
        
        return ret;
	}
	
	/**
	 * Created in onCreate; onPause, onResume and onDestroy forward the lifecycle calls to it.
	 */
	private AdView mAdView;
}
