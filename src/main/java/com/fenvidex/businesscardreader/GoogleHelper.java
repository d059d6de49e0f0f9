/*
 * Remembers which Google account on the device holds the user's credits, gets an OAuth token for
 * it through AccountManager and hands that token to the Cognito provider, so the cloud data
 * belongs to the account. Choosing an account stores its email, resets the cloud identity when it
 * differs, and starts a token request whose callback arrives later. Callers stage counts in the
 * tmp fields and prepareChCountRecgn, then doSync writes them into the dataset and synchronizes;
 * doTransfer uploads files to the S3 bucket.
 */
package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;
import java.util.Arrays;

/**
 * The Google account that keeps the user's credits (chosen on the device, kept in preferences)
 * and the cloud work done for it: the credit dataset sync and file uploads.
 */
public class GoogleHelper {
    private static final String LOG_TAG = "GoogleHelper";
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String TOKEN_TYPE = "oauth2:email";
    /**
     * A fetched token is reused for one hour, after which getTokenMail asks again.
     */
    private static final long TOKEN_LIFETIME = 3600 * 1000L;

    public enum statusOperation {OK, ERROR}

    public interface GoogleHelperCallbackListener {
        void callback(String result, statusOperation status);
    }

    /**
     * The most recently constructed helper; null until one is built.
     */
    private static GoogleHelper instance;
    private Context context;

    public boolean isNewUser = false;
    public String tmpTypeUser = "";
    public int tmpBuyCount;
    public int tmpAllBuyCount;
    public int tmpBuyCorpCount;
    public int tmpAllBuyCorpCount;
    /**
     * Both stay -1 until prepareChCountRecgn runs, so a push before it writes "-1".
     */
    private int chTotalCount = -1;
    private int chUsedCount = -1;
    private String tokenMail = "";
    private long expirationToken;

    public GoogleHelper(Context context) {
        this.context = context.getApplicationContext();
        // Registering here makes the new helper the one getInstance returns, replacing any earlier
        // one.
        instance = this;
        if (isEmailInitial())
            requestToken();
    }

    public static GoogleHelper getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    private static Context appContext() {
        return BaseBusinessCardReaderApplication.getAppContext();
    }

    // ---- accounts

    /** The Google accounts on the device, or null when there are none. */
    public static String[] getAllAccounts(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        // No accounts give null rather than an empty array, which dlgSelectGoogleAcc relies on.
        if (accounts.length == 0)
            return null;
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            names[i] = accounts[i].name;
        return names;
    }

