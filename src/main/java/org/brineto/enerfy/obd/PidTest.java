/*
 * Represents a support test as an OBDPid with a name, a description, a headId, a mandatory flag
 * and a bit number. The only constructor takes no arguments, so usable instances come from
 * readFromJson. OBDExecution reads them from its "pidTests" array. The headId field matches the
 * type of PidHead's own id, but this file does not connect the two.
 */
package org.brineto.enerfy.obd;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

/**
 * класс для удобной работы с метаописанием pid
 */
public class PidTest extends OBDPid implements JSONSerializable {
    //region Fields

    private String mName;
    private String mDescription;
    private int mHeadId;
    private boolean mMandatory;
    /**
     * Read from JSON as an int and narrowed to a byte, so 300 wraps to 44. getBit widens the byte
     * back to an int.
     */
    private byte mBit;

    //endregion

    //region Constructor

    public PidTest(){
        super();
    }

    //endregion

    //region Properties

    public String getName () {
        return this.mName;
    }

    public String getDescription () {
        return this.mDescription;
    }

    public int getHeadId () {
        return this.mHeadId;
    }

    public boolean getMandatory () {
        return this.mMandatory;
    }

    public int getBit () {
        return this.mBit;
    }

    //endregion

    //region Overrides

    public String toString() {
        StringBuilder result = new StringBuilder();

        String pid = String.format("%02X %02X", this.mMode, this.mPid);
        // Mode and pid are passed as bytes, so %02X prints their unsigned values, e.g. "01 00".
        result.append(String.format("name: %s, description: %s, headId: %d, pid: %s, mandatory: %b, bit: %d, formula: %s, tryCount: %d, delay: %d\n", this.mName, this.mDescription, this.mHeadId, pid, this.mMandatory, this.mBit, this.mFormula, this.mTryCount, this.mDelay));

        return result.toString();
    }

    //endregion
    //region JSONSerializable implementation

    public void readFromJson (JSONObject jsonData) throws JSONException {
        // The pid string must start with four hex characters: "0100" gives mode 0x01, pid 0x00.
        String pid = jsonData.getString("pid");
        this.mMode = (byte) Integer.parseInt(pid.substring(0, 2), 16);
        this.mPid = (byte) Integer.parseInt(pid.substring(2, 4), 16);
        this.mName = jsonData.getString("name");
        this.mDescription = jsonData.getString("description");
        this.mHeadId = jsonData.getInt("headId");
        this.mMandatory = jsonData.getBoolean("mandatory");
        // Every listed key is required; a missing one throws JSONException, leaving the fields
        // already set in place.
        this.mBit = (byte) jsonData.getInt("bit");
        setFormula(jsonData.getString("formula"));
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
