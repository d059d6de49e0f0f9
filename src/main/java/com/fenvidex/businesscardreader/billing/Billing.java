/*
 * Tracks how many card recognitions an account has bought, used and still has, keeps these counts
 * in SharedPreferences and in a Cognito Sync dataset, and blocks recognition with purchase dialogs
 * when the credit runs out. A sync starts with sync(), which calls doSync("1S") through
 * GoogleHelper. SyncCallBack.onSuccess reads the server totals and adds any pending local
 * purchases, granted credits and recognitions. If anything is pending, it asks GoogleHelper to
 * write new totals and relaunches the operation as phase "2", whose success clears those pending
 * local values. Used and total counts live in static fields, where -1 means not yet known.
 * Purchases are also written as text rows to a local file, handed to GoogleHelper.doTransfer with
 * an S3 TransferListener, and deleted once the transfer completes.
 */
package com.fenvidex.businesscardreader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.billing.IInAppBillingService;
import com.fenvidex.businesscardreader.AmazonUtil;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Constants;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.ZeroActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Billing {
    private static final String LOG_TAG = "Billing";

    /**
     * Holds the first instance constructed; later constructions keep this pointer and only log an
     * error.
     */
    private static Billing billingPtr = null;

    /**
     * Set on first launch, or when the dataset lacked or had unreadable total or used values.
     * Phase 1 then queues a "C" operation so the corrected totals are written back even when
     * nothing local is pending.
     */
    private boolean isNeedChangeCount = false;

    // save sync operations
    private String lastSyncOp = "";

    /**
     * Passed to GoogleHelper.doSync next to the dataset callback; every result it reports goes
     * straight to viewResult.
     */
    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;

    /**
     * Static count of consecutive failed syncs, reset to zero by each successful one; onFailure
     * keeps retrying while it stays at 3 or below.
     */
    private static int failedSyncAtempt;

    /**
     * Dataset named after the current CRM type, reopened in onDatasetsMerged to receive the
     * records copied from merged datasets.
     */
    private Dataset ourDataset;
    
    /**
     * True from doSync until viewResult runs; sync() refuses to start another run while it is set.
     */
    private boolean inProcceed;

    /**
     * Static context read by all static preference helpers. Every constructor call overwrites it,
     * so the most recently constructed Billing's context is used; the getLast...ForBilling_1
     * readers return -1 instead of failing while it is still null.
     */
    private static Context context = null;
    
    /**
     * Used recognitions as last stored by a successful sync; -1 means not known yet.
     */
    private static int usedCount = -1;

    /**
     * Besides the in-memory value, billing type "1" also persists the count under pref_lst_us,
     * where getLastUsedCountForBilling_1 reads it back. Write failures, such as a missing context,
     * are ignored.
     */
    public static void setUsedCount(int usedCount) {
    	 Billing.usedCount = usedCount;
    	 
    	 if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
             try {
                 Crm.savePrefsByKey(context, "pref_lst_us", usedCount);
            } catch (Exception e) {
            }
         }
	}

    /**
     * Total allowance as last stored by a successful sync; -1 until one succeeds or after
     * countsToMinusOne.
     */
    private static int totalCount = -1;

    /**
     * Same rule as setUsedCount: billing type "1" also persists the total under pref_lst_tt.
     */
    public static void setTotalCount(int totalCount) {
    	 Billing.totalCount = totalCount;
    	 
    	 if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
    		 try {
                 Crm.savePrefsByKey(context, "pref_lst_tt", totalCount);
            } catch (Exception e) {
            }
         }
	}

	/**
	 * Extra recognitions granted from the neutral button of the out-of-credit dialog.
	 * getTotalCount adds them only for billing type "1", and isCanRecognize clears them on the
	 * first check that finds credit available.
	 */
	private static int extrCredit;
    
    /**
     * Recognitions granted locally and not yet written to the server. getTotalCount adds them for
     * billing type "0", phase 1 of a sync adds them to the new total under letter "C", and phase 2
     * resets them to zero.
     */
    private int countChangeDifference;
    
    // true = we will display Rate application Dialog box each 10 recognitions
    // , else we will display Rate application Dialog box once
    boolean rateLatter = false;

    /**
     * Context from the latest sync() call. The callbacks cast it to Activity to run on its UI
     * thread and to show toasts, so it must be an Activity and must be set before any callback
     * arrives.
     */
    private Context ctx = null;
    private GetResultSyncListener getResultSyncListener = null;

    IInAppBillingService mService;
    
    /**
     * Created lazily by doSync and reused for every operation, so each dataset event reads the
     * same shared lastSyncOp.
     */
    private SyncCallBack syncCallback;

    public static SkuDetails skuDetails;
    
    /**
     * Number of entries checked in skusCorp and skusCorpValues, which are parallel arrays:
     * skusCorp[i] grants skusCorpValues[i] recognitions.
     */
    public static final int skuCorpCount = 4;
    public static String[] skusCorp = { "1000corpcards", "2500corpcards", "5000corpcards", "8000corpcards"};

    public static final int[] skusCorpValues = {1000, 2500, 5000, 8000};

    /**
     * Constructing a Billing also makes sure a GoogleHelper singleton exists (or points the
     * existing one at this context), wires GoogleHelper results to viewResult, and loads the saved
     * rate-later flag.
     */
    public Billing(Context context) {
        super();

        Billing.context = context;

        Log.d(LOG_TAG, "Init", 3);

        if (GoogleHelper.getInstance() == null) {
            new GoogleHelper(context);
            Log.d(LOG_TAG, "googleHelper is null = " + (GoogleHelper.getInstance() == null), 3);
        } else {
            GoogleHelper.getInstance().setContext(context);
        }

        if (billingPtr == null) {
            billingPtr = this;
        } else {
            Log.e(LOG_TAG, "billingPtr() - billingPtr != null", 1);
        }
        
        // callback 
        ghCallbackListener = new GoogleHelper.GoogleHelperCallbackListener() {

            @Override
            public void callback(String result, GoogleHelper.statusOperation status) {
                viewResult(result, status);
            }
        };

        load();
    }

    public void setCountChangeDifference(int countChangeDifference) {
        this.countChangeDifference = countChangeDifference;
    }

    public static Billing getBillingPtr() {
        return billingPtr;
    }

    /**
     * Marks both counts as unknown. Until the next successful sync, getTotalCount returns -1 for
     * billing type "0", and isCanRecognize lets a negative total through.
     */
    public static void countsToMinusOne() {
        usedCount = -1;
        totalCount = -1;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Records a purchase locally for the current account. A regular purchase accumulates, so 100
     * already stored plus 250 bought stores 350. On the corporate price page the previous value is
     * ignored, so the new count replaces the old one, and the account's recognizeCorpBuyDone flag
     * is reset to 0. A zero count, an uninitialised email or a missing GoogleHelper only logs an
     * error.
     */
    private void saveBoughtToShPref(int bought) {
        Log.d(LOG_TAG, "saveBoughtToShPref = " + bought, 1);

        boolean isCorp = Crm.isBillingCorpPricePage(context);
        
        if (bought != 0 && GoogleHelper.isEmailInitial() && GoogleHelper.getInstance() != null) {
            int prevBought = isCorp ? 0 : getBuyCount();
        	String cCorp = isCorp ? "corp_" : "";

            // Encoded with Utils.getEncrStrBought; getBuyCount and getBuyCorpCount read it back
            // with Utils.getDecrStrBought.
            String strBought = Utils.getEncrStrBought(prevBought + bought);

            String shortFileName = "";
            String purchaseData = "";

            final int refresh_version = 163;

            try {
                Calendar calendar = Calendar.getInstance();
                
                SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US);

                String identityId = AmazonUtil.getIdentityId(context);

                // Each purchase becomes one row holding the timestamp, the count bought, the fixed
                // value 163 in parentheses and the id from AmazonUtil.getIdentityId.
                String newBuyRow = String.format("%s %d (%d) %s", sdf.format(calendar.getTime()), bought, refresh_version, identityId);

                // The existing rows are read first so the new row is appended; rows accumulate
                // until an upload completes.
                purchaseData = context.getSharedPreferences("Prefs", 0).getString("purchase_file_data", "");

                purchaseData = String.format("%s%s\n", purchaseData, newBuyRow);

                shortFileName = String.format(
                        "%d_%s%s_%s.txt",
                        calendar.getTimeInMillis(),
                        cCorp,
                        Crm.getTypeCrmFromSet(context),
                        GoogleHelper.getInstance().getEmailAccount().toLowerCase().replaceAll("\\W", "_"));

            } catch (Exception e) {
                // If building the row or the name throws, whichever value was not built yet stays
                // empty and is still written below. An empty value written there replaces the
                // pending one, and anazonTransferPurchaseFile discards pending data whenever
                // either value is empty.
                Log.e(LOG_TAG, "saveBoughtToShPref error crFilePurchase");
            }

            SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();

            editor.putString("purchase_file_data", purchaseData);
            editor.putString("purchase_file_name", shortFileName);

            // Counts are keyed by the lowercased email, so each account keeps its own pending
            // purchases, with corporate and regular purchases under separate keys.
            if (isCorp) {
                editor.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), strBought);
                editor.putInt("recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
            } else {
                editor.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), strBought);
            }

            // commit writes synchronously, so the count is stored before the caller goes on to
            // sync.
            editor.commit();
        } else {
            Log.e(
                    LOG_TAG,
                    String.format("saveBoughtToShPref %d %s", bought,
                            GoogleHelper.isEmailInitial()), 1);
        }
    }

    /**
     * Returns the total saved by setTotalCount when the billing type is "1". Returns -1 for any
     * other type, when nothing was saved, or when reading fails (for instance before any Billing
     * has set the context).
     */
    public static int getLastTotalCountForBilling_1() {
        int res = -1;

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                res = context.getSharedPreferences("Prefs", 0).getInt("pref_lst_tt", -1);
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * Counterpart of getLastTotalCountForBilling_1 for the used count saved under pref_lst_us,
     * with the same -1 cases.
     */
    public static int getLastUsedCountForBilling_1() {
        int res = -1;

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                res = context.getSharedPreferences("Prefs", 0).getInt("pref_lst_us", -1);
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * Drops the pending purchase upload. Called after an upload completes, or when the pending
     * name or data is missing.
     */
    private void clearShPrefPurchaseFile() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        editor.putString("purchase_file_data", "");
        editor.putString("purchase_file_name", "");
        editor.commit();
    }

    /**
     * Writes the pending purchase rows to a file in the app directory and hands the file to
     * GoogleHelper for upload. Only UploadAmazonListener clears the prefs, on COMPLETED. A failed
     * file write or transfer therefore leaves them in place, and the next phase-1 sync success,
     * which calls this method whenever purchase_file_name is set, tries again.
     */
    public void anazonTransferPurchaseFile() {
        Log.d(LOG_TAG, "anazonTransferPurchaseFile", 1);

        String shortFileName = context.getSharedPreferences("Prefs", 0).getString("purchase_file_name", "");

        String purchaseData = context.getSharedPreferences("Prefs", 0).getString("purchase_file_data", "");

        // A name without data, or data without a name, cannot form an upload, so both are
        // discarded.
        if (TextUtils.isEmpty(shortFileName) || TextUtils.isEmpty(purchaseData)) {
            Log.e(LOG_TAG, "anazonTransferPurchaseFile shortFileName = " + shortFileName);
            Log.e(LOG_TAG, "anazonTransferPurchaseFile purchaseData = " + purchaseData);

            clearShPrefPurchaseFile();

            return;
        }

        final String DIRECTORY_PATH = Utils.createDirectoriesIfNeeded();

        String fileToUpload = DIRECTORY_PATH + "/" + shortFileName;

        File purchsedFile = null;

        try {
            purchsedFile = new File(fileToUpload);
            // Recreating the file ensures it holds exactly the pending rows, even if a copy with
            // the same name was left behind.
            if (purchsedFile.exists()) {
                purchsedFile.delete();
            }

            purchsedFile.createNewFile();

            FileWriter crWriter = new FileWriter(purchsedFile, true);

            crWriter.write(purchaseData);

            crWriter.flush();
            crWriter.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "anazonTransferPurchaseFile error cr file " + e.getMessage());

            return;
        }

        // GoogleHelper.doTransfer takes one string: the bucket subdirectory and the absolute file
        // path, separated by a space.
        String transferPath = String.format("%s %s", Constants.BUCKET_SUB_DIR_PURCHASE, purchsedFile.getAbsolutePath());

        try {
            Log.d(LOG_TAG, "file transfer = " + transferPath);
            // Created lazily and shared by every purchase upload.
            if (uploadAmazonListener == null) {
                uploadAmazonListener = new UploadAmazonListener();
            }
            GoogleHelper.getInstance().doTransfer(transferPath, uploadAmazonListener, null);
            
            Log.sendLogsToAmazon(BaseBusinessCardReaderApplication.getAppContext(), "p");

            Log.d(LOG_TAG, "startAmazonTransfer beg succ!");
        } catch (Exception e) {
            Log.e(LOG_TAG, "startAmazonTransfer E: " + e.getMessage());
        }
    }

    private UploadAmazonListener uploadAmazonListener;
    
    /**
     * Only COMPLETED changes state: it clears the pending purchase prefs and deletes the uploaded
     * local file. Progress, errors and other states are only logged, which keeps the prefs for a
     * retry on a later sync.
     */
    private class UploadAmazonListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) {
            Log.d(LOG_TAG, String.format("onStateChanged purchase %s", state), 1);

            switch (state) {
                case COMPLETED:

                    // The name is read before the prefs are cleared, because the clear empties it
                    // and the name is still needed to find the file to delete.
                    String shortFileName = context.getSharedPreferences("Prefs", 0).getString("purchase_file_name", "");

                    clearShPrefPurchaseFile();

                    try {
                        if (TextUtils.isEmpty(shortFileName)) {
                            Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC but shortFileName = " + shortFileName, 1);

                            break;
                        }

                        String DIRECTORY_PATH = Utils.createDirectoriesIfNeeded();

                        String fileToUpload = DIRECTORY_PATH + "/" + shortFileName;

                        File purch_file = new File(fileToUpload);

                        if (purch_file.exists()) {
                            purch_file.delete();
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC Error = " + e.getMessage(), 1);
                    }

                    break;
            }
        }
        
        @Override
        public void onProgressChanged(int id, long current, long total) {
            Log.d(LOG_TAG, "onProgressChanged" + " upload (bytesCurrent) purchase: " + current + " (bytesTotal): " + total, 1);
        }
        
        @Override
        public void onError(int id, Exception ex) {
            Log.e(LOG_TAG, "Error during upload purchase: " + id +  " " + ex.getMessage(), 1);
        }
    }

    /**
     * For billing type "1" the synced count is returned as is. Otherwise recognitions counted
     * locally since the last sync are added, e.g. 35 synced plus 2 pending gives 37; an unknown
     * count stays -1.
     */
    public long getUsedCount() {
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            return usedCount;
        } else {
            if (usedCount < 0) {
                return -1;
            }

            else {
                return usedCount + getIncRcgnFromShPref();
            }
        }
    }

    /**
     * For billing type "1" the extra credit is added, even to a total of -1. Otherwise an unknown
     * total stays -1, and a known one gets unsynced purchases and locally granted recognitions
     * added, e.g. 40 + 100 bought + 1 granted = 141.
     */
    public long getTotalCount() {
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            return totalCount + extrCredit;
        }

        else {
            if (totalCount == -1) {
                return totalCount;
            } else {
                return (totalCount + getBuyCount() + getChangeCount());
            }
        }
    }

    /**
     * Decodes the account's pending regular purchase count; a missing value gives 0. If reading or
     * decoding throws, the stored value is overwritten through clearDataOnBuy(false) and 0 is
     * returned.
     */
    public static int getBuyCount() {
        int count = 0;

        try {
            String prefEncryptedCount = context.getSharedPreferences("Prefs", 0).getString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), "");

            if (TextUtils.isEmpty(prefEncryptedCount)) {
                return 0;
            }

            count = Utils.getDecrStrBought(prefEncryptedCount);
        } catch (Exception e) {
            clearDataOnBuy(false);

            Log.e(LOG_TAG, "getBuyCount E: " + e.getMessage());
        }

        if (count != 0) {
            Log.d(LOG_TAG, "getBuyCount: " + count);
        }

        return count;
    }
    
    /**
     * Same rules as getBuyCount, applied to the corporate key; a failure rewrites only the
     * corporate value.
     */
    public static int getBuyCorpCount() {
        int count = 0;

        try {
            String prefEncryptedCount = context.getSharedPreferences("Prefs", 0).getString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), "");

            if (TextUtils.isEmpty(prefEncryptedCount)) {
                return 0;
            }

            count = Utils.getDecrStrBought(prefEncryptedCount);
        } catch (Exception e) {
            clearDataOnBuy(true);

            Log.e(LOG_TAG, "getBuyCorpCount E: " + e.getMessage());
        }

        if (count != 0) {
            Log.i(LOG_TAG, "getBuyCorpCount: " + count);
        }

        return count;
    }
    
    /**
     * Overwrites the account's stored purchase count with the string from Utils.randomEncrypt(22)
     * instead of removing the key. Phase 2 of a sync calls it once the server holds the purchase,
     * and the getters call it when decoding fails.
     */
    public static void clearDataOnBuy(boolean isCorp) {
        Log.i(LOG_TAG, "clearDataOnBuy");

        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();

        if (isCorp) {
            editor.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        } else {
            editor.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        }

        editor.commit();
    }

    /**
     * Called by phase 2 for "F": zeros the recognizeIteration counts that the first-launch branch
     * of onSuccess reads, touching only keys that already exist. The keys stay present, holding 0.
     */
    private void clearDataOnShPref() {
        Log.d(LOG_TAG, "clearDataOnShPref");
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();

        if (context.getSharedPreferences("Prefs", 0).contains("recognizeIterationTotal")) {
            editor.putLong("recognizeIterationTotal", 0l);
        }

        if (context.getSharedPreferences("Prefs", 0).contains("recognizeIterationCount")) {
            editor.putLong("recognizeIterationCount", 0l);
        }

        editor.commit();
    }

    private int getChangeCount() {
        return countChangeDifference;
    }

    private void clearDataOnChangeCount() {
        countChangeDifference = 0;
    }

    /** Records the count the SKU stands for: a corporate SKU's value, else the SKU's leading number. */
    public boolean bought(String id) {
        // Examples: "2500corpcards" matches the table and gives 2500. "500cards" misses the table,
        // matches the digits-then-non-digit pattern and gives 500. "cards" and "500" both give 0,
        // which saveBoughtToShPref rejects with a log, and false is returned.
        int count = 0;
        for (int i = 0; i < skuCorpCount; i++)
            if (skusCorp[i].equals(id))
                count = skusCorpValues[i];
        if (count == 0 && id.matches("^\\d+\\D.*"))
            count = Integer.parseInt(id.replaceAll("\\D.*", ""));
        saveBoughtToShPref(count);
        return count > 0;
    }
    
    /**
     * Handles the dataset events of every operation started by doSync. onSuccess does its reading
     * and gathering on the callback's thread and stores the counts on the UI thread of ctx.
     * onFailure, onConflict and onDatasetDeleted post all their work to that UI thread.
     */
    private class SyncCallBack implements Dataset.SyncCallback {

    	@Override
		public void onSuccess(final Dataset mDataset, List<Record> list) {
			Log.d(LOG_TAG, "Synch onSuccess " + lastSyncOp);

			failedSyncAtempt = 0; // zeroing attempts on new success response from cognito server

			int totalCountInternal;
			int usedCountInternal;

            // Any billing type other than "1", including a missing one, is treated as "0"; CrmData
            // is updated only when its value differs.
            String billingType = mDataset.get("type_billing");

            Log.d(LOG_TAG, "Synch onSuccess billing = " + billingType);

            if (!"1".equalsIgnoreCase(billingType)) {
                billingType = "0"; // set default value if cloud data is empty or unknown
            }

            if (!billingType.equalsIgnoreCase(CrmData.getBillingType())) {
            	CrmData.setBillingType(billingType);
            }

            String opForSync; // sync operation which consist of letters: (F - first sync after init), (B - buyCount), (C - changeCount), (O - buyCorpCount),	(R - recognizeCount)

            // A present "total" means the account already has data on the server; an empty one
            // takes the first-launch branch below.
            String sCount = mDataset.get("total");
            if (!TextUtils.isEmpty(sCount)) {

            	int count = 0;

                try {
                	count = Integer.parseInt(sCount);
                    Log.d(LOG_TAG, "Synch onSuccess count = " + count);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Synch onSuccess error unkn data count = " + sCount);

                    // note: try local data
                    count = totalCount;
                    if (count < 0) {
                    	count = 0; // if nothing has been saved locally then this would be a relief
                    }

                    isNeedChangeCount = true;
                }

                totalCountInternal = count;

                String sUsedCount = mDataset.get("used");
                if (!TextUtils.isEmpty(sUsedCount)) {

                    try {
                    	usedCountInternal = Integer.parseInt(sUsedCount);
                        Log.d(LOG_TAG, "Synch onSuccess used = " + usedCountInternal);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Synch onSuccess error unkn data used = " + sUsedCount);

                        // note: try local data
                        usedCountInternal = usedCount;
                        if (usedCountInternal < 0) {
                        	usedCountInternal = 0; // if nothing has been saved locally then this would be a relief
                        }

                        isNeedChangeCount = true;
                    }

                } else {
                	
                	// With a total but no "used" value, the local count is used instead, and a
                	// write-back is forced.
                	usedCountInternal = usedCount;
                    if (usedCountInternal < 0) {
                    	usedCountInternal = 0; // if nothing has been saved locally then this would be a relief
                    }

                    isNeedChangeCount = true;
                }

                opForSync = "";
            } else {
                Log.d(LOG_TAG, "Synch onSuccess first launch");

                // First launch starts from 31 used of 31 total. An account that still has the
                // recognizeIterationTotal key takes its stored values instead, and a user that
                // GoogleHelper marks as new gets 10 total and 0 used. Every path queues "F", so
                // phase 2 later clears those old keys.
                totalCountInternal = 31;
                usedCountInternal = 31;

                if (context.getSharedPreferences("Prefs", 0).contains("recognizeIterationTotal")) {
                    Log.i(LOG_TAG, "Synch onSuccess old user without cognito");

                    totalCountInternal = (int) context.getSharedPreferences("Prefs", 0).getLong("recognizeIterationTotal", 0l);

                    usedCountInternal = (int) context.getSharedPreferences("Prefs", 0).getLong("recognizeIterationCount", 0l);

                    GoogleHelper.getInstance().tmpTypeUser = "active";
                }

                else if (GoogleHelper.getInstance().isNewUser) {
                    Log.d(LOG_TAG, "Synch onSuccess new user (present free recgn)");

                    usedCountInternal = 0;

                    GoogleHelper.getInstance().tmpTypeUser = "new";

                    totalCountInternal = 10;
                }

                else {
                    Log.d(LOG_TAG, "Synch onSuccess ch acc to sync");
                }

                isNeedChangeCount = true;

                opForSync = "F";
            }

            // Phase digit of the operation that produced this result. Every operation string this
            // class passes to doSync is non-empty.
            String lastOp = lastSyncOp.substring(0, 1);

            // Phase 1: gathers pending local changes into operation letters. If any exist, the new
            // totals go to GoogleHelper, and the method returns without touching the in-memory
            // counts.
            if (lastOp.equalsIgnoreCase("1")) {
                String prefNameFile = context.getSharedPreferences("Prefs", 0).getString("purchase_file_name", "");

                if (!TextUtils.isEmpty(prefNameFile)) {
                    anazonTransferPurchaseFile();
                }

                // Stored both locally and in GoogleHelper.tmpBuyCount; the dataset's "total_buy"
                // value goes into tmpAllBuyCount alongside it.
                int buyCount = GoogleHelper.getInstance().tmpBuyCount = getBuyCount();

                if (buyCount > 0) {
                    String sAllBuyCount = mDataset.get("total_buy");

                    Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCount " + buyCount);

                    int iAllBuyCount = 0;
                    if (TextUtils.isEmpty(sAllBuyCount)) {
                        iAllBuyCount = 0;
                    } else {
                        try {
                            iAllBuyCount = Integer.parseInt(sAllBuyCount);
                        } catch (Exception e) {
                            iAllBuyCount = 0;
                            Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY = " + sAllBuyCount);
                        }
                    }

                    GoogleHelper.getInstance().tmpAllBuyCount = iAllBuyCount;

                    opForSync += "B";
                }
                
                // "O" is queued only when a corporate count exists and the account's
                // recognizeCorpBuyDone flag is 1; saveBoughtToShPref sets that flag to 0.
                if (getBuyCorpCount() > 0 && Crm.getIntPrefsByKey(context, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase()) == 1) {
                	GoogleHelper.getInstance().tmpBuyCorpCount = getBuyCorpCount();

                    if (GoogleHelper.getInstance().tmpBuyCorpCount > 0) {
                        String sAllBuyCorpCount = mDataset.get("total_buy_corp");

                        Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCorpCount " + GoogleHelper.getInstance().tmpBuyCorpCount);

                        int iAllBuyCorpCount = 0;
                        if (TextUtils.isEmpty(sAllBuyCorpCount)) {
                        	iAllBuyCorpCount = 0;
                        } else {
                            try {
                            	iAllBuyCorpCount = Integer.parseInt(sAllBuyCorpCount);
                            } catch (Exception e) {
                            	iAllBuyCorpCount = 0;
                                Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY_CORP = " + sAllBuyCorpCount);
                            }
                        }

                        GoogleHelper.getInstance().tmpAllBuyCorpCount = iAllBuyCorpCount;

                        opForSync += "O";
                    }
                }
                
                int changeCount = getChangeCount();

                // Locally granted recognitions go under "C", and recognitions counted since the
                // last sync go under "R".
                if (changeCount != 0) {
                    opForSync += "C";
                }

                int rcgnCount = getIncRcgnFromShPref();

                if (rcgnCount > 0) {
                    opForSync += "R";
                }

                // Forces a write of the totals just read when the server data was missing or
                // unreadable, even when nothing is pending.
                if (isNeedChangeCount && TextUtils.isEmpty(opForSync)) {
                    opForSync += "C";
                }

                if (!TextUtils.isEmpty(opForSync)) {
                    // Letters B, C and R adjust the pair, while F and O leave it unchanged.
                    // Example: server total 40 and used 35, with 100 bought, 1 granted and 2
                    // recognitions, gives "BCR", total 141, used 37, and the next operation
                    // "2BCR".
                    int total = totalCountInternal, used = usedCountInternal;

                    char bar[] = opForSync.toCharArray();
                    for (char c : bar) {
                        switch (c) {
                            case 'B':
                            	total += buyCount;
                                break;

                            case 'C':
                            	total += changeCount;
                                break;

                            case 'R':
                                used += rcgnCount;
                                break;
                        }
                    }

                    // GoogleHelper receives the new pair. The relaunch carries the same letters
                    // with phase "2", so its success handler knows which local sources to clear.
                    GoogleHelper.getInstance().prepareChCountRecgn(total, used);
                    launchNextTask("2" + opForSync);
                    return;
                }
            }

            // 2nd part: resetting local sync variables according to what was asked to the server
            if ("2".equalsIgnoreCase(lastOp)) {
                // Clearing happens only after the write succeeded, so a failed phase 2 keeps the
                // pending values for a later attempt and they are never added twice.
                char[] sBar = lastSyncOp.substring(1, lastSyncOp.length()).toCharArray();

                for (char c : sBar) {
                    switch (c) {
                        case 'F':
                            clearDataOnShPref();
                            break;

                        case 'B':
                            clearDataOnBuy(false);
                            break;
                            
                        case 'O':
                            clearDataOnBuy(true);
                            break;

                        case 'C':
                            clearDataOnChangeCount();
                            break;

                        case 'R':
                            zeroIncRcgnToShPref();
                            break;
                    }
                }
            }

            // Reached after phase 2, and after a phase 1 with nothing to write. Only here are the
            // static counts replaced, on the UI thread, before the success is reported.
            final int totalCountResult = totalCountInternal;
            final int usedCountResult = usedCountInternal;

            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    totalCount = totalCountResult;
                    usedCount = usedCountResult;

                    GlobalVariables.lastTimeSyncSucc = Calendar.getInstance().getTimeInMillis();

                    viewResult("succ", GoogleHelper.statusOperation.OK);
                }
            });
		}

		@Override
		public void onFailure(DataStorageException exception) {
			Log.e(LOG_TAG, "Synch onFailure " + exception.getMessage());

            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The counter is updated on the UI thread. The second failure calls
                    // setExpirationToken(0L). Failures one to three retry the same operation, and
                    // the fourth reports "Failure (attempts = 3)" to viewResult.
                    failedSyncAtempt++;

                    if (failedSyncAtempt == 2) {
                        GoogleHelper.getInstance().setExpirationToken(0L);
                    }

                    if (failedSyncAtempt > 3) {
                        viewResult(String.format("Failure (attempts = %d)", failedSyncAtempt - 1), GoogleHelper.statusOperation.ERROR);
                    } else {
                        doSync(lastSyncOp);
                    }
                }
            });

		}

		/**
		 * Every conflict is resolved with the remote record, and then the same operation runs
		 * again so its phase logic sees the resolved data.
		 */
		@Override
		public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
			Log.e(LOG_TAG, "Synch onConflict");

            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Record> resolved = new ArrayList<Record>();
                    for (SyncConflict conflict : conflicts) {
                        Log.d(LOG_TAG, String.format("remote: %s; local: %s", conflict.getRemoteRecord(), conflict.getLocalRecord()));
                        // take remote
                        resolved.add(conflict.resolveWithRemoteRecord());
                    }
                    dataset.resolve(resolved);
                    launchNextTask(lastSyncOp);
                }
            });

			return true;
		}

		/**
		 * A deleted dataset ends the sync with an error, without any retry.
		 */
		@Override
		public boolean onDatasetDeleted(Dataset dataset, String name) {
			Log.e(LOG_TAG, "Synch onDatasetDeleted");

            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewResult("DatasetDeleted", GoogleHelper.statusOperation.ERROR);
                }
            });

			return true;
		}

		/**
		 * For each merged name, syncs that dataset, copies all its records into the dataset for
		 * the current CRM type, deletes it, syncs the deletion and then repeats the current
		 * operation. With several merged names, the operation is relaunched once per name.
		 * Failures in these nested callbacks are only logged.
		 */
		@Override
		public boolean onDatasetsMerged(final Dataset dataset, final List<String> datasetMergedNames) {

			Log.e(LOG_TAG, "onDatasetsMerged");

            CognitoSyncManager client = AmazonUtil.getSyncManag(context);

            ourDataset = client.openOrCreateDataset(Crm.getTypeCrmFromSet(context));

            for (final String name : datasetMergedNames) {
                Log.e(LOG_TAG, "Merge syncing merged: " + name);
                Dataset merged = client.openOrCreateDataset(name);

                merged.synchronize(new Dataset.SyncCallback() {
                    @Override
                    public void onSuccess(final Dataset localMerged, List<Record> newRecords) {

                        Log.e(LOG_TAG, "Merge joining records");
                        ourDataset.putAll(localMerged.getAll());

                        Log.e(LOG_TAG, "Merge deleting merged: " + name);
                        localMerged.delete();

                        localMerged.synchronize(
                                new Dataset.SyncCallback() {
                                    @Override
                                    public void onSuccess(Dataset dataset, List<Record> list) {
                                        Log.e(LOG_TAG, "Merged dataset deleted");

                                        launchNextTask(lastSyncOp);
                                    }

                                    @Override
                                    public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
                                        Log.e(LOG_TAG, "Merge Unhandled onConflict 1");
                                        return false;
                                    }

                                    @Override
                                    public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                                        Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted 1");
                                        return false;
                                    }

                                    @Override
                                    public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                                        Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged 1");
                                        return false;
                                    }

                                    @Override
                                    public void onFailure(DataStorageException dse) {
                                        dse.printStackTrace();
                                        Log.e(LOG_TAG, "Merge Exception 1");
                                    }
                                });
                    }

                    @Override
                    public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
                        Log.e(LOG_TAG, "Merge Unhandled onConflict");
                        return false;
                    }

                    @Override
                    public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted");
                        return false;
                    }

                    @Override
                    public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged");
                        return false;
                    }

                    @Override
                    public void onFailure(DataStorageException dse) {
                        dse.printStackTrace();
                        Log.e(LOG_TAG, "Merge Exception");
                    }
                });

            }

			return true;
		}
    	
    }

    /**
     * Starts phase 1 and returns true, or returns false without doing anything while a sync is
     * still running.
     */
    public boolean sync(Context ctx, GetResultSyncListener getResultSyncListener) {
    	
    	if (inProcceed) return false;
    	
        this.ctx = ctx;
        this.getResultSyncListener = getResultSyncListener;

        doSync("1S");
        
        return true;
    }
    
	// callback

	public interface GetResultSyncListener {
		/**
		 * Receives true only when viewResult gets an OK status.
		 */
		void isSyncSucc(boolean res);
		
		void needResync();
	}
	
	
    /**
     * Returns true when recognition may go ahead: always in debug mode, when used is below total,
     * or when the total is unknown (negative). Otherwise it shows a dialog offering the purchase
     * screen and returns false, whichever button the user picks.
     */
    public boolean isCanRecognize(final Context activity) {   	
        if (Utils.isDebugMode(activity)) {
            return true;
        }

        final long vTotalCount = getTotalCount();
        final long vUsedCount = getUsedCount();
        // normal case; allowed and enough actions
        if ((vUsedCount < vTotalCount)) {
            // A granted extra credit is therefore consumed by the first check that passes.
            extrCredit = 0; // clear value
            return true;
        } else if (vTotalCount < 0) {
            return true;
        }

        Log.d(LOG_TAG, String.format("isCR (%d) = (%d)", getUsedCount(), vTotalCount));

        // allowed but not enough recognition now
        if (vTotalCount <= 15) {
            // A total of 15 or less can offer one extra recognition through the neutral button.
            // Exactly 15 uses the last-recognition text, 0 shows the credits-used text with no
            // neutral button, and any other total shows the one-recognition text. The values 10
            // and 15 are format arguments for these strings.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(context.getString(R.string.app_name));

            String neutralMsg;
            String neutralBtn;

            // if normal act allowance
            if (vTotalCount == 15) {

                neutralMsg = String.format(context.getString(R.string.billing_add_last_recognition_msg), 10, 15);

                neutralBtn = context.getString(R.string.billing_add_last_recognition_btn);
            }
            // only one recognition actions
            else {
                neutralMsg = String.format(context.getString(R.string.billing_add_one_recognition_msg), 10);
                neutralBtn = context.getString(R.string.billing_add_one_recognition_btn);

                if (vTotalCount == 0) {
                    neutralMsg = context.getResources().getString(R.string.billing_next_bye_credits_used_msg);
                    neutralBtn = "";
                }
            }

            builder.setMessage(neutralMsg);

            builder.setPositiveButton(context.getString(R.string.billing_buy_plan_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,	int which) {
                            Intent intent = new Intent(activity, BillingActivity.class);
                            activity.startActivity(intent);
                        }
                    });

            if (!TextUtils.isEmpty(neutralBtn)) {
                builder.setNeutralButton(neutralBtn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int which) {

                                // The grant is recorded for both billing types.
                                // countChangeDifference rises by one for type "0". extrCredit
                                // becomes used − total + 1 for type "1", e.g. 12 used of 12 gives
                                // 1, so getTotalCount returns 13.
                                countChangeDifference++;

                                GlobalVariables.lastTimeSyncSucc = 0l;

                                try {
                                    Toast.makeText(activity, activity.getString(R.string.add_one_recogn), Toast.LENGTH_SHORT).show();
                                    
                                    extrCredit = (int) (vUsedCount - vTotalCount) + 1;
                                    
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "isCanRecognize; E: " + e.getMessage());
                                }
                            }
                        });
            }

            builder.setNegativeButton(context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,	int which) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        }
        // count are used; allowed but not enough recognition now
        else if (vTotalCount > 15) {

            // Totals above 15 get no extra recognition. The message is formatted with 10 and the
            // static used count, and is replaced by the credits-used text when the total exceeds
            // 30.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(context.getString(R.string.app_name));

            String strOverLimit = String.format(context.getResources().getString(R.string.billing_recognition_credits_used_msg), 10, usedCount
            );

            if (getTotalCount() > 30) {
                strOverLimit = context.getResources().getString(R.string.billing_next_bye_credits_used_msg);
            }
            
            builder.setMessage(strOverLimit);

            builder.setPositiveButton(context.getString(R.string.billing_buy_plan_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,	int which) {
                            Intent intent = new Intent(activity, BillingActivity.class);
                            activity.startActivity(intent);
                        }
                    });

            builder.setNegativeButton(context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,	int which) {
                            dialog.cancel();
                        }
                    });

            builder.show();
        }

        return false;
    }

    /**
     * Adds one recognition to the account's pending counter, folds in any value kept under the
     * global key, and then zeros that key. Example: global 2 and account 3 store 6 for the account
     * and 0 globally. The result is at least 1 unless a stored value is negative, so the global
     * key is normally zeroed.
     */
    private void saveIncRcgnToShPref() {
        int cCount = context.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd", 0);

        cCount += context.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0) + 1;

        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();

        editor.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), cCount);

        if (cCount != 0) { // remove global value if increased value is greater than (0)
            editor.putInt("recognizeIterationAdd", 0);
        }

        editor.commit();
    }

    // nullify counter of recognitions
    private void zeroIncRcgnToShPref() {
        // Called by phase 2 for "R", after the server's used count already includes these
        // recognitions; clears both the global and the per-account key.
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        
        editor.putInt("recognizeIterationAdd", 0);

        editor.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);

        editor.commit();
    }

    /**
     * Pending recognitions not yet synced, as the global key plus the current account's key.
     * getUsedCount and phase 1 of the sync add this sum to the server's used count.
     */
    private int getIncRcgnFromShPref() {
        return context.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd", 0) + context.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
    }

    /**
     * Called per recognition; the increment stays local until a sync writes it under "R".
     */
    public void increaseRecognizeIterration() {
        saveIncRcgnToShPref();
    }

    /**
     * Reads the saved-success count and shows the rating dialog at count 3, or at 13, 23, 33 and
     * so on once the user has chosen ask later. Returns false when the dialog is shown and true
     * otherwise. Each button saves the rate-later choice and sends a statistic, and cancelling the
     * dialog finishes the activity.
     */
    public boolean chechRateRecognizeIterration(final Activity activity) {
        final int count = Crm.getIntPrefsByKey(activity, "countsuccsaved");

        if (count == 3
        		|| (rateLatter && (count % 10 == 3)))
        	{
            try {
            	
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(context.getString(R.string.billing_rate_title));
                builder.setMessage(context.getString(R.string.billing_rate_msg));

                builder.setPositiveButton(context.getString(R.string.yes),	new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,	int which) {
                                Log.d(LOG_TAG, "Rate Business Card - Yes", 5);

                                Utils.RateApp(activity, "");
                                rateLatter = false;
                                Save();
                                
                                rate_it_statistic(activity, "Yes Rate It");
                                dialog.dismiss();
                            }
                        });

                builder.setNeutralButton(context.getString(R.string.ask_later),	new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(LOG_TAG, "Rate Business Card - Ask later", 5);
                                rateLatter = true;
                                Save();
                                
                                rate_it_statistic(activity, "Ask Later Rate It");
                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(LOG_TAG, "Rate Business Card - No", 5);
                                rateLatter = false;
                                Save();
                                
                                rate_it_statistic(activity, "No Rate It");
                                dialog.dismiss();
                            }
                        });
                
            	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			    @Override
    			    public void onCancel(DialogInterface dialog) {
    			    	activity.finish();
    			    }
    			});

                builder.show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "chechRateRecognizeIterration E:" + e.getMessage());
            }

            return false;
        }

        return true;
    }
    
    private void rate_it_statistic(Context context, String customParam){
    	try {
			// The cast needs a ZeroActivity; for any other context the exception is swallowed and
			// no statistic is sent.
			Utils.sendStatistic(((ZeroActivity)context).mTracker, "Rate It Ask", customParam, null, 1L);
		} catch (Exception e) {
		}
    }

    /**
     * Restores rateLatter from the rateLater preference; Save writes it back after each rating
     * button.
     */
    private void load() {
        rateLatter = context.getSharedPreferences("Prefs", 0).getBoolean("rateLater", false);
    }

    private void Save() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", 0).edit();
        editor.putBoolean("rateLater", rateLatter);
        editor.commit();
    }

    /**
     * Marks a sync as running and hands both the dataset callback and the GoogleHelper listener to
     * GoogleHelper.doSync. onFailure calls it directly for retries, and launchNextTask uses it for
     * follow-up phases.
     */
    public void doSync(String op) {
        Log.i(LOG_TAG, "doSync op = " + op);
        
        inProcceed = true;

        // Format: the first character is the phase ("1" to read and gather, "2" after new counts
        // were written), and the remaining characters are operation letters. Callbacks reread it
        // to pick their work and to retry.
        lastSyncOp = op;

        if (syncCallback == null) {
            syncCallback = new SyncCallBack();
        }
        
        GoogleHelper.getInstance().doSync(op, syncCallback, ghCallbackListener);
    }

    /**
     * Ends every sync path. After the optional error toast, the running flag is cleared and the
     * listener gets the outcome. A null listener, or any exception it throws, is caught and
     * logged.
     */
    public void viewResult(String result, GoogleHelper.statusOperation status) {
        Log.i(LOG_TAG, String.format("viewResult  res = %s   status = %s", result, status));
        
        if (status != GoogleHelper.statusOperation.OK) {
        	long lastTm = Crm.getLongPrefsByKey(context, "tm_last_rcgn_click");
        	
        	long tmp = Calendar.getInstance().getTimeInMillis();
            
            // show the error only if the user started a recognition within the last 10 seconds
            if (tmp - 10000l < lastTm) {
            	Toast.makeText((Activity) ctx, result, Toast.LENGTH_LONG).show();
            }
        }

        inProcceed = false;
        
        try {
            getResultSyncListener.isSyncSucc(status == GoogleHelper.statusOperation.OK);
		} catch (Exception e) {
			Log.e(LOG_TAG, String.format("Return value  Error = %s", e.getMessage()) );
		}
    }

    /**
     * Posts doSync to the UI thread of ctx, so follow-up operations start there even when the
     * triggering callback arrived on another thread.
     */
    private void launchNextTask(final String task) {
        Log.i(LOG_TAG, "launchNextTask task: " + task);
        
       ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSync(task);
            }
        });
    }
}
