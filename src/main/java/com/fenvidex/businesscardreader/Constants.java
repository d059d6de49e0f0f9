package com.fenvidex.businesscardreader;

public class Constants {
    // sub directories of the upload bucket
    public static final String BUCKET_SUB_DIR_LOGS = "logs/";
    public static final String BUCKET_SUB_DIR_PURCHASE = "purchases/";
    public static final String BUCKET_SUB_DIR_BUY_CLICK = "buy_click/";

    /**
     * Where the servers are: a system property of that name points a request at another host
     * (the stand-ins in stubs/ on this machine); unset, the given real host is used.
     */
    public static String setting(String name, String realValue) {
        // System properties are per process. An unset name returns realValue as given, so passing
        // null tests whether it is set.
        return System.getProperty(name, realValue);
    }
}
