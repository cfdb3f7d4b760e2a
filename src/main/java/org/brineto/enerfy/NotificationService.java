/*
 * A background service that, once started, runs two timers. One timer broadcasts network
 * connectivity every CHECK_NETWORK_INTERVAL_MS. The other asks EnerfyWebService for notifications
 * every NOTIFICATION_INTERVAL_MS, but only when EnerfyApp says it is not a new app, the service is
 * not paused and the user is logged in. Fetched notes and locally raised ones (OBDService alert
 * broadcasts or addNotification) all pass through processNotifications, which stores per-app
 * counts in EnerfyDbAdapter, appends the notes to an in-memory pending list and sends an ordered
 * broadcast with the stored counts. Clients bind through LocalBinder to read or trim that list and
 * to pause or resume the timer work. onStartCommand creates the database handle and the pending
 * list, so it must run before anything uses them.
 */
package org.brineto.enerfy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    public static final String TAG = "NotificationService";

    /**
     * Action of the broadcast sent by mCheckNetworkTask, with a boolean "connected" extra.
     */
    public static final String NETWORK_INFO_INTENT = "eu.brineto.enerfy.network_info";

    public static final String NOTE_INFO_INTENT = "eu.brineto.enerfy.note_info";
    /**
     * Action of the ordered broadcast from processNotifications; its "counts" extra is a JSON
     * string mapping "appId<N>" to a stored count.
     */
    public static final String TEMPLATE_NOTE_SHOW_INTENT  = "eu.brineto.enerfy.template_note_show";
    /**
     * Replaced with the real package name in onStartCommand; every outgoing broadcast here is
     * limited to this package.
     */
    private String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";
    private EnerfyDbAdapter     mEnerfyDb;
    /**
     * Within this class it grows only in processNotifications and shrinks only through
     * deleteFirstNotification.
     */
    private ArrayList<EnerfyNotification> mPendingNotes;
    private EnerfyWebService mWebService;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Set and cleared by _templateServiceCon; onDestroy unbinds only while it is true.
     */
    protected boolean           mTemplateBound;
    protected TemplateService   mTemplateService;
    protected String            mTemplatesDir;

    /**
     * Returned from onBind so that a client in the same process can cast the binder and call this
     * service directly.
     */
    public class LocalBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    private Timer       mCheckNetworkTimer;
    private Timer       mDownloadInfoTimer;
    /**
     * Checked at the start of each timer run; while it is true, both tasks return without doing
     * any work.
     */
    private boolean     mServicePaused;
    private BroadcastReceiver mAlertReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand can be called again for a service that is already running; a non-null
        // download timer means setup already ran, so a repeat start does not create a second set
        // of timers, receivers and database handles.
        if (mDownloadInfoTimer != null)
            return START_STICKY;

        PACKAGE_INTENT_RECEIVER = getApplicationContext().getPackageName();
        mWebService = EnerfyWebService.getSingleton(this);

        updateApplicationBadgeNumber();

        // Binding is asynchronous, so mTemplateService stays null until onServiceConnected runs.
        bindService(new Intent(this, TemplateService.class), _templateServiceCon, Context.BIND_AUTO_CREATE);

        mCheckNetworkTimer = new Timer("ChecknetworkTimer");
        // The first run comes one interval after start and then repeats every interval; with 5000
        // ms, checks fire at 5 s, 10 s, 15 s and so on.
        mCheckNetworkTimer.scheduleAtFixedRate(mCheckNetworkTask, CHECK_NETWORK_INTERVAL_MS, CHECK_NETWORK_INTERVAL_MS);

        mDownloadInfoTimer = new Timer("DownloadInfoTimer");
        // With 15000 ms, the first poll comes 15 s after start.
        mDownloadInfoTimer.scheduleAtFixedRate(mDownloadInfoTask, NOTIFICATION_INTERVAL_MS, NOTIFICATION_INTERVAL_MS);

        // Opened here and closed in onDestroy; processNotifications both writes and reads through
        // it.
        mEnerfyDb = new EnerfyDbAdapter(this);
        mEnerfyDb.open();
        mPendingNotes = new ArrayList<EnerfyNotification>();

        // the drive service's alerts become notes
        mAlertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent alert) {
                // Only the noteType extra is used; a missing extra gives type 0, which toNoteHeads
                // counts, and the empty JSON object becomes the note's arguments.
                addNotification(alert.getIntExtra("noteType", 0), new JSONObject());
            }
        };
        // On API 33 and above the not-exported flag is passed, so that only broadcasts from this
        // app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mAlertReceiver, new IntentFilter(OBDService.ALERT_INFO_INTENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mAlertReceiver, new IntentFilter(OBDService.ALERT_INFO_INTENT));
        }

        return START_STICKY; // Run until explicitly stopped.
    }

    @Override
    public void onDestroy() {

        // A null timer means onStartCommand never ran its setup, so there is nothing to cancel,
        // unregister or close.
        if (mDownloadInfoTimer == null)
            return;

        // Cancelling stops future runs; a task already running on its timer thread can still
        // finish.
        mCheckNetworkTimer.cancel();
        mDownloadInfoTimer.cancel();
        unregisterReceiver(mAlertReceiver);

        if (mTemplateBound == true) {
            unbindService(_templateServiceCon);
            mTemplateBound = false;
        }

        // Closed after the timers are cancelled, so no further scheduled run starts a poll.
        mEnerfyDb.close();
        super.onDestroy();
    }

    public void pauseService() {
        mServicePaused = true;
    }

    public void resumeService() {
        mServicePaused = false;
    }

    private TimerTask mCheckNetworkTask = new TimerTask() {
        public void run() {

            if (mServicePaused == true)
                return;

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // A null active network counts as disconnected, and a network that is still connecting
            // counts as connected.
            boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            Intent netInfo = new Intent();
            netInfo.setPackage(PACKAGE_INTENT_RECEIVER);
            netInfo.setAction(NETWORK_INFO_INTENT);
            netInfo.putExtra("connected", connected);
            sendBroadcast(netInfo);
        }
    };

    private TimerTask mDownloadInfoTask = new TimerTask() {
        @Override
        public void run() {

            final EnerfyApp app = EnerfyApp.getSingleton(getApplicationContext());

            // These three checks run in order on every tick; if any one fails, that tick is
            // skipped and the next tick tries again.
            if (app.isNewApp() == true)
                return;


            if (mServicePaused == true)
                return;

            if (app.isLoggedIn() == false)
                return;

            // The request is asynchronous; onSuccess passes the list to processNotifications, and
            // errors are ignored here.
            mWebService.getNotifications(new EnerfyWebService.NotificationListener() {

                @Override
                public void onSuccess(List<EnerfyNotification> notes) throws JSONException {
                    processNotifications(notes);
                }

                @Override
                public void onError(int statusCode, String responseBody) throws JSONException {
                }
            });

        }
    };


    /**
     * The same instance is passed to bindService in onStartCommand and to unbindService in
     * onDestroy.
     */
    private ServiceConnection _templateServiceCon = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            TemplateService.LocalBinder templateBinder = (TemplateService.LocalBinder) binder;
            mTemplateService = templateBinder.getService();
            mTemplateBound = true;
            onTemplateBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            mTemplateService = null;
            mTemplateBound = false;
        }
    };


    /**
     * Reads the whole stream as UTF-8 and ends every line, including the last, with "\n"; for
     * example, "a\r\nb" gives "a\nb\n". The stream is closed in every case, and an error from
     * closing it is swallowed.
     */
    protected String convertStreamToString(java.io.InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

        } finally {
            if (reader != null)
                reader.close();
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        return sb.toString();
    }

    /**
     * These are public and not final, but only values set before onStartCommand schedules the
     * timers take effect.
     */
    public static int CHECK_NETWORK_INTERVAL_MS = 5000;
    public static int NOTIFICATION_INTERVAL_MS = 15000;

    /**
     * Walks the tree depth first and deletes each regular file; the directories themselves are not
     * deleted, a path that is not a directory does nothing, and failed deletes are not reported.
     */
    private void deleteDirectory(String strDirectory) {

        File fd = new File(strDirectory);
        if (fd.isDirectory()) {
            String[] files = fd.list();
            for (int i = 0; i < files.length; i++) {
                File ffd = new File(fd, files[i]);
                if (ffd.isDirectory()) {
                    deleteDirectory(ffd.getAbsolutePath());
                } else {
                    ffd.delete();
                }
            }
        }
    }

    /**
     * Returns the app's private files directory, creating it first if it does not exist.
     */
    protected String getWebCacheDir() {
        File d = getFilesDir();
        if (!d.exists()) {
            d.mkdirs();
        }

        return d.getAbsolutePath();
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and their own changes
     * alter the service's list.
     */
    public List<EnerfyNotification> getPendingNotes() {
        return mPendingNotes;
    }

    /**
     * Sends the badge broadcast only when a launcher activity of this package is found.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Queries all MAIN/LAUNCHER activities and returns the class name of the first one whose
     * package matches this app, compared without case, or null if none matches.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                String className = resolveInfo.activityInfo.name;
                return className;
            }
        }
        return null;
    }

    private void updateApplicationBadgeNumber() {
    }

    /**
     * Builds a head with id -1 and count 0 from the "userId" and "appId" keys; a missing or
     * non-integer key throws JSONException.
     */
    private EnerfyNoteHead newNoteHead(JSONObject arguments) throws JSONException {

        int userId = arguments.getInt("userId");
        int appId = arguments.getInt("appId");
        return new EnerfyNoteHead(-1, userId, appId, 0);
    }

    /**
     * Groups type-0 notes by app id into heads, kept in first-seen order, each counting its notes.
     * For example, type-0 notes for apps 7, 3, 7 plus one type-2 note give heads [7:2, 3:1]. Each
     * head takes the user id of the first note seen for its app.
     */
    private ArrayList<EnerfyNoteHead> toNoteHeads(List<EnerfyNotification> notes) {

        ArrayList<EnerfyNoteHead> noteHeads = new ArrayList<EnerfyNoteHead>();
        // Maps an app id to the head already in noteHeads, so later notes for that app increment
        // the same object.
        HashMap<Integer, EnerfyNoteHead> templateCounts = new HashMap<Integer, EnerfyNoteHead>();

        for (int i = 0; i < notes.size(); i++) {

            EnerfyNotification note = notes.get(i);
            // Only notes of type 0 are counted per app
            if (note.getNoteType() != 0)
                continue;

            EnerfyNoteHead appNote = templateCounts.get(note.getAppId());
            if (appNote == null) {
                EnerfyNoteHead nt = new EnerfyNoteHead(-1, note.getUserId(), note.getAppId(), 0);
                nt.incCount();
                noteHeads.add(nt);
                templateCounts.put(note.getAppId(), nt);
            }
            else
                appNote.incCount();
        }

        return noteHeads;
    }

    /**
     * Removes the oldest pending note; an empty list is left unchanged.
     */
    public void deleteFirstNotification() {
        if (mPendingNotes.size() > 0) {
            mPendingNotes.remove(0);
        }
    }

    /**
     * Only the type and arguments are set here; the user and app ids are left as
     * EnerfyNotification sets them by default.
     */
    public void addNotification(int noteType, JSONObject param) {

        EnerfyNotification notification = new EnerfyNotification();
        notification.setNoteType(noteType);
        notification.setArguments(param);

        processNotification(notification);
    }

    private void processNotification(EnerfyNotification note) {
        List<EnerfyNotification> notes = new ArrayList<EnerfyNotification>();
        notes.add(note);
        processNotifications(notes);
    }

    private void processNotifications(List<EnerfyNotification> notes) {

        // The early return on an empty list means notes.get(0) below is never reached with nothing
        // in it.
        if (notes.size() == 0)
            return;

        ArrayList<EnerfyNoteHead> noteHeads = toNoteHeads(notes);

        // Only the first note's user is used to read back the counts for the broadcast.
        int userId = notes.get(0).getUserId();

        // Written before getNotificationHeads is called below, so the read-back happens after this
        // batch is stored.
        mEnerfyDb.appendNotifications(noteHeads);

        mPendingNotes.addAll(notes);

        updateApplicationBadgeNumber();

        try {
            List<EnerfyNoteHead> groupNotes =  mEnerfyDb.getNotificationHeads(userId);
            JSONObject args = new JSONObject();
            for (EnerfyNoteHead x : groupNotes) {
                // Keys are "appId" plus the id; for example, app 7 with count 2 gives
                // {"appId7":2}.
                args.put("appId" + x.getAppId(), x.getCount());
            }

            Intent notificationIntent = new Intent();
            notificationIntent.setPackage(PACKAGE_INTENT_RECEIVER);
            notificationIntent.putExtra("counts", args.toString());
            notificationIntent.setAction(TEMPLATE_NOTE_SHOW_INTENT);
            // Ordered delivery hands the intent to this package's receivers one at a time, and any
            // of them can stop it from going further.
            sendOrderedBroadcast(notificationIntent, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void onTemplateBound() {
    }
}
