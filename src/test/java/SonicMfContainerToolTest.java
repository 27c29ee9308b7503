/*
 * Starts DomainManagerStandIn as a separate JVM on a free loopback port once for the whole class,
 * then runs SonicMfContainerTool as its own JVM for each check and asserts on its exit code and
 * combined output. A daemon thread keeps reading the DomainManagerStandIn process's stdout into
 * the shared standInLines list, which is how the restart tests see which agent was restarted. run
 * controls the ESB_SONIC_PASSWORD environment variable, and tool adds the usual connection
 * options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Startet den Stand-in-Domain-Manager wie im README und ruft das Tool als eigenen java-Prozess auf.
 */
public class SonicMfContainerToolTest {

    /**
     * Both child JVMs need target/test-classes, where DomainManagerStandIn and the stub classes
     * are compiled. File.pathSeparator keeps the classpath valid on any OS.
     */
    private static final String CP = "target/classes" + File.pathSeparator + "target/test-classes";
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    private static Process standIn;
    private static final List<String> standInLines = new ArrayList<>();
    private static String url;

    @BeforeClass
    public static void startStandIn() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed again at once so the
        // child process can bind that port itself.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) { port = s.getLocalPort(); }
        url = "tcp://127.0.0.1:" + port;
        // c1 and C2 are registered as Dom.c1 and Dom.C2, while Other.c3 keeps its own domain, so
        // domain Dom has exactly two agents. stderr is merged into stdout so startup errors reach
        // the assertion below.
        standIn = new ProcessBuilder(JAVA, "-cp", CP, "DomainManagerStandIn", String.valueOf(port),
                "Dom", "admin", "secret", "c1", "C2", "Other.c3").redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the child prints its first line, so no test runs before the connector is
        // listening.
        String ready = r.readLine();
        assertTrue("stand-in: " + ready, ready != null && ready.startsWith("INFO:Ready"));
        // Everything after the ready line is collected here, because restart lines arrive
        // asynchronously while a test is running; reading also stops the child's output pipe from
        // filling up.
        Thread t = new Thread(() -> {
            try {
                for (String l; (l = r.readLine()) != null; ) synchronized (standInLines) { standInLines.add(l); }
            } catch (Exception ignore) {}
        });
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopStandIn() {
        if (standIn != null) standIn.destroy();
    }

    /**
     * Returns {exit code, output}. Output is read to the end before waitFor so the child never
     * blocks on a full pipe. An inherited ESB_SONIC_PASSWORD is removed, so only envPassword (null
     * means unset) can reach the tool.
     */
    private static String[] run(String envPassword, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", CP, "SonicMfContainerTool"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ESB_SONIC_PASSWORD");
        if (envPassword != null) pb.environment().put("ESB_SONIC_PASSWORD", envPassword);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{ String.valueOf(p.waitFor()), out };
    }

    private static String[] tool(String command, String... more) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(command, "--domain", "Dom", "--url", url, "--user", "admin", "--password", "secret"));
        args.addAll(Arrays.asList(more));
        return run(null, args.toArray(new String[0]));
    }

    /**
     * Copies under the lock because the reader thread appends at the same time.
     */
    private static List<String> restartsReported() {
        List<String> restarts = new ArrayList<>();
        synchronized (standInLines) {
            for (String l : standInLines) if (l.startsWith("restart ")) restarts.add(l);
        }
        return restarts;
    }

    private static void assertError(String[] r) {
        assertEquals(r[1], "2", r[0]);
        assertTrue(r[1], r[1].contains("ERROR:"));
    }

    @Test
    public void pingCountsAgentsOfDomain() throws Exception {
        String[] r = tool("ping");
        assertEquals(r[1], "0", r[0]);
        // agents=2 because Other.c3 is outside domain Dom.
        assertTrue(r[1], r[1].contains("OK:MfApiPing domain=Dom agents=2"));
    }

    @Test
    public void listPrintsContainersOfDomainOnly() throws Exception {
        String[] r = tool("list");
        assertEquals(r[1], "0", r[0]);
        List<String> lines = Arrays.asList(r[1].split("\\R"));
        assertTrue(r[1], lines.contains("c1") && lines.contains("C2") && lines.contains("OK:List count=2"));
        assertFalse(r[1], lines.contains("c3"));
    }

    @Test
    public void credentialsAndRequiredOptions() throws Exception {
        // In order, these cover a wrong password, then missing --url, missing --domain and missing
        // --user, then a timeout written as "30s".
        assertError(run(null, "ping", "--domain", "Dom", "--url", url, "--user", "admin", "--password", "wrong"));
        assertError(run("secret", "ping", "--domain", "Dom", "--user", "admin"));
        assertError(run("secret", "ping", "--url", url, "--user", "admin"));
        assertError(run("secret", "ping", "--domain", "Dom", "--url", url));
        assertError(tool("ping", "--timeout", "30s"));

        // With no --password option, the password comes from ESB_SONIC_PASSWORD.
        String[] r = run("secret", "ping", "--domain", "Dom", "--url", url, "--user", "admin");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("OK:MfApiPing"));
    }

    @Test
    public void restartRestartsNamedContainer() throws Exception {
        // Lowercase c2 still resolves to the registered Dom.C2, as the ObjectName line checks,
        // while the OK line echoes the name as given.
        String[] r = tool("restart", "--container", "Dom.c2");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("INFO:ObjectName=Dom.C2:ID=AGENT"));
        assertTrue(r[1], r[1].contains("INFO:StateBefore=Online"));
        assertTrue(r[1], r[1].contains("OK:RestartInvoked container=c2 domain=Dom"));
        // Polls for up to 50 × 100 ms = 5 s, since the restart line comes in through the reader
        // thread.
        for (int i = 0; i < 50 && restartsReported().isEmpty(); i++) Thread.sleep(100);
        assertEquals(Arrays.asList("restart Dom.C2"), restartsReported());
    }

    @Test
    public void restartErrors() throws Exception {
        assertError(tool("restart"));
        assertError(tool("restart", "--container", "Nope"));
        // Leaves time for any stray restart line to arrive. Dom.C2 is tolerated because all tests
        // share one process and the restart test may already have run.
        Thread.sleep(300);
        for (String l : restartsReported()) assertEquals("restart Dom.C2", l);
    }
}
