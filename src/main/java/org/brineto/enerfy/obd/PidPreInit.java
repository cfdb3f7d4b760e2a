/*
 * Represents a pre-init request as an OBDPid with a name and a description. Unlike PidBody, its
 * readFromJson reads its own tryCount and delay. OBDExecution keeps a list of these, read from the
 * "pidPreInits" array or created in execForMini.
 */
package org.brineto.enerfy.obd;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

/**
 * класс для удобной работы с информацией о обменах по протоколу с датчиками
 */
public class PidPreInit extends OBDPid implements JSONSerializable {
    //region Fields

    private String mName;
    private String mDescription;

    //endregion

    //region Properties

    public String getName () {
        return this.mName;
    }

    public String getDescription () {
        return mDescription;
    }

    //endregion

    //region Constructor

    public PidPreInit (byte mode, byte pid, String formula, int tryCount) {
        super(mode, pid, formula, tryCount);
    }

    public PidPreInit () {
        super();
    }

    //endregion

    //region Overrides

    public String toString() {
        StringBuilder result = new StringBuilder();

        // Passes the bytes uncast; %02X prints a byte argument as its unsigned value, so mode
        // 0x09, pid 0x02 gives "09 02".
        String pid = String.format("%02X %02X", this.mMode, this.mPid);
        result.append(String.format("name: %s, description: %s, pid: %s, tryCount: %d, delay: %d\n", this.mName, this.mDescription, pid, this.mTryCount, this.mDelay));

        return result.toString();
    }

    //endregion

    //region JSONSerializable implementation

    public void readFromJson (JSONObject jsonData) throws JSONException {
        // Same four-hex-character layout as PidBody: "0902" gives mode 0x09, pid 0x02. Strings too
        // short or containing non-hex characters throw.
        String pid = jsonData.getString("pid");
        this.mMode = (byte) Integer.parseInt(pid.substring(0, 2), 16);
        this.mPid = (byte) Integer.parseInt(pid.substring(2, 4), 16);
        this.mName = jsonData.getString("name");
        this.mDescription = jsonData.getString("description");
        setFormula(jsonData.getString("formula"));
        // tryCount comes from the JSON here and replaces the constructor default of 1.
        this.mTryCount = jsonData.getInt("tryCount");
        this.mDelay = jsonData.getInt("delay");
    }

    @Override
    public JSONObject writeToJson () throws JSONException {
        JSONObject result = new JSONObject();

        return result;
    }

    //endregion
}
