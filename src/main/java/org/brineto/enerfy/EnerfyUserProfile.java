/*
 * Holds a user profile, its insurance entries and partner styling values, and moves them between
 * four forms: a server JSON object, an Android Parcel, SharedPreferences entries and a flat JSON
 * map for a plugin. Each source has its own constructor and each target its own writer. The Parcel
 * pair and the preferences pair must list the same fields in the same order or under the same
 * keys. Insurance entries travel as one JSON array string through insurancesToJson and
 * insurancesFromJson, while parseInsurance fills them from the server object kept in mJsonObj.
 */
package org.brineto.enerfy;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No setters exist: fields are set only by the constructors, though getInsurances hands out the
 * live list.
 */
public class EnerfyUserProfile implements Parcelable {

    private int mUserType;
    private int mUserId;
    private String mUserName;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private String mCompany;
    private String mGender;
    /**
     * Null when unknown. Both the Parcel and the preferences store it as epoch milliseconds with 0
     * standing for null, so a birthday at exactly the epoch instant reads back as null.
     */
    private Date mBirthday;
    private String mCountry;
    /**
     * Filled from the server's country key, while mCountry, the name, is filled only from
     * preferences or a Parcel.
     */
    private int mCountryId;
    private String mCity;
    private String mLocale;
    private String mAvatarUrl;
    private String mPartnerCode;
    private String mMembershipCode;
    private int mSendDriveDataInterval;
    /**
     * True when the server listed an active product with productId 1; see parseInsurance.
     */
    private boolean mIsInsured;
    private int mPackageId;
    private String mUserBackground;
    private int mNonObdTimeout;

    private String mStandardColor;
    private String mAccentColor;
    private String mEnerfyScoreColor;
    private String mMenuColor;
    private String mAwardColor;
    private String mDetailListScoreColor;
    private String mMenuPartnerLogoUrl;
    private String mProfilePartnerLogoUrl;

