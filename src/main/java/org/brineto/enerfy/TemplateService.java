/*
 * Keeps a local set of app templates, which are zip packages of web files, on disk and moves each
 * one through download, unpack and cleanup stages, all driven by one Timer. onStartCommand does
 * its setup once per service lifetime: it restores the list from templates.json and, if the list
 * is empty, seeds it from bundled assets or from deploy.json. It then schedules a one-second
 * action task, a periodic info task and a one-shot startup task. The info task asks the web
 * service for new packages and appends them; the action task unzips downloaded templates once idle
 * time allows, downloads pending ones and prunes superseded versions. mTemplates and
 * templates.json are the shared state, and each status change is saved and announced by broadcast.
 */
package org.brineto.enerfy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients reach this instance through LocalBinder; the work itself starts only through
 * onStartCommand, which builds the timers and receiver.
 */
public class TemplateService extends Service {
	public static final String TAG = "TemplateService";
    public static final String TEMPLATES_DIR_NAME = "Templates";
    public static final String PRETEMPLATES_DIR_NAME = "PreTemplates";
    /**
     * Action of the progress broadcast that carries download, ready and total counts plus the
     * current download percent.
     */
    public static final String TEMPLATE_INFO_INTENT =
            "eu.brineto.enerfy.template_info";
    /**
     * Sent after a template unzips, with the template name as the "templateName" extra, so views
     * that use it can reload.
     */
    public static final String TEMPLATE_RELOAD_INTENT =
            "eu.brineto.enerfy.template_reload";
    public static final String UNPACK_FAILED_INTENT =
            "eu.brineto.enerfy.unpack_failed";
    /**
     * Period of the action task, and also its delay before the first run.
     */
    public static final int ACTION_INTERVAL_MS = 1000;
    /**
     * Info task period when the app reports itself as a test version; DOWNLOAD_INFO_INTERVAL_MS is
     * used otherwise.
     */
    public static final int DOWNLOAD_INFO_INTERVAL_MS_TEST = 15000;
    public static final int DOWNLOAD_INFO_INTERVAL_MS = 60000;

    /**
     * Holds the versionCode whose shared www files were last copied; the default 0 makes the first
     * check differ from any real versionCode.
     */
    public static final String KEY_PREV_VERSION = "PreviousVersion";
    /**
     * Persisted flag set once every template has reached Unzipped. The shown code only ever writes
     * true, so once set it keeps gating downloads and info requests open across restarts.
     */
    public static final String KEY_ALL_TEMPLATES_READY = "AllTemplatesReady";

    private final IBinder mBinder = new LocalBinder();
    private Timer mTimer;
	private InfoReceiver mInfoReceiver;
    /**
     * Copy-on-write list, so the timer thread and the receiver can iterate while the other adds or
     * removes entries; each loop walks a snapshot. loadTemplatesFromStream replaces the whole
     * reference.
     */
    private CopyOnWriteArrayList<AppTemplate> mTemplates;
    private String mPreTemplatesDir;
    private String mTemplatesDir;
    private String mTemplatesFileName;
    private EnerfyApp mApp;
    private TemplateLogService mLogService;
    private EnerfyWebService mWebService;
    private SharedPreferences mPrefs;
    /**
     * Lock taken only by saveTemplates, so that file writes do not interleave; changes to the list
     * itself are not made under it.
     */
    private Object mSync;
    /**
     * Set by clients through setLastActivityTime. A template with a replace time is unpacked or
     * accepted only once now is past this time plus that many seconds; null means no wait.
     */
    private Date mLastActivityTime;
    /**
     * Percent last broadcast during a download. It throttles updates to steps of at least two
     * points and is also reported by broadcastTemplatesInstalled.
     */
    private int mLastDownloadPercent;
    /**
     * Checked at the top of the action and info tasks; a run already in progress is not stopped.
     */
    private boolean mServicePaused;

    public class LocalBinder extends Binder {
        public TemplateService getService() {
            return TemplateService.this;
        }
    }

