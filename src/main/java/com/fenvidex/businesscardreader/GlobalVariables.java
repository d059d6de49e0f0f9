package com.fenvidex.businesscardreader;

public class GlobalVariables {
    public static String version = "163";
    /**
     * Set when the account dialog is shown; nothing here clears it.
     */
    public static boolean bGoogleAccSelectShow = false;
    /** Set when the user leaves the wizard (cancel or a mandatory permission denied). */
    public static boolean needDestroyApk = false;
    /** True only in the Amazon Appstore build. */
    public static boolean isAmazonApk = false;
    /**
     * Time in ms of the last successful sync; 0 until one is set.
     */
    public static long lastTimeSyncSucc = 0L;
}
