/*
 * Logs every entry to logcat and appends it to one log file per day in the app's external files
 * folder, then packages that folder for sending. The leveled and plain d/e/i methods check isLog
 * and curLogLevel, write to logcat, and hand the entry to StorageOnSdCard. zipFiles first writes a
 * device snapshot built by logPhoneInfo into the same folder, then archives everything there.
 * While it archives, it sets isStopedRecording so new entries are not written to the files. The
 * archive path goes to startUploadS3, to sendMail, or to both, and clearOldLogs later removes old
 * logs and every non-.log file. All state is static and shared by every caller in the process.
 */
package com.fenvidex.businesscardreader;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {
	/**
	 * Prefix for every logcat tag; the caller's group is appended, so group "Log" gives the tag
	 * "BusinessCardReader->Log".
	 */
	public static final String  LOG_TAG         = "BusinessCardReader->";

    static final       String  STORAGE_PATH  = "/BCR/Logs/";
    /**
     * Evaluated once, when the class is first used, so the application context must already be set
     * by then. Every file this class reads or writes lives under this path, including the archives
     * it produces. The path ends with "/", so file names can be appended directly.
     */
    static final       String  FULL_STORAGE_PATH = BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null).getPath() + STORAGE_PATH;

    /**
     * Set to true only by zipFiles while the archive is built, and reset before zipFiles returns.
     * While it is true, StorageOnSdCard drops entries so nothing is appended to files being read
     * into the archive.
     */
    public              static boolean isStopedRecording = false;
    /**
     * Master switch for all d/e/i overloads; hd and he delegate to d and e, so it silences them
     * too.
     */
    public  				static boolean isLog = true;
    /**
     * Threshold for the leveled overloads: an entry passes when its level is at most this value.
     * With 10, levels 1 through 10 are logged and 11 is dropped; the overloads without a level
     * ignore it.
     */
    public  				static int curLogLevel = 10;

    /**
     * Turns off only the file copy; logcat output continues when this is false.
     */
    public static boolean isStorageLogOnSdCard  = true;

    /**
     * The logcat line carries a millisecond time stamp, and the file entry gets the same stamp
     * again from StorageOnSdCard.
     */
    public static void d(String logGroup, String logString, int logLevel) {
        if (!isLog) return;
        if (logLevel <= curLogLevel) {
            android.util.Log.d(LOG_TAG + logGroup, "[" + Log.getTime() + "] " + logString);
            // The severity letter goes in front of the group, so the file line reads like
            // "[HH:mm:ss.SSS] d:Sync->text" for group "Sync".
            StorageOnSdCard("d:" + logGroup, logString);
        }
    }

    /**
     * No level is taken here, so curLogLevel never filters these calls; only isLog and the file
     * switches apply.
     */
    public static void d(String logGroup, String logString) {
        if (!isLog) return;
        android.util.Log.d(LOG_TAG + logGroup, "[" + Log.getTime() + "] " + logString);
        StorageOnSdCard("d:" + logGroup, logString);
    }

    public static void e(String logGroup, String logString, int logLevel) {
        if (!isLog) return;
        if (logLevel <= curLogLevel) {
            android.util.Log.e(LOG_TAG + logGroup, "[" + Log.getTime() + "] " + logString);
            StorageOnSdCard("e:" + logGroup, logString);
        }
    }

    public static void e(String logGroup, String logString) {
        if (!isLog) return;
        android.util.Log.e(LOG_TAG + logGroup, "[" + Log.getTime() + "] " + logString);
        StorageOnSdCard("e:" + logGroup, logString);
    }

    /**
     * Logs only when Utils reports debug mode, and isLog still applies through d. The group
     * becomes "d_" plus the name, so the file line shows "d:d_Group".
     */
    public static void hd(String logGroup, String logString) {
        if (!Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) return;
        d("d_" + logGroup, logString);
    }

    /**
     * Debug-only error twin of hd, with the same "d_" group prefix, passed on to e.
     */
    public static void he(String logGroup, String logString) {
        if (!Utils.isDebugMode(BaseBusinessCardReaderApplication.getAppContext())) return;
        e("d_" + logGroup, logString);
    }

    public static void i(String logGroup, String logString, int logLevel) {
        if (!isLog) return;
        if (logLevel <= curLogLevel) {
            android.util.Log.i(LOG_TAG + logGroup, "[" + Log.getTime() + "] " + logString);
            StorageOnSdCard("i:" + logGroup, logString);
        }
    }

    public static void i(String logGroup, String logString) {
        if (!isLog) return;
        android.util.Log.i(LOG_TAG + logGroup, "[" + Log.getTime() + "] " + logString);
        StorageOnSdCard("i:" + logGroup, logString);
    }

    /**
     * Used as the log file name, so entries start a new file at local midnight. Locale.US keeps
     * the digits ASCII whatever the device locale is.
     */
    public static String getDate() {
        Calendar tmpCal = Calendar.getInstance();
        String date = new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(tmpCal.getTime());
        return date;
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe and these
     * methods can run on any thread.
     */
    public static String getTime() {
        Calendar tmpCal = Calendar.getInstance();
        String date = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(tmpCal.getTime());
        return date;
    }

    /**
     * All entries go to one file per day, "yyyy_MM_dd.log", opened in append mode for each call.
     * The app's own external folder needs the storage permission only before API 19; without it
     * there the entry is silently dropped. Only IOException is caught; on it the entry is sent to
     * logcat instead.
     */
    public static void StorageOnSdCard(String logGroup, String logString) {
        // Both checks come before any file work, so a disabled or paused logger does no I/O at
        // all.
        if (!isStorageLogOnSdCard) return;
        if (isStopedRecording) return;

        Context appContext = BaseBusinessCardReaderApplication.getAppContext();

        // When the context is still null, the permission check is skipped and the write is
        // attempted anyway.
        if (appContext != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            if (ActivityCompat.checkSelfPermission(appContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        try {
            String fName = FULL_STORAGE_PATH + getDate() + ".log";
            File dir = new File(FULL_STORAGE_PATH);
            File file = new File(fName);

            // The folder must exist before createNewFile; without mkdirs the first write on a
            // fresh install would throw IOException and fall back to logcat.
            if (!dir.exists())
                dir.mkdirs();

            if (!file.exists())
                file.createNewFile();

            // Append mode keeps earlier entries of the day, and try-with-resources closes the
            // writer even when write throws.
            try (FileWriter fWriter = new FileWriter(file, true)) {
                fWriter.write("[" + getTime() + "] " + logGroup + "->" + logString + "\n");
                fWriter.flush();
            }
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] " + logGroup + "->" + logString);
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E2: " + e.getMessage());
        }
    }

    /**
     * The archive name ends in ".zip.doc": getS3FileName returns
     * "<millis>_<version>_m_<crm>_<id>.zip" and ".doc" is added after it. The same archive is
     * uploaded and then attached to the mail.
     */
    public static void sendLogsByEmail(Context context) {
        String zipPrefix = getS3FileName(context, "m");
        zipPrefix = zipPrefix + ".doc";

        String zipName = zipFiles(context, zipPrefix, true);
        if (!TextUtils.isEmpty(zipName)) {
            // startUploadS3 catches its own exceptions, so a failed upload still lets the mail
            // chooser open.
            startUploadS3(zipName);
            sendMail(zipName, context);
        }
    }

    public static void sendSuggestionsByEmail(Context context, final String emailAddress, final String subject, final String body) {
        sendMail(context, emailAddress, subject, body);
    }

    /**
     * Builds "<millis>_<version>_<prefix>_<crm>_<id>.zip" from the current time,
     * GlobalVariables.version, the caller's prefix, the CRM type and the push id passed through
     * Utils.subStr with 8. The millisecond stamp keeps names from repeated calls apart.
     */
    public static String getS3FileName(Context context, String prefix) {
        String id = Utils.getPushNotifId(context);
        id = Utils.subStr(id, 8, false);

        String tarGet = Crm.getTypeCrmFromSet(context);

        return String.format("%d_%s_%s_%s_%s.zip", Calendar.getInstance().getTimeInMillis(), GlobalVariables.version, prefix, tarGet, id);
    }

    /**
     * Uploads only and opens no mail chooser. The prefix becomes the third field of the archive
     * name.
     */
    public static void sendLogsToAmazon(Context context, String prefix) {
        d(LOG_TAG, "sendLogsToAmazon part: " + prefix, 5);
        Crm.getPrefsByKey(context, "part_idpool");
        Crm.getTypeCrmFromSet(context);

        String zipName = zipFiles(context, getS3FileName(context, prefix), true);
        // An empty name means zipFiles found nothing to archive or failed, so there is nothing to
        // upload.
        if (TextUtils.isEmpty(zipName)) {
            e(LOG_TAG, "startAmazonTransfer empty zip-file");
            return;
        }

        startUploadS3(zipName);
    }

    /**
     * Created lazily by startUploadS3 and then reused by every later upload, so all transfers
     * report through one instance.
     */
    private static         UploadAmazonListener uploadAmazonListener;

    /**
     * Logs the progress of each transfer. Every callback logs at level 1, so the lines pass any
     * curLogLevel of 1 or more.
     */
    public static class UploadAmazonListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            // The transfer id is included so errors can be matched with the progress lines of the
            // same upload.
            e(LOG_TAG, "Error during upload logs: " + id + " " + e.getMessage(), 1);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            d(LOG_TAG, "onProgressChanged upload (bytesCurrent) logs: " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            d(LOG_TAG, String.format("onStateChanged logs %s", newState), 1);
            switch (newState) {
                case WAITING:
                    break;
                case IN_PROGRESS:
                    break;
                case WAITING_FOR_NETWORK:
                    break;
                case PAUSED: {
                }
                break;
                case PENDING_CANCEL:
                    break;
                case COMPLETED:
                    break;
                case CANCELED:
                    break;
                case FAILED:
                    break;
                case PENDING_PAUSE:
                    break;
                case UNKNOWN:
                    break;
                case PENDING_NETWORK_DISCONNECT:
                    break;
                case PART_COMPLETED:
                    break;
		    }
		}
    }

    /**
     * The transfer path is the logs sub-folder and the archive path joined by one space, and it is
     * handed to GoogleHelper.doTransfer with the shared listener. Any exception is logged rather
     * than thrown, so callers go on.
     */
    private static void startUploadS3(String zipName) {
        try {
            final String transferPath = String.format("%s %s", Constants.BUCKET_SUB_DIR_LOGS, zipName);
            if (uploadAmazonListener == null)
                uploadAmazonListener = new UploadAmazonListener();
            GoogleHelper.getInstance().doTransfer(transferPath, uploadAmazonListener, null);
            d(LOG_TAG, "\u04413 \u0437\u0430\u0432\u0430\u043d\u0442 succ!");
        } catch (Exception e) {
            e(LOG_TAG, "\u04413 \u0437\u0430\u0432\u0430\u043d\u0442 E: " + e.getMessage());
        }
    }

    /**
     * Returns the full archive path, or "" when nothing was archived or any step failed. The steps
     * run in this order: write the device snapshot, list the folder, turn the names into full
     * paths, delete an older archive with the same name, and zip. showErrMess controls whether
     * failures are also shown as a Toast.
     */
    private static String zipFiles(Context context, String zipName, boolean showErrMess) {
	    String zipRes = "";

	    try {
            // Runs first so device_info.txt is already in the folder when it is listed, and so it
            // goes into the archive.
            StorageOnSdCardDeviceInfo(context);

            final String outputDir = FULL_STORAGE_PATH;
            String[] s = null;
            File d = new File(outputDir);

            if (d.isDirectory()) {
                // The folder is listed once here. Archives left from earlier runs are also listed
                // and archived, unless clearOldLogs has removed them, because it deletes every
                // non-.log file.
                s = d.list();

                if (s.length < 1)
                    return "";

                for (int i = 0; i < s.length; i++) {
                    // list() gives bare names; joining them with outputDir, which ends in "/",
                    // gives full paths such as "<dir>/device_info.txt" for Archive.
                    s[i] = outputDir + s[i];
                }
            }

            // Stays null only when the folder is missing or is not a directory, so no archive is
            // attempted.
            if (s == null) {
                isStopedRecording = false;
                return zipRes;
            }

            // The archive is written into the same folder it is built from.
            final String zipPath = outputDir + zipName;
            File cacheDir = new File(outputDir);
            File zippedFile = new File(zipPath);

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            if (zippedFile.exists()) {
                zippedFile.delete();
            }

            Archive archive = new Archive(s, zipPath);
            // Set just before zipping, so log calls made by other threads during archive.zip() are
            // dropped instead of being appended to files being read.
            isStopedRecording = true;

            try {
	            try {
	                // zip file
	                archive.zip();

	                // Set only after zip() returns normally; on any exception zipRes stays "" and
	                // the callers skip the upload and the mail.
	                zipRes = zipPath;
	            } catch (IOException e) {
	                android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
                    if (showErrMess){
                        // The Toast shows both the localized and the raw exception message, and it
                        // needs a context that can show UI.
                        Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }

	            } catch (Exception e) {
	                android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
                    if (showErrMess){
                        Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
	            }
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E: " + e.getMessage());
                if (showErrMess){
                    Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e1) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E1: " + e1.getMessage());

            if (showErrMess){
                Toast.makeText(context, e1.getLocalizedMessage() + "\n(" + e1.getMessage() + ")", Toast.LENGTH_LONG).show();
            }
        }

        // Reached after every caught failure as well, so recording always resumes once archiving
        // is over.
        isStopedRecording = false;

        return zipRes;
    }

    /**
     * ACTION_SENDTO with a bare "mailto:" URI limits the chooser to mail apps. The body is the log
     * message resource formatted with the idea link. An identity block goes after it only when an
     * account or an id was found.
     */
    public static void sendMail(String filePath, Context context){
        final String[] emails = {"support@cardapp.example"};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));

        boolean isIdetntyAdded = false;
        String additionalBodyInf = context.getResources().getString(R.string.log_email_message_identy);
        String id = "";
        String tarGet;


        // Any exception here is swallowed, which can leave id empty or the account line missing;
        // the mail is still built.
        try{
            id = Utils.getPushNotifId(context);
            if (!TextUtils.isEmpty(id)){
                id = Utils.subStr(id, 8, false);
            }

            String loggedAccount = GoogleHelper.getEmailAccount();

            if (!TextUtils.isEmpty(loggedAccount)) {
                additionalBodyInf = additionalBodyInf + "Account for sync credits : " + loggedAccount  + "\n";
                isIdetntyAdded = true;
            
            }
        } catch (Exception e){

        }

        // An id found before an exception is still added here, because this check sits outside the
        // try.
        if (!TextUtils.isEmpty(id)) {
            additionalBodyInf = additionalBodyInf + "ID : " + id  + "\n";
            isIdetntyAdded = true;
        }

        tarGet = Crm.getTypeCrmFromSet(context);
        // The CRM line is added to the block but does not set isIdetntyAdded, so with only a CRM
        // type the block is not appended.
        if (!TextUtils.isEmpty(tarGet)){
            additionalBodyInf = additionalBodyInf + "CRM : " + tarGet  + "\n";
         }
        
        String body = context.getResources().getString(R.string.log_email_message);

        try{
            final String link = context.getResources().getString(R.string.aha_idea_link);
            // When formatting or the lookup throws, body keeps the unformatted resource text.
            body = String.format(body, link);
        } catch (Exception e){

        }
        // Twelve line breaks separate the identity block from the message text.
        if (isIdetntyAdded) body = String.format("%s\n\n\n\n\n\n\n\n\n\n\n\n%s", body, additionalBodyInf);

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // Another app may read the archive only through a content URI that this app grants.
        Uri zipUri = FileProvider.getUriForFile(context, context.getPackageName() + ".logs", new File(filePath));
        // The archive goes both in EXTRA_STREAM and in ClipData, because the read grant flag
        // covers URIs carried in ClipData. getUriForFile needs the file to lie under a path
        // configured for the "<package>.logs" provider.
        emailIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
        emailIntent.setClipData(ClipData.newRawUri("", zipUri));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.log_send_email_msg)));
    }

    /**
     * Plain text mail to one given address, with no attachment and no identity block.
     */
    public static void sendMail(Context context, String emailAddress, String subj, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.log_send_email_msg)));
    }

    /**
     * Checks only today's file, named the way StorageOnSdCard names it. Any exception is logged
     * and gives false.
     */
    public static Boolean isLogFileExist() {
        try {
            String fName = FULL_STORAGE_PATH + getDate() + ".log";
            File file = new File(fName);

            if (file.exists()) {
                return true;
            }

        } catch (Exception e) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E1: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns "" when the Wi-Fi service or its connection info throws. Otherwise it passes on
     * whatever getMacAddress returns.
     */
    private static String getWiFiMac(Context context) {
        String macAddr = "";
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddr = info.getMacAddress();
            i(LOG_TAG, "getWiFiMac; macAddr = " + macAddr, 10);
        } catch (Exception e) {
            e(LOG_TAG, "getWiFiMac; E: " + e.getMessage(), 1);
            return "";
        }
        return macAddr;
    }

    /**
     * Builds a report of "\nKEY - value" lines about the build, the device, its features and app
     * settings. Optional parts sit in their own try blocks so one failure drops only its lines.
     * The outer catch keeps everything appended so far, so a failure part way through returns a
     * partial report rather than nothing.
     */
    public static String logPhoneInfo(Context context) {
        StringBuilder phoneInfo = new StringBuilder();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            phoneInfo.append("\nBUILD_VERSION - " + pInfo.versionName);
            phoneInfo.append("\nCRM_TYPE - " + Crm.getTypeCrmFromSet(context));
            phoneInfo.append("\nOS_NAME - " + System.getProperty("os.name"));
            phoneInfo.append("\nOS_VERSION - " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")");
            try {
                // When that package is not installed, getPackageInfo throws, and the line is
                // simply left out.
                PackageInfo pInfoPS = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                phoneInfo.append("\nPLAY_SERVICE_V - " + pInfoPS.versionCode);
            } catch (Exception e) {
               
            }
            phoneInfo.append("\nSDK - " + android.os.Build.VERSION.SDK_INT);
            phoneInfo.append("\nRELEASE - " + android.os.Build.VERSION.RELEASE);
            phoneInfo.append("\nMANUFACTURER - " + android.os.Build.MANUFACTURER);
            phoneInfo.append("\nDEVICE - " + android.os.Build.DEVICE);
            phoneInfo.append("\nMODEL - " + android.os.Build.MODEL);
            phoneInfo.append("\nPRODUCT - " + android.os.Build.PRODUCT);

            phoneInfo.append("\nBOARD - " + android.os.Build.BOARD);
            phoneInfo.append("\nBRAND - " + android.os.Build.BRAND);
            phoneInfo.append("\nDISPLAY - " + android.os.Build.DISPLAY);
            phoneInfo.append("\nBOOTLOADER - " + android.os.Build.BOOTLOADER);

            phoneInfo.append("\nUNKNOWN - " + android.os.Build.UNKNOWN);
            phoneInfo.append("\nHOST - " + android.os.Build.HOST);
            phoneInfo.append("\nID - " + android.os.Build.ID);
            phoneInfo.append("\nTAGS - " + android.os.Build.TAGS);
            phoneInfo.append("\nTYPE - " + android.os.Build.TYPE);
            phoneInfo.append("\nUSER - " + android.os.Build.USER);

            try {
                Point size = new Point();
                WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                int width = 0;
                int height = 0;

                // getSize is used from API 13; older devices fall back to the Display width and
                // height getters.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    w.getDefaultDisplay().getSize(size);

                    width = size.x;
                    height = size.y;
                } else {
                    Display d = w.getDefaultDisplay();
                    width = d.getWidth();
                    height = d.getHeight();
                }

                phoneInfo.append("\nSCREEN_RESOLUTION - " + "width = " + width + " height = " + height);
            } catch (Exception e) {
                e(LOG_TAG, "logPhoneInfo Can't get SCREEN RESOLUTION E: " + e.getMessage());
            }

            PackageManager pm = context.getPackageManager();
            // With no PackageManager, the report ends here without feature lines or app settings.
            if (pm == null)
                return phoneInfo.toString();

            boolean valBl;
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
            phoneInfo.append("\nFEATURE_BLUETOOTH - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            phoneInfo.append("\nFEATURE_CAMERA - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
            phoneInfo.append("\nFEATURE_CAMERA_AUTOFOCUS - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            phoneInfo.append("\nFEATURE_CAMERA_FLASH - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
            phoneInfo.append("\nFEATURE_LOCATION - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
            phoneInfo.append("\nFEATURE_LOCATION_GPS - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
            phoneInfo.append("\nFEATURE_LOCATION_NETWORK - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
            phoneInfo.append("\nFEATURE_SENSOR_ACCELEROMETER - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            phoneInfo.append("\nFEATURE_TELEPHONY - " + valBl);

            valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
            phoneInfo.append("\nFEATURE_SENSOR_COMPASS - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
            phoneInfo.append("\nFEATURE_SENSOR_LIGHT - " + valBl);
            valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
            phoneInfo.append("\nFEATURE_SENSOR_PROXIMITY - " + valBl);

            // Each of the following blocks is gated by an SDK check, so its feature lines appear
            // only on devices at or above that level and the constants are never queried below it.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    valBl = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
                    phoneInfo.append("\nFEATURE_CAMERA_FRONT - " + valBl);
                    valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
                    phoneInfo.append("\nFEATURE_SENSOR_BAROMETER - " + valBl);
                    valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
                    phoneInfo.append("\nFEATURE_SENSOR_GYROSCOPE - " + valBl);

                    phoneInfo.append("\nSERIAL - " + android.os.Build.SERIAL);

                } catch (Exception e) {
                    e(LOG_TAG, "logPhoneInfo; E: " + e.getMessage(), 1);
                }
            }

            //android 3.1
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
                phoneInfo.append("\nFEATURE_USB_HOST - " + valBl);
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY);
                phoneInfo.append("\nFEATURE_USB_ACCESSORY - " + valBl);
            }

            //android 4.3
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS);
                phoneInfo.append("\nFEATURE_INPUT_METHODS - " + valBl);
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
                phoneInfo.append("\nFEATURE_DEVICE_ADMIN - " + valBl);

                valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
                phoneInfo.append("\nFEATURE_SENSOR_STEP_COUNTER - " + valBl);
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
                phoneInfo.append("\nFEATURE_SENSOR_STEP_DETECTOR - " + valBl);
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE);
                phoneInfo.append("\nFEATURE_SENSOR_HEART_RATE - " + valBl);
            }

            //android 5.0
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD);
                phoneInfo.append("\nFEATURE_GAMEPAD - " + valBl);
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
                phoneInfo.append("\nFEATURE_MANAGED_USERS - " + valBl);
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE);
                phoneInfo.append("\nFEATURE_SENSOR_AMBIENT_TEMPERATURE - " + valBl);
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG);
                phoneInfo.append("\nFEATURE_SENSOR_HEART_RATE_ECG - " + valBl);
                valBl = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY);
                phoneInfo.append("\nFEATURE_SENSOR_RELATIVE_HUMIDITY - " + valBl);
            }

            phoneInfo.append("\nReleaze: 1.1.163");
            phoneInfo.append("\nBilling - " + CrmData.getBillingType());
            phoneInfo.append("\nS3ImgTr - " + Utils.willUploadCardImageS3(context));
            phoneInfo.append("\nS3VoiceTr - " + Utils.willUploadVoiceNoteS3(context));
            phoneInfo.append("\nUsRcgn - " + String.format("%d_%d", Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount()));
            phoneInfo.append("\nEmail - " + GoogleHelper.getEmailAccount());
            phoneInfo.append("\nCorpor - " + Crm.isCorporateUser(context));
            phoneInfo.append("\nPrevImg - " + Utils.isShowCardImage(context));
            phoneInfo.append("\nLogged - " + CrmData.isLoggedCurrentCrm());
            phoneInfo.append("\nCrd - " + Utils.getAbreavituraCredentional(context));

            // For the "multicrm" type, each logged-in profile gets its own "Pro" line; any other
            // type gets one "Lead" line instead.
            if ("multicrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context))) {
                try {
                    for (String currPrf : CrmData.getLoggedNameArray(true)) {
                        phoneInfo.append("\nPro - " + currPrf);
                    }
                } catch (Exception e) { 
                    e(LOG_TAG, "logPhoneInfo E54: " + e.getMessage());
                }
            } else {
                phoneInfo.append("\nLead - " + Crm.isLeadNeedSave(context));
            }

            boolean isRateLater = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("rateLater", false);
            phoneInfo.append("\nRateLater - " + isRateLater);

            String pushId = Utils.getPushNotifId(context);
            if (!TextUtils.isEmpty(pushId)) {
                phoneInfo.append("\nNotif: " + pushId);
            }
            
            int scc = Crm.getIntPrefsByKey(context, "countsuccsaved");
            phoneInfo.append("\nSuccCnt: " + scc);
            phoneInfo.append("\nLanguages: " + PreferenceUtils.getRecognitionLanguages(context, context.getString(R.string.key_recognition_languages_bcr)));
            // The greedy regex removes everything up to the last word character followed by a
            // colon, for example "zone:abc-123" becomes "abc-123".
            String iid = AmazonUtil.getIdentityId(context).replaceAll("(^.*\\w\\:)", "");
            phoneInfo.append("\nId - " + iid);

            String buyRes = Crm.getPrefsByKey(context, "prccl34");
            if (!TextUtils.isEmpty(buyRes)) {
                phoneInfo.append("\nBuyClick: " + buyRes);
            }
            if (!CrmData.isMultiMode()) {
                final String cstmData = CrmData.getCustomFieldDataField();
                if (!TextUtils.isEmpty(cstmData)) {
                    phoneInfo.append("\nCustom Fields: " + cstmData);
                }
            }
            String instRes = Crm.getPrefsByKey(context, "inst_res_ref");
            phoneInfo.append("\nInst referrer: " + instRes);
            instRes = Crm.getPrefsByKey(context, "inst_res_excpt");
            if (!TextUtils.isEmpty(instRes)) {
                phoneInfo.append("\nInst receiver E: " + instRes);
            }
            phoneInfo.append("\n");
        } catch (Exception e) {
            e(LOG_TAG, "logPhoneInfo E12: " + e.getMessage());
        }

        // Written with android.util.Log directly rather than through d, so the report neither
        // depends on isLog nor goes into the day's log file.
        android.util.Log.d(LOG_TAG, "Device Info: " + phoneInfo.toString());
        return phoneInfo.toString();
    }

    /**
     * Writes the snapshot under the default name device_info.txt and drops the returned path.
     */
    public static void StorageOnSdCardDeviceInfo(Context context) {
        storageOnSdCardDeviceInfo(context, "");
    }

    /**
     * Writes logPhoneInfo into the named file in the log folder, or into device_info.txt when the
     * name is empty. Overwrite mode replaces any earlier snapshot. Returns the full path, or ""
     * after an IOException.
     */
    public static String storageOnSdCardDeviceInfo(Context context, String name) {

        try {
            if (TextUtils.isEmpty(name))
                name = "device_info.txt";

            String fName = FULL_STORAGE_PATH + name;
            File dir = new File(FULL_STORAGE_PATH);
            File file = new File(fName);

            if (!dir.exists())
                dir.mkdirs();

            if (!file.exists())
                file.createNewFile();

            try (FileWriter fWriter = new FileWriter(file, false)) {
                fWriter.write(Log.logPhoneInfo(context));
                fWriter.flush();
            }

            return fName;
        } catch (IOException e) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E3: " + e.getMessage());
        }

        return "";
    }

    /**
     * Returns the text after the last dot: "a.zip.doc" gives "doc". With no dot, lastIndexOf gives
     * -1 and substring(0) returns the whole name, so "README" gives "README".
     */
    public static String getFileExt(String fName) {
        int i = fName.lastIndexOf(".");
        return fName.substring(i + 1, fName.length());
    }

    /**
     * Deletes files whose age in whole days is greater than days, and deletes every file whose
     * extension is not "log" whatever its age. This removes archives and device_info.txt on each
     * run. Deleted names are logged at level 9.
     */
    public static void clearOldLogs(int days) {
        try {
            final String outputDir = FULL_STORAGE_PATH;
            File d = new File(outputDir);

            if (d.isDirectory()) {
                Date date = new Date();
                long delta;

                String[] s = d.list();
                if (s == null)
                    return;

                for (int i = 0; i < s.length; i++) {
                    File file = new File(d, s[i]);

                    if (!file.exists())
                        continue;

                    long pureDelta = date.getTime() - file.lastModified();
                    // The age is truncated to whole days of 86,400,000 ms, so a file 2.9 days old
                    // counts as 2. With days = 2 it is kept, and it is removed only once it is at
                    // least 3 full days old.
                    delta = (int) (pureDelta / (1000 * 60 * 60 * 24));

                    String ext = getFileExt(s[i]);
                    if (delta > days || !ext.equalsIgnoreCase("log")) {
                        if (file.delete()) {
                            i(LOG_TAG + "Log", "clearOldLogs(); File deleted - " + file.getName(), 9);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e(LOG_TAG, "clearOldLogs; E: " + e.getMessage(), 1);
        }
    }

}
