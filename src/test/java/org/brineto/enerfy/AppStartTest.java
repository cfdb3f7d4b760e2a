/*
 * Starts the app the way Android does, through AppTestBase, prints what was loaded and bound, and
 * asserts the main page URL, the bound services, the App template and both plugins. It then waits
 * until the fake server has received a state log whose action is the app-started ordinal.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CordovaWebView;
import org.brineto.enerfy.enerfy.Drive;
import org.brineto.enerfy.enerfy.Enerfy;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts as Android starts it (application, then the launcher activity).
 * It is also the start command of the README: it prints what a person would check.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void appStarts() throws Exception {
        WebViewActivity activity = startApp();

        EnerfyApp app = EnerfyApp.getSingleton(activity);
        CordovaWebView appView = appView(activity);
        System.out.println("Loaded URL: " + appView.getUrl());
        System.out.println("Bound: OBDService=" + (app.getObdService() != null)
                + " TemplateService=" + (app.getTemplateService() != null)
                + " NotificationService=" + (app.getNoteService() != null));
        System.out.println("Plugins: Drive=" + appView.getPluginManager().getPlugin("Drive")
                + " Enerfy=" + appView.getPluginManager().getPlugin("Enerfy"));

        // The start page is served from the bundled www0 assets.
        assertEquals("file:///android_asset/www0/index.html", appView.getUrl());
        assertTrue(app.isBound());
        AppTemplate template = app.getTemplateService().findTemplate("App");
        // The App template starts as FakeReady at version 1, which counts as ready because it
        // comes after Unzipped.
        assertEquals(AppTemplate.TemplateStatus.FakeReady, template.getTemplateStatus());
        assertEquals(1, template.getTemplateVersion());
        assertTrue(appView.getPluginManager().getPlugin("Drive") instanceof Drive);
        assertTrue(appView.getPluginManager().getPlugin("Enerfy") instanceof Enerfy);

        // The lambda returns the first state log whose action equals ACTION_APP_STARTED's ordinal,
        // or null; the action is compared by ordinal, so the order of LogAction matters.
        JSONObject started = waitFor(() -> {
            for (JSONObject log : server.stateLogs) {
                if (log.getInt("action") == StateLogService.LogAction.ACTION_APP_STARTED.ordinal()) return log;
            }
            return null;
        });
        System.out.println("State log received: " + started);
    }
}
