/*
 * Tracks connected Bluetooth devices and tells the rest of the app when that set changes. Each
 * broadcast first makes sure the app services are running. Then MyBTDevices is updated: it is
 * cleared when the adapter turns off, and devices are added or removed on ACL connect or
 * disconnect. After any change, two in-package broadcasts follow: a bare BT_CONNECT_INTENT, then
 * BT_HANDLE_DRIVE with the current device list as a JSON string.
 */
package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.brineto.enerfy.AppNotStartedWorker;
import org.brineto.enerfy.EnerfyApp;

public class BTDeviceReceiver extends BroadcastReceiver {
    private static final String TAG = "BTDeviceReceiver";

    public static final String BT_CONNECT_INTENT = "eu.brineto.intent.BT_CONNECT";
    public static final String BT_HANDLE_DRIVE = "eu.brineto.intent.BT_HANDLE_DRIVE";

    public String PACKAGE_INTENT_RECEIVER;

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs before any action is checked, so every broadcast this receiver gets can start
        // the services.
        checkAppNotStarted(context);
        MyBTDevices myBTDevices = MyBTDevices.getInstance(context);

        Log.d(TAG, "Got update on bt devices state changed");
        boolean stateChanged = false;
        if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // A missing state extra gives -1, which matches neither off state, so the list is
            // kept.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                myBTDevices.clean();
                stateChanged = true;
            }
        }

        // Adapter state broadcasts carry no device, so this is null there. It is only used by the
        // ACL branches below.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (intent.getAction().equals("android.bluetooth.device.action.ACL_CONNECTED")) {
            myBTDevices.add(device);
            stateChanged = true;
        }

        if (intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            myBTDevices.remove(device);
            stateChanged = true;
        }

        // BT_CONNECT_INTENT goes first. BT_HANDLE_DRIVE follows with the list as it stands after
        // this update.
        if (stateChanged) {
            broadcast(context, null, BT_CONNECT_INTENT);
            Log.d(TAG, "Handle Drive, broadcasting: " + BT_HANDLE_DRIVE);
            broadcast(context, myBTDevices.getMyDevices(), BT_HANDLE_DRIVE);
        }
    }

    /**
     * With null devices no "devices" extra is added. Otherwise the array is sent as its JSON text.
     * PACKAGE_INTENT_RECEIVER is overwritten on every call.
     */
    private void broadcast(Context context, JSONArray devices, String action) {
        PACKAGE_INTENT_RECEIVER = context.getPackageName();

        Intent intent = new Intent(action);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        if (devices != null)
            intent.putExtra("devices", devices.toString());

        context.sendBroadcast(intent);
    }

    // starts the services and schedules a follow-up check when the OBD service is not running
    private void checkAppNotStarted(Context context) {
        EnerfyApp mEnerfyApp = EnerfyApp.getSingleton(context);

        if (mEnerfyApp.getObdService() == null) {
            mEnerfyApp.startupServices(false);
            OneTimeWorkRequest myWork = new OneTimeWorkRequest.Builder( AppNotStartedWorker.class )
                    .setInitialDelay( 10, TimeUnit.SECONDS )
                    .setConstraints(new Constraints.Builder()
                            .setRequiresBatteryNotLow( false )
                            .setRequiresCharging( false )
                            .build() )
                    .build();
            // With REPLACE, another receive within the 10 s delay drops the pending check and
            // starts the delay again, so one check runs 10 s after the last receive. Both
            // constraints are false, so battery and charging state don't hold it back.
            WorkManager.getInstance(context).enqueueUniqueWork( "AppNotStartedWork", ExistingWorkPolicy.REPLACE, myWork );

        }
    }
}
