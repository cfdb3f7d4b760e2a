/*
 * Hosts one web template per activity instance inside a Cordova web view, and acts as the delegate
 * through which the Enerfy plugin opens, closes and feeds templates, speaks text and switches the
 * main template. onCreate reads the launch extras, starts app services, registers a broadcast
 * receiver and tries to load the current template. If the template service is not available yet,
 * the load waits for the services-bound broadcast. Child templates open as new instances of this
 * activity through startActivityForResult, and each child hands its callback id, JSON result and
 * notification back through closeTemplate so the parent can deliver the result and show the next
 * pending notification. Touches refresh the template service's last-activity time, and in test
 * builds a double tap opens a menu of debug actions.
 */
package org.brineto.enerfy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.enerfy.Enerfy;
import org.brineto.enerfy.enerfy.EnerfyDelegate;

/**
 * Implements EnerfyDelegate so the plugin can call speechText, loadMainTemplate,
 * addTemplateArguments, pushTemplate and closeTemplate on the running instance.
 */
public class WebViewActivity extends CordovaActivity implements EnerfyDelegate {
    private static final String DefaultTemplateName1 = "HomeTemplate";
    /**
     * Start template for apps that are not new apps; onCreate uses DefaultTemplateName4 for new
     * apps, and a template passed in the launch intent overrides both.
     */
    private static final String DefaultTemplateName2 = "CoreTemplate";
    private static final String DefaultTemplateName3 = "GlobalTemplate";
    private static final String DefaultTemplateName4 = "App";

    /**
     * Request code for child template activities; onActivityResult matches it to deliver the
     * child's callback result, and pushTemplate passes it to finishActivity when replacing a
     * child.
     */
    public static final int WEB_VIEW_ACTIVITY = 100;
    /**
     * Request codes for TemplateActivity launched from the debug menu; on RESULT_OK the chosen
     * template is either loaded here or marked for downloading again.
     */
    public static final int TEMPLATE_SHOW = 10;
    public static final int TEMPLATE_REDOWNLOAD = 11;
    public static final int MY_PERMISSIONS_STUFF = 10;

    public static final String TAG = "WebView";
    private EnerfyWebService mWebService;
    private EnerfyApp mApp;
    private GestureDetector mGestureDetector;
    /**
     * Name of the template to load next, set by onCreate, loadMainTemplate or a TEMPLATE_SHOW
     * result; mCurrentTemplateName records the one actually loaded and is compared against the
     * template_reload broadcast.
     */
    private String mTemplateName;
    /**
     * Parsed from the templateArgs extra; it stays null when the extra is missing or is not valid
     * JSON, and addTemplateArguments then adds nothing.
     */
    private JSONObject mTemplateArgs;
    private String mTemplatesDir;
    private Date mCoreLaunchDate;
    private String mCurrentTemplateName;
    private Handler mHandler;
    /**
     * Root view of the Cordova web view, captured after a load; dispatchTouchEvent feeds touches
     * to the gesture handling only once this is set.
     */
    private View mAppView;
    /**
     * Set while the offline banner exists; showOfflineView and removeOfflineView use it as the
     * on/off flag.
     */
    private Dialog mOfflineDialog;
    private InfoReceiver mInfoReceiver;
    private StateLogService mStateLogService;
    /**
     * Ensures the unpack-failed dialog appears at most once per activity instance.
     */
    private boolean mUnpackDisplayed;
    private boolean mIsSuperRoot;

    /**
     * Cordova callback id of the last speak request; the utterance-completed listener resolves it,
     * so a new speechText call replaces the id of any earlier one.
     */
    private String mSpeechCallbackId;
    private TextToSpeech mSpeech;
    private String mTemplateCallbackId;

    private GoogleCloudMessaging gcm;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private boolean mWndScroll;
    private boolean mWndBounce;
    private AppTemplate mTemplate;
    /**
     * Seconds after which this template closes itself with an empty result; 0 or less means no
     * automatic close.
     */
    private int mCloseInSeconds;
    /**
     * Notification this template was opened for, handed back through closeTemplate so the parent
     * can drop it from the pending list.
     */
    private EnerfyNotification mNote;
    private boolean mIsResumed;
    private boolean mAppStarted;
    private boolean mServicesReady;

    public static Boolean isVisible = false;
    /**
     * Set in every onCreate, so it refers to the most recently created instance, which is not
     * necessarily the visible one.
     */
    public static WebViewActivity mainActivity;

