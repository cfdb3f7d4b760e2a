/*
 * Holds the fields for one recorded drive item (ids, start and end times, device mode, flags, user
 * id, VIN, serial number and three ten-slot string arrays) and exports its sample rows to a
 * tab-separated UTF-8 text file. Each of the three writers takes the end time from the last sample
 * row via getLastSampleTime, falling back to the stored end time. Each then writes a version digit
 * line, a header and one line per sample row, in the order the VehicleDbAdapter cursor returns
 * them. Every time written is shifted by the current zone and daylight offsets, and every line
 * ends in CRLF.
 */
package org.brineto.enerfy.obd;

import android.database.Cursor;
import android.os.SystemClock;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DriveItem {
	/**
	 * Key passed to VehicleDbAdapter.getSamplesCursor; it is 0 after the shorter constructor until
	 * setId is called.
	 */
	private int mId;
	private Date mDriveStartTime;
	private Date mStartTime;
	private Date mEndTime;
	private int mDeviceMode;
	private boolean mFinalChunk;
	private Integer mUserId;
	private String mVin;
	private String mSerialNo;
	private boolean mBoxRemoved;
	/**
	 * All three arrays are created with exactly ten slots, which matches the fixed loops of ten in
	 * the writers.
	 */
	private String mPids[];
	private String mInitPids[];
	private String mInitPidValues[];
	/**
	 * Set only by the shorter constructor, or later by the setter; the long constructor leaves it
	 * at 0.0.
	 */
	private double mTimeSinceStartup;
	
	/**
	 * CRLF terminator appended after every line of every export format.
	 */
	private static final char[] NewLine = new char[]{'\r', '\n'};
	
	/**
	 * Array slots start as null; the writers turn a null slot into an empty field rather than the
	 * text "null".
	 */
	public DriveItem(int Id, Date DriveStartTime, Date StartTime, Date EndTime, int DeviceMode, boolean FinalChunk, Integer UserId, String Vin, String SerialNo, boolean BoxRemoved) {
		mId = Id;
		mDriveStartTime = DriveStartTime;
		mStartTime = StartTime;
		mEndTime = EndTime;
		mDeviceMode = DeviceMode;
		mFinalChunk = FinalChunk;
		mUserId = UserId;
		mVin = Vin;
		mSerialNo = SerialNo;
		mBoxRemoved = BoxRemoved;
		mInitPids = new String[10];
		mInitPidValues = new String[10];
		mPids = new String[10];
	}

	public DriveItem(Date DriveStartTime, Date StartTime, Date EndTime, int DeviceMode, boolean FinalChunk, Integer UserId, String Vin, String SerialNo, boolean BoxRemoved) {
		this(0, DriveStartTime, StartTime, EndTime, DeviceMode, FinalChunk, UserId, Vin, SerialNo, BoxRemoved);
		// Integer division of milliseconds since boot happens before widening, so the value is
		// whole seconds: 12345678 ms gives 12345.0.
		mTimeSinceStartup = SystemClock.elapsedRealtime()/1000L;
	}	
	
	public int getId() {
		return mId;
	}	
	
	public Date getDriveStartTime() {
		return mDriveStartTime;
	}
	
	public Date getStartTime() {
		return mStartTime;
	}
	
	public Date getEndTime() {
		return mEndTime;
	}
	
	public void setEndTime(Date EndTime) {
		 mEndTime = EndTime;
	}
	
	public int getDeviceMode()  {
		return mDeviceMode;
	}

	public void setDeviceMode(int DeviceMode)  {
		mDeviceMode = DeviceMode;
	}
	
	public boolean getFinalChunk() {
		return mFinalChunk;
	}
	
	public void setFinalChunk(boolean FinalChunk) {
		mFinalChunk = FinalChunk;
	}
	
	public Integer getUserId() {
		return mUserId;
	}

	public void setUserId(Integer UserId) {
		mUserId = UserId;
	}

	public String getVin() {
		return mVin;
	}

	public void setVin(String Vin) {
		mVin = Vin;
	}

	public String getSerialNo() {
		return mSerialNo;
	}

	public void setSerialNo(String SerialNo) {
		mSerialNo = SerialNo;
	}
	
	public boolean getBoxRemoved() {
		return mBoxRemoved;
	}

	public void setBoxRemoved(boolean BoxRemoved) {
		mBoxRemoved = BoxRemoved;
	}	
	
	public void setId(int Id) {
		mId = Id;
	}	
	
	/**
	 * Only the upper bound is checked: an index of 10 or more returns null, while a negative index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getPid(int i) {
		if (i < mPids.length)
			return mPids[i];
		else
			return null;
	}
	
	/**
	 * Writes to index 10 or above are silently dropped.
	 */
	public void setPid(String pid, int i) {
		if (i < mPids.length)
			mPids[i] = pid;
	}

	public String getInitPid(int i) {
		if (i < mInitPids.length)
			return mInitPids[i];
		else
			return null;
	}
	
	public void setInitPid(String initPid, int i) {
		if (i < mInitPids.length)
			mInitPids[i] = initPid;
	}
	
	public String getInitPidValue(int i) {
		if (i < mInitPidValues.length)
			return mInitPidValues[i];
		else
			return null;
	}
	
	public void setInitPidValue(String initPidValue, int i) {
		if (i < mInitPidValues.length)
			mInitPidValues[i] = initPidValue;
	}
	
	public double getTimeSinceStartup() {
		return mTimeSinceStartup;
	}
	
	public void setTimeSinceStartup(double timeSinceStartup) {
		mTimeSinceStartup = timeSinceStartup;
	}
	
	/**
	 * Opens its own samples cursor and reads the timestamp column of the final row as epoch
	 * milliseconds. It returns null when there are no rows. The cursor is closed in the finally
	 * block even if reading the column throws.
	 */
	public Date getLastSampleTime(VehicleDbAdapter db) {
		Cursor c = db.getSamplesCursor(getId());
		try
		{
			if (c.moveToLast())
			{
				int index = c.getColumnIndex("timestamp");
				return new Date(c.getLong(index));
			}
			else
				return null;
		}
		finally
		{
			c.close();
		}
	}
	
	// Shifts a UTC timestamp by the current zone and daylight offsets
	private long toLocalTime(long time)
	{
		// Offsets are read for the current moment, so the same shift applies to every timestamp in
		// one export; with a zone offset of 3600000 ms and a DST offset of 3600000 ms, each time
		// gains 7200000 ms.
		Calendar cal = Calendar.getInstance();
		return time + (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
	}
	
	/**
	 * Same offset sum as toLocalTime but in seconds, e.g. 7200000 ms becomes 7200; it is written
	 * in each header next to the shifted times.
	 */
	private int getTimeZoneSec()
	{
		Calendar cal = Calendar.getInstance();
		return (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/1000;
	}
	
	/**
	 * Layout 3 has a header line with start, end, user id, zone seconds, serial, box-removed as 1
	 * or 0, and device mode. It is followed by three lines of ten tab-terminated fields: init
	 * PIDs, init PID values and PIDs. Each sample line then holds timestamp, longitude, latitude,
	 * pidvalue0 to pidvalue9, speed, altitude and course, each followed by a tab.
	 */
	public void writeToFileVer3(String fileName, VehicleDbAdapter db) throws IOException {
		// Unboxing here throws NullPointerException for a null user id before any cursor or file
		// is opened.
		int userId = getUserId();
		Date startTime = getStartTime();
		// The last stored sample wins over mEndTime; if both are null, building the header throws
		// after the output file has been created.
		Date endTime = getLastSampleTime(db);
		if (endTime == null) endTime = getEndTime();
		
		FileOutputStream outputStream = null;
		BufferedWriter writer = null;
		Cursor c = null;
		try {
			c = db.getSamplesCursor(getId());
			// On an empty cursor isAfterLast is already true, so the file gets only the version
			// line and header.
			c.moveToFirst();
			
			// Opening without append truncates any existing file of that name.
			outputStream = new FileOutputStream(fileName);
			writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			char ver = '3';
			writer.write(ver);
			writer.write(NewLine);
			
			{
				StringBuilder builder = new StringBuilder();
				builder.append(toLocalTime(startTime.getTime())).append('\t').append(toLocalTime(endTime.getTime())).append('\t').append(userId)
					   .append('\t').append(getTimeZoneSec()).append('\t').append(getSerialNo()).append('\t').append(getBoxRemoved() ? 1 : 0)
					   .append('\t').append(getDeviceMode()).append(NewLine);
				for (int i = 0; i < 10; ++i)
					builder.append(getInitPid(i) == null ? "" : getInitPid(i)).append("\t");
				builder.append(NewLine);
				for (int i = 0; i < 10; ++i)
					builder.append(getInitPidValue(i) == null ? "" : getInitPidValue(i)).append("\t");
				builder.append(NewLine);
				for (int i = 0; i < 10; ++i)
					builder.append(getPid(i) == null ? "" : getPid(i)).append("\t");
				builder.append(NewLine);
				writer.write(builder.toString());				
			}
			
			// Each pass formats the current row and then advances with moveToNext at the bottom;
			// the loop ends once the cursor moves past the last row.
			while (!c.isAfterLast()) {
				StringBuilder builder = new StringBuilder();
				Date timestamp;
				int index = c.getColumnIndex("timestamp");
				timestamp = new Date(c.getLong(index));
				builder.append(toLocalTime(timestamp.getTime())).append('\t');
				
				Double gpslongitude = null;
				index = c.getColumnIndex("gpslongitude");
				// The isNull check comes first so that a missing value becomes an empty field
				// between tabs instead of a number, keeping every column in its position.
				if (!c.isNull(index)) gpslongitude = c.getDouble(index);			
				if (gpslongitude != null) builder.append(gpslongitude);
				builder.append('\t');

				Double gpslatitude = null;
				index = c.getColumnIndex("gpslatitude");
				if (!c.isNull(index)) gpslatitude = c.getDouble(index);			
				if (gpslatitude != null) builder.append(gpslatitude);
				builder.append('\t');
				
				for (int i = 0; i < 10; ++i)
				{
					Integer pidvalue = null;
					// Sample columns are named pidvalue0 through pidvalue9, matching the ten PID
					// slots in the header.
					index = c.getColumnIndex("pidvalue" + i);
					if (!c.isNull(index)) pidvalue = c.getInt(index);
					// A stored integer is written in decimal, e.g. 42 becomes "42"; null yields an
					// empty field.
					builder.append(pidvalue != null ? String.format("%d", pidvalue) : "").append("\t");
				}

				Double gpsspeed = null;
				index = c.getColumnIndex("gpsspeed");
				if (!c.isNull(index)) gpsspeed = c.getDouble(index);			
				if (gpsspeed != null) builder.append(gpsspeed);
				builder.append('\t');
				
				Double gpsaltitude = null;
				index = c.getColumnIndex("gpsaltitude");
				if (!c.isNull(index)) gpsaltitude = c.getDouble(index);			
				if (gpsaltitude != null) builder.append(gpsaltitude);
				builder.append('\t');

				Double gpscourse = null;
				index = c.getColumnIndex("gpscourse");
				if (!c.isNull(index)) gpscourse = c.getDouble(index);			
				if (gpscourse != null) builder.append(gpscourse);
				builder.append('\t');
				
				builder.append(NewLine);
				writer.write(builder.toString());
				c.moveToNext();
			}
		}
		finally {
			// The writer is closed first so its buffered text is flushed through to the file; the
			// cursor is closed last.
			if (writer != null) writer.close();
			if (outputStream != null) outputStream.close();
			if (c != null) c.close();			
		}
	}	
	
	/**
	 * Layout 4 uses the same header and the same three ten-field PID lines as layout 3. Each
	 * sample line holds timestamp, pidvalue0 to pidvalue9, altitude, course, latitude, longitude,
	 * speed, accx, accy, accz, rotx, roty and rotz, each tab-terminated.
	 */
	public void writeToFileVer4(String fileName, VehicleDbAdapter db) throws IOException {
		int userId = getUserId();
		Date startTime = getStartTime();
		Date endTime = getLastSampleTime(db);
		if (endTime == null) endTime = getEndTime();
		
		FileOutputStream outputStream = null;
		BufferedWriter writer = null;
		Cursor c = null;
		try {
			// This cursor is separate from the one getLastSampleTime opened and closed above.
			c = db.getSamplesCursor(getId());
			c.moveToFirst();
			
			outputStream = new FileOutputStream(fileName);
			writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			// The digit written here is the only marker of which column order the file uses.
			char ver = '4';
			writer.write(ver);
			writer.write(NewLine);
			
			{
				StringBuilder builder = new StringBuilder();
				builder.append(toLocalTime(startTime.getTime())).append('\t').append(toLocalTime(endTime.getTime())).append('\t').append(userId)
					   .append('\t').append(getTimeZoneSec()).append('\t').append(getSerialNo()).append('\t').append(getBoxRemoved() ? 1 : 0)
					   .append('\t').append(getDeviceMode()).append(NewLine);
				for (int i = 0; i < 10; ++i)
					builder.append(getInitPid(i) == null ? "" : getInitPid(i)).append("\t");
				builder.append(NewLine);
				for (int i = 0; i < 10; ++i)
					builder.append(getInitPidValue(i) == null ? "" : getInitPidValue(i)).append("\t");
				builder.append(NewLine);
				for (int i = 0; i < 10; ++i)
					builder.append(getPid(i) == null ? "" : getPid(i)).append("\t");
				builder.append(NewLine);
				writer.write(builder.toString());				
			}
			
			// Rows are written in cursor order, one CRLF-terminated line each.
			while (!c.isAfterLast()) {
				StringBuilder builder = new StringBuilder();
				Date timestamp;
				int index = c.getColumnIndex("timestamp");
				timestamp = new Date(c.getLong(index));
				builder.append(toLocalTime(timestamp.getTime())).append('\t');			
				
				for (int i = 0; i < 10; ++i)
				{
					Integer pidvalue = null;
					index = c.getColumnIndex("pidvalue" + i);
					if (!c.isNull(index)) pidvalue = c.getInt(index);
					builder.append(pidvalue != null ? String.format("%d", pidvalue) : "").append("\t");
				}

				Double gpsaltitude = null;
				index = c.getColumnIndex("gpsaltitude");
				if (!c.isNull(index)) gpsaltitude = c.getDouble(index);			
				if (gpsaltitude != null) builder.append(gpsaltitude);
				builder.append('\t');

				Double gpscourse = null;
				index = c.getColumnIndex("gpscourse");
				if (!c.isNull(index)) gpscourse = c.getDouble(index);			
				if (gpscourse != null) builder.append(gpscourse);
				builder.append('\t');					
				
				Double gpslatitude = null;
				index = c.getColumnIndex("gpslatitude");
				if (!c.isNull(index)) gpslatitude = c.getDouble(index);			
				if (gpslatitude != null) builder.append(gpslatitude);
				builder.append('\t');				
				
				Double gpslongitude = null;
				index = c.getColumnIndex("gpslongitude");
				if (!c.isNull(index)) gpslongitude = c.getDouble(index);			
				if (gpslongitude != null) builder.append(gpslongitude);
				builder.append('\t');
								
				Double gpsspeed = null;
				index = c.getColumnIndex("gpsspeed");
				if (!c.isNull(index)) gpsspeed = c.getDouble(index);			
				if (gpsspeed != null) builder.append(gpsspeed);
				builder.append('\t');

				// The acceleration and rotation columns are not present in the layout 3 sample
				// lines.
				Double accx = null;
				index = c.getColumnIndex("accx");
				if (!c.isNull(index)) accx = c.getDouble(index);			
				if (accx != null) builder.append(accx);
				builder.append('\t');

				Double accy = null;
				index = c.getColumnIndex("accy");
				if (!c.isNull(index)) accy = c.getDouble(index);			
				if (accy != null) builder.append(accy);
				builder.append('\t');		
				
				Double accz = null;
				index = c.getColumnIndex("accz");
				if (!c.isNull(index)) accz = c.getDouble(index);			
				if (accz != null) builder.append(accz);
				builder.append('\t');
				
				Double rotx = null;
				index = c.getColumnIndex("rotx");
				if (!c.isNull(index)) rotx = c.getDouble(index);			
				if (rotx != null) builder.append(rotx);
				builder.append('\t');
				
				Double roty = null;
				index = c.getColumnIndex("roty");
				if (!c.isNull(index)) roty = c.getDouble(index);			
				if (roty != null) builder.append(roty);
				builder.append('\t');
				
				Double rotz = null;
				index = c.getColumnIndex("rotz");
				if (!c.isNull(index)) rotz = c.getDouble(index);			
				if (rotz != null) builder.append(rotz);			
				
				// The trailing tab after rotz gives the last field the same terminator as every
				// other field.
				builder.append('\t');
				
				builder.append(NewLine);
				writer.write(builder.toString());
				c.moveToNext();
			}
		}
		finally {
			// Closing the writer flushes and closes the stream beneath it before the cursor is
			// released.
			if (writer != null) writer.close();
			if (outputStream != null) outputStream.close();
			if (c != null) c.close();			
		}
	}

	/**
	 * Layout 5 has a header line with start, end, user id, zone seconds, serial and device mode,
	 * with no box-removed field and no PID lines. Each sample line holds timestamp, altitude,
	 * course, latitude, longitude, speed, accx, accy, accz, rotx, roty and rotz, with no pidvalue
	 * columns.
	 */
	public void writeToFileVer5(String fileName, VehicleDbAdapter db) throws IOException {
		int userId = getUserId();
		Date startTime = getStartTime();
		Date endTime = getLastSampleTime(db);
		if (endTime == null) endTime = getEndTime();
		
		FileOutputStream outputStream = null;
		BufferedWriter writer = null;
		Cursor c = null;
		try {
			c = db.getSamplesCursor(getId());
			c.moveToFirst();
			
			outputStream = new FileOutputStream(fileName);
			writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			// Digit 5 marks the shorter header and the sample lines without PID columns.
			char ver = '5';
			writer.write(ver);
			writer.write(NewLine);
			
			{
				StringBuilder builder = new StringBuilder();
				// The device mode sits directly after the serial here, where layouts 3 and 4 put
				// the box-removed flag.
				builder.append(toLocalTime(startTime.getTime())).append('\t').append(toLocalTime(endTime.getTime())).append('\t').append(userId)
					   .append('\t').append(getTimeZoneSec()).append('\t').append(getSerialNo()).append('\t').append(getDeviceMode())
					   .append(NewLine);
				writer.write(builder.toString());				
			}
			
			// The same row loop as the other writers, minus the ten pidvalue columns.
			while (!c.isAfterLast()) {
				StringBuilder builder = new StringBuilder();
				Date timestamp;
				int index = c.getColumnIndex("timestamp");
				timestamp = new Date(c.getLong(index));
				builder.append(toLocalTime(timestamp.getTime())).append('\t');			
				
				Double gpsaltitude = null;
				index = c.getColumnIndex("gpsaltitude");
				if (!c.isNull(index)) gpsaltitude = c.getDouble(index);			
				if (gpsaltitude != null) builder.append(gpsaltitude);
				builder.append('\t');

				Double gpscourse = null;
				index = c.getColumnIndex("gpscourse");
				if (!c.isNull(index)) gpscourse = c.getDouble(index);			
				if (gpscourse != null) builder.append(gpscourse);
				builder.append('\t');					
				
				Double gpslatitude = null;
				index = c.getColumnIndex("gpslatitude");
				if (!c.isNull(index)) gpslatitude = c.getDouble(index);			
				if (gpslatitude != null) builder.append(gpslatitude);
				builder.append('\t');				
				
				Double gpslongitude = null;
				index = c.getColumnIndex("gpslongitude");
				if (!c.isNull(index)) gpslongitude = c.getDouble(index);			
				if (gpslongitude != null) builder.append(gpslongitude);
				builder.append('\t');
								
				Double gpsspeed = null;
				index = c.getColumnIndex("gpsspeed");
				if (!c.isNull(index)) gpsspeed = c.getDouble(index);			
				if (gpsspeed != null) builder.append(gpsspeed);
				builder.append('\t');

				Double accx = null;
				index = c.getColumnIndex("accx");
				if (!c.isNull(index)) accx = c.getDouble(index);			
				if (accx != null) builder.append(accx);
				builder.append('\t');

				Double accy = null;
				index = c.getColumnIndex("accy");
				if (!c.isNull(index)) accy = c.getDouble(index);			
				if (accy != null) builder.append(accy);
				builder.append('\t');		
				
				Double accz = null;
				index = c.getColumnIndex("accz");
				if (!c.isNull(index)) accz = c.getDouble(index);			
				if (accz != null) builder.append(accz);
				builder.append('\t');
				
				
				Double rotx = null;
				index = c.getColumnIndex("rotx");
				if (!c.isNull(index)) rotx = c.getDouble(index);			
				if (rotx != null) builder.append(rotx);
				builder.append('\t');
				
				Double roty = null;
				index = c.getColumnIndex("roty");
				if (!c.isNull(index)) roty = c.getDouble(index);			
				if (roty != null) builder.append(roty);
				builder.append('\t');
				
				Double rotz = null;
				index = c.getColumnIndex("rotz");
				if (!c.isNull(index)) rotz = c.getDouble(index);			
				if (rotz != null) builder.append(rotz);						
				
				
				// Every field, including rotz, ends with a tab before the CRLF.
				builder.append('\t');
				
				builder.append(NewLine);
				writer.write(builder.toString());
				c.moveToNext();
			}
		}
		finally {
			// The writer is closed before the stream and cursor, so buffered output reaches the
			// file first.
			if (writer != null) writer.close();
			if (outputStream != null) outputStream.close();
			if (c != null) c.close();			
		}
	}	
	
	@Override
	public String toString()
	{
		// Formats only the time of day of mStartTime in the default locale's long style; a null
		// start time throws here.
		return DateFormat.getTimeInstance(DateFormat.LONG).format(mStartTime);
	}
}
