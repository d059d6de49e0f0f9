/*
 * Edits the user's own contact card for export, with 13 text fields each paired by index with a
 * key in the "Prefs" SharedPreferences. On creation it restores the stored values if
 * "vcf_data_saved" is true. Otherwise it prefills the fields from the device owner profile, the
 * phone's line-1 number and the Google helper's email. A button fills the name, email and mobile
 * from the contact that matches a chosen Google account. Saving writes every field and sets the
 * saved flag only when at least one field is non-empty. The find button searches for ".vcf" files
 * and lists them in a spinner when more than one is found.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.SmartSeekFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VcardDataActivity extends BaseActivity {
    private static String LOG_TAG = "VcardDataActivity";
    /**
     * After onCreate this is never null; with no accounts it holds a single empty string, which
     * onGoogleAccClick passes to dataAcc, and dataAcc then runs no query.
     */
    private String[] acc = null;
    /**
     * Parallel to ID: entry i is the preferences key for the field whose view id is ID[i], so both
     * arrays must keep the same order and length.
     */
    String[] PREFS_VCF = {"vcf_fn", "vcf_ln", "vcf_ph_w", "vcf_ph_m", "vcf_email", "vcf_web", "vcf_comp", "vcf_job_title", "vcf_street", "vcf_city", "vcf_reg", "vcf_zip", "vcf_country"};
    int[] ID = {R.id.FirstName, R.id.LastName, R.id.Work, R.id.Mobile, R.id.Email, R.id.Web, R.id.Company, R.id.JobPosition, R.id.StreetAddress, R.id.City, R.id.Region,
            R.id.ZipCode, R.id.Country};
    /**
     * Assigned only when there is more than one account; onGoogleAccClick reads it only in that
     * same case.
     */
    private Spinner spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vcard_data);
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            callingIntent.getBooleanExtra("Prefs", false);
        }
        // Hands the current activity to the shared Google helper when it exists.
        if (GoogleHelper.getInstance() != null) {
            GoogleHelper.getInstance().setContext(this);
        }
        acc = GoogleHelper.getAllAccounts(this);
        if (acc == null) {
            acc = new String[]{""};
        } else if (acc.length > 1) {
            spinner = (Spinner) findViewById(R.id.spinnerAcc);
            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, acc));
        }
        // The flag is true only after a save in which some field was non-empty, so an all-empty
        // save makes the next visit prefill again.
        if (getSharedPreferences("Prefs", MODE_PRIVATE).getBoolean("vcf_data_saved", false)) {
            loadDataFromShPref();
        } else {
            dataFromProfile();
            // If Email is still blank after the profile prefill, it is filled with
            // googleHelper.getEmailAccount(), provided googleHelper is set.
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.Email)).getText().toString())) {
                if (googleHelper != null)
                    ((EditText) findViewById(R.id.Email)).setText(googleHelper.getEmailAccount());
            }
        }
    }

    public void onCancelClick(View view) {
        Log.d(LOG_TAG, "onCancelClick ");
        // Cancel and back both finish with RESULT_CANCELED and leave the stored values unchanged.
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    public void onSaveClick(View view) {
        Log.d(LOG_TAG, "onSaveClick ");
        // Values are committed before the result is set and the activity finishes.
        saveDataToShPref();
        this.setResult(RESULT_OK);
        this.finish();
    }

    public void onClearClick(View view) {
        Log.d(LOG_TAG, "onClearClick ");
        // Clears only the screen; the stored values change only when Save is pressed.
        clearAllFields();
    }

    public void onGoogleAccClick(View view) {
        // With several accounts, the one chosen in the accounts spinner.
        String account = acc[0];
        if (acc.length > 1) {
            account = spinner.getSelectedItem().toString();
        }
        Log.d(LOG_TAG, "onGoogleAccClick " + account);
        dataAcc(account);
        // Runs after dataAcc, so a non-empty profile name overwrites the account contact's name,
        // and a matching line-1 number overwrites its mobile.
        dataFromProfile();
    }

    public void onFindVcdClick(View view) {
        Log.d(LOG_TAG, "onFindVcdClick ");
        SmartSeekFile smartSeekFile = new SmartSeekFile();
        // A null result means no file was found and only a toast is shown. With exactly one file,
        // nothing in the view changes here.
        String[] names = smartSeekFile.seek(".vcf");
        if (names == null) {
            Toast toast = Toast.makeText(VcardDataActivity.this, R.string.toast_vcf_not_found, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (names.length > 1) {

            Spinner spinner = (Spinner) findViewById(R.id.spinnerFoundFiles);
            spinner.setVisibility(View.VISIBLE);

            TextView tv = (TextView) findViewById(R.id.filePath);
            tv.setVisibility(View.GONE);

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setSelection(0);
            // Opens the dropdown immediately, with the first file preselected.
            spinner.performClick();

        }
    }

    private void dataFromProfile() {
        Log.d(LOG_TAG, "dataFromProfile ");
        try {
            // The owner profile provider is queried only on API 14 (ICE_CREAM_SANDWICH) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                String[] mProjection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Photo.PHOTO_ID};
                Cursor mProfileCursor = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, mProjection, null, null, null);

                int count = mProfileCursor.getCount();

                mProfileCursor.moveToFirst();

                int position = mProfileCursor.getPosition();
                // Names are read only when the profile query returns exactly one row.
                if (count == 1 && position == 0) {
                    for (int i = 0; i < 2; i++) {
                        String profileName = mProfileCursor.getString(0);
                        long photoId = mProfileCursor.getLong(1);
                        Log.d(LOG_TAG, "names; name: " + profileName + "; photoId" + photoId, 1);
                        if (!TextUtils.isEmpty(profileName)) {

                            String delims = " ";
                            // Only the first two space-separated tokens are used: "A B C" gives
                            // given "A" and family "B", and a single word leaves the family name
                            // empty.
                            String[] tokens = profileName.split(delims);
                            String given = tokens[0];
                            String family = "";
                            if (tokens.length > 1) {
                                family = tokens[1];
                            }
                            Log.d(LOG_TAG, "given " + given + "; family " + family, 1);
                            ((EditText) findViewById(R.id.FirstName)).setText(given);
                            ((EditText) findViewById(R.id.LastName)).setText(family);
                            break;
                        }

                    }
                }
                mProfileCursor.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "dataFromProfile; E2: " + e.getMessage());
        }
        try {
            TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (!TextUtils.isEmpty(tMgr.getLine1Number())) {
                // Accepts a '+' followed by 10 to 15 digits or spaces, matching the whole string.
                // "+15550100000" matches, while a number without '+' is logged but not put in
                // Mobile.
                Pattern PHONE_PATTERN = Pattern.compile("^(\\+[\\d\\s]{10,15})$");
                Matcher matcher = PHONE_PATTERN.matcher(tMgr.getLine1Number());
                if (matcher.matches()) {
                    ((EditText) findViewById(R.id.Mobile)).setText(tMgr.getLine1Number());
                }
                Log.d(LOG_TAG, "dataFromProfile; phoneNumber " + tMgr.getLine1Number() + " " + tMgr.getDeviceId(), 5);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "dataFromProfile; E3: " + e.getMessage());
        }

    }

    public void dataAcc(String emailAccount) {
        String contactID = null, contactEmail = null, contactName = null, contactPhone = null;
        // DB Query
        if (!TextUtils.isEmpty(emailAccount)) {
            ContentResolver cr = getContentResolver();
            // "data1" is the email address column, so this selects every email row equal to the
            // account name.
            Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "data1 = ?", new String[]{emailAccount}, null);
            while (emailCur.moveToNext()) {
                contactID = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                contactEmail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                String displayName = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // Across all matching rows the longest display name is kept, while the contact id
                // and email come from the last row read.
                if (contactName == null || displayName.length() > contactName.length()) contactName = displayName;
                Log.d(LOG_TAG, "Got contacts ID " + contactID + " Email : " + contactEmail + " Name : " + contactName);
            }
            emailCur.close();
            // Phone numbers
            if (contactID != null) {
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactID}, null);
                while (pCur.moveToNext()) {
                    // When the contact has several phone numbers, the last row returned wins.
                    contactPhone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    Log.d(LOG_TAG, "Got contacts phone " + contactPhone);
                }
                pCur.close();
            }
        }
        // Fields are overwritten only for values that were found; anything still null leaves the
        // current text in place.
        if (contactName != null) {
            String[] tokens = contactName.split(" ");
            ((EditText) findViewById(R.id.FirstName)).setText(tokens[0]);
            ((EditText) findViewById(R.id.LastName)).setText(tokens.length > 1 ? tokens[1] : "");
        }
        if (contactEmail != null)
            ((EditText) findViewById(R.id.Email)).setText(contactEmail);
        if (contactPhone != null)
            ((EditText) findViewById(R.id.Mobile)).setText(contactPhone);
    }

    private void saveDataToShPref() {
        Log.d(LOG_TAG, "saveDataToShPref", 9);
        boolean fill = false;
        String sValue;
        SharedPreferences mSharedPreferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // fill becomes true at the first non-empty field, so the saved flag is false only when all
        // 13 fields are empty. commit() writes synchronously before the activity finishes.
        for (int i = 0; i < PREFS_VCF.length; i++) {
            sValue = ((EditText) findViewById(ID[i])).getText().toString();
            editor.putString(PREFS_VCF[i], sValue);
            if (!fill) {
                if (!TextUtils.isEmpty(sValue))
                    fill = true;
            }
        }
        editor.putBoolean("vcf_data_saved", fill);
        editor.commit();

    }

    private void loadDataFromShPref() {
        Log.d(LOG_TAG, "loadDataFromShPref", 9);

        for (int i = 0; i < PREFS_VCF.length; i++) {
            ((EditText) findViewById(ID[i])).setText(getSharedPreferences("Prefs", MODE_PRIVATE).getString(PREFS_VCF[i], ""));
        }
    }

    private void clearAllFields() {
        Log.d(LOG_TAG, "clearAllFields", 9);
        for (int i = 0; i < PREFS_VCF.length; i++) {
            ((EditText) findViewById(ID[i])).setText("");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);
    }
}
