package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;

/**
 * Root of the app's screens: the shared analytics tracker and Google account helper.
 */
public class ZeroActivity extends Activity {
    public Tracker mTracker;
    public GoogleHelper googleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so both stay null until a subclass has called super.onCreate.
        mTracker = ((BaseBusinessCardReaderApplication) getApplication()).getDefaultTracker();
        googleHelper = GoogleHelper.getInstance();
    }
}
