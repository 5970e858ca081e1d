/*
 * Shows a splash screen with the app name and the installed version name. After half a second it
 * opens TextSpeakerActivity and finishes itself, so Back does not return to the splash.
 */
package net.soldavio.textspeaker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

public class TextSpeakerSplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        TextView textAppName = (TextView)findViewById(R.id.appname);
        TextView textAppVersion = (TextView)findViewById(R.id.appversion);
        textAppName.setText(getResources().getString(R.string.app_name));

        PackageManager pm = this.getApplicationContext().getPackageManager();

        // This fallback is shown if the package lookup throws NameNotFoundException; otherwise the
        // version name is prefixed with "V " and padded with trailing spaces.
        String version = "V?.?";

        try {

            PackageInfo info = pm.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

            version = "V " + info.versionName + "     ";

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        textAppVersion.setText(version);

        // The Handler is created on the main thread in onCreate, so SplashHandler.run executes on
        // the UI thread 500 ms later.
        Handler hdl = new Handler();
        hdl.postDelayed(new SplashHandler(), 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * スプラッシュ表示後の処理
     */
    class SplashHandler implements Runnable {
        public void run() {

            Intent i = new Intent(getApplication(), TextSpeakerActivity.class);

            startActivity(i);

            TextSpeakerSplashActivity.this.finish();
        }
    }
}
