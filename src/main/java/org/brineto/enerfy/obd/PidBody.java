/*
 * Describes a polled pid as an OBDPid with a name, a description, a "when" value and a
 * usePreviousValue flag. readFromJson fills it from a JSON object; PidHead builds its pid list
 * this way, and execForMini creates instances directly. tryCount is not read from JSON, so
 * instances from the no-arg constructor keep the default of one try.
 */
package org.brineto.enerfy.obd;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

/**
 * класс для удобной работы с метаописанием pid
 */
public class PidBody extends OBDPid implements JSONSerializable {
    //region Fields

    private String mName;
    private String mDescription;
    private short mWhen;
    private boolean mUsePreviousValue;

    //endregion

    //region Constructor

    public PidBody (byte mode, byte pid, String formula, int tryCount) {
        super(mode, pid, formula, tryCount);
    }

    public PidBody () {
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

    public short getWhen () {
        return this.mWhen;
    }

    public boolean isUsePreviousValue () {
        return this.mUsePreviousValue;
    }

    //endregion

    public String toString() {
        StringBuilder result = new StringBuilder();

        // Formats mode and pid as two hex digits each, e.g. mode 0x01, pid 0x0C gives "01 0C".
        String pid = String.format("%02X %02X", (int) this.mMode, (int) this.mPid);
        result.append(String.format("name: %s, description: %s, pid: %s, formula: %s, delay: %d, when: %d, usePreviousValue: %b\n", this.mName, this.mDescription, pid, this.mFormula, this.mDelay, this.mWhen, this.mUsePreviousValue));

        return result.toString();
    }

    //region JSONSerializable implementation

    public void readFromJson (JSONObject jsonData) throws JSONException {
        // The first four characters are read as two hex bytes: "010C" gives mode 0x01 and pid
        // 0x0C. A string shorter than four characters throws StringIndexOutOfBoundsException, and
        // non-hex text throws NumberFormatException. Values above 7F wrap to negative bytes.
        String pid = jsonData.getString("pid");
        this.mMode = (byte) Integer.parseInt(pid.substring(0, 2), 16);
        this.mPid = (byte) Integer.parseInt(pid.substring(2, 4), 16);
        this.mName = jsonData.getString("name");
        this.mDescription = jsonData.getString("description");
        // Every key read here is required; getString and getInt throw JSONException when one is
        // missing.
        setFormula(jsonData.getString("formula"));
        this.mDelay = jsonData.getInt("delay");
        // Narrowed to short, so values outside -32768..32767 wrap.
        this.mWhen = (short) jsonData.getInt("when");
        this.mUsePreviousValue = jsonData.getBoolean("usePreviousValue");
    }

    @Override
    public JSONObject writeToJson () throws JSONException {
        JSONObject result = new JSONObject();

        return result;
    }

    //endregion
}
