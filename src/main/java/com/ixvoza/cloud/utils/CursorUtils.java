/*
 * Closes cursors and Closeable resources from finally blocks, so that a failing close does not
 * replace the exception already being thrown.
 */
package com.ixvoza.cloud.utils;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;

/**
 * Null-safe closers for finally blocks.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    /**
     * Closes the cursor if it is not null and still open, ignoring errors.
     */
    public static void close(Cursor cursor) {
        // Because of the isClosed check, a cursor that is already closed is left alone. Only
        // runtime exceptions are swallowed.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (RuntimeException e) {
                // ignore
            }
        }
    }

    /**
     * Closes a stream, reader, writer or cursor if it is not null, ignoring errors.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed, so a runtime exception from close still
                // propagates.
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
