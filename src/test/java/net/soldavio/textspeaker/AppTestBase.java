/*
 * Gives the test classes a shared Robolectric runner and helpers over the app's shared state. The
 * app keeps its database helper and speech engine in static fields, which outlive a single test,
 * so resetStatics shuts and clears them after each test to stop state carrying over. The helpers
 * insert rows the way TextSave does, pick out scheduled alarms by the action of their broadcast,
 * and read what the shadow speech engine was last given.
 */
package net.soldavio.textspeaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import net.soldavio.textspeaker.db.DBBase;
import net.soldavio.textspeaker.db.TextSave;
import net.soldavio.textspeaker.tts.TTSControl;

/** Shared set-up: the app's static database and speech engine start afresh in each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase implements TextSpeakerConst {

    /**
     * The Robolectric application for the current test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStatics() {
        // Runs after every test in every subclass, so each test opens its own speech engine and
        // database.
        TTSControl.shutdown();
        if (DBBase.helper != null) {
            DBBase.helper.close();
        }
        // Both fields are cleared, so the next test opens a fresh helper and database.
        DBBase.helper = null;
        DBBase.db = null;
    }

    protected SharedPreferences pref() {
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /** Saves a text the way the registration screen does and returns its id. */
    protected String save(String text, int alarmOn, String alarmTime, int oneday, String day, int vibration, String vibrationTime) {
        TextSave textSave = new TextSave(app);
        // Every row saved here gets pitch 60 and rate 40, which several tests assert.
        textSave.insert(text, 60, 40, alarmOn, alarmTime, oneday, day, vibration, vibrationTime);
        // The id comes from column 0 of the cursor's first row. It is the new row's id only while
        // that cursor lists the newest row first, which is why tests sleep between saves whose ids
        // they keep.
        Cursor cur = textSave.selectAllCursor();
        cur.moveToFirst();
        String id = cur.getString(0);
        cur.close();
        return id;
    }

    protected ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarms whose broadcast has the given action. */
    protected List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // Matches on the action of the broadcast intent saved in each alarm's PendingIntent.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    protected List<ScheduledAlarm> textAlarms() {
        return alarms(TextSpeakerConst.BRACTION_ALARM);
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, so broadcast receivers and posted work
        // have finished before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads and the main looper run until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks first, then sleeps 100 ms and idles, up to 200 times or about twenty seconds. If
        // the condition never holds it returns without failing, and the caller's asserts report
        // it.
        for (int wait = 0; wait < 200 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(100);
            idle();
        }
    }

    protected static ShadowTextToSpeech lastTts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The pitch or rate (Engine.KEY_PARAM_PITCH / KEY_PARAM_RATE, x100) the engine was last set to. */
    protected static int engineParam(String key) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reads the engine's private mParams Bundle by reflection.
        return ((android.os.Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(key);
    }
}
