/*
 * Writes every listed path that is a regular file into a new zip at zipPath, with each entry named
 * by the file's base name; directories and missing paths are skipped without error.
 */
package com.fenvidex.businesscardreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips the given files, each under its own name, into one archive. */
public class Archive {
    private final String[] files;
    private final String zipPath;

    public Archive(String[] files, String zipPath) {
        this.files = files;
        this.zipPath = zipPath;
    }

    public void zip() throws IOException {
        byte[] buf = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile())
                    continue;
                // Only the base name is kept, so two files with one name from different folders
                // clash, and putNextEntry throws ZipException on the second.
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buf)) > 0; )
                        zos.write(buf, 0, n);
                }
                zos.closeEntry();
            }
        }
    }
}
