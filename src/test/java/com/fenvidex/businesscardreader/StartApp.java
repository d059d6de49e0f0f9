package com.fenvidex.businesscardreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher under Robolectric and prints what its first screen holds (README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        System.out.println("Started " + activity.getClass().getSimpleName() + ", layout intro:");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog on top: \"" + org.robolectric.Shadows.shadowOf(dialog).getTitle() + "\": "
                    + org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
