package org.brineto.enerfy.enerfy;

import org.json.JSONObject;
import org.brineto.enerfy.EnerfyNotification;

/**
 * Delegate interface for the communication with the Enerfy UI.
 */
public interface EnerfyDelegate {
    /**
     * Tells the UI to add template arguments.
     * @param args The JSONObject the template arguments are added to.
     */
    void addTemplateArguments(JSONObject args);

    /**
     * Tells the UI to push a template.
     *
     * @param name Name of the template
     * @param note The notification shown in the template, or null
     * @param args Arguments of the template
     * @param shouldReplaceCurrent True if the current pushed template should be replaced
     * @param wndTransition Transition of the window
     * @param wndWidth Width of the window, as a part of the screen
     * @param wndHeight Height of the window, as a part of the screen
     * @param closeInSeconds Seconds after which the window closes, 0 for never
     * @param wndScroll True if the window scrolls
     * @param wndBounce True if the window bounces
     * @param callbackId Callback that receives the result of the template, or null
     */
    void pushTemplate(String name, EnerfyNotification note, JSONObject args, boolean shouldReplaceCurrent,
                      int wndTransition, double wndWidth, double wndHeight, int closeInSeconds, boolean wndScroll,
                      boolean wndBounce, String callbackId);

    /**
     * Closes the current template.
     * @param results Result of the template, for its caller
     */
    void closeTemplate(JSONObject results);

    /**
     * Loads the main template of the UI.
     * @param name Name of the main template.
     */
    void loadMainTemplate(String name);


    /**
     * Hands text and its language to the UI to be spoken. As in pushTemplate, callbackId names the
     * callback that receives the result.
     */
    void speechText(String callbackId, String text, String language);
}
