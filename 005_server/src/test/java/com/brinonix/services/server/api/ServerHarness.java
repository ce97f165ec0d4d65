package com.brinonix.services.server.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.server.Main;
import com.brinonix.services.server.db.DBConfiguration;

/**
 * Starts the real server (Main, brinonix.conf's database, a free port) once per JVM and hands out
 * logged-in API clients.
 */
public final class ServerHarness {

    public static final int LOGIN = -2147483632;

    private static int port = 0;

    private ServerHarness() {
    }

    /** @return the API port of the server, started on the first call */
    public static synchronized int start() throws Exception {
        if (port != 0) return port;
        int p;
        try (ServerSocket s = new ServerSocket(0)) {
            p = s.getLocalPort();
        }
        // Main closes System.in once started; give it one of its own.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        Thread t = new Thread(() -> Main.run(new String[] {"-H", "localhost", "-p", "" + p, "--id=7"}), "harness-server");
        t.setDaemon(true);
        t.start();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (APIClient c = new APIClient("localhost", p)) {
                c.call(-2147483645, map("*ping", "up"));
                return port = p;
            } catch (IOException notYet) {
            }
        }
        throw new IllegalStateException("server did not start");
    }

    public static APIClient connect() throws Exception {
        return new APIClient("localhost", start());
    }

    /** @return a client signed in as SYSTEM through the seed/challenge/response exchange */
    public static APIClient system() throws Exception {
        APIClient c = connect();
        String seed = UUID.randomUUID().toString();
        String challenge = (String) c.call(LOGIN, map("seed", seed)).get("challenge");
        c.call(LOGIN, map("response", sha256(seed + challenge + DBConfiguration.get().getSystemPassword())));
        return c;
    }

    /** @return a client signed in as user uid through a session row made as a login makes it */
    public static APIClient user(int uid) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        int now = (int) (System.currentTimeMillis() / 1000);
        sql("DELETE FROM bf_sessions WHERE bf_userid = ?", uid);
        sql("INSERT INTO bf_sessions VALUES (?, ?, ?, ?, ?)", token, uid, now, now, 0);
        APIClient c = connect();
        c.call(LOGIN, map("*token", token));
        return c;
    }

    /** @return the message key of the error that the request ends in */
    public static String error(APIClient c, int command, Object... kv) throws Exception {
        try {
            c.call(command, map(kv));
        } catch (APIException e) {
            String[] keys = e.getMessageObject().getArgs();
            return keys[keys.length - 1];
        }
        throw new AssertionError("no error from " + command);
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Pings on c: the server replies before it commits, and handles a connection's requests in
     * order, so after this the previous request's work is committed.
     */
    public static void sync(APIClient c) throws Exception {
        c.call(-2147483645, map());
    }

    /** Runs one statement on the server's database; a query gives its first column's first value. */
    public static Object sql(String sql, Object... args) throws Exception {
        DBConfiguration c = DBConfiguration.get();
        try (Connection con = DriverManager.getConnection("jdbc:mysql://" + c.getHostname() + ":" + c.getTcpPort()
                + "/" + c.getDatabase(), c.getUsername(), c.getPassword());
                PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            if (!ps.execute()) return ps.getUpdateCount();
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static String sha256(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
