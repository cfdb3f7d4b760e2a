package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/** Templates from the server, pushed templates; speech. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest extends AppTestBase {

    private AppTemplate.TemplateStatus status(String name) {
        AppTemplate template = EnerfyApp.getSingleton(activity).getTemplateService().findTemplate(name);
        // Null while the template service does not know the name.
        return template == null ? null : template.getTemplateStatus();
    }

    @Test
    public void newTemplatesAreLoadedAndAPushedTemplateReturnsItsResult() throws Exception {
        server.addTemplate("App", 2, 0, Map.of("App.html", "<html>App 2</html>"));
        // its style sheet is in a folder that the zip has no entry of its own for
        server.addTemplate("Offer", 1, 0, Map.of("Offer.html", "<html>Offer</html>", "css/offer.css", "p {}"));
        startApp();

        // listed by the server, downloaded, unzipped when the user is idle, and the page reloaded
        String loaded = runUntil(() -> {
            String url = appView(activity).getUrl();
            // Waits for both: the page reloaded with the new App version and Offer unzipped.
            return url.endsWith("/Templates/App/App.html") && status("Offer") == AppTemplate.TemplateStatus.Unzipped ? url : null;
        });
        // The reloaded page comes from the app's files dir, not from the server.
        assertTrue(loaded.startsWith("file://" + activity.getFilesDir().getAbsolutePath()));
        assertEquals(2, EnerfyApp.getSingleton(activity).getTemplateService().findTemplate("App").getTemplateVersion());

        // the page pushes a template with arguments; it opens in a new window that shows it
        Callback pushed = exec(activity, "Enerfy", "pushTemplate", "[\"Offer\", {\"offerId\": 7}, {}]");
        // The push starts an activity for a result; its intent builds the new window.
        ShadowActivityResult request = new ShadowActivityResult(shadowOf(activity).getNextStartedActivityForResult());
        WebViewActivity window = Robolectric.buildActivity(WebViewActivity.class, request.intent).setup().get();
        // One phone second, so the window loads its page.
        runFor(1, 100, 15, null);
        assertTrue(appView(window).getUrl().endsWith("/Templates/Offer/Offer.html"));
        JSONObject arguments = new JSONObject(exec(window, "Enerfy", "addTemplateArguments", "[]").last().getMessage());
        assertEquals(7, arguments.getInt("offerId"));

        // the window closes with a result, which reaches the callback of the push
        exec(window, "Enerfy", "closeTemplate", "[{\"accepted\": true}]");
        assertTrue(window.isFinishing());
        // Robolectric does not pass the result back by itself; the window's result code and intent
        // are handed back here.
        shadowOf(activity).receiveResult(request.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        // getStatus gives an int, so the status is compared by its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), pushed.last().getStatus());
        assertTrue(new JSONObject(pushed.last().getMessage()).getBoolean("accepted"));
    }

    @Test
    public void templatesWaitForIdleBrokenZipsFailAndUnknownNamesAreRefused() throws Exception {
        server.addTemplate("Later", 1, 3600, Map.of("Later.html", "<html>Later</html>"));
        // a zip cut off in the middle of its one file
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipped)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("Broken.html"));
            // 2000 lines make the entry large enough that cutting the zip in half cuts inside its
            // data.
            for (int i = 0; i < 2000; i++) zip.write(("<p>line " + i + "</p>").getBytes());
        }
        server.addTemplateZip("Broken", 1, 0, java.util.Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2));
        startApp();

        // a broken zip: the unpack fails and the app says so, with the failure
        String shown = runUntil(() -> shownMessage("disk space"));
        // The message is longer than the fixed text because the failure is added to it.
        assertTrue(shown.length() > "Sorry, you have not enough disk space".length());
        // the user was active just now: a template that replaces after an hour idle is not taken yet
        assertNull(status("Later"));

        Callback unknown = exec(activity, "Enerfy", "pushTemplate", "[\"NoSuchTemplate\", {}, {}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.last().getStatus());
    }

    @Test
    public void theTestMenuShowsTemplatesLoadsOrRedownloadsTheChosenOneAndShowsTheLog() throws Exception {
        server.addTemplate("Offer", 1, 0, Map.of("Offer.html", "<html>Offer</html>"));
        startApp();
        // null means not yet; true ends the wait.
        runUntil(() -> status("Offer") == AppTemplate.TemplateStatus.Unzipped ? true : null);

        // Show Template: the template service's list; the chosen template loads in the app's window
        chooseFromTestMenu(activity, "Show Template");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        TemplateActivity list = Robolectric.buildActivity(TemplateActivity.class, request).setup().get();
        int offer = 0;
        while (!((AppTemplate) list.getListAdapter().getItem(offer)).getTemplateName().equals("Offer")) offer++;
        list.getListView().performItemClick(null, offer, offer);
        assertTrue(list.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(appView(activity).getUrl().endsWith("/Templates/Offer/Offer.html"));

        // Re-download Template: the chosen template is fetched from the server again
        chooseFromTestMenu(activity, "Re-download Template");
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The template name comes from the result intent, so the list activity is not built here.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("templateName", "Offer"));
        // Right after the choice the status is back to OnServer, before the download starts again.
        assertEquals(AppTemplate.TemplateStatus.OnServer, status("Offer"));
        runUntil(() -> status("Offer") == AppTemplate.TemplateStatus.Unzipped ? true : null);

        // Show Log: the template log, both downloads in it
        chooseFromTestMenu(activity, "Show Log");
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        int downloads = 0;
        for (int i = 0; i < log.getListAdapter().getCount(); i++) {
            String message = ((TemplateLogService.LogLineInfo) log.getListAdapter().getItem(i)).getMessage();
            // "Offer1" is the name followed by version 1; both downloads log it.
            if (message.startsWith("Download of Offer1 completed")) downloads++;
        }
        assertEquals(2, downloads);
    }

    @Test
    public void speechIsSpokenAndTheCallbackSucceedsWhenDone() throws Exception {
        startApp();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("sv", "SE"));
        Callback spoken = exec(activity, "Enerfy", "speechText", "[\"Kör försiktigt\", \"sv-SE\"]");

        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Kör försiktigt", shadowOf(speech).getLastSpokenText());
        assertEquals(new Locale("sv", "SE"), shadowOf(speech).getCurrentLanguage());
        // what the page receives: the web view's native-to-JS queue, read as the bridge reads it
        Field queue = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        NativeToJsMessageQueue toPage = (NativeToJsMessageQueue) queue.get(appView(activity));
        toPage.setBridgeMode(0);
        // The listener's onDone drives the page's callback, as the speech engine would when the
        // text is done.
        shadowOf(speech).getUtteranceProgressListener().onDone("MyNotSoUniqueId");
        String received = toPage.popAndEncode(false);
        // The encoded success, with the callback's id and the string OK.
        assertTrue(received, received != null && received.contains("S01 " + spoken.getCallbackId() + " sOK"));
    }

    /** the intent of an activity started for a result */
    private static class ShadowActivityResult {
        final Intent intent;

        ShadowActivityResult(org.robolectric.shadows.ShadowActivity.IntentForResult forResult) {
            intent = forResult.intent;
        }
    }
}
