package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Map;

/**
 * One request to the account server, tried on each server of the list in turn.
 *
 * Wire format (UTF-8 lines over TCP): the client sends "code=<code>", "id=<request id>", the
 * request's own key=value lines, then an empty line. The server answers "ok" or "error=<code or
 * text>", then the reply's key=value lines, and closes. The result is broadcast to this app only
 * as com.fenvidex.businesscardreader.socket_req_result with req_id, req_code, req_resp and
 * req_code_result: -1 success, 0 no connection or timeout, 1 a server error (its text in req_resp).
 */
public class OCRServerManager {
    private static final String LOG_TAG = "OCRServerManager";
    public static final String ACTION_RESULT = "com.fenvidex.businesscardreader.socket_req_result";

    /**
     * Shared by all managers, so each try gets a new id. A broadcast whose req_id is not
     * getActiveRecognId() answers an earlier try.
     */
    private static int lastRequestId = 0;

    private final Context context;
    private final String code;
    private final String param;
    private final int timeoutMs;
    private final String[] servers;
    /**
     * -1 before the first send; nextSocketRequest raises it before each try.
     */
    private int serverIndex = -1;
    private int activeRecognId;
    private RecognIdTime recognIdTime;

    /** Start and answer times of the active request. */
    public static class RecognIdTime {
        /**
         * Taken when the object is made, which is when a try is sent.
         */
        private final long start = Calendar.getInstance().getTimeInMillis();
        private long end;

        /** Milliseconds from the start to the answer (or until now while none came). */
        public long getMaxDif() {
            // end stays 0 until the answer thread sets it.
            return (end == 0 ? Calendar.getInstance().getTimeInMillis() : end) - start;
        }
    }

    /**
     * params: code, timeout (seconds) and param (key=value lines). firstServer, when given, is
     * tried before the list; serverList replaces the setting bcr.account.servers.
     */
    public OCRServerManager(Context context, Map<String, String> params, String firstServer, String[] serverList) {
        this.context = context.getApplicationContext();
        this.code = params.get("code");
        this.param = params.containsKey("param") ? params.get("param") : "";
        // timeout is in seconds, and 3 when it is missing or not a number: "5" gives 5000 ms.
        this.timeoutMs = Utils.strToInt(params.get("timeout"), 3) * 1000;
        // Entries are host:port. Blanks around them are trimmed only when an entry is used.
        String[] list = serverList != null ? serverList
                : Constants.setting("bcr.account.servers", "acc1.cardapp.example:5050,acc2.cardapp.example:5050").split(",");
        if (firstServer != null) {
            servers = new String[list.length + 1];
            servers[0] = firstServer;
            System.arraycopy(list, 0, servers, 1, list.length);
        } else
            servers = list;
    }

    public int getActiveRecognId() {
        return activeRecognId;
    }

    public RecognIdTime getRecognIdTime() {
        return recognIdTime;
    }

    /** Sends to the first server; false when the request can not start. */
    public boolean startSocketRequest() {
        serverIndex = -1;
        return nextSocketRequest();
    }

    /** Sends to the next server of the list; false when none is left. */
    public boolean nextSocketRequest() {
        // Without a code nothing is sent. After the last server, false ends the retries.
        if (code == null || serverIndex + 1 >= servers.length)
            return false;
        serverIndex++;
        final String server = servers[serverIndex].trim();
        // A new id and start time for every try, so answers from servers tried before can be told
        // apart.
        final int id = activeRecognId = ++lastRequestId;
        final RecognIdTime time = recognIdTime = new RecognIdTime();
        Log.d(LOG_TAG, String.format("request %s id %d to %s", code, id, server), 5);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = 0;
                String resp = "";
                try (Socket socket = new Socket()) {
                    // The port is what follows the last colon.
                    int sep = server.lastIndexOf(':');
                    socket.connect(new InetSocketAddress(server.substring(0, sep), Integer.parseInt(server.substring(sep + 1))), timeoutMs);
                    // The same limit covers the connect and each read. A server that sends "ok"
                    // but does not close in time ends in a timeout, reported as result 0.
                    socket.setSoTimeout(timeoutMs);
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                    // The empty line ends the request. param is trimmed so its own trailing
                    // newlines cannot put an empty line before that one.
                    out.write("code=" + code + "\nid=" + id + "\n" + param.trim() + "\n\n");
                    out.flush();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    String status = in.readLine();
                    StringBuilder body = new StringBuilder();
                    for (String line; (line = in.readLine()) != null; )
                        body.append(line).append('\n');
                    // Any other status line, or none, leaves result 0, as with no connection.
                    if ("ok".equals(status)) {
                        result = -1;
                        resp = body.toString().trim();
                    } else if (status != null && status.startsWith("error=")) {
                        result = 1;
                        resp = status.substring("error=".length());
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "request " + code + " to " + server + " E: " + e.getMessage());
                }
                // Also set on failure, so getMaxDif stops counting.
                time.end = Calendar.getInstance().getTimeInMillis();
                Intent intent = new Intent(ACTION_RESULT);
                // Only this app's own receivers get the result.
                intent.setPackage(context.getPackageName());
                intent.putExtra("req_id", id);
                intent.putExtra("req_code", code);
                intent.putExtra("req_resp", resp);
                intent.putExtra("req_code_result", result);
                context.sendBroadcast(intent);
            }
        }).start();
        return true;
    }
}
