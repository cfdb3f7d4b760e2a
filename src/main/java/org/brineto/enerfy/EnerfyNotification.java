package org.brineto.enerfy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

/**
 * A push notification read from JSON by readFromJson and passed between components as a Parcel.
 * Conversion back to JSON is not supported.
 */
public class EnerfyNotification implements JSONSerializable, Parcelable {

	
	private int mNoteType;      //type of notification by corresponding native handler
	private int mUserId;        //logged user
	private int mAppId;         //defines application which send push notification. Corresponds to EnerfyNoteType 
	private int mAppSpecificId; //specifies notification
	private Date mTimestamp;    
	private String mHead;
	private String mBody;
	private JSONObject mArguments;
	
	
	private int mVoice;
	private String mTemplateToOpen;
	private String mNavigateToOnClick;
	private boolean mNavigateIsRoot;
	private int mNavigateWndWidth;
	private int mNavigateWndHeight;
	private int mWndTransition;
	private int mWndWidth;
	private int mWndHeight;
	private int mCloseInSeconds;
	
	/**
	 * @return the note handler type
	 */
	public int getNoteType() {
		return mNoteType;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return mUserId;
	}

	/**
	 * @return the appId
	 * @see EnerfyNoteHead.EnerfyNoteType
	 */
	public int getAppId() {
		return mAppId;
	}

	/**
	 * @return the appSpecificId
	 */
	public int getAppSpecificId() {
		return mAppSpecificId;
	}

	/**
	 * @return the timestamp
	 * @see Date
	 */
	public Date getTimestamp() {
		return mTimestamp;
	}

	/**
	 * @return the head
	 */
	public String getHead() {
		return mHead;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return mBody;
	}

	/**
	 * @return the arguments defined in a JSON format
	 * @see JSONObject
	 */
	public JSONObject getArguments() {
		return mArguments;
	}
	
	/**
	 * @return the voice
	 */
	public int getVoice() {
		return mVoice;
	}

	/**
	 * @return the template about to open
	 */
	public String getTemplateToOpen() {
		return mTemplateToOpen;
	}

	/**
	 * @return the controller on click 
	 */
	public String getNavigateToOnClick() {
		return mNavigateToOnClick;
	}

	/**
	 * @return the navigate-is-root flag
	 */
	public boolean getNavigateIsRoot() {
		return mNavigateIsRoot;
	}

	/**
	 * @return the controller window width
	 */
	public int getNavigateWndWidth() {
		return mNavigateWndWidth;
	}

	/**
	 * @return the controller window height
	 */
	public int getNavigateWndHeight() {
		return mNavigateWndHeight;
	}

	/**
	 * @return the window transition
	 */
	public int getWndTransition() {
		return mWndTransition;
	}

	/**
	 * @return the window width
	 */
	public int getWndWidth() {
		return mWndWidth;
	}

	/**
	 * @return the window height
	 */
	public int getWndHeight() {
		return mWndHeight;
	}
	

   /**
    * Set note type
    */	
	public void setNoteType(int noteType) {
		mNoteType = noteType;
	}

	public void setArguments(JSONObject arguments) {
		mArguments = arguments;
	}		

	/**
	 * @return number of seconds after which the window is closed 
	 */
	public int getCloseInSeconds() {
		return mCloseInSeconds;
	}	
	
	
	/**
	 * Method describes parcelable interface, not needed.
	 */
	public int describeContents() {
		return 0;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor must read fields in exactly this order. A null timestamp is
		// written as 0, and the boolean flag as 1 or 0.
		dest.writeInt(mNoteType);
		dest.writeInt(mUserId);
		dest.writeInt(mAppId);
		dest.writeInt(mAppSpecificId);
		dest.writeLong(mTimestamp != null ? mTimestamp.getTime() : 0);
		dest.writeString(mHead);
		dest.writeString(mBody);
		dest.writeString(mArguments.toString());
		dest.writeInt(mVoice);
		dest.writeString(mTemplateToOpen);
		dest.writeString(mNavigateToOnClick);
		dest.writeInt(mNavigateIsRoot ? 1 : 0);
		dest.writeInt(mNavigateWndWidth);
		dest.writeInt(mNavigateWndHeight);
		dest.writeInt(mWndTransition);
		dest.writeInt(mWndWidth);
		dest.writeInt(mWndHeight);
		dest.writeInt(mCloseInSeconds);
	}	
	
