/*
 * Unpacks a zip file entry by entry into a destination folder, streaming each file straight out of
 * the zip.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Extracts every entry of the zip under destFolder, sub-folders included.
     */
    public void unzip(String zipPath, String destFolder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                // Entry names are taken as paths relative to destFolder, so "a/b.txt" lands in
                // destFolder/a/b.txt.
                File file = new File(destFolder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made here because a file entry can come without a folder
                    // entry before it. Files.copy reads only the current entry's bytes and
                    // replaces an existing file.
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
