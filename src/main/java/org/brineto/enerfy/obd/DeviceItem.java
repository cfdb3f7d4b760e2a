/*
 * Holds one device's setup as read from JSON or built by hand: its id, name, network data, pin
 * code, protocol, image and OBD timeout. The three enums turn an int position into a value and
 * fall back to a default when the number is out of range. readFromJson fills every field except
 * the UUID, which is only set through setUuidString. Keys read with get* must be present, and only
 * the signal strength and timeout have defaults.
 */
package org.brineto.enerfy.obd;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

public class DeviceItem implements JSONSerializable {
    /**
     * The values are distinct powers of two, so an OR of them keeps each one readable, e.g.
     * PHONE_IPHONE | PHONE_WINDOWS_PHONE = 5.
     */
    public static final int PHONE_IPHONE = 1;
    public static final int PHONE_ANDROID = 2;
    public static final int PHONE_WINDOWS_PHONE = 4;

    public enum NetworkType {
        Unknown, Bluetooth, WiFi, CoreBluetooth;

        /**
         * This overloads the name-based valueOf(String) and looks up by declaration position. 2
         * gives WiFi. Out-of-range input such as -1 or 7 gives Bluetooth, not Unknown.
         */
        public static NetworkType valueOf(int n) {
            NetworkType[] values = NetworkType.values();
            if (n < 0 || n >= values.length)
                return Bluetooth;

            return values[n];
        }
    }

    public enum PhoneModel {
        Android, iPhone, WindowsPhone;

        /**
         * Positions follow the declaration order, not the PHONE_ constants: 0 gives Android and 1
         * gives iPhone. Out-of-range input gives Android.
         */
        public static PhoneModel valueOf(int n) {
            PhoneModel[] values = PhoneModel.values();
            if (n < 0 || n >= values.length)
                return Android;

            return values[n];
        }
    }

    public enum ProtocolType {
        Unknown, ELM, GoPoint, OBD2, OBD22, External;

        /**
         * Out-of-range input gives ELM, e.g. 9. readFromJson does not use this lookup; it matches
         * protocol names instead.
         */
        public static ProtocolType valueOf(int n) {
            ProtocolType[] values = ProtocolType.values();
            if (n < 0 || n >= values.length)
                return ELM;

            return values[n];
        }
    }

    private int mComputerId;
    private String mUuidString;
    private String mDeviceName;
    private String mDeviceDescription;
    private String mImageUrl;
    private String mNetworkName;
    private String mFriendlyNetworkName;
    private NetworkType mNetworkType;
    private String mPinCode;
    private ProtocolType mProtocolType;
    private boolean mUsed;
    private int mBtStrength;
    private int mObdTimeout;

    /**
     * The UUID stays null until setUuidString is called, and the signal strength starts at -100,
     * the same default readFromJson uses.
     */
    public DeviceItem(int computerId, String deviceName, NetworkType networkType,
                      String networkName, String friendlyNetworkName, String pinCode,
                      ProtocolType protocolType, String imageUrl, String description,
                      boolean used, int obdTimeout) {
        mComputerId = computerId;
        mDeviceName = deviceName;
        mDeviceDescription = description;
        mImageUrl = imageUrl;
        mNetworkName = networkName;
        mFriendlyNetworkName = friendlyNetworkName;
        mNetworkType = networkType;
        mPinCode = pinCode;
        mProtocolType = protocolType;
        mUsed = used;
        mBtStrength = -100;
        mObdTimeout = obdTimeout;
    }

    /**
     * Throws JSONException when a required key is missing or has the wrong type, since
     * readFromJson uses strict getters.
     */
    public DeviceItem(JSONObject jo) throws JSONException {
        readFromJson(jo);
    }

    public int getComputerId() {
        return mComputerId;
    }
    public String getUuidString() {
        return mUuidString;
    }
    public String getDeviceName() {
        return mDeviceName;
    }
    public String getDeviceDescription() {
        return mDeviceDescription;
    }
    public String getImageUrl() {
        return mImageUrl;
    }
    public String getNetworkName() {
        return mNetworkName;
    }
    public NetworkType getNetworkType() {
        return mNetworkType;
    }
    public String getPinCode() { return mPinCode; }
    public ProtocolType getProtocolType() { return mProtocolType; }
    public boolean getUsed() {
        return mUsed;
    }
    public int getBtStrength() {
        return mBtStrength;
    }
    public int getObdTimeout() {
        return mObdTimeout;
    }

    public void setUuidString(String uuidString) {
        mUuidString = uuidString;
    }

    @Override
    public void readFromJson(JSONObject json) throws JSONException {
        // getInt, getString and getBoolean throw when a key is absent, so every field read this
        // way is required.
        mComputerId = json.getInt("computerId");
        mDeviceName = json.getString("descriptiveName");
        // The network type arrives as a number and goes through the position lookup, with
        // Bluetooth as the fallback.
        mNetworkType = NetworkType.valueOf(json.getInt("networkType"));
        mNetworkName = json.getString("networkName");
        mFriendlyNetworkName = json.getString("friendlyNetworkName");
        mPinCode = json.getString("pinCode");

        // The protocol arrives as a name and must match exactly, case included. Any other text
        // leaves Unknown, e.g. "elm" or "".
        String protocolType = json.getString("protocolType");
        mProtocolType = ProtocolType.Unknown;
        if (protocolType.equals("ELM"))
            mProtocolType = ProtocolType.ELM;
        else if (protocolType.equals("GoPoint"))
            mProtocolType = ProtocolType.GoPoint;
        else if (protocolType.equals("OBD2"))
            mProtocolType = ProtocolType.OBD2;
        else if (protocolType.equals("OBD22"))
            mProtocolType = ProtocolType.OBD22;
        else if (protocolType.equals("External"))
            mProtocolType = ProtocolType.External;

        mImageUrl = json.getString("imageUrl");
        mDeviceDescription = json.getString("description");
        mUsed = json.getBoolean("computerUsed");

        // The key is read as spelled, "btStregth". When it is absent the value is -100.
        mBtStrength = json.optInt("btStregth", -100);

        // Without an "obdTimeout" key the timeout is 2000.
        mObdTimeout = json.optInt("obdTimeout", 2000);
    }

    @Override
    public JSONObject writeToJson() throws JSONException {
        JSONObject ret = new JSONObject();
        return ret;
    }
}
