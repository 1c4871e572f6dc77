package net.sf.torlevia.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.sf.torlevia.util.Utils;

/**
 * A temporary install folder for tests: the checkout's shipped settings, version and update
 * scripts, the given user settings, and Configuration initialised on it.
 */
public class TestInstall {
    public static File create(String... userSettings) throws Exception {
        File base = Files.createTempDirectory("install").toFile();
        File userdata = new File(base, "userdata");
        ship(base);
        Utils.writeFile(String.join("\n", userSettings) + "\n", new File(userdata, "config/user.properties").getPath(), true);
        Configuration.init(base.getPath(), userdata.getPath());
        return base;
    }

    /** Copies the checkout's shipped settings, version and update scripts into the folder. */
    public static void ship(File base) throws Exception {
        new File(base, "config").mkdirs();
        for (String shipped : new String[] {"config/server.properties", "config/version.txt", "updates"}) {
            try (Stream<Path> files = Files.walk(Paths.get(shipped))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, base.toPath().resolve(file.toString()), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
