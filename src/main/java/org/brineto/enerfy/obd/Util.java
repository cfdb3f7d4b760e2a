/*
 * Converts dates to and from JSON strings of the form "/Date(millis)/", where parseDate also
 * accepts a trailing "+" or "-" offset that it drops, and builds a text stack trace of the calling
 * methods.
 */
package org.brineto.enerfy.obd;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    public static Date parseDate(JSONObject json, String key) throws JSONException {
        String string = json.getString(key);
        int i1 = string.indexOf("(");
        int i2 = string.indexOf(")");
        int i3 = string.indexOf("+");
        // With no "+", the search for "-" starts two characters after "(", so a leading minus of
        // negative millis is not taken as the offset; "/Date(1500-0100)/" gives end 10 and value
        // 1500.
        if (i3 == -1)
            i3 = string.indexOf("-", i1 + 2);
        if (i1 == -1 || i2 == -1)
            return null;
        // The time zone offset is optional
        int end = i3 != -1 ? Math.min(i2, i3) : i2;
        // Text that is not a whole number here throws NumberFormatException.
        Long val = new Long(string.substring(i1 + 1, end));
        Date date = new Date(val);
        return date;
    }

    public static void toJson(JSONObject json, String key, Date date) throws JSONException {
        json.put(key, "/Date(" + date.getTime() + ")/");
    }

    public static String getStackTrace(){
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder stringBuilder = new StringBuilder();
        boolean first = false;
        for (StackTraceElement stackFrame : stackTrace) {
            if (first){
                stringBuilder.append(stackFrame.getFileName());
                stringBuilder.append(", method ");
                stringBuilder.append(stackFrame.getMethodName());
                stringBuilder.append(", line ");
                stringBuilder.append(stackFrame.getLineNumber());
                stringBuilder.append("\n");
            }
            // Only frames after the first Util.java frame are appended, so the trace starts at
            // this method's caller.
            if((Util.class.getSimpleName() + ".java").equals(stackFrame.getFileName())){
                first = true;
            }
        }
        return stringBuilder.toString();
    }
}
