/*
 * Defines a named group of PidBody entries with an id, a bitmap value and a priority. OBDExecution
 * keeps a list of these groups. readFromJson fills the scalar fields and rebuilds the pid list
 * from the "pids" array, parsing each element through PidBody.readFromJson. The four-argument
 * constructor starts with an empty pid list. The no-arg constructor leaves it null until
 * readFromJson runs, so getPids and toString need a read first.
 */
package org.brineto.enerfy.obd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

public class PidHead implements JSONSerializable {
    //region Fields

    private int mHeadId;
    private String mName;
    private int mBitmap;
    private int mPriority;
    /**
     * getPids hands out this live list; execForMini adds bodies to it directly.
     */
    private List<PidBody> mPids;

    //endregion

    //region Constructors

    public PidHead (int headId, String name, int bitmap, int priority) {
        this.mHeadId = headId;
        this.mName = name;
        this.mBitmap = bitmap;
        this.mPriority = priority;
        this.mPids = new ArrayList<PidBody>();
    }

    /**
     * All fields stay at zero or null; this form is only useful when readFromJson follows.
     */
    public PidHead () {

    }

    //endregion

    //region Properties

    public int getHeadId () {
        return this.mHeadId;
    }

    public String getName () {
        return this.mName;
    }

    public int getBitmap () {
        return this.mBitmap;
    }

    public int getPriority () {
        return this.mPriority;
    }

    public List<PidBody> getPids () {
        return mPids;
    }

    //endregion

    //region Overrides

    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(String.format("headId: %d, name: %s, bitmap: %d, priority: %d\n", this.mHeadId, this.mName, this.mBitmap, this.mPriority));
        // The " > > " prefix nests each body under the head's own " > " line in
        // OBDExecution.toString.
        for (PidBody pid: this.mPids) {
            result.append(String.format(" > > %s", pid.toString()));
        }
        result.append("\n");

        return result.toString();
    }

    //endregion

    //region JSONSerializable implementation

    public void readFromJson (JSONObject jsonData) throws JSONException {
        this.mHeadId = jsonData.getInt("headId");
        this.mName = jsonData.getString("name");
        this.mBitmap = jsonData.getInt("bitmap");
        this.mPriority = jsonData.getInt("priority");

        // A fresh list is used on every read, so reading twice replaces the bodies instead of
        // appending to them.
        this.mPids = new ArrayList<PidBody>();
        JSONArray pidsNode = jsonData.getJSONArray("pids");

        for (int i = 0; i < pidsNode.length(); i++) {
            JSONObject pidNode = pidsNode.getJSONObject(i);
            PidBody pidBody = new PidBody();
            pidBody.readFromJson(pidNode);
            this.mPids.add(pidBody);
        }
    }

    @Override
    public JSONObject writeToJson () throws JSONException {
        JSONObject result = new JSONObject();

        return result;
    }

    //endregion
}
