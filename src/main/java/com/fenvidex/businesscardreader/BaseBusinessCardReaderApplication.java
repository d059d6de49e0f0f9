package com.fenvidex.businesscardreader;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.billing.Billing;

/**
 * The application: sets the app context before anything logs (Log's storage path is built from
 * it), clears old logs, reads this build's CRM settings and creates the one Billing.
 */
public class BaseBusinessCardReaderApplication extends Application {
    private static final int LOG_KEEP_DAYS = 30;
    private static Context appContext;
    private Tracker mTracker;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must stay first: Log builds its storage path from this context, and the next line
        // already logs.
        appContext = getApplicationContext();
        // Every start deletes logs older than 30 days.
        Log.clearOldLogs(LOG_KEEP_DAYS);
        // Must run before anything reads CrmData; its context is null until then.
        CrmData.init(this);
        new Billing(this);
    }

    /**
     * Synchronized so concurrent first calls still create only one tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Debug builds run in dry-run mode and send no hits.
            analytics.setDryRun(Utils.isDebugMode(this));
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
