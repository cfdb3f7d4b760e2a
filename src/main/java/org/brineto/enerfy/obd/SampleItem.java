package org.brineto.enerfy.obd;

import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;

/**
 * Data sample to store the core informations
 */
public class SampleItem {

    /**
     * The full constructor leaves the time since startup at 0. Only the timestamp constructor sets
     * it.
     */
    public SampleItem(
            int driveId,
            Date timestamp,
            Double gpsAltitude,
            Double gpsCourse,
            Double gpsLatitude,
            Double gpsLongitude,
            Double gpsSpeed,
            Double accX,
            Double accY,
            Double accZ,
            Double rotX,
            Double rotY,
            Double rotZ) {
        mDriveId = driveId;
        mTimestamp = timestamp;
        mGpsAltitude = gpsAltitude;
        mGpsCourse = gpsCourse;
        mGpsLatitude = gpsLatitude;
        mGpsLongitude = gpsLongitude;
        mGpsSpeed = gpsSpeed;
        mAccX = accX;
        mAccY = accY;
        mAccZ = accZ;
        mRotX = rotX;
        mRotY = rotY;
        mRotZ = rotZ;
        // There are 10 fixed PID slots. setPidValue ignores higher indexes and getPidValue returns
        // null for them.
        mPidValues = new Integer[10];
        mRpm = null;
        mSpeed = null;
    }

    /**
     * Sample data storage class
     *
     * @param timestamp     Time of the sample
     */
    public SampleItem(Date timestamp) {
        this(0, timestamp, null, null, null, null, null, null, null, null, null, null, null);
        // Division of longs, so this is whole seconds since boot.
        mTimeSinceStartup = SystemClock.elapsedRealtime() / 1000;
    }
    /**
     * Returns the drive id.
     * @return the driveId
     */
    public int getDriveId() {
        return mDriveId;
    }

    /**
     * @param driveId the driveId to set
     */
    public void setDriveId(int driveId) {
        this.mDriveId = driveId;
    }

    /** Id of the drive */
    private int mDriveId;
    private Date mTimestamp;
    /** PID values. */
    private Integer[] mPidValues;
    /** Seconds since boot when the sample was made. */
    private double mTimeSinceStartup;
    /** Revolution speed. */
    private Integer mRpm;
    /** Speed by the OBD */
    private Integer mSpeed;
    private Double mGpsAltitude;
    private Double mGpsCourse;
    private Double mGpsLatitude;
    private Double mGpsLongitude;
    private Double mGpsSpeed;
    private Double mAccX;
    private Double mAccY;
    private Double mAccZ;
    private Double mRotX;
    private Double mRotY;
    private Double mRotZ;

    /** Get the sample timestamp */
    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * Get the PID value on the index
     *
     * @param index The PID index
     * @return      The value, null if the index is out of range
     */
    public Integer getPidValue(int index) {
        if (index < mPidValues.length)
            return mPidValues[index];
        else
            return null;
    }

    /**
     * Set the PID value on the index
     *
     * @param val   The new value of the PID
     * @param index The PID index
     */
    public void setPidValue(Integer val, int index){
        // Indexes beyond the array are ignored
        if (index < mPidValues.length)
            mPidValues[index] = val;
    }

    /** Get the seconds since boot when the sample was made */
    public double getTimeSinceStartup() {
        return mTimeSinceStartup;
    }

    public void setTimeSinceStartup(double timeSinceStartup) {
        mTimeSinceStartup = timeSinceStartup;
    }

    /** Get the value of the rpm */
    public Integer getRpm() {
        return mRpm;
    }

    public void setRpm(Integer val) {
        mRpm = val;
    }

    /** Get the value of the speed */
    public Integer getSpeed() {
        return mSpeed;
    }

    public void setSpeed(Integer val) {
        mSpeed = val;
    }

    /** Get the value of the gps altitide */
    public Double getGpsAltitude() {
        return mGpsAltitude;
    }

    public void setGpsAltitude(Double gpsAltitude) {
        this.mGpsAltitude = gpsAltitude;
    }

    /** Get the value of the gps course */
    public Double getGpsCourse() {
        return mGpsCourse;
    }

    public void setGpsCourse(Double gpsCourse) {
        this.mGpsCourse = gpsCourse;
    }

    /** Get the value of the gps Latitude */
    public Double getGpsLatitude() {
        return mGpsLatitude;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.mGpsLatitude = gpsLatitude;
    }

    /** Get the value of the gps Longitude */
    public Double getGpsLongitude() {
        return mGpsLongitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.mGpsLongitude = gpsLongitude;
    }

    /** Get the value of the gps Speed */
    public Double getGpsSpeed() {
        return mGpsSpeed;
    }

    public void setGpsSpeed(Double gpsSpeed) {
        this.mGpsSpeed = gpsSpeed;
    }

    public Double getAccX() {
        return mAccX;
    }

    public Double getAccY() {
        return mAccY;
    }

    public Double getAccZ() {
        return mAccZ;
    }

    public Double getRotX() {
        return mRotX;
    }

    public Double getRotY() {
        return mRotY;
    }

    public Double getRotZ() {
        return mRotZ;
    }

    public boolean isEmpty() {
        // True only when both values are present and zero. A missing value counts as not empty.
        if (mRpm != null && mSpeed != null &&
                mRpm.intValue() == 0 && mSpeed.intValue() == 0)
            return true;
        else
            return false;
    }

    public boolean isRpmSpeedDiffering(SampleItem compare) {
        // All four values are needed. A missing one on either side counts as not differing.
        if (mRpm != null && mSpeed != null &&
                compare.mRpm != null && compare.mSpeed != null &&
                (mRpm.intValue() != compare.mRpm.intValue() || mSpeed.intValue() != compare.mSpeed.intValue()))
            return true;
        return false;
    }

    @Override
    public String toString() {
        // Shows only the time of day in the default locale, not the date.
        return DateFormat.getTimeInstance(DateFormat.LONG).format(mTimestamp);
    }
}