	private EnerfyNotification(Parcel source) {
		mNoteType = source.readInt();
		mUserId = source.readInt();
		mAppId = source.readInt();
		mAppSpecificId = source.readInt();
		long time = source.readLong();
		// 0 stands for a missing timestamp, matching what writeToParcel writes for null.
		mTimestamp = time != 0 ? new Date(time) : null;
		mHead = source.readString();
		mBody = source.readString();
		String arguments = source.readString();
		// Starts empty so that a null or unparsable arguments string still leaves a usable, empty
		// object; a parse error is only printed.
		mArguments = new JSONObject(); 
		if (arguments != null) {
			try {
				mArguments = new JSONObject(arguments);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		mVoice = source.readInt();
		mTemplateToOpen = source.readString();
		mNavigateToOnClick = source.readString();
		mNavigateIsRoot = source.readInt() > 0;
		mNavigateWndWidth = source.readInt();
		mNavigateWndHeight = source.readInt();
		mWndTransition = source.readInt();
		mWndWidth = source.readInt();
		mWndHeight = source.readInt();
		mCloseInSeconds = source.readInt();
	}
		
	
	public static final Parcelable.Creator<EnerfyNotification> CREATOR = new Parcelable.Creator<EnerfyNotification>() {
        public EnerfyNotification createFromParcel(Parcel in) {
            return new EnerfyNotification(in);
        }

        public EnerfyNotification[] newArray(int size) {
            return new EnerfyNotification[size];
        }
    };		
	
	
	public EnerfyNotification() {
	}
	
	
	/** 
	 * Reads JSON record into inner arguments. 
	 * @param jsonObject input to read
	 * @throws JSONException 
	 */	
	@Override
	public void readFromJson(JSONObject jsonObject)	throws JSONException {
		//first verify response arguments field, load it into mArguments if defined properly
		String arguments = jsonObject.getString("arguments");
		// Malformed "arguments" JSON leaves this empty, which makes head and body below fall back
		// to "".
		JSONObject jsonArguments = new JSONObject(); 
		if (arguments != null) {
			try {
				jsonArguments = new JSONObject(arguments);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		
		// Incoming JSON has no note type. It is reset here and must be set afterwards with
		// setNoteType.
		mNoteType = 0;
		// These keys are required: getInt, getString and getBoolean throw JSONException when one
		// is missing, leaving earlier fields already overwritten.
		mUserId = jsonObject.getInt("userId");
		mAppId = jsonObject.getInt("appId");
		mAppSpecificId = jsonObject.getInt("appSpecificId");
		mTimestamp = EnerfyUtil.convertFromJsonTimeString(jsonObject.getString("timestamp"), true);
		mHead = "";
		mBody = "";
		if (!jsonArguments.isNull("head")) {
			mHead = jsonArguments.getString("head");
		}
		if (!jsonArguments.isNull("body")) {
			mBody = jsonArguments.getString("body");
		}
		mArguments = jsonArguments;
		mVoice = jsonObject.getInt("voice");
		mTemplateToOpen = jsonObject.getString("templateToOpen");
		// navigateToOnClick is the one optional top-level key; if it is absent or null, this stays
		// null.
		mNavigateToOnClick = null;
		if (!jsonObject.isNull("navigateToOnClick")) {
			mNavigateToOnClick = jsonObject.getString("navigateToOnClick");
		}
		mNavigateIsRoot = jsonObject.getBoolean("navigateIsRoot");
		mNavigateWndWidth = jsonObject.getInt("navigateWndWidth");
		mNavigateWndHeight = jsonObject.getInt("navigateWndHeight");
		mWndTransition = jsonObject.getInt("wndTransition");
		mWndWidth = jsonObject.getInt("wndWidth");
		mWndHeight = jsonObject.getInt("wndHeight");
		mCloseInSeconds = jsonObject.getInt("closeInSeconds");
	}
	/**
	 * Not implemented; serialization to JSON is not supported.
	 * @return an empty JSONObject
	 */
	@Override
	public JSONObject writeToJson() throws JSONException {
		return new JSONObject();
	}
}
