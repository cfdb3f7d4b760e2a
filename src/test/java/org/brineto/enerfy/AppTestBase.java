package org.brineto.enerfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.startup.InitializationProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.stubs.Dongle;
import org.brineto.enerfy.stubs.EnerfyServer;
import org.brineto.enerfy.stubs.PhoneActivity;
import org.brineto.enerfy.stubs.PhoneGps;
import org.brineto.enerfy.stubs.ServiceHost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The Enerfy server stand-in runs before the application starts (the app posts its start), and
 * the app's singletons are dropped after each test, as a new process of the app would have them.
 */
public abstract class AppTestBase {

    /**
     * Shared by every test of the class and replaced by nextTest, so each test sees only its own
     * users and requests.
     */
    protected static EnerfyServer server;
    protected ServiceHost host;
    /** the launcher activity startApp started */
    protected WebViewActivity activity;
    protected ActivityController<WebViewActivity> activityController;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before any app is, because the app posts its start to this server.
        server = EnerfyServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** starts the app as Android does: the launcher activity, then the services it starts and binds */
    protected WebViewActivity startApp() {
        // The host exists before the activity is created, so the starts and binds that onCreate
        // makes are caught and delivered.
        host = new ServiceHost(OBDService.class, TemplateService.class, NotificationService.class);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).create();
        // The started services run before the activity goes on to start and resume, as they would
        // on a device.
        host.deliverStarts();
        controller.start().postCreate(null).resume().visible();
        // Runs what create and resume posted to the main thread before the test goes on.
        ShadowLooper.idleMainLooper();
        activityController = controller;
        activity = controller.get();
        return activity;
    }

    /** the services of earlier tests keep running threads: they must not hand this test their singletons */
    @Before
    public void freshSingletons() throws Exception {
        // Cleared here as well as after each test, because threads left by earlier tests may have
        // set a singleton again since then.
        dropSingletons();
        // the system creates the app's content providers at its start (Robolectric does not): WorkManager's start-up
        Robolectric.setupContentProvider(InitializationProvider.class, "org.brineto.enerfy.androidx-startup");
    }

    @After
    public void nextTest() throws Exception {
        // host is null when the test never called startApp.
        if (host != null) host.destroyAll();
        // a new server for the next test, running before its application starts
        server.stop();
        // A fresh server, so users and requests never carry from one test to the next.
        server = EnerfyServer.start();
        PhoneGps.reset();
        PhoneActivity.reset();
        Dongle.reset();
        // Dropped last, after the services are destroyed and the stubs reset.
        dropSingletons();
    }

    /** as a new process of the app would have them */
    protected static void dropSingletonsNow() throws Exception {
        dropSingletons();
    }

    private static void dropSingletons() throws Exception {
        // Each name must match a static field of that class; if one is renamed, getDeclaredField
        // throws and every test fails here.
        clear(EnerfyApp.class, "singleton");
        clear(EnerfyWebService.class, "singleton");
        clear(StateLogService.class, "_instance");
        clear(TemplateLogService.class, "mInstance");
        clear(OBDLogService.class, "singleton");
        clear(MyBTDevices.class, "_instance");
        clear(AccelerometerManager.class, "_instance");
        clear(ActivityRecognitionManager.class, "_instance");
        clear(WebViewActivity.class, "mainActivity");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works because every listed field is static.
        field.set(null, null);
    }

    /** a callback of the page: keeps what the plugin answers */
    protected static class Callback extends CallbackContext {
        private static int sCount;
        /**
         * A concurrent list, because plugins may answer from the app's threads while the test
         * reads.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Callback(CordovaWebView webView) {
            super("Callback" + (++sCount), webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
            super.sendPluginResult(pluginResult);
        }

        public PluginResult last() {
            // Null until the plugin has answered, so a waitFor or runUntil on it keeps waiting.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        /** the events of a kept monitor callback with that eventType */
        public List<JSONObject> events(int eventType) throws JSONException {
            List<JSONObject> events = new ArrayList<>();
            for (PluginResult result : results) {
                if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
                    JSONObject event = new JSONObject(result.getMessage());
                    // Results that are not JSON are skipped, and the -1 default means an event
                    // without an eventType never matches.
                    if (event.optInt("eventType", -1) == eventType) events.add(event);
                }
            }
            return events;
        }
    }

    /** calls a plugin action as the page's cordova.exec does */
    protected static Callback exec(WebViewActivity activity, String plugin, String action, String args) throws Exception {
        CordovaWebView appView = appView(activity);
        Callback callback = new Callback(appView);
        appView.getPluginManager().getPlugin(plugin).execute(action, new JSONArray(args), callback);
        return callback;
    }

    /** a double tap on the page opens the test menu; the item is chosen from it */
    protected static void chooseFromTestMenu(WebViewActivity activity, String item) {
        // Two taps at the same point, each held 50 ms and 150 ms apart, timed on the phone's
        // clock.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        // If the menu has no such item, indexOf gives -1.
        shadowOf(menu).clickOnItem(items.indexOf(item));
    }

    /** the message of a dialog the app has shown that contains the text, or null */
    protected static String shownMessage(String text) {
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null && message.toString().contains(text)) return message.toString();
            }
        }
        return null;
    }

    /** the phone's last GPS fix, at latitude 59.5, taken today at 15 o'clock; returns its time */
    protected static Calendar lastFixInTheAfternoon() {
        // Only the hour is set, so the date, minutes and seconds come from now.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.5);
        fix.setTime(afternoon.getTimeInMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return afternoon;
    }

    /** logs in the test menu's user ("Login" item) */
    protected static void login(WebViewActivity activity) throws Exception {
        server.addUser("@cfn", "test12", "Carl", "Fredrik");
        chooseFromTestMenu(activity, "Login");
        EnerfyApp app = EnerfyApp.getSingleton(activity);
        waitFor(app::isLoggedIn);
    }

    /**
     * Lets the phone's clock run for some seconds, in steps of stepMillis, each followed by a
     * pause of real time in which the app's threads and the devices answer.
     */
    protected static void runFor(int seconds, int stepMillis, int pauseMillis, Runnable eachSecond) throws Exception {
        // For example, 100 ms gives 10 steps per second. A step above 1000 ms gives 0 steps per
        // second, so nothing runs. A step that does not divide 1000, such as 300, gives 3 steps,
        // so each such second lasts only 900 ms.
        int stepsPerSecond = 1000 / stepMillis;
        for (int step = 0; step < seconds * stepsPerSecond; step++) {
            // eachSecond runs at the start of every phone second, before the clock moves.
            if (step % stepsPerSecond == 0 && eachSecond != null) eachSecond.run();
            ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
            // The phone's clock has moved and its due tasks have run; this real pause gives the
            // app's other threads time to answer.
            Thread.sleep(pauseMillis);
        }
    }

    /** lets the phone's clock run, as runFor does, until the probe gives a value */
    protected static <T> T runUntil(Probe<T> probe) throws Exception {
        // 60 seconds of real time, however far the phone's clock runs.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            T value = probe.get();
            // Both null and false mean not yet; any other value ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Each round is one phone second in ten 100 ms steps, with 15 ms real pauses.
            runFor(1, 100, 15, null);
        }
    }

    protected interface Probe<T> {
        T get() throws Exception;
    }

    /** runs the main thread until the probe gives a value (the app works on other threads too) */
    protected static <T> T waitFor(Probe<T> probe) throws Exception {
        // 10 seconds of real time; the phone's clock does not move, only tasks already due run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    protected static CordovaWebView appView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }
}
