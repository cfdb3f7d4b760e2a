/*
 * Stores device, drive and sample records in a local SQLite database with three tables. A nested
 * open helper creates the schema and, whenever the stored version differs, drops and recreates
 * every table. Callers construct the adapter, call open() before any other method and close() when
 * done, because every data method goes through the shared mDb handle. Drives are written from
 * DriveItem objects and read back as DriveItem lists ordered by id. Samples are written one row at
 * a time and read through cursors. endDrives ties these together, deleting, finishing or skipping
 * each stored drive.
 */
package org.brineto.enerfy.obd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VehicleDbAdapter {

	/**
	 * _id is the key column name Android's CursorAdapter expects; all three tables use it.
	 */
	public static final String KEY_DEVICE_ID = "_id";
	public static final String KEY_DEVICE_COMPUTER_ID = "computerId";
	public static final String KEY_DEVICE_DEVICE_NAME = "deviceName";
	public static final String KEY_DEVICE_NETWORK_TYPE = "networkType";
	public static final String KEY_DEVICE_NETWORK_NAME = "networkName";
	public static final String KEY_DEVICE_PIN_CODE = "pinCode";
	public static final String KEY_DEVICE_PROTOCOL_TYPE = "protocolType";
	public static final String KEY_DEVICE_IMAGE_URL = "imageUrl";
	public static final String KEY_DEVICE_DESCRIPTION = "deviceDescription";
	public static final String KEY_DEVICE_USED = "used";
	/**
	 * Position of the device in the list passed to setDevices, counting from 0.
	 */
	public static final String KEY_DEVICE_ORDER_ID = "orderId";

	/**
	 * Must match the table name written literally in DEVICE_TABLE_CREATE, since drops, deletes and
	 * queries use this constant.
	 */
	private static final String DEVICE_TABLE_NAME = "Device";
		
	public static final String KEY_DRIVE_ID = "_id";
	public static final String KEY_DRIVE_DRIVESTARTTIME = "drivestarttime";
	public static final String KEY_DRIVE_STARTTIME = "starttime";
	public static final String KEY_DRIVE_ENDTIME = "endtime";
	public static final String KEY_DRIVE_DEVICE_MODE = "devicemode";
	public static final String KEY_DRIVE_FINALCHUNK = "finalchunk";
	public static final String KEY_DRIVE_USERID = "userid";
	public static final String KEY_DRIVE_VIN = "vin";
	public static final String KEY_DRIVE_SERIALNO = "serialno";
	public static final String KEY_DRIVE_BOXREMOVED = "boxremoved";
	/**
	 * Prefixes for the ten numbered column groups. setDrive and populateDriveList build names as
	 * prefix plus a digit 0 to 9, so these must stay equal to the start of the numbered constants
	 * below.
	 */
	public static final String KEY_DRIVE_INIT_PID_X = "initpid";
	public static final String KEY_DRIVE_INIT_PID_VALUE_X = "initpidvalue";
	public static final String KEY_DRIVE_PID_X = "pid";
	
	/**
	 * Numbered names are spelled out for the CREATE statement and the column projections, which
	 * list each column explicitly.
	 */
	public static final String KEY_DRIVE_INIT_PID0 = KEY_DRIVE_INIT_PID_X + "0";	
	public static final String KEY_DRIVE_INIT_PID1 = KEY_DRIVE_INIT_PID_X + "1";
	public static final String KEY_DRIVE_INIT_PID2 = KEY_DRIVE_INIT_PID_X + "2";
	public static final String KEY_DRIVE_INIT_PID3 = KEY_DRIVE_INIT_PID_X + "3";
	public static final String KEY_DRIVE_INIT_PID4 = KEY_DRIVE_INIT_PID_X + "4";
	public static final String KEY_DRIVE_INIT_PID5 = KEY_DRIVE_INIT_PID_X + "5";
	public static final String KEY_DRIVE_INIT_PID6 = KEY_DRIVE_INIT_PID_X + "6";
	public static final String KEY_DRIVE_INIT_PID7 = KEY_DRIVE_INIT_PID_X + "7";
	public static final String KEY_DRIVE_INIT_PID8 = KEY_DRIVE_INIT_PID_X + "8";
	public static final String KEY_DRIVE_INIT_PID9 = KEY_DRIVE_INIT_PID_X + "9";	
	
	public static final String KEY_DRIVE_INIT_PID_VALUE0 = KEY_DRIVE_INIT_PID_VALUE_X + "0";
	public static final String KEY_DRIVE_INIT_PID_VALUE1 = KEY_DRIVE_INIT_PID_VALUE_X + "1";
	public static final String KEY_DRIVE_INIT_PID_VALUE2 = KEY_DRIVE_INIT_PID_VALUE_X + "2";
	public static final String KEY_DRIVE_INIT_PID_VALUE3 = KEY_DRIVE_INIT_PID_VALUE_X + "3";
	public static final String KEY_DRIVE_INIT_PID_VALUE4 = KEY_DRIVE_INIT_PID_VALUE_X + "4";
	public static final String KEY_DRIVE_INIT_PID_VALUE5 = KEY_DRIVE_INIT_PID_VALUE_X + "5";
	public static final String KEY_DRIVE_INIT_PID_VALUE6 = KEY_DRIVE_INIT_PID_VALUE_X + "6";
	public static final String KEY_DRIVE_INIT_PID_VALUE7 = KEY_DRIVE_INIT_PID_VALUE_X + "7";
	public static final String KEY_DRIVE_INIT_PID_VALUE8 = KEY_DRIVE_INIT_PID_VALUE_X + "8";
	public static final String KEY_DRIVE_INIT_PID_VALUE9 = KEY_DRIVE_INIT_PID_VALUE_X + "9";	

	public static final String KEY_DRIVE_PID0 = KEY_DRIVE_PID_X + "0";	
	public static final String KEY_DRIVE_PID1 = KEY_DRIVE_PID_X + "1";
	public static final String KEY_DRIVE_PID2 = KEY_DRIVE_PID_X + "2";
	public static final String KEY_DRIVE_PID3 = KEY_DRIVE_PID_X + "3";
	public static final String KEY_DRIVE_PID4 = KEY_DRIVE_PID_X + "4";
	public static final String KEY_DRIVE_PID5 = KEY_DRIVE_PID_X + "5";
	public static final String KEY_DRIVE_PID6 = KEY_DRIVE_PID_X + "6";
	public static final String KEY_DRIVE_PID7 = KEY_DRIVE_PID_X + "7";
	public static final String KEY_DRIVE_PID8 = KEY_DRIVE_PID_X + "8";
	public static final String KEY_DRIVE_PID9 = KEY_DRIVE_PID_X + "9";	
	
	/**
	 * Must match the literal table name in DRIVE_TABLE_CREATE and in the Sample foreign key.
	 */
	private static final String DRIVE_TABLE_NAME = "Drive";

	public static final String KEY_SAMPLE_ID = "_id";
	public static final String KEY_SAMPLE_DRIVEID = "driveid";
	public static final String KEY_SAMPLE_TIMESTAMP = "timestamp";
	public static final String KEY_SAMPLE_PID_VALUE0 = "pidvalue0";
	public static final String KEY_SAMPLE_PID_VALUE1 = "pidvalue1";
	public static final String KEY_SAMPLE_PID_VALUE2 = "pidvalue2";
	public static final String KEY_SAMPLE_PID_VALUE3 = "pidvalue3";
	public static final String KEY_SAMPLE_PID_VALUE4 = "pidvalue4";
	public static final String KEY_SAMPLE_PID_VALUE5 = "pidvalue5";
	public static final String KEY_SAMPLE_PID_VALUE6 = "pidvalue6";
	public static final String KEY_SAMPLE_PID_VALUE7 = "pidvalue7";
	public static final String KEY_SAMPLE_PID_VALUE8 = "pidvalue8";
	public static final String KEY_SAMPLE_PID_VALUE9 = "pidvalue9";	
	/**
	 * Prefix insertSample uses to build pidvalue0 to pidvalue9; it must match
	 * KEY_SAMPLE_PID_VALUE0 through 9 above.
	 */
	public static final String KEY_SAMPLE_PID_VALUE_X = "pidvalue";
	public static final String KEY_SAMPLE_GPS_ALTITUDE = "gpsaltitude";
	public static final String KEY_SAMPLE_GPS_COURSE = "gpscourse";
	public static final String KEY_SAMPLE_GPS_LATITUDE = "gpslatitude";
	public static final String KEY_SAMPLE_GPS_LONGITUDE = "gpslongitude";
	public static final String KEY_SAMPLE_GPS_SPEED = "gpsspeed";
	public static final String KEY_SAMPLE_ACC_X = "accx";
	public static final String KEY_SAMPLE_ACC_Y = "accy";
	public static final String KEY_SAMPLE_ACC_Z = "accz";
	public static final String KEY_SAMPLE_ROT_X = "rotx";
	public static final String KEY_SAMPLE_ROT_Y = "roty";
	public static final String KEY_SAMPLE_ROT_Z = "rotz";

	private static final String SAMPLE_TABLE_NAME = "Sample";

	private static final String DATABASE_NAME = "Vehicle.db";
	/**
	 * Raising this makes the helper run onUpgrade, which drops every table and all its rows.
	 */
	private static final int DATABASE_VERSION = 6;

	public static final String TAG = "VehicleDbAdapter"; // for logging purposes.	

	/**
	 * Creates the three tables on first open and rebuilds them when the version changes.
	 */
	private static class VehicleDbOpenHelper extends SQLiteOpenHelper {

		/**
		 * Every column except _id is not null, so setDevices must put a value for each one or the
		 * row is not written.
		 */
		public static final String DEVICE_TABLE_CREATE = "create table Device ("
			+ KEY_DEVICE_ID + " integer primary key autoincrement, "
			+ KEY_DEVICE_ORDER_ID + " int not null, "
			+ KEY_DEVICE_COMPUTER_ID + " int not null, " 
			+ KEY_DEVICE_DEVICE_NAME + " text not null, " 
			+ KEY_DEVICE_NETWORK_TYPE + " integer not null, " 
			+ KEY_DEVICE_NETWORK_NAME + " text not null, "
			+ KEY_DEVICE_PIN_CODE + " text not null, " 
			+ KEY_DEVICE_PROTOCOL_TYPE + " integer not null, "
			+ KEY_DEVICE_IMAGE_URL + " text not null, "
			+ KEY_DEVICE_DESCRIPTION + " text not null, "
			+ KEY_DEVICE_USED + " int not null " 
			+ ");";
		
		/**
		 * Only endtime, userid and the thirty pid columns accept null. Endtime stays null until
		 * the drive is finished, and getNonFinishedDrives and getFinishedDrives split drives on
		 * that.
		 */
		public static final String DRIVE_TABLE_CREATE = "create table Drive ("
			+ KEY_DRIVE_ID + " integer primary key autoincrement, "
			+ KEY_DRIVE_DRIVESTARTTIME + " long not null, "
			+ KEY_DRIVE_STARTTIME + " long not null, "
			+ KEY_DRIVE_ENDTIME + " long null, "
			+ KEY_DRIVE_DEVICE_MODE + " short not null, "
			+ KEY_DRIVE_FINALCHUNK + " short not null, "
			+ KEY_DRIVE_USERID + " text null, "
			+ KEY_DRIVE_VIN + " text not null, "
			+ KEY_DRIVE_SERIALNO + " text not null, "
			+ KEY_DRIVE_BOXREMOVED + " short not null, "
			
			+ KEY_DRIVE_INIT_PID0 + " text null, "
			+ KEY_DRIVE_INIT_PID1 + " text null, "
			+ KEY_DRIVE_INIT_PID2 + " text null, "
			+ KEY_DRIVE_INIT_PID3 + " text null, "
			+ KEY_DRIVE_INIT_PID4 + " text null, "
			+ KEY_DRIVE_INIT_PID5 + " text null, "
			+ KEY_DRIVE_INIT_PID6 + " text null, "
			+ KEY_DRIVE_INIT_PID7 + " text null, "
			+ KEY_DRIVE_INIT_PID8 + " text null, "
			+ KEY_DRIVE_INIT_PID9 + " text null, "

			+ KEY_DRIVE_INIT_PID_VALUE0 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE1 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE2 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE3 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE4 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE5 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE6 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE7 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE8 + " text null, "
			+ KEY_DRIVE_INIT_PID_VALUE9 + " text null, "

			+ KEY_DRIVE_PID0 + " text null, "
			+ KEY_DRIVE_PID1 + " text null, "
			+ KEY_DRIVE_PID2 + " text null, "
			+ KEY_DRIVE_PID3 + " text null, "
			+ KEY_DRIVE_PID4 + " text null, "
			+ KEY_DRIVE_PID5 + " text null, "
			+ KEY_DRIVE_PID6 + " text null, "
			+ KEY_DRIVE_PID7 + " text null, "
			+ KEY_DRIVE_PID8 + " text null, "
			+ KEY_DRIVE_PID9 + " text null " 
			+ ");";
			

		/**
		 * driveid links each sample to a Drive row. The foreign key is declared here, and
		 * removeDrive also deletes a drive's samples itself before deleting the drive row.
		 */
		public static final String SAMPLE_TABLE_CREATE = "create table Sample ("
			+ KEY_SAMPLE_ID + " integer primary key autoincrement, "
			+ KEY_SAMPLE_DRIVEID + " integer, "
			+ KEY_SAMPLE_TIMESTAMP + " long not null, " 
			+ KEY_SAMPLE_PID_VALUE0 + " int null, "
			+ KEY_SAMPLE_PID_VALUE1 + " int null, "
			+ KEY_SAMPLE_PID_VALUE2 + " int null, "
			+ KEY_SAMPLE_PID_VALUE3 + " int null, " 
			+ KEY_SAMPLE_PID_VALUE4 + " int null, "
			+ KEY_SAMPLE_PID_VALUE5 + " int null, "
			+ KEY_SAMPLE_PID_VALUE6 + " int null, " 
			+ KEY_SAMPLE_PID_VALUE7 + " int null, "
			+ KEY_SAMPLE_PID_VALUE8 + " int null, "
			+ KEY_SAMPLE_PID_VALUE9 + " int null, "
			+ KEY_SAMPLE_GPS_ALTITUDE + " real null, " 
			+ KEY_SAMPLE_GPS_COURSE + " real null, "
			+ KEY_SAMPLE_GPS_LATITUDE + " real null, " 
			+ KEY_SAMPLE_GPS_LONGITUDE + " real null, "
			+ KEY_SAMPLE_GPS_SPEED + " real null, " 
			+ KEY_SAMPLE_ACC_X + " real null, "
			+ KEY_SAMPLE_ACC_Y + " real null, " 
			+ KEY_SAMPLE_ACC_Z + " real null, "
			+ KEY_SAMPLE_ROT_X + " real null, " 
			+ KEY_SAMPLE_ROT_Y + " real null, "
			+ KEY_SAMPLE_ROT_Z + " real null, "	
			+ "FOREIGN KEY (" + KEY_SAMPLE_DRIVEID + ") REFERENCES " + DRIVE_TABLE_NAME + " (" + KEY_DRIVE_ID + ")"
			+ ");";			

		public VehicleDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Drive is created before Sample, whose foreign key refers to it.
			db.execSQL(DEVICE_TABLE_CREATE);
			db.execSQL(DRIVE_TABLE_CREATE);
			db.execSQL(SAMPLE_TABLE_CREATE);				
			
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Log the version upgrade.
			Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");                      

			// Sample is dropped before Drive, the table its rows refer to; all rows in all three
			// tables are lost.
			db.execSQL("DROP TABLE IF EXISTS " + DEVICE_TABLE_NAME);				
			db.execSQL("DROP TABLE IF EXISTS " + SAMPLE_TABLE_NAME); 
			db.execSQL("DROP TABLE IF EXISTS " + DRIVE_TABLE_NAME); 

			// Create a new one.
			onCreate(db);
		}
	}

	
	/**
	 * Null until open() runs; every data method uses it, so calling one first throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase mDb;
	private VehicleDbOpenHelper mDbHelper;

	public VehicleDbAdapter(Context context) {
		// Only builds the helper; no database file is opened or created until open().
		mDbHelper = new VehicleDbOpenHelper(context, DATABASE_NAME,	null, DATABASE_VERSION);
	}

	// Called to open the database.
	public void open() throws SQLiteException {
		// Runs onCreate on first use or onUpgrade on a version change, and throws SQLiteException
		// if the database cannot be opened for writing.
		mDb = mDbHelper.getWritableDatabase();
	}

	// Called to close the database.
	public void close() {
		// Throws a NullPointerException if open() was never called.
		mDb.close();
	}	

	/**
	 * Writes one sample row and returns its new _id, or -1 if the insert fails, which
	 * SQLiteDatabase.insert reports instead of throwing.
	 */
	public long insertSample(SampleItem sample) {

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SAMPLE_DRIVEID, sample.getDriveId());
		// Stored as milliseconds since the epoch, the form Date.getTime() returns.
		initialValues.put(KEY_SAMPLE_TIMESTAMP, sample.getTimestamp().getTime());
		// Builds pidvalue0 to pidvalue9 from the prefix; for example, i = 3 gives pidvalue3.
		for (int i = 0; i < 10; i++)
			initialValues.put(KEY_SAMPLE_PID_VALUE_X + i, sample.getPidValue(i));
		initialValues.put(KEY_SAMPLE_GPS_ALTITUDE, sample.getGpsAltitude());
		initialValues.put(KEY_SAMPLE_GPS_COURSE, sample.getGpsCourse());
		initialValues.put(KEY_SAMPLE_GPS_LATITUDE, sample.getGpsLatitude());
		initialValues.put(KEY_SAMPLE_GPS_LONGITUDE, sample.getGpsLongitude());
		initialValues.put(KEY_SAMPLE_GPS_SPEED, sample.getGpsSpeed());
		initialValues.put(KEY_SAMPLE_ACC_X, sample.getAccX());
		initialValues.put(KEY_SAMPLE_ACC_Y, sample.getAccY());
		initialValues.put(KEY_SAMPLE_ACC_Z, sample.getAccZ());
		initialValues.put(KEY_SAMPLE_ROT_X, sample.getRotX());
		initialValues.put(KEY_SAMPLE_ROT_Y, sample.getRotY());
		initialValues.put(KEY_SAMPLE_ROT_Z, sample.getRotZ());

		// Insert it into the database.
		return mDb.insert(SAMPLE_TABLE_NAME, null, initialValues);
	}

	// Removes all samples with an id above the given one.
	public void cleanSamples(long interestId) {
		// Example: interestId 100 deletes rows 101, 102 and up and keeps row 100 and below. The id
		// is joined into the SQL rather than bound.
		String where = KEY_SAMPLE_ID + ">" + interestId; 
		mDb.delete(SAMPLE_TABLE_NAME, where, null);
	}
	
	
	/**
	 * Builds the column values shared by insertDrive and updateDrive. _id is left out, so the
	 * insert gets a new key and the update keeps the existing one.
	 */
	private ContentValues setDrive(DriveItem drive) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DRIVE_DRIVESTARTTIME, drive.getDriveStartTime().getTime());
		initialValues.put(KEY_DRIVE_STARTTIME, drive.getStartTime().getTime());
		// With no end time the key is left out. An insert then leaves endtime null, and an update
		// leaves the stored endtime as it was, so an update cannot clear it.
		if (drive.getEndTime() != null )
			initialValues.put(KEY_DRIVE_ENDTIME, drive.getEndTime().getTime());
		initialValues.put(KEY_DRIVE_DEVICE_MODE, drive.getDeviceMode());
		// Stored as 1 or 0; populateDriveList reads any value above 0 as true.
		initialValues.put(KEY_DRIVE_FINALCHUNK, drive.getFinalChunk() ? 1 : 0);
		initialValues.put(KEY_DRIVE_USERID, drive.getUserId());
		initialValues.put(KEY_DRIVE_VIN, drive.getVin());
		initialValues.put(KEY_DRIVE_SERIALNO, drive.getSerialNo());
		initialValues.put(KEY_DRIVE_BOXREMOVED, drive.getBoxRemoved());
		
		// Ten slots each for init pid, init pid value and pid; for example, i = 0 fills initpid0,
		// initpidvalue0 and pid0.
		for (int i = 0; i < 10; i++) {
			initialValues.put(KEY_DRIVE_INIT_PID_X + i, drive.getInitPid(i));
			initialValues.put(KEY_DRIVE_INIT_PID_VALUE_X + i, drive.getInitPidValue(i));
			initialValues.put(KEY_DRIVE_PID_X + i, drive.getPid(i));
		}
		
		return initialValues;
	}
	
	/**
	 * Inserts a new drive row and writes the generated id back into the DriveItem, so later
	 * updateDrive calls find the row.
	 */
	public long insertDrive(DriveItem drive) {
		ContentValues initialValues = setDrive(drive);
		
		// Insert it into the database.
		long id = mDb.insert(DRIVE_TABLE_NAME, null, initialValues);
		// A failed insert returns -1, which is then stored as the id; the long id is narrowed to
		// int.
		drive.setId((int)id);
		return id;
	}	
	
	/**
	 * Rewrites every column of the row whose _id equals drive.getId(); nothing changes if no row
	 * has that id.
	 */
	public void updateDrive(DriveItem drive) {
		ContentValues initialValues = setDrive(drive);
		
		// update database
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(drive.getId());
		mDb.update(DRIVE_TABLE_NAME, initialValues, KEY_DRIVE_ID + "=?", whereArgs);
	}
	
	/**
	 * Run in this order, the pair clears the used flag on all devices and then sets it on the rows
	 * with the bound computerId.
	 */
	public static final String UPDATE_DEVICE_USED1 = "UPDATE Device SET used=0;";
	public static final String UPDATE_DEVICE_USED2 = "UPDATE Device SET used=1 WHERE computerId=?;";
	/**
	 * Closes every drive whose end time is still null in one statement, binding the end time and
	 * the final chunk flag.
	 */
	public static final String UPDATE_END_TIME ="UPDATE Drive SET endtime=?, finalchunk=? WHERE EndTime IS NULL;";
	
	/**
	 * Replaces the whole device table with the given list; an empty list leaves the table empty.
	 */
	public void setDevices(List<DeviceItem> devices) {
		mDb.delete(DEVICE_TABLE_NAME, null, null);
		// One ContentValues object is reused. Every key is put again on each pass, so no value
		// carries over from the previous device.
		ContentValues initialValues = new ContentValues();
		int index = 0;
		for (DeviceItem device : devices) {
			// orderId records list position: 0 for the first device, 1 for the next, and so on.
			initialValues.put(KEY_DEVICE_ORDER_ID, index++);
			initialValues.put(KEY_DEVICE_COMPUTER_ID, device.getComputerId());
			initialValues.put(KEY_DEVICE_DEVICE_NAME, device.getDeviceName());
			// Enums are stored as ordinals, so reordering their constants changes the meaning of
			// rows already stored.
			initialValues.put(KEY_DEVICE_NETWORK_TYPE, device.getNetworkType().ordinal());
			initialValues.put(KEY_DEVICE_NETWORK_NAME, device.getNetworkName());
			initialValues.put(KEY_DEVICE_PIN_CODE, device.getPinCode());
			initialValues.put(KEY_DEVICE_PROTOCOL_TYPE, device.getProtocolType().ordinal());
			initialValues.put(KEY_DEVICE_IMAGE_URL, device.getImageUrl());
			initialValues.put(KEY_DEVICE_DESCRIPTION, device.getDeviceDescription());
			initialValues.put(KEY_DEVICE_USED, device.getUsed());
    		mDb.insert(DEVICE_TABLE_NAME, null, initialValues);
		}		
	}

	/**
	 * Deletes one sample by _id; an id that does not exist raises no error.
	 */
	public void removeSample(long rowIndex) {
		mDb.delete(SAMPLE_TABLE_NAME, KEY_SAMPLE_ID + "=" + rowIndex, null);
	}
	
	/**
	 * Samples go first, so no sample row is left with a driveid whose drive is gone.
	 */
	public void removeDrive(long rowIndex) {
		// first remove samples
		mDb.delete(SAMPLE_TABLE_NAME, KEY_SAMPLE_DRIVEID + "=" + rowIndex, null);
		// then remove drive
		mDb.delete(DRIVE_TABLE_NAME, KEY_DRIVE_ID + "=" + rowIndex, null);
	}
	
	/**
	 * Empties all three tables but keeps them; samples are deleted before drives.
	 */
	public void removeAll() {
		mDb.delete(DEVICE_TABLE_NAME, null, null);
		mDb.delete(SAMPLE_TABLE_NAME, null, null);
		mDb.delete(DRIVE_TABLE_NAME, null, null);
	}
	
	/**
	 * Walks every stored drive in id order and deletes it, finishes it or leaves it alone. Drives
	 * with no user id are deleted together with their samples. Other drives get date as their end
	 * time unless they already have one. The last drive is skipped while gracePeriod is positive
	 * and its last sample is younger than gracePeriod seconds. With finalChunk set, the last drive
	 * is also marked as the final chunk when it is finished.
	 */
	public void endDrives(Date date, int gracePeriod, boolean finalChunk) {

		// get all drives
		List<DriveItem> drives = getDrives();
		
		// loop on drives
		DriveItem drive;
		// 0 means skip, 1 delete, 2 finish; the value is chosen anew for each drive.
		int action;
		for (int i = 0; i < drives.size(); i++) {
			drive = drives.get(i);
			// getDrives orders by _id, so the last drive is the one with the highest id.
			boolean isLastDrive = i == drives.size() - 1;
			final int deleteDrive = 1;
			final int finishDrive = 2;
			
			// decide on drive action
			if (drive.getUserId() == null)
				action = deleteDrive;
			else
				action = finishDrive;
			// Only the last drive can be held back, and only when it would otherwise be finished.
			if (action == finishDrive && gracePeriod > 0 && isLastDrive)
			{
				Date lastSampleTime = drive.getLastSampleTime(this); 
				// With no last sample time, the grace check is skipped and the drive is finished.
				if (lastSampleTime != null)
				{
					// Example: gracePeriod 60 gives 60000 ms. A last sample 30000 ms old keeps the
					// drive open, while one 90000 ms old lets it finish. Age is measured from the
					// current clock, not from date.
					long timeDiff = new Date().getTime() - lastSampleTime.getTime();
					if (timeDiff < gracePeriod * 1000)
						action = 0;
				}
			}
			
			// do drive action
			if (action == deleteDrive) {
				// delete drive and its samples
				removeDrive(drive.getId());
			} else if (action == finishDrive ) {
				// finish drive, it will be sent later; a drive finished before keeps its end
				if (drive.getEndTime() == null)
					drive.setEndTime(date);
				// Other drives keep whatever final chunk flag they were stored with.
				if (isLastDrive && finalChunk)
					drive.setFinalChunk(true);
				// Runs for drives that are already finished too, rewriting their row with their
				// existing end time.
				updateDrive(drive);
			} else {
				// if action==0 means grace period so just ignore this last drive
			}
		}
	}
	
	/**
	 * Same as the three-argument form with no grace period, so the last drive is never held back.
	 */
	public void endDrives(Date date, boolean finalChunk) {
		endDrives(date, 0, finalChunk);
	}
	
	/**
	 * Returns the unfinished drive with the highest id, or null when every drive has an end time
	 * or lacks a user id.
	 */
	public DriveItem findCurrentDrive() {
		List<DriveItem> drives = getNonFinishedDrives();
		if (drives.size() > 0)
			return drives.get(drives.size() - 1);
		else return null;
	}
	
	/**
	 * Returns a cursor over one drive's samples, lowest id first; the caller owns the cursor and
	 * must close it.
	 */
	public Cursor getSamplesCursor(int driveId) {
		return mDb.query(SAMPLE_TABLE_NAME, new String[] {
				KEY_SAMPLE_ID,
				KEY_SAMPLE_TIMESTAMP,
				KEY_SAMPLE_PID_VALUE0,
				KEY_SAMPLE_PID_VALUE1,
				KEY_SAMPLE_PID_VALUE2,
				KEY_SAMPLE_PID_VALUE3,
				KEY_SAMPLE_PID_VALUE4,
				KEY_SAMPLE_PID_VALUE5,
				KEY_SAMPLE_PID_VALUE6,
				KEY_SAMPLE_PID_VALUE7,
				KEY_SAMPLE_PID_VALUE8,
				KEY_SAMPLE_PID_VALUE9,
				KEY_SAMPLE_GPS_ALTITUDE,
				KEY_SAMPLE_GPS_COURSE,
				KEY_SAMPLE_GPS_LATITUDE,
				KEY_SAMPLE_GPS_LONGITUDE,
				KEY_SAMPLE_GPS_SPEED,
				KEY_SAMPLE_ACC_X,
				KEY_SAMPLE_ACC_Y,
				KEY_SAMPLE_ACC_Z,
				KEY_SAMPLE_ROT_X,
				KEY_SAMPLE_ROT_Y,
				KEY_SAMPLE_ROT_Z
				}, KEY_SAMPLE_DRIVEID + " = " + driveId, 
				null, null, null, KEY_SAMPLE_ID + " ASC");	
	}	
	
	/**
	 * Counts every sample row by reading all ids; the cursor is closed before the count is
	 * returned.
	 */
	public int getSamplesCount() {
		Cursor cursor = mDb.query(SAMPLE_TABLE_NAME, new String[] {KEY_SAMPLE_ID}, 
			null, null, null, null, KEY_SAMPLE_ID + " ASC");
		int count = cursor.getCount();
		cursor.close();
		return count;
	}		
	
	/**
	 * Cursor over all drives in id order; the caller must close it.
	 */
	public Cursor getDrivesCursor() {
		return mDb.query(DRIVE_TABLE_NAME, new String[] {
				KEY_DRIVE_ID,
				KEY_DRIVE_DRIVESTARTTIME,
				KEY_DRIVE_STARTTIME,
				KEY_DRIVE_ENDTIME,
				KEY_DRIVE_DEVICE_MODE,
				KEY_DRIVE_FINALCHUNK,
				KEY_DRIVE_USERID,
				KEY_DRIVE_VIN,
				KEY_DRIVE_SERIALNO,
				KEY_DRIVE_BOXREMOVED,
				
				KEY_DRIVE_INIT_PID0,
				KEY_DRIVE_INIT_PID1,
				KEY_DRIVE_INIT_PID2,
				KEY_DRIVE_INIT_PID3,
				KEY_DRIVE_INIT_PID4,
				KEY_DRIVE_INIT_PID5,
				KEY_DRIVE_INIT_PID6,
				KEY_DRIVE_INIT_PID7,
				KEY_DRIVE_INIT_PID8,
				KEY_DRIVE_INIT_PID9,
				
				KEY_DRIVE_INIT_PID_VALUE0,
				KEY_DRIVE_INIT_PID_VALUE1,
				KEY_DRIVE_INIT_PID_VALUE2,
				KEY_DRIVE_INIT_PID_VALUE3,
				KEY_DRIVE_INIT_PID_VALUE4,
				KEY_DRIVE_INIT_PID_VALUE5,
				KEY_DRIVE_INIT_PID_VALUE6,
				KEY_DRIVE_INIT_PID_VALUE7,
				KEY_DRIVE_INIT_PID_VALUE8,
				KEY_DRIVE_INIT_PID_VALUE9,
				
				KEY_DRIVE_PID0,
				KEY_DRIVE_PID1,
				KEY_DRIVE_PID2,
				KEY_DRIVE_PID3,
				KEY_DRIVE_PID4,
				KEY_DRIVE_PID5,
				KEY_DRIVE_PID6,
				KEY_DRIVE_PID7,
				KEY_DRIVE_PID8,
				KEY_DRIVE_PID9
		} , 	
		null, null, null, null, KEY_DRIVE_ID + " ASC");
	}	
	
	/**
	 * Counts all drives, including those without a user id, which getNonFinishedDrives and
	 * getFinishedDrives leave out.
	 */
	public int getDrivesCount() {
		Cursor cursor = mDb.query(DRIVE_TABLE_NAME, new String[] {KEY_DRIVE_ID}, 	
				null, null, null, null, KEY_DRIVE_ID + " ASC");
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Turns each row of the cursor into a DriveItem, in cursor order, and always closes the
	 * cursor, even if reading throws. Columns are found by name, so the cursor must include every
	 * column from getDriveColumns.
	 */
	private List<DriveItem> populateDriveList(Cursor cursor) {
		List<DriveItem> list = new ArrayList<DriveItem>();
		try {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop does not
			// run and an empty list is returned.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				
				int id = cursor.getInt(cursor.getColumnIndex(KEY_DRIVE_ID));
				// drivestarttime becomes the constructor's second argument and starttime its
				// third.
				Date startTime = new Date(cursor.getLong(cursor.getColumnIndex(KEY_DRIVE_DRIVESTARTTIME)));
				Date startTime2 = new Date(cursor.getLong(cursor.getColumnIndex(KEY_DRIVE_STARTTIME)));				
				int endTimeColumn = cursor.getColumnIndex(KEY_DRIVE_ENDTIME);
				// isNull keeps a missing end time as null instead of getLong's 0, which would read
				// as a time at the epoch.
				Date endTime  = cursor.isNull(endTimeColumn) ? null : new Date(cursor.getLong(endTimeColumn));
				short deviceMode = cursor.getShort(cursor.getColumnIndex(KEY_DRIVE_DEVICE_MODE));
				int finalChunk = cursor.getShort(cursor.getColumnIndex(KEY_DRIVE_FINALCHUNK));
				int userIdColumn = cursor.getColumnIndex(KEY_DRIVE_USERID);
				// Null is kept as null, because endDrives deletes drives whose user id is null.
				Integer userId = cursor.isNull(userIdColumn) ? null : cursor.getInt(userIdColumn);
				String vin = cursor.getString(cursor.getColumnIndex(KEY_DRIVE_VIN));
				String serialNo = cursor.getString(cursor.getColumnIndex(KEY_DRIVE_SERIALNO));
				int boxRemoved = cursor.getShort(cursor.getColumnIndex(KEY_DRIVE_BOXREMOVED));
				
				DriveItem drive = new DriveItem(
						id,
						startTime,
						startTime2,
						endTime,
						deviceMode,
						finalChunk > 0,
						userId,
						vin,
						serialNo,
						boxRemoved > 0			
	      		);
				
				// populate the init pid and value and pid columns
				for (int i = 0; i < 10; i++) {
					int initPidColumn = cursor.getColumnIndex(KEY_DRIVE_INIT_PID_X + i);
					String initPid = cursor.isNull(initPidColumn) ? null : cursor.getString(initPidColumn);
					
					int initPidValueColumn = cursor.getColumnIndex(KEY_DRIVE_INIT_PID_VALUE_X + i);
					String initPidValue = cursor.isNull(initPidValueColumn) ? null : cursor.getString(initPidValueColumn);

					int pidColumn = cursor.getColumnIndex(KEY_DRIVE_PID_X + i);
					String pid = cursor.isNull(pidColumn) ? null : cursor.getString(pidColumn);
					
					drive.setInitPid(initPid, i);
					drive.setInitPidValue(initPidValue, i);
					drive.setPid(pid, i);
				}

				list.add(drive);
				cursor.moveToNext();
			}
		}
		finally {
			// call close to avoid cursor leak
			cursor.close();
		}
		return list;		
	}
	
	/**
	 * Must list every column populateDriveList reads, since a missing one makes getColumnIndex
	 * return -1.
	 */
	public String[] getDriveColumns() {
		return new String[] { 
			KEY_DRIVE_ID,
			KEY_DRIVE_DRIVESTARTTIME,
			KEY_DRIVE_STARTTIME,
			KEY_DRIVE_ENDTIME,
			KEY_DRIVE_DEVICE_MODE,
			KEY_DRIVE_FINALCHUNK,
			KEY_DRIVE_USERID,
			KEY_DRIVE_VIN,
			KEY_DRIVE_SERIALNO,
			KEY_DRIVE_BOXREMOVED,
			
			KEY_DRIVE_INIT_PID0,
			KEY_DRIVE_INIT_PID1,
			KEY_DRIVE_INIT_PID2,
			KEY_DRIVE_INIT_PID3,
			KEY_DRIVE_INIT_PID4,
			KEY_DRIVE_INIT_PID5,
			KEY_DRIVE_INIT_PID6,
			KEY_DRIVE_INIT_PID7,
			KEY_DRIVE_INIT_PID8,
			KEY_DRIVE_INIT_PID9,
			
			KEY_DRIVE_INIT_PID_VALUE0,
			KEY_DRIVE_INIT_PID_VALUE1,
			KEY_DRIVE_INIT_PID_VALUE2,
			KEY_DRIVE_INIT_PID_VALUE3,
			KEY_DRIVE_INIT_PID_VALUE4,
			KEY_DRIVE_INIT_PID_VALUE5,
			KEY_DRIVE_INIT_PID_VALUE6,
			KEY_DRIVE_INIT_PID_VALUE7,
			KEY_DRIVE_INIT_PID_VALUE8,
			KEY_DRIVE_INIT_PID_VALUE9,
			
			KEY_DRIVE_PID0,
			KEY_DRIVE_PID1,
			KEY_DRIVE_PID2,
			KEY_DRIVE_PID3,
			KEY_DRIVE_PID4,
			KEY_DRIVE_PID5,
			KEY_DRIVE_PID6,
			KEY_DRIVE_PID7,
			KEY_DRIVE_PID8,
			KEY_DRIVE_PID9
		};
	}
	
	/**
	 * All drives, including those without a user id, ordered by _id.
	 */
	public List<DriveItem> getDrives() {
		Cursor cursor = mDb.query(DRIVE_TABLE_NAME, getDriveColumns(), 
			null, null, null, null, KEY_DRIVE_ID + " ASC");
		return populateDriveList(cursor);
	}
	
	/**
	 * Drives with a user id and no end time yet; findCurrentDrive takes the last of these.
	 */
	public List<DriveItem> getNonFinishedDrives() {
		Cursor cursor = mDb.query(DRIVE_TABLE_NAME, getDriveColumns(), 
			KEY_DRIVE_ENDTIME + " IS NULL AND " + KEY_DRIVE_USERID + " IS NOT NULL" , null, null, null, KEY_DRIVE_ID + " ASC");
		return populateDriveList(cursor);
	}
	
	/**
	 * Drives with both a user id and an end time, lowest id first.
	 */
	public List<DriveItem> getFinishedDrives() {
		Cursor cursor = mDb.query(DRIVE_TABLE_NAME, getDriveColumns(), 
			KEY_DRIVE_ENDTIME + " IS NOT NULL AND " + KEY_DRIVE_USERID + " IS NOT NULL" , null, null, null, KEY_DRIVE_ID + " ASC");
		return populateDriveList(cursor);
	}
	
}