    public int getUserType() {
        return mUserType;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getCompany() {
        return mCompany;
    }

    public String getGender() {
        return mGender;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public String getCountry() {
        return mCountry;
    }

    public int getCountryId() {
        return mCountryId;
    }

    public String getCity() {
        return mCity;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public String getPartnerCode() {
        return mPartnerCode;
    }

    public String getMembershipCode() {
        return mMembershipCode;
    }

    public int getSendDriveDataInterval() {
        return mSendDriveDataInterval;
    }

    public int getPackageId() {
        return mPackageId;
    }

    public String getUserBackground() {
        return mUserBackground;
    }

    public int getNonObdTimeout() {
        return mNonObdTimeout;
    }

    public String getStandardColor() {
        return mStandardColor;
    }

    public String getAccentColor() {
        return mAccentColor;
    }

    public String getEnerfyScoreColor() {
        return mEnerfyScoreColor;
    }

    public String getMenuColor() {
        return mMenuColor;
    }

    public String getAwardColor() {
        return mAwardColor;
    }

    public String getDetailListScoreColor() {
        return mDetailListScoreColor;
    }

    public String getMenuPartnerLogoUrl() {
        return mMenuPartnerLogoUrl;
    }

    public String getProfilePartnerLogoUrl() {
        return mProfilePartnerLogoUrl;
    }

    /**
     * Inner non-static class, so it can only be created from within a profile instance. The
     * constructor throws JSONException when clientId, insuranceNo, regNo or connectionType is
     * missing, while serialNo and activationCode fall back to an empty string.
     */
    public class Insurance {
        private String mClientId;
        private String mInsuranceNo;
        private String mRegNo;
        private int mConnectionType;
        private String mSerialNo;
        private String mActivationCode;

        public Insurance(JSONObject jsonObject) throws JSONException {
            mClientId = jsonObject.getString("clientId");
            mInsuranceNo = jsonObject.getString("insuranceNo");
            mRegNo = jsonObject.getString("regNo");
            mConnectionType = jsonObject.getInt("connectionType");
            mSerialNo = jsonObject.optString("serialNo");
            mActivationCode = jsonObject.optString("activationCode");
        }

        public String getClientId() {
            return mClientId;
        }

        public String getInsuranceNo() {
            return mInsuranceNo;
        }

        private String getRegNo() {
            return mRegNo;
        }

        public int getConnectionType() {
            return mConnectionType;
        }

        public String getSerialNo() {
            return mSerialNo;
        }

        public String getActivationCode() {
            return mActivationCode;
        }

        /**
         * Writes the same six keys the constructor reads, so insurancesFromJson can rebuild each
         * entry from this output.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientId", mClientId);
            jsonObject.put("insuranceNo", mInsuranceNo);
            jsonObject.put("regNo", mRegNo);
            jsonObject.put("connectionType", mConnectionType);
            jsonObject.put("serialNo", mSerialNo);
            jsonObject.put("activationCode", mActivationCode);
            return jsonObject;
        }
    }

    // the insurances as JSON, to be kept in a Parcel or the preferences
    private String insurancesToJson() {
        JSONArray insuranceArray = new JSONArray();
        // An empty list yields []. If one entry fails to serialize, the catch ends the loop and
        // the array keeps only the entries put before it.
        try {
            for (Insurance insurance : mInsurances) {
                insuranceArray.put(insurance.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return insuranceArray.toString();
    }

    /**
     * Appends to mInsurances rather than replacing it, so the list must already exist, as each
     * constructor ensures. A malformed string or entry stops parsing, keeps the entries already
     * added and only prints the stack trace.
     */
    private void insurancesFromJson(String json) {
        try {
            JSONArray insuranceArray = new JSONArray(json);
            for (int i = 0; i < insuranceArray.length(); i++) {
                mInsurances.add(new Insurance(insuranceArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the products and insurances arrays of the server object, so it must run after mJsonObj
     * is set, and it replaces mInsurances with a fresh list. Both arrays are optional. One try
     * covers both loops, so a product lacking productId or active aborts before any insurance is
     * read, leaving the list empty.
     */
    private void parseInsurance() {
        mIsInsured = false;
        mInsurances = new ArrayList<Insurance>();
        try {
            JSONArray productsArray = mJsonObj.optJSONArray("products");
            if (productsArray != null) {
                for (int i = 0; i < productsArray.length(); i++) {
                    JSONObject jsonObject = productsArray.getJSONObject(i);
                    // Example: products [{productId:2,active:true},{productId:1,active:true}] sets
                    // the flag on the second entry and stops scanning; a productId 1 entry whose
                    // active is false leaves it false.
                    if (jsonObject.getInt("productId") == 1
                            && jsonObject.getBoolean("active")) {
                        mIsInsured = true;
                        break;
                    }
                }
            }

            JSONArray insuranceArray = mJsonObj.optJSONArray("insurances");
            if (insuranceArray != null) {
                for (int i = 0; i < insuranceArray.length(); i++) {
                    JSONObject jsonObject = insuranceArray.getJSONObject(i);
                    Insurance insurance = new Insurance(jsonObject);
                    mInsurances.add(insurance);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean hasInsurance() {
        return mIsInsured;
    }

    /**
     * Not null after any constructor, since each one, or parseInsurance, assigns a new list before
     * filling it.
     */
    private List<Insurance> mInsurances;

    public List<Insurance> getInsurances() {
        return mInsurances;
    }

    /**
     * Set only by the JSON constructor. The Parcel and preferences constructors leave it null,
     * which makes getPluginData build its map from the fields instead.
     */
    private JSONObject mJsonObj;

    // Creator to support Parcelable
    public static final Parcelable.Creator<EnerfyUserProfile> CREATOR = new Parcelable.Creator<EnerfyUserProfile>() {
        // Delegates to the private Parcel constructor, which reads values in the exact order
        // writeToParcel wrote them.
        public EnerfyUserProfile createFromParcel(Parcel in) {
            return new EnerfyUserProfile(in);
        }

        public EnerfyUserProfile[] newArray(int size) {
            return new EnerfyUserProfile[size];
        }
    };

    // Parcelable
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    // Parcelable
    public void writeToParcel(Parcel out, int flags) {
        // This write order is the contract for the Parcel constructor: adding, removing or
        // reordering a write without the matching read shifts every later value. Birthday goes as
        // epoch ms with 0 for null, the insured flag as 1 or 0, and the insurances last as one
        // JSON array string.
        out.writeInt(mUserType);
        out.writeInt(mUserId);
        out.writeString(mUserName);
        out.writeString(mEmail);
        out.writeString(mFirstName);
        out.writeString(mLastName);
        out.writeString(mCompany);
        out.writeString(mGender);
        out.writeLong(mBirthday == null ? 0 : mBirthday.getTime());
        out.writeString(mCountry);
        out.writeInt(mCountryId);
        out.writeString(mCity);
        out.writeString(mLocale);
        out.writeString(mAvatarUrl);
        out.writeString(mPartnerCode);
        out.writeString(mMembershipCode);
        out.writeInt(mSendDriveDataInterval);
        out.writeInt(mPackageId);
        out.writeString(mUserBackground);
        out.writeInt(mNonObdTimeout);
        out.writeString(mStandardColor);
        out.writeString(mAccentColor);
        out.writeString(mEnerfyScoreColor);
        out.writeString(mMenuColor);
        out.writeString(mAwardColor);
        out.writeString(mDetailListScoreColor);
        out.writeString(mMenuPartnerLogoUrl);
        out.writeString(mProfilePartnerLogoUrl);
        out.writeInt(mIsInsured ? 1 : 0);
        out.writeString(insurancesToJson());
    }

    // Parcelable
    private EnerfyUserProfile(Parcel in) {
        // Created first because insurancesFromJson, called at the end, appends into it.
        mInsurances = new ArrayList<Insurance>();
        mUserType = in.readInt();
        mUserId = in.readInt();
        mUserName = in.readString();
        mEmail = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mCompany = in.readString();
        mGender = in.readString();
        long birthdayTicks = in.readLong();
        mBirthday = birthdayTicks == 0 ? null : new Date(birthdayTicks);
        mCountry = in.readString();
        mCountryId = in.readInt();
        mCity = in.readString();
        mLocale = in.readString();
        mAvatarUrl = in.readString();
        mPartnerCode = in.readString();
        mMembershipCode = in.readString();
        mSendDriveDataInterval = in.readInt();
        mPackageId = in.readInt();
        mUserBackground = in.readString();
        mNonObdTimeout = in.readInt();
        mStandardColor = in.readString();
        mAccentColor = in.readString();
        mEnerfyScoreColor = in.readString();
        mMenuColor = in.readString();
        mAwardColor = in.readString();
        mDetailListScoreColor = in.readString();
        mMenuPartnerLogoUrl = in.readString();
        mProfilePartnerLogoUrl = in.readString();
        mIsInsured = in.readInt() == 1;
        insurancesFromJson(in.readString());
    }

    // JSON
    public EnerfyUserProfile(JSONObject jsonObj) throws JSONException {
        // Each get call throws JSONException when its key is missing, so all these keys are
        // required and a missing one aborts construction. Storing the object first lets
        // parseInsurance and getPluginData use it.
        mJsonObj = jsonObj;
        mInsurances = new ArrayList<Insurance>();
        mUserType = jsonObj.getInt("userType");
        mUserId = jsonObj.getInt("userId");
        mUserName = jsonObj.getString("userName");
        mEmail = jsonObj.getString("email");
        mFirstName = jsonObj.getString("firstName");
        mLastName = jsonObj.getString("lastName");
        mCompany = jsonObj.getString("company");
        mGender = jsonObj.getString("gender");
        // Parsed with applyOffset true, so a value ending in Z is read as UTC. Text that fails to
        // parse, or the literal null, leaves mBirthday null.
        mBirthday = EnerfyUtil.convertFromJsonTimeString(jsonObj.getString("birthdate"), true);
        // The server's country value is an id; mCountry stays null on this path.
        mCountryId = jsonObj.getInt("country");
        mCity = jsonObj.getString("city");
        // Locale and the two logo URLs are not taken from the server object and start empty.
        mLocale = "";
        mAvatarUrl = jsonObj.getString("profilePicture");
        mPartnerCode = jsonObj.getString("partnerCode");
        mMembershipCode = jsonObj.getString("membershipCode");
        mSendDriveDataInterval = jsonObj.getInt("sendDriveDataInterval");
        mPackageId = jsonObj.getInt("packageId");
        mUserBackground = jsonObj.getString("userBackground");
        mNonObdTimeout = jsonObj.getInt("nonObdTimeout");
        mStandardColor = jsonObj.getString("standardColor");
        mAccentColor = jsonObj.getString("accentColor");
        mEnerfyScoreColor = jsonObj.getString("enerfyScoreColor");
        mMenuColor = jsonObj.getString("menyColor");
        mAwardColor = jsonObj.getString("awardColor");
        mDetailListScoreColor = jsonObj.getString("detailListScoreColor");

        mMenuPartnerLogoUrl = "";
        mProfilePartnerLogoUrl = "";

        // insurance
        parseInsurance();
    }

    // App Preferences
    public EnerfyUserProfile(SharedPreferences pref) {
        // Each key falls back to 0, an empty string or false when absent, and insurances to an
        // empty array. A fresh preferences file therefore yields an empty profile with no
        // insurances rather than an error.
        mInsurances = new ArrayList<Insurance>();
        mUserType = pref.getInt("userType", 0);
        mUserId = pref.getInt("userId", 0);
        mUserName = pref.getString("userName", "");
        mEmail = pref.getString("email", "");
        mFirstName = pref.getString("firstName", "");
        mLastName = pref.getString("lastName", "");
        mCompany = pref.getString("company", "");
        mGender = pref.getString("gender", "");
        long birthdayTicks = pref.getLong("birthday", 0);
        mBirthday = birthdayTicks == 0 ? null : new Date(birthdayTicks);
        mCountry = pref.getString("country", "");
        mCountryId = pref.getInt("countryId", 0);
        mCity = pref.getString("city", "");
        mLocale = pref.getString("locale", "");
        mAvatarUrl = pref.getString("avatarUrl", "");
        mPartnerCode = pref.getString("partnerCode", "");
        mMembershipCode = pref.getString("membershipCode", "");
        mSendDriveDataInterval = pref.getInt("sendDriveDataInterval", 0);
        mPackageId = pref.getInt("packageId", 0);
        mUserBackground = pref.getString("userBackground", "");
        mNonObdTimeout = pref.getInt("nonObdTimeout", 0);
        mStandardColor = pref.getString("standardColor", "");
        mAccentColor = pref.getString("accentColor", "");
        mEnerfyScoreColor = pref.getString("enerfyScoreColor", "");
        mMenuColor = pref.getString("menuColor", "");
        mAwardColor = pref.getString("awardColor", "");
        mDetailListScoreColor = pref.getString("detailListScoreColor", "");
        mMenuPartnerLogoUrl = pref.getString("menuPartnerLogoUrl", "");
        mProfilePartnerLogoUrl = pref.getString("profilePartnerLogoUrl", "");
        mIsInsured = pref.getBoolean("isInsured", false);
        insurancesFromJson(pref.getString("insurances", "[]"));
    }

    /**
     * Uses the same keys the preferences constructor reads, including separate country and
     * countryId entries. commit writes before returning, and its boolean result is ignored.
     */
    public void writeToPrefs(SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("userType", mUserType);
        editor.putInt("userId", mUserId);
        editor.putString("userName", mUserName);
        editor.putString("email", mEmail);
        editor.putString("firstName", mFirstName);
        editor.putString("lastName", mLastName);
        editor.putString("company", mCompany);
        editor.putString("gender", mGender);
        editor.putLong("birthday", mBirthday == null ? 0 : mBirthday.getTime());
        editor.putString("country", mCountry);
        editor.putInt("countryId", mCountryId);
        editor.putString("city", mCity);
        editor.putString("locale", mLocale);
        editor.putString("avatarUrl", mAvatarUrl);
        editor.putString("partnerCode", mPartnerCode);
        editor.putString("membershipCode", mMembershipCode);
        editor.putInt("sendDriveDataInterval", mSendDriveDataInterval);
        editor.putInt("packageId", mPackageId);
        editor.putString("userBackground", mUserBackground);
        editor.putInt("nonObdTimeout", mNonObdTimeout);
        editor.putString("standardColor", mStandardColor);
        editor.putString("accentColor", mAccentColor);
        editor.putString("enerfyScoreColor", mEnerfyScoreColor);
        editor.putString("menuColor", mMenuColor);
        editor.putString("awardColor", mAwardColor);
        editor.putString("detailListScoreColor", mDetailListScoreColor);
        editor.putString("menuPartnerLogoUrl", mMenuPartnerLogoUrl);
        editor.putString("profilePartnerLogoUrl", mProfilePartnerLogoUrl);
        editor.putBoolean("isInsured", mIsInsured);
        editor.putString("insurances", insurancesToJson());
        editor.commit();
    }

    /**
     * Skips null values, so absent fields are left out of the map; int arguments are boxed and
     * therefore always added. A put failure is printed, and only that key is lost.
     */
    private void setUserDic(JSONObject d, Object obj, String key) {
        if (obj != null) {
            try {
                d.put(key, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When built from server JSON, this returns that same stored object, not a copy, so changes
     * made by the caller show up in later calls. Otherwise it builds a new map from the fields
     * under server-style names, such as profilePicture for the avatar URL.
     */
    public JSONObject getPluginData() {
        JSONObject d;
        if (mJsonObj != null) {
            d = mJsonObj;
        } else {
            d = new JSONObject();

            setUserDic(d, mUserId, "userId");
            setUserDic(d, mUserName, "userName");
            setUserDic(d, mEmail, "email");
            setUserDic(d, mFirstName, "firstName");
            setUserDic(d, mLastName, "lastName");
            setUserDic(d, mCompany, "company");
            setUserDic(d, mGender, "gender");
            setUserDic(d, mCountry, "country");
            setUserDic(d, mCity, "city");
            // The locale is always sent as en here, not mLocale.
            setUserDic(d, "en", "locale");
            setUserDic(d, mAvatarUrl, "profilePicture");
            setUserDic(d, mPartnerCode, "partnerCode");
            setUserDic(d, mMembershipCode, "membershipCode");
            setUserDic(d, mPackageId, "packageId");
            setUserDic(d, mUserBackground, "userBackground");
            setUserDic(d, mNonObdTimeout, "nonObdTimeout");

            setUserDic(d, mStandardColor, "standardColor");
            setUserDic(d, mAccentColor, "accentColor");
            setUserDic(d, mStandardColor, "standardColor");
            setUserDic(d, mAccentColor, "accentColor");
            setUserDic(d, mEnerfyScoreColor, "enerfyScoreColor");
            setUserDic(d, mMenuColor, "menuColor");
            setUserDic(d, mAwardColor, "awardColor");
            setUserDic(d, mDetailListScoreColor, "detailListScoreColor");
            setUserDic(d, mMenuPartnerLogoUrl, "menuPartnerLogoUrl");
            setUserDic(d, mProfilePartnerLogoUrl, "profilePartnerLogoUrl");
        }

        return d;
    }
}
