/*
 * Stand-in for the CRMs the app reads its field lists from (servers that can't be had here):
 * HubSpot, Pipedrive, Salesforce, Microsoft Dynamics and SuiteCRM (also Sugar and Fibre). From
 * one small lead/contact field set of its own it answers, in each CRM's format, the calls
 * CustomFields makes: HubSpot contact properties and token refresh, Pipedrive person fields,
 * Salesforce token and describe, Dynamics entity definitions, attributes and option sets, SuiteCRM
 * login and module fields. It accepts one account: the user name, password and API key it is
 * started with, and the tokens and sessions it issues. The app's setting bcr.crm.endpoint points
 * every CRM request at it.
 *
 * Start: mvn -q compile && mvn -q exec:java -Dexec.mainClass=stubs.CrmStub -Dexec.args="5070 user password apikey"
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CrmStub {
    /**
     * The field set: logical name, modules (L lead, C contact), kind, label, then its name in
     * HubSpot, Pipedrive, Salesforce, Dynamics and SuiteCRM ("" where that CRM has none).
     */
    private static final String[][] FIELDS = {
            {"name", "LC", "text", "Name", "", "name", "", "", ""},
            {"first", "LC", "text", "First Name", "firstname", "first_name", "FirstName", "FirstName", "first_name"},
            {"last", "LC", "text", "Last Name", "lastname", "last_name", "LastName", "LastName", "last_name"},
            {"phone", "LC", "phone", "Phone", "phone", "phone", "Phone", "Telephone1", "phone_work"},
            {"mobile", "LC", "phone", "Mobile", "mobilephone", "", "MobilePhone", "MobilePhone", "phone_mobile"},
            {"title", "LC", "text", "Job Title", "jobtitle", "", "Title", "JobTitle", "title"},
            {"company", "L", "text", "Company", "company", "", "Company", "CompanyName", "account_name"},
            {"department", "C", "text", "Department", "", "", "Department", "Department", "department"},
            {"email", "LC", "email", "Email", "email", "email", "Email", "EMailAddress1", "email1"},
            {"street", "LC", "textarea", "Street", "address", "", "Street", "Address1_Line1", "primary_address_street"},
            {"city", "LC", "text", "City", "city", "", "City", "Address1_City", "primary_address_city"},
            {"note", "LC", "textarea", "Description", "message", "", "Description", "Description", "description"},
            {"source", "L", "picklist", "Lead Source", "hs_lead_status", "lead_source", "LeadSource", "LeadSourceCode", "lead_source"},
            {"donotcall", "LC", "boolean", "Do Not Call", "hs_do_not_call", "", "DoNotCall", "DoNotPhone", "do_not_call"},
            {"created", "LC", "datetime", "Created", "createdate", "add_time", "CreatedDate", "CreatedOn", "date_entered"},
            {"id", "LC", "id", "Record ID", "hs_object_id", "id", "Id", "LeadId", "id"},
    };
    private static final String[] OPTIONS = {"Web", "Phone", "Trade show"};
    private static final int HUBSPOT = 4, PIPEDRIVE = 5, SALESFORCE = 6, DYNAMICS = 7, SUITE = 8;

    private final HttpServer server;
    private final String user, password, apiKey;
    private final Set<String> issued = ConcurrentHashMap.newKeySet();

    public CrmStub(int port, String user, String password, String apiKey) throws IOException {
        this.user = user;
        this.password = password;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public CrmStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private boolean bearerOk(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        return token.equals(apiKey) || issued.contains(token);
    }

    private String issue() {
        String token = UUID.randomUUID().toString();
        issued.add(token);
        return token;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.equals("/oauth/v1/token")) {
                // Only the refresh token is checked here; grant_type, client_id and client_secret
                // are ignored, while HubSpot rejects a refresh without them. The token issued here
                // never expires, though the reply says 1800 seconds.
                if (!apiKey.equals(form(body).get("refresh_token")))
                    send(ex, 400, "{\"status\":\"BAD_REFRESH_TOKEN\",\"message\":\"missing or unknown refresh token\"}");
                else
                    send(ex, 200, "{\"access_token\":\"" + issue() + "\",\"expires_in\":1800}");
            } else if (path.equals("/properties/v1/contacts/properties")) {
                if (!bearerOk(ex))
                    send(ex, 401, "{\"status\":\"error\",\"message\":\"Authentication credentials not found.\"}");
                else
                    send(ex, 200, hubspot().toString());
            } else if (path.equals("/v1/personFields")) {
                if (!query.contains("api_token=" + apiKey))
                    send(ex, 401, "{\"success\":false,\"error\":\"You need to be authorized to make this request.\",\"errorCode\":401}");
                else
                    send(ex, 200, pipedrive().toString());
            } else if (path.equals("/services/oauth2/token")) {
                Map<String, String> f = form(body);
                // Only username and password (the password followed by the API key, which stands
                // as the security token) are checked; grant_type, client_id and client_secret are
                // ignored, while Salesforce rejects a password grant without a valid client id and
                // secret.
                if (!user.equals(f.get("username")) || !(password + apiKey).equals(f.get("password")))
                    send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
                else
                    send(ex, 200, "{\"access_token\":\"" + issue() + "\",\"instance_url\":\"" + getEndpoint() + "\",\"token_type\":\"Bearer\"}");
            } else if (path.matches(".*/services/data/v[\\d.]+/sobjects/(lead|contact)/describe")) {
                if (!bearerOk(ex))
                    send(ex, 401, "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]");
                else
                    send(ex, 200, salesforce(path.contains("/lead/") ? "L" : "C").toString());
            } else if (path.contains("/api/data/v8.1/EntityDefinitions")) {
                if (!bearerOk(ex))
                    send(ex, 401, "{\"error\":{\"code\":\"0x80072560\",\"message\":\"The user is not a member of the organization.\"}}");
                else
                    send(ex, 200, dynamics(path, query).toString());
            } else if (path.endsWith("/service/v4_1/rest.php")) {
                send(ex, 200, suite(form(body)).toString());
            } else {
                send(ex, 404, "{\"error\":\"not found: " + path + "\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement)
                o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Boolean)
                o.addProperty((String) kv[i], (Boolean) v);
            else if (v instanceof Number)
                o.addProperty((String) kv[i], (Number) v);
            else
                o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    private static JsonArray options(String nameKey, String valueKey, boolean numbered) {
        JsonArray arr = new JsonArray();
        for (int i = 0; i < OPTIONS.length; i++)
            arr.add(obj(nameKey, OPTIONS[i], valueKey, numbered ? (Object) (i + 1) : OPTIONS[i]));
        return arr;
    }

    private JsonArray hubspot() {
        JsonArray arr = new JsonArray();
        for (String[] f : FIELDS) {
            if (f[HUBSPOT].isEmpty())
                continue;
            String[] t = kindOf(f[2], new String[][]{{"text", "string", "text"}, {"phone", "string", "phonenumber"}, {"email", "string", "text"},
                    {"textarea", "string", "textarea"}, {"picklist", "enumeration", "select"}, {"boolean", "bool", "booleancheckbox"},
                    {"datetime", "datetime", "date"}, {"id", "number", "number"}});
            JsonObject o = obj("name", f[HUBSPOT], "label", f[3], "type", t[1], "fieldType", t[2], "readOnlyValue", f[2].equals("id"),
                    "options", f[2].equals("picklist") ? options("label", "value", false) : new JsonArray());
            arr.add(o);
        }
        return arr;
    }

    private JsonObject pipedrive() {
        JsonArray arr = new JsonArray();
        int id = 9000;
        for (String[] f : FIELDS) {
            if (f[PIPEDRIVE].isEmpty())
                continue;
            String[] t = kindOf(f[2], new String[][]{{"text", "varchar"}, {"phone", "phone"}, {"email", "varchar"}, {"textarea", "text"},
                    {"picklist", "enum"}, {"boolean", "enum"}, {"datetime", "date"}, {"id", "int"}});
            JsonObject o = obj("id", id++, "key", f[PIPEDRIVE], "name", f[3], "field_type", t[1], "bulk_edit_allowed", !f[2].equals("id"));
            if (f[2].equals("picklist"))
                o.add("options", options("label", "id", true));
            arr.add(o);
        }
        return obj("success", true, "data", arr);
    }

    private JsonObject salesforce(String module) {
        JsonArray arr = new JsonArray();
        for (String[] f : FIELDS) {
            if (f[SALESFORCE].isEmpty() || !f[1].contains(module))
                continue;
            String[] t = kindOf(f[2], new String[][]{{"text", "string"}, {"phone", "phone"}, {"email", "email"}, {"textarea", "textarea"},
                    {"picklist", "picklist"}, {"boolean", "boolean"}, {"datetime", "datetime"}, {"id", "id"}});
            arr.add(obj("name", f[SALESFORCE], "label", f[3], "type", t[1], "length", f[2].equals("textarea") ? 32000 : 80,
                    "createable", !f[2].equals("id") && !f[2].equals("datetime"), "custom", false,
                    "picklistValues", f[2].equals("picklist") ? options("label", "value", false) : new JsonArray()));
        }
        return obj("name", module.equals("L") ? "Lead" : "Contact", "fields", arr);
    }

    private JsonObject dynamics(String path, String query) {
        boolean lead = query.contains("'Lead'") || path.contains("guid-lead");
        String module = lead ? "L" : "C";
        // A $filter query gets one fixed entity: Lead if the query names 'Lead', otherwise
        // Contact, whatever else it filters on. Dynamics evaluates the whole filter.
        if (query.contains("$filter"))
            return obj("value", wrap(obj("MetadataId", lead ? "guid-lead" : "guid-contact", "SchemaName", lead ? "Lead" : "Contact")));
        JsonArray attrs = new JsonArray();
        JsonArray picklists = new JsonArray();
        for (String[] f : FIELDS) {
            if (f[DYNAMICS].isEmpty() || !f[1].contains(module))
                continue;
            String[] t = kindOf(f[2], new String[][]{{"text", "String"}, {"phone", "String"}, {"email", "String"}, {"textarea", "Memo"},
                    {"picklist", "Picklist"}, {"boolean", "Boolean"}, {"datetime", "DateTime"}, {"id", "Uniqueidentifier"}});
            attrs.add(obj("SchemaName", f[DYNAMICS], "LogicalName", f[DYNAMICS].toLowerCase(), "AttributeType", t[1], "AttributeOf", JsonNull.INSTANCE,
                    "IsValidForUpdate", !f[2].equals("id") && !f[2].equals("datetime"), "MaxLength", 100,
                    "DisplayName", obj("UserLocalizedLabel", obj("Label", f[3]))));
            if (f[2].equals("picklist")) {
                JsonArray opts = new JsonArray();
                for (int i = 0; i < OPTIONS.length; i++)
                    opts.add(obj("Value", i + 1, "Label", obj("UserLocalizedLabel", obj("Label", OPTIONS[i]))));
                picklists.add(obj("LogicalName", f[DYNAMICS].toLowerCase(), "OptionSet", JsonNull.INSTANCE, "GlobalOptionSet", obj("Options", opts)));
            }
        }
        if (path.contains("PicklistAttributeMetadata"))
            return obj("value", picklists);
        return obj("LogicalName", lead ? "lead" : "contact", "Attributes", attrs);
    }

    private JsonObject suite(Map<String, String> req) throws Exception {
        JsonObject data = JsonParser.parseString(req.getOrDefault("rest_data", "{}")).getAsJsonObject();
        if ("login".equals(req.get("method"))) {
            JsonObject auth = data.getAsJsonObject("user_auth");
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))));
            if (auth == null || !user.equals(auth.get("user_name").getAsString()) || !md5.equals(auth.get("password").getAsString()))
                return obj("name", "Invalid Login", "number", 10, "description", "Login attempt failed please check the username and password");
            return obj("id", issue(), "module_name", "Users");
        }
        // Every method other than login gets the module's field list, as get_module_fields would,
        // because the method name is not checked past login. SuiteCRM dispatches on the method
        // name.
        if (!data.has("session") || !issued.contains(data.get("session").getAsString()))
            return obj("name", "Invalid Session ID", "number", 11, "description", "The session ID is invalid");
        String moduleName = data.get("module").getAsString();
        String module = moduleName.startsWith("Lead") ? "L" : "C";
        JsonObject fields = new JsonObject();
        for (String[] f : FIELDS) {
            if (f[SUITE].isEmpty() || !f[1].contains(module))
                continue;
            String[] t = kindOf(f[2], new String[][]{{"text", "varchar"}, {"phone", "phone"}, {"email", "email"}, {"textarea", "text"},
                    {"picklist", "enum"}, {"boolean", "bool"}, {"datetime", "datetime"}, {"id", "id"}});
            String type = f[SUITE].equals("account_name") ? "relate" : t[1];
            JsonObject opts = new JsonObject();
            if (f[2].equals("picklist"))
                for (String o : OPTIONS)
                    opts.add(o, obj("name", o, "value", o));
            fields.add(f[SUITE], obj("name", f[SUITE], "type", type, "label", f[3] + ":", "required", 0, "calculated", false, "options", opts));
        }
        return obj("module_name", moduleName, "module_fields", fields);
    }

    private static JsonArray wrap(JsonObject o) {
        JsonArray arr = new JsonArray();
        arr.add(o);
        return arr;
    }

    private static String[] kindOf(String kind, String[][] table) {
        for (String[] row : table)
            if (row[0].equals(kind))
                return row;
        throw new IllegalArgumentException(kind);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        CrmStub stub = new CrmStub(args.length > 0 ? Integer.parseInt(args[0]) : 5070,
                args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "password", args.length > 3 ? args[3] : "apikey").start();
        System.out.println("CRM stand-in at " + stub.getEndpoint());
    }
}
