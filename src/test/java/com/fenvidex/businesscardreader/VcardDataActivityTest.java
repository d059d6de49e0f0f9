/*
 * Robolectric tests of the vCard data screen. They cover filling fields from a Google account
 * through the device contacts, saving, reloading and clearing those fields, and searching external
 * storage for .vcf files. Contacts is a ContentProvider registered under
 * ContactsContract.AUTHORITY that answers the email lookup and the phone lookup with fixed rows;
 * its write methods do nothing. text reads an EditText's current content.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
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

    /** The device's contacts: bob's account is contact 7, with two phone numbers; no profile. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * The answer depends on the end of the URI path and the first selection argument: "emails"
         * with bob's address gives contact 7, and "phones" with "7" gives two numbers. Every other
         * query, profile ones included, gets an empty cursor with the same three columns.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // contact_id, data1 and display_name are the ContactsContract column names the screen
            // reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{"contact_id", "data1", "display_name"});
            if (uri.getPath().endsWith("emails") && "bob@mail.example".equals(args[0]))
                cursor.addRow(new Object[]{"7", "bob@mail.example", "Bob Stone"});
            if (uri.getPath().endsWith("phones") && "7".equals(args[0])) {
                cursor.addRow(new Object[]{"7", "+47 1111 1111", "Bob Stone"});
                cursor.addRow(new Object[]{"7", "+47 2222 2222", "Bob Stone"});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fieldsFromTheChosenAccountAreSavedLoadedAndCleared() {
        GoogleHelper helper = new GoogleHelper(org.robolectric.RuntimeEnvironment.getApplication());
        // ann is saved as the chosen account, which prefills the Email field.
        helper.setEmailAccount("ann@mail.example");
        IntroActivityTest.addGoogleAccounts("ann@mail.example", "bob@mail.example");
        // The provider is registered before the screen starts, so its contact queries reach these
        // rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        VcardDataActivity activity = Robolectric.setupActivity(VcardDataActivity.class);
        assertEquals("prefilled from the account", "ann@mail.example", text(activity, R.id.Email));

        Spinner accounts = activity.findViewById(R.id.spinnerAcc);
        assertEquals(View.VISIBLE, accounts.getVisibility());
        // Index 1 is bob, the second account added.
        accounts.setSelection(1);
        activity.findViewById(R.id.googleAccBtn).performClick();
        // The display name "Bob Stone" is split into first and last name.
        assertEquals("Bob", text(activity, R.id.FirstName));
        assertEquals("Stone", text(activity, R.id.LastName));
        assertEquals("bob@mail.example", text(activity, R.id.Email));
        // Both numbers are read in turn and each overwrites Mobile, so the second one stays.
        assertEquals("the last phone read", "+47 2222 2222", text(activity, R.id.Mobile));
        ((EditText) activity.findViewById(R.id.Country)).setText("Norway");
        activity.onSaveClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // A new screen loads the saved fields, including the hand-typed Country.
        VcardDataActivity reopened = Robolectric.setupActivity(VcardDataActivity.class);
        assertEquals("Bob", text(reopened, R.id.FirstName));
        assertEquals("+47 2222 2222", text(reopened, R.id.Mobile));
        assertEquals("Norway", text(reopened, R.id.Country));
        reopened.onClearClick(null);
        assertEquals("", text(reopened, R.id.FirstName));
        assertEquals("", text(reopened, R.id.Email));
    }

    @Test
    public void findVcfShowsAToastASingleFileOrASpinner() throws Exception {
        VcardDataActivity activity = Robolectric.setupActivity(VcardDataActivity.class);
        Spinner spinner = activity.findViewById(R.id.spinnerFoundFiles);
        // Robolectric's external storage root, where the search looks for files.
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "notes.txt").createNewFile();

        activity.onFindVcdClick(null);
        // Only notes.txt exists, so the not-found toast appears.
        assertEquals(activity.getString(R.string.toast_vcf_not_found), ShadowToast.getTextOfLatestToast());

        new File(storage, "Download").mkdirs();
        new File(storage, "Download/ann.vcf").createNewFile();
        // The reset makes the null below show that finding one file raises no toast.
        ShadowToast.reset();
        activity.onFindVcdClick(null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // A single match is taken without showing the spinner.
        assertEquals(View.GONE, spinner.getVisibility());

        // bob.VCF counts, so the extension match ignores case. With Download searched too, three
        // files fill the now visible spinner.
        new File(storage, "bob.VCF").createNewFile();
        new File(storage, "Download/cy.vcf").createNewFile();
        activity.onFindVcdClick(null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(3, spinner.getAdapter().getCount());
        assertTrue(spinner.getSelectedItem().toString().toLowerCase().endsWith(".vcf"));
    }
}
