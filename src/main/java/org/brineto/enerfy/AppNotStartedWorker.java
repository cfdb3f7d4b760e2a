package org.brineto.enerfy;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.brineto.enerfy.obd.BTDeviceReceiver;
import org.brineto.enerfy.obd.MyBTDevices;

/**
 * Enqueued by BTDeviceReceiver when a Bluetooth device connected while the app's services
 * were not running: if the OBD service is still not running, start the services again and
 * hand the connected devices to it (BT_HANDLE_DRIVE).
 */
public class AppNotStartedWorker extends Worker {
    private static final String TAG = "AppNotStartedWorker";

    public AppNotStartedWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        EnerfyApp app = EnerfyApp.getSingleton(context);
        // A non-null OBD service means the services already run, so nothing is started; success is
        // still returned so WorkManager does not retry.
        if (app.getObdService() != null)
            return Result.success();

        Log.d(TAG, "OBD service not running, starting services");
        app.startupServices(false);

        Intent intent = new Intent(BTDeviceReceiver.BT_HANDLE_DRIVE);
        // setPackage keeps the broadcast inside this app, so only its own receivers get the device
        // list.
        intent.setPackage(context.getPackageName());
        intent.putExtra("devices", MyBTDevices.getInstance(context).getMyDevices().toString());
        context.sendBroadcast(intent);
        return Result.success();
    }
}
