package net.sf.torlevia.util;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts a stand-in of stubs/ the way the README does, on a free loopback port; it ends with the
 * test JVM at the latest.
 */
public class StubProcess {
    public final int port;
    private final Process process;

    public StubProcess(String name) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder("java", "stubs/" + name + ".java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/" + name + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(name + " did not start");
    }

    public void stop() {
        process.destroy();
    }
}
