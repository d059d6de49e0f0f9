/*
 * Sends a single HTTP GET or POST with the headers and optional body set beforehand, and keeps the
 * status code and body text for the caller to read afterwards. Before connecting, routedUrl may
 * swap the URL's scheme and host. execute blocks until the answer is read or a timeout hits, so it
 * runs off Android's main thread, where network calls are refused.
 */
package com.fenvidex.businesscardreader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to a CRM. The setting bcr.crm.endpoint sends every request to that host
 * instead (the CRM stand-in in stubs/); unset, requests go to the CRM's own host.
 */
public class RestClient {
    private static final String LOG_TAG = "RestClient";
    public static final int GET = 1;
    public static final int POST = 3;

    private final String url;
    /**
     * Kept in insertion order; adding a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    private String response;
    private int responseCode;

    public RestClient(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    static String routedUrl(String url) {
        String endpoint = Constants.setting("bcr.crm.endpoint", null);
        if (endpoint == null)
            return url;
        return url.replaceFirst("^https?://[^/]+", Utils.trimEndingW(endpoint));
    }

    /** Sends the request; a failure to connect leaves code 0 and a null response. */
    public void execute(int method) {
        // Reset first, so the result of an earlier execute never survives a failed one.
        responseCode = 0;
        response = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(routedUrl(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any method other than POST is sent as GET.
            conn.setRequestMethod(method == POST ? "POST" : "GET");
            for (Map.Entry<String, String> h : headers.entrySet())
                conn.setRequestProperty(h.getKey(), h.getValue());
            // The body is written only for non-GET methods and is ignored for GET.
            if (body != null && method != GET) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            responseCode = conn.getResponseCode();
            // A status of 400 or above is read from the error stream, so the error body is still
            // returned; when that stream is null the response is "".
            InputStream is = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; )
                    bos.write(buf, 0, n);
                is.close();
            }
            response = bos.toString("UTF-8");
        } catch (Exception e) {
            // A failure after the status was read keeps that code but leaves response null.
            Log.e(LOG_TAG, "execute E: " + e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
