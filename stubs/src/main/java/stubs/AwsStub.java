/*
 * Stand-in for the AWS services the app uses (servers that can't be had here): Cognito Identity
 * (GetId, GetCredentialsForIdentity), Cognito Sync (ListRecords, UpdateRecords) and S3
 * (PutObject). It runs as the HTTP proxy the app's AWS clients are pointed at (setting
 * bcr.aws.proxy), keeps the records per identity and dataset and the objects it is sent, and
 * answers from what it keeps. GetId gives one identity per login (a new one when there is none);
 * credentials are made for identities it issued and refused for others. As Cognito does when a
 * guest signs in, GetCredentialsForIdentity links a login not yet linked to the identity given, and
 * with a linked login it answers for that login's identity.
 *
 * Start: mvn -q compile && mvn -q exec:java -Dexec.mainClass=stubs.AwsStub -Dexec.args=5060
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsStub {
    private static final Pattern RECORDS = Pattern.compile("/identitypools/([^/]+)/identities/([^/]+)/datasets/([^/]+)(/records)?");

    private final HttpServer server;
    /** "identity/dataset" -> key -> record {Key, Value, SyncCount, LastModifiedDate...} */
    private final Map<String, Map<String, JsonObject>> datasets = new ConcurrentHashMap<>();
    private final Map<String, Long> datasetSyncCounts = new ConcurrentHashMap<>();
    /** "bucket/key" -> content */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Logins (as sent) -> the identity linked to them; every identity issued. */
    private final Map<String, String> loginIdentities = new ConcurrentHashMap<>();
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private volatile boolean down = false;

    public AwsStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public AwsStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** While down, every call is answered 503, as AWS does when it can not serve. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The value of a record, or null. */
    public String record(String identityId, String dataset, String key) {
        Map<String, JsonObject> records = datasets.get(identityId + "/" + dataset);
        JsonObject rec = records == null ? null : records.get(key);
        return rec == null || rec.get("Value").isJsonNull() ? null : rec.get("Value").getAsString();
    }

    /** The keys of the objects stored, as "bucket/key". */
    public java.util.Set<String> objectKeys() {
        return objects.keySet();
    }

    public byte[] object(String bucketAndKey) {
        return objects.get(bucketAndKey);
    }

    private static JsonObject record(String key, String value, long syncCount, String by) {
        JsonObject rec = new JsonObject();
        double now = System.currentTimeMillis() / 1000.0;
        rec.addProperty("Key", key);
        rec.addProperty("Value", value);
        rec.addProperty("SyncCount", syncCount);
        rec.addProperty("LastModifiedDate", now);
        rec.addProperty("DeviceLastModifiedDate", now);
        rec.addProperty("LastModifiedBy", by);
        return rec;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            byte[] body = readAll(ex.getRequestBody());
            // No signature or credentials are checked here, unlike AWS, which answers 403 to a
            // badly signed request. The aws-chunked chunk signatures are also dropped unread.
            if (down) {
                send(ex, 503, "{\"__type\":\"ServiceUnavailable\",\"message\":\"stand-in is down\"}");
            } else if (host.startsWith("cognito-identity")) {
                identity(ex, new String(body, StandardCharsets.UTF_8));
            } else if (host.startsWith("cognito-sync")) {
                sync(ex, uri, new String(body, StandardCharsets.UTF_8));
            } else if (host.contains("s3") && "PUT".equals(ex.getRequestMethod())) {
                putObject(ex, host, uri, body);
            } else {
                send(ex, 400, "{\"__type\":\"UnknownOperation\",\"message\":\"" + ex.getRequestMethod() + " " + uri + "\"}");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"__type\":\"InternalError\",\"message\":\"" + e + "\"}");
        }
    }

    private void identity(HttpExchange ex, String body) throws IOException {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        JsonObject res = new JsonObject();
        if (target.endsWith(".GetId")) {
            String pool = req.get("IdentityPoolId").getAsString();
            String newId = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            // one identity per login; without a login, a new one each time
            boolean login = req.has("Logins") && req.getAsJsonObject("Logins").size() > 0;
            String id = login ? loginIdentities.computeIfAbsent(req.get("Logins").toString(), l -> newId) : newId;
            issued.add(id);
            res.addProperty("IdentityId", id);
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String given = req.get("IdentityId").getAsString();
            if (!issued.contains(given)) {
                send(ex, 400, "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Identity '" + given + "' not found.\"}");
                return;
            }
            // a login answers for its identity; a login not linked yet is linked to the one given
            boolean login = req.has("Logins") && req.getAsJsonObject("Logins").size() > 0;
            // Login tokens are taken as sent and never verified with their provider, unlike
            // Cognito, which refuses an invalid or expired token with NotAuthorizedException.
            String id = login ? loginIdentities.computeIfAbsent(req.get("Logins").toString(), l -> given) : given;
            res.addProperty("IdentityId", id);
            JsonObject cred = new JsonObject();
            cred.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            cred.addProperty("SecretKey", UUID.randomUUID().toString());
            cred.addProperty("SessionToken", UUID.randomUUID().toString());
            cred.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            res.add("Credentials", cred);
        } else {
            send(ex, 400, "{\"__type\":\"UnknownOperation\",\"message\":\"" + target + "\"}");
            return;
        }
        send(ex, 200, res.toString());
    }

    private void sync(HttpExchange ex, URI uri, String body) throws IOException {
        Matcher m = RECORDS.matcher(uri.getPath());
        if (!m.matches()) {
            send(ex, 400, "{\"__type\":\"UnknownOperation\",\"message\":\"" + uri.getPath() + "\"}");
            return;
        }
        String name = URI.create("x:" + m.group(2)).getSchemeSpecificPart() + "/" + URI.create("x:" + m.group(3)).getSchemeSpecificPart();
        Map<String, JsonObject> records = datasets.computeIfAbsent(name, n -> new TreeMap<>());
        JsonObject res = new JsonObject();
        JsonArray out = new JsonArray();
        synchronized (records) {
            if ("GET".equals(ex.getRequestMethod())) {
                long last = 0;
                String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
                Matcher q = Pattern.compile("lastSyncCount=(\\d+)").matcher(query);
                if (q.find())
                    last = Long.parseLong(q.group(1));
                // lastSyncCount is the only parameter read, and all newer records come in one
                // answer with no NextToken. Cognito Sync pages ListRecords by maxResults and
                // nextToken.
                for (JsonObject rec : records.values())
                    if (rec.get("SyncCount").getAsLong() > last)
                        out.add(rec);
                res.addProperty("Count", out.size());
                res.addProperty("DatasetExists", !records.isEmpty());
                res.addProperty("DatasetDeletedAfterRequestedSyncCount", false);
                res.addProperty("DatasetSyncCount", datasetSyncCounts.getOrDefault(name, 0L));
                res.add("MergedDatasetNames", new JsonArray());
                res.addProperty("SyncSessionToken", UUID.randomUUID().toString());
            } else {
                JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                // Neither the SyncSessionToken nor any patch's SyncCount is checked, so an update
                // is never refused as a conflict. Cognito Sync answers ResourceConflictException
                // when a patch's SyncCount is not the record's current one.
                long count = datasetSyncCounts.merge(name, 1L, Long::sum);
                for (JsonElement e : req.getAsJsonArray("RecordPatches")) {
                    JsonObject patch = e.getAsJsonObject();
                    String key = patch.get("Key").getAsString();
                    String value = "remove".equalsIgnoreCase(patch.get("Op").getAsString()) || !patch.has("Value")
                            ? null : patch.get("Value").getAsString();
                    JsonObject rec = record(key, value, count, name.substring(0, name.indexOf('/')));
                    records.put(key, rec);
                    out.add(rec);
                }
            }
        }
        res.add("Records", out);
        send(ex, 200, res.toString());
    }

    private void putObject(HttpExchange ex, String host, URI uri, byte[] body) throws Exception {
        String path = uri.getPath().substring(1);
        String bucketAndKey = host.startsWith("s3") ? path : host.substring(0, host.indexOf(".s3")) + "/" + path;
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        if ((encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING")))
            body = decodeAwsChunked(body);
        // A Content-MD5 header is ignored here, unlike S3, which refuses a body that does not
        // match it.
        objects.put(bucketAndKey, body);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body))
            md5.append(String.format("%02x", b));
        ex.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        send(ex, 200, "");
    }

    /** aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... up to a chunk of size 0. */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r')
                lineEnd++;
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0)
                break;
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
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
        ex.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        ex.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        AwsStub stub = new AwsStub(args.length > 0 ? Integer.parseInt(args[0]) : 5060).start();
        System.out.println("AWS stand-in (proxy) on port " + stub.getPort());
    }
}
