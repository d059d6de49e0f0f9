/*
 * Wraps one private SharedPreferences file that holds plain values, the CRM account, the corporate
 * key and the current CRM type, and sends the CRM HTTP calls. Each CRM helper builds a URL and
 * body, then goes through request, which adds headers, runs a RestClient and returns {status,
 * body}. The Salesforce and HubSpot token helpers write what they receive straight back into the
 * same preferences, so later calls pick it up through getCrmKey and getCrmSecurityKey.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The app's stored state ("Prefs"): plain values, the CRM account, the corporate key, the CRM
 * type; and the HTTP calls to the CRMs.
 */
public class Crm {
    private static final String LOG_TAG = "Crm";
    private static final String PREFS = "Prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", 0 and 0L, so callers cannot tell an unset value from a stored empty
     * or zero one.
     */
    public static String getPrefsByKey(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static int getIntPrefsByKey(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLongPrefsByKey(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    /**
     * commit writes to disk before returning, so the value survives the process ending right
     * after.
     */
    public static void savePrefsByKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void savePrefsByKey(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void savePrefsByKey(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void savePrefsByKey(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    // ---- CRM type

    /** The CRM type this build is made for. */
    public static String getTypeCrmFromSet(Context context) {
        return CrmData.get_crm_type();
    }

    /** The CRM in use: in multi mode the one the user signed in to last. */
    public static String getTypeOfCrm(Context context) {
        String current = getPrefsByKey(context, "crm_current_type");
        // An empty stored type falls back to the build's type, so single-mode builds can leave
        // crm_current_type unset.
        return TextUtils.isEmpty(current) ? getTypeCrmFromSet(context) : current;
    }

    public static boolean isSupprtCrm(Context context) {
        String type = getTypeCrmFromSet(context);
        // An empty type and "none" in any letter case both mean the build has no CRM.
        return !TextUtils.isEmpty(type) && !"none".equalsIgnoreCase(type);
    }

    public static boolean canAttachFileIntoCRM(String typeCrm) {
        // typeCrm is lower-cased first, so "SugarCRM" matches; a null typeCrm throws.
        return Arrays.asList("salesforcecrm", "suitecrm", "sugarcrm", "fibrecrm", "pipedrivecrm", "hubspotcrm", "msdynamicscrm")
                .contains(typeCrm.toLowerCase());
    }

    public static boolean isLeadNeedSave(Context context) {
        // Leads are saved unless crm_save_lead has been stored as false.
        return prefs(context).getBoolean("crm_save_lead", true);
    }

    // ---- CRM account

    /**
     * url: the CRM's address (Salesforce: the instance URL); key: the access token or API token;
     * securityKey: the Salesforce security key, refresh token or HubSpot access token;
     * newAuthorize: the account came from the OAuth sign-in and not from a login.
     */
    public static void saveCrmAccountInfo(Context context, String url, String userName, String password, String key, String securityKey, boolean newAuthorize) {
        // All six fields go in one commit, so no partly saved account is left behind.
        prefs(context).edit()
                .putString("crm_url", url)
                .putString("crm_user", userName)
                .putString("crm_password", password)
                .putString("crm_key", key)
                .putString("crm_security_key", securityKey)
                .putBoolean("crm_new_authorize", newAuthorize)
                .commit();
    }

    public static String getCrmUrl(Context context) {
        return getPrefsByKey(context, "crm_url");
    }

    public static String getCrmUserName(Context context) {
        return getPrefsByKey(context, "crm_user");
    }

    public static String getCrmPassword(Context context) {
        return getPrefsByKey(context, "crm_password");
    }

    public static String getCrmKey(Context context) {
        return getPrefsByKey(context, "crm_key");
    }

    public static String getCrmSecurityKey(Context context) {
        return getPrefsByKey(context, "crm_security_key");
    }

    // ---- corporate licence

    public static String getCorporateKey(Context context) {
        return getPrefsByKey(context, "corporate_key");
    }

    public static void saveCorporateKey(Context context, String key) {
        savePrefsByKey(context, "corporate_key", key);
    }

    public static boolean isCorporateUser(Context context) {
        return !TextUtils.isEmpty(getCorporateKey(context));
    }

    /** True while the corporate page of the buy screen is shown. */
    public static boolean isBillingCorpPricePage(Context context) {
        return prefs(context).getBoolean("page_corp_price", false);
    }

    // ---- CRM requests: each returns {code, body}, or null when nothing could be sent

    private static String[] request(String url, int method, String token, String contentType, String body) {
        RestClient client = new RestClient(url);
        // Content-Type and Authorization are added only when given, and the token is sent as a
        // Bearer header.
        if (!TextUtils.isEmpty(contentType))
            client.addHeader("Content-Type", contentType);
        if (!TextUtils.isEmpty(token))
            client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        client.setBody(body);
        client.execute(method);
        // A response code of 0 is treated as no answer; any HTTP status, errors included, is
        // returned with its body for the caller to judge.
        if (client.getResponseCode() == 0)
            return null;
        // The status travels as a string, which is why callers compare it with "200".
        return new String[]{String.valueOf(client.getResponseCode()), client.getResponse()};
    }

    public static String[] requestToPipedriveCrm(Context context, int method, String module, String subPath, JSONObject body, boolean isLog) {
        String url = String.format("https://api.pipedrive.com/v1/%s%s?api_token=%s", module, subPath, getCrmKey(context));
        String[] res = request(url, method, null, "application/json", body == null ? null : body.toString());
        if (isLog)
            Log.d(LOG_TAG, "requestToPipedriveCrm " + module + " " + (res == null ? null : res[0]), 5);
        return res;
    }

    /** Signs in with user name, password and security key; the access token, or "" on failure. */
    public static String salesForceCrmGetToken(Context context, String userName, String password, String securityKey) {
        try {
            // The security key is appended to the password before encoding, as the Salesforce
            // password grant expects.
            String body = String.format("grant_type=password&client_id=%s&username=%s&password=%s",
                    "YOUR_SALESFORCE_CLIENT_ID", URLEncoder.encode(userName, "UTF-8"), URLEncoder.encode(password + securityKey, "UTF-8"));
            String[] res = request("https://login.salesforce.com/services/oauth2/token", RestClient.POST, null, "application/x-www-form-urlencoded", body);
            if (res == null || !"200".equals(res[0]))
                return "";
            JSONObject json = new JSONObject(res[1]);
            // The token replaces crm_key, and a returned instance_url replaces crm_url so later
            // save URLs point at the user's instance; an empty one keeps the old URL.
            savePrefsByKey(context, "crm_key", json.optString("access_token"));
            if (!TextUtils.isEmpty(json.optString("instance_url")))
                savePrefsByKey(context, "crm_url", json.optString("instance_url"));
            return json.optString("access_token");
        } catch (Exception e) {
            Log.e(LOG_TAG, "salesForceCrmGetToken E: " + e.getMessage());
            return "";
        }
    }

    public static String getSalesForceCrmApiSaveUrl(String crmUrl, String subUrl) {
        return Utils.trimEndingW(crmUrl) + "/" + subUrl;
    }

    public static String[] salesforceRequest(Context context, String token, String url, int method, String body, boolean isLog) {
        // An empty body is passed on as null.
        return request(url, method, token, "application/json", TextUtils.isEmpty(body) ? null : body);
    }

    public static String[] msDynamicsRequest(Context context, String url, int method, String body, String prefer, boolean isLog) {
        // The stored crm_key is sent as the Bearer token.
        return request(url, method, getCrmKey(context), "application/json", TextUtils.isEmpty(body) ? null : body);
    }

    public static String getSuiteCrmApiUrl(String crmUrl) {
        return Utils.trimEndingW(crmUrl) + "/service/v4_1/rest.php";
    }

    /** Logs in to SuiteCRM (and Sugar, Fibre); the session id, or "" on failure. */
    public static String suiteLoginCrm(Context context, String userName, String password, String crmUrl, boolean isLog) {
        try {
            // The password is sent as its MD5 in lower-case hex; the positive BigInteger and %032x
            // keep leading zeros, so a digest starting with 0x0a yields "0a..." and always 32
            // characters.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))));
            JSONObject auth = new JSONObject().put("user_name", userName).put("password", md5);
            JSONObject restData = new JSONObject().put("user_auth", auth).put("application_name", "BCR");
            // The login JSON travels URL-encoded as the rest_data form field.
            String post = "method=login&input_type=json&response_type=json&rest_data=" + URLEncoder.encode(restData.toString(), "UTF-8");
            // An empty token adds no Authorization header, since no session exists yet.
            String[] res = suiteRequest(context, RestClient.POST, getSuiteCrmApiUrl(crmUrl), "", post);
            if (res == null || !"200".equals(res[0]))
                return "";
            // A 200 reply without an id also yields "".
            return new JSONObject(res[1]).optString("id", "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "suiteLoginCrm E: " + e.getMessage());
            return "";
        }
    }

    public static String[] suiteRequest(Context context, int method, String url, String token, String postData) {
        return request(url, method, token, "application/x-www-form-urlencoded", postData);
    }

    /** HubSpot: the access token (kept as the security key) is valid until its stored expiry. */
    public static boolean isHubspotTokenValid(Context context) {
        // A missing expiry reads as 0, so a token that was never refreshed counts as invalid.
        return getLongPrefsByKey(context, "hs_token_expire") > Calendar.getInstance().getTimeInMillis();
    }

    /** Takes a new HubSpot access token with the refresh token (kept as the key). */
    public static void refreshHubspotToken(Context context) {
        try {
            String body = "grant_type=refresh_token&client_id=YOUR_HUBSPOT_CLIENT_ID&refresh_token=" + URLEncoder.encode(getCrmKey(context), "UTF-8");
            String[] res = request("https://api.hubapi.com/oauth/v1/token", RestClient.POST, null, "application/x-www-form-urlencoded", body);
            // On failure the old token and expiry stay as they were.
            if (res == null || !"200".equals(res[0]))
                return;
            JSONObject json = new JSONObject(res[1]);
            savePrefsByKey(context, "crm_security_key", json.optString("access_token"));
            // The expiry is now plus expires_in seconds, in milliseconds: expires_in 1800 gives
            // now + 1,800,000; a missing value gives now, which isHubspotTokenValid already
            // rejects because it needs a strictly later time.
            savePrefsByKey(context, "hs_token_expire", Calendar.getInstance().getTimeInMillis() + json.optLong("expires_in", 0) * 1000L);
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshHubspotToken E: " + e.getMessage());
        }
    }
}
