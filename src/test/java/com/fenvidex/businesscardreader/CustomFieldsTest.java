/*
 * Robolectric tests of the CRM field fetchers in CustomFields, run against a local CRM stub whose
 * endpoint is passed through the bcr.crm.endpoint property. Each test saves account info with
 * Crm.saveCrmAccountInfo before fetching, then checks which raw fields were skipped or reshaped.
 * Through fetchAndDefault, each test also checks that the default configuration and the access
 * lists built from those fields map the card's FirstName to this CRM's first-name field. The last
 * test checks that refused credentials, and a stopped stub, make each fetcher return null.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CrmStub;

@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest {
    private CrmStub crm;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The stub is built with a user, a password and a key; the tests' matching values pass,
        // and others such as WRONG or bad are refused.
        crm = new CrmStub(0, "ann", "secret", "KEY42").start();
        System.setProperty("bcr.crm.endpoint", crm.getEndpoint());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        crm.stop();
        System.clearProperty("bcr.crm.endpoint");
    }

    /**
     * The CRM field name of each entry, in array order.
     */
    private static java.util.List<String> names(JSONArray arr) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
            names.add(arr.getJSONObject(i).getString(CustomFields.PR_CRM_FIELD));
        return names;
    }

    /**
     * Returns the first entry with that CRM field name, or null, which then fails the caller's
     * next call.
     */
    private static JSONObject field(JSONArray arr, String crmField) throws Exception {
        for (int i = 0; i < arr.length(); i++)
            if (crmField.equals(arr.getJSONObject(i).getString(CustomFields.PR_CRM_FIELD)))
                return arr.getJSONObject(i);
        return null;
    }

    /** The default configuration's field for a card field, and the groups' order. */
    private static JSONObject configured(JSONObject config, String cardField, java.util.List<String> groupOrder) throws Exception {
        // The data array holds the configurations, and default is the index of the one in use.
        // Each group's order value, not the key iteration order, picks its slot in the list.
        JSONObject groups = config.getJSONArray("data").getJSONObject(config.getInt("default"));
        JSONObject found = null;
        String[] byOrder = new String[groups.length()];
        for (java.util.Iterator<String> it = groups.keys(); it.hasNext(); ) {
            JSONObject group = groups.getJSONObject(it.next());
            // The order values must run from 0 to n-1, each used once; a larger value throws, and
            // a gap leaves a null in the list.
            byOrder[group.getInt("order")] = group.getString("group_name");
            JSONArray data = group.getJSONArray("data");
            // If several entries carry the card field, the last one found wins.
            for (int i = 0; i < data.length(); i++)
                if (cardField.equals(data.getJSONObject(i).optString(CustomFields.PR_FIELD)))
                    found = data.getJSONObject(i);
        }
        groupOrder.addAll(java.util.Arrays.asList(byOrder));
        return found;
    }

    /** Fetched fields -> default configuration -> fields open to it and to one scanned field. */
    private JSONObject fetchAndDefault(String crm, JSONArray fields, String firstName) throws Exception {
        assertNotNull(fields);
        JSONObject config = CustomFields.getDefaultCRMJsonConfig(context, crm, fields);
        java.util.List<String> order = new java.util.ArrayList<>();
        // For every CRM, the card's FirstName must land on the CRM's own first-name field, and the
        // groups must come in this order.
        assertEquals(firstName, configured(config, "FirstName", order).getString(CustomFields.PR_CRM_FIELD));
        assertEquals(java.util.Arrays.asList("name", "phones", "company", "email", "address", "web...", "other"), order);
        // Index 0 is passed for both lists here; the salesforce test passes 1 to get contact
        // fields.
        assertTrue(names(CustomFields.getListAccessFields(crm, config, fields, 0)).contains(firstName));
        assertTrue(names(CustomFields.getListAccessFieldsForOcr(crm, "FirstName", "string", fields, 0)).contains(firstName));
        return config;
    }

    @Test
    public void hubspot() throws Exception {
        // The stored token is expired, so the fetch has to replace it before it can list the
        // properties.
        Crm.saveCrmAccountInfo(context, "", "", "", "KEY42", "expired", false);
        JSONArray fields = CustomFields.getFieldsHubspot(context);
        assertTrue("the token was refreshed", !"expired".equals(Crm.getCrmSecurityKey(context)));
        fetchAndDefault("hubspotcrm", fields, "firstname");
        java.util.List<String> names = names(fields);
        assertTrue("read-only and datetime properties are skipped", !names.contains("hs_object_id") && !names.contains("createdate"));
        JSONObject status = field(fields, "hs_lead_status");
        assertEquals("a select is a radio choice", "radio", status.getString("fieldType"));
        assertEquals("Trade show", status.getJSONArray("options").getJSONObject(2).getString("name"));
    }

    @Test
    public void pipedrive() throws Exception {
        Crm.saveCrmAccountInfo(context, "", "", "", "KEY42", "", false);
        JSONArray fields = CustomFields.getFieldsPipedrive(context);
        fetchAndDefault("pipedrivecrm", fields, "name");
        assertTrue(!names(fields).contains("id") && !names(fields).contains("add_time"));
        // Id and creation-time fields are dropped. Options arrive as id/label pairs and are
        // reshaped so that the label becomes the name and the id the value.
        JSONObject source = field(fields, "lead_source").getJSONArray("options").getJSONObject(0);
        assertEquals("Web", source.getString("name"));
        assertEquals("options are reshaped from id/label", "1", source.getString("value"));
    }

    @Test
    public void salesforce() throws Exception {
        Crm.saveCrmAccountInfo(context, "https://eu1.salesforce.example", "ann", "secret", "", "KEY42", false);
        JSONArray fields = CustomFields.getFieldsSalesforce(context);
        fetchAndDefault("salesforcecrm", fields, "FirstName");
        assertTrue("id, datetime and standard boolean fields are skipped",
                !names(fields).contains("Id") && !names(fields).contains("CreatedDate") && !names(fields).contains("DoNotCall"));
        // PR_FIELD_SPECYFIC_FOR_JSON marks the lead's fields with 0 and the contact's with 1;
        // passing 1 to the OCR list offers the contact's Department for JobDepartment.
        assertEquals("the lead's own field", 0, field(fields, "Company").getInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON));
        assertEquals("the contact's own field", 1, field(fields, "Department").getInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON));
        assertTrue(names(CustomFields.getListAccessFieldsForOcr("salesforcecrm", "JobDepartment", "string", fields, 1)).contains("Department"));
    }

    @Test
    public void dynamics() throws Exception {
        Crm.saveCrmAccountInfo(context, "https://org.crm.dynamics.example/", "", "", "KEY42", "", true);
        JSONArray fields = CustomFields.getFieldsDynamics(context);
        fetchAndDefault("msdynamicscrm", fields, "FirstName");
        assertTrue(!names(fields).contains("CreatedOn") && !names(fields).contains("LeadId"));
        // Option sets carry numeric values, and DoNotPhone gets options whose second entry is
        // named Yes.
        assertEquals("2", field(fields, "LeadSourceCode").getJSONArray("options").getJSONObject(1).getString("value"));
        assertEquals("Yes", field(fields, "DoNotPhone").getJSONArray("options").getJSONObject(1).getString("name"));
    }

    @Test
    public void suite() throws Exception {
        Crm.saveCrmAccountInfo(context, "https://crm.example/suitecrm", "ann", "secret", "", "", false);
        JSONArray fields = CustomFields.getFieldsSuite(context);
        fetchAndDefault("suitecrm", fields, "first_name");
        assertTrue("relate, email, id and datetime fields are skipped", !names(fields).contains("account_name")
                && !names(fields).contains("email1") && !names(fields).contains("id") && !names(fields).contains("date_entered"));
        assertEquals("an options object becomes an array", "Trade show", field(fields, "lead_source").getJSONArray("options").getJSONObject(2).getString("value"));
    }

    @Test
    public void badCredentialsAndTheStandInDown() throws Exception {
        // A refused key makes the fetch return null and leaves the 401 status, the LOGIN task and
        // the server's message in ErrorLog's static fields.
        Crm.saveCrmAccountInfo(context, "", "", "", "WRONG", "", false);
        assertNull(CustomFields.getFieldsPipedrive(context));
        assertEquals(401, ErrorLog.code);
        assertEquals(ErrorLog.TypeTask.LOGIN, ErrorLog.task);
        assertTrue(ErrorLog.text.contains("You need to be authorized"));

        // Wrong passwords and a wrong token are refused the same way.
        Crm.saveCrmAccountInfo(context, "https://eu1.salesforce.example", "ann", "bad", "", "KEY42", false);
        assertNull(CustomFields.getFieldsSalesforce(context));
        Crm.saveCrmAccountInfo(context, "https://crm.example/suitecrm", "ann", "bad", "", "", false);
        assertNull(CustomFields.getFieldsSuite(context));
        Crm.saveCrmAccountInfo(context, "", "", "WRONG", "", "", false);
        assertNull(CustomFields.getFieldsHubspot(context));

        // With the stub stopped, no connection can be made, and the fetchers return null rather
        // than throw, even with good credentials.
        crm.stop();
        Crm.saveCrmAccountInfo(context, "https://org.crm.dynamics.example/", "", "", "KEY42", "", true);
        assertNull(CustomFields.getFieldsDynamics(context));
        Crm.saveCrmAccountInfo(context, "", "", "", "KEY42", "", false);
        assertNull(CustomFields.getFieldsPipedrive(context));
    }
}
