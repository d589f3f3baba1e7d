/*
 * Extracts every entry of a zip archive into a directory, keeping each entry's relative path below
 * it.
 */
package com.dravibex.iwop.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipTool {

    /**
     * Unzips zipFile into destDir (created once the zip is open), overwriting files of the same
     * name.
     */
    public static boolean unzipFile(File zipFile, File destDir) throws IOException {
        // Opening the archive first means a missing or corrupt file throws before destDir is
        // created.
        ZipFile zip = new ZipFile(zipFile);
        try {
            // This is the only false result; the finally block still closes the archive.
            if (!destDir.exists() && !destDir.mkdirs()) {
                return false;
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names resolve against destDir, so an entry "a/b.txt" lands in
                // destDir/a/b.txt.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are made here because an archive may list files without separate
                // directory entries.
                out.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                // Opening the stream truncates any existing file, which is how files of the same
                // name are overwritten.
                OutputStream os = new FileOutputStream(out);
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                    os.close();
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }
}
