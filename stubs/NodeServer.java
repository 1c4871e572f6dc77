/*
 * Stand-in for a master or node server of this program on another machine (a host that drives
 * browsers and other nodes, not rebuilt here). Plain JDK Java, started as
 * `java stubs/NodeServer.java <port>`; it listens on loopback and computes every answer from the
 * request and the files it names:
 *   /_s_/dyn/in.co.torlevia.command.NodeHealthChecker_checkHealth  -> "true"
 *   /_s_/dyn/pro/Synchronizer_pullFile?originFolder=&ignorePattern= -> the folder as a zip, leaving
 *       out every file whose path (relative, with "/") matches the regex
 *   /_s_/dyn/pro/Synchronizer_delete?path=                          -> deletes the folder or file
 *   /_s_/dyn/pro/DRun_start?<suite info>                            -> runs the suite, gives its report id
 *   /_s_/dyn/pro/DRun_status?suiteReportId=                         -> the run's final status
 * A suite file lists scripts one a line (blank and // lines skipped, paths relative to the suite's
 * folder); a single .sah path is a one-script suite. A run ends FAILURE when a listed script does
 * not exist, SUCCESS otherwise; a load run (isLoadS=true) repeats the suite subjectRepeatCount times.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NodeServer {
    static final Map<String, String> runs = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/_s_/dyn/", NodeServer::handle);
        server.start();
        System.out.println("Node stand-in listening on " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        byte[] body;
        int status = 200;
        try {
            switch (name) {
                case "in.co.torlevia.command.NodeHealthChecker_checkHealth":
                    body = "true".getBytes(StandardCharsets.UTF_8);
                    break;
                case "Synchronizer_pullFile":
                    body = zip(Paths.get(params.get("originFolder")), params.getOrDefault("ignorePattern", ""));
                    break;
                case "Synchronizer_delete":
                    body = (delete(Paths.get(params.get("path"))) + "").getBytes(StandardCharsets.UTF_8);
                    break;
                case "DRun_start":
                    body = start(params).getBytes(StandardCharsets.UTF_8);
                    break;
                case "DRun_status":
                    body = runs.getOrDefault(params.get("suiteReportId"), "UNKNOWN").getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    status = 404;
                    body = ("No handler " + name).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static byte[] zip(Path folder, String ignorePattern) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            for (Path file : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String relative = folder.relativize(file).toString().replace('\\', '/');
                if (!ignorePattern.isEmpty() && relative.matches(ignorePattern)) continue;
                zip.putNextEntry(new ZipEntry(relative));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static boolean delete(Path path) throws IOException {
        if (!Files.exists(path)) return false;
        try (Stream<Path> walk = Files.walk(path)) {
            List<Path> all = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path p : all) Files.delete(p);
        }
        return true;
    }

    static String start(Map<String, String> suiteInfo) throws IOException {
        String id = "report_" + (runs.size() + 1);
        Path suite = Paths.get(suiteInfo.get("suitePath"));
        List<Path> scripts = new ArrayList<>();
        if (suite.toString().endsWith(".sah")) {
            scripts.add(suite);
        } else {
            for (String line : Files.readAllLines(suite)) {
                if (line.trim().isEmpty() || line.trim().startsWith("//")) continue;
                scripts.add(suite.toAbsolutePath().getParent().resolve(line.trim().split("\\s+")[0]));
            }
        }
        int repeat = "true".equals(suiteInfo.get("isLoadS")) ? Integer.parseInt(suiteInfo.getOrDefault("subjectRepeatCount", "1")) : 1;
        String status = "SUCCESS";
        for (int i = 0; i < repeat; i++) {
            for (Path script : scripts) {
                boolean exists = Files.isRegularFile(script);
                System.out.println(id + " run " + (i + 1) + ": " + script + (exists ? " passed" : " missing"));
                if (!exists) status = "FAILURE";
            }
        }
        runs.put(id, status);
        return id;
    }
}
