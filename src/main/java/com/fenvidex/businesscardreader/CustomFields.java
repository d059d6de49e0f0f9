/*
 * Builds and filters JSON field maps that tie 21 contact fields (names, phones, company, address,
 * web, social links, note) to the fields of a remote CRM. Each CRM type, chosen by the crmName
 * string, has its own branch. The getFields* methods fetch a CRM's field list over HTTP and reduce
 * each record to one common shape: crm_field, crm_label, crm_type, type, fieldType, options and
 * mandatory. For two-module CRMs, lead items are tagged 0 and contact items 1, and the two lists
 * are joined. getDefault* methods turn that list, or built-in tables when it is null, into a
 * grouped default mapping, and getListAccessFields* offer the CRM fields still free. Most methods
 * log their own exceptions and return null instead of throwing.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and the methods here only read the arrays below, so each call builds
 * fresh JSON from the same tables.
 */
public class CustomFields {
    private final static String TAG = "CustomFields";

    /**
     * Names of the 21 card fields. Their order in fieldsCRM fixes the index that every parallel
     * table in this class is read with, so adding a field means extending all those tables
     * together.
     */
    public static final String OCR_FIRST_NAME = "FirstName";
    public static final String OCR_MIDDLE_NAME = "MiddleName";
    public static final String OCR_LAST_NAME = "LastName";
    public static final String OCR_WORK = "Work";
    public static final String OCR_MOBILE = "Mobile";
    public static final String OCR_FAX = "Fax";
    public static final String OCR_DEPARTMENT = "JobDepartment";
    public static final String OCR_TITLE = "JobPosition";
    public static final String OCR_COMPANY = "Company";
    public static final String OCR_WEB = "Web";
    public static final String OCR_EMAIL = "Email";
    public static final String OCR_STREET = "StreetAddress";
    public static final String OCR_CITY = "City";
    public static final String OCR_REGION = "Region";
    public static final String OCR_ZIP = "ZipCode";
    public static final String OCR_COUNTRY = "Country";
    public static final String OCR_NOTE = "Description";

    /**
     * Unlike the others this one is lower-case, so createDefaultJSONConfig sees it differ from its
     * resource name "Skype" and stores that name under localizeResName.
     */
    public static final String OCR_SKYPE = "skype";
    public static final String OCR_TWITTER = "Twitter";
    public static final String OCR_FB = "Facebook";
    public static final String OCR_LINKEDIN = "Linkedin";

    /**
     * Used both as the crm_field of the campaign item that salesforceGetDefaultModule appends and
     * as the crm_type of every campaign item built here.
     */
    public static final String CAMPAIGN_TYPE = "tp_campaign";

    /**
     * Keys of each field-config JSON object. crm_field, crm_label and crm_type describe the CRM
     * side, and field names the card field. type and fieldType hold the shared kinds: "string" or
     * "enumeration", and "text", "textarea", "radio", "checkbox" or "select".
     */
    public static final String PR_CRM_TYPE = "crm_type";
    public static final String PR_CRM_FIELD = "crm_field";
    public static final String PR_TYPE = "type";
    /**
     * Extra hint stored on phone items by getDefaultPipedrive: "work", "mobile", or "other" for
     * the fax.
     */
    public static final String PR_FIELD_ADDITION_PROP = "field_ext_set";
    /**
     * Holds the module tag set by compareModuleArray and addPropertyOnlyModuleItem: 0 for a lead
     * field, 1 for a contact field. Readers call optInt with the wanted tag as the fallback, so an
     * untagged item matches any module.
     */
    public static final String PR_FIELD_SPECYFIC_FOR_JSON = "only_arrs_item";
    public static final String PR_MANDATORY = "mandatory";
    public static final String PR_FIELD = "field";
    public static final String PR_OCR_LABEL = "ocrLabel";
    public static final String PR_FIELD_OPTIONS = "options";
    public static final String PR_VISIBLE = "visible";
    public static final String PR_LOCALIZE_RES_NAME = "localizeResName";
    public static final String PR_IGNORE = "ignore";
    /**
     * fixed starts true on every base item; each getDefault* method clears it where its
     * notOverwriteCustomValue entry is false.
     */
    public static final String PR_FIX = "fixed";
    public static final String PR_CRM_LABEL = "crm_label";
    public static final String PR_LOCALIZE_LABEL = "localizeLabel";
    public static final String PR_ENABLE = "enable";
    public static final String PR_FIELD_TYPE = "fieldType";

    /**
     * Holds 21 entries, index 0 to 20. createDefaultJSONConfig emits items in this order, and
     * crmTypes, crmField, crmLabel, crmType, notOverwriteCustomValue and fieldToGroup are all read
     * with the same index.
     */
    private static String[] fieldsCRM = {
            OCR_FIRST_NAME, OCR_MIDDLE_NAME, OCR_LAST_NAME,
            OCR_WORK, OCR_MOBILE, OCR_FAX,
            OCR_DEPARTMENT, OCR_TITLE,
            OCR_COMPANY, OCR_WEB, OCR_EMAIL,
            OCR_STREET, OCR_CITY, OCR_REGION, OCR_ZIP, OCR_COUNTRY,
            OCR_SKYPE, OCR_TWITTER, OCR_FB, OCR_LINKEDIN,
            OCR_NOTE};
    /**
     * String-resource names for the labels, parallel to fieldsCRM. Four of them differ from the
     * field name ("street", "state", "Skype", "Note"), and only those four are written to
     * localizeResName.
     */
    private static String[] localizeResource = {
            "FirstName", "MiddleName", "LastName",
            "Work", "Mobile", "Fax",
            "JobDepartment", "JobPosition",
            "Company", "Web", "Email",
            "street", "City", "state", "ZipCode", "Country",
            "Skype", "Twitter", "Facebook", "Linkedin",
            "Note",
    };

