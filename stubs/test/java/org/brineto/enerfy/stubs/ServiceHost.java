/*
 * Stand-in for the part of Android that runs an app's services. Robolectric records startService
 * and bindService but creates no service: ServiceHost creates the services the app binds, hands
 * their binders to bindService, and delivers each started intent to its service's onStartCommand.
 */
package org.brineto.enerfy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceHost {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    /** creates the services the app binds, so that bindService hands it their binders */
    @SafeVarargs
    public ServiceHost(Class<? extends Service>... boundServices) {
        for (Class<? extends Service> type : boundServices) {
            Intent intent = new Intent(mApp, type);
            // The service is created and bound here, before the app calls bindService; Android
            // creates it only on the first bind.
            IBinder binder = controller(intent).get().onBind(intent);
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, type), binder);
        }
    }

    /** delivers the intents the app started services with so far, before what the main thread has queued */
    public void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Start ids count across all services here; Android counts them per service.
            controller(intent).get().onStartCommand(intent, 0, ++mStartId);
        }
    }

    /**
     * stops the services' timers and threads, as the end of the app's process does: onDestroy
     * only, what they have queued on the main thread goes with the process; their own looper
     * threads stand still meanwhile, as all threads do at the end of a process
     */
    public void destroyAll() {
        List<Looper> background = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                ShadowLooper.pauseLooper(looper);
                background.add(looper);
            }
        }
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.get().onDestroy();
        }
        for (Looper looper : background) {
            if (ShadowLooper.getAllLoopers().contains(looper)) ShadowLooper.unPauseLooper(looper);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = mServices.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            mServices.put(name, controller);
        }
        return controller;
    }
}
