package net.sf.torlevia.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sf.torlevia.util.Utils;

/**
 * A temporary install folder for tests: the checkout's default settings, the given user settings,
 * and Configuration initialised on it.
 */
public class TestInstall {
    public static File create(String... userSettings) throws Exception {
        File base = Files.createTempDirectory("install").toFile();
        File userdata = new File(base, "userdata");
        new File(base, "config").mkdirs();
        Files.copy(Paths.get("config", "server.properties"), new File(base, "config/server.properties").toPath());
        Utils.writeFile(String.join("\n", userSettings) + "\n", new File(userdata, "config/user.properties").getPath(), true);
        Configuration.init(base.getPath(), userdata.getPath());
        return base;
    }
}
