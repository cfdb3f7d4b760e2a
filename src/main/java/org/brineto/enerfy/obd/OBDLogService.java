/*
 * Appends timestamped text lines to a log file and writes some of them to Android logcat. It is a
 * lazily created singleton. The file lives in a "logs" folder under the app's internal files
 * directory and is named after the moment it was opened. The constructor opens the first file, and
 * initNewLog closes it and opens a fresh one. Three logFile overloads format a line and write it
 * under mSyncToken, so lines from different threads don't interleave and the formatters are never
 * used concurrently. File output depends on mLogEnabled (or the forced flag); logcat output from
 * the first and third overloads does not. If no writer was ever opened, every logFile call returns
 * without output.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * сервис, который пишет в лог файл содержимое OBD ProtocolManager
 */
public class OBDLogService {
    //region Constants & Statics

    public static final String TAG = "OBDService";
    public static final String LOG_DIRECTORY = "logs";
    private static OBDLogService singleton;

    /**
     * The context is used only on the first call, which creates the instance; later calls ignore
     * their argument.
     */
    public static OBDLogService getSingleton (final Context context) {
        if(singleton == null){
            singleton = new OBDLogService(context);
        }

        return (singleton);
    }

    //endregion

    //region Fields

    private Object mSyncToken = new Object();
    /**
     * Directory under the files directory, e.g. <filesDir>/logs/.
     */
    private File mLogDir;
    private FileOutputStream mLogStream;
    private OutputStreamWriter mLogWriter;
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;
    private SimpleDateFormat mTimeMsFormat;
    private String mFileName;

    private boolean mLogEnabled;
    private int mAppVersion;

    //endregion

    //region Constructors

    private OBDLogService (final Context context) {
        initLogDir(context);
    }

    //endregion

    //region Methods

    private void initLogDir(final Context context) {
        this.mLogDir = new File(String.format("%s/%s/", context.getFilesDir().getAbsolutePath(), LOG_DIRECTORY));
        if (!this.mLogDir.exists()) {
            this.mLogDir.mkdirs();
        }

        // File names use hyphen-separated year-to-second fields, so they sort by creation time.
        // Two logs opened within the same second get the same name and, because of append mode,
        // share one file.
        this.mDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        this.mTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        // Used for the traffic lines, which keep only seconds and milliseconds, e.g. "07.250".
        this.mTimeMsFormat = new SimpleDateFormat("ss.SSS");

        Date now = new Date();
        this.mFileName = String.format("%s.txt", this.mDateFormat.format(now));
        this.mFileName = this.mLogDir.getAbsolutePath() + "/" + this.mFileName;
        try{
            // Append mode keeps existing content when the computed name already exists.
            this.mLogStream = new FileOutputStream(this.mFileName, true);
            this.mLogWriter = new OutputStreamWriter(this.mLogStream);
        }
        catch (FileNotFoundException e){
            // On failure mLogWriter stays null, which turns every logFile call into a no-op.
            e.printStackTrace();
        }
    }


    public void initNewLog() {
        synchronized (mSyncToken){
            try {
                // Closing the stream is enough because logFile flushes the writer after each
                // write, so no buffered text is lost. If opening the new stream fails, the old
                // closed writer stays in place and later writes fail with IOException, which
                // logFile swallows.
                if (this.mLogStream != null)
                    this.mLogStream.close();
                // TODO: проверить в каком кол-ве и как часто создаются файлы
                Date now = new Date();
                this.mFileName = String.format("%s.txt", this.mDateFormat.format(now));
                this.mFileName = this.mLogDir.getAbsolutePath() + "/" + this.mFileName;
                this.mLogStream = new FileOutputStream(this.mFileName, true);
                this.mLogWriter = new OutputStreamWriter(this.mLogStream);
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    //endregion

    //region Properties

    public String getCurrentFile() {
        return this.mFileName;
    }

    public boolean getLogEnabled () {
        return this.mLogEnabled;
    }

    public void setLogEnabled (boolean value) {
        this.mLogEnabled = value;
    }

    //endregion

    //region Logging

    public void logFile(String info, boolean forced) {
        // Checked before taking the lock, so a service whose file never opened skips formatting
        // entirely.
        if (this.mLogWriter == null) {
            return;
        }
        // Taken before waiting for the lock, so the timestamp records when the call was made
        // rather than when the line was written.
        Date now = new Date();

        synchronized (mSyncToken){
            // the formats are shared: used under the lock
            String data = String.format("%s: %s\r", this.mTimeFormat.format(now), info);
            Log.d(TAG, data);
            try{
                // forced writes to the file even when logging is disabled; the logcat line above
                // is written either way.
                if (this.mLogEnabled || forced) {
                    this.mLogWriter.write(data);
                    this.mLogWriter.flush();
                }
            }
            catch (IOException e){

            }
        }
    }

    public void logFile(boolean direction, String data) {
        if (this.mLogWriter == null) {
            return;
        }
        Date now = new Date();

        synchronized (mSyncToken){
            // direction true is written as OUT, false as IN. This overload never writes to logcat.
            String info = String.format("[%s] %s: %s\r",
                    direction ? "OUT" : "IN", this.mTimeMsFormat.format(now), data);
            try{
                if (this.mLogEnabled) {
                    this.mLogWriter.write(info);
                    this.mLogWriter.flush();
                }
            }
            catch (IOException e){

            }
        }
    }

    public void logFile(boolean direction, byte[] data, int length) {
        if (this.mLogWriter == null) {
            return;
        }
        Date now = new Date();
        String directionText = direction ? "OUT" : "IN";

        StringBuilder sb = new StringBuilder();

        // length must not exceed data.length. For example, bytes 0x41, 0x0D with length 2 produce
        // "41 0D ". The hex string is built outside the lock to keep the locked section short.
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        synchronized (mSyncToken){
            try{
                String timestamp = this.mTimeMsFormat.format(now);
                String info = String.format("[%s] %s: %s\r", directionText, timestamp, sb);
                Log.d(TAG, info);
                if  (this.mLogEnabled) {
                    this.mLogWriter.write(info);
                    this.mLogWriter.flush();
                }
            }
            catch (IOException e){

            }
        }
    }

    //endregion
}
