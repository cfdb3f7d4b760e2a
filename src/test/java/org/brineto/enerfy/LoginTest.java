/*
 * Robolectric tests that start the app with AppTestBase's startApp, log in from the test menu
 * against the stub server, and check both what the server received and what the app kept. The
 * first test adds an insured user, logs in under a Swedish locale, then inspects the recorded
 * /login request, a Parcel round trip, the preferences and the saved user file. The others check
 * that a user the server does not know gets the server's message in a dialog, and that a failed
 * JSON call and an upload without login reach their listeners' onError.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.brineto.enerfy.stubs.EnerfyServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Log in from the test menu (double tap, "Login"), and the web service's error rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void loginFromTestMenuSavesTokenAndUser() throws Exception {
        // an insured user, whose birth date the server gives in a form the app does not read
        server.addUser("@cfn", "test12", "Carl", "Fredrik").put("birthdate", "unknown")
                .put("products", new JSONArray("[{\"productId\": 1, \"active\": true}]"))
                .put("insurances", new JSONArray("[{\"clientId\": \"c1\", \"insuranceNo\": \"INS-1\", \"regNo\": \"ABC123\", \"connectionType\": 1}]"));
        WebViewActivity activity = startApp();
        EnerfyApp app = EnerfyApp.getSingleton(activity);
        assertFalse(app.isLoggedIn());
        // the phone's last GPS fix, taken in the afternoon, on a phone set to a decimal comma
        Calendar afternoon = lastFixInTheAfternoon();
        Locale locale = Locale.getDefault();
        // Swedish formats numbers with a decimal comma, yet the gps_lat assert below still expects
        // "59.500000" with a point.
        Locale.setDefault(new Locale("sv", "SE"));
        try {
            chooseFromTestMenu(activity, "Login");
            waitFor(app::isLoggedIn);
        } finally {
            // Restored in finally, so a timed-out wait does not leave the Swedish locale to later
            // tests in the same JVM.
            Locale.setDefault(locale);
        }
        assertEquals("Carl", app.getUserProfile().getFirstName());
        // The server's birthdate "unknown" cannot be read, so the profile is expected to have no
        // birthday while login still succeeds.
        assertNull(app.getUserProfile().getBirthday());
        // the password goes in the body of a POST, with the fix's time and place as the server reads them
        EnerfyServer.Request login = null;
        // The loop keeps the last /login request; if none was recorded, login stays null and the
        // next line throws a NullPointerException.
        for (EnerfyServer.Request request : server.requests) {
            if (request.path.equals("/login")) login = request;
        }
        assertEquals("POST", login.method);
        // The date takes ten characters, so with " 15:" the first 14 characters cover the date and
        // hour only; Calendar.getInstance left the minutes at the current clock's.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(afternoon.getTime()) + " 15:",
                login.headers.get("gps_time").substring(0, 14));
        assertEquals("59.500000", login.headers.get("gps_lat"));
        // the insured profile, handed on in a Parcel or kept in the preferences, is still insured
        Parcel parcel = Parcel.obtain();
        app.getUserProfile().writeToParcel(parcel, 0);
        // Rewinds the parcel, so createFromParcel reads from the first written field rather than
        // from past the end.
        parcel.setDataPosition(0);
        EnerfyUserProfile handed = EnerfyUserProfile.CREATOR.createFromParcel(parcel);
        assertTrue(handed.hasInsurance());
        assertEquals("INS-1", handed.getInsurances().get(0).getInsuranceNo());
        handed.writeToPrefs(activity.getSharedPreferences("user", 0));
        EnerfyUserProfile kept = new EnerfyUserProfile(activity.getSharedPreferences("user", 0));
        assertTrue(kept.hasInsurance());
        assertEquals("INS-1", kept.getInsurances().get(0).getInsuranceNo());
        // The user file "user2" in the app's files folder holds the profile as JSON.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "user2").toPath())));
        assertEquals("@cfn", saved.getString("userName"));
        assertEquals(app.getAuthToken(), activity.getSharedPreferences("auth", 0).getString(EnerfyApp.AUTH_TOKEN, null));
        waitFor(() -> shownMessage("Carl"));
    }

    @Test
    public void unknownUserShowsTheServersError() throws Exception {
        WebViewActivity activity = startApp();

        chooseFromTestMenu(activity, "Login");

        waitFor(() -> shownMessage("Wrong user name or password"));
        assertFalse(EnerfyApp.getSingleton(activity).isLoggedIn());
    }

    @Test
    public void failedAnswersReachOnError() throws Exception {
        WebViewActivity activity = startApp();
        // error[0] gets the status code, error[1] the body or "success"; waitFor ends once
        // error[1] is non-null.
        final Object[] error = new Object[2];
        EnerfyWebService.getSingleton(activity).loadJsonFeed("noSuchMethod", false, false, 0, false,
                new EnerfyWebService.JsonRequestListener() {
                    @Override
                    public void onSuccess(Object response, String responseString) {
                        error[1] = "success";
                    }

                    @Override
                    public void onError(int statusCode, String response) {
                        error[0] = statusCode;
                        // Trimmed so that whitespace around the body does not affect the
                        // comparison with "Not found".
                        error[1] = response.trim();
                    }
                });
        waitFor(() -> error[1]);
        assertEquals(404, error[0]);
        assertEquals("Not found", error[1]);

        // a file upload that the server answers with its errors array (no one is logged in)
        File log = new File(activity.getFilesDir(), "upload.log");
        Files.write(log.toPath(), "log".getBytes());
        // Set from either callback, so waitFor ends on success or on failure; onProgress is
        // ignored.
        final Object[] upload = new Object[1];
        EnerfyWebService.getSingleton(activity).uploadFile(log.getAbsolutePath(), 100, "Log",
                new EnerfyWebService.FileUploadListener() {
                    @Override
                    public void onSuccess() {
                        upload[0] = "success";
                    }

                    @Override
                    public void onError(int statusCode, String response) {
                        upload[0] = response;
                    }

                    @Override
                    public void onProgress(float per) {
                    }
                });
        waitFor(() -> upload[0]);
        assertEquals("Not logged in", upload[0]);
    }
}
