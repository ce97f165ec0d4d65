/*
 * Starts the real server through Main.run inside this JVM, on a daemon thread. It uses a temporary
 * brinonix.conf that adds a system password and a newly generated PKCS12 keystore, and the tests
 * drive the server over its plain and SSL ports with APIClient. They cover value round-tripping,
 * refusals before login, the system login's challenge-response, and SSL. All tests share the one
 * server started in startServer and stopped through Main.getEmbedded in stopServer.
 */
package com.brinonix.services.server.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.ssl.BypassSSLSocketFactory;
import com.brinonix.services.common.text.Hex;
import com.brinonix.services.server.Main;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as Main starts it (against the database of brinonix.conf), through APIClient.
 */
public class APIServerTest {

    private static final String SECRET = "test-system-secret";
    private static int port, sslPort;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("apiserver").toFile();
        File ks = new File(dir, "keystore.p12");
        // keytool creates an RSA key pair for CN=localhost. Its store and key passwords match the
        // bf_keystore_password appended to the conf below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        File conf = new File(dir, "brinonix.conf");
        // These lines are appended after the copied conf. SECRET is the system password that
        // answer hashes.
        String extra = "\ndb_system_password=" + SECRET + "\nbf_keystore_location=" + ks.getPath()
                + "\nbf_keystore_password=secret\n";
        Files.write(conf.toPath(), (new String(Files.readAllBytes(Paths.get("brinonix.conf")), StandardCharsets.UTF_8)
                + extra).getBytes(StandardCharsets.UTF_8));
        // The conf path is set as a system property before Main.run starts, so the server reads
        // the extended file.
        System.setProperty("brinonix.conf", conf.getPath());
        port = freePort();
        sslPort = freePort();
        // Main closes System.in once started; surefire talks to this JVM through the real one
        System.setIn(new java.io.ByteArrayInputStream(new byte[0]));
        // Main.run is started on its own thread, and that thread is a daemon, so it cannot keep
        // the JVM alive after the tests.
        Thread t = new Thread(() -> Main.run(new String[] { "-H", "localhost", "-p", "" + port, "-s", "" + sslPort, "--id=7" }));
        t.setDaemon(true);
        t.start();
        // Polls the plain port every 200 ms for up to 60 seconds. A successful connect means the
        // server is listening.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("localhost", port)) {
                break;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        Main.getEmbedded().stop();
    }

    private static int freePort() throws java.io.IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Builds an ordered map from alternating key and value arguments. An odd count fails with
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** @return the args of the error reply: the keys of the messages the server logged */
    private static String[] refused(APIClient c, int cmd, Map<String, Object> values) throws Exception {
        // A refusal arrives as an APIException whose message key is the APIException class name,
        // while its args carry the specific keys. A call that succeeds fails the test.
        try {
            c.call(cmd, values);
        } catch (APIException e) {
            assertEquals(APIException.class.getName(), e.getMessageObject().getMessageKey());
            return e.getMessageObject().getArgs();
        }
        fail("command " + cmd + " was not refused");
        return null;
    }

    @Test
    public void pingEchoesEveryValueType() throws Exception {
        BitSet bits = new BitSet();
        bits.set(3);
        bits.set(70);
        Map<String, Integer> names = new HashMap<String, Integer>();
        names.put("p", 4);
        MessageDBO msg = new MessageDBO(MessageDBO.Severity.WARNING, "key", "a", "b");
        // One value of each kind the protocol carries, in order: a non-ASCII string, int, boolean,
        // null, BitSet, EnumSet, map, list of arrays, long, char, double, MessageDBO and a
        // Permission.
        Object[] sent = { "s\u00e9", 5, true, null, bits, EnumSet.of(Permission.ViewLog, Permission.AddUser), names,
                Arrays.asList(new Object[] { 1, "x" }, new Object[] { 2, "y" }), 7L, 'c', 2.5, msg, Permission.RunBuild };
        try (APIClient c = new APIClient("localhost", port)) {
            Object[] got = (Object[]) c.call(-2147483645, map("*ping", sent)).get("*ping");
            // The EnumSet returns as a list of constant names. The other six of the first seven
            // values compare equal to what was sent.
            assertEquals(Arrays.asList("s\u00e9", 5, true, null, bits, Arrays.asList("AddUser", "ViewLog"), names),
                    Arrays.asList(got).subList(0, 7));
            @SuppressWarnings("unchecked")
            List<Object[]> dbos = (List<Object[]>) got[7];
            assertArrayEquals(new Object[] { 2, "y" }, dbos.get(1));
            assertEquals(Arrays.asList(7L, 'c', 2.5), Arrays.asList(got).subList(8, 11));
            // The MessageDBO comes back in its array form and is rebuilt here with fromArray. The
            // Permission comes back as its name.
            assertEquals("b", new MessageDBO().fromArray((Object[]) got[11]).getArgs()[1]);
            assertEquals("RunBuild", got[12]);
        }
    }

    @Test
    public void refusesBeforeLoginAndUnknownCommands() throws Exception {
        try (APIClient c = new APIClient("localhost", port)) {
            // Before login, 2817 is refused with APIAccessDenied. The unknown command -2147483000
            // is refused with APIIncorrectArgs.
            assertArrayEquals(new String[] { "APIAccessDenied" }, refused(c, 2817, null));
            assertArrayEquals(new String[] { "APIIncorrectArgs" }, refused(c, -2147483000, null));
            // a credential login needs feature_api, which nothing sets
            assertArrayEquals(new String[] { "APIDisabled" }, refused(c, -2147483632, map("*user", "root", "*pass", "x")));
            // The connection stays usable after these refusals.
            assertEquals("still", c.call(-2147483645, map("*ping", "still")).get("*ping"));
        }
    }

    @Test
    public void systemLogsInByChallengeAndReachesTheAddedCommands() throws Exception {
        try (APIClient c = new APIClient("localhost", port)) {
            String challenge = (String) c.call(-2147483632, map("seed", "s1")).get("challenge");
            // The challenge issued for seed s1 is answered with the wrong secret, and the login is
            // refused with APILoginFailed.
            assertArrayEquals(new String[] { "APILoginFailed" },
                    refused(c, -2147483632, map("response", answer("s1", challenge, "wrong"))));
            // one answer per challenge: the right answer after a wrong one no longer counts
            refused(c, -2147483632, map("response", answer("s1", challenge, SECRET)));
            // A new seed brings a new challenge, and answering it correctly logs in. After that,
            // 2817 returns a list under template.LIST and 33 returns an empty map.
            challenge = (String) c.call(-2147483632, map("seed", "s2")).get("challenge");
            c.call(-2147483632, map("response", answer("s2", challenge, SECRET)));
            assertTrue(c.call(2817, null).get("template.LIST") instanceof List);
            assertTrue(c.call(33, null).isEmpty());
        }
    }

    @Test
    public void answersOverSsl() throws Exception {
        // The client connects through BypassSSLSocketFactory to the SSL port, which serves the key
        // generated in startServer. Both a string and a list must come back unchanged.
        try (APIClient c = new APIClient("localhost", sslPort, new BypassSSLSocketFactory())) {
            assertEquals("ssl", c.call(-2147483645, map("*ping", "ssl")).get("*ping"));
            assertEquals(Collections.singletonList("x"), c.call(-2147483645, map("*ping", Collections.singletonList("x"))).get("*ping"));
        }
    }

    /**
     * The response is the SHA-256 digest of seed, challenge and secret, concatenated in that order
     * and UTF-8 encoded, turned into text by Hex.bytesToHex.
     */
    private static String answer(String seed, String challenge, String secret) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((seed + challenge + secret).getBytes(StandardCharsets.UTF_8));
        return new String(Hex.bytesToHex(d, 0, d.length));
    }
}
