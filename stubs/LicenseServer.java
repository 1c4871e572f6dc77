/*
 * Stand-in for the vendor's licence server (not rebuilt here). Plain JDK Java, started as
 * `java stubs/LicenseServer.java <port>`; it listens on loopback and refuses every licence request
 * ("valid=false") with its reason, made from the request's product key, MAC address and
 * capabilities. It never grants a licence.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", LicenseServer::handle);
        server.start();
        System.out.println("Licence server stand-in listening on " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String action = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        String reason = "No licence for product key '" + form.getOrDefault("productKey", "") + "' on machine "
                + form.getOrDefault("macAddress", "") + " for " + form.getOrDefault("productTypes", "nothing") + " (" + action + ").";
        byte[] body = ("valid=false\nmessage=" + reason.replace("\\", "\\\\") + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
