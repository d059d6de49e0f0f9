/*
 * Runs the first-launch welcome flow: it asks for runtime permissions, picks the device's Google
 * account, registers that account with the server over a socket request and then moves on to the
 * next setup screen. A Next click goes through an optional camera warning and checkPermission to
 * nextStep. nextStep either starts the next screen at once or opens account selection. Choosing an
 * account in the dialog starts the "anu" request, whose reply arrives as a broadcast and is
 * processed by handleSocketResponse. isSocketRequestRunning is set while a request is in flight
 * and blocks further requests and Next clicks. Successful replies and the fallback paths end in
 * startNextActivity, either directly or through startOldInitialise.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvidex.businesscardreader.billing.Billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntroActivity extends BaseActivity {
    private static String LOG_TAG = "IntroActivity";

    private BroadcastReceiver socketResponseReceiver;
    /**
     * Static, so it survives recreation of the activity; nextStep sets it and onResume reads it to
     * resume account selection after the user returns from another screen, such as the add-account
     * activity.
     */
    private static boolean isGoogleAccSelLunched = false;

    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Set when the autofocus warning is shown, so onNextClick shows it at most once per activity
     * instance.
     */
    private boolean isDlgAboutBadCameraShowed = false;

    /**
     * True from a successful startSocketRequest until the reply is handled or the retries run out;
     * while it is true, onNextClick and startSocketRequest do nothing.
     */
    boolean isSocketRequestRunning = false;
    OCRServerManager oCRServerManager;

    /**
     * Order matters: onCreate copies a prefix of this array, so the last entry, READ_PHONE_STATE,
     * is requested only in multi mode.
     */
    final String[] PERMISSIONS_REQUIRED = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    String[] arr_permission;
    /**
     * Static holder for the chosen account name; it is set when the account is selected and read
     * later by the reply handler and by startOldInitialise to initialise GoogleHelper.
     */
    private static String selectedEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: with 7 entries and multi mode off, reqPermCnt becomes 6 and arr_permission
        // holds the first six permissions.
        int reqPermCnt = PERMISSIONS_REQUIRED.length;
        if (!CrmData.isMultiMode())
            reqPermCnt--;
        arr_permission = new String[reqPermCnt];
        System.arraycopy(PERMISSIONS_REQUIRED, 0, arr_permission, 0, reqPermCnt);

        setContentView(R.layout.intro);

        // The listener only logs the outcome; it is passed to the billing sync in
        // startOldInitialise.
        getResSync = new Billing.GetResultSyncListener() {
            @Override
            public void isSyncSucc(boolean succ) {
                Log.d(LOG_TAG, "isSyncSucc " + succ, 3);
            }

            @Override
            public void needResync() {
                Log.d(LOG_TAG, "needResync", 3);
            }
        };

        Utils.sendStatistic(mTracker, "Welcome Wizard", "Start Welcome", null, 1L);

        // The GDPR dialog is shown on every creation unless the stored "gdprey" value is exactly
        // 2.
        int nPol = Crm.getIntPrefsByKey(this, "gdprey");
        Log.d(LOG_TAG, "onCreate policy " + nPol, 3);
        if (nPol != 2) {
            Utils.showGDPRDlg(this, true);
        }

        // The receiver lives until onDestroy, so a socket result that arrives while the user has
        // left the app is still handled and the running request does not stay set.
        socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };
        IntentFilter socketResponseFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        // Registered as not exported, so only broadcasts sent from within the app reach
        // handleSocketResponse.
        ContextCompat.registerReceiver(this, socketResponseReceiver, socketResponseFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(LOG_TAG, "onStop", 9);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the null check skips unregistering if the
        // receiver was never created.
        if (socketResponseReceiver != null)
            unregisterReceiver(socketResponseReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "onResume()", 9);
        // Account selection has been started but no email is saved yet, so coming back to the
        // screen (for example from the add-account activity) reopens selection. It waits while a
        // permission request is in progress. Otherwise the screen is only refreshed.
        if (isGoogleAccSelLunched && !GoogleHelper.isEmailInitial()) {
            if (!processingRequestPermission)
                selectAndSaveAccount(); // -  select google account
        } else
            onUpdate();
    }

    private void selectAndSaveAccount() {

        Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));

        // A null result means the device has no Google account, so the dialog is shown; its
        // positive button lets the user add one.
        String[] allAccounts = GoogleHelper.getAllAccounts(this);
        if (allAccounts == null) {   // - нема жодного Google-аккаунта
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
            return;
        }

        // Example: with offerAddGoogleAcc false and exactly one account, that account is used
        // without asking; with two accounts, or when adding is allowed, the dialog is shown.
        boolean editAllowed = getResources().getBoolean(R.bool.offerAddGoogleAcc);
        if (!editAllowed && allAccounts.length == 1) { // - якщо тільки один Google-аккаунт і не дозволяється вибирати - то завжди обираєм його
            googleHelper.initialGoogleHelper(allAccounts[0]);
            startNextActivity();
            return;
        }

