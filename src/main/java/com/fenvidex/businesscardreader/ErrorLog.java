/*
 * Keeps the last CRM task error in static fields for the UI to read; set overwrites all five and
 * logs them, and Clear resets them.
 */
package com.fenvidex.businesscardreader;

/** The last error a CRM task met, kept to be shown to the user. */
public class ErrorLog {
    private static final String LOG_TAG = "ErrorLog";
    public enum TypeTask {LOGIN}

    public static int code;
    public static String title = "";
    public static String text = "";
    public static boolean show;
    public static TypeTask task;

    public static void set(int errCode, String errTitle, String errText, boolean isShow, TypeTask typeTask) {
        code = errCode;
        title = errTitle;
        text = errText;
        show = isShow;
        task = typeTask;
        // A null typeTask is printed as the word null.
        Log.e(LOG_TAG, String.format("%s %d: %s %s", typeTask, errCode, errTitle, errText));
    }

    public static void Clear() {
        code = 0;
        title = "";
        text = "";
        show = false;
        task = null;
    }
}
