/*
 * Robolectric tests of stored notes, notes raised during a drive, push messages, push token
 * registration and the test menu, each running against the stub server and dongles that
 * DriveTestBase sets up. Note heads and their details are written through EnerfyDbAdapter and read
 * back, then passed through a Parcel. An alarm during a drive becomes a note that the page
 * receives through the Enerfy plugin and then acknowledges. Push broadcasts either start
 * OBDService or post a notification; reopening the activity with that notification's intent posts
 * a receipt to the server.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.preference.PreferenceManager;

import org.apache.cordova.PluginResult;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.EnerfyDbAdapter;
import org.brineto.enerfy.EnerfyNoteDetail;
import org.brineto.enerfy.EnerfyNoteHead;
import org.brineto.enerfy.MyInstanceIDService;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.RegistrationIntentService;
import org.brineto.enerfy.stubs.ElmDongle;
import org.brineto.enerfy.stubs.EnerfyServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

/** Notes and push; logs and the test tools. */
@RunWith(RobolectricTestRunner.class)
public class NotesPushLogsTest extends DriveTestBase {

    /**
     * The shadow of this manager is where the tests look up posted notifications by id.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Results of other message types are skipped. It returns null until a JSON result has arrived,
     * so runUntil keeps polling.
     */
    private static JSONObject note(Callback page) throws Exception {
        for (PluginResult result : page.results) {
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) return new JSONObject(result.getMessage());
        }
        return null;
    }

    @Test
    public void eachStoredNoteHeadKeepsItsOwnDetailsAlsoInAParcel() {
        EnerfyDbAdapter db = new EnerfyDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        EnerfyNoteHead message = new EnerfyNoteHead(0, 7, EnerfyNoteHead.EnerfyNoteType.Message.ordinal(), 1);
        EnerfyNoteHead award = new EnerfyNoteHead(0, 7, EnerfyNoteHead.EnerfyNoteType.Award.ordinal(), 2);
        db.insertNoteHead(message);
        db.insertNoteHead(award);
        // Each detail is keyed by its own head's id, so the later reads check that details do not
        // cross between the two heads.
        db.insertNoteDetail(message.getId(), new EnerfyNoteDetail(0, message.getId(), 1, new Date(), "Hi", "Hello"));
        db.insertNoteDetail(award.getId(), new EnerfyNoteDetail(0, award.getId(), 2, new Date(), "Award", "Gold"));

        // Heads come back in insertion order for user 7: index 0 is the message and index 1 is the
        // award.
        List<EnerfyNoteHead> heads = db.getNotifications(7);
        db.close();
        assertEquals(1, heads.get(0).getDetails().size());
        assertEquals("Hello", heads.get(0).getDetails().get(0).getMessageBody());
        assertEquals(1, heads.get(1).getDetails().size());
        assertEquals("Gold", heads.get(1).getDetails().get(0).getMessageBody());

        // handed on in an intent, the head keeps its id and count
        Parcel parcel = Parcel.obtain();
        heads.get(1).writeToParcel(parcel, 0);
        // The parcel is rewound so that createFromParcel reads from where writeToParcel began.
        // Otherwise the read would start past the written data.
        parcel.setDataPosition(0);
        EnerfyNoteHead handed = EnerfyNoteHead.CREATOR.createFromParcel(parcel);
        assertEquals(award.getId(), handed.getId());
        // The count of 2 is the last argument the award head was built with.
        assertEquals(2, handed.getCount());
        assertEquals("Gold", handed.getDetails().get(0).getMessageBody());
    }

    @Test
    public void alertDuringADriveIsANoteTheFirstOfWhichReachesThePage() throws Exception {
        ElmDongle dongle = new ElmDongle("OBDII", "00:11:22:33:44:01");
        startWith(dongle, 1, 50);
        // The page registers before the drive, so its kept callback is there to receive the note
        // when the alarm fires.
        Callback page = exec(activity, "Enerfy", "registerNotification", "[]");
        exec(activity, "Drive", "setConfig", "[{\"alarmMaxSpeedEnabled\":true,\"alarmMaxSpeedValue\":80}]");

        // Driving at 100 for five seconds goes past the 80 limit set just above.
        drive(dongle, 100, 5);

        JSONObject note = runUntil(() -> note(page));
        assertEquals(2, note.getInt("noteType"));   // the max-speed alert
        EnerfyApp app = EnerfyApp.getSingleton(activity);
        assertEquals(1, app.getNoteService().getPendingNotes().size());
        // The note stays pending until the page acknowledges it; after that the pending list is
        // empty.
        exec(activity, "Enerfy", "acknowledgeNotification", "[]");
        assertEquals(0, app.getNoteService().getPendingNotes().size());
    }

    @Test
    public void pushWakesTheDriveServiceAndItsNotificationPostsTheReceipt() throws Exception {
        startApp();
        login(activity);
        // a push without pushId only wakes the drive service
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Wake up"));
        runFor(1, 100, 15, null);
        assertEquals(OBDService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(notifications()).getNotification(7));

        // a push with a pushId is shown; opening it brings the app, which posts the receipt
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("pushId", "push-1").putExtra("message", "Your score is ready"));
        runFor(1, 100, 15, null);
        Notification shown = shadowOf(notifications()).getNotification(7);
        // The intent wrapped in the notification's PendingIntent is delivered to the running
        // activity, as a tap on the notification would.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        activityController.newIntent(open);
        JSONObject receipt = runUntil(() -> server.receipts.isEmpty() ? null : server.receipts.get(0));
        assertEquals("push-1", receipt.getString("pushId"));
        assertEquals(4, receipt.getInt("userAction"));
    }

    @Test
    public void pushTokenIsStoredAndRenewedOnRefresh() throws Exception {
        startApp();
        // the service stores the token and then broadcasts it, on its own thread
        Intent broadcast = runUntil(() -> {
            // Every broadcast sent so far is scanned, and null is returned until one carries the
            // token action.
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (RegistrationIntentService.PUSH_TOKEN_INTENT.equals(sent.getAction())) return sent;
            }
            return null;
        });
        String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("pushDeviceToken", null);
        assertNotNull(token);
        assertEquals(token, broadcast.getStringExtra("pushToken"));

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The InstanceID action with startCommand simulates a token refresh. The check that
        // follows shows that a refresh runs registration again through RegistrationIntentService.
        Robolectric.buildService(MyInstanceIDService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void testMenuUploadsLogsPostsAndShowsOffline() throws Exception {
        startApp();
        login(activity);

        chooseFromTestMenu(activity, "Upload files");
        EnerfyServer.Request upload = runUntil(() -> server.uploads.isEmpty() ? null : server.uploads.get(0));
        // The uploaded file's query must mark it as a log, and its body must contain the line the
        // service writes when it starts.
        assertEquals("100", upload.query.get("type"));
        assertEquals("Log", upload.query.get("category"));
        assertTrue(upload.bodyText().contains("OBDService for Android started"));

        chooseFromTestMenu(activity, "Test Post");
        // Test Post adds to the same uploads list after the log file, so its request is at index
        // 1.
        runUntil(() -> server.uploads.size() > 1);
        assertEquals("/v2/image/tempprofile", server.uploads.get(1).path);

        chooseFromTestMenu(activity, "Test Offline");
        // The offline choice shows a dialog, and getLatestDialog picks the most recently shown
        // one.
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        chooseFromTestMenu(activity, "Log devices");
        // Choosing Log devices switches on the app's device-logging flag.
        assertTrue(EnerfyApp.getSingleton(activity).getLogDevices());
    }
}
