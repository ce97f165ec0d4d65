/*
 * Runs Main as a separate JVM in a temporary directory holding a copy of brinonix.conf, with
 * stdout and stderr sent to out.txt and err.txt there. Each test picks a free port and starts the
 * process with its own arguments and logging file. It then checks the exit code and output, or
 * talks to a socket the process opens. Each test destroys its process in finally, so a server left
 * running is killed when the test ends.
 */
package com.brinonix.services.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main run as its own process, from a working directory holding a copy of brinonix.conf.
 */
public class MainStartTest {

    private static File dir;

    @BeforeClass
    public static void workDir() throws Exception {
        // The conf is copied from the test's current directory. finest.properties raises Main's
        // logger to FINEST for the echo test.
        dir = Files.createTempDirectory("mainstart").toFile();
        Files.copy(Paths.get("brinonix.conf"), new File(dir, "brinonix.conf").toPath());
        Files.write(new File(dir, "finest.properties").toPath(),
                "com.brinonix.services.server.Main.level=FINEST\n".getBytes(StandardCharsets.UTF_8));
    }

    private static Process start(String logging, String... args) throws Exception {
        // The child reuses this JVM's class path. The --add-exports flag opens the JDK's internal
        // LDAP package to unnamed modules. logging.properties is passed as a system property and
        // is empty when a test wants the default.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-Dlogging.properties=" + logging, "-cp",
                System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Both output files sit in dir and are truncated by each start, so read sees only the
        // latest process.
        return new ProcessBuilder(cmd).directory(dir).redirectOutput(new File(dir, "out.txt"))
                .redirectError(new File(dir, "err.txt")).start();
    }

    private static int exit(Process p) throws Exception {
        // A process that has not exited within 40 seconds fails the test instead of blocking it.
        assertTrue("still running", p.waitFor(40, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String port() throws Exception {
        // Binding port 0 makes the OS pick an unused port. The socket is closed on return so the
        // child can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return "" + s.getLocalPort();
        }
    }

    @Test
    public void consoleCommandsThenExit() throws Exception {
        Process p = start("", "-x", "-H", "localhost", "-p", port(), "--id=9");
        try {
            try (OutputStream in = p.getOutputStream()) {
                // Closing the stream after the last command gives the console end of input. exit
                // is expected to end the process with status 0.
                in.write("help\nsched\nthreads\ngc\nexit\n".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(0, exit(p));
            String out = read("out.txt");
            // Each string is a fragment of one command's output: help, sched, threads, then gc
            // before and after.
            for (String s : new String[] { "\tsched   Displays the scheduler's status.", "Imm?  When", "ServicesLayer[Console]",
                    "Before gc: ", "After gc: " }) {
                assertTrue(s + " missing in:\n" + out, out.contains(s));
            }
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void echoListenerAtFinest() throws Exception {
        Process p = start("finest.properties", "-H", "localhost", "-p", port(), "--id=9");
        try {
            // Retries every 200 ms until port 56789 accepts a connection. It fails after 40
            // seconds, or at once if the process has died. With FINEST logging, Main is expected
            // to open this echo listener.
            for (long end = System.currentTimeMillis() + 40000; ; Thread.sleep(200)) {
                try (Socket s = new Socket("localhost", 56789)) {
                    s.getOutputStream().write("echo me".getBytes(StandardCharsets.UTF_8));
                    byte[] got = new byte[7];
                    InputStream in = s.getInputStream();
                    // Reads until all 7 bytes arrive or the stream ends, since a single read may
                    // return fewer bytes.
                    for (int n = 0, r; n < got.length && (r = in.read(got, n, got.length - n)) > 0; n += r) { }
                    assertArrayEquals("echo me".getBytes(StandardCharsets.UTF_8), got);
                    break;
                } catch (java.net.ConnectException e) {
                    if (System.currentTimeMillis() > end || !p.isAlive()) throw e;
                }
            }
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        // -h prints usage and exits with status 0 even when other options are given.
        Process p = start("", "-h", "-p", port());
        try {
            assertEquals(0, exit(p));
            String out = read("out.txt");
            assertTrue(out, out.startsWith("Usage: java " + Main.class.getName() + " [OPTION]..."));
            assertTrue(out, out.contains("-p, --port=PORT"));
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void badPortRefused() throws Exception {
        // 70000 is above the highest TCP port, 65535. Main must exit with status 1, and stderr
        // must end with the message.
        Process p = start("", "-p", "70000");
        try {
            assertEquals(1, exit(p));
            assertTrue(read("err.txt").endsWith("Incorrect arguments" + System.lineSeparator()));
        } finally {
            p.destroyForcibly();
        }
    }
}
