/*
 * Runs an HTTP server that turns each request under /_s_/dyn/ into a reflective call. The
 * request's file name is split at its last underscore into a class name and a public method taking
 * one HttpRequest, and an HttpResponse result becomes the reply body. main loads configuration and
 * runs the licence check before serving. The name stopserver shuts the server down, ending the JVM
 * only when main started it. startServer sets the single static server field and the stop methods
 * clear it, both under the class lock.
 */
package net.sf.torlevia;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.co.torlevia.license.LicenseCheckerNew;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;

/**
 * The program's start: settings, the licence check, then serving. It serves /_s_/dyn/&lt;fully.qualified.Class&gt;_&lt;method&gt; by calling
 * that public method with the request, and /_s_/dyn/stopserver by stopping.
 */
public class Proxy {
    private static final Logger logger = Logger.getLogger(Proxy.class.getName());
    /**
     * Non-null exactly while a server started here has not been stopped; hasRunningIntance reports
     * this.
     */
    private static HttpServer server;
    /**
     * Set only by main and never reset, so it decides whether stopserver also exits the JVM.
     */
    private static boolean runningFromProxy;

    public static void main(String[] args) throws IOException {
        runningFromProxy = true;
        Configuration.init();
        LicenseCheckerNew.verifyProductTypes();
        startServer(Configuration.getPort());
    }

    public static synchronized void startServer(int port) throws IOException {
        // Replaces the field without stopping an earlier server, so callers stop the previous one
        // first, as the tests do.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/_s_/dyn/", Proxy::handle);
        // A cached pool gives concurrent requests their own threads, so one slow handler does not
        // hold up the rest.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        logger.info("Serving on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        try {
            HttpRequest request = new HttpRequest(exchange);
            String name = request.fileName();
            if ("stopserver".equals(name)) {
                // The reply goes out before stopping, because stop(0) or System.exit would leave
                // the client unanswered; the return skips the second respond.
                respond(exchange, 200, "");
                if (runningFromProxy) stopCurrentIntance();
                else stopCurrentIntanceWithOutExit();
                return;
            }
            // For in.co.torlevia.command.VersionUpdater_currentVersion this gives class
            // in.co.torlevia.command.VersionUpdater and method currentVersion. A name without an
            // underscore gives -1, so substring throws and the answer is 404.
            int split = name.lastIndexOf('_');
            // Only a public method whose single parameter is HttpRequest is found; a missing class
            // or method ends in 404.
            Method method = Class.forName(name.substring(0, split)).getMethod(name.substring(split + 1), HttpRequest.class);
            // An instance method gets a new object per request, made through the no-argument
            // constructor.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getDeclaredConstructor().newInstance();
            Object response = method.invoke(target, request);
            // Any other result, null included, leaves an empty body with status 200.
            if (response instanceof HttpResponse) body = ((HttpResponse) response).dataAsString();
        } catch (ReflectiveOperationException | StringIndexOutOfBoundsException e) {
            // An exception thrown inside the called method arrives wrapped, so its cause is logged
            // and returned with 500; lookup and access failures give 404.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            logger.warning("Failed " + exchange.getRequestURI() + ": " + cause);
            status = e instanceof InvocationTargetException ? 500 : 404;
            body = cause.toString();
        } catch (Exception e) {
            // Anything else, such as a failure while building the HttpRequest, is a 500.
            logger.warning("Failed " + exchange.getRequestURI() + ": " + e);
            status = 500;
            body = e.toString();
        }
        respond(exchange, status, body);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, whereas 0 would start a chunked one.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Whether this JVM was started through main.
     */
    public static boolean isRunningFromProxy() {
        return runningFromProxy;
    }

    public static synchronized boolean hasRunningIntance() {
        return server != null;
    }

    public static void stopCurrentIntance() {
        stopCurrentIntanceWithOutExit();
        System.exit(0);
    }

    public static synchronized void stopCurrentIntanceWithOutExit() {
        // A repeat call skips the stop, but the licence is released on every call.
        if (server != null) {
            server.stop(0);
            server = null;
        }
        LicenseCheckerNew.releaseLicense();
    }
}
