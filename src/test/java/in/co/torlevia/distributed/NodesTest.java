/*
 * Tests pulling files from a node and watching a node's health, using a stub node process started
 * once for the class. Each pull test builds a source folder with a top file, a nested file and a
 * .svn entry. It then checks what reached the destination, whether the source survived and whether
 * a temporary zip was left in the temp folder. Monitor tests poll the monitor's state in 100 ms
 * steps. A down node is a port with no listener, and a counting HTTP server shows how often checks
 * run.
 */
package in.co.torlevia.distributed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import junit.framework.TestCase;
import net.sf.torlevia.util.StubProcess;
import net.sf.torlevia.util.Utils;

public class NodesTest extends TestCase {
    /**
     * Started on the first setUp and shared by every test; pulls and monitors connect to its port.
     */
    private static StubProcess node;

    @Override
    protected void setUp() throws Exception {
        if (node == null) node = new StubProcess("NodeServer");
    }

    private File sourceFolder() throws Exception {
        File source = Files.createTempDirectory("source").toFile();
        Utils.writeFile("top", new File(source, "a.sah").getPath(), true);
        Utils.writeFile("nested", new File(source, "sub/deeper/b.sah").getPath(), true);
        // The .*svn.* ignore pattern excludes this entry in one test, and an empty pattern copies
        // it in another.
        Utils.writeFile("ignored", new File(source, "sub/.svn/entries").getPath(), true);
        return source;
    }

    private static String[] zipsInTemp() {
        // Counting files ending in _pullFile.zip in java.io.tmpdir before and after a pull shows
        // that the pull leaves none behind.
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.endsWith("_pullFile.zip"));
    }

    public void testPullFromCommandLine() throws Exception {
        File source = sourceFolder();
        // The destination does not exist yet, so the pull has to create it.
        File dest = new File(Files.createTempDirectory("dest").toFile(), "pulled");
        int zipsBefore = zipsInTemp().length;
        DPull.main(new String[] {"-sourceHost", "localhost", "-sourcePort", "" + node.port, "-originFolder", source.getPath(),
                "-destFolder", dest.getPath(), "-ignorePattern", ".*svn.*"});
        assertEquals("top", Utils.readFileAsString(new File(dest, "a.sah")));
        assertEquals("nested", Utils.readFileAsString(new File(dest, "sub/deeper/b.sah")));
        assertFalse(new File(dest, "sub/.svn").exists());
        assertEquals(zipsBefore, zipsInTemp().length);
        assertTrue(source.exists());
    }

    public void testPullAutohealFilesDeletesTheSource() throws Exception {
        File source = sourceFolder();
        File dest = Files.createTempDirectory("dest").toFile();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // A pull that copies nothing leaves the source in place.
            File notAFolder = File.createTempFile("notAFolder", "");
            // A destination under a regular file cannot be created, so nothing is copied, no
            // message is printed and the source stays.
            DPull.pullAutohealFiles("localhost", "" + node.port, source.getPath(), new File(notAFolder, "dest").getPath(), "");
            assertTrue(source.exists());
            assertFalse(printed.toString().contains("Pulled autoheal files"));
            // With an empty ignore pattern the .svn entry is copied too, and this pull prints the
            // message and then deletes the source.
            DPull.pullAutohealFiles("localhost", "" + node.port, source.getPath(), dest.getPath(), "");
        } finally {
            // System.out is restored even when a pull throws.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Pulled autoheal files"));
        assertTrue(new File(dest, "sub/.svn/entries").exists());
        assertFalse(source.exists());
    }

    public void testPullFromUnreachableNodeCopiesNothing() throws Exception {
        File dest = Files.createTempDirectory("dest").toFile();
        // Nothing listens on a port from freePort, so the pull cannot connect; it must not throw
        // and must leave dest empty.
        new DPull().pullFile("localhost", "" + freePort(), sourceFolder().getPath(), dest.getPath(), "");
        assertEquals(0, dest.list().length);
    }

    public void testNodeMonitor() throws Exception {
        DNodeMonitor monitor = DNodeMonitor.getNodeMonitor("localhost", node.port);
        // Monitors are cached per host and port, so a second lookup returns the same object.
        assertSame(monitor, DNodeMonitor.getNodeMonitor("localhost", node.port));
        monitor.startMonitoring();
        // Waits up to 50 times 100 ms, 5 s in all, for a check to mark the node active.
        for (int i = 0; i < 50 && !monitor.getActive(); i++) Thread.sleep(100);
        assertTrue(monitor.getActive());
        monitor.stopMonitoring();

        long before = System.currentTimeMillis();
        DNodeMonitor down = DNodeMonitor.getNodeMonitor("localhost", freePort());
        down.startMonitoring();
        // Inactive time stays 0 until a failed check records when the node went down, which must
        // be no earlier than before.
        for (int i = 0; i < 50 && down.getInactiveTime() == 0; i++) Thread.sleep(100);
        assertFalse(down.getActive());
        assertTrue(down.getInactiveTime() >= before);
        down.stopMonitoring();
    }

    /**
     * A stop and a start right after it leave one thread checking the node every 3s.
     */
    public void testNodeMonitorRestarted() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        HttpServer health = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        health.createContext("/", exchange -> {
            // Counts every health check; the reply is the 4-byte text true.
            checks.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("true".getBytes());
            exchange.close();
        });
        health.start();
        try {
            DNodeMonitor monitor = DNodeMonitor.getNodeMonitor("127.0.0.1", health.getAddress().getPort());
            monitor.startMonitoring();
            for (int i = 0; i < 50 && !monitor.getActive(); i++) Thread.sleep(100);
            monitor.stopMonitoring();
            monitor.startMonitoring();
            // 4.5 s allows two checks of one 3 s thread, at the restart and 3 s later. Together
            // with the check from the first start that makes 3, and a thread left over from the
            // first start would add more.
            Thread.sleep(4500);
            monitor.stopMonitoring();
            assertEquals(3, checks.get());
        } finally {
            // Stopped in finally, so a failed count does not leave the server running.
            health.stop(0);
        }
    }

    private static int freePort() throws Exception {
        // The socket closes on return, leaving nothing listening on the port for the
        // unreachable-node tests.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
