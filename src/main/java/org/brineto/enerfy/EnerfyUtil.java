/*
 * Converts between Date and the app's JSON text and millisecond forms, optionally shifting by the
 * default time zone's offset. The parser shares two static SimpleDateFormat instances, which are
 * not thread-safe, so it is synchronized.
 */
package org.brineto.enerfy;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EnerfyUtil {

    public static synchronized Date convertFromJsonTimeString(String timeString, boolean applyOffset) {
        if (timeString == null || timeString.equals("null"))
            return null;

        Date dt = null;
        try {
            // With applyOffset, a trailing Z becomes GMT-00:00 so the z pattern reads the time as
            // UTC, e.g. ...10:00:00Z parses as ...10:00:00GMT-00:00. Without it, the Z is dropped
            // and the time is read in the default zone.
            if (timeString.endsWith("Z")) {
                if (applyOffset) {
                    String newTimeString = timeString.substring(0, timeString.length() - 1).concat(
                            "GMT-00:00");
                    dt = _jsonDateFormatZ.parse(newTimeString);
                } else {
                    timeString = timeString.substring(0, timeString.length() - 1);
                    dt = _jsonDateFormat.parse(timeString);
                }
            } else {
                dt = _jsonDateFormat.parse(timeString);
            }
        } catch (ParseException e) {
            // Unparseable text returns null.
            e.printStackTrace();
        }
        return dt;
    }

    public static Date convertFromMs(long ms, boolean applyOffset) {
        if (ms == 0) {
            return null;
        } else {
            // Example: at UTC+1 the offset is 3600000, so ms 7200000 becomes 3600000; convertToMs
            // and convertToWcfTime add that offset back. An ms of 0 means no date.
            long localTicks = applyOffset ? ms - TimeZone.getDefault().getOffset(ms) : ms;
            Date dt = new Date(localTicks);
            return dt;
        }
    }

    public static long convertToMs(Date dt, boolean applyOffset) {
        if (dt == null) {
            return 0;
        } else {
            long ms = dt.getTime();
            ms = applyOffset ? ms + TimeZone.getDefault().getOffset(dt.getTime()) : ms;
            return ms;
        }
    }

    public static String convertToWcfTime(Date dt, boolean applyOffset) {
        if (dt == null) {
            return null;
        } else {
            long ms = dt.getTime();
            ms = applyOffset ? ms + TimeZone.getDefault().getOffset(dt.getTime()) : ms;
            return "/Date(" + ms + ")/";
        }
    }

    // Private

    private static DateFormat _jsonDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static DateFormat _jsonDateFormatZ = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ssz");
}