    /**
     * Registered in onStartCommand for the "download" action only, so onReceive sees no other
     * actions.
     */
    private class InfoReceiver extends BroadcastReceiver {
        public InfoReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("eu.brineto.enerfy.download")) {
                handleDownloadNow(intent);
            }
        }

        /**
         * Calls the info task's run directly on the receiver's thread, outside the Timer, so it
         * can overlap with a timer run. Counts are broadcast before the fetch, and again after a
         * reset through saveTemplates.
         */
        private void handleDownloadNow(Intent intent) {
            // A reset sets every stored version to 0, so the next info request reports version 0
            // for each template.
            if (intent.getBooleanExtra("resetTemplates", false)) {
                reset();
            }
            broadcastTemplatesInstalled();
            mDownloadInfoTask.run();
        }
    }

	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mTimer doubles as the "already initialized" flag: a repeated start command returns here,
        // so timers and the receiver are not created twice.
        if (mTimer != null)
            return START_STICKY;

        mApp = EnerfyApp.getSingleton(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        mLogService = TemplateLogService.getInstance(this);
        mWebService = EnerfyWebService.getSingleton(this);
        mLastActivityTime = new Date();
        mSync = new Object();
        // setupFiles must run before loadTemplates because it sets mTemplatesFileName. The empty
        // list assigned next stays in place when templates.json is missing; otherwise the load
        // replaces it.
        setupFiles();
        mTemplates = new CopyOnWriteArrayList();
        mLastDownloadPercent = 0;
        loadTemplates();

        // On app upgrade copy www dir from resources
        int prevVersion = getPreviousVersion();
        // Falls back to 1 if the package lookup fails.
        int version = 1;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        Log.i("TemplateService", "before copy");
        // The app id picks the asset folder (www<app_id>) and the server path for this build.
        int appid = getResources().getInteger(R.integer.app_id);
        boolean isNewApp = mApp.isNewApp();

        // On an upgrade, meaning not a new app and the stored version differs (this includes the
        // first run, where 0 is stored), Templates/Shared is wiped and refilled from the "www"
        // assets. The version is stored even if the copy throws, so it runs once per versionCode.
        if (!isNewApp && prevVersion != version) {
            String wwwDir =
                    String.format("%s/%s", mTemplatesDir, "Shared");
            deleteDirectory(wwwDir);
            File wwwDirFile = new File(wwwDir);
            wwwDirFile.mkdir();
            try {
                copyAssetsToDir(R.raw.www_files, "www", wwwDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            setPreviousVersion(version);
        }
        // Seeding happens only when nothing was restored from templates.json, or when the restored
        // list was cleared because a downloaded zip went missing.
        if (mTemplates.size() == 0) {
            if (isNewApp) {
                String agentLicenseKey = "";
                // For example, app_id 7 reads "www7/deploy.json". On any read or parse error
                // deployVer stays 0 and the key stays empty.
                String assetDir = String.format("www%d", appid);
                int deployVer = 0;
                try {
                    String jsonText =
                            readAssetsFileText(assetDir+"/deploy.json");
                    JSONObject deployJson = new JSONObject(jsonText);
                    JSONObject templateVersions =
                            deployJson.getJSONObject("templateVersions");
                    deployVer = templateVersions.getInt("App");
                    agentLicenseKey =
                            deployJson.optString("AgentLicenseKey");
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String serverName = "appviews.example";
                String packageUrl = String.format(
                        "http://%s/AppViews/%d", serverName, appid);
                // App id 100 adds the license key both as a folder and as a file suffix; any other
                // id gives packageUrl + "/App<ver>.zip", for example "/AppViews/7/App3.zip" for
                // deployVer 3.
                String zipUrl = appid == 100 ?
                        String.format("%s/%s/App%d_%s.zip", packageUrl,
                                agentLicenseKey, deployVer, agentLicenseKey) :
                        String.format("%s/App%d.zip", packageUrl, deployVer);
                // The single seeded entry starts as FakeReady. It is not written to templates.json
                // here; the next saveTemplates call stores it.
                AppTemplate template =
                        new AppTemplate(
                                "App", deployVer, 0,
                                packageUrl,
                                zipUrl,
                                null, "",
                                AppTemplate.TemplateStatus.FakeReady);
                mTemplates.add(template);
                mApp.getMalk();
            } else {
                // Builds the list from the bundled Templates assets and then force-unpacks four
                // named templates at once, saving after each one. 0SharedTemplate and CoreTemplate
                // are not null-checked, so they must appear in the bundled list.
                addResourceTemplates();
                AppTemplate template = findTemplate("0SharedTemplate");
                if (unpackTemplate(template, true)) {
                    template.setTemplateStatus(
                            AppTemplate.TemplateStatus.Unzipped);
                    saveTemplates();
                }
                template = findTemplate("0Widgets");
                if (null != template && unpackTemplate(template, true)) {
                    template.setTemplateStatus(
                            AppTemplate.TemplateStatus.Unzipped);
                    saveTemplates();
                }
                template = findTemplate("0TextEngine");
                if (null != template && unpackTemplate(template, true)) {
                    template.setTemplateStatus(
                            AppTemplate.TemplateStatus.Unzipped);
                    saveTemplates();
                }
                template = findTemplate("CoreTemplate");
                if (unpackTemplate(template, true)) {
                    template.setTemplateStatus(
                            AppTemplate.TemplateStatus.Unzipped);
                    saveTemplates();
                }
            }
        }
        Log.i("TemplateService", "after copy");

        // Schedule templates installation
        mTimer = new Timer("Timer");
        mTimer.scheduleAtFixedRate(mActionTimerTask, ACTION_INTERVAL_MS,
                ACTION_INTERVAL_MS);
        int msPeriod = mApp.isTestVersion() ?
                DOWNLOAD_INFO_INTERVAL_MS_TEST : DOWNLOAD_INFO_INTERVAL_MS;
        mTimer.schedule(mDownloadInfoTask, msPeriod, msPeriod);
        // Runs the info task after 100 ms, so the first request does not wait a whole period.
        mTimer.schedule(mStartupTask, 100);

        // Register for broadcast intents
        mInfoReceiver = new InfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("eu.brineto.enerfy.download");
        registerReceiver(mInfoReceiver, intentFilter);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // If the service was never started, there is no timer to cancel and no receiver to
        // unregister.
        if (null == mTimer)
            return;
        mTimer.cancel();
        unregisterReceiver(mInfoReceiver);
        super.onDestroy();
    }

    /**
     * Only sets the flag; the tasks keep firing but return at their first check.
     */
    public void pauseService() {
        mServicePaused = true;
    }

    public void resumeService() {
        mServicePaused = false;
    }

    /**
     * Returns the live list, so callers see later changes, and any change they make goes into the
     * service's state.
     */
    public List<AppTemplate> getTemplates() {
        return mTemplates;
    }

    public void setLastActivityTime(Date lastActivityTime) {
        mLastActivityTime = lastActivityTime;
    }

	/**
	 * Reads line by line and appends "\n" to each line, so the result always ends with a newline
	 * when the input has any line. Both the reader and the stream are closed.
	 */
	protected String convertStreamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = reader.readLine()) != null) {
              sb.append(line + "\n");
            }
        } finally {
            if (reader != null) reader.close();
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
	}
    
    private int getPreviousVersion() {
        return mPrefs.getInt(KEY_PREV_VERSION, 0);
    }

    private void setPreviousVersion(int version) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(KEY_PREV_VERSION, version);
        // commit writes synchronously, so the value is stored before the next check reads it.
        editor.commit();
    }

    private boolean getAllTemplatesReady() {
        return mPrefs.getBoolean(KEY_ALL_TEMPLATES_READY, false);
    }

    private void setAllTemplatesReady(boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(KEY_ALL_TEMPLATES_READY, value);
        editor.commit();
    }

    /**
     * Depth-first: files and subdirectories are removed before the directory itself. A path that
     * is not a directory, including a plain file, is left as is.
     */
    private void deleteDirectory(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                File object = new File(file, children[i]);
                if (object.isDirectory())
                    deleteDirectory(object.getAbsolutePath());
                else
                    object.delete();
            }
            file.delete();
        }
    }

    /**
     * Unpacking runs on every tick. Download and cleanup wait until the ready flag is true, which
     * first happens when every template is at Unzipped or later, so new downloads start only after
     * the initial set is unpacked.
     */
    private TimerTask mActionTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (mServicePaused)
                return;
            unpackTemplates();
            boolean allTemplates = getAllTemplatesReady();
            if (!allTemplates && checkAllTemplatesReady()) {
                setAllTemplatesReady(true);
                allTemplates = true;
            }
            if (!allTemplates)
                return;
            // Reset here so that broadcastTemplatesInstalled reports 0 between downloads;
            // downloadTemplate resets it again before streaming.
            mLastDownloadPercent = 0;
            downloadTemplates();
            cleanTemplates();
        }
    };

    /**
     * Skipped while paused, when the app is neither new nor logged in, or before the ready flag is
     * set. On success the returned templates are appended and saved, and the save broadcasts
     * counts.
     */
    private TimerTask mDownloadInfoTask = new TimerTask() {
        @Override
        public void run() {
            if (mServicePaused)
                return;
            if (!mApp.isNewApp() &&
                    !mApp.isLoggedIn())
                return;
            if (!getAllTemplatesReady())
                return;

            StringBuilder sb = new StringBuilder();
            StringBuilder qs = new StringBuilder();
            if (mTemplates != null) {
                // Each template is reported as "[name,version]"; for example App 3 and
                // CoreTemplate 2 give "[App,3][CoreTemplate,2]".
                for (AppTemplate template : mTemplates) {
                    sb.append("[");
                    sb.append(template.getTemplateName());
                    sb.append(",");
                    sb.append(template.getTemplateVersion());
                    sb.append("]");
                    qs.append(template.getTemplateName());
                    qs.append(template.getTemplateVersion());
                    qs.append(" ");
                }
            }
            mLogService.logFile(String.format(
                    "My Templates: %s", sb.toString()));
            mWebService.loadAppViews(sb.toString(), new EnerfyWebService.TemplateListener() {
                public void onSuccess(List<AppPackage> packages) throws
                        JSONException {
                    addNewTemplates(packages);
                    saveTemplates();
                }

                public void onError(int statusCode, String errorText) {
                    mLogService.logFile(String.format(
                            "AppTemplates failed %s", errorText));
                }
            });
        }
    };

    private TimerTask mStartupTask = new TimerTask() {
        @Override
        public void run() {
            mDownloadInfoTask.run();
        }
    };

    /**
     * Both directories sit directly under getFilesDir, so a single-level mkdir is enough once
     * getWebCacheDir has created the base.
     */
    private void setupFiles() {
        String baseDir = getWebCacheDir();
        mPreTemplatesDir =
                String.format("%s/%s", baseDir, PRETEMPLATES_DIR_NAME);
        File dir = new File(mPreTemplatesDir);
        if (!dir.exists())
            dir.mkdir();
        mTemplatesDir = String.format("%s/%s", baseDir, TEMPLATES_DIR_NAME);
        dir = new File(mTemplatesDir);
        if (!dir.exists())
            dir.mkdir();
        mTemplatesFileName = String.format("%s/%s", baseDir, "templates.json");
    }

    protected String getWebCacheDir() {
        File filesDir = getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        return filesDir.getAbsolutePath();
    }

    public String getTemplatesDir() {
        return mTemplatesDir;
    }

    /**
     * A missing or unreadable templates.json is ignored, and the list assigned earlier stays in
     * place.
     */
    private void loadTemplates() {
		try {
			InputStream in = new FileInputStream(mTemplatesFileName);
			try {
				loadTemplatesFromStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) { }
    }

    /**
     * Entries parsed before a JSON error are kept. If any template that is not a bundled resource
     * names a local zip that no longer exists, the whole list is cleared, which makes
     * onStartCommand seed it again. Entries with a null zip path are skipped.
     */
    private void loadTemplatesFromStream(InputStream in) {
		String json = null;
        try {
            json = convertStreamToString(in);
        } catch (IOException e) {
        }
        if (null == json)
            return;
        Log.d(TAG, String.format("Template json: %s", json));

        mTemplates = new CopyOnWriteArrayList();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                AppTemplate template = new AppTemplate();
                template.readFromJson(jsonObj);
                mTemplates.add(template);
            }
        } catch (JSONException e) {
        }
        for (AppTemplate template : mTemplates) {
            if (null == template.getLocalZipFile())
                continue;
            File file = new File(template.getLocalZipFile());
            if (!isResourceFile(template.getLocalZipFile()) &&
                    !file.exists()) {
                mTemplates.clear();
                break;
            }
        }
    }

    /**
     * Bundled templates carry asset-relative paths such as "Templates/Core12.zip"; downloaded zips
     * carry absolute paths under the files directory.
     */
    private boolean isResourceFile(String file) {
        return file.startsWith(TEMPLATES_DIR_NAME);
    }

    /**
     * Overwrites templates.json with the whole list in its current order. JSON and IO errors are
     * only printed, and the counts are broadcast either way. Callers go through saveTemplates so
     * that writes are serialized.
     */
    private void unsafeSaveTemplates() {
        FileOutputStream os = null;
        BufferedWriter writer = null;
        try {
            os = new FileOutputStream(mTemplatesFileName);
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            JSONArray jsonArr = new JSONArray();
            int i = 0;
            for (AppTemplate template : mTemplates) {
                jsonArr.put(i++, template.writeToJson());
            }
            writer.write(jsonArr.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
                if (os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastTemplatesInstalled();
    }

    /**
     * Versions are zeroed in memory and saved; other fields are left as they are.
     */
    private void reset() {
        for (AppTemplate template : mTemplates) {
            template.setTemplateVersion(0);
        }
        saveTemplates();
    }

    public void saveTemplates() {
        synchronized (mSync) {
            unsafeSaveTemplates();
        }
    }

    /**
     * Orders by name ascending, then by version descending, so the newest version of each name
     * comes first: [A2, A5, B1] becomes [A5, A2, B1]. Between clear and addAll, other threads
     * briefly see an empty list.
     */
    private void sortTemplates() {
        List<AppTemplate> sorted = new ArrayList<AppTemplate>();
        sorted.addAll(mTemplates);
        Collections.sort(sorted, new Comparator<AppTemplate>() {
            @Override
            public int compare(AppTemplate templ1, AppTemplate templ2) {
                int cmp = templ1.getTemplateName().compareTo(
                        templ2.getTemplateName());
                if (cmp != 0)
                    return cmp;
                return Integer.valueOf(templ2.getTemplateVersion()).compareTo(
                        templ1.getTemplateVersion());
            }
        });
        mTemplates.clear();
        mTemplates.addAll(sorted);
    }

    /**
     * Compares enum ordinals, so any status declared at or after Unzipped counts as ready; an
     * empty list counts as ready.
     */
    private boolean checkAllTemplatesReady() {
        for (AppTemplate template : mTemplates) {
            AppTemplate.TemplateStatus status = template.getTemplateStatus();
            if (status.ordinal() < AppTemplate.TemplateStatus.Unzipped.ordinal())
                return false;
        }
        return true;
    }

    /**
     * The first loop returns early when no template is below Downloaded. Otherwise each pending
     * template is tried once per tick; a failure sleeps 5 s on the timer thread and then moves on
     * to the next template. Success marks it Downloaded and saves.
     */
    private void downloadTemplates() {
        int m = 0;
        while (m < mTemplates.size()) {
            if (mTemplates.get(m).getTemplateStatus().ordinal() <
                    AppTemplate.TemplateStatus.Downloaded.ordinal())
                break;
            ++m;
        }
        if (m == mTemplates.size())
            return;
        for (AppTemplate template : mTemplates) {
            if (template.getTemplateStatus().ordinal() <
                    AppTemplate.TemplateStatus.Downloaded.ordinal()) {
                if (downloadTemplate(template)) {
                    template.setTemplateStatus(
                            AppTemplate.TemplateStatus.Downloaded);
                    saveTemplates();
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        mLogService.logFile("All templates has been downloaded.");
    }

    /**
     * The zip is stored as "<name><version>.zip" in PreTemplates; for example App 3 goes to
     * PreTemplates/App3.zip. The local path is set on the template before the request, so it is
     * set even when the request fails.
     */
    private boolean downloadTemplate(AppTemplate template) {
        String filename = String.format(
                "%s%d.zip", template.getTemplateName(),
                template.getTemplateVersion());
        String fullpath = String.format("%s/%s", mPreTemplatesDir, filename);
        template.setLocalZipFile(fullpath);
        String url = template.getTemplateUrl();
        mLogService.logFile(String.format("Downloading %s", url));
        try {
            HttpURLConnection connection =
                    (HttpURLConnection)(new URL(url).openConnection());
            // Redirects are not followed, so a 3xx response ends up in the non-OK branch, or in
            // the IOException path if getInputStream throws.
            connection.setInstanceFollowRedirects(false);
            int responseCode = connection.getResponseCode();
            int contentLength = connection.getContentLength();
            InputStream input = connection.getInputStream();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                FileOutputStream output = new FileOutputStream(fullpath);
                byte data[] = new byte[4096];
                int total = 0;
                int count;
                mLastDownloadPercent = 0;
                try {
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        // For example, 4096 of 100000 bytes gives 4; a broadcast goes out only
                        // when the percent is at least two points above the last one sent. An
                        // unknown length (-1) gives negative values, so no progress is broadcast.
                        int percent = (int)(((float)total/(float)contentLength)
                                * 100);
                        if (percent >= mLastDownloadPercent + 2) {
                            broadcastTemplatePercent(percent);
                            mLastDownloadPercent = percent;
                        }
                    }
                } finally {
                    output.close();
                    input.close();
                }
                mLogService.logFile(String.format("Download of %s%d completed",
                        template.getTemplateName(),
                        template.getTemplateVersion()));
                return true;
            } else {
                input.close();
                connection.disconnect();
                mLogService.logFile(String.format(
                        "Download of %s%d failed %s (%d)",
                        template.getTemplateName(),
                        template.getTemplateVersion(),
                        "HTTP error code", responseCode));
            }
        } catch (IOException e) {
            e.printStackTrace();
            mLogService.logFile(String.format("Download of %s%d failed %s",
                    template.getTemplateName(), template.getTemplateVersion(),
                    e.getMessage()));
        }
        return false;
    }

    /**
     * Returns one entry per line of the raw resource, blank lines included. On an IOException it
     * returns the lines read so far, or an empty array.
     */
    private String[] getRawContent(int rawId) {
        Resources resources = getResources();
        List<String> names = new ArrayList<String>();
        InputStream is = null;
        try {
            is = resources.openRawResource(rawId);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    names.add(line);
                }
            } finally {
                reader.close();
                if (is != null)
                    is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Each line of templates_files names a zip under the Templates asset folder. Each name needs
     * an extension, or getResourceTemplate returns null and null is added to the list.
     */
    private void addResourceTemplates() {
        String[] templateNames = getRawContent(R.raw.templates_files);
        for (int i = 0; i < templateNames.length; ++i) {
            String filename = String.format("%s/%s", TEMPLATES_DIR_NAME,
                    templateNames[i]);
            AppTemplate template = getResourceTemplate(filename);
            mTemplates.add(template);
        }
        saveTemplates();
    }

    /**
     * Returns the first exact name match in list order, which after sortTemplates is the newest
     * version.
     */
    public AppTemplate findTemplate(String templateName) {
        for (AppTemplate template: mTemplates) {
            if (template.getTemplateName().equals(templateName))
                return template;
        }
        return null;
    }

    private String readAssetsFileText(String filepath) throws IOException {
        AssetManager assetManager = getAssets();
        InputStream is = assetManager.open(filepath);
        try {
            return convertStreamToString(is);
        } finally {
            is.close();
        }
    }

    /**
     * A leading '/' means an absolute file, such as a downloaded zip; anything else is opened from
     * the app assets.
     */
    private InputStream getTemplateFileStream(String fullpath)
            throws IOException {
        if (fullpath.charAt(0) == '/')
            return new FileInputStream(fullpath);
        return getAssets().open(fullpath);
    }

    /**
     * The target folder is Templates/<name> with no version, so a new version replaces the old
     * folder. Without forceUnpack an existing folder means nothing happens. For new apps the
     * www<app_id> cordova/plugins files are copied in first, and the zip is extracted over them.
     * On failure the folder may be left partly filled and the status is not changed, so
     * unpackTemplates tries again on the next tick.
     */
    private boolean unpackTemplate(AppTemplate template, boolean forceUnpack) {
        int appid = getApplicationContext().getResources().
                getInteger(R.integer.app_id);
        String templateDirName = String.format("%s", template.getTemplateName());
        String templateDirPath = String.format(
                "%s/%s", mTemplatesDir, templateDirName);
        File templateDirFile = new File(templateDirPath);
        if (templateDirFile.exists() && !forceUnpack) {
            return false;
        }
        mLogService.logFile(String.format(
                "Extracting %s%d", template.getTemplateName(),
                template.getTemplateVersion()));
        deleteDirectory(templateDirPath);
        templateDirFile = new File(templateDirPath);
        templateDirFile.mkdir();
        if (mApp.isNewApp()) {
            try {
                copyAssetsToDir(R.raw.www_files,
                        String.format("www%d", appid), templateDirPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        InputStream is = null;
        BufferedInputStream buf = null;
        try {
            try {
                is = getTemplateFileStream(template.getLocalZipFile());
                buf = new BufferedInputStream(is);
                unpackZip(buf, templateDirPath);
            } finally {
                if (buf != null)
                    buf.close();
                if (is != null)
                    is.close();
            }
            Log.i("TemplateService", "unzip: " + template.getTemplateName());
            mLogService.logFile(String.format("Extract of %s%d completed",
                    template.getTemplateName(), template.getTemplateVersion()));
        } catch (IOException e) {
            e.printStackTrace();
            mLogService.logFile(String.format("Extract of %s to dir %s failed, " +
                    "%s", template.getLocalZipFile(), templateDirPath,
                    e.toString()));
            broadcastUnpackFailed(e);
            return false;
        }
        return true;
    }

    /**
     * Splits a bundled file name into a name and a trailing version: "Templates/Core12.zip" gives
     * name "Core" and version 12. A name with no digits before the dot makes Integer.valueOf
     * throw. The scan stops at index 1, so "12.zip" yields name "1" and version 2. The template
     * starts as Downloaded, so the action task unpacks it from assets.
     */
    private AppTemplate getResourceTemplate(String filepath) {
        int start = filepath.lastIndexOf("/");
        if (start == -1)
            return null;
        String name = filepath.substring(start + 1);
        int ext = name.lastIndexOf(".");
        if (ext == -1)
            return null;
        int i;
        for (i = ext - 1; i > 0; --i) {
            if (!Character.isDigit(name.charAt(i)))
                break;
        }
        String templateName = name.substring(0, i + 1);
        String sver = name.substring(i + 1, ext);
        int version = Integer.valueOf(sver);

        String serverName = "appviews.example";
        String baseUrl = String.format("http://%s/AppViews/%d", serverName,
                getApplicationContext().getResources().getInteger(R.integer.app_id));
        String url = String.format("%s/%s%d.zip", baseUrl, templateName,
                version);
        return new AppTemplate(templateName, version, 0, baseUrl, url, null,
                filepath, AppTemplate.TemplateStatus.Downloaded);
    }

    /**
     * Only Downloaded templates are considered. Date.compareTo returns 1 only when now is strictly
     * after the last activity plus replaceTime seconds; with activity at 10:00:00 and replaceTime
     * 30, unpacking starts on the first tick after 10:00:30. Each success is saved and then
     * announced for reload.
     */
    private void unpackTemplates() {
        Date now = new Date();
        for (AppTemplate template : mTemplates) {
            if (template.getTemplateStatus() != AppTemplate.TemplateStatus.Downloaded)
                continue;
            int cmp;
            if (mLastActivityTime != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mLastActivityTime);
                calendar.add(Calendar.SECOND, template.getReplaceTime());
                cmp = now.compareTo(calendar.getTime());
            } else {
                cmp = 1;
            }
            if (cmp == 1) {
                if (unpackTemplate(template, true)) {
                    template.setTemplateStatus(AppTemplate.TemplateStatus.Unzipped);
                    saveTemplates();
                    reloadViewsForTemplate(template);
                }
            }
        }
    }

    private void reloadViewsForTemplate(AppTemplate template) {
        Intent intent = new Intent();
        intent.setAction(TEMPLATE_RELOAD_INTENT);
        intent.putExtra("templateName", template.getTemplateName());
        sendBroadcast(intent);
    }

    /**
     * The folder is per name, not per version, so removeDir deletes the unpacked files shared by
     * every version of that name; only this version's zip is deleted.
     */
    private void removeTemplate(AppTemplate template, boolean removeDir) {
        mLogService.logFile(String.format(
                "Removing template %s%d", template.getTemplateName(),
                template.getTemplateVersion()));
        if (removeDir) {
            String templateDirName = String.format("%s",
                    template.getTemplateName());
            String templateDirPath = String.format("%s/%s", mTemplatesDir, templateDirName);
            deleteDirectory(templateDirPath);
        }
        String filename = String.format(
                "%s%d.zip", template.getTemplateName(), template.getTemplateVersion());
        String fullpath = String.format("%s/%s", mPreTemplatesDir, filename);
        File f = new File(fullpath);
        f.delete();
    }

    /**
     * Drops entries from the list only; no files are deleted here.
     */
    private void cleanTemplates() {
        Date now = new Date();
        ArrayList<AppTemplate> forRemove = new ArrayList<AppTemplate>();

        sortTemplates();

        String templateName = null;
        // After sorting, every entry after the first one of a given name is marked: [A5, A2, B1]
        // marks A2. This happens whatever the status of the newer entry.
        for (AppTemplate template: mTemplates) {
            if (templateName != null) {
                if (templateName.equals(template.getTemplateName()))
                    forRemove.add(template);
            }
            templateName = template.getTemplateName();
        }

        // Entries at Downloaded or later whose end time is strictly before now are also marked; an
        // entry marked twice is still removed once.
        for (AppTemplate template: mTemplates) {
            if (template.getTemplateStatus().ordinal() >=
                    AppTemplate.TemplateStatus.Downloaded.ordinal()) {
                if (template.getEndTime() != null &&
                        now.compareTo(template.getEndTime()) == 1)
                    forRemove.add(template);
            }
        }

        mTemplates.removeAll(forRemove);

        if (forRemove.size() > 0) {
            saveTemplates();
        }
    }

    /**
     * Uses the same replace-time gate as unpackTemplates, applied when the templates arrive.
     * Templates that are not yet due are not added by this call. There is no check against entries
     * already in the list, so same-name entries pile up until cleanTemplates runs.
     */
    private void addNewTemplates(List<AppPackage> packages) {
        Date now = new Date();
        for (AppPackage appPackage : packages) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("New package %d with templates ",
                    appPackage.getPackageId()));
            for (AppTemplate template : appPackage.getTemplates()) {
                int cmp;
                if (mLastActivityTime != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(mLastActivityTime);
                    calendar.add(Calendar.SECOND, template.getReplaceTime());
                    cmp = now.compareTo(calendar.getTime());
                } else {
                    cmp = 1;
                }
                if (cmp == 1) {
                    sb.append(String.format("%s%d ",
                            template.getTemplateName(), template.getTemplateVersion()));
                    mTemplates.add(template);
                }
            }
            mLogService.logFile(sb.toString());
        }
    }

    /**
     * Copies only listed paths that start with "cordova" or "plugins" and that do not contain
     * "/.DS_Store": "cordova.js" is copied, "index.html" is skipped. Paths resolve against
     * sourceDir in assets and targetDir on disk. An IOException on one file stops the remaining
     * copies.
     */
    private void copyAssetsToDir(int filesRes, String sourceDir, String targetDir)
            throws IOException {
        FileOutputStream outputStream = null;
        BufferedOutputStream buf = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        AssetManager assetManager = getAssets();
        String[] names = getRawContent(filesRes);
        for (String path : names) {
            String srcpath = String.format("%s/%s", sourceDir, path);
            String targetFile = String.format("%s/%s", targetDir, path);
            int index = path.indexOf("/.DS_Store");
            if (index != -1)
                continue;
            index = path.indexOf("cordova");
            boolean core = index == 0;
            index = path.indexOf("plugins");
            boolean plugin = index == 0;
            if (!(core || plugin))
                continue;
            // Creates the parent folders of each file because the list holds only file paths, not
            // folder entries.
            File parent = new File(targetFile).getParentFile();
            parent.mkdirs();
            try {
                is = assetManager.open(srcpath);
                bis = new BufferedInputStream(is);
                outputStream = null;
                outputStream = new FileOutputStream(targetFile);
                buf = new BufferedOutputStream(outputStream);
                copyStream(bis, buf);
            } finally {
                if (buf != null)
                    buf.close();
                if (outputStream != null)
                    outputStream.close();
                if (bis != null)
                    bis.close();
                if (is != null)
                    is.close();
            }
        }
    }

    private void unpackZip(InputStream is, String targetDir) throws IOException {
        ZipInputStream zis = null;
        FileOutputStream outputStream = null;
        try {
            zis = new ZipInputStream(is);

            int size;
            byte[] buffer = new byte[1024];
            // Includes the trailing separator, so a sibling folder such as "Core2" does not pass
            // the prefix test for "Core".
            String targetRoot = new File(targetDir).getCanonicalPath() + File.separator;

            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String targetFile =
                        String.format("%s/%s", targetDir, ze.getName());
                Log.i(TAG, "unzip file: " + targetFile);
                // Skip entries that would be written outside the target directory
                if (!new File(targetFile).getCanonicalPath().startsWith(targetRoot))
                    continue;
                if (ze.isDirectory()) {
                    File unzipFile = new File(targetFile);
                    unzipFile.mkdirs();
                    continue;
                }
                outputStream = null;
                BufferedOutputStream bos = null;
                try {
                    // Parent folders are created for each file because a zip may hold file entries
                    // without separate directory entries.
                    new File(targetFile).getParentFile().mkdirs();
                    outputStream = new FileOutputStream(targetFile);
                    bos = new BufferedOutputStream(outputStream);
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // writes exactly one file.
                    while ((size = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                } finally {
                    if (bos != null)
                        bos.close();
                    if (outputStream != null)
                        outputStream.close();
                }
                zis.closeEntry();
            }
        } finally {
            if (zis != null)
                zis.close();
        }
    }

    /**
     * Returns the number of bytes copied; the stream is read in 2048-byte chunks until end of
     * input.
     */
    private int copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[2048];
        int count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Logs every file under the folder, recursing into subfolders, at debug level.
     */
    private void printDir(File folder) {
        for (File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                printDir(fileEntry);
            } else {
                Log.d(TAG, String.format(">> %s", fileEntry.getAbsolutePath()));
            }
        }

    }

    /**
     * Downloaded templates count as downloads, any status at or after Unzipped counts as ready,
     * and the rest count only toward the total. The percent comes from mLastDownloadPercent.
     */
    private void broadcastTemplatesInstalled() {
        int total = mTemplates.size();
        int downloads = 0, ready = 0;

        for (AppTemplate template : mTemplates) {
            if (template.getTemplateStatus() == AppTemplate.TemplateStatus.Downloaded)
                ++downloads;
            else if (template.getTemplateStatus().ordinal() >=
                    AppTemplate.TemplateStatus.Unzipped.ordinal()) {
                ++ready;
            }
        }

        Intent intent = new Intent();
        intent.setAction(TEMPLATE_INFO_INTENT);
        intent.putExtra("templatesDownloaded", downloads);
        intent.putExtra("templatesReady", ready);
        intent.putExtra("totalTemplates", total);
        intent.putExtra("templatePercent", mLastDownloadPercent);
        sendBroadcast(intent);
    }

    private void broadcastUnpackFailed(Exception e) {
        Intent intent = new Intent();
        intent.setAction(UNPACK_FAILED_INTENT);
        // getMessage may be null for exceptions without a message, and null is passed through as
        // the extra.
        intent.putExtra("error", e != null ? e.getMessage() : "");
        sendBroadcast(intent);
    }

    /**
     * Same counts as broadcastTemplatesInstalled, but it reports the percent passed in from the
     * download loop.
     */
    private void broadcastTemplatePercent(int percent) {
        int total = mTemplates.size();
        int downloads = 0, ready = 0;

        for (AppTemplate template : mTemplates) {
            if (template.getTemplateStatus() == AppTemplate.TemplateStatus.Downloaded)
                ++downloads;
            else if (template.getTemplateStatus().ordinal() >=
                    AppTemplate.TemplateStatus.Unzipped.ordinal()) {
                ++ready;
            }
        }

        Intent intent = new Intent();
        intent.setAction(TEMPLATE_INFO_INTENT);
        intent.putExtra("templatesDownloaded", downloads);
        intent.putExtra("templatesReady", ready);
        intent.putExtra("totalTemplates", total);
        intent.putExtra("templatePercent", percent);
        sendBroadcast(intent);
    }

    private void upgradeTemplates() {
    }
}
