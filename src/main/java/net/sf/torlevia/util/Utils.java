/*
 * Collects static helpers the rest of the program calls directly: joining and normalising paths,
 * reading and writing files and URLs, running external commands, JSON and URL encoding, and simple
 * map serialisation. Most methods stand alone. readCachedFile shares two maps keyed by path, one
 * holding bytes and one holding modification times, and is synchronized so those maps stay in
 * step. Reading goes through readFile, which turns an IOException into an unchecked exception,
 * while writeFile and readURL log the failure or return null instead of throwing.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Static helpers for paths, files, URLs, commands and strings shared by the server's parts.
 */
public class Utils {
    private static final Logger logger = Logger.getLogger(Utils.class.getName());
    /**
     * Both maps are keyed by the path string as given, so two spellings of one file are cached
     * separately.
     */
    private static final Map<String, byte[]> fileCache = new HashMap<String, byte[]>();
    private static final Map<String, Long> fileCacheTimes = new HashMap<String, Long>();

    /**
     * Joins the parts with a single "/" between them; null parts are skipped.
     */
    public static String concatPaths(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null) continue;
            if (sb.length() == 0) {
                sb.append(part);
                continue;
            }
            boolean endsWithSep = sb.charAt(sb.length() - 1) == '/' || sb.charAt(sb.length() - 1) == '\\';
            boolean startsWithSep = part.startsWith("/") || part.startsWith("\\");
            // Only one separator is dropped: "a/" and "/b" give "a/b", and "a" and "b" give "a/b".
            // A leading null or empty part leaves the next part as the start.
            if (endsWithSep && startsWithSep) sb.append(part.substring(1));
            else if (endsWithSep || startsWithSep) sb.append(part);
            else sb.append("/").append(part);
        }
        return sb.toString();
    }

    /**
     * Backslashes become "/", and "." and ".." segments are resolved.
     */
    public static String makePathOSIndependent(String path) {
        if (path == null) return null;
        path = path.replace('\\', '/');
        boolean absolute = path.startsWith("/");
        boolean trailing = path.endsWith("/") && path.length() > 1;
        LinkedList<String> segments = new LinkedList<String>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) continue;
            // A ".." removes the previous segment unless that segment is itself "..". So "a/../b"
            // gives "b", "../../x" keeps both, and at the root of an absolute path ".." is
            // dropped, so "/../x" gives "/x".
            if (segment.equals("..") && !segments.isEmpty() && !segments.getLast().equals("..")) {
                segments.removeLast();
            } else if (!(segment.equals("..") && absolute)) {
                segments.add(segment);
            }
        }
        String result = (absolute ? "/" : "") + String.join("/", segments);
        // Keeps a trailing slash from the input, as in "C:\a\..\b\" becoming "C:/b/"; the length
        // check leaves the root "/" alone.
        if (trailing && !result.endsWith("/")) result += "/";
        return result;
    }

    /**
     * Writes the data to the path, creating missing folders; overwrite false appends.
     */
    public static void writeFile(byte[] data, String path, boolean overwrite) {
        int length = data.length;
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // The append flag is the inverse of overwrite. Any IOException is logged and swallowed, so
        // callers get no error back.
        try (FileOutputStream out = new FileOutputStream(file, !overwrite)) {
            out.write(data, 0, length);
        } catch (IOException e) {
            logger.warning("Could not write " + path + ": " + e.getMessage());
        }
    }

    public static void writeFile(String data, String path, boolean overwrite) {
        writeFile(data.getBytes(StandardCharsets.UTF_8), path, overwrite);
    }

    public static byte[] readURL(String url) {
        return readURL(url, true);
    }

    /**
     * Returns null when the URL cannot be read; the failure is logged only when logFailure is set.
     */
    public static byte[] readURL(String url, boolean logFailure) {
        try {
            // Any exception, including a malformed URL, becomes a null result.
            return readURLThrowException(url);
        } catch (Exception e) {
            if (logFailure) logger.info("Could not read " + url + ": " + e);
            return null;
        }
    }

    public static byte[] readURLThrowException(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String getAbsolutePath(File file, boolean osIndependent) {
        String path = file.getAbsolutePath();
        return osIndependent ? makePathOSIndependent(path) : path;
    }

    private static String osName() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    /**
     * Runs the command, waits for it to end and returns what it printed (errors included), trimmed.
     */
    public static String executeCommand(String[] command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot stall on a full pipe. Merging
        // stderr into stdout leaves only one stream to drain.
        byte[] output = process.getInputStream().readAllBytes();
        process.waitFor();
        return getString(output).trim();
    }

    public static String executeCommand(String command) throws IOException, InterruptedException {
        // No shell is involved: getCommandTokens splits the line, and each token is passed to the
        // process as one argument.
        return executeCommand(getCommandTokens(command));
    }

    /**
     * Splits a command line at spaces; a part in double quotes stays whole, without its quotes.
     */
    public static String[] getCommandTokens(String command) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        boolean hasToken = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
                // A quote marks a token even when nothing follows it, so the line a "b c" "" gives
                // three tokens: a, b c and an empty one. Quotes can also join text, so x"y z"
                // gives xy z.
                hasToken = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (hasToken) tokens.add(token.toString());
                token.setLength(0);
                hasToken = false;
            } else {
                token.append(c);
                hasToken = true;
            }
        }
        if (hasToken) tokens.add(token.toString());
        return tokens.toArray(new String[0]);
    }

    /**
     * Numbers and booleans are written as they are, everything else as a JSON string.
     */
    public static String toJSON(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> entry = it.next();
            Object value = entry.getValue();
            sb.append(quoted(makeString("" + entry.getKey()))).append(":");
            // A null value is written as the bare literal null, while a null key becomes the
            // quoted string "null".
            if (value instanceof Number || value instanceof Boolean || value == null) sb.append(value);
            else sb.append(quoted(makeString(value.toString())));
            if (it.hasNext()) sb.append(",");
        }
        return sb.append("}").toString();
    }

    /**
     * The file's bytes, read again only when the file has changed since the last read.
     */
    public static synchronized byte[] readCachedFile(String path) {
        File file = new File(path);
        Long modified = file.lastModified();
        // The first call finds no stored time, so it always reads; later calls reread only when
        // lastModified differs. For a missing file lastModified is 0 and readFile throws, so
        // nothing is cached.
        if (!modified.equals(fileCacheTimes.get(path))) {
            fileCache.put(path, readFile(file));
            fileCacheTimes.put(path, modified);
        }
        return fileCache.get(path);
    }

    public static void createDirectory(String path) {
        new File(path).mkdirs();
    }

    public static void createNewFile(String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        file.createNewFile();
    }

    public static boolean isBlankOrNull(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Escapes the text for use inside a JSON string.
     */
    public static String makeString(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String quoted(String s) {
        return "\"" + s + "\"";
    }

    /**
     * URL-encodes the text as UTF-8; null gives "".
     */
    public static String encode(String s) {
        if (s == null) return "";
        try {
            // URLEncoder writes a space as "+" and encodes "=" and "&", which mapToString relies
            // on.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public static String getFormattedDateForFile(Date date) {
        // The pattern uses underscores instead of colons or spaces, giving
        // year_month_day__hour_minute_second_millis. Such names sort by time and are legal file
        // names.
        return new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss_SSS").format(date);
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, which ends the recursion. The
        // result only tells whether the top path itself was deleted, so a missing path gives
        // false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteFile(child.getPath());
        }
        return file.delete();
    }

    /**
     * "-name value" pairs become map entries keyed by the name without its dash.
     */
    public static HashMap<String, String> parseCLInput(String[] args) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Arguments are read two at a time, and a trailing unpaired one is ignored:
        // {"-host","h","-port"} gives {host=h}. substring(1) drops the first character whatever it
        // is.
        for (int i = 0; i + 1 < args.length; i += 2) {
            map.put(args[i].substring(1), args[i + 1]);
        }
        return map;
    }

    /**
     * Masks the value of the key's "key=value" line in properties text.
     */
    public static String hideProperty(String key, String propertiesText) {
        if (propertiesText == null) return null;
        // In multiline mode each line is matched on its own. The key is quoted so dots are
        // literal, and everything after "=" or ":" is replaced, so "mail.password = s" becomes
        // "mail.password =_masked_".
        return propertiesText.replaceAll("(?m)^(\\s*" + java.util.regex.Pattern.quote(key) + "\\s*[=:]).*$", "$1_masked_");
    }

    /**
     * Writes the map as URL-encoded "key=value" pairs joined by "&"; stringToMap reads it back.
     */
    public static String mapToString(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("&");
            // Keys and values go through string concatenation, so a null becomes the text "null"
            // and stringToMap returns that string, not null.
            sb.append(encode("" + entry.getKey())).append("=").append(encode("" + entry.getValue()));
        }
        return sb.toString();
    }

    public static Map<String, String> stringToMap(String s) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            // The limit of 2 keeps any further "=" inside the value, and a pair without "=" maps
            // to "".
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    private static String decode(String s) {
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * A missing or unreadable file throws an unchecked exception.
     */
    public static String readFileAsString(String path) {
        return readFileAsString(new File(path));
    }

    public static String readFileAsString(File file) {
        return getString(readFile(file));
    }

    public static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // The IOException is wrapped as the cause so callers need not declare it.
            throw new RuntimeException("Could not read " + file.getPath(), e);
        }
    }
}
