/*
 * Turns a PAC script into a java.net.ProxySelector. The PAC file named in the settings is appended
 * to a few helper functions. Each select call evaluates the whole script in a new scope, calls
 * FindProxyForURL and maps each ';'-separated entry of the answer to an HTTP proxy or a direct
 * connection. Only the script text is kept between calls.
 */
package net.sf.torlevia;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Chooses proxies by the PAC file the settings name: its FindProxyForURL(url, host), run with
 * Rhino, and its "PROXY host:port; DIRECT" answer.
 */
public class PacProxySelector extends java.net.ProxySelector {
    /**
     * Only isPlainHostName, dnsDomainIs and shExpMatch are defined, so a PAC file that calls any
     * other helper throws when FindProxyForURL runs. shExpMatch turns a glob into a regex:
     * "*.local" becomes ^.*\.local$.
     */
    private static final String PAC_FUNCTIONS = String.join("\n",
            "function isPlainHostName(h) { return h.indexOf('.') < 0; }",
            "function dnsDomainIs(h, d) { return h.length >= d.length && h.substring(h.length - d.length) == d; }",
            "function shExpMatch(s, p) {",
            "  return new RegExp('^' + p.split('.').join('\\\\.').split('*').join('.*').split('?').join('.') + '$').test(s);",
            "}", "");
    private final String script;

    private PacProxySelector(String script) {
        this.script = script;
    }

    /**
     * Null when no PAC file is set.
     */
    public static PacProxySelector getProxySelector() {
        String pacFile = Configuration.getPacFile();
        if (Utils.isBlankOrNull(pacFile)) return null;
        // The helpers come first so that the PAC file can call them; the file is read once, at
        // this point.
        return new PacProxySelector(PAC_FUNCTIONS + Utils.readFileAsString(pacFile));
    }

    @Override
    public List<java.net.Proxy> select(URI uri) {
        List<java.net.Proxy> proxies = new ArrayList<java.net.Proxy>();
        Context cx = Context.enter();
        try {
            // Level -1 runs the script in Rhino's interpreter instead of compiling it to classes.
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            // The script is evaluated again on every call, so any top-level state it sets does not
            // carry over between lookups.
            cx.evaluateString(scope, script, "pac", 1, null);
            Function find = (Function) scope.get("FindProxyForURL", scope);
            String answer = Context.toString(find.call(cx, scope, scope, new Object[] {uri.toString(), uri.getHost()}));
            for (String entry : answer.split(";")) {
                String[] parts = entry.trim().split("\\s+");
                // An entry needs exactly a keyword and a host:port. "PROXY p:8080; DIRECT" gives
                // an HTTP proxy at p:8080 followed by NO_PROXY, and a host without a port gets
                // port 80.
                if (parts.length == 2 && (parts[0].equals("PROXY") || parts[0].equals("HTTP"))) {
                    String[] hostPort = parts[1].split(":");
                    proxies.add(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            InetSocketAddress.createUnresolved(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80)));
                } else if (parts[0].equals("DIRECT")) {
                    proxies.add(java.net.Proxy.NO_PROXY);
                }
            }
        } finally {
            // Every enter is paired with an exit, even when the script throws.
            Context.exit();
        }
        // An empty or unrecognised answer falls back to a direct connection, so the list returned
        // is never empty.
        if (proxies.isEmpty()) proxies.add(java.net.Proxy.NO_PROXY);
        return proxies;
    }

    /**
     * Nothing is remembered about failures between select calls.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }
}
