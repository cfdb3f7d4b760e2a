package org.brineto.enerfy.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implemented by model types that round-trip through org.json. Either method may throw
 * JSONException when a key is missing or has the wrong type.
 */
public interface JSONSerializable {
    /**
     * Reads the data into the template from a json object.
     * @param jsonObject The json object to read information from.
     */
    void readFromJson(JSONObject jsonObject) throws JSONException;

    /**
     * Writes the template to a json object.
     * @return The json object to be converted into a json string.
     */
    JSONObject writeToJson() throws JSONException;
}
