package org.brineto.enerfy.enerfy;

import org.json.JSONObject;
import org.brineto.enerfy.EnerfyNotification;

/**
 * Delegate interface for the communication with the Enerfy UI.
 */
public interface EnerfyDelegate {
    /**
     * Tells the UI to add template arguments.
     * @param enerfyDataHashMap The JSONObject holding the template arguments.
     */
    void addTemplateArguments(JSONObject enerfyDataHashMap);

    /**
     * Tells the UI to push a template.
     *
     * @param name Name of the eco or entertainment message
     * @param release True if the Entertainment message should be released from the reservoir afterwards
     * @param duration Duration of the message
     * @param xHint Coordinate x of the message on the UI
     * @param yHint Coordinate y of the message on the UI
     * @param layer Layer of the message on the UI
     * @param replace True if the current message should be replaced is name equals.
     */
    void pushTemplate(String name, EnerfyNotification enerfyNotification, JSONObject enerfyDataHashMap, boolean release,
                      int duration, double xHint, double yHint, int layer, boolean replace,
                      boolean isAllowedInReservoir, String soundName);

    /**
     * Closes the template described by the given data.
     * @param enerfyDataArray Data of the message to be closed
     */
    void closeTemplate(JSONObject enerfyDataArray);

    /**
     * Loads the main template of the UI.
     * @param name Name of the main template.
     */
    void loadMainTemplate(String name);


    void speechText(String script, String soundname, String soundPath);
}
