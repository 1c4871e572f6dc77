/*
 * Builds a request snapshot from a JDK HttpServer exchange. The constructor reads the path, host,
 * port and the whole body at once, then fills one parameter map from the query string and, for
 * form posts, from the body. Handlers read it through getParameter and the accessors, and
 * setParameter lets them add or override entries.
 */
package net.sf.torlevia.request;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * A request to the server: its path, its parameters from the query and a form body, and the body.
 */
public class HttpRequest {
    private final String uri;
    private final String host;
    private final int port;
    private final byte[] data;
    private final Map<String, String> parameters = new HashMap<String, String>();

    public HttpRequest(HttpExchange exchange) throws IOException {
        uri = exchange.getRequestURI().getPath();
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        // A trailing ":port" is stripped from the Host header, so "localhost:9999" gives
        // "localhost"; without the header the local address's host is used.
        host = hostHeader == null ? exchange.getLocalAddress().getHostString() : hostHeader.replaceFirst(":\\d+$", "");
        // The port always comes from the local socket, not from the Host header.
        port = exchange.getLocalAddress().getPort();
        data = exchange.getRequestBody().readAllBytes();
        addParameters(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            // Body parameters are added after the query ones, so a name in both keeps the body's
            // value.
            addParameters(new String(data, StandardCharsets.UTF_8));
        }
    }

    private void addParameters(String query) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            // Each pair is URL-decoded as UTF-8, so "a+b" becomes "a b". A name without "=" maps
            // to "", and a repeated name keeps its last value.
            parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String uri() {
        return uri;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    /**
     * The last segment of the path.
     */
    public String fileName() {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public byte[] data() {
        return data;
    }
}