// - запит вибора Google-аккаунта
        GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
    }

    /**
     * Handles the account dialog buttons: neutral confirms the selection, negative closes the
     * screen, and positive opens the system screen to add an account. After adding, onResume
     * reopens selection when the user returns.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            Log.d(LOG_TAG, "click dlg select acc IntroActivity " + whichButton);
            GlobalVariables.bGoogleAccSelectShow = false;
            String accName;
            switch (whichButton) {
                case DialogInterface.BUTTON_NEUTRAL:
                    accName = GoogleHelper.loadSelectedItemGoogleAccDlg(IntroActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + accName);
                    // An empty selection finishes the activity instead of registering.
                    if (TextUtils.isEmpty(accName)) {
                        Log.e(LOG_TAG, "click select but unkn");
                        finish();
                    } else {
                        Log.d(LOG_TAG, "click select " + accName);
                        // Reuses the shared GoogleHelper instance if one exists and creates one
                        // otherwise, so the later initialisation has an object to work on.
                        if (googleHelper == null) {
                            Log.d(LOG_TAG, "click googleHelper == null");
                            if (GoogleHelper.getInstance() == null) {
                                Log.d(LOG_TAG, "click getInstance == null");
                                googleHelper = new GoogleHelper(IntroActivity.this);
                                if (googleHelper == null) {
                                    Log.e(LOG_TAG, "click select googleHelper = null");
                                    finish();
                                    break;
                                }
                            } else
                                googleHelper = GoogleHelper.getInstance();
                        }
                        Log.d(LOG_TAG, "click initialGoogleHelper");

                        Utils.sendStatistic(mTracker, "Welcome Wizard", "End Welcome", null, 1L);
                        // Stored before the request because the reply arrives later in
                        // handleSocketResponse, which needs the name.
                        selectedEmail = accName;
                        startSocketRequest("anu", accName);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel ");
                    GlobalVariables.needDestroyApk = true;
                    finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add ");
                    GoogleHelper.getInstance();
                    GoogleHelper.startAddGoogleAccActivity(IntroActivity.this);
                    dialog.dismiss();

                    break;
            }
        }
    };

    /**
     * Builds the parameter map for the given action code and hands it to a new OCRServerManager.
     * An empty email shows a toast and sends nothing, and a call made while a request is running
     * is ignored.
     */
    private void startSocketRequest(final String ACTION_TYPE, final String email) {
        Log.d(LOG_TAG, "startSocketRequest " + ACTION_TYPE, 3);
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isSocketRequestRunning) {
            HashMap<String, String> params = new HashMap<>();
            params.put("code", ACTION_TYPE);
            params.put("timeout", "3");

            switch (ACTION_TYPE) {
                case "anu":
                    Log.d(LOG_TAG, "startSocketRequest email " + email, 3);

                    String appOwner = Utils.getOwnerName(this);
                    if (TextUtils.isEmpty(appOwner))
                        appOwner = "unkn";
                    String paramData = String.format("email=%s\nkey=%s\nname=%s\ndescr=Android IntroActivity new User\nnew_user=1", email, "universal_key", appOwner);
                    params.put("param", paramData);
                    break;
            }

            // Replaces any previous manager, so handleSocketResponse compares reply ids against
            // this request only.
            oCRServerManager = new OCRServerManager(this, params, null, null);
            // If the manager cannot start, the running flag stays false and the user can press
            // Next again.
            if (!oCRServerManager.startSocketRequest())
                return;

            isSocketRequestRunning = true;
            Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);
            onUpdate();
        }
    }

    /**
     * Processes the broadcast for the current request. A req_code_result of -1 is success; 0 means
     * a local failure and triggers the next attempt; any other value stops the request, with its
     * text in req_resp.
     */
    private void handleSocketResponse(Intent intent) {
        int recognAvbId = intent.getIntExtra("req_id", -1);
        String data = intent.getStringExtra("req_resp");
        String socketCode = intent.getStringExtra("req_code");
        int result = intent.getIntExtra("req_code_result", 0);

        // A reply whose req_id differs from the manager's active id belongs to an older request
        // and is dropped; if the check throws, the reply is processed anyway.
        if (oCRServerManager != null)
            try {
                oCRServerManager.getRecognIdTime().getMaxDif();
                int recognAvbIdCur = oCRServerManager.getActiveRecognId();
                if (recognAvbId != recognAvbIdCur) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", recognAvbIdCur, recognAvbId), 5);
                    return; // - якщо завершений не той, що маєм запустити - ігноруєм
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());
            }

        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", socketCode, result == -1), 5);
        if (result == -1)       // OK
            switch (socketCode) {
                case "anu":
                    Log.d(LOG_TAG, "ADD_NEW_USER result - " + data, 3);
                    // The reply body is key=value lines, and only "billing" is used. Example:
                    // "status=ok\nbilling=0" gives initBilance "0", so startOldInitialise also
                    // syncs billing. Any other value, including "" when the key is missing,
                    // initialises GoogleHelper and moves on without a sync.
                    String[] pairs = data.split("\n");

                    if (pairs.length > 0) {
                        String initBilance = "";
                        for (int i = 0; i < pairs.length; i++) {
                            String[] keyData = pairs[i].split("=");
                            switch (keyData[0]) {
                                case "billing":
                                    initBilance = keyData[1];
                                    break;
                            }
                        }

                        if ("0".equalsIgnoreCase(initBilance)) {
                            startOldInitialise();
                        } else {
                            GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
                            startNextActivity();
                        }
                    }
                    break;
                default:
                    Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", socketCode), 5);
                    break;
            }

        else if (result == 0) {  // - якась помилка з нашого кінця
            // Returns before clearing the running flag, because the retry keeps the request
            // active.
            tryLaunchNextSocketRequest();
            return;
        } else {
            Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", recognAvbId, data), 1);
            isSocketRequestRunning = false;
            onUpdate();

            // Data shorter than four characters is treated as an error code: "013" falls back to
            // startOldInitialise and other codes are only logged. Longer text is shown to the user
            // as a toast.
            if (!TextUtils.isEmpty(data)) {
                if (data.length() < 4)
                    switch (data) {
                        case "013":
                            startOldInitialise();
                            break;
                        default:
                            Log.d(LOG_TAG, String.format("getSocketConnectResult unhundl error code - (%s)", data), 1);
                            break;
                    }
                else
                    Toast.makeText(this, data, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        isSocketRequestRunning = false;
        onUpdate();
    }

    /**
     * Asks the manager to send the next attempt. When it reports none left, or throws (including
     * when no manager exists), endLaunchNext finishes the flow.
     */
    public void tryLaunchNextSocketRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);
        try {
            if (!oCRServerManager.nextSocketRequest())
            {
                endLaunchNext();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "tryLaunchNextSocketRequest E1: " + e.getMessage());
            endLaunchNext();
        }
    }

    /**
     * Fallback after every attempt has failed: clears the request state and continues with local
     * initialisation, so the user is not stuck on this screen.
     */
    private void endLaunchNext() {
        oCRServerManager = null;
        isSocketRequestRunning = false;
        onUpdate();
        startOldInitialise();
    }

    /**
     * Initialises GoogleHelper with the stored email, starts a billing sync and then leaves the
     * screen; it expects GoogleHelper's shared instance to exist already.
     */
    private void startOldInitialise() {
        GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
        Billing.getBillingPtr().sync(this, getResSync);
        startNextActivity();
    }

    public void showDialogAboutBadCamera() {
        Log.d(LOG_TAG, "showDialogAboutBadCamera");
        isDlgAboutBadCameraShowed = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dlg_msg_camera_without_autofocus);

// Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK button continues along the same permission path as onNextClick.
                if (checkPermission(IntroActivity.this, arr_permission, PERMISSION_REQUEST_CODE)) {
                    nextStep();
                }
            }
        });

        builder.show();
    }

    /**
     * Picks the next screen from the CRM settings: multi mode goes to MultiLogActivity, other
     * supported CRMs go to IntroActivity2Crm, and no CRM support goes to IntroActivity2. The
     * "personal" type stores its preferences and account info and closes this screen without
     * starting another. Every path finishes this activity, so the intro does not stay on the back
     * stack.
     */
    public void startNextActivity() {
        Log.d(LOG_TAG, "startNextActivity " + (googleHelper == null));
        Intent tmpIntent;
        if (Crm.isSupprtCrm(this))
            if (CrmData.isMultiMode())
                tmpIntent = new Intent(getApplicationContext(), MultiLogActivity.class);
            else if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
                PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), true);
                PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_card_image_key), false);
                PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_voice_note_key), false);
                Crm.saveCrmAccountInfo(this, "", "", "x", "", "", false);
                Crm.savePrefsByKey(this, "IntroViewShowed", true);
                finish();
                return;
            } else {
                tmpIntent = new Intent(getApplicationContext(), IntroActivity2Crm.class);
            }
        else
            tmpIntent = new Intent(getApplicationContext(), IntroActivity2.class);
        startActivity(tmpIntent);
        finish();
    }

    public void onNextClick(View v) {
        Log.d(LOG_TAG, "onNextClick " + (googleHelper == null));

        // Ignores clicks while the registration request is in flight.
        if (isSocketRequestRunning)
            return;
        try {
            // Devices without autofocus get a one-time warning, and the dialog's OK button resumes
            // the flow. An exception from the feature check is swallowed, and the flow goes on to
            // permissions.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)
                    && (!isDlgAboutBadCameraShowed)) {
                showDialogAboutBadCamera();
                return;
            }
        } catch (Exception e) {
        }

        // checkPermission returns false after asking the system; in that case the flow continues
        // from onRequestPermissionsResult.
        if (checkPermission(this, arr_permission, PERMISSION_REQUEST_CODE)) {
            nextStep();
        }
    }

    /**
     * Skips account selection when an email is already saved; otherwise records that selection has
     * started, so onResume can resume it.
     */
    private void nextStep() {
        if (GoogleHelper.isEmailInitial())    // -  - якщо вже вибраний і збережений в SharedPref
            startNextActivity();
        else {
            isGoogleAccSelLunched = true;
            selectAndSaveAccount(); // -  select google account
        }
    }

    Billing.GetResultSyncListener getResSync;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        Log.d(LOG_TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                int i = 0;
                // Denied permissions are only logged here; i keeps permissions and grantResults in
                // step.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        String txt = String.format(getString(R.string.permissionDenied), permissions[i]);
                        Log.d(LOG_TAG, "onRequestPermissionsResult " + txt);
                    }
                    i++;
                }
                // Only READ_CONTACTS is mandatory. Without it the app is marked for shutdown and
                // this screen closes; other denials still let the flow continue.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    GlobalVariables.needDestroyApk = true;
                    String txt = String.format(getString(R.string.permissionDenied), Manifest.permission.READ_CONTACTS);
                    Log.i(LOG_TAG, "onRequestPermissionsResult " + txt);
                    Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Writing "first_lunch" makes later checkPermission calls skip the permission
                    // check entirely.
                    Crm.savePrefsByKey(this, "first_lunch", "+");

                    // Makes sure a shared GoogleHelper exists before account selection starts.
                    if (GoogleHelper.getInstance() == null) {
                        new GoogleHelper(this);
                        if (GoogleHelper.getInstance() != null)
                            googleHelper = GoogleHelper.getInstance();
                    }
                    nextStep();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Requests only the permissions not yet granted and returns false while that request is
     * pending. It returns true below Android 6.0 (API 23), once "first_lunch" is saved, or when
     * everything is already granted. The context must be an Activity, because it is cast for the
     * request.
     */
    public static boolean checkPermission(Context context, String[] permissions, int permRequestCode) {
        Log.d(LOG_TAG, "checkPermission", 1);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (TextUtils.isEmpty(Crm.getPrefsByKey(context, "first_lunch")))) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String permission : permissions) {
                int res = ActivityCompat.checkSelfPermission(context, permission);

                if (res != PackageManager.PERMISSION_GRANTED)
                    listPermissionsNeeded.add(permission);
            }

            if (!listPermissionsNeeded.isEmpty()) {
                String[] strArr = new String[listPermissionsNeeded.size()];
                listPermissionsNeeded.toArray(strArr);
                ActivityCompat.requestPermissions((Activity) context, strArr, permRequestCode);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on the intro screen
    }

}
