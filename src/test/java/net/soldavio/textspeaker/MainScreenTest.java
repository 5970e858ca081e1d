/*
 * Exercises the main screen and the dialogs it starts, stepping through each hand-off by hand.
 * Robolectric only records started activities, so the helpers read the recorded intent, check its
 * target class and build that activity from it. When a dialog finishes, returnResult delivers the
 * dialog's result code and intent to the main screen, as the framework would. Rows are inspected
 * through views the adapter builds, and shown treats a field that is not visible as absent. Every
 * row comes from save, which fixes pitch 60 and rate 40.
 */
package net.soldavio.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import net.soldavio.textspeaker.db.TextSave;
import net.soldavio.textspeaker.dialog.TextSpeakerItemMenuDialogActivity;
import net.soldavio.textspeaker.dialog.TextSpeakerRegistDialogActivity;
import net.soldavio.textspeaker.tts.TTSControl;

/** Jobs 2 to 9, 11 and 12: the main screen and the dialogs it opens. */
public class MainScreenTest extends AppTestBase {

    /** An engine that reports speaking from speak() until stop(), as a real one does mid-sentence. */
    @Implements(TextToSpeech.class)
    public static class ShadowSpeakingTextToSpeech extends ShadowTextToSpeech {
        /**
         * Overrides the shadow so that isSpeaking holds from a speak call until stop, letting the
         * stop button see speech in progress.
         */
        @Implementation
        protected boolean isSpeaking() {
            // A non-null last spoken text means speak has been called at least once.
            return getLastSpokenText() != null && !isStopped();
        }
    }

    /**
     * Builds a fresh main screen and takes it through create, start and resume.
     */
    private TextSpeakerActivity main() {
        return Robolectric.buildActivity(TextSpeakerActivity.class).setup().get();
    }

    private static ListView list(android.app.Activity activity) {
        return activity.findViewById(R.id.listview);
    }

