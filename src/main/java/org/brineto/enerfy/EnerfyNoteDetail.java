/*
 * Holds one notification message, with its row ids, app-specific id, timestamp and head and body
 * text, and can be passed through an Android Parcel.
 */
package org.brineto.enerfy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class EnerfyNoteDetail implements Parcelable {
	private int mId;
	private int mHeadId;
	private int mAppSpecificId;
	private Date mTimestamp;
	private String mMessageHead;
	private String mMessageBody;
	
	public EnerfyNoteDetail(int id, int headId, int appSpecificId, Date timestamp, String messageHead, String messageBody) {
		mId = id;
		mHeadId = headId;
		mAppSpecificId = appSpecificId;
		mTimestamp = timestamp;
		mMessageHead = messageHead;
		mMessageBody = messageBody;
	}	

	public int getId() {
		return mId;
	}
	
	public int getHeadId() {
		return mHeadId;
	}

	public int getAppSpecificId() {
		return mAppSpecificId;
	}

	public Date getTimestamp() {
		return mTimestamp;
	}

	public String getMessageHead() {
		return mMessageHead;
	}

	public String getMessageBody() {
		return mMessageBody;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the app-specific id, timestamp and the two strings, in the order the Parcel
		// constructor reads them, so id and head id come back as 0. A null timestamp is written as
		// 0.
		dest.writeInt(mAppSpecificId);
		dest.writeLong(mTimestamp != null ? mTimestamp.getTime() : 0);
		dest.writeString(mMessageHead);
		dest.writeString(mMessageBody);		
	}	
	
	private EnerfyNoteDetail(Parcel source) {
		mAppSpecificId = source.readInt();
		long time = source.readLong();
		// Any stored time that is not above zero, including the 0 written for a null timestamp, is
		// read back as null.
		mTimestamp = time > 0 ? new Date(time) : null;
		mMessageHead = source.readString();
		mMessageBody = source.readString();		
	}
	
	
	public static final Parcelable.Creator<EnerfyNoteDetail> CREATOR = new Parcelable.Creator<EnerfyNoteDetail>() {
        public EnerfyNoteDetail createFromParcel(Parcel in) {
            return new EnerfyNoteDetail(in);
        }

        public EnerfyNoteDetail[] newArray(int size) {
            return new EnerfyNoteDetail[size];
        }
    };	
}
