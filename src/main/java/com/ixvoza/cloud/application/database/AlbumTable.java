/*
 * Stores albums in the SQLite table AlbumTable and maps a file's album, year and artist onto its
 * rows. insertOrUpdate looks up a row by album name, treating null and empty names as one nameless
 * album. It then returns that row's id, inserts a new row, or sets the artist to the
 * ##VARIOUS_ARTISTS## marker when files with one album name disagree on artist. The other row
 * methods update, delete or read a single row by id and log SQL errors instead of throwing them.
 * createTable and dropTable let errors propagate.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.model.ShareItem;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumTable {

    /**
     * Order must match AlbumColumn's declaration order, because insertOrUpdate reads cursor values
     * by enum ordinal (ID 0, NAME 1, YEAR 2, ARTIST 3).
     */
    public final static String[] columns = {
            AlbumColumn.ID.toString(),
            AlbumColumn.NAME.toString(),
            AlbumColumn.YEAR.toString(),
            AlbumColumn.ARTIST.toString()
    };

    public static void createTable(SQLiteDatabase db) {
        // Only name and artist are NOT NULL, so year may be absent; the AUTOINCREMENT id is what
        // insertOrUpdate returns and getById looks up.
        String createQuery = "CREATE TABLE AlbumTable ("
                + AlbumColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + AlbumColumn.NAME + " TEXT NOT NULL, "
                + AlbumColumn.YEAR + " TEXT, "
                + AlbumColumn.ARTIST + " TEXT NOT NULL "
                + ");";

        db.execSQL(createQuery);
    }


    public static void dropTable(SQLiteDatabase db) {

        final String dropQuery = "DROP TABLE IF EXISTS AlbumTable;";
        db.execSQL(dropQuery);
    }



    /**
     * Returns the id of the album row the file belongs to, inserting or adjusting rows as needed.
     */
    public static long insertOrUpdate(SQLiteDatabase database, BridatoFile bridatoFile) {

        long result = -1;

        Cursor cursor = null;

        List<String> args = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append(AlbumColumn.NAME.toString());
        // A null or empty album name matches every nameless row, so such files share one album
        // row; no argument is bound in that case.
        boolean isAlbumNameEmpty = TextUtils.isEmpty(bridatoFile.album);
        if (isAlbumNameEmpty) {
            sql.append(" IS NULL");
            sql.append(" OR ");
            sql.append(AlbumColumn.NAME.toString());
            sql.append(" = ''");
        }
        else {
            sql.append(" = ?");
            args.add(bridatoFile.album);
        }

        String[] whereArgs = new String[args.size()];
        whereArgs = args.toArray(whereArgs);

        String artist;
        String year;

        try {
            cursor = database.query("AlbumTable", columns, sql.toString(), whereArgs, null, null, null);

            ContentValues values = new ContentValues();
            values.put(AlbumColumn.NAME.toString(), bridatoFile.album);
            // Year is stored only for named albums, so a nameless row never gets a year written
            // here.
            if (!isAlbumNameEmpty && !TextUtils.isEmpty(bridatoFile.year)) {
                values.put(AlbumColumn.YEAR.toString(), bridatoFile.year);
            }
            values.put(AlbumColumn.ARTIST.toString(), bridatoFile.artist);

            // No matching row: insert, and the new row id becomes the result.
            if (cursor == null || cursor.getCount() == 0) {
                result = database.insertOrThrow("AlbumTable", null, values);
            }
            else {
                // Only the first matching row is used, and its id stays the result unless a new
                // row is inserted below.
                cursor.moveToFirst();

                result = cursor.getLong(AlbumColumn.ID.ordinal());
                artist = cursor.getString(AlbumColumn.ARTIST.ordinal());
                year = cursor.getString(AlbumColumn.YEAR.ordinal());

                // Nameless album: a null incoming artist counts as equal to an empty stored one.
                // If the artists differ and the row is not already marked, the update reuses the
                // name WHERE clause, so every nameless row gets the marker artist.
                if (isAlbumNameEmpty) {
                    if (!((bridatoFile.artist == null && TextUtils.isEmpty(artist)) || bridatoFile.artist != null && bridatoFile.artist.equals(artist))) {
                        if (!"##VARIOUS_ARTISTS##".equals(artist)) {
                            values.put(AlbumColumn.ARTIST.toString(), "##VARIOUS_ARTISTS##");
                            database.update("AlbumTable", values, sql.toString(), whereArgs);
                        }
                    }
                }
                else {
                    // Named album with a non-empty, different artist. Different years (both empty
                    // counts as equal) mean a separate album and a new row: stored (Hits, 2001, A)
                    // and incoming (Hits, 2003, B) insert. With the same year, an empty stored
                    // artist is filled in; otherwise A versus B gives the row the marker. If this
                    // test fails, a row is inserted only when either artist is empty and both
                    // years are non-null and differ; otherwise the existing id is returned
                    // unchanged.
                    if (!TextUtils.isEmpty(bridatoFile.artist) && !bridatoFile.artist.equals(artist)) {
                        if (!((TextUtils.isEmpty(year) && TextUtils.isEmpty(bridatoFile.year)) || (year != null && year.equals(bridatoFile.year)))) {
                            result = database.insertOrThrow("AlbumTable", null, values);
                        }
                        else if (TextUtils.isEmpty(artist)) {
                            database.update("AlbumTable", values, AlbumColumn.ID.toString() + " = ?", new String[] { String.valueOf(result) });
                        }
                        else if (!artist.equals("##VARIOUS_ARTISTS##")) {
                            values.put(AlbumColumn.ARTIST.toString(), "##VARIOUS_ARTISTS##");
                            database.update("AlbumTable", values, AlbumColumn.ID.toString() + " = ?", new String[] { String.valueOf(result) });
                        }
                    }
                    else if ((TextUtils.isEmpty(bridatoFile.artist) || TextUtils.isEmpty(artist))
                            && year != null && bridatoFile.year != null && !year.equals(bridatoFile.year)) {
                        // This is a different album, even if no artist is provided
                        result = database.insertOrThrow("AlbumTable", null, values);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception ends the method with the result held at that moment: -1, or an
            // existing row id if the failure came after the lookup.
            AppLogger.error("InsertingOrUpdating album failed, reason: ", ex);
        }
        finally {
            CursorUtils.close(cursor);
        }

        return result;
    }

    /**
     * Returns the number of rows changed: 1 when the id exists, 0 when it does not or a
     * SQLException was logged.
     */
    public static int updateArtist(SQLiteDatabase database, long id, String artist) {

        int updateCount = 0;

        try {
            ContentValues values = new ContentValues();
            values.put(AlbumColumn.ARTIST.toString(), artist);
            String sql = AlbumColumn.ID.toString() + " = ?";
            updateCount = database.update("AlbumTable", values, sql, new String[] {
                    String.valueOf(id)
            });
        }
        catch (SQLException e) {
            AppLogger.error(e);
        }

        return updateCount;
    }

    /**
     * A missing id deletes nothing; a SQLException is logged, not thrown.
     */
    public static void deleteById(SQLiteDatabase database, long id) {

        try {
            String sql = AlbumColumn.ID.toString() + " = ?";
            database.delete("AlbumTable", sql, new String[] {
                    String.valueOf(id)
            });
        }
        catch (SQLException e) {
            AppLogger.error(e);
        }
    }

    /**
     * Reads values by column name rather than ordinal into a new ShareItem; returns null when no
     * row has this id or the query fails.
     */
    public static ShareItem getById(SQLiteDatabase db, long albumId) {

        Cursor cursor = null;

        ShareItem shareItem = null;

        try {
            String whereClause = AlbumColumn.ID.toString() + " = ?";
            String [] whereArgs = new String[] { String.valueOf(albumId)};
            cursor = db.query("AlbumTable", columns, whereClause, whereArgs, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                shareItem = new ShareItem();
                shareItem.setModifiedDate(cursor.getLong(cursor.getColumnIndex(AlbumColumn.ID.toString())));
                shareItem.setTitle(cursor.getString(cursor.getColumnIndex(AlbumColumn.NAME.toString())));
                shareItem.setDescription(cursor.getString(cursor.getColumnIndex(AlbumColumn.ARTIST.toString())));
                shareItem.setThumbnailUrl(cursor.getString(cursor.getColumnIndex(AlbumColumn.YEAR.toString())));
            }
        }catch (SQLException e) {
            AppLogger.error(e);
        }finally {
            CursorUtils.close(cursor);
        }
        return shareItem;
    }
}
