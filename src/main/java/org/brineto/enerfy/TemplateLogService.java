/*
 * A process-wide singleton that appends timestamped lines to Template.log in the app's files
 * directory, but only when EnerfyApp reports a test version. Otherwise the writer stays null and
 * logFile, clearLog and flushFile return at once. Each line is "time<TAB>message\n" and is also
 * sent to logcat. getLoggedLines reads the file back newest first, and clearLog truncates it;
 * writes and clears share the lock used to create the instance.
 */
package org.brineto.enerfy;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemplateLogService {

    private FileOutputStream mLogStream;
    private OutputStreamWriter mLogWriter;

    /**
     * Double-checked locking on a volatile field; the application context is stored so that a
     * passed-in activity is not kept alive.
     */
    public static TemplateLogService getInstance(Context ctx) {
        if (mInstance == null) {

            synchronized (mSyncToken) {
                if (mInstance == null)
                    mInstance = new TemplateLogService(ctx.getApplicationContext());
            }
        }
        return mInstance;
    }

    private Context mContext;
    private String mFileName;
    private boolean mLogEnabled;

    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;
    private SimpleDateFormat mTimeMsFormat;

    public static class LogLineInfo {

        private String _logTime;
        private String _message;

        public LogLineInfo(){

        }

        public LogLineInfo(String logTime, String message) {
            _logTime = logTime;
            _message = message;
        }

        public String getLogTime() {
            return _logTime;
        }
        public void setLogTime(String time) {
            _logTime = time;
        }
        public String getMessage() {
            return _message;
        }
        public void setMessage(String message) {
            _message = message;
        }
    }

    private static volatile TemplateLogService mInstance;
    /**
     * Guards creation of the instance and also the writer in logFile and clearLog.
     */
    private static Object mSyncToken = new Object();

    /**
     * Joins the stream's lines as UTF-8, each ending in "\n", and closes the stream even if
     * reading fails.
     */
    protected String convertStreamToString(java.io.InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        return sb.toString();
    }

    private TemplateLogService(android.content.Context ctx) {
        mContext = ctx;
        EnerfyApp app = EnerfyApp.getSingleton(mContext);
        // Whether logging is on is fixed here, at construction.
        mLogEnabled = app.isTestVersion();
        File dir = new File(mContext.getFilesDir().getAbsolutePath());

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        mTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        mTimeMsFormat = new SimpleDateFormat("ss.SSS");

        mFileName = "Template.log";

        mFileName = dir.getAbsolutePath() + "/" + mFileName;
        if (mLogEnabled == false)
            return;

        try {
            // Append mode keeps earlier lines across restarts; if opening fails, the writer stays
            // null and logging is off.
            mLogStream = new FileOutputStream(mFileName, true);
            mLogWriter = new OutputStreamWriter(mLogStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void logFile(String message) {

        if (mLogWriter == null)
            return;

        Date d = new Date();

        // For example, "started" logged at 12:00:00.250 gives "12:00:00.250\tstarted\n".
        String msg = String.format("%s\t%s\n", mTimeFormat.format(d), message);

        Log.d(TAG, msg);

        synchronized (mSyncToken) {
            try {
                mLogWriter.write(msg);
                // Flushed after every line so the file stays current if the process dies.
                mLogWriter.flush();
            } catch (IOException e) {
            }
        }
    }

    public void clearLog() {

        if (mLogWriter == null)
            return;

        synchronized (mSyncToken) {
            try {
                mLogStream.close();
                // Reopening with append set to false truncates the file to empty.
                mLogStream =  new FileOutputStream(mFileName, false);
                mLogWriter = new OutputStreamWriter(mLogStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public List<LogLineInfo> getLoggedLines() {

        List<LogLineInfo> data = new ArrayList<LogLineInfo>();

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(mFileName);
            try {

                String logContent = convertStreamToString(fis);

                String[] lines = logContent.split("\n");

                // Walks the lines backwards so the newest comes first.
                for (int i = lines.length - 1; i >= 0; --i) {
                    String line = lines[i];

                    if (line.length() == 0)
                        continue;

                    // A message that itself contains a tab keeps only the part before that tab.
                    String[] values = line.split("\t");

                    LogLineInfo info = new LogLineInfo();
                    info.setLogTime(values[0]);
                    // Continuation lines of multi-line messages carry no tab
                    info.setMessage(values.length > 1 ? values[1] : "");
                    data.add(info);
                }

            } finally {
                if (fis != null)
                    fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Flushes the writer and then the underlying stream; errors are ignored.
     */
    public void flushFile() {
        if (mLogWriter == null)
            return;
        try {
            mLogWriter.flush();
            mLogStream.flush();
        } catch (IOException e) {
        }

    }

    public static final String LOG_DIRECTORY = "logs";
    public static final String TAG = "OBDService";
}
