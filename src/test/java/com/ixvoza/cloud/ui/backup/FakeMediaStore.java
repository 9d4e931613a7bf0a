/*
 * An in-memory content provider standing in for the media store in tests. Rows of id, table name
 * and file enter through add, either directly or through the scan_file call. Query, delete and
 * openFile all find their rows through select, which matches the uri's table segment, an optional
 * trailing id and an optional path argument. Query reads each column from the file itself, so size
 * and date follow what is on disk.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's media store as the app reads it (Robolectric has none): the external images, audio and
 * video tables with the columns MediaScanner asks for, the "_data = ?" look-up and delete, and the
 * media scanner's scan_file call that MediaScannerConnection makes for a new camera photo, and the
 * files' content for the thumbnails.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Each row is {Long id, String table, File file}, and select and query read it by these
     * positions.
     */
    private final List<Object[]> rows = new ArrayList<>(); // id, table, file
    private long nextId = 1;

    /** Registers a file as the media scanner would; table is "images", "audio" or "video". */
    public synchronized Uri add(String table, File file) {
        // Ids start at 1 and only ever increase, so a deleted row's id is never handed out again.
        long id = nextId++;
        rows.add(new Object[] {id, table, file});
        return ContentUris.withAppendedId(uri(table), id);
    }

    private static Uri uri(String table) {
        // Any table name other than "images" or "audio" maps to the video uri.
        return table.equals("images") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : table.equals("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /** The rows of the table the uri names (one row for .../ID), matching "_data=?" when given. */
    private List<Object[]> select(Uri uri, String selection, String[] args) {
        List<String> segments = uri.getPathSegments();
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            boolean match = segments.get(1).equals(row[1])
                    && (segments.size() < 4 || segments.get(3).equals(String.valueOf(row[0])))
                    && (selection == null || ((File) row[2]).getPath().equals(args[0]));
            if (match) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // With a null projection the cursor gets these five columns, in this order.
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : select(uri, selection, args)) {
            File file = (File) row[2];
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: values[i] = row[0]; break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: values[i] = file.getName(); break;
                    case MediaStore.MediaColumns.SIZE: values[i] = file.length(); break;
                    // DATE_MODIFIED is in seconds, so a lastModified of 1500 ms gives 1 through
                    // integer division.
                    case MediaStore.MediaColumns.DATE_MODIFIED: values[i] = file.lastModified() / 1000; break;
                    case MediaStore.MediaColumns.DATA: values[i] = file.getPath(); break;
                    // Columns not listed here come back as null instead of failing the query.
                    default: values[i] = null;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Object[]> gone = select(uri, selection, args);
        // Object[] keeps identity equality, so removeAll drops exactly the rows select returned.
        rows.removeAll(gone);
        return gone.size();
    }

    /** MediaStore.scanFile: a new image file becomes a row of the images table. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            // arg is the file path, and the new row's content uri is returned under EXTRA_STREAM;
            // any other method gets an empty bundle.
            out.putParcelable(Intent.EXTRA_STREAM, add("images", new File(arg)));
        }
        return out;
    }

    /** A media file's content: the thumbnails of local media read it, the camera writes it. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Without a selection only the table and id decide the match, so a table uri with no id
        // opens the first file registered in that table.
        List<Object[]> found = select(uri, null, null);
        if (found.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open((File) found.get(0)[2], ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String table = uri.getPathSegments().get(1);
        // The type depends only on the table segment, never on the file's extension.
        return table.equals("images") ? "image/jpeg" : table.equals("audio") ? "audio/mpeg" : "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows come only from add or scan_file; inserting through the resolver records nothing.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
