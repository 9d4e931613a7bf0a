package com.ixvoza.lib.sec.util;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Null-tolerant closers for finally blocks, where the resource may never have been opened.
 */
public final class IoUtils {

    /**
     * Closes the cursor if it is not NULL.
     * @param cursor cursor to close
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Closes the pw if it is not NULL.
     * @param pw writer to close
     */
    public static void closeQuietly(PrintWriter pw) {
        if (pw != null) {
            pw.close();
        }
    }

    /**
     * Closes the reader ignoring any exception.
     * @param reader reader
     */
    public static void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                // An IOException from close is swallowed so it cannot replace an exception thrown
                // in the try body.
                reader.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
