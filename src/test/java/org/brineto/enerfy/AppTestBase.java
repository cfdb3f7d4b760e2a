package org.brineto.enerfy;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.stubs.EnerfyServer;
import org.brineto.enerfy.stubs.ServiceHost;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * The Enerfy server stand-in runs before the application starts (the app posts its start), and
 * the app's singletons are dropped after each test, as a new process of the app would have them.
 */
public abstract class AppTestBase {

    protected static EnerfyServer server;
    protected ServiceHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = EnerfyServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** starts the app as Android does: the launcher activity, then the services it starts and binds */
    protected WebViewActivity startApp() {
        host = new ServiceHost(OBDService.class, TemplateService.class, NotificationService.class);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).create();
        host.deliverStarts();
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void dropSingletons() throws Exception {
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
        field.set(null, null);
    }

    protected interface Probe<T> {
        T get() throws Exception;
    }

    /** runs the main thread until the probe gives a value (the app works on other threads too) */
    protected static <T> T waitFor(Probe<T> probe) throws Exception {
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
