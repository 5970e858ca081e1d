/*
 * Drives the alarm flow through broadcasts and Robolectric shadows, then checks which alarms end
 * up in the shadow AlarmManager. Each test stores rows with save and sets the global "alarm_on"
 * preference. It then sends a broadcast or calls TextSpeakerSetAlarmReceiver.setAlarms directly,
 * and idles the main looper so the receivers have run before the asserts. Alarms are told apart by
 * the action of their saved broadcast intent and by its "textId" extra. Tests that compare against
 * the current minute first wait out the last seconds of that minute, so the time formatted at the
 * start is still current when the alarms are computed.
 */
package net.soldavio.textspeaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import net.soldavio.textspeaker.db.TextSave;

/** Jobs 15 to 18: scheduling, the alarm firing, the info screen and the restore after reboot. */
public class AlarmTest extends AppTestBase {

    /**
     * One hour in milliseconds; the one-day windows below are built from it.
     */
    private static final long HOUR = 3600_000L;

    /**
     * Formats the current time shifted by offsetMillis in the default time zone. For example,
     * format("HH:mm", 2 * 60_000) gives the clock two minutes ahead, and a negative offset reaches
     * back.
     */
    private static String format(String pattern, long offsetMillis) {
        return new SimpleDateFormat(pattern).format(System.currentTimeMillis() + offsetMillis);
    }

