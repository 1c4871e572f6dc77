package in.co.torlevia.command;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.config.TestInstall;
import net.sf.torlevia.util.Utils;

/**
 * Stands in for the vendor's installer jars: reads &lt;install path=".." marker=".." version=".."/&gt;
 * from the XML it is given and writes installed_&lt;marker&gt; under the path; given a version, it
 * lays down the shipped files as a new install and writes that version in config/version.txt.
 */
public class FakeInstaller {
    public static void main(String[] args) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get(args[0])));
        String path = attribute(xml, "path");
        Utils.writeFile(xml, Utils.concatPaths(path, "installed_" + attribute(xml, "marker")), true);
        String version = attribute(xml, "version");
        if (version != null) {
            TestInstall.ship(new File(path));
            Utils.writeFile("Version\n" + version + "\n", Utils.concatPaths(path, "config", "version.txt"), true);
        }
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
