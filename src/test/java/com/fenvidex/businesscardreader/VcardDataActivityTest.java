package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VcardDataActivityTest {
    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fieldsAreSavedLoadedAndCleared() {
        GoogleHelper helper = new GoogleHelper(org.robolectric.RuntimeEnvironment.getApplication());
        helper.setEmailAccount("ann@mail.example");
        VcardDataActivity activity = Robolectric.setupActivity(VcardDataActivity.class);
        assertEquals("prefilled from the account", "ann@mail.example", text(activity, R.id.Email));

        ((EditText) activity.findViewById(R.id.FirstName)).setText("Ann");
        ((EditText) activity.findViewById(R.id.Country)).setText("Norway");
        activity.onSaveClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        VcardDataActivity reopened = Robolectric.setupActivity(VcardDataActivity.class);
        assertEquals("Ann", text(reopened, R.id.FirstName));
        assertEquals("Norway", text(reopened, R.id.Country));
        reopened.onClearClick(null);
        assertEquals("", text(reopened, R.id.FirstName));
        assertEquals("", text(reopened, R.id.Email));
    }

    @Test
    public void findVcfShowsAToastASingleFileOrASpinner() throws Exception {
        VcardDataActivity activity = Robolectric.setupActivity(VcardDataActivity.class);
        Spinner spinner = activity.findViewById(R.id.spinnerFoundFiles);
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "notes.txt").createNewFile();

        activity.onFindVcdClick(null);
        assertEquals(activity.getString(R.string.toast_vcf_not_found), ShadowToast.getTextOfLatestToast());

        new File(storage, "Download").mkdirs();
        new File(storage, "Download/ann.vcf").createNewFile();
        ShadowToast.reset();
        activity.onFindVcdClick(null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinner.getVisibility());

        new File(storage, "bob.VCF").createNewFile();
        new File(storage, "Download/cy.vcf").createNewFile();
        activity.onFindVcdClick(null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(3, spinner.getAdapter().getCount());
        assertTrue(spinner.getSelectedItem().toString().toLowerCase().endsWith(".vcf"));
    }
}