    private static View row(android.app.Activity activity, int position) {
        ListView list = list(activity);
        // Asks the adapter for a new view at the position instead of using a child of the list,
        // which may not have been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String shown(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null for a GONE or INVISIBLE field, so a hidden field reads the same as an
        // absent one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Taps a row of the main list or of a menu, as the user's tap reaches its listener. */
    private static void tap(android.app.Activity activity, int position) {
        ListView list = list(activity);
        // performItemClick calls the list's OnItemClickListener with the row view, its position
        // and the adapter's item id.
        list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected activity before building that activity from
        // it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private TextSpeakerItemMenuDialogActivity menuFor(TextSpeakerActivity main, int position) {
        tap(main, position);
        // peek leaves the request queued, so returnResult can take it off later.
        return open(TextSpeakerItemMenuDialogActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent);
    }

    /** Hands the finished dialog's result back to the main screen, as the framework does. */
    private static void returnResult(TextSpeakerActivity main, android.app.Activity dialog) {
        // Takes the oldest queued request for a result and hands the dialog's result code and data
        // back against it.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The dialog must already have finished before its result is passed on.
        assertTrue(dialog.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /**
     * The row saved later, with every flag set, must come first. The earlier row, with all flags
     * at 0, shows no alarm time, date or vibration time, and none of their labels.
     */
    @Test
    public void listShowsNewestFirstWithFlaggedFieldsOnly() throws Exception {
        save("plain", 0, "08:00", 0, "", 0, "");
        // Keeps the two inserts apart in time, so their order in the list is defined.
        Thread.sleep(5);
        save("all flags", 1, "07:45", 1, "2030/01/02", 1, "3");
        TextSpeakerActivity main = main();
        assertEquals(2, list(main).getAdapter().getCount());

        View newest = row(main, 0);
        assertEquals("all flags", shown(newest, R.id.text));
        assertEquals("60", shown(newest, R.id.pitch));
        assertEquals("40", shown(newest, R.id.rate));
        assertEquals("07:45", shown(newest, R.id.alarm_time));
        assertEquals("2030/01/02", shown(newest, R.id.alarm_oneday));
        assertEquals("3", shown(newest, R.id.alarm_vibration));

        View older = row(main, 1);
        assertEquals("plain", shown(older, R.id.text));
        for (int id : new int[] {R.id.alarm_time, R.id.alarm_time_label, R.id.alarm_oneday,
                R.id.alarm_oneday_label, R.id.alarm_vibration, R.id.alarm_vibration_label}) {
            assertNull(shown(older, id));
        }
    }

    @Test
    public void savedTextsAreCappedAt300DroppingTheOldest() throws Exception {
        String oldest = save("oldest", 0, "08:00", 0, "", 0, "");
        Thread.sleep(5);
        TextSave textSave = new TextSave(app);
        for (int i = 0; i < 300; i++) {
            textSave.insert("text " + i, 50, 50, 0, "08:00", 0, "", 0, "");
        }
        assertEquals(300, textSave.countAll());
        assertNull(textSave.selectRecord(oldest));
    }

    @Test
    public void addNewTextSavesItAndSetsItsAlarm() {
        // alarm_on "1" lets the saved row get an alarm. default_pitch 70 should appear in the new
        // form, while rate and vibration time fall back to 50 and 5.
        pref().edit().putString("alarm_on", "1").putInt("default_pitch", 70).commit();
        TextSpeakerActivity main = main();
        main.findViewById(R.id.btn_add).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(0, intent.getIntExtra("mode", -1));
        TextSpeakerRegistDialogActivity regist = open(TextSpeakerRegistDialogActivity.class, intent);
        assertEquals(70, ((SeekBar) regist.findViewById(R.id.pitch)).getProgress());
        assertEquals(50, ((SeekBar) regist.findViewById(R.id.rate)).getProgress());
        assertEquals(5, ((SeekBar) regist.findViewById(R.id.vibration_time)).getProgress());

        ((EditText) regist.findViewById(R.id.text)).setText("Take the pills");
        ((android.widget.TimePicker) regist.findViewById(R.id.alarm_time)).setCurrentHour(6);
        ((android.widget.TimePicker) regist.findViewById(R.id.alarm_time)).setCurrentMinute(5);
        // Toggles the alarm checkbox so the saved row carries an alarm.
        regist.findViewById(R.id.alarm_on).performClick();
        regist.findViewById(R.id.btn_ok).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(regist).getResultCode());
        // Once the main screen receives the result, its list must show the new row and one text
        // alarm must be scheduled.
        returnResult(main, regist);

        assertEquals(1, list(main).getAdapter().getCount());
        View row = row(main, 0);
        assertEquals("Take the pills", shown(row, R.id.text));
        assertEquals("70", shown(row, R.id.pitch));
        assertEquals("06:05", shown(row, R.id.alarm_time));
        assertNull(shown(row, R.id.alarm_oneday));
        assertEquals(1, textAlarms().size());
    }

    @Test
    public void cancelledRegistrationSavesNothing() {
        TextSpeakerRegistDialogActivity regist = Robolectric.buildActivity(TextSpeakerRegistDialogActivity.class,
                new Intent(app, TextSpeakerRegistDialogActivity.class).putExtra("mode", 0)).setup().get();
        ((EditText) regist.findViewById(R.id.text)).setText("never");
        // Cancel only finishes the dialog; countAll shows that no row was written.
        regist.findViewById(R.id.btn_cancel).performClick();
        assertTrue(regist.isFinishing());
        assertEquals(0, new TextSave(app).countAll());
    }

    @Test
    public void playFromRowMenuSpeaksAtTheRowsPitchAndRate() {
        save("Hello there", 0, "08:00", 0, "", 0, "");
        TextSpeakerActivity main = main();
        TextSpeakerItemMenuDialogActivity menu = menuFor(main, 0);
        // The row menu has three entries; these tests use position 0 to play, 1 to edit and 2 to
        // delete.
        assertEquals(3, list(menu).getAdapter().getCount());
        tap(menu, 0);
        assertEquals("Hello there", lastTts().getLastSpokenText());
        // The utterance id lets the engine report completion to the listener.
        assertNotNull(ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
        // The row's pitch 60 and rate 40 reach the engine as 120 and 80.
        assertEquals(120, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(80, engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));
        // Choosing play also closes the menu.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void editFromRowMenuUpdatesTheText() {
        String id = save("old words", 1, "21:15", 1, "2031/12/24", 1, "2");
        TextSpeakerActivity main = main();
        TextSpeakerItemMenuDialogActivity menu = menuFor(main, 0);
        tap(menu, 1);
        // Choosing edit closes the menu with a result. Only after the main screen receives that
        // result does it start the registration dialog, in mode 1 with the row's id.
        returnResult(main, menu);

        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("mode", -1));
        assertEquals(id, intent.getStringExtra("textId"));
        TextSpeakerRegistDialogActivity regist = open(TextSpeakerRegistDialogActivity.class, intent);
        EditText text = regist.findViewById(R.id.text);
        assertEquals("old words", text.getText().toString());
        assertEquals(60, ((SeekBar) regist.findViewById(R.id.pitch)).getProgress());
        assertEquals(2, ((SeekBar) regist.findViewById(R.id.vibration_time)).getProgress());
        assertTrue(((android.widget.CheckBox) regist.findViewById(R.id.alarm_oneday)).isChecked());
        text.setText("new words");
        regist.findViewById(R.id.btn_ok).performClick();
        returnResult(main, regist);

        assertEquals(1, list(main).getAdapter().getCount());
        View row = row(main, 0);
        assertEquals("new words", shown(row, R.id.text));
        // Fields left untouched in the form keep their stored values through the update.
        assertEquals("21:15", shown(row, R.id.alarm_time));
        assertEquals("2031/12/24", shown(row, R.id.alarm_oneday));
        assertEquals("2", shown(row, R.id.alarm_vibration));
    }

    @Test
    public void deleteFromRowMenuRemovesTheRowAfterConfirming() {
        save("keep", 0, "08:00", 0, "", 0, "");
        save("drop", 0, "08:00", 0, "", 0, "");
        TextSpeakerActivity main = main();
        // Remembers the text of the newest row, which is the one to be deleted.
        String dropped = shown(row(main, 0), R.id.text);
        TextSpeakerItemMenuDialogActivity menu = menuFor(main, 0);
        tap(menu, 2);
        // Delete asks for confirmation in an AlertDialog; its positive button deletes the row and
        // shows a toast.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the toast is checked.
        idle();
        assertEquals(app.getString(R.string.message_deletetext), ShadowToast.getTextOfLatestToast());
        returnResult(main, menu);

        assertEquals(1, list(main).getAdapter().getCount());
        // The remaining row must not be the one that was deleted.
        assertFalse(dropped.equals(shown(row(main, 0), R.id.text)));
    }

    /**
     * Uses the speaking shadow so the engine reports speech in progress when stop is pressed.
     */
    @Test
    @Config(shadows = ShadowSpeakingTextToSpeech.class)
    public void stopButtonStopsSpeech() {
        TextSpeakerActivity main = main();
        // Speaks through TTSControl directly rather than through a row.
        TTSControl.speak("a long text", 50, 50, true);
        main.findViewById(R.id.btn_stop).performClick();
        assertTrue(lastTts().isStopped());
    }

    /**
     * Alarms start off with no preference stored. The first click stores "1" and schedules the
     * row's alarm plus one BRACTION_SETALARM alarm, and a new main screen then shows the toggle
     * on. The second click stores "0" and clears every scheduled alarm.
     */
    @Test
    public void alarmToggleStoresStateAndSetsOrRemovesAlarms() {
        save("wake up", 1, "06:30", 0, "", 0, "");
        TextSpeakerActivity main = main();
        ToggleButton toggle = main.findViewById(R.id.toggle_alarmon);
        assertFalse(toggle.isChecked());
        assertEquals(0, textAlarms().size());

        toggle.performClick();
        assertEquals("1", pref().getString("alarm_on", ""));
        assertEquals(1, textAlarms().size());
        assertEquals(1, alarms(BRACTION_SETALARM).size());
        // A second main screen reads the stored state while it is created.
        assertTrue(((ToggleButton) main().findViewById(R.id.toggle_alarmon)).isChecked());

        toggle.performClick();
        assertEquals("0", pref().getString("alarm_on", ""));
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
    }

    /**
     * The two options items start a plain-text share intent whose text ends with this app's
     * package id, and a view intent for a developer page.
     */
    @Test
    public void optionsMenuSendsAppLinkAndOpensDeveloperPage() {
        TextSpeakerActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_sendmyappurl);
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=net.soldavio.textspeaker"));

        shadowOf(main).clickMenuItem(R.id.menu_myapps);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().contains("/developer?pub="));
    }

    /**
     * With alarms on, Back moves the task to the back and the screen stays open; with alarms off,
     * Back finishes the screen.
     */
    @Test
    public void backKeyKeepsTheAppWhileAlarmsAreOnAndClosesItOtherwise() {
        pref().edit().putString("alarm_on", "1").commit();
        TextSpeakerActivity main = main();
        pressBack(main);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        pref().edit().putString("alarm_on", "0").commit();
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(android.app.Activity activity) {
        // Sends both down and up, as a real key press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