    /**
     * Display groups. The index of a group is its order value and the target of fieldToGroup. Its
     * label is looked up through the resource name at the same index in localizeGroupResource, and
     * falls back to the raw name when that resource is missing.
     */
    private static String[] groups = {"name", "phones", "company", "email", "address", "web...", "other"};
    private static String[] localizeGroupResource = {"nameGr", "phoneGr", "companyGr", "emailGr", "addressGr", "webGr", "otherGr"};
    /**
     * Maps each fieldsCRM index to a groups index. Indices 0-2 go to name, 3-5 to phones, 6-8 to
     * company, 9 (Web) to "web...", 10 to email, 11-15 to address, 16-19 (social) to "web..." and
     * 20 (Note) to "other". Items past index 20 go to the last group.
     */
    private static int[] fieldToGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 5, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6};

    /**
     * Raw type names compared with equalsIgnoreCase in the filters below. VARCHAR, TEXT and PHONE
     * are the text-like raw kinds of the Pipedrive and Suite lists, while STRING and TEXTAREA are
     * also the shared kinds.
     */
    static final String TEXT = "text";
    /**
     * Company field for contacts (dType 1) in dynamicsGetDefaultModule. When the CRM list lacks
     * it, a synthetic id-type item of length 20 is built in its place.
     */
    static final String DYNAMICS_ACCOUNT_ID_FIELD = "ParentCustomerId";
    static final String DYNAMICS_CAMPAIGN_ID_FIELD = "CampaignId";
    static final String CAMPAIGN = "Campaign";
    static final String VARCHAR = "varchar";
    static final String TEXTAREA = "textarea";
    static final String STRING = "string";
    static final String ENUMERATION = "enumeration";
    static final String PHONE = "phone";
    static final String ENUM = "enum";

    /**
     * Routes to the per-CRM default builder, with the three names "sugarcrm", "suitecrm" and
     * "fibrecrm" sharing one builder. An unknown name or any exception yields null, so the result
     * must be null-checked. A non-null result has the form {"default": index, "data": [set, ...]}:
     * the Hubspot and Pipedrive builders produce one set, and the other builders produce two
     * (leads, then contacts).
     */
    public static JSONObject getDefaultCRMJsonConfig(Context context, String crmName, JSONArray jsonDefAuthCRM) {
        try {
            switch (crmName) {
                case "sugarcrm":
                case "suitecrm":
                case "fibrecrm":
                    return getDefaultSuite(context, jsonDefAuthCRM);
                case "hubspotcrm":
                    return getDefaultHubspot(context, jsonDefAuthCRM);
                case "pipedrivecrm":
                    return getDefaultPipedrive(context, jsonDefAuthCRM);
                case "salesforcecrm":
                    return getDefaultSalesforce(context, jsonDefAuthCRM);
                case "msdynamicscrm":
                    return getDefaultDynamics(context, jsonDefAuthCRM);
                default:
                    Log.e(TAG, "getDefaultCRMJsonConfig UNKN CRM TYPE " + crmName);
                    return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getDefaultCRMJsonConfig E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Dispatches to the per-CRM list of CRM fields not yet used by jsonCurrentConfig.
     * onlyArrayParam (0 leads, 1 contacts) is passed only to the two-module CRMs. The result is
     * null for an unknown name or on an exception.
     */
    public static JSONArray getListAccessFields(String crmName, JSONObject jsonCurrentConfig, JSONArray jsonAccessFields, int onlyArrayParam) {
        try {
            switch (crmName) {
                case "sugarcrm":
                case "suitecrm":
                case "fibrecrm":
                    return getListAccessFieldsSuite(jsonCurrentConfig, jsonAccessFields, onlyArrayParam);
                case "hubspotcrm":
                    return getListAccessFieldsHubspot(jsonCurrentConfig, jsonAccessFields);
                case "msdynamicscrm":
                    return getListAccessFieldsDynamics(jsonCurrentConfig, jsonAccessFields, onlyArrayParam);
                case "pipedrivecrm":
                    return getListAccessFieldsPipedrive(jsonCurrentConfig, jsonAccessFields);
                case "salesforcecrm":
                    return getListAccessFieldsSalesforce(jsonCurrentConfig, jsonAccessFields, onlyArrayParam);

                default:
                    Log.e(TAG, "getListAccessFields UNKN CRM TYPE " + crmName);
                    return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFields E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Dispatches to the per-CRM filter that lists CRM fields compatible with crmType.
     * onlyArrayParam picks the module for the two-module CRMs. The result is null for an unknown
     * name or on an exception.
     */
    public static JSONArray getListAccessFieldsForOcr(String crmName, String fieldName, String crmType, JSONArray jsonAccessFields, int onlyArrayParam) {
        try {
            switch (crmName) {
                case "sugarcrm":
                case "suitecrm":
                case "fibrecrm":
                    return getListAccessFieldsForOcrSuite(fieldName, crmType, jsonAccessFields, onlyArrayParam);
                case "hubspotcrm":
                    return getListAccessFieldsForOcrHubspot(fieldName, crmType, jsonAccessFields);
                case "msdynamicscrm":
                    return getListAccessFieldsForOcrDynamics(fieldName, crmType, jsonAccessFields, onlyArrayParam);
                case "pipedrivecrm":
                    return getListAccessFieldsForOcrPipedrive(fieldName, crmType, jsonAccessFields);
                case "salesforcecrm":
                    return getListAccessFieldsForOcrSalesforce(fieldName, crmType, jsonAccessFields, onlyArrayParam);

                default:
                    Log.e(TAG, "getListAccessFieldsForOcr UNKN CRM TYPE " + crmName);
                    return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcr E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the 21 base items, one per fieldsCRM entry in the same order, each fixed, not
     * ignored, visible and carrying a localized ocrLabel. If a label resource is missing,
     * getIdentifier returns 0 and getString throws, so the whole method returns null. Each
     * getDefault* caller then fails on getJSONObject and returns null as well.
     */
    public static JSONArray createDefaultJSONConfig(Context context) {
        try {
            JSONArray jsonArr = new JSONArray();
            Resources cr = context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put(PR_FIELD, fieldsCRM[i]);
                jsonItem.put(PR_LOCALIZE_LABEL, true);
                // contentEquals is case-sensitive, so "skype" against "Skype" counts as different.
                // For example, index 11 stores localizeResName "street" for the field
                // "StreetAddress".
                if (!localizeResource[i].contentEquals(fieldsCRM[i]))
                    jsonItem.put(PR_LOCALIZE_RES_NAME, localizeResource[i]);
                jsonItem.put(PR_OCR_LABEL, cr.getString(cr.getIdentifier(localizeResource[i], "string", context.getPackageName())));
                jsonItem.put(PR_FIX, true);
                jsonItem.put(PR_IGNORE, false);
                jsonItem.put(PR_VISIBLE, true);

                jsonArr.put(jsonArr.length(), jsonItem);
            }

            return jsonArr;
        } catch (Exception e) {
            Log.e(TAG, "createDefaultJSONConfig E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Wraps the config sets as {"default": defItem, "data": arrConfig}. A null array becomes an
     * empty one, and a defItem at or past the end is reset to 0: two sets with defItem 2 give
     * default 0, and an empty array also gives 0. A negative defItem passes unchanged.
     */
    private static JSONObject getDefaultResulJsonFromDefArrays(JSONArray arrConfig, int defItem) {
        try {
            JSONObject jResult = new JSONObject();

            if (arrConfig == null)
                arrConfig = new JSONArray();
            if (defItem >= arrConfig.length()) {
                Log.e(TAG, "getDefaultResulJsonFromDefArrays invalid defItem " + defItem);
                defItem = 0;
            }

            jResult.put("default", defItem);
            jResult.put("data", arrConfig);

            return jResult;
        } catch (Exception e) {
            Log.e(TAG, "getDefaultResulJsonFromDefArrays E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Turns a flat item array into an object of groups keyed by localized group name, each holding
     * {group_name, data, order}; empty groups are left out. Item j (j < 21) goes to group
     * fieldToGroup[j], and items after index 20 are appended to the last group, "other". The input
     * must keep all 21 base positions: fewer than 7 items fail the first check, and 7 to 20 items
     * make getJSONObject throw, so both cases return null.
     */
    private static JSONObject defaultArrayToResultJson(Context context, JSONArray jsonArrDefault) {
        try {
            if (jsonArrDefault == null || groups.length > jsonArrDefault.length()) {
                Log.e(TAG, "defaultArraysToResultJson start error " + jsonArrDefault);
                return null;
            }
            Resources cr = context.getResources();
            JSONObject resultDef = new JSONObject();
            for (int i = 0; i < groups.length; i++) {
                JSONObject groupItem = new JSONObject();
                String nameItem = groups[i];
                // getIdentifier returns 0 when the group resource is missing; the raw group name
                // then serves as the key.
                int gr = cr.getIdentifier(localizeGroupResource[i], "string", context.getPackageName());
                if (gr != 0)
                    nameItem = cr.getString(gr);
                groupItem.put("group_name", groups[i]);
                JSONArray groupArr = new JSONArray();
                for (int j = 0; j < fieldToGroup.length; j++) {
                    if (i == fieldToGroup[j])
                        groupArr.put(groupArr.length(), jsonArrDefault.getJSONObject(j));
                }

                // other
                if (jsonArrDefault.length() > fieldToGroup.length && i == groups.length - 1) {
                    for (int j = fieldToGroup.length; j < jsonArrDefault.length(); j++)
                        groupArr.put(groupArr.length(), jsonArrDefault.getJSONObject(j));
                }

                // An empty group is not stored, so the result can hold fewer than seven keys.
                if (groupArr.length() != 0) {
                    groupItem.put("data", groupArr);
                    groupItem.put("order", i);
                    // The key is the label in the device language, while group_name keeps the
                    // untranslated name and order keeps the index, so the order and name stay the
                    // same whatever the language.
                    resultDef.put(nameItem, groupItem);
                }
            }

            return resultDef;
        } catch (Exception e) {
            Log.e(TAG, "defaultArraysToResultJson E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Collects every crm_field of a group-keyed config, as built by defaultArrayToResultJson, into
     * one string delimited by "*". Callers then test membership with contains("*name*"). For
     * example, the fields first_name, last_name, first_name give "*first_name*last_name*". The
     * result starts with "*" even when nothing is found, so it is empty only as null after an
     * exception, and the membership test is case-sensitive.
     */
    private static String getUsedCrmFieldToStr(JSONObject jsonDefaultConfig) {
        try {
            String totalFieldsUsedStr = "*";
            for (int i = 0; i < jsonDefaultConfig.length(); i++) {
                JSONObject jGroup = jsonDefaultConfig.optJSONObject(jsonDefaultConfig.names().getString(i));
                if (jGroup != null) {
                    JSONArray jDataArr = jGroup.optJSONArray("data");
                    if (jDataArr == null || jDataArr.length() == 0)
                        continue;
                    for (int j = 0; j < jDataArr.length(); j++) {
                        JSONObject jField = jDataArr.optJSONObject(j);
                        if (jField == null)
                            continue;
                        String crmField = jField.optString(PR_CRM_FIELD);
                        if (!TextUtils.isEmpty(crmField)) {
                            // The "*" on both sides stops a name from matching inside a longer
                            // one: "*phone*" is not found in "*phone_work*".
                            String itemToSearch = "*" + crmField + "*";
                            if (!totalFieldsUsedStr.contains(itemToSearch))
                                totalFieldsUsedStr += crmField + "*";
                        }
                    }
                }
            }
            return totalFieldsUsedStr;
        } catch (Exception e) {
            Log.e(TAG, "getUsedFieldToStr; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes type data into jConfigField in place and returns it, or returns null on failure. With
     * no CRM list it builds a plain string field labelled with the crm_field name, using textarea
     * for "message". With a list it takes the first case-insensitive crm_field match and copies
     * its crm_label, type, crm_type and fieldType, plus its options when non-empty. A match
     * lacking any of those four keys makes getString throw, which yields null after the writes
     * already done.
     */
    private static JSONObject hubspotSetField(JSONObject jConfigField, JSONArray jCrmField) {
        try {
            String name = jConfigField.getString("crm_field");
            if (jCrmField == null) {
                String ft = "message".equalsIgnoreCase(name) ? "textarea" : "text";
                // The owner key gets a fixed readable label instead of the raw key, and stays
                // plain text rather than textarea.
                if ("hubspot_owner_id".equalsIgnoreCase(name)) {
                    name = "HubSpot Owner";
                    ft = "text";
                }
                jConfigField.put("crm_label", name);
                jConfigField.put("type", "string");
                jConfigField.put("fieldType", ft);
                return jConfigField;
            }
            // find by crm_field

            for (int i = 0; i < jCrmField.length(); i++) {
                JSONObject jField = jCrmField.getJSONObject(i);
                String crmName = jField.getString("crm_field");
                if (name.equalsIgnoreCase(crmName)) {
                    jConfigField.put("crm_label", jField.getString("crm_label"));
                    jConfigField.put("type", jField.getString("type"));
                    jConfigField.put("crm_type", jField.getString("crm_type"));
                    jConfigField.put("fieldType", jField.getString("fieldType"));
                    JSONArray jOptions = jField.optJSONArray("options");
                    if (jOptions != null && jOptions.length() > 0)
                        jConfigField.put("options", jOptions);
                    return jConfigField;
                }
            }
            Log.e(TAG, "hubspotSetField dont seek field " + name);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "hubspotSetField E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the single default set for "hubspotcrm": the 21 base items mapped to contact
     * properties, plus a hidden owner item.
     */
    public static JSONObject getDefaultHubspot(Context context, JSONArray jCrmFields) {
        // Property names parallel to fieldsCRM. First and middle name both map to "firstname", and
        // Department, skype, Facebook, Linkedin and Note all share "message".
        String crmTypes[] = new String[]{
                "firstname", "firstname", "lastname",
                "phone", "mobilephone", "fax",
                "message", "jobtitle",
                "company", "website", "email",
                "address", "city", "state", "zip", "country",
                "message", "twitterhandle", "message", "message",
                "message"
        };

        // False entries clear fixed, for MiddleName, JobDepartment, skype, Facebook and Linkedin.
        // Each of these shares its crm_field with another item.
        boolean notOverwriteCustomValue[] = new boolean[]{
                true, false, true,
                true, true, true,
                false, true,
                true, true, true,
                true, true, true, true, true,
                false, true, false, false,
                true};

        JSONArray jConfig = createDefaultJSONConfig(context);

        try {
            Resources cr = context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                JSONObject jConfigField = jConfig.getJSONObject(i);
                if (!notOverwriteCustomValue[i]) {
                    jConfigField.put("fixed", false);
                }
                jConfigField.put("crm_field", crmTypes[i]);
                // The return value is dropped. Because hubspotSetField writes in place, an item
                // whose lookup fails keeps only the crm_field set just above.
                hubspotSetField(jConfigField, jCrmFields);
            }

            // Appended as item 21, so defaultArrayToResultJson files it under the last group. It
            // is hidden (visible false), starts disabled and carries a single-space defaultValue.
            JSONObject jField = new JSONObject();
            jField.put("crm_field", "hubspot_owner_id");
            jField.put("fixed", true);
            jField.put("ignore", false);
            jField.put("visible", false);
            jField.put("crm_type", "owner");
            jField.put("defaultValue", " ");
            jField.put("ocrLabel", "Owner");
            jField.put("enable", false);

            // No CRM list is passed here, so the owner gets its fixed label with type "string" and
            // fieldType "text" without any lookup.
            jField = hubspotSetField(jField, null);
            jConfig.put(jConfig.length(), jField);

            JSONObject jResu = defaultArrayToResultJson(context, jConfig);
            // A null group object from defaultArrayToResultJson throws here on toString, and the
            // catch turns that into a null result.
            Log.d(TAG, "getDefaultHubspot res " + jResu.toString(), 5);

            JSONArray arrDef = new JSONArray();
            arrDef.put(jResu);

            // There is only one set, so default is 0 and data is [groups].
            return getDefaultResulJsonFromDefArrays(arrDef, 0);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultHubspot E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the contact property list and reduces each writable property to the common field
     * shape. The result is null on a non-200 code or any exception.
     */
    public static JSONArray getFieldsHubspot(Context context) {
        String token = Crm.getCrmPassword(context);
        String securityKey = Crm.getCrmSecurityKey(context);
        try {
            String requestUrl = "https://api.hubapi.com/properties/v1/contacts/properties";
            // A non-empty security key becomes the bearer token. When isHubspotTokenValid is
            // false, refreshHubspotToken runs first and the key is read again. Without a security
            // key, the value from getCrmPassword is sent as the token.
            if (!TextUtils.isEmpty(securityKey)) {
                if (!Crm.isHubspotTokenValid(context)) {
                    Crm.refreshHubspotToken(context);
                    token = Crm.getCrmSecurityKey(context);
                } else {
                    token = securityKey;
                }
            }

            RestClient restClient = new RestClient(requestUrl);
            restClient.addHeader("Content-Type", "application/json");
            restClient.addHeader("Authorization", "Bearer " + token);

            JSONArray arrResult = new JSONArray();

            restClient.execute(RestClient.GET);
            String response = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d(TAG, String.format("getFieldsHubspot; code - %d  responce - %s ", code, response), 5);
            if (code != 200)
                return null;
            Log.d(TAG, "getFieldsHubspot; SUCC", 5);
            String nameField = "name";
            String labelField = "label";
            String typeField = "type";
            String fieldTypeField = "fieldType";
            // Parallel source and destination key lists. "type" is read twice so that it fills
            // both crm_type and type: a property of type "enumeration" gets that value in both
            // keys.
            String arrtSrc[] = new String[]{nameField, labelField, typeField, typeField, fieldTypeField};
            String arrtDst[] = new String[]{PR_CRM_FIELD, PR_CRM_LABEL, PR_CRM_TYPE, PR_TYPE, PR_FIELD_TYPE};

            try {
                // The body is parsed as a top-level JSON array of property records.
                JSONArray jArr = new JSONArray(response);
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject rec = jArr.getJSONObject(i);

                    // A record without readOnlyValue defaults to read-only and is skipped, so only
                    // properties that explicitly say false are offered.
                    boolean readonly = rec.optBoolean("readOnlyValue", true);
                    if (readonly)
                        continue;

                    String type = rec.optString("type", "");
                    if ("datetime".equalsIgnoreCase(type))
                        continue;

                    String opt_crm_field = rec.optString("name", "");
                    if ("hs_persona".equalsIgnoreCase(opt_crm_field))
                        continue;

                    JSONObject jProp = new JSONObject();
                    for (int j = 0; j < arrtSrc.length; j++) {
                        String val = rec.optString(arrtSrc[j], "");
                        // A "select" widget becomes "radio"; every other fieldType is copied
                        // unchanged.
                        if (fieldTypeField.equalsIgnoreCase(arrtSrc[j]) && "select".equalsIgnoreCase(val))
                            val = "radio";
                        jProp.put(arrtDst[j], val);
                    }

                    // options bloc
                    JSONArray jOptions = rec.optJSONArray("options");
                    // Options are rewritten from {label, value} to {name: label, value}, so
                    // {"label":"Tech","value":"tech"} becomes {"name":"Tech","value":"tech"}. A
                    // field whose fieldType is "text" but which has options is then shown as
                    // radio.
                    if (jOptions != null && jOptions.length() > 0) {
                        JSONArray jOptArr = new JSONArray();
                        for (int o = 0; o < jOptions.length(); o++) {
                            JSONObject rOpt = jOptions.getJSONObject(o);
                            JSONObject jOpt = new JSONObject();
                            jOpt.put("name", rOpt.optString("label", ""));
                            jOpt.put("value", rOpt.optString("value", ""));
                            jOptArr.put(jOptArr.length(), jOpt);
                        }
                        if (jOptArr.length() > 0) {
                            jProp.put("options", jOptArr);
                            if ("text".equalsIgnoreCase(jProp.optString(fieldTypeField)))
                                jProp.put(fieldTypeField, "radio");
                        }
                    }

                    arrResult.put(arrResult.length(), jProp);
                }

                Log.d(TAG, "getFieldsHubspot; res arr len:" + arrResult.length(), 5);

                return arrResult;
            } catch (Exception e1) {
                Log.e(TAG, "getFieldsHubspot; E1: " + e1.getMessage());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getFieldsHubspot; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the string and enumeration fields of jCustArrFields, skipping an enumeration whose
     * "name" key is hubspot_owner_id. The list is deep-copied through toString first, so the
     * returned objects are separate from the caller's. The result is null when fieldName is empty
     * or the list is null.
     */
    public static JSONArray getListAccessFieldsForOcrHubspot(String fieldName, String crmType, JSONArray jCustArrFields) {
        if (TextUtils.isEmpty(fieldName)) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot; fieldName - empty");
            return null;
        }
        if (jCustArrFields == null) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot; customFieldsArray - empty");
            return null;
        }

        try {
            JSONArray jCopyCustomFields = new JSONArray(jCustArrFields.toString());
            JSONArray arrResult = new JSONArray();
            for (int j = 0; j < jCopyCustomFields.length(); j++) {
                JSONObject jField = jCopyCustomFields.getJSONObject(j);
                String fType = jField.optString("type", "");
                if (ENUMERATION.equalsIgnoreCase(fType) && "hubspot_owner_id".equalsIgnoreCase(jField.optString("name", "")))
                    continue;

                if (STRING.equalsIgnoreCase(fType) || ENUMERATION.equalsIgnoreCase(fType)) {
                    arrResult.put(arrResult.length(), jField);
                }
            }

            return arrResult;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the CRM fields whose crm_field is not already used in jsonDefaultConfig, checked
     * case-sensitively against the "*"-joined string. The returned array holds the same objects as
     * jsonCurrentCRM, not copies. A kept field without crm_label makes getString throw, which
     * turns the whole result into null, as does a null jsonCurrentCRM.
     */
    public static JSONArray getListAccessFieldsHubspot(JSONObject jsonDefaultConfig, JSONArray jsonCurrentCRM) {
        try {
            String totalFieldsUsedStr = getUsedCrmFieldToStr(jsonDefaultConfig);
            if (TextUtils.isEmpty(totalFieldsUsedStr)) {
                Log.e(TAG, "getListAccessFieldsHubspot; empty usedfield str");
                return null;
            }

            JSONArray rslJSONArr = new JSONArray();
            for (int i = 0; i < jsonCurrentCRM.length(); i++) {
                JSONObject jsonObjCRM = jsonCurrentCRM.getJSONObject(i);

                String crmField = jsonObjCRM.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crmField))
                    continue;
                String itemToSearch = "*" + crmField + "*";
                if (totalFieldsUsedStr.contains(itemToSearch))
                    continue;
                jsonObjCRM.getString(PR_CRM_LABEL);
                jsonObjCRM.put(PR_CRM_FIELD, crmField);
                rslJSONArr.put(rslJSONArr.length(), jsonObjCRM);
            }
            return rslJSONArr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsHubspot; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Uses the same unused-field filter as getListAccessFieldsHubspot, but rebuilds each kept
     * field as a new object through pipedriveConvertJsonToUniversal. That conversion also writes
     * type and fieldType back into the caller's objects.
     */
    public static JSONArray getListAccessFieldsPipedrive(JSONObject jsonDefaultConfig, JSONArray jsonCurrentCRM) {
        try {
            String totalFieldsUsedStr = getUsedCrmFieldToStr(jsonDefaultConfig);
            if (TextUtils.isEmpty(totalFieldsUsedStr)) {
                Log.e(TAG, "getListAccessFieldsPipedrive; empty usedfield str");
                return null;
            }

            JSONArray rslJSONArr = new JSONArray();
            for (int i = 0; i < jsonCurrentCRM.length(); i++) {
                JSONObject jsonObjCRM = jsonCurrentCRM.getJSONObject(i);

                String crmField = jsonObjCRM.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crmField))
                    continue;
                String itemToSearch = "*" + crmField + "*";
                if (totalFieldsUsedStr.contains(itemToSearch))
                    continue;
                JSONObject jResField = new JSONObject();
                jResField.put(PR_CRM_FIELD, crmField);
                pipedriveConvertJsonToUniversal(jsonObjCRM, jResField);
                rslJSONArr.put(rslJSONArr.length(), jResField);
            }
            return rslJSONArr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsPipedrive; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the single default set for "pipedrivecrm". With a CRM list, names, phones, company
     * and email map to person fields by key. Department, title, web, social and note fold into the
     * field labelled "BCR Note", and the five address parts go to the first address-type field.
     * With a null list (isForSetConfig), the items come from the tables alone.
     */
    public static JSONObject getDefaultPipedrive(Context context, JSONArray jsonCrmArr) {

        boolean isForSetConfig = jsonCrmArr == null;
        try {

            JSONObject jNoteForBCR = null;
            JSONObject jAddrForBCR = null;
            String bcrNoteField = "BCR Note";
            String bcrAddrField = bcrNoteField;
            String addressFieldType = "text";

            if (!isForSetConfig) {
                // The note target is matched by crm_label, ignoring case. If none matches, a text
                // placeholder without crm_field is used, and pipedriveConvertJsonToUniversal then
                // leaves "BCR Note" as the items' crm_field.
                for (int i = 0; i < jsonCrmArr.length(); i++) {
                    JSONObject jsonCrmItem = jsonCrmArr.getJSONObject(i);
                    String labelField = jsonCrmItem.optString(PR_CRM_LABEL);
                    if (bcrNoteField.equalsIgnoreCase(labelField)) {
                        jNoteForBCR = jsonCrmItem;
                        break;
                    }
                }
                if (jNoteForBCR == null) {
                    jNoteForBCR = new JSONObject();
                    jNoteForBCR.put(PR_CRM_LABEL, bcrNoteField);
                    jNoteForBCR.put(PR_CRM_TYPE, "text");
                }

                // The first field whose crm_type is "address" receives all five address parts:
                // items 11-15 use its key and type "address". An empty key falls back to "BCR
                // Note".
                for (int i = 0; i < jsonCrmArr.length(); i++) {
                    JSONObject jsonCrmItem = jsonCrmArr.getJSONObject(i);
                    String typeField = jsonCrmItem.optString(PR_CRM_TYPE);
                    if ("address".equalsIgnoreCase(typeField)) {
                        addressFieldType = "address";
                        jAddrForBCR = jsonCrmItem;
                        bcrAddrField = jAddrForBCR.optString(PR_CRM_FIELD);
                        bcrAddrField = TextUtils.isEmpty(bcrAddrField) ? bcrNoteField : bcrAddrField;
                        break;
                    }
                }
                // Without an address field, the address parts go to the note: bcrAddrField stays
                // "BCR Note" and addressFieldType stays "text", so these items take the note
                // branch below.
                if (jAddrForBCR == null) {
                    jAddrForBCR = jNoteForBCR;
                }
            } else {
                // For the table-only build only the note placeholder is needed. bcrAddrField and
                // addressFieldType keep their note defaults, so address items also use the note.
                jNoteForBCR = new JSONObject();
                jNoteForBCR.put(PR_CRM_LABEL, bcrNoteField);
                jNoteForBCR.put(PR_CRM_TYPE, "text");
            }

            // Built after the lookups because entries 11-15 embed bcrAddrField. Names map to
            // "name", phones to "phone", company to "org_id" and email to "email"; everything else
            // goes to the note.
            final String crmField[] = new String[]{
                    // 0        1            2           3        4           5
                    "name", "name", "name", "phone", "phone", "phone",
                    /*6      7*/"BCR Note", "BCR Note",
                    // 8        9               10          11
                    "org_id", "BCR Note", "email", bcrAddrField,
                    /*12     13    14      15*/
                    bcrAddrField, bcrAddrField, bcrAddrField, bcrAddrField,
                    // 16       17      18      19      20
                    "BCR Note", "BCR Note", "BCR Note", "BCR Note", "BCR Note"
            };

            // Only Email (index 10) keeps fixed true; every other item becomes editable.
            final boolean notOverwriteCustomValue[] = new boolean[]{
                    false, false, false,
                    false, false, false,
                    false, false,
                    false, false, true,
                    false, false, false, false, false,
                    false, false, false, false, false
            };

            // Types used by the table-only build and by the address test below. An empty entry
            // becomes "text" when a CRM object is built from the tables.
            final String crmType[] = new String[]{
                    // fname.. fmname.    lname           main_ph         sec_ph          fax
                    VARCHAR, VARCHAR, VARCHAR, PHONE, PHONE, PHONE,
                    /*note*/"", "",
                    // organization    website             email           street
                    "org", "", VARCHAR, addressFieldType,
                    // city        state          zip              country
                    addressFieldType, addressFieldType, addressFieldType, addressFieldType,
                    // skype  twitter fb link note
                    PHONE, "", "", "", "",
            };

            final String crmLabel[] = new String[]{
                    "name", "name", "name", "phone", "phone", "phone",
                    "BCR Note", "BCR Note",
                    "company", "BCR Note", "email", bcrAddrField,
                    bcrAddrField, bcrAddrField, bcrAddrField, bcrAddrField,
                    "BCR Note", "BCR Note", "BCR Note", "BCR Note", "BCR Note"
            };

            int countRecords = fieldsCRM.length;
            JSONArray arrConfig = createDefaultJSONConfig(context);

            JSONObject jConfigField = null;
            JSONObject jCrmField = null;
            // Holds the key matched for the previous item, so runs that share a key (name at 0-2,
            // phone at 3-5) reuse one lookup instead of searching again.
            String prevField = "";

            Resources cr = context.getResources();
            for (int i = 0; i < countRecords; i++) {
                jConfigField = arrConfig.getJSONObject(i);
                if (!notOverwriteCustomValue[i]) {
                    jConfigField.put(PR_FIX, false);
                }

                jConfigField.put(PR_CRM_FIELD, crmField[i]);

                // Phone items get field_ext_set from the card field: Work gives "work", Mobile
                // gives "mobile" and Fax gives "other".
                if (PHONE.equalsIgnoreCase(crmField[i])) {
                    String ext_set = "";
                    if ("fax".equalsIgnoreCase(jConfigField.getString(PR_FIELD))) {
                        ext_set = "other";
                    } else
                        ext_set = jConfigField.getString(PR_FIELD).toLowerCase();
                    jConfigField.put(PR_FIELD_ADDITION_PROP, ext_set);
                }

                // The branches are tried in order: note, then address, then reuse, then lookup.
                // With a list, index 1 (MiddleName, key "name") reuses the object found for index
                // 0, and index 11 (street) takes the address object, or the note when there is
                // none.
                if (bcrNoteField.equalsIgnoreCase(crmField[i])) {
                    jCrmField = jNoteForBCR;
                } else if ("address".equalsIgnoreCase(crmType[i])) {
                    jCrmField = jAddrForBCR;
                } else if (crmField[i].equalsIgnoreCase(prevField)) {
                    // same CRM field as the previous item: jCrmField is reused
                } else if (!isForSetConfig) {
                    // A new key: the list is searched by crm_field. prevField is cleared first so
                    // that a failed search does not leave the old key for the next item to reuse.
                    jCrmField = null;
                    prevField = "";
                    for (int j = 0; j < jsonCrmArr.length(); j++) {
                        JSONObject jsonObjCRM = jsonCrmArr.getJSONObject(j);
                        if (crmField[i].equalsIgnoreCase(jsonObjCRM.optString(PR_CRM_FIELD))) {
                            prevField = crmField[i];
                            jCrmField = jsonObjCRM;
                            break;
                        }
                    }
                    // Not found: the item stays in the array with crm_field set but no type data,
                    // and the next item searches again.
                    if (TextUtils.isEmpty(prevField)) {
                        Log.e(TAG, "getDefaultPipedrive dont find field: " + fieldsCRM[i]);
                        continue;
                    }
                } else {
                    // Table-only mode builds a minimal CRM object from crmLabel and crmType. Index
                    // 3, for example, gives {crm_label "phone", crm_type "phone"}, which converts
                    // to string/text.
                    jCrmField = new JSONObject();
                    jCrmField.put(PR_CRM_LABEL, crmLabel[i]);
                    String cType = crmType[i];
                    if (TextUtils.isEmpty(cType))
                        cType = TEXT;
                    jCrmField.put(PR_CRM_TYPE, cType);
                }

                // Copies crm_type, crm_label, type, fieldType, options and mandatory into the
                // config item, and replaces a "BCR Note" key with the real note key when the
                // source has one.
                pipedriveConvertJsonToUniversal(jCrmField, jConfigField);
            }
            Log.d(TAG, "getDefaultPipedrive arr " + arrConfig.toString(), 5);
            JSONArray configArr = new JSONArray();
            configArr.put(defaultArrayToResultJson(context, arrConfig));
            return getDefaultResulJsonFromDefArrays(configArr, 0);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultPipedrive E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps a CRM field (jField) onto a config item (jResField) in place. crm_type selects the
     * shared kind: "enum" gives enumeration/radio, "set" enumeration/checkbox, "text"
     * string/textarea, and anything else string/text. These are written into jField too. crm_type,
     * crm_label, type and fieldType are then copied only when non-empty, so an empty source value
     * leaves the target's own value.
     */
    private static void pipedriveConvertJsonToUniversal(JSONObject jField, JSONObject jResField) {
        try {
            final String recField = jResField.optString(PR_CRM_FIELD);
            // Only a placeholder key is replaced: an item holding "BCR Note" takes the source's
            // crm_field when that key is non-empty and different.
            if ("BCR Note".equalsIgnoreCase(recField)) {
                final String newname = jField.optString(PR_CRM_FIELD);
                if (!TextUtils.isEmpty(newname) && !"BCR Note".equalsIgnoreCase(newname))
                    jResField.put(PR_CRM_FIELD, newname);
            }

            String typeField = jField.optString(PR_CRM_TYPE);
            String mappedType = "string";
            String fieldType = "text";
            if (ENUM.equalsIgnoreCase(typeField)) {
                mappedType = "enumeration";
                fieldType = "radio";
            } else if ("set".equalsIgnoreCase(typeField)) {
                mappedType = "enumeration";
                fieldType = "checkbox";
            } else if ("text".equalsIgnoreCase(typeField)) {
                fieldType = "textarea";
            }
            jField.put(PR_TYPE, mappedType);
            jField.put(PR_FIELD_TYPE, fieldType);

            String prop[] = new String[]{PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE};
            for (int i = 0; i < prop.length; i++) {
                String val = jField.optString(prop[i]);
                if (!TextUtils.isEmpty(val))
                    jResField.put(prop[i], val);
            }

            // Options are rebuilt from {id, label} to {name: label, value: id as text}, so
            // {"id":12,"label":"Gold"} gives {"name":"Gold","value":"12"}. A missing id gives "0".
            // An options value that is not an array leaves the target's options untouched.
            JSONArray jOpts = jField.optJSONArray("options");
            if (jOpts != null) {
                JSONArray jOptsArr = new JSONArray();
                for (int i = 0; i < jOpts.length(); i++) {
                    JSONObject rec = jOpts.optJSONObject(i);
                    if (rec == null)
                        continue;
                    long uno = rec.optLong("id");
                    String uname = rec.optString("label", "");
                    JSONObject jOpt = new JSONObject();
                    jOpt.put("name", uname);
                    jOpt.put("value", "" + uno);
                    jOptsArr.put(jOptsArr.length(), jOpt);
                }
                jResField.put("options", jOptsArr);
            }

            // mandatory is always written, as false when the source lacks it.
            jResField.put("mandatory", jField.optBoolean("mandatory", false));
        } catch (Exception e) {
            // Exceptions are only logged, so jResField may be left partly filled.
            Log.e(TAG, "pipedriveConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /**
     * Lists converted CRM fields that a card item of crmType can be mapped to. It works on a deep
     * copy because the conversion writes into its source object.
     */
    public static JSONArray getListAccessFieldsForOcrPipedrive(String fieldName, String crmType, JSONArray jCustArrFields) {
        if (CrmData.isDebugMode())
            Log.d(TAG, String.format("getListAccessFieldsForOcrPipedrive ocrFld: %s, crmType: %s, custArr: %s ", fieldName, crmType, jCustArrFields));
        if (TextUtils.isEmpty(fieldName)) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedrive; fieldName - empty");
            return null;
        }
        if (jCustArrFields == null) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedrive; customFieldsArray - empty");
            return null;
        }
        try {
            if (crmType == null) {
                crmType = TEXT;
            }
            JSONArray jCopyCustomFields = new JSONArray(jCustArrFields.toString());
            JSONArray arrResult = new JSONArray();
            // For a text-like target (varchar, text or phone, with null counting as text), every
            // text-like field is offered. For any other type, exact type matches come first,
            // followed by the text-like ones: crmType "enum" over [varchar A, enum B, text C]
            // returns [B, A, C].
            boolean tryConcatenateTextTypes = VARCHAR.equalsIgnoreCase(crmType) || TEXT.equalsIgnoreCase(crmType) || PHONE.equalsIgnoreCase(crmType);
            JSONArray arrResultOnlyRight = tryConcatenateTextTypes ? null : new JSONArray();
            for (int j = 0; j < jCopyCustomFields.length(); j++) {
                JSONObject jField = jCopyCustomFields.getJSONObject(j);
                JSONObject currF = new JSONObject();
                currF.put(PR_CRM_FIELD, jField.optString(PR_CRM_FIELD));
                String cType = jField.optString(PR_CRM_TYPE, "");
                if (VARCHAR.equalsIgnoreCase(cType) || TEXT.equalsIgnoreCase(cType) || PHONE.equalsIgnoreCase(cType)) {
                    pipedriveConvertJsonToUniversal(jField, currF);
                    arrResult.put(arrResult.length(), currF);
                } else if (!tryConcatenateTextTypes && crmType.equalsIgnoreCase(cType)) {
                    pipedriveConvertJsonToUniversal(jField, currF);
                    arrResultOnlyRight.put(arrResultOnlyRight.length(), currF);
                }
            }
            if (tryConcatenateTextTypes)
                return arrResult;
            else {
                if ((arrResult.length() > 0)) {
                    for (int i = 0; i < arrResult.length(); i++)
                        arrResultOnlyRight.put(arrResultOnlyRight.length(), arrResult.getJSONObject(i));
                }
                return arrResultOnlyRight;
            }
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedrive; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the person fields and reduces the editable ones to the common shape. reqResult holds
     * the status code at [0] and the body at [1], and the body must also say success true.
     */
    public static JSONArray getFieldsPipedrive(Context context) {
        try {
            String moduleGetFields = "personFields";
            String[] reqResult = Crm.requestToPipedriveCrm(context, RestClient.GET, moduleGetFields, "", null, true);
            if (reqResult == null)
                return null;
            String returnCode = reqResult[0];

            if ("200".equalsIgnoreCase(returnCode)) {
                Log.d(TAG, "getFieldsPipedrive; SUCC", 5);
                JSONObject jDataObj = new JSONObject(reqResult[1]);
                boolean isOk = jDataObj.optBoolean("success", false);
                if (!isOk)
                    return null;
                JSONArray jDataArr = jDataObj.getJSONArray("data");

                JSONArray arrOk = new JSONArray();
                String attrSrc[] = new String[]{"name", "key", "field_type"};
                String attrDst[] = new String[]{PR_CRM_LABEL, PR_CRM_FIELD, PR_CRM_TYPE};
                for (int i = 0; i < jDataArr.length(); i++) {
                    JSONObject jRec = jDataArr.getJSONObject(i);

                    // A missing bulk_edit_allowed counts as editable, while a missing id (read as
                    // -1) drops the record.
                    boolean canEdit = jRec.optBoolean("bulk_edit_allowed", true);
                    if (!canEdit)
                        continue;

                    long id = jRec.optLong("id", -1);
                    if (id == -1)
                        continue;

                    String field_type = jRec.optString("field_type", "");
                    // Records of these field kinds are never offered.
                    if ("visible_to".equalsIgnoreCase(field_type)
                            || "date".equalsIgnoreCase(field_type)
                            || "user".equalsIgnoreCase(field_type)
                            || "daterange".equalsIgnoreCase(field_type)
                            || "timerange".equalsIgnoreCase(field_type)
                            || "time".equalsIgnoreCase(field_type)
                            || "people".equalsIgnoreCase(field_type)
                            || "monetary".equalsIgnoreCase(field_type)
                            || "varchar_auto".equalsIgnoreCase(field_type)
                            || "picture".equalsIgnoreCase(field_type)
                            )
                        continue;

                    JSONObject jProp = new JSONObject();
                    // The raw name, key and field_type become crm_label, crm_field and crm_type.
                    for (int j = 0; j < attrSrc.length; j++) {
                        String val = jRec.optString(attrSrc[j], "");
                        jProp.put(attrDst[j], val);
                    }

                    JSONArray jOptions = jRec.optJSONArray("options");
                    if (jOptions != null) {
                        jProp.put("options", jOptions);
                    }

                    JSONObject jConfigField = new JSONObject();
                    jConfigField.put(PR_CRM_FIELD, jProp.getString(PR_CRM_FIELD));
                    jConfigField.put(PR_CRM_TYPE, jProp.getString(PR_CRM_TYPE));
                    jConfigField.put(PR_CRM_LABEL, jProp.getString(PR_CRM_LABEL));
                    // The conversion reads the raw record and adds its type, fieldType, {name,
                    // value} options and mandatory flag to the new item.
                    pipedriveConvertJsonToUniversal(jRec, jConfigField);

                    arrOk.put(arrOk.length(), jConfigField);
                }

                Log.d(TAG, "getFieldsPipedrive; res arr len:" + arrOk.length(), 5);

                return arrOk;
            } else {
                // On a non-200 code, a non-empty "error" text in the body becomes a login-type
                // ErrorLog entry. The method still returns null, and a non-numeric code makes
                // parseInt throw, which ends in the same null.
                JSONObject jError = new JSONObject(reqResult[1]);
                String srcErrorMessage = jError.optString("error");
                if (!TextUtils.isEmpty(srcErrorMessage)) {
                    String smartMessageBase[] = Utils.getSmartDescriptionError(context, "pipedrivecrm", Integer.parseInt(reqResult[0]), "", srcErrorMessage);
                    ErrorLog.set(Integer.parseInt(reqResult[0]), smartMessageBase[0], smartMessageBase[1], smartMessageBase[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.LOGIN);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getFieldsPipedrive; E56: " + e.getMessage());
        }
        return null;
    }

    /**
     * Fetches the field descriptions for leads and contacts, converts them, tags lead items 0 and
     * contact items 1, and returns one array with the lead fields first. If one module fails, the
     * other is returned alone; if both fail, the result is null.
     */
    public static JSONArray getFieldsSalesforce(Context context) {

        String token = "";
        try {
            // Token selection: with the new-authorization flag the stored key is used, otherwise a
            // fresh token is requested with user name, password and security key. An exception or
            // an empty token ends the call with null.
            if (!Utils.isSalesForceNewAuthorize(context)) {
                token = Crm.salesForceCrmGetToken(
                        context,
                        Crm.getCrmUserName(context),
                        Crm.getCrmPassword(context),
                        Crm.getCrmSecurityKey(context));
            } else {
                token = Crm.getCrmKey(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "getFieldsSalesforce; E0: " + e.getMessage());
            token = "";
        }

        if (TextUtils.isEmpty(token))
            return null;

        String crmUrl = Crm.getCrmUrl(context);

        String apiQuery = "services/data/v20.0/";
        String subUrlTemplate = "%ssobjects/%s/describe";

        String modules[] = new String[]{"lead", "contact"};

        String subUrl;
        String fullUrl;
        String[] result;
        JSONArray arrResult[] = new JSONArray[2];

        for (int i = 0; i < 2; i++) {
            try {
                // Under the new authorization the key is read again before each module, so each
                // request uses the key as stored at that moment.
                if (Utils.isSalesForceNewAuthorize(context)) {
                    token = Crm.getCrmKey(context);
                }

                // For module "lead" this gives "services/data/v20.0/sobjects/lead/describe", which
                // is then joined to the instance URL.
                subUrl = String.format(subUrlTemplate, apiQuery, modules[i]);
                fullUrl = Crm.getSalesForceCrmApiSaveUrl(crmUrl, subUrl);

                Log.d(TAG, "getFieldsSalesforce; url = " + fullUrl + "; ", 5);

                ErrorLog.Clear();

                result = Crm.salesforceRequest(
                        context,
                        token,
                        fullUrl,
                        RestClient.GET,
                        "",
                        true);

                if (result == null) {
                    arrResult[i] = null;
                } else {
                    Log.d(TAG, "getFieldsSalesforce; result = " + result[0], 5);

                    if ("200".equalsIgnoreCase(result[0])) {

                        JSONObject jsonResult = new JSONObject(result[1]);
                        JSONArray fieldsModule = jsonResult.optJSONArray("fields");

                        // Only the "fields" array of the describe body is read; a body without it
                        // leaves the module null.
                        arrResult[i] = fieldsModule != null ? salesforceGetModuleArray(fieldsModule) : null;
                    } else {
                        Log.e(TAG, "getFieldsSalesforce; req error = " + result[1], 5);
                        arrResult[i] = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getFieldsSalesforce; req E: " + e.getMessage());
                arrResult[i] = null;
            }
        }

        // Tags each module's items in place: 0 for the module whose name contains "ead", 1
        // otherwise. The returned arrays are not needed here.
        compareModuleArray(arrResult[0], arrResult[1], modules[0]);
        compareModuleArray(arrResult[1], arrResult[0], modules[1]);

        // Appends the contact items to the lead array. Lead [FirstName, Company] and contact
        // [FirstName, AccountId] give four items, with FirstName twice under tags 0 and 1.
        return joinModuleArray(arrResult[0], arrResult[1]);
    }


    /**
     * For each of Lead and Contact it makes three GETs: the entity definition filtered by
     * SchemaName to get its MetadataId, then the entity's Attributes, then its picklist attributes
     * with option sets. dynamicsGetModuleArray merges the last two responses. The modules are then
     * tagged and joined as in getFieldsSalesforce.
     */
    public static JSONArray getFieldsDynamics(Context context) {
        try {
            String modules[] = new String[]{"Lead", "Contact"};

            String descriptionTemplate = "/api/data/v8.1/EntityDefinitions?$expand=Attributes&$filter=%s";
            String descriptionFetch = "SchemaName eq '%s'";
            String subUrl = "";

            String urlPartsTemplate = "/api/data/v8.1/EntityDefinitions(%s)";
            String urlPartsExpand = "?$select=LogicalName,SchemaName&$expand=Attributes";
            String urlPartsOpts = "/Attributes/Microsoft.Dynamics.CRM.PicklistAttributeMetadata?$select=LogicalName&$expand=OptionSet,GlobalOptionSet";

            String response[] = null;
            String fullUrl;

            JSONObject jsonResultFirst;
            JSONObject jsonResultSecond;

            JSONArray arrResult[] = new JSONArray[2];

            for (int i = 0; i < 2; i++) {
                try {

                    // Only the filter value is URL-encoded: "SchemaName eq 'Lead'" is encoded
                    // after $filter=, while the rest of the path stays literal.
                    subUrl = String.format(descriptionTemplate, URLEncoder.encode(String.format(descriptionFetch, modules[i]), "UTF-8"));
                    Log.d(TAG, "getFieldsDynamics  subUrl - " + subUrl, 5);

                    fullUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), subUrl);

                    response = Crm.msDynamicsRequest(context, fullUrl, RestClient.GET, "", "", true);

                    if (response == null) {
                        arrResult[i] = null;
                    } else {
                        Log.d(TAG, String.format("getFieldsDynamics get metadata: %s code - %s;  response - %s ", modules[i], response[0], Utils.subStr(response[1], 250, true)));
                        if (Utils.strToInt(response[0], 0) != 200) {
                            Log.e(TAG, String.format("getFieldsDynamics code <> 200 "));
                            arrResult[i] = null;
                        } else {
                            jsonResultFirst = new JSONObject(response[1]);
                            JSONArray jRecents = jsonResultFirst.getJSONArray("value");
                            // No matching entity: continue leaves this slot at its initial null.
                            if (jRecents.length() <= 0) {
                                continue;
                            }
                            // Only the first match's MetadataId is used; it identifies the entity
                            // in the next two URLs.
                            String uniqueGuid = jRecents.getJSONObject(0).optString("MetadataId", "");
                            if (TextUtils.isEmpty(uniqueGuid)) {
                                arrResult[i] = null;
                                continue;
                            }
                            subUrl = String.format(urlPartsTemplate, uniqueGuid) + urlPartsExpand;
                            fullUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), subUrl);
                            response = Crm.msDynamicsRequest(context, fullUrl, RestClient.GET, "", "", true);

                            if (response == null) {
                                arrResult[i] = null;
                            } else {
                                Log.d(TAG, String.format("getFieldsDynamics get field: code - %s;  response - %s ", response[0], Utils.subStr(response[1], 250, true)));

                                if (Utils.strToInt(response[0], 0) != 200) {
                                    Log.e(TAG, String.format("getFieldsDynamics !! code <> 200 "));
                                    arrResult[i] = null;
                                } else {

                                    jsonResultFirst = new JSONObject(response[1]);
                                    subUrl = String.format(urlPartsTemplate, uniqueGuid) + urlPartsOpts;
                                    fullUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), subUrl);
                                    response = Crm.msDynamicsRequest(context, fullUrl, RestClient.GET, "", "", true);
                                    if (response == null) {
                                        arrResult[i] = null;
                                    } else {
                                        Log.d(TAG, String.format("getFieldsDynamics get options: code - %s;  response - %s ", response[0], Utils.subStr(response[1], 250, true)));

                                        if (Utils.strToInt(response[0], 0) != 200) {
                                            Log.e(TAG, String.format("getFieldsDynamics  code <> 200 "));
                                            arrResult[i] = null;
                                        } else {
                                            jsonResultSecond = new JSONObject(response[1]);
                                            arrResult[i] = dynamicsGetModuleArray(jsonResultFirst, jsonResultSecond);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in one module only sets that slot to null; the other module
                    // still runs.
                    Log.e(TAG, "msDynamicsGetAccountId; E0: " + e.getMessage());
                    arrResult[i] = null;
                }
            }

            compareModuleArray(arrResult[0], arrResult[1], modules[0]);
            compareModuleArray(arrResult[1], arrResult[0], modules[1]);

            return joinModuleArray(arrResult[0], arrResult[1]);
        } catch (Exception e) {
            Log.e(TAG, "msDynamicsGetAccountId; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Logs in for a session id, then posts get_module_fields for Leads and Contacts and converts
     * each module_fields object. The two lists are tagged and joined like those of the other
     * two-module CRMs. A failed login returns null at once.
     */
    public static JSONArray getFieldsSuite(Context context) {
        String sessionid;
        try {
            sessionid = Crm.suiteLoginCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context), true);
        } catch (Exception e) {
            Log.e(TAG, "getFieldsSuite; E: " + e.getMessage());
            return null;
        }

        if (TextUtils.isEmpty(sessionid)) {
            Log.d(TAG, "getFieldsSuite; sessionid NULL", 5);
            return null;
        }

        Log.d(TAG, "getFieldsSuite; sessionid received", 5);


        String crmUrl = Crm.getCrmUrl(context);
        String suiteUrl = Crm.getSuiteCrmApiUrl(crmUrl);
        String modules[] = new String[]{"Leads", "Contacts"};

        String rest_data;
        JSONObject jso2;
        String apiMethodTemplate = "method=get_module_fields&input_type=json&response_type=json&rest_data=";

        JSONArray arrResult[] = new JSONArray[2];

        for (int i = 0; i < 2; i++) {
            try {
                jso2 = new JSONObject();
                jso2.put("session", sessionid);
                jso2.put("module", modules[i]);
                jso2.put("fields", new JSONArray());

                rest_data = jso2.toString();
                Log.d(TAG, "sendToSuiteCrm; module = " + modules[i], 5);

                // rest_data is the JSON {session, module, fields: []}, URL-encoded and appended to
                // the form-style method string.
                String postData = apiMethodTemplate + URLEncoder.encode(rest_data, "UTF-8");

                String result[] = Crm.suiteRequest(context, RestClient.POST, suiteUrl, "", postData);
                JSONArray arrModuleRecs = null;
                if (result != null && "200".equalsIgnoreCase(result[0])) {
                    JSONObject jso3 = new JSONObject(result[1]);
                    arrModuleRecs = suiteGetModuleArray(jso3.optJSONObject("module_fields"));
                }
                if (arrModuleRecs == null) {
                    arrResult[i] = null;
                } else
                    arrResult[i] = new JSONArray(arrModuleRecs.toString());
            } catch (Exception e) {
                // An exception leaves this slot at its initial null and the loop moves on to the
                // next module.
                Log.e(TAG, "getFieldsSuite; E: " + e.getMessage());
            }
        }

        compareModuleArray(arrResult[0], arrResult[1], modules[0]);
        compareModuleArray(arrResult[1], arrResult[0], modules[1]);
        return joinModuleArray(arrResult[0], arrResult[1]);
    }

    /**
     * Turns one entity's Attributes into common field items, keeping only top-level, updatable
     * String, Memo, Boolean and Picklist attributes. Picklist options come from the separate
     * option-set response. Any exception, such as a missing DisplayName, yields null for the whole
     * module.
     */
    private static JSONArray dynamicsGetModuleArray(JSONObject firstResult, JSONObject optionResult) {
        try {
            if (firstResult == null)
                return null;

            // This may be null, and then every Picklist attribute is skipped.
            JSONArray jOptionsRecords = optionResult.optJSONArray("value");

            JSONArray jResArr = new JSONArray();
            JSONObject jRecord = null;

            JSONArray jFieldsRecords = firstResult.getJSONArray("Attributes");
            for (int i = 0; i < jFieldsRecords.length(); i++) {
                jRecord = jFieldsRecords.optJSONObject(i);
                if (jRecord == null)
                    continue;

                JSONObject recObjectName = null;

                String attributeOfName = "AttributeOf";
                String attrOf = "null";
                // org.json renders a JSON null as the text "null", so only attributes whose
                // AttributeOf is null pass. An attribute with a non-null AttributeOf, or one
                // lacking the key (which gives an empty string), is skipped.
                if (!attrOf.equalsIgnoreCase(jRecord.optString(attributeOfName)))
                    continue;

                // A false IsValidForUpdate drops the attribute; a missing flag counts as
                // updatable.
                boolean IsCustomField = jRecord.optBoolean("IsValidForUpdate", true);
                if (!IsCustomField)
                    continue;


                String attributeTypeName = "AttributeType";
                String type = jRecord.optString(attributeTypeName);

                String fieldName = jRecord.optString("SchemaName", "");
                JSONObject jRecObj = new JSONObject();

                switch (type) {
                    case "String":
                    case "Memo":
                        break;
                    // Boolean attributes get the fixed options No and Yes, each with its value
                    // equal to its name.
                    case "Boolean": {
                        JSONArray jOptions = new JSONArray();
                        JSONObject jOpt = new JSONObject();
                        jOpt.put("name", "No");
                        jOpt.put("value", "No");
                        jOptions.put(jOptions.length(), jOpt);
                        jOpt = new JSONObject();
                        jOpt.put("name", "Yes");
                        jOpt.put("value", "Yes");
                        jOptions.put(jOptions.length(), jOpt);
                        jRecObj.put(CustomFields.PR_FIELD_OPTIONS, jOptions);
                        break;
                    }
                    // The option record is matched by LogicalName against this attribute's
                    // SchemaName, ignoring case, and only its GlobalOptionSet is read.
                    case "Picklist": {
                        if (jOptionsRecords == null)
                            continue;

                        JSONArray jOptions = new JSONArray();
                        boolean rec_fund = false;
                        for (int k = 0; k < jOptionsRecords.length(); ++k) {
                            recObjectName = jOptionsRecords.optJSONObject(k);
                            if (fieldName.equalsIgnoreCase(recObjectName.optString("LogicalName"))) {
                                JSONObject jGlobalOptionSet = recObjectName.optJSONObject("GlobalOptionSet");
                                if (jGlobalOptionSet != null) {
                                    JSONArray rOpts = jGlobalOptionSet.optJSONArray("Options");
                                    if (rOpts == null) {
                                        Log.e(TAG, String.format("dynamicsGetModuleArray opt arr null!! field %s", fieldName));
                                        break;
                                    }

                                    // a list needs at least two options
                                    if (rOpts.length() < 2)
                                        break;

                                    for (int j = 0; j < rOpts.length(); j++) {
                                        JSONObject rOpt = rOpts.optJSONObject(j);
                                        if (rOpt == null)
                                            continue;
                                        final String valueFiledName = "Value";
                                        // An option needs a Value of 0 or more and a non-empty
                                        // localized label. Value 3 with the label "Hot" gives
                                        // {"name":"Hot","value":"3"}.
                                        int one = rOpt.optInt(valueFiledName, -1);
                                        if (one < 0)
                                            continue;

                                        JSONObject rLabel = rOpt.optJSONObject("Label");
                                        if (rLabel == null)
                                            continue;

                                        String ov = dynamicsGetLocalLabel(rLabel, "Label");
                                        if (TextUtils.isEmpty(ov))
                                            continue;

                                        JSONObject newOpt = new JSONObject();
                                        newOpt.put("name", ov);
                                        newOpt.put("value", "" + one);
                                        jOptions.put(jOptions.length(), newOpt);
                                    }
                                    if (jOptions.length() != 0)
                                        rec_fund = true;
                                }
                                break;
                            }
                        }
                        // No usable options drops the attribute: no match, no GlobalOptionSet,
                        // fewer than two options, or none valid.
                        if (!rec_fund) {
                            Log.e(TAG, String.format("dynamicsGetModuleArray opt dont found field %s", fieldName));
                            continue;
                        }
                        jRecObj.put(CustomFields.PR_FIELD_OPTIONS, jOptions);
                        break;
                    }
                    default:
                        continue;
                }

                jRecObj.put(PR_CRM_FIELD, fieldName);
                jRecObj.put(PR_CRM_TYPE, type);
                // MaxLength becomes length, or 0 when it is absent.
                jRecObj.put("length", jRecord.optInt("MaxLength", 0));

                // getJSONObject throws when DisplayName is missing, which aborts the module. An
                // empty localized label falls back to the SchemaName.
                String dLabel = dynamicsGetLocalLabel(jRecord.getJSONObject("DisplayName"), "Label");
                if (TextUtils.isEmpty(dLabel))
                    dLabel = fieldName;

                jRecObj.put(PR_CRM_LABEL, dLabel);

                // The copy receives type, fieldType and mandatory from the conversion, so a Memo
                // attribute ends as string/textarea.
                final JSONObject jFinField = new JSONObject(jRecObj.toString());
                dynamicsConvertJsonToUniversal(jRecObj, jFinField);
                jResArr.put(jResArr.length(), jFinField);
            }
            Log.d(TAG, String.format("dynamicsGetModuleArray module res %s", jResArr.toString()));
            return jResArr;
        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetModuleArray; E1: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the key named by filed from UserLocalizedLabel. If that is empty, it reads from
     * LocalizedLabels, taken as an object or else as the first element of an array. A missing or
     * empty array is swallowed by the catch, and the result stays empty.
     */
    private static String dynamicsGetLocalLabel(JSONObject jLabels, String filed) {
        JSONObject interObj = jLabels.optJSONObject("UserLocalizedLabel");
        String res = interObj != null ? interObj.optString(filed) : "";
        if (TextUtils.isEmpty(res)) {
            JSONArray labelArr = null;
            interObj = null;
            try {
                interObj = jLabels.optJSONObject("LocalizedLabels");
                if (interObj == null) {
                    labelArr = jLabels.optJSONArray("LocalizedLabels");
                    interObj = labelArr.getJSONObject(0);
                }
            } catch (Exception e) {
            }
            if (interObj != null)
                res = interObj.optString(filed);
        }
        return res;
    }

    /**
     * Converts a describe "fields" array into common items. It skips fields that are not
     * createable (a missing flag counts as createable) and the id, date, time, reference and
     * numeric types, and keeps booleans only when custom. Options come from picklistValues, or are
     * No/Yes for booleans.
     */
    private static JSONArray salesforceGetModuleArray(JSONArray fieldData) {
        try {
            if (fieldData == null)
                return null;

            JSONArray jResArr = new JSONArray();
            JSONObject jRecord = null;
            for (int i = 0; i < fieldData.length(); i++) {
                jRecord = fieldData.optJSONObject(i);
                if (jRecord == null)
                    continue;

                final String typeName = "type";
                final String createableName = "createable";

                if (!jRecord.optBoolean(createableName, true))
                    continue;

                String type = jRecord.optString(typeName);
                switch (type) {
                    case "id":
                    case "datetime":
                    case "date":
                    case "reference":
                    case "int":
                    case "currency":
                    case "double":
                        continue; // to next
                    case "boolean":
                        if (!jRecord.optBoolean("custom", false))
                            continue;
                        break;
                    default:
                        break;
                }

                JSONObject jRecObj = new JSONObject();
                jRecObj.put(PR_CRM_FIELD, jRecord.getString("name"));
                jRecObj.put(PR_CRM_TYPE, type);
                jRecObj.put("length", jRecord.optInt("length", 0));
                String label = jRecord.optString("label");
                if (!TextUtils.isEmpty(label))
                    jRecObj.put(PR_CRM_LABEL, label);

                // picklistValues entries {label, value} become {name: label, value}; an empty list
                // adds no options key.
                JSONArray jOptions = jRecord.optJSONArray("picklistValues");
                if (jOptions != null && jOptions.length() > 0) {
                    JSONArray jOptionsNew = new JSONArray();
                    for (int k = 0; k < jOptions.length(); ++k) {
                        JSONObject jObj = jOptions.optJSONObject(k);
                        if (jObj != null) {
                            String name = jObj.optString("label");
                            String value = jObj.optString("value");
                            JSONObject newJSON = new JSONObject();
                            newJSON.put("name", name);
                            newJSON.put("value", value);
                            jOptionsNew.put(jOptionsNew.length(), newJSON);
                        }
                    }
                    if (jOptionsNew.length() > 0)
                        jRecObj.put("options", jOptionsNew);
                } else if ("boolean".equalsIgnoreCase(type)) {
                    JSONArray jOptions2 = new JSONArray();
                    JSONObject jRec = new JSONObject();
                    jRec.put("name", "No");
                    jRec.put("value", "No");
                    jOptions2.put(jOptions2.length(), jRec);
                    jRec = new JSONObject();
                    jRec.put("name", "Yes");
                    jRec.put("value", "Yes");
                    jOptions2.put(jOptions2.length(), jRec);
                    jRecObj.put("options", jOptions2);
                }
                final JSONObject jFinField = new JSONObject(jRecObj.toString());
                salesforceConvertJsonToUniversal(jRecObj, jFinField);
                jResArr.put(jResArr.length(), jFinField);
            }

            return jResArr;
        } catch (Exception e) {
            Log.e(TAG, "salesforceGetModuleArray; E1: " + e.getMessage());
            return null;
        }
    }

    /**
     * Converts module_fields, an object keyed by field name, into common items. A field without
     * "calculated" counts as calculated and is skipped, as are the listed types. Options may
     * arrive as an array, kept when non-empty, or as an object whose object values are collected
     * into an array.
     */
    private static JSONArray suiteGetModuleArray(JSONObject moduleFields) {
        try {
            if (moduleFields == null)
                return null;

            JSONArray keys = moduleFields.names();

            JSONObject record;
            JSONArray resArr = new JSONArray();
            for (int i = 0; i < keys.length(); i++) {
                record = moduleFields.optJSONObject(keys.getString(i));
                if (record == null)
                    continue;

                boolean calculated = record.optBoolean("calculated", true);
                if (calculated)
                    continue;

                // types to skip
                String recType = record.optString("type");
                switch (recType) {
                    case "relate":
                    case "id":
                    case "assigned_user_name":
                    case "name":
                    case "fullname":
                    case "image":
                    case "email":
                    case "float":
                    case "datetime":
                    case "date":
                        continue;

                    default:
                        break;
                }

                JSONObject jobj = new JSONObject();
                jobj.put(PR_CRM_FIELD, record.getString("name"));
                jobj.put(PR_CRM_TYPE, recType);
                String label = record.optString("label");
                if (!TextUtils.isEmpty(label))
                    jobj.put(PR_CRM_LABEL, label);

                JSONArray jOptions = record.optJSONArray("options");
                if (jOptions != null) {
                    if (jOptions.length() > 0)
                        jobj.put("options", jOptions);

                } else {
                    JSONObject jOptionsObj = record.optJSONObject("options");

                    if (jOptionsObj != null)
                    {
                        JSONArray jArrOpts = new JSONArray();
                        JSONArray optKeys = jOptionsObj.names();
                        if (optKeys != null && optKeys.length() > 0)
                            for (int k = 0; k < optKeys.length(); ++k) {
                                JSONObject jTemp = jOptionsObj.optJSONObject(optKeys.optString(k));
                                if (jTemp != null)
                                    jArrOpts.put(jArrOpts.length(), jTemp);
                            }

                        if (jArrOpts.length() > 0)
                            jobj.put("options", jArrOpts);
                    }
                }
                resArr.put(resArr.length(), jobj);
            }

            return resArr;
        } catch (Exception e) {
            Log.e(TAG, "suiteGetModuleArray; E1: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sets only_arrs_item in place on every item of module1: 0 when currentModuleName contains
     * "ead" (lead, Lead, Leads), otherwise 1. With module1 null nothing happens. With module2
     * null, module1 is returned untagged, and joinModuleArray then tags it through
     * addPropertyOnlyModuleItem.
     */
    private static JSONArray compareModuleArray(JSONArray module1, JSONArray module2, String currentModuleName) {
        if (module1 == null) {
            Log.e(TAG, String.format("compareModuleArray; %s array NULL", currentModuleName));
            return null;
        }

        if (module2 == null) {
            Log.e(TAG, String.format("compareModuleArray; CONTRA module %s array NULL", currentModuleName));
            return module1;
        }

        boolean isLead = currentModuleName.contains("ead");
        int intTrue = isLead ? 0 : 1;
        try {
            JSONObject jobj = null;
            JSONObject jobj2 = null;
            // Items that are not objects or that lack crm_field are left untagged.
            for (int i = 0; i < module1.length(); ++i) {
                jobj = module1.optJSONObject(i);
                if (jobj == null)
                    continue;

                String crmField1 = jobj.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crmField1))
                    continue;

                for (int j = 0; j < module2.length(); ++j) {
                    jobj2 = module2.optJSONObject(j);
                    if (jobj2 == null)
                        continue;

                    String crmField2 = jobj2.optString(PR_CRM_FIELD);
                    if (TextUtils.isEmpty(crmField2))
                        continue;

                    if (crmField1.equalsIgnoreCase(crmField2)) {
                        break;
                    }
                }
                // the module flag is set whether or not the field also exists in the other module
                jobj.put(PR_FIELD_SPECYFIC_FOR_JSON, intTrue);
            }
            return module1;
        } catch (Exception e) {
            Log.e(TAG, "compareModuleArray; E1: " + e.getMessage());
            return module1;
        }
    }

    /**
     * Writes the given tag into every object of module in place and returns the same array; a null
     * module stays null.
     */
    private static JSONArray addPropertyOnlyModuleItem(JSONArray module, int valueOfOnlyItemProperty) {
        if (module == null)
            return null;
        try {
            JSONObject rec = null;
            for (int i = 0; i < module.length(); ++i) {
                rec = module.optJSONObject(i);
                if (rec == null)
                    continue;

                rec.put(PR_FIELD_SPECYFIC_FOR_JSON, valueOfOnlyItemProperty);
            }
        } catch (Exception e) {
            Log.e(TAG, "joinModuleArray; E1: " + e.getMessage());
        }
        return module;
    }

    /**
     * Merges the contact items into the lead array in place and returns it. If one side is null,
     * the other is returned with its tag set (0 for module1, 1 for module2); if both are null, the
     * result is null.
     */
    private static JSONArray joinModuleArray(JSONArray module1, JSONArray module2) {
        try {

            if (module1 == null) {
                Log.e(TAG, String.format("joinModuleArray; lead array NULL"));
                if (module2 == null) {
                    Log.e(TAG, String.format("joinModuleArray; contact array NULL"));
                    return null;
                } else {
                    return addPropertyOnlyModuleItem(module2, 1);
                }
            }
            if (module2 == null) {
                return addPropertyOnlyModuleItem(module1, 0);
            }

            JSONObject rec = null;
            for (int i = 0; i < module2.length(); ++i) {
                rec = module2.optJSONObject(i);
                if (rec == null)
                    continue;
                // Only items tagged 1 move. After compareModuleArray every contact item with a
                // crm_field carries 1, while untagged items (read as -1) are not added.
                int isLead = rec.optInt(PR_FIELD_SPECYFIC_FOR_JSON, -1);
                if (isLead == 1)
                    module1.put(module1.length(), rec);
            }

            return module1;
        } catch (Exception e) {
            Log.e(TAG, "joinModuleArray; E1: " + e.getMessage());
            return module1;
        }
    }

    /**
     * Picks the target field for overflow text in module dType. Among string and textarea items
     * whose tag equals dType (untagged items count), a field named Description wins at once;
     * otherwise the longest one wins. Title (string, 128) and Notes__c (textarea, 32000) give
     * Notes__c. The result is null for a null list (through the catch), or when no text field has
     * a length above 0; on a tie the first one found wins.
     */
    private static JSONObject salesforceGetDescriptionFieldName(JSONArray dataArr, int dType) {
        try {
            JSONObject inner = null;
            JSONObject maxLenghtItem = null;
            int maxLengTemp = 0;
            for (int i = 0; i < dataArr.length(); ++i) {
                inner = dataArr.getJSONObject(i);

                String typed = inner.optString(PR_CRM_TYPE, "");
                int lenVar = inner.optInt("length", 0);
                String crmField = inner.optString(PR_CRM_FIELD, "");
                if (inner.optInt(PR_FIELD_SPECYFIC_FOR_JSON, dType) != dType)
                    continue;

                if (STRING.equalsIgnoreCase(typed) || TEXTAREA.equalsIgnoreCase(typed)) {
                    if ("Description".equalsIgnoreCase(crmField)) {
                        maxLenghtItem = inner;
                        break;
                    }
                    if (lenVar > maxLengTemp) {
                        maxLengTemp = lenVar;
                        maxLenghtItem = inner;
                    }

                }
            }
            return maxLenghtItem;
        } catch (Exception e) {
            Log.e(TAG, "salesforceGetDescriptionFieldName E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first item whose crm_field is Description, whatever its module tag, or null. A
     * null list ends in null through the catch.
     */
    private static JSONObject dynamicsGetDescriptionFieldName(JSONArray dataArr) {
        try {
            JSONObject inner = null;
            JSONObject maxLenghtItem = null;
            for (int i = 0; i < dataArr.length(); ++i) {
                inner = dataArr.getJSONObject(i);
                String crmField = inner.optString(PR_CRM_FIELD, "");
                if ("Description".equalsIgnoreCase(crmField)) {
                    maxLenghtItem = inner;
                    break;
                }
            }
            return maxLenghtItem;
        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetDescriptionFieldName E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the lead (0) and contact (1) default sets and wraps them with default 0. A set that
     * cannot be built is replaced by a marker object such as {"leadSet":"null"}, so data always
     * holds two entries in that order.
     */
    public static JSONObject getDefaultDynamics(Context context, JSONArray jsonCrmArr) {
        try {
            JSONObject leads = null;
            JSONArray jLeadArr = null;
            JSONObject contacts = null;
            JSONArray jContactArr = null;

            jLeadArr = dynamicsGetDefaultModule(context, jsonCrmArr, 0);
            leads = jLeadArr != null ? defaultArrayToResultJson(context, jLeadArr) : null;

            jContactArr = dynamicsGetDefaultModule(context, jsonCrmArr, 1);
            contacts = jContactArr != null ? defaultArrayToResultJson(context, jContactArr) : null;

            JSONArray configArr = new JSONArray();

            configArr.put(leads == null ? new JSONObject().put("leadSet", "null") : leads);
            configArr.put(configArr.length(), (contacts == null ? new JSONObject().put("contactSet", "null") : contacts));

            return getDefaultResulJsonFromDefArrays(configArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetDefaultModule E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Uses the same two-set layout as getDefaultDynamics, built with salesforceGetDefaultModule:
     * data[0] is leads and data[1] is contacts.
     */
    public static JSONObject getDefaultSalesforce(Context context, JSONArray jsonCrmArr) {

        try {
            JSONObject leads = null;
            JSONArray jLeadArr = null;
            JSONObject contacts = null;
            JSONArray jContactArr = null;

            jLeadArr = salesforceGetDefaultModule(context, jsonCrmArr, 0);

            leads = jLeadArr != null ? defaultArrayToResultJson(context, jLeadArr) : null;

            jContactArr = salesforceGetDefaultModule(context, jsonCrmArr, 1);
            contacts = jContactArr != null ? defaultArrayToResultJson(context, jContactArr) : null;

            JSONArray configArr = new JSONArray();

            configArr.put(leads == null ? new JSONObject().put("leadSet", "null") : leads);
            configArr.put(configArr.length(), (contacts == null ? new JSONObject().put("contactSet", "null") : contacts));

            return getDefaultResulJsonFromDefArrays(configArr, 0);

        } catch (Exception e) {
            Log.e(TAG, "getDefaultSalesforce E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the flat default items of one module (dType 0 leads, 1 contacts) from the 21 base
     * items, then appends a campaign item. It returns null when no item got a CRM field, or on an
     * exception.
     */
    private static JSONArray salesforceGetDefaultModule(Context context, JSONArray jsonCrmArr, int dType) {

        // The chosen field's crm_field fills the social and note slots (16-20). With no text
        // field, or with a null list, descrField is empty and those slots are skipped.
        JSONObject jDescr = salesforceGetDescriptionFieldName(jsonCrmArr, dType);
        String descrField = jDescr != null ? jDescr.optString(PR_CRM_FIELD, "") : "";

        final String[] crmField = new String[]{
                // 0            1           2
                "FirstName", "FirstName", "LastName",
                // 3           4               5
                "Phone", "MobilePhone", "Fax",
                // 6            7           8
                "Department", "Title", "Company",
                // 9        10        11      12
                "Website", "Email", "Street", "City",
                // 13       14       15
                "State", "PostalCode", "Country",

                // 16                   17                   18                   19                  20
                descrField, descrField, descrField, descrField, descrField
        };

        // Only FirstName, LastName, the Work phone and Email stay fixed.
        final boolean notOverwriteCustomValue[] = new boolean[]{
                true, // fname
                false, // mname
                true, // lname
                true, // main_ph
                false, // sec_ph
                false, // fax
                false, //dep
                false, // title
                false, // account (company)
                false, // web
                true, // email
                false, // street
                false, // city
                false, // state
                false, // zi[
                false, // cpountry
                false, // skype
                false, // twi
                false, // fb
                false, // link
                false // note
        };

        final String[] crmType = new String[]{
                STRING, // fname
                STRING, // f m name
                STRING, // lname
                PHONE, // main _ph
                PHONE, // sec_ph
                PHONE, // fax

                STRING, // dep
                STRING, // title
                STRING, // comp
                "url", // site
                "email", // mail
                TEXT, // address
                STRING, // city
                STRING, // region
                STRING, // post
                STRING, // country

                TEXT, // skype
                TEXT, // twitter
                TEXT, // facef
                TEXT, //
                TEXT
        };

        final String crmLabel[] = new String[]{
                // fname
                "First Name",
                // mname
                "Middle Name",
                // lname
                "Last Name",
                // main_ph
                "Office Phone",
                // sec_ph
                "Mobile",
                // fax
                "Fax",
                // dep
                "Department",
                // title
                "Title",
                // comp
                "Account Name",
                // site
                "Website",
                // mail
                "Email Address",
                // address
                "Address Street",
                // city
                "Address City",
                // region
                "Address State",
                // post
                "Address Postalcode",
                // country
                "Address Country",
                // skype
                "Skype",
                // twitter
                "Twitter",
                // facef
                "Facebook",
                //
                "LinkedIn",
                // desc
                "Description"
        };


        boolean bCreateCrmFieldConfigForFree = jsonCrmArr == null;

        JSONArray arrConfig = createDefaultJSONConfig(context);

        JSONArray tmpConfig = new JSONArray();
        JSONObject jConfigField = null;
        JSONObject jCrmField = null;

        try {
            Resources cr = context.getResources();
            int amountField = 0;

            for (int i = 0; i < fieldsCRM.length; i++) {
                jConfigField = arrConfig.getJSONObject(i);
                if (!notOverwriteCustomValue[i]) {
                    jConfigField.put(PR_FIX, false);
                }

                String findField = crmField[i];
                // Per-module renames: for leads, Department goes to Title. For contacts, the
                // company uses AccountId, Web uses the description field and address parts take
                // the Mailing prefix, so "Street" becomes "MailingStreet".
                switch (fieldsCRM[i]) {
                    case OCR_DEPARTMENT:
                        if (dType == 0)
                            findField = "Title";
                        break;
                    case OCR_COMPANY:
                        if (dType > 0)
                            findField = "AccountId";
                        break;
                    case OCR_WEB:
                        if (dType > 0)
                            findField = descrField;
                        break;
                    case OCR_STREET:
                    case OCR_CITY:
                    case OCR_REGION:
                    case OCR_ZIP:
                    case OCR_COUNTRY:
                        if (dType > 0)
                            findField = "Mailing" + findField;
                        break;
                }

                // A skipped item stays in the array with its base values and no crm_field, so the
                // positions still line up with fieldToGroup.
                if (TextUtils.isEmpty(findField))
                    continue;

                jConfigField.put(PR_CRM_FIELD, findField);
                if (!bCreateCrmFieldConfigForFree) {
                    jCrmField = null;
                    // Only CRM fields of the same module, or untagged ones, are searched, by
                    // crm_field ignoring case.
                    for (int j = 0; j < jsonCrmArr.length(); j++) {
                        JSONObject jsonObjCRM = jsonCrmArr.getJSONObject(j);
                        if (jsonObjCRM.optInt(PR_FIELD_SPECYFIC_FOR_JSON, dType) != dType)
                            continue;
                        if (findField.equalsIgnoreCase(jsonObjCRM.optString(PR_CRM_FIELD))) {
                            jCrmField = jsonObjCRM;
                            break;
                        }
                    }
                    // Not found: a contact's AccountId gets a synthetic id item of length 20.
                    // Anything else is redirected to the description field, or skipped when there
                    // is none, in which case it keeps the crm_field written above.
                    if (jCrmField == null) {
                        if ((dType > 0) && "AccountId".equalsIgnoreCase(findField)) {
                            jCrmField = new JSONObject();
                            jCrmField.put(PR_CRM_FIELD, "AccountId");
                            jCrmField.put(PR_CRM_LABEL, "Account ID");
                            jCrmField.put(PR_CRM_TYPE, "id");
                            jCrmField.put("length", 20);
                        } else {
                            Log.e(TAG, "getDefaultSF dont find field: " + fieldsCRM[i]);
                            if (jDescr != null) {
                                jConfigField.put(PR_CRM_FIELD, descrField);
                                jCrmField = jDescr;
                            } else
                                continue;
                        }
                    }
                } else {
                    // Table-only build: the CRM side comes from crmLabel and crmType at the same
                    // index.
                    jCrmField = new JSONObject();
                    jCrmField.put(PR_CRM_FIELD, findField);
                    jCrmField.put(PR_CRM_LABEL, crmLabel[i]);
                    jCrmField.put(PR_CRM_TYPE, crmType[i]);
                }
                amountField++;
                salesforceConvertJsonToUniversal(jCrmField, jConfigField);
                // Set after the conversion so it replaces any length copied from the CRM's Title
                // field.
                if ("JobDepartment".equalsIgnoreCase(fieldsCRM[i]) && dType == 0)
                    jConfigField.put("length", 128);
            }

            if (amountField == 0)
                return null;

            // Appended as item 21, so it lands in the last group. Its crm_field and crm_type are
            // both tp_campaign, and it starts disabled as a select.
            JSONObject jConfigObjIns = new JSONObject();
            jConfigObjIns.put(PR_CRM_FIELD, CAMPAIGN_TYPE);
            jConfigObjIns.put(PR_FIX, true);
            jConfigObjIns.put(PR_IGNORE, false);
            jConfigObjIns.put(PR_VISIBLE, true);

            jConfigObjIns.put(PR_CRM_TYPE, CAMPAIGN_TYPE);
            jConfigObjIns.put(PR_ENABLE, false);
            jConfigObjIns.put(PR_OCR_LABEL, CAMPAIGN);
            jConfigObjIns.put(PR_CRM_LABEL, CAMPAIGN);
            jConfigObjIns.put(PR_TYPE, STRING);
            jConfigObjIns.put(PR_FIELD_TYPE, "select");

            arrConfig.put(arrConfig.length(), jConfigObjIns);

            return arrConfig;
        } catch (Exception e) {
            Log.e(TAG, "salesforceGetDefaultModule E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Counterpart of salesforceGetDefaultModule for "msdynamicscrm" keys, with the same lookup,
     * fallback and counting. The fallback target is always named Description and is found whatever
     * its module tag. Only leads get a campaign item, whose crm_field is CampaignId.
     */
    private static JSONArray dynamicsGetDefaultModule(Context context, JSONArray jsonCrmArr, int dType) {

        final String uncoditionalRightField = "Description";
        JSONObject jDescr = dynamicsGetDescriptionFieldName(jsonCrmArr);

        final String[] crmField = new String[]{
                // 0            1           2
                "FirstName", "FirstName", "LastName",
                // 3           4               5
                "Telephone1", "MobilePhone", "Fax",
                // 6            7               8
                "Department", "JobTitle", "CompanyName",
                // 9        10              11
                "WebSiteUrl", "EMailAddress1", "Address1_Line1",
                // 12            13               14
                "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode",
                // 15                   16               17
                "Address1_Country", uncoditionalRightField, uncoditionalRightField,
                // 18 - 20
                uncoditionalRightField, uncoditionalRightField, uncoditionalRightField
        };

        final boolean notOverwriteCustomValue[] = new boolean[]{
                true, // fname
                false, // mname
                true, // lname
                true, // main_ph
                false, // sec_ph
                false, // fax
                false, //dep
                false, // title
                false, // account (company)
                false, // web
                true, // email
                false, // street
                false, // city
                false, // state
                false, // zi[
                false, // cpountry
                false, // skype
                false, // twi
                false, // fb
                false, // link
                false // note
        };

        final String[] crmType = new String[]{
                STRING, // fname
                STRING, // f m name
                STRING, // lname
                STRING, // main _ph
                STRING, // sec_ph
                STRING, // fax
                STRING, // dep
                STRING, // title
                STRING, // comp
                STRING, // site
                STRING, // mail
                STRING, // address
                STRING, // city
                STRING, // region
                STRING, // post
                STRING, // country
                TEXT, // skype
                TEXT, // twitter
                TEXT, // facef
                TEXT, //
                TEXT
        };

        final String crmLabel[] = new String[]{
                // fname
                "First Name",
                // mname
                "Middle Name",
                // lname
                "Last Name",
                // main_ph
                "Office Phone",
                // sec_ph
                "Mobile",
                // fax
                "Fax",
                // dep
                "Department",
                // title
                "Title",
                // comp
                "Account Name",
                // site
                "Website",
                // mail
                "Email Address",
                // address
                "Address Street",
                // city
                "Address City",
                // region
                "Address State",
                // post
                "Address Postalcode",
                // country
                "Address Country",
                // skype
                "Skype",
                // twitter
                "Twitter",
                // facef
                "Facebook",
                //
                "LinkedIn",
                // desc
                "Description"
        };

        String findField = "";
        boolean createCrmFieldConfig = jsonCrmArr == null;

        JSONArray arrConfig = createDefaultJSONConfig(context);

        JSONObject jConfigField = null;
        JSONObject jCrmField = null;

        try {
            Resources cr = context.getResources();
            int amountField = 0;

            for (int i = 0; i < fieldsCRM.length; i++) {
                jConfigField = arrConfig.getJSONObject(i);
                if (!notOverwriteCustomValue[i]) {
                    jConfigField.put(PR_FIX, false);
                }
                // Leads store Department in JobTitle, and contacts link the company through
                // ParentCustomerId. Every other card field keeps its table key in both modules:
                // Web is WebSiteUrl for leads and contacts alike.
                switch (fieldsCRM[i]) {
                    case OCR_DEPARTMENT:
                        findField = dType == 0 ? "JobTitle" : crmField[i];
                        break;
                    case OCR_COMPANY:
                        findField = dType > 0 ? DYNAMICS_ACCOUNT_ID_FIELD : crmField[i];
                        break;
                    default:
                        findField = crmField[i];
                        break;
                }

                if (TextUtils.isEmpty(findField))
                    continue;

                jConfigField.put(PR_CRM_FIELD, findField);
                if (!createCrmFieldConfig) {
                    jCrmField = null;
                    for (int j = 0; j < jsonCrmArr.length(); j++) {
                        JSONObject jsonObjCRM = jsonCrmArr.getJSONObject(j);

                        if (jsonObjCRM.optInt(PR_FIELD_SPECYFIC_FOR_JSON, dType) != dType)
                            continue;

                        if (findField.equalsIgnoreCase(jsonObjCRM.optString(PR_CRM_FIELD))) {
                            jCrmField = jsonObjCRM;
                            break;
                        }
                    }
                    // Not found: contacts missing ParentCustomerId get a synthetic id item of
                    // length 20. Other items are pointed at Description when that field exists, or
                    // skipped otherwise.
                    if (jCrmField == null) {
                        if ((dType > 0) && DYNAMICS_ACCOUNT_ID_FIELD.equalsIgnoreCase(findField)) {
                            jCrmField = new JSONObject();
                            jCrmField.put(PR_CRM_FIELD, "ParentCustomerId");
                            jCrmField.put(PR_CRM_LABEL, "Account ID");
                            jCrmField.put(PR_CRM_TYPE, "id");
                            jCrmField.put("length", 20);
                        } else {
                            Log.e(TAG, "dynamicsGetDefaultModule dont find field: " + fieldsCRM[i]);
                            if (jDescr != null) {
                                jConfigField.put(PR_CRM_FIELD, uncoditionalRightField);
                                jCrmField = jDescr;
                            } else
                                continue;
                        }
                    }
                } else {
                    jCrmField = new JSONObject();
                    jCrmField.put(PR_CRM_FIELD, findField);
                    jCrmField.put(PR_CRM_LABEL, crmLabel[i]);
                    jCrmField.put(PR_CRM_TYPE, crmType[i]);
                }
                amountField++;

                dynamicsConvertJsonToUniversal(jCrmField, jConfigField);
            }

            if (amountField == 0)
                return null;

            // The campaign item is added for leads only, appended after the 21 base items.
            if (dType == 0) {
                JSONObject jConfigObjIns = new JSONObject();
                jConfigObjIns.put(PR_CRM_FIELD, DYNAMICS_CAMPAIGN_ID_FIELD);
                jConfigObjIns.put(PR_FIX, true);
                jConfigObjIns.put(PR_IGNORE, false);
                jConfigObjIns.put(PR_VISIBLE, true);

                jConfigObjIns.put(PR_CRM_TYPE, CAMPAIGN_TYPE);
                jConfigObjIns.put(PR_ENABLE, false);
                jConfigObjIns.put(PR_OCR_LABEL, CAMPAIGN);
                jConfigObjIns.put(PR_CRM_LABEL, CAMPAIGN);
                jConfigObjIns.put(PR_TYPE, STRING);
                jConfigObjIns.put(PR_FIELD_TYPE, "select");

                arrConfig.put(arrConfig.length(), jConfigObjIns);
            }

            return arrConfig;
        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetDefaultModule E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the lead and contact sets in one pass. Each lead item is converted and then copied to
     * a contact item before the per-module edits, so edits on one side do not reach the other. The
     * lookup here does not filter by module tag, and a field that is not found gets no contact
     * copy.
     */
    public static JSONObject getDefaultSalesforce_OLD(Context context, JSONArray jsonCrmArr) {

        final String[] crmField = new String[]{
                // 0            1           2
                "FirstName", "FirstName", "LastName",
                // 3           4               5
                "Phone", "MobilePhone", "Fax",
                // 6            7           8
                "Department", "Title", "Company",
                // 9        10        11      12
                "Website", "Email", "Street", "City",
                // 13       14       15
                "State", "PostalCode", "Country",

                // 16                   17                   18                   19                  20
                "Description", "Description", "Description", "Description", "Description"
        };

        final boolean notOverwriteCustomValue[] = new boolean[]{
                true, // fname
                false, // mname
                true, // lname
                true, // main_ph
                false, // sec_ph
                false, // fax
                false, //dep
                false, // title
                true, // account (company)
                false, // web
                true, // email
                false, // street
                false, // city
                false, // state
                false, // zi[
                false, // cpountry
                false, // skype
                false, // twi
                false, // fb
                false, // link
                false // note
        };

        final String[] crmType = new String[]{
                "string", // fname
                "string", // f m name
                "string", // lname
                "phone", // main _ph
                "phone", // sec_ph
                "phone", // fax
                "string", // dep
                "string", // title
                "string", // comp
                "url", // site
                "email", // mail
                "text", // address
                "string", // city
                "string", // region
                "string", // post
                "string", // country
                "text", // skype
                "text", // twitter
                "text", // facef
                "text", //
                "text"
        };

        final String crmLabel[] = new String[]{
                // fname
                "First Name",
                // mname
                "First Name",
                // lname
                "Last Name",
                // main_ph
                "Office Phone",
                // sec_ph
                "Mobile",
                // fax
                "Fax",
                // dep
                "Department",
                // title
                "Title",
                // comp
                "Account Name",
                // site
                "Website",
                // mail
                "Email Address",
                // address
                "Address Street",
                // city
                "Address City",
                // region
                "Address State",
                // post
                "Address Postalcode",
                // country
                "Address Country",
                // skype
                "Skype",
                // twitter
                "Twitter",
                // facef
                "Facebook",
                //
                "LinkedIn",
                // desc
                "Description"
        };

        boolean bUseField = jsonCrmArr != null;

        JSONArray arrConfig = createDefaultJSONConfig(context);
        JSONArray arrConfig2 = new JSONArray();

        JSONObject jConfigField = null;
        JSONObject jCrmField = null;

        try {
            Resources cr = context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                jConfigField = arrConfig.getJSONObject(i);
                if (!notOverwriteCustomValue[i]) {
                    jConfigField.put(PR_FIX, false);
                }
                jConfigField.put(PR_CRM_FIELD, crmField[i]);

                if (bUseField) {
                    jCrmField = null;
                    for (int j = 0; j < jsonCrmArr.length(); j++) {
                        JSONObject jsonObjCRM = jsonCrmArr.getJSONObject(j);
                        final int mod = jsonObjCRM.optInt(PR_FIELD_SPECYFIC_FOR_JSON, -1);
                        if (crmField[i].equalsIgnoreCase(jsonObjCRM.optString(PR_CRM_FIELD))) {
                            jCrmField = jsonObjCRM;
                            break;
                        }
                    }
                    if (jCrmField == null) {
                        Log.e(TAG, "getDefaultSuite dont find field: " + fieldsCRM[i]);
                        continue;
                    }
                } else {
                    jCrmField = new JSONObject();
                    jCrmField.put(PR_CRM_FIELD, crmField[i]);
                    jCrmField.put(PR_CRM_LABEL, crmLabel[i]);
                    jCrmField.put(PR_CRM_TYPE, crmType[i]);
                }

                salesforceConvertJsonToUniversal(jCrmField, jConfigField);

                // copy for the contacts set
                String modifiedJson = jConfigField.toString();
                final JSONObject newJSON = new JSONObject(modifiedJson);

                // Department changes the lead item to Title with length 128. Company, web and
                // address change the contact copy: AccountId, then Description as a textarea of
                // length 32000, then the Mailing prefix.
                switch (fieldsCRM[i]) {
                    case OCR_DEPARTMENT:
                        jConfigField.put(PR_CRM_FIELD, "Title");
                        jConfigField.put(PR_CRM_TYPE, "string");
                        jConfigField.put(PR_CRM_LABEL, "Title");
                        jConfigField.put("length", 128);
                        break;
                    case OCR_COMPANY:
                        newJSON.put(PR_CRM_FIELD, "AccountId");
                        newJSON.put(PR_CRM_LABEL, "Account ID");
                        break;
                    case OCR_WEB:
                        newJSON.put(PR_CRM_FIELD, "Description");
                        newJSON.put(PR_CRM_TYPE, "textarea");
                        newJSON.put(PR_CRM_LABEL, "Description");
                        newJSON.put("length", 32000);
                        break;
                    case OCR_STREET:
                    case OCR_CITY:
                    case OCR_REGION:
                    case OCR_ZIP:
                    case OCR_COUNTRY:
                        newJSON.put(PR_CRM_FIELD, "Mailing" + crmField[i]);
                        break;
                    default:
                        break;
                }

                arrConfig2.put(arrConfig2.length(), newJSON);
            }

            JSONObject temp1 = defaultArrayToResultJson(context, arrConfig); // leds
            JSONObject temp2 = defaultArrayToResultJson(context, arrConfig2); // contacts

            JSONArray configArr = new JSONArray();
            configArr.put(temp1);
            configArr.put(configArr.length(), temp2);

            return getDefaultResulJsonFromDefArrays(configArr, 0);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultSalesforce E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the lead and contact sets for "sugarcrm", "suitecrm" and "fibrecrm" in one pass. Each
     * contact item is a copy of its lead item that differs only in the company link. Both sets
     * then get an assigned-user item and a campaign item.
     */
    public static JSONObject getDefaultSuite(Context context, JSONArray jsonDefAuthCRM) {
        final String[] crmField = new String[]{
                //0         1           2
                "first_name", "first_name", "last_name",
                //3         4           5
                "phone_work", "phone_mobile", "phone_fax",
                //6         7           8
                "department", "title", "account_name",
                //9         10        11      12
                "website", "email1", "primary_address_street", "primary_address_city",
                //13        14      15
                "primary_address_state", "primary_address_postalcode", "primary_address_country",

                // 16                   17                   18                   19                  20
                "description", "description", "description", "description", "description"
        };

        // Most items stay fixed; MiddleName, Department, company and the four social items become
        // editable.
        final boolean notOverwriteCustomValue[] = new boolean[]{
                true, // fname
                false, // mname
                true, // lname
                true, // main_ph
                true, // sec_ph
                true, // fax
                false, //dep
                true, // title
                false, // account (company)
                true, // web
                true, // email
                true, // street
                true, // city
                true, // state
                true, // zi[
                true, // cpountry
                false, // skype
                false, // twi
                false, // fb
                false, // link
                true // note
        };

        final String[] crmType = new String[]{
                "varchar", // fname
                "varchar", // f m name
                "varchar", // lname
                "phone", // main _ph
                "phone", // sec_ph
                "phone", // fax
                "varchar", // dep
                "varchar", // title
                "varchar", // comp
                "url", // site
                "varchar", // mail
                "varchar", // address
                "varchar", // city
                "varchar", // region
                "varchar", // post
                "varchar", // country
                "text", // skype
                "text", // twitter
                "text", // facef
                "text", //
                "text"
        };

        final String crmLabel[] = new String[]{
                // fname
                "First Name",
                // mname
                "Middle Name",
                // lname
                "Last Name",
                // main_ph
                "Office Phone",
                // sec_ph
                "Mobile",
                // fax
                "Fax",
                // dep
                "Department",
                // title
                "Title",
                // comp
                "Account Name",
                // site
                "Website",
                // mail
                "Email Address",
                // address
                "Address Street",
                // city
                "Address City",
                // region
                "Address State",
                // post
                "Address Postalcode",
                // country
                "Address Country",
                // skype
                "Skype",
                // twitter
                "Twitter",
                // facef
                "Facebook",
                //
                "LinkedIn",
                // desc
                "Description"
        };

        boolean bUseField = jsonDefAuthCRM != null;

        JSONArray arrConfig = createDefaultJSONConfig(context);
        JSONArray arrConfig2 = new JSONArray();

        JSONObject jConfigField = null;
        JSONObject jCrmField = null;

        try {
            Resources cr = context.getResources();
            for (int i = 0; i < fieldsCRM.length; i++) {
                jConfigField = arrConfig.getJSONObject(i);
                if (!notOverwriteCustomValue[i]) {
                    jConfigField.put(PR_FIX, false);
                }
                jConfigField.put(PR_CRM_FIELD, crmField[i]);

                if (bUseField) {
                    jCrmField = null;
                    for (int j = 0; j < jsonDefAuthCRM.length(); j++) {
                        JSONObject jsonObjCRM = jsonDefAuthCRM.getJSONObject(j);
                        if (crmField[i].equalsIgnoreCase(jsonObjCRM.optString(PR_CRM_FIELD))) {
                            jCrmField = jsonObjCRM;
                            break;
                        }
                    }
                    if (jCrmField == null) {
                        Log.e(TAG, "getDefaultSuite dont find field: " + fieldsCRM[i]);
                        continue;
                    }
                } else {
                    jCrmField = new JSONObject();
                    jCrmField.put(PR_CRM_FIELD, crmField[i]);
                    jCrmField.put(PR_CRM_LABEL, crmLabel[i]);
                    jCrmField.put(PR_CRM_TYPE, crmType[i]);
                }

                suiteConvertJsonToUniversal(jCrmField, jConfigField);

                // copy for the second set; there the company is linked by account_id
                String modifiedJson = jConfigField.toString();
                final JSONObject newJSON = new JSONObject(modifiedJson);
                // Contacts link the company through account_id as a relate select, not through
                // account_name.
                if (fieldsCRM[i].equalsIgnoreCase(OCR_COMPANY)) {
                    newJSON.put(PR_CRM_FIELD, "account_id");
                    newJSON.put(PR_CRM_LABEL, "Account ID");
                    newJSON.put(PR_CRM_TYPE, "relate");
                    newJSON.put(PR_FIELD_TYPE, "select");
                }

                arrConfig2.put(arrConfig2.length(), newJSON);
            }

            // add assigned_user and Campaign
            JSONObject jConfigObjIns = new JSONObject();
            // This item is hidden (visible false) and disabled, and the same content is copied
            // into the contact set.
            jConfigObjIns.put(PR_CRM_FIELD, "assigned_user_id");
            jConfigObjIns.put(PR_FIX, true);
            jConfigObjIns.put(PR_IGNORE, false);
            jConfigObjIns.put(PR_VISIBLE, false);

            jConfigObjIns.put(PR_CRM_TYPE, "relate");
            jConfigObjIns.put(PR_ENABLE, false);
            jConfigObjIns.put(PR_OCR_LABEL, "Assigned User");
            jConfigObjIns.put(PR_CRM_LABEL, "Assigned User");
            jConfigObjIns.put(PR_TYPE, "varchar");
            jConfigObjIns.put(PR_FIELD_TYPE, "select");

            arrConfig.put(arrConfig.length(), jConfigObjIns);
            // Each set gets its own copy through toString, so later edits to one set do not reach
            // the other.
            String modifiedJson = jConfigObjIns.toString();
            final JSONObject newJSON = new JSONObject(modifiedJson);

            arrConfig2.put(arrConfig2.length(), newJSON);

            jConfigObjIns = new JSONObject();
            jConfigObjIns.put(PR_CRM_FIELD, "campaign_id");
            jConfigObjIns.put(PR_FIX, true);
            jConfigObjIns.put(PR_IGNORE, false);
            jConfigObjIns.put(PR_VISIBLE, true);

            jConfigObjIns.put(PR_CRM_TYPE, CAMPAIGN_TYPE);
            jConfigObjIns.put(PR_ENABLE, false);
            jConfigObjIns.put(PR_OCR_LABEL, CAMPAIGN);
            jConfigObjIns.put(PR_CRM_LABEL, CAMPAIGN);
            jConfigObjIns.put(PR_TYPE, "varchar");
            jConfigObjIns.put(PR_FIELD_TYPE, "select");

            arrConfig.put(arrConfig.length(), jConfigObjIns);
            modifiedJson = jConfigObjIns.toString();
            final JSONObject newJSON2 = new JSONObject(modifiedJson);

            arrConfig2.put(arrConfig2.length(), newJSON2);

            JSONObject temp1 = defaultArrayToResultJson(context, arrConfig);
            JSONObject temp2 = defaultArrayToResultJson(context, arrConfig2);

            JSONArray configArr = new JSONArray();
            configArr.put(temp1);
            configArr.put(configArr.length(), temp2);

            return getDefaultResulJsonFromDefArrays(configArr, 0);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultSuite E: " + e.getMessage());
            return null;
        }
    }

    /**
     * picklist and boolean become enumeration/radio, multipicklist becomes enumeration/checkbox,
     * textarea becomes string/textarea, and everything else string/text. The kind is written into
     * src, then crm_type, crm_label, type, fieldType and length are copied to dst as strings when
     * non-empty, so a length of 255 arrives as "255". dst receives the same options array object
     * as src.
     */
    private static void salesforceConvertJsonToUniversal(JSONObject src, JSONObject dst) {
        try {
            final String name = dst.optString(PR_CRM_FIELD);
            final String type = src.optString(PR_CRM_TYPE);

            String mappedType = "string";
            String fieldType = "text";

            if ("picklist".equalsIgnoreCase(type) || "boolean".equalsIgnoreCase(type)) {
                mappedType = "enumeration";
                fieldType = "radio";
            } else if ("multipicklist".equalsIgnoreCase(type)) {
                mappedType = "enumeration";
                fieldType = "checkbox";
            } else if ("textarea".equalsIgnoreCase(type)) {
                fieldType = "textarea";
            }
            src.put(PR_TYPE, mappedType);
            src.put(PR_FIELD_TYPE, fieldType);

            String prop[] = new String[]{PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE, "length"};

            for (int i = 0; i < prop.length; i++) {
                String val = src.optString(prop[i]);
                if (TextUtils.isEmpty(val)) {
                    Log.e(TAG, "sfConvertJsonToUniversal dont SET " + prop[i]);
                } else {
                    dst.put(prop[i], val);
                }
            }

            JSONArray jOpts = src.optJSONArray("options");
            if (jOpts != null) {
                dst.put("options", jOpts);
            }
            dst.put("mandatory", src.optBoolean("mandatory", false));
        } catch (Exception e) {
            Log.e(TAG, "sfConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /**
     * Works like salesforceConvertJsonToUniversal with the attribute kinds of
     * dynamicsGetModuleArray: Picklist and Boolean give enumeration/radio, Memo gives
     * string/textarea, and everything else gives string/text, with no checkbox kind.
     */
    private static void dynamicsConvertJsonToUniversal(JSONObject src, JSONObject dst) {
        try {
            final String name = dst.optString(PR_CRM_FIELD);
            final String type = src.optString(PR_CRM_TYPE);

            String mappedType = "string";
            String fieldType = "text";

            if ("Picklist".equalsIgnoreCase(type) || "Boolean".equalsIgnoreCase(type)) {
                mappedType = "enumeration";
                fieldType = "radio";
            } else if ("Memo".equalsIgnoreCase(type)) {
                fieldType = "textarea";
            }

            src.put(PR_TYPE, mappedType);
            src.put(PR_FIELD_TYPE, fieldType);

            String prop[] = new String[]{PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE, "length"};

            for (int i = 0; i < prop.length; i++) {
                String val = src.optString(prop[i]);
                if (TextUtils.isEmpty(val)) {
                    Log.e(TAG, "dynConvertJsonToUniversal dont SET " + prop[i]);
                } else {
                    dst.put(prop[i], val);
                }
            }

            JSONArray jOpts = src.optJSONArray("options");
            if (jOpts != null) {
                dst.put("options", jOpts);
            }
            dst.put("mandatory", src.optBoolean("mandatory", false));
        } catch (Exception e) {
            Log.e(TAG, "dynConvertJsonToUniversal E: " + e.getMessage());
        }
    }


    /**
     * enum and bool give enumeration/radio, multienum gives enumeration/checkbox, text gives
     * string/textarea, and everything else gives string/text. Unlike the other converters, length
     * is not copied.
     */
    private static void suiteConvertJsonToUniversal(JSONObject src, JSONObject dst) {
        try {
            final String name = dst.optString(PR_CRM_FIELD);
            final String type = src.optString(PR_CRM_TYPE);

            String mappedType = "string";
            String fieldType = "text";

            if ("enum".equalsIgnoreCase(type) || "bool".equalsIgnoreCase(type)) {
                mappedType = "enumeration";
                fieldType = "radio";
            } else if ("multienum".equalsIgnoreCase(type)) {
                mappedType = "enumeration";
                fieldType = "checkbox";
            } else if ("text".equalsIgnoreCase(type)) {
                fieldType = "textarea";
            }
            src.put(PR_TYPE, mappedType);
            src.put(PR_FIELD_TYPE, fieldType);

            String prop[] = new String[]{PR_CRM_TYPE, PR_CRM_LABEL, PR_TYPE, PR_FIELD_TYPE};

            for (int i = 0; i < prop.length; i++) {
                String val = src.optString(prop[i]);
                if (TextUtils.isEmpty(val)) {
                    Log.e(TAG, "suiteConvertJsonToUniversal dont SET " + prop[i]);
                } else {
                    dst.put(prop[i], val);
                }
            }

            // Options are swapped in place in src's own array, which dst then shares. Name and
            // value trade places once and get changed=true, so a second call leaves them as they
            // are: {name:"hot", value:"Hot Lead"} becomes {name:"Hot Lead", value:"hot",
            // changed:true}. Options whose name equals their value are left alone.
            JSONArray jOpts = src.optJSONArray("options");
            if (jOpts != null) {
                for (int k = 0; k < jOpts.length(); ++k) {
                    JSONObject jObj = jOpts.getJSONObject(k);
                    String name1 = jObj.getString("name");
                    String value1 = jObj.getString("value");
                    if (!name1.equals(value1) && !jObj.optBoolean("changed", false)) {
                        jObj.put("name", value1);
                        jObj.put("value", name1);
                        jObj.put("changed", true);
                    }
                }

                dst.put("options", jOpts);
            }
            dst.put("mandatory", src.optBoolean("mandatory", false));
        } catch (Exception e) {
            Log.e(TAG, "suiteConvertJsonToUniversal E: " + e.getMessage());
        }

    }

    /**
     * Returns copies of this module's fields (tag equal to onlyArrParam, or untagged) whose
     * crm_type is crmType, varchar or text. Each copy gets type string, with fieldType textarea
     * for text and text otherwise. crmType "phone", for example, keeps the phone, varchar and text
     * fields.
     */
    public static JSONArray getListAccessFieldsForOcrSuite(String fieldName, String crmType, JSONArray jCustArrFields, int onlyArrParam) {
        try {
            if (TextUtils.isEmpty(fieldName)) {
                Log.e(TAG, "getListAccessFieldsForOcrSuite; fieldName - empty");
                return null;
            }
            if (jCustArrFields == null) {
                Log.e(TAG, "getListAccessFieldsForOcrSuite; customFieldsArray - empty");
                return null;
            }

            JSONArray jCopyCustomFields = new JSONArray(jCustArrFields.toString());
            JSONArray arrResult = new JSONArray();
            for (int j = 0; j < jCopyCustomFields.length(); j++) {
                JSONObject jField = jCopyCustomFields.getJSONObject(j);

                int spec = jField.optInt(PR_FIELD_SPECYFIC_FOR_JSON, onlyArrParam);
                if (spec != onlyArrParam)
                    continue;

                String cType = jField.optString(PR_CRM_TYPE, "");
                if (cType.equalsIgnoreCase(crmType) || cType.equalsIgnoreCase(VARCHAR) || cType.equalsIgnoreCase(TEXT)) {
                    String fieldType = TEXT;
                    final JSONObject newJSON = new JSONObject(jField.toString());
                    if (cType.equalsIgnoreCase(TEXT)) {
                        fieldType = TEXTAREA;
                    }
                    newJSON.put(PR_TYPE, STRING);
                    newJSON.put(PR_FIELD_TYPE, fieldType);
                    arrResult.put(arrResult.length(), newJSON);
                }
            }
            return arrResult;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrSuite; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Uses the same filter as getListAccessFieldsForOcrSuite, with String and Memo as the text
     * kinds, and Memo becomes textarea. A null list ends in null through the catch.
     */
    public static JSONArray getListAccessFieldsForOcrDynamics(String fieldName, String crmType, JSONArray jCustArrFields, int onlyArrParam) {
        try {

            JSONArray jCopyCustomFields = new JSONArray(jCustArrFields.toString());
            JSONArray arrResult = new JSONArray();
            for (int j = 0; j < jCopyCustomFields.length(); j++) {
                JSONObject jField = jCopyCustomFields.getJSONObject(j);

                int spec = jField.optInt(PR_FIELD_SPECYFIC_FOR_JSON, onlyArrParam);
                if (spec != onlyArrParam)
                    continue;

                String cType = jField.optString(PR_CRM_TYPE, "");
                if (cType.equalsIgnoreCase(crmType) || cType.equalsIgnoreCase(STRING) || cType.equalsIgnoreCase("Memo")) {
                    String fieldType = TEXT;
                    final JSONObject newJSON = new JSONObject(jField.toString());
                    if (cType.equalsIgnoreCase("Memo")) {
                        fieldType = TEXTAREA;
                    }
                    newJSON.put(PR_TYPE, STRING);
                    newJSON.put(PR_FIELD_TYPE, fieldType);
                    arrResult.put(arrResult.length(), newJSON);
                }
            }
            return arrResult;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrDynamics; E: " + e.getMessage());
            return null;
        }
    }


    /**
     * Uses the same filter, with string and textarea as the text kinds; only textarea keeps
     * fieldType textarea, and every other match gets text.
     */
    public static JSONArray getListAccessFieldsForOcrSalesforce(String fieldName, String crmType, JSONArray jCustArrFields, int onlyArrParam) {
        try {
            JSONArray jCopyCustomFields = new JSONArray(jCustArrFields.toString());
            JSONArray arrResult = new JSONArray();
            for (int j = 0; j < jCopyCustomFields.length(); j++) {
                JSONObject jField = jCopyCustomFields.getJSONObject(j);

                int spec = jField.optInt(PR_FIELD_SPECYFIC_FOR_JSON, onlyArrParam);
                if (spec != onlyArrParam)
                    continue;

                String cType = jField.optString(PR_CRM_TYPE, "");
                if (cType.equalsIgnoreCase(crmType) || cType.equalsIgnoreCase(STRING) || cType.equalsIgnoreCase(TEXTAREA)) {
                    String fieldType = TEXTAREA;
                    final JSONObject newJSON = new JSONObject(jField.toString());
                    if (!cType.equalsIgnoreCase(TEXTAREA)) {
                        fieldType = TEXT;
                    }
                    newJSON.put(PR_TYPE, STRING);
                    newJSON.put(PR_FIELD_TYPE, fieldType);
                    arrResult.put(arrResult.length(), newJSON);
                }
            }
            return arrResult;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrSalesforce; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns converted copies of this module's fields whose crm_field is not already used. The
     * conversion writes type and fieldType into the caller's objects and swaps their options in
     * place, and the copy receives that swapped array.
     */
    public static JSONArray getListAccessFieldsSuite(JSONObject jsonDefaultConfig, JSONArray jsonCurrentCRM, int onlyArrParam) {
        try {
            String totalFieldsUsedStr = getUsedCrmFieldToStr(jsonDefaultConfig);
            if (TextUtils.isEmpty(totalFieldsUsedStr)) {
                Log.e(TAG, "getListAccessFieldsSuite; empty usedfield str");
                return null;
            }
            JSONArray rslJSONArr = new JSONArray();
            for (int i = 0; i < jsonCurrentCRM.length(); i++) {
                JSONObject jsonObjCRM = jsonCurrentCRM.getJSONObject(i);

                if (jsonObjCRM.optInt(PR_FIELD_SPECYFIC_FOR_JSON, onlyArrParam) != onlyArrParam)
                    continue;
                String crmField = jsonObjCRM.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crmField))
                    continue;

                String itemToSearch = "*" + crmField + "*";
                if (totalFieldsUsedStr.contains(itemToSearch))
                    continue;

                final JSONObject newJSON = new JSONObject(jsonObjCRM.toString());
                suiteConvertJsonToUniversal(jsonObjCRM, newJSON);
                rslJSONArr.put(rslJSONArr.length(), newJSON);
            }
            return rslJSONArr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsSuite; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Works like getListAccessFieldsSuite but converts with dynamicsConvertJsonToUniversal. type
     * and fieldType are also written into the caller's objects.
     */
    public static JSONArray getListAccessFieldsDynamics(JSONObject jsonDefaultConfig, JSONArray jsonCurrentCRM, int onlyArrParam) {
        try {
            String totalFieldsUsedStr = getUsedCrmFieldToStr(jsonDefaultConfig);
            if (TextUtils.isEmpty(totalFieldsUsedStr)) {
                Log.e(TAG, "getListAccessFieldsDynamics; empty usedfield str");
                return null;
            }
            JSONArray rslJSONArr = new JSONArray();
            for (int i = 0; i < jsonCurrentCRM.length(); i++) {
                JSONObject jsonObjCRM = jsonCurrentCRM.getJSONObject(i);

                if (jsonObjCRM.optInt(PR_FIELD_SPECYFIC_FOR_JSON, onlyArrParam) != onlyArrParam)
                    continue;
                String crmField = jsonObjCRM.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crmField))
                    continue;

                String itemToSearch = "*" + crmField + "*";
                if (totalFieldsUsedStr.contains(itemToSearch))
                    continue;

                final JSONObject newJSON = new JSONObject(jsonObjCRM.toString());
                dynamicsConvertJsonToUniversal(jsonObjCRM, newJSON);

                rslJSONArr.put(rslJSONArr.length(), newJSON);
            }
            return rslJSONArr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsDynamics; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Works like getListAccessFieldsSuite but converts with salesforceConvertJsonToUniversal. The
     * caller's objects gain type and fieldType, and each copy shares its source's options array.
     */
    public static JSONArray getListAccessFieldsSalesforce(JSONObject jsonDefaultConfig, JSONArray jsonCurrentCRM, int onlyArrParam) {
        try {
            String totalFieldsUsedStr = getUsedCrmFieldToStr(jsonDefaultConfig);
            if (TextUtils.isEmpty(totalFieldsUsedStr)) {
                Log.e(TAG, "getListAccessFieldsSalesforce; empty usedfield str");
                return null;
            }
            JSONArray rslJSONArr = new JSONArray();
            for (int i = 0; i < jsonCurrentCRM.length(); i++) {
                JSONObject jsonObjCRM = jsonCurrentCRM.getJSONObject(i);

                if (jsonObjCRM.optInt(PR_FIELD_SPECYFIC_FOR_JSON, onlyArrParam) != onlyArrParam)
                    continue;
                String crmField = jsonObjCRM.optString(PR_CRM_FIELD);
                if (TextUtils.isEmpty(crmField))
                    continue;

                // skip - one of
                String itemToSearch = "*" + crmField + "*";
                if (totalFieldsUsedStr.contains(itemToSearch))
                    continue;

                final JSONObject newJSON = new JSONObject(jsonObjCRM.toString());
                salesforceConvertJsonToUniversal(jsonObjCRM, newJSON);

                rslJSONArr.put(rslJSONArr.length(), newJSON);
            }
            return rslJSONArr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsSalesforce; E: " + e.getMessage());
            return null;
        }
    }
}
