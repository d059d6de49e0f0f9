/*
 * Stand-in for the app's account server (a server that can't be had here), speaking the app's
 * own line protocol (see OCRServerManager). It registers users ("anu") and answers their user
 * data for "universal_key" ("122"). As the licence server it always refuses: every corporate key
 * ("122" with a key, "gck", "sck") and coupon ("usc") is refused and no paid purchase ("pup") is
 * recorded.
 *
 * Start: java -cp target/classes stubs.AccountServerStub [port] [billing type of new users]
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServerStub implements Runnable {
    private static final int FREE_CREDITS = 10;
    private static final String REFUSED = "error=The licence server refuses this request";

    private final ServerSocket serverSocket;
    private final String newUserBilling;
    /** email -> {billing, total, used} */
    private final Map<String, String[]> users = new ConcurrentHashMap<>();

    public AccountServerStub(int port, String newUserBilling) throws Exception {
        this.serverSocket = new ServerSocket(port);
        this.newUserBilling = newUserBilling;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public boolean isRegistered(String email) {
        return users.containsKey(email.toLowerCase());
    }

    public AccountServerStub start() {
        Thread t = new Thread(this, "account-server-stub");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws Exception {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                Map<String, String> req = new LinkedHashMap<>();
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    int eq = line.indexOf('=');
                    if (eq > 0)
                        req.put(line.substring(0, eq), line.substring(eq + 1));
                }
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                out.write(answer(req) + "\n");
                out.flush();
            } catch (Exception e) {
                if (!serverSocket.isClosed())
                    System.err.println("account server stand-in: " + e.getMessage());
            }
        }
    }

    String answer(Map<String, String> req) {
        String code = req.getOrDefault("code", "");
        String email = req.getOrDefault("email", "").toLowerCase();
        String key = req.getOrDefault("key", "");
        switch (code) {
            case "anu": {
                if (email.isEmpty())
                    return "error=012";
                String[] user = users.computeIfAbsent(email, e -> new String[]{newUserBilling, String.valueOf(FREE_CREDITS), "0"});
                return "ok\nbilling=" + user[0];
            }
            case "122": {
                if (!"universal_key".equals(key))
                    return REFUSED;
                String[] user = users.get(email);
                if (user == null)
                    return "ok\nfind=0\nbilling=0";
                return String.format("ok\nfind=1\ntotal=%s\nused=%s\nbilling=%s", user[1], user[2], user[0]);
            }
            case "gck":
            case "sck":
            case "pup":
                return REFUSED;
            case "usc":
                return "error=025";
            default:
                return "error=Unknown request " + code;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        AccountServerStub stub = new AccountServerStub(port, args.length > 1 ? args[1] : "0");
        System.out.println("account server stand-in on port " + stub.getPort());
        stub.run();
    }
}
