package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * This build's CRM type and mode (from the settings resource, read at start) and the billing type
 * the account server or the cloud reports.
 */
public class CrmData {
    static String crmType = "";
    static boolean multiMode = false;
    private static Context context;

    /**
     * Must run before any other method here: the rest read this context.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        crmType = ctx.getString(R.string.crm_type);
        multiMode = ctx.getResources().getBoolean(R.bool.multi_mode);
        // Also sets GlobalVariables.isAmazonApk from the build's resources.
        GlobalVariables.isAmazonApk = ctx.getResources().getBoolean(R.bool.amazon_apk);
    }

    public static String get_crm_type() {
        return crmType;
    }

    public static boolean isMultiMode() {
        return multiMode;
    }

    /** "1": counts kept by the account server; anything else ("0"): counts in the cloud dataset. */
    public static String getBillingType() {
        String type = Crm.getPrefsByKey(context, "type_billing");
        // A type never stored reads as "0", the cloud dataset.
        return TextUtils.isEmpty(type) ? "0" : type;
    }

    public static void setBillingType(String type) {
        Crm.savePrefsByKey(context, "type_billing", type);
    }

    public static boolean isDebugMode() {
        return Utils.isDebugMode(context);
    }

    /** The CRM profiles signed in (multi mode), by CRM type; with isFull, with their account. */
    public static ArrayList<String> getLoggedNameArray(boolean isFull) {
        ArrayList<String> names = new ArrayList<>();
        // Only the current CRM is listed, so the list holds at most one entry.
        if (isLoggedCurrentCrm()) {
            String name = Crm.getTypeOfCrm(context);
            names.add(isFull ? name + " " + Crm.getCrmUrl(context) : name);
        }
        return names;
    }

    public static boolean isLoggedCurrentCrm() {
        // Counts as signed in when either the URL or the key is stored.
        return !TextUtils.isEmpty(Crm.getCrmUrl(context)) || !TextUtils.isEmpty(Crm.getCrmKey(context));
    }

    /** The stored custom-field configuration of the current CRM. */
    public static String getCustomFieldDataField() {
        // One stored configuration per CRM type, under "custom_fields_" plus the type.
        return Crm.getPrefsByKey(context, "custom_fields_" + Crm.getTypeOfCrm(context));
    }
}
