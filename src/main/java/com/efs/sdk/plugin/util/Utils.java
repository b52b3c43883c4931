/*
 * Copies byte streams for the tracer's outputs, either into a plain file or as one entry of a zip
 * being written.
 */
package com.efs.sdk.plugin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {

    /**
     * The destination is created or truncated, and its parent folder must already exist.
     */
    public static void copyFileUsingStream(File source, File dest) throws IOException {
        try (InputStream is = new FileInputStream(source); OutputStream os = new FileOutputStream(dest)) {
            copy(is, os);
        }
    }

    /**
     * Writes the whole stream as one entry, then closes the entry and the stream.
     */
    public static void addZipEntry(ZipOutputStream zipOutputStream, ZipEntry zipEntry, InputStream inputStream) throws IOException {
        try {
            zipOutputStream.putNextEntry(zipEntry);
            copy(inputStream, zipOutputStream);
            zipOutputStream.closeEntry();
        } finally {
            // Closes only the input. The ZipOutputStream stays open because the caller keeps
            // adding entries to it.
            inputStream.close();
        }
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
    }
}
