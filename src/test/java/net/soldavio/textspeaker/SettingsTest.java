/*
 * Drives the dialog that sets a default pitch, rate or vibration time, and the settings list that
 * opens it, through Robolectric. The dialog's "mode" extra picks the setting: "0" is pitch, "1" is
 * rate and "2" is vibration time. Moving the slider updates a number label. Play speaks a sample
 * line with the engine parameter at twice the slider value. OK writes the value to shared
 * preferences and finishes the dialog; play and cancel write nothing.
 */
package net.soldavio.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.soldavio.textspeaker.dialog.TextSpeakerPitchRateDialogActivity;
import net.soldavio.textspeaker.dialog.TextSpeakerSettingDialogActivity;

/** Job 10: the default pitch, rate and vibration time. */
public class SettingsTest extends AppTestBase {

    /** Opens the dialog over the main screen, which starts the speech engine it plays with. */
    private static TextSpeakerPitchRateDialogActivity dialog(String mode) {
        Robolectric.buildActivity(TextSpeakerActivity.class).setup();
        // The mode string is the only input that tells the dialog which setting it edits.
        return Robolectric.buildActivity(TextSpeakerPitchRateDialogActivity.class,
                new Intent().putExtra("mode", mode)).setup().get();
    }

    private static SeekBar seek(android.app.Activity activity) {
        // Every mode uses the same slider and label ids, so these helpers work for all three
        // dialogs.
        return activity.findViewById(R.id.wordsize);
    }

    private static String label(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.wordsize_view)).getText().toString();
    }

    @Test
    public void settingMenuOpensDefaultRateAndSavesIt() {
        TextSpeakerActivity main = Robolectric.buildActivity(TextSpeakerActivity.class).setup().get();
        // Robolectric records the intent the menu click starts instead of launching it, so the
        // test builds the next screen from that intent itself.
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TextSpeakerSettingDialogActivity.class.getName(), intent.getComponent().getClassName());
        TextSpeakerSettingDialogActivity settings = Robolectric.buildActivity(TextSpeakerSettingDialogActivity.class, intent).setup().get();

        ListView list = settings.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        // Row position 1 is the default-rate row, and clicking it sends mode "1".
        View rateRow = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.setting_default_rate), ((TextView) rateRow.findViewById(R.id.title)).getText().toString());
        list.performItemClick(rateRow, 1, 1);
        intent = shadowOf(settings).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("mode"));

        TextSpeakerPitchRateDialogActivity rate = Robolectric.buildActivity(TextSpeakerPitchRateDialogActivity.class, intent).setup().get();
        // With no saved rate, the slider starts at 50.
        assertEquals(50, seek(rate).getProgress());
        seek(rate).setProgress(80);
        assertEquals("80", label(rate));
        rate.findViewById(R.id.btn_play).performClick();
        assertEquals(app.getString(R.string.setting_default_playstring), lastTts().getLastSpokenText());
        // Slider 80 reaches the engine as 160, and the untouched pitch at its default of 50
        // reaches it as 100.
        assertEquals(160, engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(100, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // Playing only tries the value and must not save it.
        assertFalse(pref().contains("default_rate"));

        rate.findViewById(R.id.btn_ok).performClick();
        assertTrue(rate.isFinishing());
        // The fallback of -1 tells a missing key apart from a saved value.
        assertEquals(80, pref().getInt("default_rate", -1));
    }

    @Test
    public void pitchStartsAtTheSavedValueAndCancelKeepsIt() {
        // commit writes synchronously, so the value is stored before the dialog reads it.
        pref().edit().putInt("default_pitch", 30).commit();
        TextSpeakerPitchRateDialogActivity pitch = dialog("0");
        assertEquals(30, seek(pitch).getProgress());
        assertEquals("30", label(pitch));
        seek(pitch).setProgress(90);
        pitch.findViewById(R.id.btn_play).performClick();
        // Slider 90 is doubled to 180 for the engine.
        assertEquals(180, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
        pitch.findViewById(R.id.btn_cancel).performClick();
        assertTrue(pitch.isFinishing());
        // Cancel leaves the saved 30 in place even though 90 was played.
        assertEquals(30, pref().getInt("default_pitch", -1));

        pitch = dialog("0");
        // The reopened dialog starts at the saved 30, so OK without moving the slider stores 30
        // again.
        pitch.findViewById(R.id.btn_ok).performClick();
        assertEquals(30, pref().getInt("default_pitch", -1));
    }

    @Test
    public void vibrationTimeRunsFromZeroToFiveWithoutPlay() {
        TextSpeakerPitchRateDialogActivity vibration = dialog("2");
        // In vibration mode the slider's maximum is 5 and its starting value is the same 5.
        assertEquals(5, seek(vibration).getMax());
        assertEquals(5, seek(vibration).getProgress());
        assertEquals("5", label(vibration));
        // Vibration has nothing to speak, so the play button is hidden.
        assertEquals(View.GONE, vibration.findViewById(R.id.btn_play).getVisibility());
        seek(vibration).setProgress(2);
        vibration.findViewById(R.id.btn_ok).performClick();
        assertEquals(2, pref().getInt("default_vibration_time", -1));
        // Saving the vibration time writes only its own key.
        assertFalse(pref().contains("default_pitch"));
    }
}
