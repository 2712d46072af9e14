/*
 * Turns a content Uri into a local file path by copying the content into Global's TEMP_DIR under
 * the last segment of the Uri's path. getFilePathFromURI gets the name from getFileName, calls
 * copy, and returns the copy's absolute path, or null when there is no name or the copy fails.
 * copy opens the stream through the ContentResolver and passes it to IOcopy, which moves the bytes
 * in BUFFER_SIZE chunks.
 */
package com.evrazo.lets8bit.art;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GenericFileProvider extends FileProvider {

    /**
     * Used both as the read chunk size and as the size of the two buffered wrappers in IOcopy.
     */
    private static final int BUFFER_SIZE = 2 * 1024;

    public static String getFilePathFromURI(Context context, Uri contentUri) {

        //copy file and send new file path
        String fileName = getFileName(contentUri);
        if (!TextUtils.isEmpty(fileName)) {
            // The temp file reuses the source's name, so a later copy with the same name
            // overwrites the earlier one.
            File copyFile = new File(Global.get().TEMP_DIR + File.separator + fileName);
            // a failed copy gives no path, as a name-less Uri does
            if (!copy(context, contentUri, copyFile)) return null;
            Log.v("FILE PATH", copyFile.getAbsolutePath());
            return copyFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns the text after the last '/' of the Uri's path; a path with no slash gives null, and
     * one ending in '/' gives an empty name that the caller rejects.
     */
    public static String getFileName(Uri uri) {

        if (uri == null) return null;

        String fileName = null;
        String path = uri.getPath();
        int cut = path.lastIndexOf('/');
        if (cut != -1) fileName = path.substring(cut + 1);

        return fileName;
    }

    /** Returns whether the whole content was copied into dstFile. */
    public static boolean copy(Context context, Uri srcUri, File dstFile) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(srcUri);

            // openInputStream may return null; that counts as a failed copy.
            if (inputStream == null) return false;

            try {
                // FileOutputStream creates the file or truncates an existing one.
                OutputStream outputStream = new FileOutputStream(dstFile);
                IOcopy(inputStream, outputStream);
                outputStream.close();
            } finally {
                // The input is closed even if the copy throws, and the exception then reaches the
                // outer catch.
                inputStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns the number of bytes copied; closing the buffered wrappers also closes the streams
     * passed in.
     */
    public static int IOcopy(InputStream input, OutputStream output) throws Exception, IOException {

        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            // Flushes buffered bytes before the finally block closes the streams.
            out.flush();
        } finally {
            // Close errors are only logged, so they cannot replace an exception thrown by the copy
            // loop.
            try {
                out.close();
            } catch (IOException e) {
                Log.e(e.getMessage(), e.toString());
            }
            try {
                in.close();
            } catch (IOException e) {
                Log.e(e.getMessage(), e.toString());
            }
        }
        return count;
    }

}
