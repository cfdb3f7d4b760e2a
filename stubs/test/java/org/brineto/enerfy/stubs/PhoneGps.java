/*
 * Stand-in for Google Play services' fused location provider, which is not on a Robolectric phone.
 * LocationServices hands the app this client (see ShadowLocationServices); a run gives GPS fixes
 * with fix(), and the client delivers them to the app's LocationCallback on its looper, as Play
 * services does.
 */
package org.brineto.enerfy.stubs;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneGps {

    private static final Map<LocationCallback, Looper> sCallbacks = new ConcurrentHashMap<>();
    private static volatile Location sLastFix;

    /** the client LocationServices.getFusedLocationProviderClient gives the app */
    public static FusedLocationProviderClient client() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(PhoneGps.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            // Only the (request, callback, looper) form registers here; executor
                            // or PendingIntent requests are ignored.
                            if (args.length == 3 && args[1] instanceof LocationCallback) {
                                // A null looper delivers on the main looper here; Play services
                                // delivers on the calling thread's looper.
                                Looper looper = args[2] != null ? (Looper) args[2] : Looper.getMainLooper();
                                sCallbacks.put((LocationCallback) args[1], looper);
                            }
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            if (args[0] instanceof LocationCallback) {
                                sCallbacks.remove(args[0]);
                            }
                            return Tasks.forResult(null);
                        case "getLastLocation":
                            return Tasks.forResult(sLastFix);
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "PhoneGps";
                        default:
                            return Tasks.forResult(null);
                    }
                });
    }

    /** a GPS fix as the phone's receiver gives it, delivered to every listening callback */
    public static void fix(double latitude, double longitude, double speedKmh) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed((float) (speedKmh / 3.6));
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        sLastFix = location;
        for (Map.Entry<LocationCallback, Looper> entry : sCallbacks.entrySet()) {
            LocationCallback callback = entry.getKey();
            new Handler(entry.getValue()).post(() ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        }
    }

    public static boolean isListening() {
        return !sCallbacks.isEmpty();
    }

    public static void reset() {
        sCallbacks.clear();
        sLastFix = null;
    }
}
