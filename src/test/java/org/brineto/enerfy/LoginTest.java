package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J2: log in from the test menu (double tap, "Login"), and the web service's error rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void loginFromTestMenuSavesTokenAndUser() throws Exception {
        server.addUser("@cfn", "test12", "Carl", "Fredrik");
        WebViewActivity activity = startApp();
        EnerfyApp app = EnerfyApp.getSingleton(activity);
        assertFalse(app.isLoggedIn());

        chooseFromTestMenu(activity, "Login");

        waitFor(app::isLoggedIn);
        assertEquals("Carl", app.getUserProfile().getFirstName());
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
    public void nonOkAnswerReachesOnErrorWithItsStatus() throws Exception {
        WebViewActivity activity = startApp();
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
                        error[1] = response.trim();
                    }
                });
        waitFor(() -> error[1]);
        assertEquals(404, error[0]);
        assertEquals("Not found", error[1]);
    }
}
