/*
 * Starts the launcher IntroActivity under Robolectric and prints its content view tree, plus the
 * title and message of a dialog if one is showing. installPlayBilling registers PlayBillingStub in
 * the shadow package manager with an intent filter for its bind action. It then maps that
 * component to a new PlayBillingStub, so the app's bind reaches that object. print walks the view
 * tree depth first, adding two spaces of indent for each level.
 */
package com.fenvidex.businesscardreader;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.PlayBillingStub;

/** Starts the launcher under Robolectric and prints what its first screen holds (README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The host's part: Play's billing service is the stand-in, bound as com.android.vending's. */
    public static void installPlayBilling(Application app) throws Exception {
        ComponentName service = new ComponentName(PlayBillingStub.PACKAGE, PlayBillingStub.class.getName());
        ShadowPackageManager packageManager = Shadows.shadowOf(app.getPackageManager());
        // addServiceIfNotPresent keeps a repeated call from registering the service twice.
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(PlayBillingStub.BIND_ACTION));
        // A bindService to this component is answered by this PlayBillingStub object.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(service, new PlayBillingStub());
    }

    @Test
    public void start() throws Exception {
        installPlayBilling(RuntimeEnvironment.getApplication());
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        System.out.println("Started " + activity.getClass().getSimpleName() + ", layout intro:");
        // android.R.id.content is the container that holds the activity's own layout.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // No dialog may have been shown, in which case getLatestAlertDialog gives null.
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog on top: \"" + org.robolectric.Shadows.shadowOf(dialog).getTitle() + "\": "
                    + org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Only ids whose top byte is 0x7f, the app's own resource package, get a name. For
        // example, 0x7f0a0012 >>> 24 is 0x7f, while framework ids and the no-id value -1 print
        // without one.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
