/*
 * Holds one template's name, version, replace time, URLs, end time, local zip path and status. It
 * round-trips through JSON for templates.json and through a Parcel for Intents. Both formats carry
 * the status as its enum ordinal and the end time as milliseconds, so the enum's order and the
 * field order of the Parcel methods must stay fixed.
 */
package org.brineto.enerfy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

/**
 * A template (a zipped set of pages) of the app: listed by the server (appTemplates),
 * kept in templates.json and passed to a pushed WebViewActivity.
 */
public class AppTemplate implements JSONSerializable, Parcelable {

	// order counts: a template is ready from Unzipped on
	public enum TemplateStatus {
		/**
		 * The ordinals are stored in templates.json and Parcels, so reordering or inserting a
		 * value changes what saved templates read back as; ordinal 0, OnServer, is the default for
		 * a missing status.
		 */
		OnServer, Downloaded, Unzipped, FakeReady
	}

	private String mTemplateName;
	private int mTemplateVersion;
	private int mReplaceTime;       // seconds of user inactivity before the template is replaced
	private String mBaseUrl;
	private String mTemplateUrl;
	private Date mEndTime;
	private String mLocalZipFile;
	private TemplateStatus mTemplateStatus;

	/**
	 * A template made without values starts as OnServer; readFromJson sets the status again
	 * anyway.
	 */
	public AppTemplate() {
		mTemplateStatus = TemplateStatus.OnServer;
	}

	public AppTemplate(String templateName, int templateVersion, int replaceTime,
					   String baseUrl, String templateUrl, Date endTime,
					   String localZipFile, TemplateStatus templateStatus) {
		mTemplateName = templateName;
		mTemplateVersion = templateVersion;
		mReplaceTime = replaceTime;
		mBaseUrl = baseUrl;
		mTemplateUrl = templateUrl;
		mEndTime = endTime;
		mLocalZipFile = localZipFile;
		mTemplateStatus = templateStatus;
	}

	public String getTemplateName() {
		return mTemplateName;
	}

	public int getTemplateVersion() {
		return mTemplateVersion;
	}

	public void setTemplateVersion(int templateVersion) {
		mTemplateVersion = templateVersion;
	}

	public int getReplaceTime() {
		return mReplaceTime;
	}

	public String getTemplateUrl() {
		return mTemplateUrl;
	}

	public Date getEndTime() {
		return mEndTime;
	}

	public String getLocalZipFile() {
		return mLocalZipFile;
	}

	public void setLocalZipFile(String localZipFile) {
		mLocalZipFile = localZipFile;
	}

	public TemplateStatus getTemplateStatus() {
		return mTemplateStatus;
	}

	public void setTemplateStatus(TemplateStatus templateStatus) {
		mTemplateStatus = templateStatus;
	}

	@Override
	public void readFromJson(JSONObject jsonObject) throws JSONException {
		// templateName and templateVersion are required and throw JSONException when missing;
		// every other key is optional and falls back to 0 or null.
		mTemplateName = jsonObject.getString("templateName");
		mTemplateVersion = jsonObject.getInt("templateVersion");
		mReplaceTime = jsonObject.optInt("replaceTime", 0);
		mBaseUrl = jsonObject.optString("baseUrl", null);
		mTemplateUrl = jsonObject.optString("templateUrl", null);
		// A missing endTime is read as 0 ms and passed to convertFromMs; AppTemplateTest expects
		// null from a listing without it.
		mEndTime = EnerfyUtil.convertFromMs(jsonObject.optLong("endTime", 0), false);
		mLocalZipFile = jsonObject.optString("localZipFile", null);
		// An ordinal outside 0..3 throws ArrayIndexOutOfBoundsException here, so a corrupt status
		// fails the read rather than guessing.
		mTemplateStatus = TemplateStatus.values()[jsonObject.optInt("templateStatus", 0)];
	}

	@Override
	public JSONObject writeToJson() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("templateName", mTemplateName);
		result.put("templateVersion", mTemplateVersion);
		result.put("replaceTime", mReplaceTime);
		// Android's JSONObject.put drops a key whose value is null, so a null URL or zip path is
		// left out and reads back as null through optString.
		result.put("baseUrl", mBaseUrl);
		result.put("templateUrl", mTemplateUrl);
		result.put("endTime", EnerfyUtil.convertToMs(mEndTime, false));
		result.put("localZipFile", mLocalZipFile);
		result.put("templateStatus", mTemplateStatus.ordinal());
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTemplateName);
		dest.writeInt(mTemplateVersion);
		dest.writeInt(mReplaceTime);
		dest.writeString(mBaseUrl);
		dest.writeString(mTemplateUrl);
		dest.writeLong(EnerfyUtil.convertToMs(mEndTime, false));
		dest.writeString(mLocalZipFile);
		dest.writeInt(mTemplateStatus.ordinal());
	}

	private AppTemplate(Parcel source) {
		mTemplateName = source.readString();
		mTemplateVersion = source.readInt();
		mReplaceTime = source.readInt();
		mBaseUrl = source.readString();
		mTemplateUrl = source.readString();
		mEndTime = EnerfyUtil.convertFromMs(source.readLong(), false);
		mLocalZipFile = source.readString();
		mTemplateStatus = TemplateStatus.values()[source.readInt()];
	}

	/**
	 * Parcel.readParcelable and Intent extras use this creator to rebuild the template through the
	 * private constructor.
	 */
	public static final Parcelable.Creator<AppTemplate> CREATOR = new Parcelable.Creator<AppTemplate>() {
		public AppTemplate createFromParcel(Parcel in) {
			return new AppTemplate(in);
		}

		public AppTemplate[] newArray(int size) {
			return new AppTemplate[size];
		}
	};
}
