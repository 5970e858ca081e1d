/*
 * Follows the launch path from the package's launcher intent to the main screen's list. One row is
 * saved first, so the list has a single entry. The splash is built from the launcher intent and
 * its name and version texts are checked. The main looper is then advanced half a second so the
 * splash's delayed hand-off runs and the splash finishes. The intent it started is used to build
 * the main screen, whose adapter is asked for its first row view.
 */
package net.soldavio.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launcher opens the splash, which hands over to the main screen and its list. */
public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsSplashThenMainScreenWithList() {
        // A single row, so the main list's count below must be 1.
        save("Good morning", 0, "07:30", 0, "", 0, "5");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TextSpeakerSplashActivity> splash =
                Robolectric.buildActivity(TextSpeakerSplashActivity.class, launch).setup();
        TextView name = splash.get().findViewById(R.id.appname);
        TextView version = splash.get().findViewById(R.id.appversion);
        // Prints what the splash shows, for reading in the test output.
        System.out.println("Splash: " + name.getText() + " " + version.getText().toString().trim());
        assertEquals("TextSpeaker", name.getText().toString());
        assertEquals("V 1.0", version.getText().toString().trim());

        // Advances the paused main looper's clock by 500 ms and runs the delayed tasks due in that
        // span; the splash's hand-off must fall within it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TextSpeakerActivity.class.getName(), next.getComponent().getClassName());

        TextSpeakerActivity main = Robolectric.buildActivity(TextSpeakerActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate and bind a fresh row view.
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        System.out.println("Main screen: " + main.getTitle() + ", " + list.getAdapter().getCount() + " text(s): " + text.getText());
        assertEquals("Good morning", text.getText().toString());
    }
}
