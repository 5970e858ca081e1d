/*
 * Wraps the Android TextToSpeech engine in process-wide static state so any caller can start, use
 * and stop one shared engine. init creates the engine, which starts asynchronously and later calls
 * the onInit listener; that listener picks the first supported locale and attaches the completion
 * listener. speak scales the pitch and rate, then queues text with an increasing utterance id.
 * ERR_CODE holds the status of the latest step. A custom completion listener must be set before
 * init's engine finishes starting, because it is read only in onInit.
 */
package net.soldavio.textspeaker.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import net.soldavio.textspeaker.R;

public class TTSControl {
	/**
	 * Status shared by all callers: 0 on success, -1001 when no engine exists, -1002 or -1003 when
	 * the engine rejects pitch or rate, and -1000 from engine start until a supported locale is
	 * set.
	 */
	public static int ERR_CODE=0;
	
	private static Context context;
	private static long utteranceId=0;
	private static TextToSpeech tts;
	private static OnUtteranceCompletedListener onUtteranceCompletedListener;
	
	public static void setOnUtteranceCompletedListener(OnUtteranceCompletedListener l){
		TTSControl.onUtteranceCompletedListener=l;
	}
	
	public static void init(Context ctx){
		// Calling init again shuts down the previous engine first, so only one engine stays live.
		if(tts!=null)shutdown();
		
		context=ctx;
		// A listener set earlier is kept; otherwise a default that only logs the id is installed.
		if(onUtteranceCompletedListener==null)onUtteranceCompletedListener=eventOnUtteranceCompletedListener();
		System.out.println(context);
		tts=new TextToSpeech(context, eventOnInitListener());
	}

	public static void stop(){
		if(isSpeaking())tts.stop();
	}
	
	public static boolean isSpeaking(){
		return tts!=null && tts.isSpeaking();
	}
	
	public static int speak(String text,int pitch,int rate,boolean dispErr){
		ERR_CODE=0;

		if(tts==null)ERR_CODE=-1001;
		
		if(ERR_CODE==0){
			// Scaling maps 50 to the normal value 1.0, so pitch 25 gives 0.5 and rate 100 gives
			// 2.0; 0 or negative inputs are raised to 0.1.
			float pit=(float)pitch/50;
			if(pit<0.1f)pit=0.1f;
			float spe=(float)rate/50;
			if(spe<0.1f)spe=0.1f;
			
			if(tts.setPitch(pit)==TextToSpeech.ERROR)ERR_CODE=-1002;
			if(tts.setSpeechRate(spe)==TextToSpeech.ERROR)ERR_CODE=-1003;
		}
		
		// When dispErr is false, a pitch or rate error does not stop the text being queued; a
		// missing engine still returns early below.
		if(ERR_CODE!=0 && dispErr){
			try{
				Toast.makeText(context, context.getResources().getString(R.string.message_notts), Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				e.printStackTrace();
			}
			return ERR_CODE;
		}
		if(tts==null)return ERR_CODE;
		HashMap<String, String> param = new HashMap<String, String>();
		// The id is pre-incremented, so the first utterance gets "1", and the completion listener
		// receives it. QUEUE_ADD appends after any speech already queued.
		param.put(Engine.KEY_PARAM_UTTERANCE_ID, ""+(++utteranceId));
        return tts.speak(text, TextToSpeech.QUEUE_ADD, param);
	}
	
	public static void shutdown(){
		if(tts==null)ERR_CODE=-1001;
		else{
			tts.shutdown();
			tts=null;
			context=null;
		}
	}
	

    public static OnInitListener eventOnInitListener() {

    	return new TextToSpeech.OnInitListener() {
    		public void onInit(int status) {
    			// Starts as a failure, so the code stays -1000 if the engine failed to start or no
    			// listed locale is available.
    			ERR_CODE=-1000;
    			
    			if (status == TextToSpeech.SUCCESS) {
    				
    				// use the first locale the engine supports
    	            for(Locale l:new Locale[]{
    	            		Locale.getDefault(),
    	                    Locale.US,
    	                    Locale.UK,
    	                    Locale.ENGLISH,
    	                    Locale.CANADA,
    	                    Locale.CANADA_FRENCH,
    	                    Locale.CHINA,
    	                    Locale.CHINESE,
    	                    Locale.FRANCE,
    	                    Locale.FRENCH,
    	                    Locale.GERMAN,
    	                    Locale.GERMANY,
    	                    Locale.ITALIAN,
    	                    Locale.ITALY,
    	                    Locale.JAPAN,
    	                    Locale.JAPANESE,
    	                    Locale.KOREA,
    	                    Locale.KOREAN,
    	                    Locale.PRC,
    	                    Locale.SIMPLIFIED_CHINESE,
    	                    Locale.TAIWAN,
    	                    Locale.TRADITIONAL_CHINESE
    	            }){
    	            	if(l==null)continue;
    	        		if (tts != null) {
    	        			
    	        			int result = tts.isLanguageAvailable(l);
    	        			// The break inside the switch only leaves the switch. The break after
    	        			// it ends the loop at the first available locale, while default moves
    	        			// on to the next one.
    	        			switch(result) {
    	        				case TextToSpeech.LANG_AVAILABLE:
    	        				case TextToSpeech.LANG_COUNTRY_AVAILABLE:
    	        				case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
    	        					tts.setLanguage(l);
    	        					ERR_CODE=0;
    	        					break;
    	        				default:
    	        					continue;
    	        			}
    	        			break;
    	        		}
    	            }
    				
					// The listener is attached only after a successful start.
					if(onUtteranceCompletedListener!=null && tts!=null){
						
						tts.setOnUtteranceCompletedListener(onUtteranceCompletedListener);
					}
    			}
    		}
    	};
    }
    

    public static OnUtteranceCompletedListener eventOnUtteranceCompletedListener() {

    	return new TextToSpeech.OnUtteranceCompletedListener() {
    		public void onUtteranceCompleted(String utteranceId) {
    			
				Log.d("ddd", "onUtteranceCompleted:"+utteranceId);
    			
    		}
    	};
    }
    
}
