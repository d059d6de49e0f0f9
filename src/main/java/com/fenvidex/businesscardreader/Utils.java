/*
 * Static helpers shared by the app's screens: analytics events, information and GDPR dialogs,
 * device, account and network checks, reads of preference flags, small string tools, and the
 * encoding of the bought count. The bought count is stored as hex text. getEncrStrBought XORs a
 * marked plain text with a repeating key, getDecrStrBought undoes this and checks the mark, and
 * randomEncrypt makes filler hex that getDecrStrBought reads as 0. Flags are read from the default
 * shared preferences, from the "Prefs" file or through Crm, depending on the value.
 */
package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String LOG_TAG = "Utils";
    /**
     * One generator, shared by every randomStr call.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Prefix that decoded text must start with; text without it decodes to 0.
     */
    private static final String BOUGHT_MARK = "bcr:";
    /**
     * Repeating XOR key for mask: byte i uses entry i mod 8.
     */
    private static final byte[] BOUGHT_MASK = {0x5a, 0x13, 0x7e, 0x21, 0x44, 0x69, 0x0f, 0x33};
    /**
     * ISO country codes in upper case, matched after isGDPRCountry upper-cases its input.
     */
    private static final String[] GDPR_COUNTRIES = {"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "IS", "LI", "NO"};

    // ---- statistics and dialogs

    public static void sendStatistic(Tracker tracker, String category, String action, String label, Long value) {
        // Without a tracker the event is dropped; label and value are optional fields.
        if (tracker == null)
            return;
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null)
            event.setLabel(label);
        if (value != null)
            event.setValue(value);
        tracker.send(event.build());
    }

    /** The personal-data notice; accepting stores "gdprey" = 2. Declining it in the wizard closes the app. */
    public static void showGDPRDlg(final Activity activity, final boolean isIntro) {
        // Not cancelable, so the back key or a touch outside cannot close it; a button must be
        // pressed, which leaves "gdprey" at 2 or 1.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.gdpr_title)
                .setMessage(R.string.gdpr_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.gdpr_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Crm.savePrefsByKey(activity, "gdprey", 2);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Crm.savePrefsByKey(activity, "gdprey", 1);
                        // Outside the intro, declining only stores 1 and the screen stays open.
                        if (isIntro) {
                            GlobalVariables.needDestroyApk = true;
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    public static void ShowInforamtionAlterDialog(Context context, int title, int message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void ShowInforamtionAndOffersBuyProAlterDlg(final Activity activity, int title, int message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.billing_buy_plan_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, BillingActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void runUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void RateApp(Activity activity, String packageName) {
        if (TextUtils.isEmpty(packageName))
            packageName = activity.getPackageName();
        // An empty or null name falls back to this app's own package.
        runUrl(activity, "market://details?id=" + packageName);
    }

    // ---- device and account

    public static boolean isDebugMode(Context context) {
        // True only for debuggable builds; a null context counts as not debuggable.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The device owner's name from the profile, or "". */
    public static String getOwnerName(Context context) {
        // The cursor is closed by try-with-resources; a null cursor, no row, an empty name or any
        // exception all give "".
        try (Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0)))
                return c.getString(0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getOwnerName E: " + e.getMessage());
        }
        return "";
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Requests to the account server need a network and a chosen account. */
    public static boolean isSocketRequestAccess(Context context) {
        return isOnline(context) && GoogleHelper.isEmailInitial();
    }

    /** The first entry (the phone) stores "", the others the account names. */
    public static CharSequence[] getAccountNames(Context context, boolean withPhone) {
        ArrayList<CharSequence> names = new ArrayList<>();
        if (withPhone)
            names.add("Phone");
        // Names already in the list are skipped, so accounts of the same name appear once, and
        // with withPhone an account named exactly Phone is not added.
        for (Account account : AccountManager.get(context).getAccounts())
            if (!names.contains(account.name))
                names.add(account.name);
        return names.toArray(new CharSequence[0]);
    }

    public static boolean isGDPRCountry(Context context) {
        String country = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = tm.getSimCountryIso();
        } catch (Exception e) {
            Log.e(LOG_TAG, "isGDPRCountry E: " + e.getMessage());
        }
        // The SIM's country is preferred; when it is empty or the lookup failed, the locale's
        // country is used, and an empty locale country gives false. Upper-casing lets "de" match
        // "DE".
        if (TextUtils.isEmpty(country))
            country = Locale.getDefault().getCountry();
        return Arrays.asList(GDPR_COUNTRIES).contains(country.toUpperCase(Locale.US));
    }

    public static String getPushNotifId(Context context) {
        return Crm.getPrefsByKey(context, "push_notif_id");
    }

    public static boolean isGiftNotifAvailable(Context context) {
        // Available only once a push id is stored under push_notif_id.
        return !TextUtils.isEmpty(getPushNotifId(context));
    }

    /** Credits still offered for a post in a social network. */
    public static int getCountNetworkOfferCredits(Context context) {
        // Gives 5 until a value is stored.
        return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("network_offer_credits", 5);
    }

    /** Free credits given beside the bought ones. */
    public static int getHalyavaCount(Context context) {
        return Crm.getIntPrefsByKey(context, "halyava_count");
    }

    public static boolean willUploadCardImageS3(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.prefs_upload_card_image_key), false);
    }

    public static boolean willUploadVoiceNoteS3(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.prefs_upload_voice_note_key), false);
    }

    public static boolean isShowCardImage(Context context) {
        return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("show_card_image", true);
    }

    /** Which CRM credentials are stored: U user, P password, K key, S security key, N OAuth sign-in. */
    public static String getAbreavituraCredentional(Context context) {
        StringBuilder sb = new StringBuilder();
        // Letters are added in a fixed order: stored user and password give "UP", and nothing
        // stored gives "".
        if (!TextUtils.isEmpty(Crm.getCrmUserName(context))) sb.append('U');
        if (!TextUtils.isEmpty(Crm.getCrmPassword(context))) sb.append('P');
        if (!TextUtils.isEmpty(Crm.getCrmKey(context))) sb.append('K');
        if (!TextUtils.isEmpty(Crm.getCrmSecurityKey(context))) sb.append('S');
        if (isSalesForceNewAuthorize(context)) sb.append('N');
        return sb.toString();
    }

    public static boolean isSalesForceNewAuthorize(Context context) {
        return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("crm_new_authorize", false);
    }

    /** title, text and whether to show it, for a CRM's error reply. */
    public static String[] getSmartDescriptionError(Context context, String crm, int code, String title, String message) {
        String show = "true";
        if (TextUtils.isEmpty(title))
            title = String.format(Locale.US, "%s: error %d", crm, code);
        if (code == 401 || code == 403)
            message = "Sign in to the CRM again. (" + message + ")";
        else if (code >= 500)
            show = "false";
        return new String[]{title, message, show};
    }

    public static String createDirectoriesIfNeeded() {
        // Lies under the app's own external files directory; mkdirs also creates missing parents,
        // and the path is returned whether or not it existed before.
        File dir = new File(BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null), "BCR/Purchases");
        if (!dir.exists())
            dir.mkdirs();
        return dir.getPath();
    }

    // ---- strings

    public static int strToInt(String str, int defValue) {
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42; null, "" or "4x" throw inside
            // and give defValue.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    /** The first len characters, with "..." when cut and addDots is set. */
    public static String subStr(String str, int len, boolean addDots) {
        // A null str is returned as it is. Example: ("abcdef", 3, true) gives "abc...", and
        // ("abc", 3, true) gives "abc".
        if (str == null || str.length() <= len)
            return str;
        return str.substring(0, len) + (addDots ? "..." : "");
    }

    /** Drops trailing characters that are not letters or digits ("https://a.b/ " gives "https://a.b"). */
    public static String trimEndingW(String str) {
        // \W plus underscore, anchored at the end, removes the whole trailing run in one step:
        // "a_b__" gives "a_b".
        return str == null ? null : str.replaceAll("[\\W_]+$", "");
    }

    /** Replaces the given group of the first match of regex by replacement; str when nothing matches. */
    public static String hidePartStr(String str, String regex, int group, String replacement) {
        // Only the first match counts, and an optional group that took no part returns str
        // unchanged. Example: "card 1234" with "(\\d+)", group 1 and "****" gives "card ****".
        Matcher m = Pattern.compile(regex).matcher(str);
        if (!m.find() || m.group(group) == null)
            return str;
        return str.substring(0, m.start(group)) + replacement + str.substring(m.end(group));
    }

    public static String randomDigitStr(int len) {
        return randomStr("0123456789", len);
    }

    public static String randomLiteralStr(int len) {
        return randomStr("abcdefghijklmnopqrstuvwxyz", len);
    }

    private static String randomStr(String chars, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- bought count, kept encoded

    private static String mask(String hexOrPlain, boolean encode) {
        byte[] src;
        // Encoding turns the text's bytes into lowercase hex, two characters per byte, and
        // decoding reads hex pairs back into bytes. Both directions XOR with the same key, so
        // decoding an encoded string restores it.
        if (encode)
            src = hexOrPlain.getBytes();
        else {
            // An odd trailing hex digit is ignored, because the division rounds down.
            src = new byte[hexOrPlain.length() / 2];
            for (int i = 0; i < src.length; i++)
                src[i] = (byte) Integer.parseInt(hexOrPlain.substring(i * 2, i * 2 + 2), 16);
        }
        byte[] out = new byte[src.length];
        for (int i = 0; i < src.length; i++)
            out[i] = (byte) (src[i] ^ BOUGHT_MASK[i % BOUGHT_MASK.length]);
        if (!encode)
            return new String(out);
        StringBuilder sb = new StringBuilder();
        for (byte b : out)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static String getEncrStrBought(int count) {
        // Example: count 7 encodes "bcr:7:" plus four random digits, 10 bytes, as 20 hex
        // characters; the random tail makes the same count encode differently each time.
        return mask(BOUGHT_MARK + count + ":" + randomDigitStr(4), true);
    }

    /** The count getEncrStrBought stored; 0 for anything else, such as what randomEncrypt writes. */
    public static int getDecrStrBought(String encrypted) {
        // Only lowercase hex of even length reaches mask; anything else gives 0.
        if (encrypted == null || encrypted.length() % 2 != 0 || !encrypted.matches("[0-9a-f]*"))
            return 0;
        String plain = mask(encrypted, false);
        if (!plain.startsWith(BOUGHT_MARK))
            return 0;
        // The text between the mark and the next colon is the count, so "bcr:7:1234" gives 7 and a
        // non-number gives 0.
        String[] parts = plain.substring(BOUGHT_MARK.length()).split(":");
        return strToInt(parts[0], 0);
    }

    /** Random text of len characters that never decodes to a count. */
    public static String randomEncrypt(int len) {
        String str;
        do {
            str = randomStr("0123456789abcdef", len);
        } while (getDecrStrBought(str) != 0 || mask(str, false).startsWith(BOUGHT_MARK));
        return str;
    }
}
