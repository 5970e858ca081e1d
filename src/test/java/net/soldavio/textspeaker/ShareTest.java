/*
 * Sends shared text and links to the share activity and checks what it shows and speaks. Plain
 * text is shown as is and read one piece at a time, with pitch and rate taken from the saved
 * defaults and doubled for the engine. The play button's label switches between play and stop, and
 * tests wait for it to read play again to know reading has ended. A shared URL is loaded in a
 * hidden WebView; the page's markup comes back through the HTMLOUT script interface and is
 * stripped to text before it is read. Other intents finish the activity, and speaking after
 * shutdown returns an error code.
 */
package net.soldavio.textspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import net.soldavio.textspeaker.tts.TTSControlForService;

/** Jobs 13 and 14: text and web pages shared from another app are read aloud line by line. */
public class ShareTest extends AppTestBase {

    private static ActivityController<TextSpeakerForShareActivity> share(String text, String subject) {
        // Mirrors what another app sends: an ACTION_SEND intent with plain text plus a subject.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
        return Robolectric.buildActivity(TextSpeakerForShareActivity.class, intent).setup();
    }

    private static String label(TextSpeakerForShareActivity activity) {
        return ((Button) activity.findViewById(R.id.btn_play)).getText().toString();
    }

    @Test
    public void sharedTextIsShownAndReadLineByLine() throws Exception {
        pref().edit().putInt("default_pitch", 30).commit();
        ActivityController<TextSpeakerForShareActivity> controller = share("First, second。third; fourth. last", "Note");
        TextSpeakerForShareActivity activity = controller.get();
        // The subject is appended to the app name to form the title.
        assertEquals("TextSpeaker - Note", activity.getTitle().toString());
        idle();
        assertEquals("First, second。third; fourth. last", ((TextView) activity.findViewById(R.id.txt_disp1)).getText().toString());

        waitUntil(() -> activity.getString(R.string.play).equals(label(activity)));
        // The expected pieces show the text split at commas, ideographic full stops, semicolons
        // and periods: the space after a comma or semicolon stays on the next piece, but the space
        // after a period is dropped.
        assertEquals(Arrays.asList("First", " second", "third", " fourth", "last"), lastTts().getSpokenTextList());
        // The saved pitch of 30 becomes 60, and the unsaved rate falls back to 50, which becomes
        // 100.
        assertEquals(60, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(100, engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));

        // Pressing play again restarts reading from the first piece, and the label flips to stop
        // while it runs.
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(activity.getString(R.string.stop), label(activity));
        assertEquals("First", lastTts().getLastSpokenText());
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(activity.getString(R.string.play), label(activity));
        // Waits for the most recent dialog to close, so the activity is not destroyed while that
        // dialog is still showing.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        controller.destroy();
    }

    @Test
    public void sharedWebPageIsLoadedStrippedAndRead() throws Exception {
        String url = "https://example.org/news";
        ActivityController<TextSpeakerForShareActivity> controller = share(url, "");
        TextSpeakerForShareActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.web);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(url, shadowWeb.getLastLoadedUrl());
        // The page itself stays hidden; only its extracted text is shown.
        assertEquals(View.GONE, web.getVisibility());

        // What the WebView does once the page is in: the client's callback, then the script's call back.
        // A page may finish loading twice; it is still read once.
        Object htmlOut = shadowWeb.getJavascriptInterface("HTMLOUT");
        Method getHtml = htmlOut.getClass().getMethod("getHtml", String.class);
        // Pages reach only annotated methods, and only from level 17 on.
        assertTrue(getHtml.isAnnotationPresent(JavascriptInterface.class));
        // Both levels are checked because the annotation rule applies when the app targets level
        // 17 or newer and runs on such a device.
        assertTrue(activity.getApplicationInfo().minSdkVersion >= 17 && activity.getApplicationInfo().targetSdkVersion >= 17);
        // The interface's class may not be public, so the reflective call needs access turned on.
        getHtml.setAccessible(true);
        for (int load = 0; load < 2; load++) {
            shadowWeb.getWebViewClient().onPageFinished(web, url);
            assertTrue(activity.getTitle().toString().startsWith("TextSpeaker - "));
            // After the page finishes, the client loads a javascript: URL that calls getHtml with
            // the page's markup.
            assertTrue(shadowWeb.getLastLoadedUrl().contains("HTMLOUT.getHtml"));
            // The sample markup has a script, a style, a comment, inline tags and an image, and
            // each must be removed before the page is read.
            getHtml.invoke(htmlOut, "<script type=\"text/javascript\">var hidden = 1;</script><style>p {}</style>"
                    + "<!-- remark --><p>Big news. More <b>text</b><img src=\"a.png\"></p>");
            idle();
        }

        String shown = ((TextView) activity.findViewById(R.id.txt_disp1)).getText().toString();
        assertFalse(shown, shown.contains("hidden") || shown.contains("p {}") || shown.contains("remark"));
        assertTrue(shown, shown.startsWith("Big news. More text"));
        waitUntil(() -> activity.getString(R.string.play).equals(label(activity)));
        // Each sentence appears once, although the page finished and delivered its markup twice;
        // the trailing space after "text" comes from the removed image tag.
        assertEquals(Arrays.asList("Big news", "More text "), lastTts().getSpokenTextList());
        controller.destroy();
    }

    @Test
    public void speakingAfterShutdownReportsTheMissingEngine() {
        TTSControlForService tts = new TTSControlForService(app);
        tts.shutdown();
        // Once the engine is shut down, speak returns -1001 instead of failing.
        assertEquals(-1001, tts.speak("late", 50, 50, true));
    }

    @Test
    public void anyOtherIntentFinishesTheActivity() {
        // Only ACTION_SEND is handled; a view intent makes the activity finish at once.
        TextSpeakerForShareActivity activity = Robolectric.buildActivity(TextSpeakerForShareActivity.class,
                new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
