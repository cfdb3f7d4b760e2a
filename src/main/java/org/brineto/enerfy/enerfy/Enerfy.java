/*
 * Acts as a Cordova plugin that gives the page templates, notes and speech through the hosting
 * activity, which must implement EnerfyDelegate. Some actions answer at once. Others answer later
 * and leave their JavaScript callback open with a NO_RESULT keep-callback result. pushTemplate
 * parks its callback in mResultContexts until deliverResult answers it with the template's result.
 * registerNotification keeps one callback to which deliverFirstNotification sends the first
 * pending note. speechText hands its callback id to the delegate.
 */
package org.brineto.enerfy.enerfy;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.EnerfyNotification;

/**
 * The page's side of the templates, notes and speech: reaches the activity's EnerfyDelegate.
 */
public class Enerfy extends CordovaPlugin {

    public static final String TAG = "Enerfy";

    private EnerfyApp mApp;
    private EnerfyDelegate mDelegate;
    /**
     * Set by the last registerNotification, so a new registration replaces the earlier callback.
     */
    private CallbackContext mNotificationContext;
    /**
     * Open pushTemplate callbacks keyed by Cordova callback id; deliverResult removes each one
     * when it answers it.
     */
    private final Map<String, CallbackContext> mResultContexts = new HashMap<String, CallbackContext>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.mApp = EnerfyApp.getSingleton(cordova.getActivity());
        // A hosting activity that is not an EnerfyDelegate makes this cast throw
        // ClassCastException.
        this.mDelegate = ((EnerfyDelegate) cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        Log.d(TAG, action);
        if (action.equals("pushTemplate")) {
            this.pushTemplate(args, callbackContext);
        } else if (action.equals("closeTemplate")) {
            this.closeTemplate(args, callbackContext);
        } else if (action.equals("loadMainTemplate")) {
            this.loadMainTemplate(args, callbackContext);
        } else if (action.equals("addTemplateArguments")) {
            JSONObject templateArgs = new JSONObject();
            mDelegate.addTemplateArguments(templateArgs);
            callbackContext.success(templateArgs);
        } else if (action.equals("speechText")) {
            // The second argument is optional; the isNull check passes null, because getString on
            // a JSON null would give the text "null".
            mDelegate.speechText(callbackContext.getCallbackId(), args.getString(0), args.isNull(1) ? null : args.getString(1));
            keepCallback(callbackContext);
        } else if (action.equals("registerNotification")) {
            // The context is stored before deliverFirstNotification runs, because that method
            // returns at once while mNotificationContext is null.
            mNotificationContext = callbackContext;
            mApp.setIFrameNotification(true);
            keepCallback(callbackContext);
            deliverFirstNotification();
        } else if (action.equals("acknowledgeNotification")) {
            if (mApp.getNoteService() != null) {
                // This removes the note that deliverFirstNotification sent, which is always the
                // first pending one; success is sent even when no note service is bound.
                mApp.getNoteService().deleteFirstNotification();
            }
            callbackContext.success();
        } else {
            // Returning false tells Cordova the action is unknown.
            return false;
        }
        return true;
    }

    // args: name, template arguments, window options
    private void pushTemplate(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String name = args.getString(0);
        // optJSONObject gives null for a missing or non-object argument, so templates arguments
        // and options fall back to empty objects.
        final JSONObject templateArgs = args.optJSONObject(1) != null ? args.getJSONObject(1) : new JSONObject();
        final JSONObject options = args.optJSONObject(2) != null ? args.getJSONObject(2) : new JSONObject();
        // The check runs before the callback is stored, so an unknown template leaves no entry in
        // mResultContexts.
        if (mApp.getTemplateService() == null || mApp.getTemplateService().findTemplate(name) == null) {
            callbackContext.error("Unknown template " + name);
            return;
        }
        // The callback is stored before the push is scheduled, so deliverResult can find it
        // however early the result comes.
        mResultContexts.put(callbackContext.getCallbackId(), callbackContext);
        keepCallback(callbackContext);
        // execute does not run on the UI thread, so the delegate's push runs through
        // runOnUiThread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Option defaults: no replace, transition 0, width and height 1.0, no auto-close,
                // no scroll or bounce; the callback id lets the delegate route the result back
                // through deliverResult.
                mDelegate.pushTemplate(name, null, templateArgs, options.optBoolean("replace", false),
                        options.optInt("wndTransition", 0), options.optDouble("wndWidth", 1.0),
                        options.optDouble("wndHeight", 1.0), options.optInt("closeInSeconds", 0),
                        options.optBoolean("wndScroll", false), options.optBoolean("wndBounce", false),
                        callbackContext.getCallbackId());
            }
        });
    }

    private void closeTemplate(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject results = args.optJSONObject(0) != null ? args.getJSONObject(0) : new JSONObject();
        // Success goes out before the delegate closes the template, so the page gets its answer
        // first.
        callbackContext.success();
        mDelegate.closeTemplate(results);
    }

    private void loadMainTemplate(JSONArray args, CallbackContext callbackContext) throws JSONException {
        final String name = args.getString(0);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDelegate.loadMainTemplate(name);
            }
        });
        // Success is sent as soon as the load is scheduled and does not wait for it.
        callbackContext.success();
    }

    private void keepCallback(CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    // hands the first pending note to the page's registered callback
    public void deliverFirstNotification() {
        // Nothing is sent until the page has registered and the note service is bound.
        if (mNotificationContext == null || mApp.getNoteService() == null) {
            return;
        }
        List<EnerfyNotification> notes = mApp.getNoteService().getPendingNotes();
        if (notes.size() == 0) {
            return;
        }
        EnerfyNotification note = notes.get(0);
        try {
            JSONObject noteInfo = new JSONObject();
            noteInfo.put("noteType", note.getNoteType());
            noteInfo.put("appId", note.getAppId());
            noteInfo.put("appSpecificId", note.getAppSpecificId());
            noteInfo.put("head", note.getHead());
            noteInfo.put("body", note.getBody());
            noteInfo.put("arguments", note.getArguments());
            noteInfo.put("templateToOpen", note.getTemplateToOpen());
            PluginResult result = new PluginResult(PluginResult.Status.OK, noteInfo);
            // Keeping the callback lets later notes go to the same registration.
            result.setKeepCallback(true);
            mNotificationContext.sendPluginResult(result);
        } catch (JSONException e) {
            // A note that fails to serialize is printed and not sent.
            e.printStackTrace();
        }
    }

    // the result of a pushed template, for the callback of its pushTemplate
    public void deliverResult(String callbackId, JSONObject result) {
        if (callbackId == null) {
            return;
        }
        // remove makes each callback answer at most once; an unknown or already answered id is
        // ignored.
        CallbackContext callbackContext = mResultContexts.remove(callbackId);
        if (callbackContext != null) {
            callbackContext.success(result);
        }
    }
}