    /**
     * The account choice: Select gives the listener -3, Cancel -2 and Add -1 (offered as
     * R.bool.offerAddGoogleAcc says, and always when there is no account).
     */
    public static void dlgSelectGoogleAcc(final Activity activity, DialogInterface.OnClickListener listener) {
        final String[] accounts = getAllAccounts(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.select_google_acc).setCancelable(false);
        if (accounts != null) {
            // A stored account that is not on the device gives index -1, so the first account is
            // preselected.
            int checked = Math.max(0, Arrays.asList(accounts).indexOf(getEmailAccount()));
            // The preselection is saved at once, so pressing Select without touching the list
            // still reads an account.
            Crm.savePrefsByKey(activity, "sel_google_acc_dlg", accounts[checked]);
            builder.setSingleChoiceItems(accounts, checked, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Crm.savePrefsByKey(activity, "sel_google_acc_dlg", accounts[which]);
                }
            });
            builder.setNeutralButton(R.string.select, listener);
        } else {
            // Cleared so that a choice from an earlier dialog is not read back.
            Crm.savePrefsByKey(activity, "sel_google_acc_dlg", "");
            builder.setMessage(R.string.no_google_acc);
        }
        builder.setNegativeButton(R.string.cancel, listener);
        if (accounts == null || activity.getResources().getBoolean(R.bool.offerAddGoogleAcc))
            builder.setPositiveButton(R.string.add, listener);
        // Set before showing; nothing in this class resets it.
        GlobalVariables.bGoogleAccSelectShow = true;
        builder.show();
    }

    public static String loadSelectedItemGoogleAccDlg(Context context) {
        return Crm.getPrefsByKey(context, "sel_google_acc_dlg");
    }

    public static void startAddGoogleAccActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{ACCOUNT_TYPE});
        activity.startActivity(intent);
    }

    public static boolean isEmailInitial() {
        return !TextUtils.isEmpty(getEmailAccount());
    }

    public static String getEmailAccount() {
        return Crm.getPrefsByKey(appContext(), "google_acc_email");
    }

    public void setEmailAccount(String email) {
        Crm.savePrefsByKey(appContext(), "google_acc_email", email);
        AmazonUtil.setGoogleAccount(context, email);
        requestToken();
    }

    /** Keeps the chosen account; an account first chosen on this device is a new user. */
    public void initialGoogleHelper(String email) {
        // Keys are lower-cased, so the same address in another case counts as known; the check
        // comes before the marker is written, so only the first call reports a new user.
        isNewUser = TextUtils.isEmpty(Crm.getPrefsByKey(appContext(), "known_acc_" + email.toLowerCase()));
        Crm.savePrefsByKey(appContext(), "known_acc_" + email.toLowerCase(), "+");
        setEmailAccount(email);
    }

    /** The chosen account's token while it is valid; else "", and it is fetched again. */
    public String getTokenMail() {
        if (System.currentTimeMillis() < expirationToken)
            return tokenMail;
        // The fetch is asynchronous, so this call returns "" and a later call gets the token once
        // it has arrived.
        requestToken();
        return "";
    }

    /**
     * Asks AccountManager for the chosen account's token. It is kept for TOKEN_LIFETIME and signs
     * the account in to the cloud, so the credit dataset belongs to the account.
     */
    private void requestToken() {
        final String email = getEmailAccount();
        // Cleared before the asynchronous fetch, so getTokenMail returns "" until the new token
        // arrives rather than the previous account's token.
        tokenMail = "";
        expirationToken = 0L;
        // Account names match case-insensitively; if none matches, nothing is requested and the
        // token stays empty.
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE))
            if (account.name.equalsIgnoreCase(email))
                AccountManager.get(context).getAuthToken(account, TOKEN_TYPE, null, false, new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            // The exact, case-sensitive email check drops a token that arrives
                            // after the user has switched accounts.
                            if (!TextUtils.isEmpty(token) && email.equals(getEmailAccount())) {
                                tokenMail = token;
                                expirationToken = System.currentTimeMillis() + TOKEN_LIFETIME;
                                AmazonUtil.setGoogleLogin(context, token);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "requestToken E: " + e.getMessage());
                        }
                    }
                }, null);
    }

    public void setExpirationToken(long expiration) {
        expirationToken = expiration;
        // An expiry of 0 also drops the cached cloud session and fetches a fresh token, so the
        // next sync signs in anew.
        if (expiration == 0L) {
            AmazonUtil.clearCredentials(context);
            requestToken();
        }
    }

    // ---- cloud

    /** The counts the next push ("2...") writes. */
    public void prepareChCountRecgn(int total, int used) {
        chTotalCount = total;
        chUsedCount = used;
    }

    /**
     * Synchronizes the dataset named by the CRM type; a push op (starting with "2") first writes
     * the prepared counts and the totals its letters name.
     */
    public void doSync(String op, Dataset.SyncCallback syncCallback, GoogleHelperCallbackListener listener) {
        try {
            CognitoSyncManager client = AmazonUtil.getSyncManag(context);
            // The dataset is named by the build's CRM type, not by the type currently in use.
            Dataset dataset = client.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
            if (op.startsWith("2")) {
                dataset.put("total", String.valueOf(chTotalCount));
                dataset.put("used", String.valueOf(chUsedCount));
                // Op letters act independently: "2BO" writes both buy totals, each as the stored
                // all-time count plus the staged new purchases, so 10 + 5 writes "15".
                if (op.contains("B"))
                    dataset.put("total_buy", String.valueOf(tmpAllBuyCount + tmpBuyCount));
                if (op.contains("O"))
                    dataset.put("total_buy_corp", String.valueOf(tmpAllBuyCorpCount + tmpBuyCorpCount));
                // The user type is written only with F and a staged, non-empty type.
                if (op.contains("F") && !TextUtils.isEmpty(tmpTypeUser))
                    dataset.put("type_user", tmpTypeUser);
            }
            // The sync outcome reaches syncCallback; listener hears only of exceptions thrown
            // while opening or writing here.
            dataset.synchronize(syncCallback);
        } catch (Exception e) {
            Log.e(LOG_TAG, "doSync E: " + e.getMessage());
            listener.callback(e.getMessage(), statusOperation.ERROR);
        }
    }

    /** pathSpec is "<sub dir> <local path>": the file goes to the bucket as sub dir + its name. */
    public void doTransfer(String pathSpec, TransferListener listener, Context ctx) {
        // pathSpec must contain a space and is split at the first one: "logs/ /data/app/a.zip"
        // gives the key "logs/a.zip".
        int sep = pathSpec.indexOf(' ');
        File file = new File(pathSpec.substring(sep + 1));
        String key = pathSpec.substring(0, sep) + file.getName();
        // Created before the transfer so the SDK can pause and resume uploads when the network
        // drops.
        TransferNetworkLossHandler.getInstance(context);
        TransferUtility transferUtility = TransferUtility.builder()
                .context(context)
                .s3Client(AmazonUtil.getS3Client(context))
                .defaultBucket(AmazonUtil.getBucket())
                .build();
        // The upload runs in the background; its progress and completion reach listener.
        transferUtility.upload(key, file).setTransferListener(listener);
    }
}
