/*
 * Holds a notification counter for one user and app pair, with its row id, count and a list of
 * message details, and can be passed through a Parcel together with that list. The app id also
 * selects a note type by its position in the nested enum.
 */
package org.brineto.enerfy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EnerfyNoteHead implements Parcelable {
	public enum EnerfyNoteType {
		Message,
		Activities,
		Friends,
		Competition,
		Group,
		HeadToHead,
		Award,
		Events,
		Profile,
		Drive,
		Wall,
		Wizard,
		Test,
	    None;

	    /**
	     * Maps an app id to the constant at that position, so the enum order must not change: 2
	     * gives Friends, while -1 or 14 and above fall back to Profile.
	     */
	    public static EnerfyNoteType valueOf(int appId)
	    {
	        EnerfyNoteType[] values = EnerfyNoteType.values();
	        if (appId < 0 || appId >= values.length)
	        	return Profile;
	        
	        return values[appId];
	    }	    
	}
	
	private int mId;
	private int mUserId;
	private int mAppId;
	private int mCount;
	/**
	 * Created by each constructor; getDetails returns this live list, which callers such as the
	 * database adapter fill in place.
	 */
	private ArrayList<EnerfyNoteDetail> mDetails;
	
	public EnerfyNoteHead(int id, int userId, int appId, int count) {
		mId = id;
		mUserId = userId;
		mAppId = appId;
		mCount = count;
		mDetails = new ArrayList<EnerfyNoteDetail>();
	}

	public int getId() {
		return mId;
	}	

	public void setId(int id) {
		mId = id;
	}
	
	public int getUserId() {
		return mUserId;
	}

	public int getAppId() {
		return mAppId;
	}

	public int getCount() {
		return mCount;
	}
	
	public void incCount() {
		mCount++;
	}
	
	public void addCount(int count) {
		mCount += count;
	}
	
	public EnerfyNoteType getAppType() {
		return EnerfyNoteType.valueOf(mAppId);
	}
	
	public ArrayList<EnerfyNoteDetail> getDetails(){
		return mDetails;
	}

	@Override
	public int describeContents() {
		return 0;
	}	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's reads; details are written as a
		// typed list and rebuilt with EnerfyNoteDetail.CREATOR.
		dest.writeInt(mId);
		dest.writeInt(mUserId);
		dest.writeInt(mAppId);
		dest.writeInt(mCount);
		dest.writeTypedList(mDetails);
	}	
	
	private EnerfyNoteHead(Parcel source) {
		mId = source.readInt();
		mUserId = source.readInt();
		mAppId = source.readInt();
		mCount = source.readInt();
		mDetails = new ArrayList<EnerfyNoteDetail>();
		source.readTypedList(mDetails, EnerfyNoteDetail.CREATOR);
	}
	
	
	public static final Parcelable.Creator<EnerfyNoteHead> CREATOR = new Parcelable.Creator<EnerfyNoteHead>() {
        public EnerfyNoteHead createFromParcel(Parcel in) {
            return new EnerfyNoteHead(in);
        }

        public EnerfyNoteHead[] newArray(int size) {
            return new EnerfyNoteHead[size];
        }
    };
}