    /**
     * A double tap shows the debug menu only in test versions; otherwise it returns false and
     * leaves the tap unhandled.
     */
    private GestureDetector.OnDoubleTapListener _doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        public boolean onDoubleTap(MotionEvent e) {
            if (!mApp.isTestVersion()) {
                return false;
            }
            // The order of these labels must match the index checks in selectMenu, because the
            // picked position is passed through unchanged.
            String[] actions = new String[] {"Login", "Show Log", "Re-download Template", "Show Template",
                                             "Upload files", "Log devices", "Test Notification", "Test Offline",
                                             "Test Post"};
            showListDialog("Select action", actions, 0, new MyListInputListener() {
                @Override
                public void onSave(int selIndex) {
                    selectMenu(selIndex);
                }
            });
            return true;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    };

    /**
     * Every callback reports the event as unhandled; GestureDetector needs this listener, but only
     * the double-tap listener acts.
     */
    private GestureDetector.OnGestureListener _gestureListener = new GestureDetector.OnGestureListener() {
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    /**
     * Called from dispatchTouchEvent for each touch; every event counts as user activity for the
     * template service before it reaches the gesture detector.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mApp.getTemplateService() != null) {
                mApp.getTemplateService().setLastActivityTime(new Date());
            }
            return mGestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Posted from onCreate when closeInSeconds is positive; it closes the template with an empty
     * JSON object as the result.
     */
    private Runnable mCloseRunnable = new Runnable() {
        @Override
        public void run() {
            JSONObject result = new JSONObject();
            closeTemplate(result);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // For one configured app id the window is marked secure, which blocks screenshots and
        // display on non-secure screens.
        if (getResources().getInteger(R.integer.app_id) == 14) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        mApp = EnerfyApp.getSingleton(this);
        mStateLogService = StateLogService.getInstance(this);
        mainActivity = this;

        // Hands incoming push messages for the configured sender id to AzureNotificationsHandler.
        NotificationsManager.handleNotifications(this, this.getResources().getString(R.string.gcm_sender_id), AzureNotificationsHandler.class);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mCoreLaunchDate = new Date(116, 9, 1, 12, 0, 0);
        mUnpackDisplayed = false;
        // New apps start on DefaultTemplateName4 and others on DefaultTemplateName2; a template
        // extra read below overrides either choice.
        if (mApp.isNewApp()) {
            mTemplateName = DefaultTemplateName4;
        } else if (mTemplateName == null) {
            mTemplateName = DefaultTemplateName2;
        }

        // Templates are unpacked below the app's files directory, for example
        // <files>/Templates/CoreTemplate for the core template.
        mTemplatesDir = String.format("%s/%s", getWebCacheDir(), "Templates");

        Intent i = getIntent();
        mIsResumed = false;
        mServicesReady = false;
        mAppStarted = false;
        mTemplate = i.getParcelableExtra("template");
        if (mTemplate != null) {
            mTemplateName = mTemplate.getTemplateName();
        }

        // A malformed templateArgs string is only logged, which leaves mTemplateArgs null.
        try {
            String argsString = i.getStringExtra("templateArgs");
            if (argsString != null) {
                mTemplateArgs = new JSONObject(argsString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mTemplateCallbackId = i.getStringExtra("templateCallbackId");
        mCloseInSeconds = i.getIntExtra("closeInSeconds", 0);
        mWndScroll = i.getBooleanExtra("wndScroll", false);
        mWndBounce = i.getBooleanExtra("wndBounce", false);
        mNote = i.getParcelableExtra("note");

        boolean startServices = true;
        // An IllegalStateException from starting services or registering for push is logged, and
        // the activity goes on loading.
        try {
            mApp.startupServices(startServices);
            registerForNotifications();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        Handler mainHandler = new Handler(getMainLooper());
        // No auto-close is scheduled in iframe-notification mode. Otherwise, closeInSeconds = 5
        // posts the close after 5 * 1000L = 5000 ms; the long literal keeps the multiplication in
        // long arithmetic.
        if (!mApp.isIFrameNotification() && mCloseInSeconds >= 1) {
            mainHandler.postDelayed(mCloseRunnable, mCloseInSeconds * 1000L);
        }
        mHandler = new Handler();

        mWebService = EnerfyWebService.getSingleton(this);

        mAppView = null;

        mGestureDetector = new GestureDetector(this, _gestureListener);
        mGestureDetector.setOnDoubleTapListener(_doubleTapListener);

        mInfoReceiver = new InfoReceiver();
        // These actions drive template loading, notification display, reloads, unpack errors and
        // the offline banner; all of them arrive in InfoReceiver.onReceive.
        IntentFilter ui = new IntentFilter();
        ui.addAction("eu.brineto.enerfy.servicesbound");
        ui.addAction("eu.brineto.enerfy.template_note_show");
        ui.addAction("eu.brineto.enerfy.template_reload");
        ui.addAction("eu.brineto.enerfy.unpack_failed");
        ui.addAction("eu.brineto.enerfy.network_info");
        // From Android 13 on, the receiver is registered as not exported, so only the app's own
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mInfoReceiver, ui, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mInfoReceiver, ui);
        }

        // Returns without loading while the template service is not ready; the servicesbound
        // broadcast retries the load later.
        loadMyTemplate();
    }

    @Override
    public void onDestroy() {
        // Logs the destroy and unregisters the receiver that onCreate registered.
        super.onDestroy();

        mStateLogService.logWithAction(StateLogService.LogAction.ACTION_VIEW_DESTROY);
        this.unregisterReceiver(mInfoReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes app-wide work and logs the foreground state before speech is set up.
        mApp.resumeApp();
        mStateLogService.logWithAction(StateLogService.LogAction.ACTION_APP_ENTER_FOREGROUND);
        mIsResumed = true;

        // A fresh TextToSpeech engine is created on every resume and shut down in onPause, so
        // speechText works only between the two; pitch and rate are set once the engine reports
        // success.
        mSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    mSpeech.setPitch(1.0f);
                    mSpeech.setSpeechRate(1.0f);
                }
            }
        });

        mSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                // Reports completion to the page using the id stored by the latest speechText
                // call.
                CallbackContext context = new CallbackContext(mSpeechCallbackId, appView);
                context.success();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses app-wide work and logs the background state; the speech engine created in
        // onResume is released here.
        mApp.pauseApp();
        mStateLogService.logWithAction(StateLogService.LogAction.ACTION_APP_ENTER_BACKGROUND);
        mIsResumed = false;
        mSpeech.shutdown();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // When a tapped notification brings the activity back, a receipt for its push id is posted
        // with user action 4.
        String pushId = intent.getStringExtra("pushId");
        if (intent.getBooleanExtra("fromNotification", false)) {
            EnerfyWebService.getSingleton(this);
            try {
                postPushAction(this, pushId, 4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the receipt body from the push id and user action plus empty infoType and addInfo,
     * then posts it as JSON; both success and error are ignored.
     */
    private void postPushAction(Context context, String pushId, int userAction) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("pushId", pushId);
        data.put("userAction", userAction);
        data.put("infoType", "");
        data.put("addInfo", "");

        EnerfyWebService ws = EnerfyWebService.getSingleton(context);
        ws.postJsonFeed("v2/pushregister/receipt",true, true, "application/json", data.toString(), new EnerfyWebService.JsonRequestListener() {
            @Override
            public void onSuccess(Object answer, String responseForUser) throws JSONException {

            }

            @Override
            public void onError(int errorCode, String errorMessage) throws JSONException {

            }
        });
    }

    /**
     * Driven by the network_info broadcast: a connected network removes the banner, otherwise the
     * banner is shown.
     */
    private void showNetworkConnected(boolean connected) {
        if (connected) {
            removeOfflineView();
        } else {
            showOfflineView();
        }
    }

    /**
     * Builds a bottom-aligned banner as wide as the display and 70 percent opaque.
     * FLAG_NOT_TOUCH_MODAL and the cleared dim flag keep the web view behind it visible and
     * usable, and a tap outside does not cancel it. A second call while the banner exists does
     * nothing.
     */
    private void showOfflineView() {
        if (mOfflineDialog != null) {
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        mOfflineDialog = new Dialog(this, R.style.MyLightDialog);

        mOfflineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout wrapper = new LinearLayout(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_offline, wrapper, true);
        wrapper.setAlpha(0.7f);
        mOfflineDialog.setContentView(wrapper);
        mOfflineDialog.setCanceledOnTouchOutside(false);
        Window window = mOfflineDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);

        // A failure to show the banner is only logged, and mOfflineDialog stays set.
        try {
            mOfflineDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the banner and clears the field, so the next offline event builds a new one.
     */
    private void removeOfflineView() {
        if (mOfflineDialog == null) {
            return;
        }
        mOfflineDialog.cancel();
        mOfflineDialog = null;
    }

    /**
     * Splits a hyphenated tag into language, country and variant. "en-US" gives Locale("en",
     * "US"), "en-US-POSIX" uses all three parts, "de" gives Locale("de"), and any parts after the
     * third are ignored.
     */
    private Locale getLocale(String strLoc) {
        Locale locale = null;

        String[] parts = strLoc.split("-");
        if (parts.length > 2) {
            locale = new Locale(parts[0], parts[1], parts[2]);
        } else if (parts.length > 1) {
            locale = new Locale(parts[0], parts[1]);
        } else {
            locale = new Locale(strLoc);
        }

        return locale;
    }

    /**
     * Sets the language from the tag, or US English when none is given, then speaks at volume 0.6
     * and replaces anything still queued; the utterance id must be set for the completion listener
     * to fire.
     */
    @Override
    public void speechText(String callbackId, String text, String language) {
        if (language != null) {
            Locale locale = getLocale(language);
            mSpeech.setLanguage(locale);
        } else {
            mSpeech.setLanguage(Locale.US);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "0.6");
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MyNotSoUniqueId");
        mSpeechCallbackId = callbackId;
        mSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Lets the plugin switch this activity to another template in place.
     */
    @Override
    public void loadMainTemplate(String name) {
        mTemplateName = name;
        loadMyTemplate();
    }

    public boolean getServicesReady() {
        return mServicesReady;
    }

    /**
     * Loads the newest version of mTemplateName into the web view. It stops silently when the
     * template service or the template is missing, and skips loading when a file-system path does
     * not exist. mCurrentTemplateName is updated before that file check. After a load, the Cordova
     * view is started and resumed so plugins see a running page.
     */
    private void loadMyTemplate() {
        if (mApp.getTemplateService() == null) {
            return;
        }

        AppTemplate template = getTemplateForName(mTemplateName);
        if (template == null) {
            return;
        }

        String templateFile = getTemplateFile(template);
        mCurrentTemplateName = mTemplateName;
        if (templateFile.startsWith("file:///android_asset")) {
            Log.i(TAG, "loadUrl: " + templateFile);
            loadUrl(templateFile);
        } else {
            File file = new File(templateFile);
            if (file.exists()) {
                String fileTemp = String.format("file://%s", templateFile);
                Log.i(TAG, "loadUrl: " + fileTemp);
                loadUrl(fileTemp);
            }
        }

        {
            // Reset Branch's private init flag so the session callback is reported again
            Branch branch = Branch.getInstance();
            // A missing field or denied access is only logged, so template loading is not
            // affected.
            if (branch != null) {
                try {
                    final Field isInitReportedThroughCallBack =
                            branch.getClass().getDeclaredField("isInitReportedThroughCallBack");
                    isInitReportedThroughCallBack.setAccessible(true);
                    isInitReportedThroughCallBack.set(branch, false);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        // appView stays null when nothing was loaded, and handleServicesBound relies on that to
        // detect a failed load.
        if (appView != null) {
            appView.handleStart();
            appView.handleResume(false);
            mAppView = appView.getView();
        }
    }

    /**
     * Shown by handleServicesBound when a load attempt still left no web view.
     */
    private void showNoTemplate() {
        AlertDialog.Builder alert = new AlertDialog.Builder(cordovaInterface.getActivity());
        alert.setMessage("Not enough disk space to extract templates. Please free some and restart app.");
        alert.show();
    }

    /**
     * Always consumes the event after normal dispatch; the same event also goes to mTouchListener,
     * which records activity time and detects gestures.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {

        super.dispatchTouchEvent(ev);

        if (mAppView != null) {
            mTouchListener.onTouch(mAppView, ev);
        }

        return true;
    }

    /**
     * Logs every file path below dir, descending into subdirectories depth first.
     */
    private void printDir(File dir) {
        String[] files = dir.list();
        for (String fileName : files) {
            String filePath = String.format("%s/%s", dir.getAbsolutePath(), fileName);
            File file = new File(filePath);
            if (file.isDirectory()) {
                printDir(file);
            } else {
                Log.e(TAG, filePath);
            }
        }
    }

    /**
     * Receives the position of the item picked in showListDialog.
     */
    protected  interface MyListInputListener {
    	void onSave(int selIndex);
    }

    /**
     * Builds a list dialog with the AppCompat dialog theme; picking an item dismisses the dialog
     * and passes the item's position to the listener.
     */
    protected void showListDialog(String title, String[] items, int defIndex, final MyListInputListener inputListener) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog));
        builderSingle.setTitle(title);

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                inputListener.onSave(which);
            }
        });
        builderSingle.create().show();
    }

    /**
     * Reads an asset file as UTF-8 in chunks of 1024 characters and returns its text. If the asset
     * cannot be opened or read, whatever was read so far is returned.
     */
    private String loadFileContent(String filePath) {
        StringBuilder sb = new StringBuilder();
        InputStream stream = null;
        try {
            stream = getAssets().open(filePath);
            char[] buf = new char[1024];
            int count;
            Reader r = new InputStreamReader(stream, "UTF-8") ;
            try {
                while ((count = r.read(buf, 0, 1024)) >= 0) {
                    sb.append(buf, 0, count);
                }
            } finally {
                r.close();
            }
        } catch (IOException t) {
        } finally {
            if (stream != null)
                try { stream.close(); } catch (IOException e) { }
        }
        return sb.toString();
    }

    protected void loadTemplate(String templateName) {
        String urlPath = String.format("%s/%s.zip", "https://templates.example/AppViews", templateName);
    }

    /**
     * Builds the feedLoaded event object that carries the feed name and its data.
     */
    private JSONObject getFeedLoadedDic(String feedName, JSONObject data) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", "feedLoaded");
        obj.put("feedName", feedName);
        obj.put("feedData", data);
        return obj;
    }

    /**
     * Builds the resourceLoaded event that maps an external URL to its local copy.
     */
    private JSONObject getResourceLoadedDic(String url, String internalUrl) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", "resourceLoaded");
        obj.put("externalURL", url);
        obj.put("internalURL", internalUrl);
        return obj;
    }

    /**
     * Maps a URL to a location under the files directory by keeping its directory part. For
     * "img/a.png" the directory <files>/img is created with mkdir, which creates only the last
     * level, and the result joins that directory with the text from the last slash on.
     */
    private String createResourcePath(String url) {
        String basePath = getWebCacheDir();
        String path = null;
        String fileName = null;
        int index = url.lastIndexOf("/");

        if (index != -1) {
            path = url.substring(0, index);
            fileName = url.substring(index);
        }
        if (path != null) {
            basePath = String.format("%s/%s", basePath, path);
        }

        String fullPath = String.format("%s/%s", basePath, fileName);
        File dir = new File(basePath);
        dir.mkdir();
        return fullPath;
    }

    /**
     * Returns the app's private files directory, creating it first if it does not exist.
     */
    protected String getWebCacheDir() {
        File file = this.getFilesDir();
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    /**
     * Null until a template has been loaded; after that it is <files>/Templates/<current template
     * name>.
     */
    public String getCurrentWebDir() {
        if (mCurrentTemplateName == null) {
            return null;
        }
        String webDirName = String.format("%s", mCurrentTemplateName);
        return String.format("%s/%s", mTemplatesDir, webDirName);
    }

    /**
     * Copies every launch argument into args, where put overwrites keys args already holds;
     * nothing is added when no arguments were passed.
     */
    @Override
    public void addTemplateArguments(JSONObject args) {
        if (mTemplateArgs == null) {
            return;
        }

        Iterator<?> keys = mTemplateArgs.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                args.put(key, mTemplateArgs.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the token and user through the app singleton; the debug login calls it.
     */
    private void saveLoginToken(String token, JSONObject user) throws JSONException {
        mApp.login(token, user);
    }

    /**
     * Resolves the name through the template service and does nothing when no template matches.
     */
    @Override
    public void pushTemplate(String name, EnerfyNotification note, JSONObject args, boolean shouldReplaceCurrent, int wndTransition,
                             double wndWidth, double wndHeight, int closeInSeconds,
                             boolean wndScroll, boolean wndBounce, String callbackId) {
        AppTemplate template = mApp.getTemplateService().findTemplate(name);
        if (template == null) {
            return;
        }

        Log.e(TAG, String.format("!!pushTemplate: %s", name));

        pushTemplate(template, note, args, shouldReplaceCurrent, wndTransition, wndWidth, wndHeight,
                        closeInSeconds, wndScroll, wndBounce, callbackId);
    }

    /**
     * Starts a new instance of this activity for the template, and onCreate reads the extras
     * written here back. args must not be null because it is serialised. When shouldReplaceCurrent
     * is true, the child started earlier with WEB_VIEW_ACTIVITY is finished first.
     */
    public void pushTemplate(AppTemplate template, EnerfyNotification note, JSONObject args, boolean shouldReplaceCurrent, int wndTransition,
                             double wndWidth, double wndHeight, int closeInSeconds,
                             boolean wndScroll, boolean wndBounce, String callbackId) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("template", template);
        intent.putExtra("templateArgs", args.toString());
        intent.putExtra("templateCallbackId", callbackId);
        intent.putExtra("webWndWidth", wndWidth);
        intent.putExtra("webWndHeight", wndHeight);
        intent.putExtra("closeInSeconds", closeInSeconds);
        intent.putExtra("wndScroll", wndScroll);
        intent.putExtra("wndBounce", wndBounce);
        intent.putExtra("note", note);

        if (shouldReplaceCurrent) {
            finishActivity(WEB_VIEW_ACTIVITY);
            startActivityForResult(intent, WEB_VIEW_ACTIVITY);
        } else {
            startActivityForResult(intent, WEB_VIEW_ACTIVITY);
        }
    }

    @Override
    public void closeTemplate(JSONObject results) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() { }
        });

        Intent resultData = new Intent();
        resultData.putExtra("callbackId", mTemplateCallbackId);
        resultData.putExtra("result", results.toString());
        resultData.putExtra("note", mNote);
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Debug login with fixed credentials. The token is saved inside the listener, and both dialogs
     * are posted to the main looper before they are shown.
     */
    private void loginButtonClick() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        mWebService.login("@cfn", "test12", new EnerfyWebService.LoginListener() {
            @Override
            public void onSuccess(final String token, final JSONObject user) throws JSONException {
                saveLoginToken(token, user);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A user object without firstName shows no dialog.
                            String firstName = user.getString("firstName");
                            showOkDialog(firstName, "Success");
                        } catch (JSONException e) {

                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, final String errorMessage) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOkDialog(errorMessage, "Error");
                    }
                });
            }
        });
    }

    private void logButtonClick() {
        Intent intent = new Intent(this, LogActivity.class);
        startActivity(intent);
    }

    private void showTemplateClick() {
        Intent intent = new Intent(this, TemplateActivity.class);
        startActivityForResult(intent, TEMPLATE_SHOW);
    }

    private void redownloadTemplateClick() {
        Intent intent = new Intent(this, TemplateActivity.class);
        startActivityForResult(intent, TEMPLATE_REDOWNLOAD);

        if (mApp.getTemplateService() != null) {
            mApp.getTemplateService().setLastActivityTime(new Date());
        }
    }

    /**
     * Uploads each file in <files>/logs/ separately, and the upload results are not reported.
     */
    private void uploadLogFiles() {
        String logsDir = String.format("%s/%s/", this.getFilesDir().getAbsolutePath(), "logs");
        File dir = new File(logsDir);
        String[] files = dir.list();

        for (String fileName : files) {
            try {
                String filePath = String.format("%s/%s", logsDir, fileName);
                mWebService.uploadFile(filePath, 100, "Log", new EnerfyWebService.FileUploadListener() {
                    @Override
                    public void onSuccess() throws JSONException {

                    }

                    @Override
                    public void onProgress(float progress) throws JSONException {

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) throws JSONException {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void logDevices() {
        mApp = EnerfyApp.getSingleton(this);
        // Turns on device logging in the app singleton.
        mApp.setLogDevices(true);
    }

    private void testCacheClick() {
    }

    private void testOfflineClick() {
        showOfflineView();
    }

    /**
     * Debug post of a form with a fixed image field to v2/image/tempprofile; the outcome is shown
     * in a dialog posted to the main thread.
     */
    private void testPost() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        String urlPath = "image/tempprofile";
        String finalUrl = String.format("v2/%s", urlPath);
        JSONObject data = new JSONObject();
        try {
            data.put("image", "ABCD");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mWebService.postForm(finalUrl, true, true, data, new EnerfyWebService.JsonRequestListener() {
            @Override
            public void onSuccess(final Object results, String responseForUser) throws JSONException {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOkDialog("Success", "Success");
                    }
                });
            }

            @Override
            public void onError (final int errorCode, final String errorMessage) throws JSONException {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showOkDialog(errorMessage, "Error");
                    }
                });
            }
        });
    }

    private void testNotificationClick() {
    }

    /**
     * Maps menu positions to actions in the same order as the labels in onDoubleTap; an index
     * outside 0 to 8 does nothing.
     */
    private void selectMenu(int selIndex) {
        if (selIndex == 0) {
            loginButtonClick();
        } else if (selIndex == 1) {
            logButtonClick();
        } else if (selIndex == 2) {
            redownloadTemplateClick();
        } else if (selIndex == 3) {
            showTemplateClick();
        } else if (selIndex == 4) {
            uploadLogFiles();
        } else if (selIndex == 5) {
            logDevices();
        } else if (selIndex == 6) {
            testNotificationClick();
        } else if (selIndex == 7) {
            testOfflineClick();
        } else if (selIndex == 8) {
            testPost();
        }
    }

    /**
     * Pushes with default window settings, scrolling and bounce on, and no callback id;
     * useDefaultTemplate is passed on as shouldReplaceCurrent.
     */
    private void pushTemplate(AppTemplate template, boolean useDefaultTemplate) {
        pushTemplate(template, null, new JSONObject(), useDefaultTemplate, 0, 0, 0, 0, true, true, null);
    }

    /**
     * Marks the template as back on the server and saves the template list, when the service
     * exists.
     */
    private void redownloadTemplate(AppTemplate template) {
        template.setTemplateStatus(AppTemplate.TemplateStatus.OnServer);
        if (mApp.getTemplateService() != null) {
            mApp.getTemplateService().saveTemplates();
        }
    }

    /**
     * Picks the highest version among templates with this name: for versions 1, 3 and 2 it returns
     * version 3, and with equal versions the first in the list wins because the comparison is
     * strict. Returns null when the service is missing or no name matches.
     */
    private AppTemplate getTemplateForName(String name) {
        TemplateService service = mApp.getTemplateService();
        if (service == null) {
            return null;
        }

        int maxVersion = -1;
        AppTemplate resTemplate = null;
        List<AppTemplate> templList = service.getTemplates();
        for (AppTemplate appTemplate : templList) {
            if (appTemplate.getTemplateName().equals(name) && maxVersion < appTemplate.getTemplateVersion()) {
                maxVersion = appTemplate.getTemplateVersion();
                resTemplate = appTemplate;
            }
        }

        return resTemplate;
    }

    /**
     * Unzipped templates, and every template of an app that is not new, are read from
     * <files>/Templates/<name>; a new app's template that is not yet unzipped is read from the
     * bundled asset folder www<app id>. Inside the chosen folder, <name>.html is used when that
     * file exists, otherwise index.html.
     */
    private String getTemplateFile(AppTemplate template) {
        int appId = getResources().getInteger(R.integer.app_id);
        boolean isNewApp = mApp.isNewApp();
        if (mApp.getTemplateService() == null) {
            return null;
        }
        String webDirName;
        String templDir;
        webDirName = String.format("%s", template.getTemplateName());
        if (!isNewApp || template.getTemplateStatus() == AppTemplate.TemplateStatus.Unzipped) {
            templDir = String.format("%s/%s", mTemplatesDir, webDirName);
        } else {
            templDir = String.format("file:///android_asset/www%d", appId);
        }
        String filePath = String.format("%s/%s", templDir, template.getTemplateName().concat(".html"));
        File indexFile = new File(filePath);
        if (!indexFile.exists()) {
            filePath = String.format("%s/%s", templDir, "index.html");
        }

        return filePath;
    }

    /**
     * Shows a plain dialog whose OK button only dismisses it.
     */
    protected void showOkDialog(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the notification's template as a new child activity with the notification's own
     * arguments and window settings, keeping the current one.
     */
    private void showNotification(EnerfyNotification note) {
        pushTemplate(note.getTemplateToOpen(), note, note.getArguments(), false, note.getWndTransition(), note.getWndWidth(),
                        note.getWndHeight(), note.getCloseInSeconds(),
                        true, true, null);
    }

    /**
     * Shows only the first pending notification. The rest follow one at a time because noteClosed
     * calls this again after removing the closed one. In iframe mode the plugin delivers the
     * notification inside the page instead of opening a new activity.
     */
    private void pullNotificationReceived() {
        if (mApp.getNoteService() == null) {
            return;
        }

        List<EnerfyNotification> noteList = mApp.getNoteService().getPendingNotes();
        if (noteList.size() == 0) {
            return;
        }

        if (mApp.isIFrameNotification() == true) {
            Enerfy service = (Enerfy) this.appView.getPluginManager().getPlugin("Enerfy");
            service.deliverFirstNotification();
        } else {
            EnerfyNotification note = noteList.get(0);
            showNotification(note);
        }
    }

    /**
     * Removes the head of the pending list. Navigation width and height are percentages turned
     * into fractions, so 80 becomes 0.8, and navigateIsRoot decides whether the previous child is
     * replaced.
     */
    private void noteClosed(EnerfyNotification note) {
        if (mApp.getNoteService() != null) {
            mApp.getNoteService().deleteFirstNotification();
        }
        if (note.getNavigateToOnClick() != null) {
            double width = note.getNavigateWndWidth() / 100.0;
            double height = note.getNavigateWndHeight() / 100.0;
            JSONObject args = new JSONObject();
            pushTemplate(note.getNavigateToOnClick(), null, args, note.getNavigateIsRoot(), 0, width, height, 0, true, true, null);
        }
        pullNotificationReceived();
    }

    /**
     * Reloads the current template when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        loadMyTemplate();
    }

    /**
     * Forwards every result to the Enerfy plugin first, then handles the request codes this
     * activity started itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        Enerfy plugin = (Enerfy)this.appView.getPluginManager().getPlugin("Enerfy");
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, intent);
        }

        switch (requestCode) {
            case TEMPLATE_SHOW:
                if (resultCode == Activity.RESULT_OK) {
                    // The template picked in TemplateActivity replaces the one shown here.
                    mTemplateName = intent.getStringExtra("templateName");
                    loadMyTemplate();
                }
                break;
            case TEMPLATE_REDOWNLOAD:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked template is looked up and marked for downloading again.
                    String templateName = intent.getStringExtra("templateName");
                    AppTemplate template = mApp.getTemplateService().findTemplate(templateName);
                    redownloadTemplate(template);
                }
                break;
            case WEB_VIEW_ACTIVITY:
                // For a closed child template, its notification, if any, is retired and the next
                // one shown; then the child's JSON result goes to the plugin callback the child
                // names. A result string that is not JSON is logged and not delivered.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        EnerfyNotification note = intent.getParcelableExtra("note");
                        if (note != null) {
                            noteClosed(note);
                        }

                        String callbackId = intent.getStringExtra("callbackId");
                        JSONObject callbackResult = new JSONObject(intent.getStringExtra("result"));
                        plugin.deliverResult(callbackId, callbackResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when Play services are available. A problem the user can fix shows
     * Google's error dialog, and any other problem finishes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(resultCode)) {
                googleAPI.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    public void registerForNotifications() {
        // Start IntentService to register this application with GCM.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Receives the broadcasts registered in onCreate and turns them into template loads,
     * notification display, the offline banner and error dialogs.
     */
    private class InfoReceiver extends BroadcastReceiver {
        public InfoReceiver() {
        }

        /**
         * Acts only while no web view exists: it loads the template now that services are bound,
         * and shows the disk-space dialog when the load still produced none.
         */
        private void handleServicesBound(Intent intent) throws JSONException {
            if (appView == null) {
                Log.i(TAG, "loadMyTemplate from onTemplateBound");
                if (mApp.getTemplateService() == null) {
                    return;
                }

                loadMyTemplate();

                if (appView == null) {
                    showNoTemplate();
                }
            }
        }

        private void handleNetworkInfo(Intent intent) {
            boolean connected = intent.getBooleanExtra("connected", false);
            showNetworkConnected(connected);
        }

        private void handleTemplateNoteShow(Intent intent) {
            // abortBroadcast stops an ordered broadcast from reaching later receivers; then the
            // first pending notification is shown.
            abortBroadcast();
            pullNotificationReceived();
        }

        /**
         * Appends the error text from the broadcast to the disk-space message and shows the result
         * once per activity.
         */
        private void showUnpackFailed(String message) {
            if (mUnpackDisplayed) {
                return;
            }
            mUnpackDisplayed = true;
            String res = "Sorry, you have not enough disk space to perform installation. Please free up some disk memory and restart app.\n";
            res += message;
            showOkDialog(res, "Information");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Actions are compared one by one, and an action not listed here is ignored.
                if (intent.getAction().equals("eu.brineto.enerfy.servicesbound")) {
                    handleServicesBound(intent);
                } else if (intent.getAction().equals("eu.brineto.enerfy.template_note_show")) {
                    handleTemplateNoteShow(intent);
                } else if (intent.getAction().equals("eu.brineto.enerfy.template_reload")) {
                    String templateName = intent.getStringExtra("templateName");
                    // Reloads only when the broadcast names the template currently shown; an
                    // update to another template is ignored.
                    if (templateName.equals(mCurrentTemplateName)) {
                        loadMyTemplate();
                    }
                } else if (intent.getAction().equals("eu.brineto.enerfy.network_info")) {
                    handleNetworkInfo(intent);
                } else if (intent.getAction().equals("eu.brineto.enerfy.unpack_failed")) {
                    String message = intent.getStringExtra("error");
                    showUnpackFailed(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