    /** Keeps a test that compares against the current minute away from the minute's end. */
    private static void awayFromMinuteEnd() throws InterruptedException {
        // Polls every half second until the second is 50 or less, which leaves about ten seconds
        // before the minute turns.
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(500);
        }
    }

    private void alarmsOn(boolean on) {
        // commit writes the value synchronously before the test sends its broadcasts.
        pref().edit().putString("alarm_on", on ? "1" : "0").commit();
    }

    /**
     * Positive when the alarm lies ahead; the tests compare it against minute and hour windows.
     */
    private static long inFromNow(ScheduledAlarm alarm) {
        return alarm.triggerAtTime - System.currentTimeMillis();
    }

    private static String textIdOf(ScheduledAlarm alarm) {
        // The alarm's PendingIntent keeps the broadcast intent it was built from, and that
        // intent's textId extra names the row.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("textId");
    }

    /**
     * Five rows cover the cases. A time two minutes ahead is due today. A time equal to now counts
     * as passed and moves to tomorrow. A one-day row dated tomorrow is due, one dated yesterday is
     * not, and a row with its alarm flag at 0 is skipped, so exactly three alarms are expected.
     */
    @Test
    public void timeChangeSchedulesOneAlarmPerDueRow() throws Exception {
        awayFromMinuteEnd();
        String now = format("HH:mm", 0);
        String soon = save("soon", 1, format("HH:mm", 2 * 60_000), 0, "", 0, "");
        // Spaces the inserts apart in time, so that save, which reads the first row of
        // selectAllCursor, returns the id of the row it has just inserted.
        Thread.sleep(5);
        String passed = save("passed today", 1, now, 0, "", 0, "");
        Thread.sleep(5);
        String tomorrow = save("tomorrow only", 1, now, 1, format("yyyy/MM/dd", 24 * HOUR), 0, "");
        // The ids of the last two rows are never used, so no sleep comes before them.
        save("yesterday only", 1, now, 1, format("yyyy/MM/dd", -24 * HOUR), 0, "");
        save("no alarm", 0, now, 0, "", 0, "");
        alarmsOn(true);

        // A time-change broadcast makes the app reschedule the alarms from the stored rows.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();

        List<ScheduledAlarm> alarms = textAlarms();
        assertEquals(3, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            String id = textIdOf(alarm);
            if (id.equals(soon)) {
                // The row set two minutes ahead must fire within the next two minutes.
                assertTrue(inFromNow(alarm) > 0 && inFromNow(alarm) <= 2 * 60_000);
            } else {
                assertTrue(id.equals(passed) || id.equals(tomorrow));
                // Both rows due tomorrow must fall in a 23- to 25-hour window, which leaves slack
                // around exactly one day.
                assertTrue(inFromNow(alarm) > 23 * HOUR && inFromNow(alarm) <= 25 * HOUR);
            }
        }
    }

    @Test
    public void nothingIsScheduledOrStartedWhileAlarmsAreOff() {
        String id = save("quiet", 1, "10:00", 0, "", 0, "");
        alarmsOn(false);
        app.sendBroadcast(new Intent(BRACTION_SETALARM));
        app.sendBroadcast(new Intent(BRACTION_ALARM).putExtra("textId", id));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(textAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmForADeletedRowStartsNothing() {
        // The alarm is scheduled first and its row deleted afterwards, so it fires for an id with
        // no record; no service may start.
        String id = save("gone soon", 1, "10:00", 0, "", 0, "");
        alarmsOn(true);
        TextSpeakerSetAlarmReceiver.setAlarms(app);
        new TextSave(app).delete(id);
        alarmManager().fireAlarm(textAlarms().get(0));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void firedAlarmSpeaksNotifiesAndOpensTheInfoScreen() throws Exception {
        awayFromMinuteEnd();
        // Vibration flag 1 with time "3". The vibrate pattern checked below alternates 100 ms and
        // 900 ms three times.
        String id = save("Time for a walk", 1, format("HH:mm", 0), 0, "", 1, "3");
        alarmsOn(true);
        TextSpeakerSetAlarmReceiver.setAlarms(app);
        alarmManager().fireAlarm(textAlarms().get(0));
        idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TextSpeakerAlarmService.class.getName(), start.getComponent().getClassName());
        assertEquals(id, start.getStringExtra("textId"));
        // The shadow only records the start request, so the service is built from that intent and
        // run here.
        Robolectric.buildService(TextSpeakerAlarmService.class, start).create().startCommand(0, 1);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits up to about twenty seconds for the notification instead of asserting at once.
        waitUntil(() -> notifications.size() > 0);
        assertEquals("Time for a walk", lastTts().getLastSpokenText());
        assertNotNull(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        // save stores pitch 60 and rate 40, and the engine receives them doubled, as 120 and 80 in
        // its parameters scaled by 100.
        assertEquals(120, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(80, engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.icon, n.icon);
        assertEquals("Time for a walk", n.tickerText.toString());
        assertArrayEquals(new long[] {100, 900, 100, 900, 100, 900}, n.vibrate);

        // The notification's content intent opens the info screen. Setting that screen up clears
        // the notification, so the count drops to zero.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        TextSpeakerInfoActivity info = Robolectric.buildActivity(TextSpeakerInfoActivity.class, open).setup().get();
        assertEquals(0, notifications.size());
        assertEquals("Time for a walk", ((TextView) info.findViewById(R.id.text)).getText().toString());
        assertEquals("60", ((TextView) info.findViewById(R.id.pitch)).getText().toString());
        assertEquals("3", ((TextView) info.findViewById(R.id.alarm_vibration)).getText().toString());
        // The alarm time is visible because the alarm flag was set. The one-day date and its label
        // are hidden because the one-day flag was 0.
        assertEquals(View.VISIBLE, info.findViewById(R.id.alarm_time).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.alarm_oneday).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.alarm_oneday_label).getVisibility());
    }

    /**
     * Boot does not schedule the alarms itself. It starts the main screen with a
     * "fromStartupReceiver" extra, and that screen sets the alarms during create and finishes at
     * once.
     */
    @Test
    public void bootRestoresTheAlarmsThroughTheMainScreen() {
        save("daily", 1, "09:00", 0, "", 0, "");
        alarmsOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertNotNull(start.getStringExtra("fromStartupReceiver"));
        assertEquals(TextSpeakerActivity.class.getName(), start.getComponent().getClassName());

        ActivityController<TextSpeakerActivity> controller = Robolectric.buildActivity(TextSpeakerActivity.class, start).create();
        assertTrue(controller.get().isFinishing());
        assertEquals(1, textAlarms().size());

        // The finished screen's onDestroy keeps the alarms it has just set.
        controller.destroy();
        // Besides the text alarm, exactly one BRACTION_SETALARM alarm remains scheduled.
        assertEquals(1, textAlarms().size());
        assertEquals(1, alarms(BRACTION_SETALARM).size());
    }
}
