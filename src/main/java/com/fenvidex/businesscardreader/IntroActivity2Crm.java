package com.fenvidex.businesscardreader;

import android.app.Activity;

/** A screen of the app that only opens here; its content is not part of this build. */
public class IntroActivity2Crm extends Activity {
}
