/*
 * Stores and queries rows of RemoteFileTable in an Android SQLite database, one row per remote
 * file, keyed by repository, parent path and name. Schema setup and upgrades live here as static
 * methods. So do an upsert that also resolves the MIME type id and, for audio, the album row, and
 * deletions by path, revision, page or purge order. Many readers first turn a MIME prefix into ids
 * through MimeTypeDao, then build SQL by hand and return an open Cursor that the caller must
 * close; several return null when no ids are found or the query fails. Positional column reads use
 * MediaItemColumn ordinals against the shared projection array, so that enum and the array must
 * stay in step.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.BuildFlags;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.service.network.state.NetworkType;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides all database methods for all operations with values from RemoteFileTable
 */

public class RemoteFileDao {

    /**
     * The UNIQUE constraint on repository, parent path and name is the same key
     * insertOrUpdateOnPage searches on, so a plain insert of an existing key fails with a
     * constraint error. SQLite enforces the foreign key to MimeTypeTable only when foreign keys
     * are switched on for the connection. AUTOINCREMENT keeps row ids from being reused after
     * deletes.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "RemoteFileTable" + " ("
                + MediaItemColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + MediaItemColumn.REVISION + " INTEGER NOT NULL, "
                + MediaItemColumn.NAME + " TEXT NOT NULL, "
                + MediaItemColumn.REPOSITORY + " TEXT NOT NULL, "
                + MediaItemColumn.PARENT_PATH + " TEXT NOT NULL, "
                + MediaItemColumn.MIME_TYPE_ID + " INTEGER, "
                + MediaItemColumn.ALBUM_ID + " INTEGER NULL, "
                + MediaItemColumn.BYTE_SIZE + " INTEGER, "
                + MediaItemColumn.TIMESTAMP + " INTEGER, "
                + MediaItemColumn.CHECKSUM + " TEXT, "
                + MediaItemColumn.NETWORK_CONDITION + " INTEGER, "
                + MediaItemColumn.SQUARE_ALTERNATE + " TEXT, "
                + MediaItemColumn.LARGE_ALTERNATE + " TEXT, "
                + MediaItemColumn.CONTENT_TOKEN + " TEXT, "
                + MediaItemColumn.PAGE_NUMBER + " INTEGER, "
                + MediaItemColumn.TITLE + " TEXT, "
                + MediaItemColumn.ALBUM + " TEXT, "
                + MediaItemColumn.TRACK + " INTEGER, "
                + MediaItemColumn.YEAR + " TEXT, "
                + MediaItemColumn.ARTIST + " TEXT, "
                + MediaItemColumn.UI_SORT_ON + " TEXT, "
                + MediaItemColumn.PURGE_ORDER + " TEXT, "
                + MediaItemColumn.DURATION + " INTEGER, "
                + MediaItemColumn.CAPTURE_DATE + " INTEGER, "
                + MediaItemColumn.WIDTH + " INTEGER, "
                + MediaItemColumn.HEIGHT + " INTEGER, "
                + MediaItemColumn.BITRATE + " FLOAT, "
                + MediaItemColumn.THUMBNAIL + " TEXT, "
                + "UNIQUE(" + MediaItemColumn.REPOSITORY + ", " + MediaItemColumn.PARENT_PATH + ", " + MediaItemColumn.NAME + "),"
                + "FOREIGN KEY(" + MediaItemColumn.MIME_TYPE_ID + ") REFERENCES " + "MimeTypeTable" + "(" + MimeTypeColumns.ID + ") );");
    }

    /**
     * Fully qualified names of all 28 columns, in table order. Code reading a cursor built from
     * this array calls getLong or getString with MediaItemColumn.X.ordinal(), so the entry order
     * here must match the constant order of MediaItemColumn. Inserting or reordering an entry
     * shifts every positional read. countAlbums declares a local array with the same name that
     * hides this one.
     */
    public static final String[] projection = {
            "RemoteFileTable" + "." + MediaItemColumn.ID.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.REVISION.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.NAME.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.REPOSITORY.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.PARENT_PATH.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.MIME_TYPE_ID.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.ALBUM_ID.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.BYTE_SIZE.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.TIMESTAMP.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.CHECKSUM.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.NETWORK_CONDITION.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.SQUARE_ALTERNATE.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.LARGE_ALTERNATE.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.CONTENT_TOKEN.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.PAGE_NUMBER.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.TITLE.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.ALBUM.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.TRACK.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.YEAR.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.ARTIST.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.UI_SORT_ON.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.PURGE_ORDER.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.DURATION.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.CAPTURE_DATE.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.WIDTH.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.HEIGHT.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.BITRATE.toString(),
            "RemoteFileTable" + "." + MediaItemColumn.THUMBNAIL.toString()
    };

    /**
     * IF EXISTS makes the drop a no-op when the table is missing instead of raising an SQL error.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "RemoteFileTable" + ";");
    }

    /**
     * inserts or updates bridatoFile
     *
     * @param db        database
     * @param bridatoFile file for inserting
     * @return inserted id
     */
    public static long insertOrUpdate(SQLiteDatabase db, BridatoFile bridatoFile) {
        // Page 0 is not greater than 0, so PAGE_NUMBER is left out of the values: a new row gets
        // NULL there and an existing row keeps its stored page.
        return insertOrUpdateOnPage(db, bridatoFile, 0);
    }

    /**
     * Inserts the file, or updates the row with the same name, parent path and repository, and
     * writes the row id back into bridatoFile.id. Optional fields go into the values only when they
     * differ from their "unset" marker. An update changes only the columns present in the values,
     * so an unset field leaves the stored value as it is rather than clearing it. On an
     * SQLException the error is logged and the id is returned as it stood before the failing
     * statement.
     */
    public static long insertOrUpdateOnPage(SQLiteDatabase db, BridatoFile bridatoFile, int page) {
        // Declared outside the try so the finally block can close it on every path, including when
        // the lookup query itself throws.
        Cursor cursor = null;
        try {
            boolean audioMimeType = false;
            // The MIME type id is resolved before the values are built because MIME_TYPE_ID is
            // written further down only once the id is no longer UNSET_ID. The resolved id also
            // stays on the object, so a second call with the same object skips the lookup.
            if (BridatoFile.UNSET_ID.longValue() == bridatoFile.mimeTypeId) {
                bridatoFile.mimeTypeId = MimeTypeDao.getOrInsertMimeTypeId(db, bridatoFile.mimeType);
            }

            // Only a non-empty mime type starting with "audio/" counts as audio: "audio/mpeg"
            // does, while "video/mp4", null or "" do not. For non-audio files ALBUM_ID is never
            // put into the values, so an update keeps any album id already stored.
            if (!TextUtils.isEmpty(bridatoFile.mimeType) && bridatoFile.mimeType.startsWith("audio/")) {
                audioMimeType = true;
            }

            if (audioMimeType) {
                // AlbumTable.insertOrUpdate runs before the file row is written, and its returned
                // id goes into ALBUM_ID below, so the album row exists by the time the file refers
                // to it.
                bridatoFile.albumId = AlbumTable.insertOrUpdate(db, bridatoFile);
            }

            // Keys are the column names from MediaItemColumn.toString(), the same names
            // createTable uses.
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaItemColumn.NAME.toString(), bridatoFile.name);
            if (bridatoFile.checksum != null) {
                contentValues.put(MediaItemColumn.CHECKSUM.toString(), bridatoFile.checksum);
            }
            // Size, timestamp, revision, repository and parent path are always written, on update
            // as well, so a caller cannot leave them untouched. Repository, parent path and name
            // must be non-null because those columns are NOT NULL.
            contentValues.put(MediaItemColumn.BYTE_SIZE.toString(), bridatoFile.byteSize);
            contentValues.put(MediaItemColumn.TIMESTAMP.toString(), bridatoFile.timestamp);
            // This is the revision an insert stores; on update it may be replaced further down by
            // a higher revision already in the row.
            contentValues.put(MediaItemColumn.REVISION.toString(), bridatoFile.localRevision);
            contentValues.put(MediaItemColumn.REPOSITORY.toString(), bridatoFile.repository);
            contentValues.put(MediaItemColumn.PARENT_PATH.toString(), bridatoFile.parentPath);

            if (page > 0) {
                contentValues.put(MediaItemColumn.PAGE_NUMBER.toString(), page);
            }

            // CONTENT_TOKEN is written even when null, so an update with no token clears the
            // stored one, unlike the null-guarded fields around it.
            contentValues.put(MediaItemColumn.CONTENT_TOKEN.toString(), bridatoFile.contentToken);
            if (BridatoFile.UNSET_ID.longValue() != bridatoFile.mimeTypeId) {
                contentValues.put(MediaItemColumn.MIME_TYPE_ID.toString(), bridatoFile.mimeTypeId);
            }

            if (audioMimeType) {
                contentValues.put(MediaItemColumn.ALBUM_ID.toString(), bridatoFile.albumId);
            }

            if (bridatoFile.title != null) {
                contentValues.put(MediaItemColumn.TITLE.toString(), bridatoFile.title);
            }

            {
                // UI_SORT_ON sets the ordering in queryFilesByMimeTypes, and PURGE_ORDER is the
                // value purgeFilesByPurgeOrder tests against its range. Leaving either null here
                // keeps the old value those methods see.
                if (bridatoFile.uiSortOn != null) {
                    contentValues.put(MediaItemColumn.UI_SORT_ON.toString(), bridatoFile.uiSortOn);
                }

                if (bridatoFile.purgeOrder != null) {
                    contentValues.put(MediaItemColumn.PURGE_ORDER.toString(), bridatoFile.purgeOrder);
                }
            }


            if (bridatoFile.album != null) {
                contentValues.put(MediaItemColumn.ALBUM.toString(), bridatoFile.album);
            }

            // Zero is the unset marker for track and duration, so a real track 0 or a zero
            // duration is never written by this method; an existing non-zero value would stay.
            if (bridatoFile.track != 0) {
                contentValues.put(MediaItemColumn.TRACK.toString(), bridatoFile.track);
            }

            if (bridatoFile.year != null) {
                contentValues.put(MediaItemColumn.YEAR.toString(), bridatoFile.year);
            }

            if (bridatoFile.artist != null) {
                contentValues.put(MediaItemColumn.ARTIST.toString(), bridatoFile.artist);
            }

            if (bridatoFile.duration != 0) {
                contentValues.put(MediaItemColumn.DURATION.toString(), bridatoFile.duration);
            }

            // -1 is the unset marker for capture date, width, height and bitrate. Example: a file
            // with width -1 leaves WIDTH untouched on update and NULL on insert, while width 1920
            // is written.
            if (-1L != bridatoFile.captureDate) {
                contentValues.put(MediaItemColumn.CAPTURE_DATE.toString(), bridatoFile.captureDate);
            }

            if (-1 != bridatoFile.width) {
                contentValues.put(MediaItemColumn.WIDTH.toString(), bridatoFile.width);
            }

            if (-1 != bridatoFile.height) {
                contentValues.put(MediaItemColumn.HEIGHT.toString(), bridatoFile.height);
            }

            if (-1.0F != bridatoFile.bitrate) {
                contentValues.put(MediaItemColumn.BITRATE.toString(), bridatoFile.bitrate);
            }

            if (bridatoFile.networkCondition != null) {
                try {
                    // The string must match a NetworkType constant name exactly, or Enum.valueOf
                    // throws IllegalArgumentException. That is logged, and only this column is
                    // skipped; the rest of the row is still written. The stored value is the
                    // constant's ordinal, so reordering NetworkType changes the meaning of rows
                    // already saved.
                    contentValues.put(MediaItemColumn.NETWORK_CONDITION.toString(), NetworkType.valueOf(bridatoFile.networkCondition).ordinal());
                } catch (Exception e) {
                    AppLogger.error("Could not parse network condition, reason: ", e);
                }
            }

            if (bridatoFile.squareAlternate != null) {
                contentValues.put(MediaItemColumn.SQUARE_ALTERNATE.toString(), bridatoFile.squareAlternate);
            }

            if (bridatoFile.largeAlternate != null) {
                contentValues.put(MediaItemColumn.LARGE_ALTERNATE.toString(), bridatoFile.largeAlternate);
            }

            if (bridatoFile.thumbnail != null) {
                contentValues.put(MediaItemColumn.THUMBNAIL.toString(), bridatoFile.thumbnail);
            }

            // The lookup key is name, parent path and repository, the table's UNIQUE key, so at
            // most one row can match.
            StringBuilder where = new StringBuilder();
            where.append(MediaItemColumn.NAME.toString());
            where.append(" = ? ");
            where.append(" AND ");
            where.append(MediaItemColumn.PARENT_PATH.toString());
            where.append(" = ? ");
            where.append(" AND ");
            where.append(MediaItemColumn.REPOSITORY.toString());
            where.append(" = ? ");

            // Argument order follows the placeholders in the clause: name, then parent path, then
            // repository.
            String[] args = new String[]{
                    bridatoFile.name, bridatoFile.parentPath, bridatoFile.repository
            };

            // The full projection is queried so that ID and REVISION can be read by their
            // MediaItemColumn ordinals.
            cursor = db.query("RemoteFileTable", projection, where.toString(), args, null, null, null);
            if (null != cursor && 0 != cursor.getCount()) {
                cursor.moveToFirst();
                // The existing row id goes onto the object before the update, so it is returned
                // even if the update then fails.
                bridatoFile.id = cursor.getLong(MediaItemColumn.ID.ordinal());

                // When the stored revision is higher, it wins, and bridatoFile.localRevision is
                // raised to match, so a write carrying an older revision never lowers it. Example:
                // stored 7 and incoming 5 leave both the row and the object at 7; incoming 9
                // writes 9.
                long serverRevision = cursor.getLong(MediaItemColumn.REVISION.ordinal());
                if (serverRevision > bridatoFile.localRevision) {
                    // keep the newer revision already stored
                    bridatoFile.localRevision = serverRevision;
                    contentValues.put(MediaItemColumn.REVISION.toString(), bridatoFile.localRevision);
                }

                // The update reuses the lookup's clause and arguments, so it touches exactly the
                // found row, and only the columns present in contentValues.
                db.update("RemoteFileTable", contentValues, where.toString(), args);
            } else {
                // insertOrThrow raises SQLException on a constraint failure. The catch below logs
                // it and leaves bridatoFile.id unchanged.
                bridatoFile.id = db.insertOrThrow("RemoteFileTable", null, contentValues);
            }
        } catch (SQLException e) {
            // Only SQLException is caught; other exception types reach the caller, and the finally
            // block still closes the cursor.
            AppLogger.error("InsertingOrUpdating file failed, reason: " + bridatoFile.toString(), e);
        } finally {
            CursorUtils.close(cursor);
        }

        // The id returned is whatever bridatoFile.id holds: the found or newly inserted row id, or
        // its earlier value when an SQLException came before assignment.
        return bridatoFile.id;
    }

    /**
     * Every row with the given checksum gets the same square alternate, so identical content
     * stored under several paths shares one value. The result is the number of rows changed, not a
     * row id: two files sharing the checksum give 2, an unknown checksum gives 0.
     */
    public static int updateSquareAlternate(SQLiteDatabase db, String thumbnailId, String checkSum) {
        int resultID;
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaItemColumn.SQUARE_ALTERNATE.toString(), thumbnailId);
        String whereClause = MediaItemColumn.CHECKSUM.toString() + "=?";
        String[] whereArgs = {checkSum};
        resultID = db.update("RemoteFileTable", contentValues, whereClause, whereArgs);
        return resultID;
    }

    /**
     * Looks up one file by the table's unique key and returns its BYTE_SIZE. A result of 0 covers
     * a zero-byte file, a missing row and a failed query alike, so callers cannot tell these apart
     * from the value alone.
     */
    public static long getByteSize(SQLiteDatabase db, String repository, String path, String name) {
        StringBuilder Where = new StringBuilder();

        Where.append(MediaItemColumn.REPOSITORY);
        Where.append(" =? AND ");
        Where.append(MediaItemColumn.PARENT_PATH);
        Where.append(" = ? AND ");
        Where.append(MediaItemColumn.NAME);
        Where.append(" =?");

        String[] whereVal = new String[]{
                repository, path, name
        };

        Cursor c = null;
        try {
            c = db.query("RemoteFileTable", projection, Where.toString(), whereVal,
                    null, null, null);

            if (c != null && c.moveToFirst()) {
                // Here the column is found by name rather than by ordinal, so this read does not
                // depend on projection order.
                long size = c.getLong(c.getColumnIndex(MediaItemColumn.BYTE_SIZE.toString()));
                return size;
            }
        } catch (Exception e) {
            AppLogger.error("Querying files by names failed, reason: ", e);
        } finally {
            CursorUtils.close(c);
        }
        return 0;
    }

    /**
     * Find files for specific folderID
     *
     * @param db       database
     * @param folderId find all files in folder with folderId
     * @return all files in folder with folderId
     */
    public static Cursor queryFilesByIds(SQLiteDatabase db, long folderId) {
        // Implicit join of three aliased tables: A is the file, B supplies the MIME type text, and
        // C is the folder picked by folderId.
        StringBuilder tables = new StringBuilder();
        tables.append("RemoteFileTable").append(" A, ").append("MimeTypeTable").append(" B, ").append("FolderTable").append(" C ");
        String[] columns = {"A.*, B." + MimeTypeColumns.MIME_TYPE.toString()};

        // folderId goes into the SQL as a number literal. The parent path test accepts both
        // spellings of a child path. With folder parent "/music/" and name "rock", the first form
        // matches files in "/music/rock"; with parent "/music" and name "rock", the form that
        // inserts "/" matches the same path. Only direct children match, since these are equality
        // tests, and files without a MimeTypeTable row are dropped by the join.
        StringBuilder where = new StringBuilder();
        where.append(folderId);
        where.append(" = C.").append(ItemColumn.ID);
        where.append(" AND A.").append(MediaItemColumn.REPOSITORY);
        where.append(" = C.").append(ItemColumn.REPOSITORY);
        where.append(" AND A.").append(MediaItemColumn.MIME_TYPE_ID);
        where.append(" = B.").append(MimeTypeColumns.ID);
        where.append(" AND (A.").append(MediaItemColumn.PARENT_PATH);
        where.append(" = C.").append(ItemColumn.PARENT_PATH).append(" || C.").append(ItemColumn.NAME);
        where.append(" OR A.").append(MediaItemColumn.PARENT_PATH);
        where.append(" = C.").append(ItemColumn.PARENT_PATH).append(" || \"/\" || C.").append(ItemColumn.NAME).append(")");

        StringBuilder orderBy = new StringBuilder();
        // COLLATE NOCASE sorts names without regard to ASCII case, so "b.jpg" comes after "A.jpg"
        // rather than before it.
        orderBy.append("A.").append(MediaItemColumn.NAME).append(" COLLATE NOCASE ASC");

        Cursor c = null;
        try {
            c = db.query(tables.toString(), columns, where.toString(), null,
                    null, null, orderBy.toString());
        } catch (Exception e) {
            AppLogger.error("Querying files by IDs failed, reason: ", e);
        }

        // Null when the query throws; otherwise the caller owns the open cursor and must close it.
        return c;
    }


    /**
     * Same folder listing as queryFilesByIds(db, folderId), narrowed to the MIME type ids
     * collected for type, with those ids and folderId bound as arguments. When no ids are
     * collected, the method returns null without querying, so callers must handle null even when
     * nothing failed.
     */
    public static Cursor queryFilesByMimeTypesInFolder(SQLiteDatabase db, String type, long folderId) {
        StringBuilder tables = new StringBuilder();
        tables.append("RemoteFileTable").append(" A, ").append("MimeTypeTable").append(" B, ").append("FolderTable").append(" C ");
        String[] columns = {"A.*, B." + MimeTypeColumns.MIME_TYPE};

        StringBuilder where = new StringBuilder();

        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, type);

        List<String> whereArgs = new ArrayList<>();
        if (!mimeTypeIDs.isEmpty()) {
            where.append("A.").append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");
            // The first id pairs with the "?" opened just above, and each later id adds ",?", so
            // placeholders and arguments stay equal in number. Example: ids [2, 5, 9] give "IN
            // (?,?,?)" with arguments "2", "5", "9".
            whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
            for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }
            where.append(") AND ?");
            // folderId is added last because its "?" follows the IN list in the clause.
            whereArgs.add(String.valueOf(folderId));

            where.append(" = C.").append(ItemColumn.ID);
            where.append(" AND A.").append(MediaItemColumn.REPOSITORY);
            where.append(" = C.").append(ItemColumn.REPOSITORY);
            where.append(" AND A.").append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" = B.").append(MimeTypeColumns.ID);
            where.append(" AND (A.").append(MediaItemColumn.PARENT_PATH);
            where.append(" = C.").append(ItemColumn.PARENT_PATH).append(" || C.").append(ItemColumn.NAME);
            where.append(" OR A.").append(MediaItemColumn.PARENT_PATH);
            where.append(" = C.").append(ItemColumn.PARENT_PATH).append(" || \"/\" || C.").append(ItemColumn.NAME).append(")");

            StringBuilder orderBy = new StringBuilder();
            orderBy.append("A.").append(MediaItemColumn.NAME).append(" COLLATE NOCASE ASC");

            Cursor c = null;
            try {
                // Passing a zero-length array lets toArray allocate one of the right size.
                String[] whereArgsArray = whereArgs.toArray(new String[0]);
                c = db.query(tables.toString(), columns, where.toString(), whereArgsArray, null, null, orderBy.toString());
            } catch (Exception e) {
                AppLogger.error("Querying files by IDs failed, reason: ", e);
            }

            return c;
        } else {
            return null;
        }
    }

    /**
     * Returns every file whose MIME type id is among those collected for type, as a raw SELECT *
     * with no join to MimeTypeTable, so the MIME type text is not in the result. positive picks
     * ascending UI_SORT_ON order, otherwise descending, both case-insensitive. SQLite sorts NULL
     * as the smallest value, so rows with no UI_SORT_ON come first when ascending.
     */
    public static Cursor queryFilesByMimeTypes(SQLiteDatabase db, boolean positive, String type) {
        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, type);

        List<String> whereArgs = new ArrayList<>();

        StringBuilder where = new StringBuilder();
        where.append("SELECT * FROM ");
        where.append("RemoteFileTable");
        where.append(" WHERE ");
        // " WHERE " is already in the text, so the empty case must return before any query runs;
        // the statement would otherwise end without a condition.
        if (!mimeTypeIDs.isEmpty()) {
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");

            // Same placeholder scheme as the other IN lists. Example: ids [3, 7] give "IN (?,?)"
            // with arguments "3" and "7".
            whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
            for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }

            where.append(")");

            {
                where.append(" ORDER BY ");
                where.append(MediaItemColumn.UI_SORT_ON.toString());
                if (positive) {
                    where.append(" COLLATE NOCASE ASC");
                } else {
                    where.append(" COLLATE NOCASE DESC");
                }
            }

            String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

            Cursor mediaCursor = null;
            try {
                mediaCursor = db.rawQuery(where.toString(), whereArgsArray);
            } catch (Exception e) {
                AppLogger.error("Querying files by IDs failed, reason: ", e);
            }
            return mediaCursor;
        } else {
            return null;
        }
    }

    /**
     * Finds the oldest image by TIMESTAMP and returns its local {year, month}. TIMESTAMP is
     * treated as milliseconds: dividing by 1000 gives the seconds that 'unixepoch' expects, and
     * 'localtime' shifts the result to the device's time zone. strftime yields text such as "07",
     * which getInt reads as 7. Null is returned when there are no image types, no image rows, or
     * the query fails.
     */
    public static int[] queryFirstImageYearMonth(SQLiteDatabase db) {
        List<Integer> imageMimeTypeIDs = new ArrayList<>();
        int[] imageYearMonth = null;
        MimeTypeDao.collectIdsByPrefix(db, imageMimeTypeIDs, "image/");
        AppLogger.debug("imageMimeTypeIDs " + imageMimeTypeIDs.size());

        if (imageMimeTypeIDs != null && imageMimeTypeIDs.size() > 0) {
            List<String> whereArgs = new ArrayList<>();

            StringBuilder where = new StringBuilder();

            where.append("SELECT ");
            where.append("RemoteFileTable");
            where.append(".*");

            // year from timestamp
            where.append(", strftime('%Y', datetime(");
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.TIMESTAMP.toString());
            where.append("/1000, 'unixepoch', 'localtime')) AS '");
            where.append("YEAR_UPLOADED");
            where.append("', ");

            // month from timestamp
            where.append("strftime('%m', datetime(");
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.TIMESTAMP.toString());
            where.append("/1000, 'unixepoch', 'localtime')) AS '");
            where.append("MONTH_UPLOADED");
            where.append("'");

            where.append(" FROM ");
            where.append("RemoteFileTable");
            where.append(" WHERE ");

            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");

            // One "?" and one argument per collected image type id, in list order.
            whereArgs.add(String.valueOf(imageMimeTypeIDs.get(0)));
            for (Integer mimeTypeID : imageMimeTypeIDs.subList(1, imageMimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }

            where.append(")");
            where.append(" ORDER BY ");
            where.append(MediaItemColumn.TIMESTAMP.toString());
            where.append(" COLLATE NOCASE ASC");

            String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(where.toString(), whereArgsArray);
                // Only the first row is read because rows are sorted by ascending timestamp. The
                // array is created only when that row exists, so an empty match still returns
                // null.
                if (cursor.moveToFirst()) {
                    imageYearMonth = new int[2];
                    imageYearMonth[0] = cursor.getInt(cursor.getColumnIndex("YEAR_UPLOADED"));
                    imageYearMonth[1] = cursor.getInt(cursor.getColumnIndex("MONTH_UPLOADED"));
                }
            } catch (Exception e) {
                AppLogger.error("Querying files by IDs failed, reason: ", e);
            } finally {
                CursorUtils.close(cursor);
            }

            return imageYearMonth;
        } else {
            return imageYearMonth;
        }
    }

    /**
     * Sums BYTE_SIZE and counts rows over the whole table with no MIME type filter, so every
     * stored file is counted, whatever its type. The result is {total bytes, row count}, size
     * first. Both start at 0, so a failed query yields {0, 0}.
     */
    public static Long[] getPhotoGroupTotals(SQLiteDatabase db) {
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();
        where.append("SELECT ");
        where.append("sum(");
        where.append(MediaItemColumn.BYTE_SIZE.toString());
        where.append(") AS '");
        where.append("SIZE_IN_BYTES_OF_GROUP");
        where.append("', sum(1) AS '");
        where.append("NUMBERS_OF_PHOTOS_IN_GROUP");
        where.append("'");
        where.append(" FROM ");
        where.append("RemoteFileTable");
        where.append(";");

        Cursor cursor = null;
        long photoGroupNumber = 0;
        long photoGroupSize = 0;
        try {
            // whereArgs stays empty here; the statement has no placeholders.
            cursor = db.rawQuery(where.toString(), whereArgs.toArray(new String[whereArgs.size()]));
            if (cursor != null && cursor.moveToFirst()) {
                photoGroupNumber = cursor.getLong(cursor.getColumnIndex("NUMBERS_OF_PHOTOS_IN_GROUP"));
                photoGroupSize = cursor.getLong(cursor.getColumnIndex("SIZE_IN_BYTES_OF_GROUP"));
            }
        } catch (Exception e) {
            AppLogger.error("Querying files by IDs failed, reason: ", e);
        } finally {
            CursorUtils.close(cursor);
        }

        return new Long[]{photoGroupSize, photoGroupNumber};
    }

    /**
     * Groups files of the collected MIME types by the local year and month of TIMESTAMP, one row
     * per month. Each row carries the month's byte total and file count, max(t) as
     * MAX_TIMESTAMP_IN_GROUP, and TOTAL_COUNT from the matching TotalCountTable row. Rows are
     * ordered by MAX_TIMESTAMP_IN_GROUP descending. Returns null when no ids are collected.
     */
    public static Cursor queryMonthGroups(SQLiteDatabase db, String type) {
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, type);

        where.append("SELECT ");
        where.append("RemoteFileTable");
        where.append(".");
        where.append(MediaItemColumn.ID.toString());

        // year from timestamp
        where.append(", strftime('%Y', datetime(");
        where.append(MediaItemColumn.TIMESTAMP.toString());
        where.append("/1000, 'unixepoch', 'localtime')) AS '");
        where.append("YEAR_UPLOADED");
        where.append("', ");

        // month from timestamp
        where.append("strftime('%m', datetime(");
        where.append(MediaItemColumn.TIMESTAMP.toString());
        where.append("/1000, 'unixepoch', 'localtime')) AS '");
        where.append("MONTH_UPLOADED");

        // size and number of media items in month
        where.append("', sum(");
        where.append(MediaItemColumn.BYTE_SIZE.toString());
        where.append(") AS '");
        where.append("SIZE_IN_BYTES_OF_GROUP");
        where.append("', sum(1) AS '");
        where.append("NUMBERS_OF_PHOTOS_IN_GROUP");
        where.append("', ");

        where.append(" max(t) as ");
        where.append("MAX_TIMESTAMP_IN_GROUP").append(", ");
        where.append(MediaItemColumn.SQUARE_ALTERNATE).append(", ");
        where.append(MediaItemColumn.REPOSITORY).append(", ");
        where.append(MediaItemColumn.PARENT_PATH).append(", ");
        where.append(TotalCountColumn.TOTAL_COUNT);

        where.append(" FROM ");
        where.append("RemoteFileTable");
        where.append(" JOIN ").append("TotalCountTable").append(" ON type = '");
        where.append("MONTH_").append("'||").append("YEAR_UPLOADED").append("||'_'||").append("MONTH_UPLOADED");
        where.append(" ");
        // The JOIN is already built at this point, but the statement is only completed and run
        // when ids exist. The join key is computed in SQL: a group for year Y and month 03 matches
        // TotalCountTable type 'MONTH_Y_03', and %m always gives two digits. A month with no such
        // row drops out of the inner join.
        if (!mimeTypeIDs.isEmpty()) {
            where.append(" WHERE ");
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");

            // One "?" per collected id, arguments in list order.
            whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
            for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }

            where.append(")");
            where.append(" GROUP BY ");
            where.append("strftime('%Y%m', datetime(");
            where.append(MediaItemColumn.TIMESTAMP.toString());
            where.append("/1000, 'unixepoch', 'localtime'))");
            where.append(" ORDER BY ");
            where.append("MAX_TIMESTAMP_IN_GROUP");
            where.append(" DESC");

            where.append(";");

            // GROUP BY uses the combined '%Y%m' local string, one group per calendar month, in
            // step with the year and month columns selected. SQUARE_ALTERNATE, REPOSITORY and
            // PARENT_PATH are not aggregated, so SQLite fills them from one row of each group.
            String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(where.toString(), whereArgsArray);
            } catch (Exception e) {
                AppLogger.error("Querying files by IDs failed, reason: ", e);
            }

            return cursor;
        } else {
            return null;
        }
    }

    /**
     * Lists all image files, newest TIMESTAMP first. It returns a reduced column set (id, square
     * alternate, repository, parent path, name, thumbnail) plus YEAR_UPLOADED and MONTH_UPLOADED
     * computed in local time.
     */
    public static Cursor queryAllPhotos(SQLiteDatabase db) {
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, "image/");

        where.append("SELECT ");
        where.append("RemoteFileTable");
        where.append(".");
        where.append(MediaItemColumn.ID.toString());
        where.append(", ").append(MediaItemColumn.SQUARE_ALTERNATE);
        where.append(", ").append(MediaItemColumn.REPOSITORY);
        where.append(", ").append(MediaItemColumn.PARENT_PATH);
        where.append(", ").append(MediaItemColumn.NAME);
        where.append(", ").append(MediaItemColumn.THUMBNAIL.toString());


        // year from timestamp
        where.append(", strftime('%Y', datetime(");
        where.append(MediaItemColumn.TIMESTAMP.toString());
        where.append("/1000, 'unixepoch', 'localtime')) AS '");
        where.append("YEAR_UPLOADED");
        where.append("', ");

        // month from timestamp
        where.append("strftime('%m', datetime(");
        where.append(MediaItemColumn.TIMESTAMP.toString());
        where.append("/1000, 'unixepoch', 'localtime')) AS '");
        where.append("MONTH_UPLOADED");
        where.append("'");

        where.append(" FROM ");
        where.append("RemoteFileTable");
        // The filter is added only when image types exist. With none, the method returns null
        // instead of listing every row of the table.
        if (!mimeTypeIDs.isEmpty()) {
            where.append(" WHERE ");
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");

            whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
            for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }

            where.append(")");

            where.append(" ORDER BY ");
            where.append(MediaItemColumn.TIMESTAMP);
            where.append(" DESC");

            where.append(";");

            String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(where.toString(), whereArgsArray);
            } catch (Exception e) {
                AppLogger.error("Querying all photos failed, reason: ", e);
            }

            return cursor;
        } else {
            return null;
        }
    }

    /**
     * Returns files of the collected MIME types whose local upload year and month equal the given
     * strings, newest first. The comparison is on strftime text, so month must be two digits and
     * year four: "07" matches but "7" does not. The select-list aliases are used directly in
     * WHERE, which SQLite accepts.
     */
    public static Cursor queryPhotosInMonth(SQLiteDatabase db, String type, String year, String month) {
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, type);

        where.append("SELECT ");
        where.append("RemoteFileTable");
        where.append(".*");

        // year from timestamp
        where.append(", strftime('%Y', datetime(");
        where.append("RemoteFileTable");
        where.append(".");
        where.append(MediaItemColumn.TIMESTAMP.toString());
        where.append("/1000, 'unixepoch', 'localtime')) AS '");
        where.append("YEAR_UPLOADED");
        where.append("', ");

        // month from timestamp
        where.append("strftime('%m', datetime(");
        where.append("RemoteFileTable");
        where.append(".");
        where.append(MediaItemColumn.TIMESTAMP.toString());
        where.append("/1000, 'unixepoch', 'localtime')) AS '");
        where.append("MONTH_UPLOADED");
        where.append("'");

        where.append(" FROM ");
        where.append("RemoteFileTable");
        where.append(" WHERE ");

        //month
        whereArgs.add(month);
        where.append("MONTH_UPLOADED");
        where.append(" = ?");

        where.append(" AND ");

        // Arguments are added in placeholder order: month, then year, then the MIME type ids.
        whereArgs.add(year);
        where.append("YEAR_UPLOADED");
        where.append(" = ?");

        // The year and month conditions are already built, but without MIME type ids nothing runs
        // and null is returned.
        if (!mimeTypeIDs.isEmpty()) {
            where.append(" AND ");
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");

            whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
            for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }

            where.append(")");

            where.append(" ORDER BY ");
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.TIMESTAMP.toString());
            where.append(" DESC");

            where.append(";");

            String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(where.toString(), whereArgsArray);
            } catch (Exception e) {
                AppLogger.error("Querying files by IDs failed, reason: ", e);
            }

            return cursor;
        } else {
            return null;
        }
    }

    /**
     * Find album groups.
     *
     * @param db database
     * @return cursor
     */
    public static Cursor queryAlbums(SQLiteDatabase db) {
        // Returns one row per ALBUM_ID among audio files, ordered by the file's ALBUM text, with
        // all file columns plus AlbumTable's artist as ALBUM_ARTIST. The inner join drops audio
        // files whose ALBUM_ID is NULL or has no AlbumTable row. File columns are not aggregated,
        // so SQLite takes them from one track of each album.
        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, "audio/");

        if (mimeTypeIDs.isEmpty()) {
            return null;
        }

        // The ids are written into the SQL as numbers rather than bound, which is why rawQuery
        // gets null arguments. Example: ids [4, 6] produce "IN (4,6)".
        StringBuilder where = new StringBuilder();
        where.append("SELECT ");
        where.append("RemoteFileTable");
        where.append(".*");
        where.append(", ");
        where.append("AlbumTable").append(".").append(AlbumColumn.ARTIST).append(" AS ").append("ALBUM_ARTIST");
        where.append(" FROM ");
        where.append("RemoteFileTable");
        where.append(" INNER JOIN ").append("AlbumTable").append(" ON ");
        where.append("RemoteFileTable").append(".").append(MediaItemColumn.ALBUM_ID);
        where.append("=");
        where.append("AlbumTable").append(".").append(AlbumColumn.ID);
        where.append(" WHERE ");
        where.append("RemoteFileTable");
        where.append(".");
        where.append(MediaItemColumn.MIME_TYPE_ID);
        where.append(" IN (");
        where.append(mimeTypeIDs.get(0));

        // The loop starts at index 1 because the first id is already written without a leading
        // comma.
        for (int i = 1; i < mimeTypeIDs.size(); i++) {
            where.append(",");
            where.append(mimeTypeIDs.get(i));
        }

        where.append(")");

        where.append(" GROUP BY ");
        where.append("RemoteFileTable").append(".").append(MediaItemColumn.ALBUM_ID);
        where.append(" ORDER BY ");
        where.append("RemoteFileTable").append(".").append(MediaItemColumn.ALBUM);
        where.append(" ASC");

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(where.toString(), null);
        } catch (Exception e) {
            AppLogger.error("Querying music albums failed, reason: ", e);
        }

        return cursor;
    }

    /**
     * Find tracks in album.
     *
     * @param db      database
     * @param albumId album primary key
     * @return cursor
     */
    public static Cursor queryTracksInAlbum(SQLiteDatabase db, long albumId) {
        // albumId goes into the SQL as a literal, and the MIME filter keeps only audio files.
        // Tracks are ordered by TRACK ascending; a NULL track sorts first in SQLite. Returns null
        // when no audio types are known.
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, "audio/");

        where.append("SELECT ");
        where.append("RemoteFileTable");
        where.append(".*");
        where.append(" FROM ");
        where.append("RemoteFileTable");
        where.append(" WHERE ");
        where.append("RemoteFileTable").append(".").append(MediaItemColumn.ALBUM_ID);
        where.append(" = ");
        where.append(albumId);

        if (!mimeTypeIDs.isEmpty()) {
            where.append(" AND ");
            where.append("RemoteFileTable");
            where.append(".");
            where.append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");

            whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
            for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }

            where.append(")");

            where.append(" ORDER BY ");
            where.append("RemoteFileTable").append(".").append(MediaItemColumn.TRACK.toString());
            where.append(" ASC");

            where.append(";");

            String[] whereArgsArray = whereArgs.toArray(new String[whereArgs.size()]);

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(where.toString(), whereArgsArray);
            } catch (Exception e) {
                AppLogger.error("Querying files by album failed, reason: ", e);
            }

            return cursor;
        } else {
            return null;
        }
    }

    /**
     * @param db      database
     * @param albumId album primary key
     * @return size in bytes and number of songs of the album
     */
    public static Long[] getAlbumTotals(SQLiteDatabase db, String albumId) {
        // Returns {total bytes, song count} for the audio files of one album. albumId is a String
        // placed into the SQL unquoted, so it must be a plain number. At least one audio MIME type
        // must exist: with none, get(0) throws IndexOutOfBoundsException, which happens outside
        // the try and reaches the caller.
        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(db, mimeTypeIDs, "audio/");

        where.append("SELECT ");
        where.append("sum(");
        where.append(MediaItemColumn.BYTE_SIZE.toString());
        where.append(") AS '");
        where.append("SIZE_IN_BYTES_OF_GROUP");
        where.append("', sum(1) AS '");
        where.append("NUMBER_OF_SONGS_IN_ALBUM");
        where.append("'");
        where.append(" FROM ");
        where.append("RemoteFileTable");
        where.append(" WHERE ");
        where.append("RemoteFileTable").append(".").append(MediaItemColumn.ALBUM_ID);
        where.append(" = ");
        where.append(albumId);
        where.append(" AND ");

        where.append("RemoteFileTable");
        where.append(".");
        where.append(MediaItemColumn.MIME_TYPE_ID);
        where.append(" IN (?");

        // One "?" per audio type id, arguments in list order.
        whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
        for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
            whereArgs.add(String.valueOf(mimeTypeID));
            where.append(",?");
        }

        where.append(")");
        where.append(";");

        Cursor cursor = null;
        long numberOfSongsInAlbum = 0;
        long sizeOfAlbumInBytes = 0;
        try {
            cursor = db.rawQuery(where.toString(), whereArgs.toArray(new String[whereArgs.size()]));
            // Both totals stay 0 if the query throws; the array is always returned size first.
            if (cursor != null && cursor.moveToFirst()) {
                numberOfSongsInAlbum = cursor.getLong(cursor.getColumnIndex("NUMBER_OF_SONGS_IN_ALBUM"));
                sizeOfAlbumInBytes = cursor.getLong(cursor.getColumnIndex("SIZE_IN_BYTES_OF_GROUP"));
            }
        } catch (Exception e) {
            AppLogger.error("Querying files by IDs failed, reason: ", e);
        } finally {
            CursorUtils.close(cursor);
        }

        return new Long[]{sizeOfAlbumInBytes, numberOfSongsInAlbum};
    }

    /**
     * @param db database
     * @param id file id
     * @return file with the id, or null
     */

    public static BridatoFile getFileById(SQLiteDatabase db, long id) {
        // Joins the file with MimeTypeTable so the BridatoFile built from the row also gets the
        // MIME type text. The join compares MIME_TYPE_ID with the MimeTypeTable column named by
        // MediaItemColumn.ID, and id is written as a literal. A file whose MIME type id has no
        // MimeTypeTable row is not found; null is returned, as for a missing id or a failed query.
        StringBuilder tables = new StringBuilder();
        tables.append("RemoteFileTable").append(", ");
        tables.append("MimeTypeTable").append(" ");

        StringBuilder where = new StringBuilder();
        where.append("RemoteFileTable" + "." + MediaItemColumn.MIME_TYPE_ID).append("=").append("MimeTypeTable" + "." + MediaItemColumn.ID).append(" AND ");
        where.append("RemoteFileTable" + "." + MediaItemColumn.ID).append(" = ").append(id);

        Cursor cursor = null;
        BridatoFile bridatoFile = null;
        try {
            cursor = db.query(tables.toString(), new String[]{"RemoteFileTable" + ".*, "
                            + "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE}, where.toString(),
                    null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                // The BridatoFile constructor reads the row moveToFirst has just selected; the
                // cursor is closed right after in finally.
                bridatoFile = new BridatoFile(cursor);
            }
        } catch (Exception e) {
            AppLogger.error("Querying file by ID failed, reason: ", e);
        } finally {
            CursorUtils.close(cursor);
        }

        return bridatoFile;
    }

    public static Cursor queryFilesByRevision(SQLiteDatabase db, long revision) {
        StringBuilder tables = new StringBuilder();
        // Each table is aliased to its own name, so the qualified column names in the select and
        // where parts still resolve.
        tables.append("RemoteFileTable").append(" " + "RemoteFileTable" + ", ");
        tables.append("MimeTypeTable").append(" " + "MimeTypeTable");

        String[] columns = new String[]{"RemoteFileTable" + ".*", "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE};

        // Matches files whose REVISION equals revision exactly, written as a literal. Files whose
        // MIME_TYPE_ID is NULL or unknown are left out by the join. The caller owns the returned
        // cursor, which is null if the query throws.
        StringBuilder where = new StringBuilder();
        where.append("RemoteFileTable" + ".").append(MediaItemColumn.REVISION).append(" = ").append(revision).append(" AND " + "RemoteFileTable" + ".");
        where.append(MediaItemColumn.MIME_TYPE_ID).append(" = " + "MimeTypeTable" + ".").append(MimeTypeColumns.ID);

        Cursor c = null;
        try {
            c = db.query(tables.toString(), columns, where.toString(), null, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying files by revision, reason: ", e);
        }

        return c;
    }

    /**
     * Returns all rows sharing the checksum, with the full projection so ordinal reads work.
     * String.valueOf turns a null checksum into the text "null", so null searches for that
     * literal, and rows with no checksum are never matched.
     */
    public static Cursor queryFilesByChecksum(SQLiteDatabase db, String checksum) {
        StringBuilder where = new StringBuilder();
        where.append(MediaItemColumn.CHECKSUM).append(" = ?");

        Cursor cursor = null;
        try {
            cursor = db.query("RemoteFileTable", projection, where.toString(),
                    new String[]{String.valueOf(checksum)}, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying file by ID failed, reason: ", e);
        }

        return cursor;

    }

    /**
     * @param db database
     * @return long
     */
    public static long countAlbums(SQLiteDatabase db) {
        // GROUP BY ALBUM_ID gives one row per distinct album id, with NULL forming one group. The
        // method returns that group count minus one, floored at 0. Example: album ids 3, 3, 5 and
        // NULL form three groups, giving 2; an empty table gives 0 groups, and the floor keeps the
        // result at 0.
        Cursor cursor = null;
        long count = 0;
        String albumIdColumn = MediaItemColumn.ALBUM_ID.toString();

        // Local array with the same name as the field; only ALBUM_ID is needed to count groups.
        String[] projection = {MediaItemColumn.ALBUM_ID.toString()};

        try {
            cursor = db.query("RemoteFileTable", projection, null, null, albumIdColumn, null, null);
            if (cursor != null) {
                count = cursor.getCount() - 1;
                if (count < 0) {
                    count = 0;
                }
            }
        } catch (Exception e) {
            AppLogger.error("Querying number of albums failed, reason: ", e);
        } finally {
            CursorUtils.close(cursor);
        }

        return count;
    }

    /**
     * Deletes files of the collected MIME types whose PURGE_ORDER lies in a text range and whose
     * REVISION is below deleteToRevision, and returns the number of rows deleted. The comparison
     * uses default binary collation. A lower-case stored value therefore sorts after any
     * upper-case bound starting with the same letter: "b" is greater than "B".
     */
    public static long purgeFilesByPurgeOrder(SQLiteDatabase writableDatabase,
                                              String filterType,
                                              String minSchemaValue,
                                              String maxSchemaValue, long deleteToRevision) {
        long rowsDeleted = 0;

        StringBuilder where = new StringBuilder();
        List<String> whereArgs = new ArrayList<>();

        AppLogger.debug("Purgin in range [ " + minSchemaValue + " - " + maxSchemaValue + " ].");

        List<Integer> mimeTypeIDs = new ArrayList<>();
        MimeTypeDao.collectIdsByPrefix(writableDatabase, mimeTypeIDs, filterType);

        if (!mimeTypeIDs.isEmpty()) {
            where.append(MediaItemColumn.MIME_TYPE_ID);
            where.append(" IN (?");

            // One "?" per collected id, arguments in list order, ahead of the range and revision
            // arguments.
            whereArgs.add(String.valueOf(mimeTypeIDs.get(0)));
            for (Integer mimeTypeID : mimeTypeIDs.subList(1, mimeTypeIDs.size())) {
                whereArgs.add(String.valueOf(mimeTypeID));
                where.append(",?");
            }

            where.append(")");
            where.append(" AND ");
            where.append(MediaItemColumn.PURGE_ORDER);

            // The upper-cased maxSchemaValue is bound as the lower bound (PURGE_ORDER >= it), and
            // minSchemaValue as the upper bound (<= it). Example: max "b" and min "d" keep values
            // from "B" to "D"; if max sorts after min, no row matches. Both must be non-null,
            // since toUpperCase runs before the try.
            whereArgs.add(String.valueOf(maxSchemaValue.toUpperCase()));
            where.append(" >= ?");

            where.append(" AND ");
            where.append(MediaItemColumn.PURGE_ORDER);
            whereArgs.add(String.valueOf(minSchemaValue.toUpperCase()));
            where.append(" <= ?");

            where.append(" AND ");
            where.append(MediaItemColumn.REVISION);
            // Strictly less than, so rows already at deleteToRevision are kept.
            whereArgs.add(String.valueOf(deleteToRevision));
            where.append(" < ? ");

            where.append(";");

            Cursor c = null;
            try {

                // The matching rows are read first with the same clause so each name and path can
                // be logged; this read uses ordinals, so it relies on the projection order.
                c = writableDatabase.query("RemoteFileTable", projection,
                        where.toString(), whereArgs.toArray(new String[whereArgs.size()]), null, null, null);

                if (c != null) {
                    while (c.moveToNext()) {
                        AppLogger.error("Deleting " + c.getString(MediaItemColumn.NAME.ordinal())
                                + " in " + c.getString(MediaItemColumn.PARENT_PATH.ordinal()), null);
                    }
                }

                // The delete is a separate statement with the same clause and arguments, so the
                // deleted set equals the logged set unless the table changes in between.
                rowsDeleted = writableDatabase.delete("RemoteFileTable",
                        where.toString(), whereArgs.toArray(new String[whereArgs.size()]));

                if (rowsDeleted > 0) {
                    AppLogger.debug("Purged " + rowsDeleted + " files.");
                }
            } catch (Exception e) {
                AppLogger.error("Purged files by " + MediaItemColumn.PARENT_PATH.ordinal() + " failed, reason: ", e);
            } finally {
                CursorUtils.close(c);
            }
        } else {
            // With no ids collected, nothing is deleted and 0 is returned.
            AppLogger.warn("Invalid mime type list in RemoteFileTable.purgeFilesOnPurgeOrder();");
            AppLogger.warn("mime type requested: " + filterType);
        }

        return rowsDeleted;
    }

    /**
     * Deletes one file by repository, parent path and name, first keeping AlbumTable in step when
     * the file belongs to an album. Returns 1 for a found file, or 0 when no row matches or a step
     * throws. The album changes and the row delete are separate statements with no transaction
     * here, so a failure after the album step leaves the file row in place.
     */
    public static long deleteFile(SQLiteDatabase db, String repository, String parentPath, String name) {
        StringBuilder where = new StringBuilder();
        where.append(MediaItemColumn.PARENT_PATH);
        where.append(" = ?");
        where.append(" AND ");
        where.append(MediaItemColumn.NAME);
        where.append(" = ?");
        where.append(" AND ");
        where.append(MediaItemColumn.REPOSITORY);
        where.append(" = ?");

        // Arguments follow the clause order (parent path, name, repository), not the parameter
        // order. String.valueOf turns a null into the text "null".
        String[] whereArgs = new String[]{
                String.valueOf(parentPath), String.valueOf(name), String.valueOf(repository)
        };

        Cursor mediaCursor = null, cursor = null;
        long rowsDeleted = 0;
        try {
            mediaCursor = db.query("RemoteFileTable", projection,
                    where.toString(), whereArgs, null, null, null);
            if (mediaCursor != null && mediaCursor.moveToFirst()) {
                long mediaId = mediaCursor.getLong(MediaItemColumn.ID.ordinal());
                // Album bookkeeping runs only for album ids above 0.
                long albumId = mediaCursor.getLong(MediaItemColumn.ALBUM_ID.ordinal());
                if (albumId > 0) {
                    StringBuilder albumWhere = new StringBuilder();
                    albumWhere.append(MediaItemColumn.ALBUM_ID.toString());
                    albumWhere.append(" = ?");
                    albumWhere.append(" AND ");
                    albumWhere.append(MediaItemColumn.ID.toString());
                    albumWhere.append(" <> ?");

                    String[] albumWhereArgs = new String[]{
                            String.valueOf(albumId), String.valueOf(mediaId)
                    };

                    // Looks up the album's other tracks by excluding this file's id, so the check
                    // sees the album as it will be after the delete.
                    cursor = db.query("RemoteFileTable", projection,
                            albumWhere.toString(), albumWhereArgs, null, null, null);
                    // moveToNext on a fresh cursor moves to the first row, so this tests whether
                    // any other track remains; the do loop then starts on that row.
                    if (cursor != null && cursor.moveToNext()) {
                        String lastArtist = null;
                        boolean differs = false;
                        String newArtist = null;
                        // Compares each track's artist with the previous one and stops at the
                        // first change. Example: artists A, A leave differs false and set the
                        // album artist to A; A, B set differs and leave the album unchanged; a
                        // single remaining track sets its own artist.
                        do {
                            newArtist = cursor.getString(MediaItemColumn.ARTIST.ordinal());
                            if (null != lastArtist && !lastArtist.equals(newArtist)) {
                                differs = true;
                                break;
                            }

                            lastArtist = newArtist;
                        } while (cursor.moveToNext());

                        // all remaining tracks share one artist
                        if (!differs) {
                            AlbumTable.updateArtist(db, albumId, newArtist);
                        }
                    } else {
                        // no other tracks left in the album
                        AlbumTable.deleteById(db, albumId);
                    }
                }

                // The row delete reuses the lookup clause and arguments, so it removes exactly the
                // row examined above.
                rowsDeleted = db.delete("RemoteFileTable",
                        where.toString(), whereArgs);
            }

        } catch (Exception e) {
            AppLogger.error("Delete file " + name + " failed, reason: ", e);
        } finally {
            CursorUtils.close(mediaCursor);
            CursorUtils.close(cursor);
        }
        return rowsDeleted;
    }

    /**
     * @param db            database
     * @param mediaTypes    list of media types that are searched by
     * @param isNegativeSet if set to true mediaTypes will be excluded
     * @param sortBy        row limit passed to the query
     * @return Cursor cursor of result
     */
    public static Cursor queryFilesByMimeTypes(SQLiteDatabase db, String[] mediaTypes, boolean isNegativeSet, String sortBy) {
        // Builds one LIKE test per media type prefix on the MIME type text, joined by OR for a
        // positive set and by AND with NOT for a negative set. Example: {"image/", "video/"} gives
        // (MIME LIKE "image/%" OR MIME LIKE "video/%"). As a negative set it gives (MIME NOT LIKE
        // "image/%" AND MIME NOT LIKE "video/%"). Prefixes go into the SQL text, not as bound
        // arguments.
        StringBuilder where = new StringBuilder();
        if (mediaTypes != null && mediaTypes.length > 0) {
            where.append("(");
            for (int i = 0; i < mediaTypes.length; i++) {
                if (i != 0) {
                    if (isNegativeSet) {
                        where.append(" AND ");
                    } else {
                        where.append(" OR ");
                    }
                }
                where.append("MimeTypeTable");
                where.append(".");
                where.append(MimeTypeColumns.MIME_TYPE);
                if (isNegativeSet) {
                    where.append(" NOT");
                }
                where.append(" LIKE \"");
                where.append(mediaTypes[i] + "%\"");
            }

            where.append(") AND ");
        }
        where.append("RemoteFileTable")
                .append(".")
                .append(MediaItemColumn.MIME_TYPE_ID.toString())
                .append(" = ")
                .append("MimeTypeTable")
                .append(".")
                .append(MimeTypeColumns.ID);

        // Results are always newest TIMESTAMP first, whatever the filter.
        StringBuilder orderBy = new StringBuilder();
        orderBy.append(MediaItemColumn.TIMESTAMP.toString());
        orderBy.append(" DESC");

        String[] projection = new String[]{"RemoteFileTable" + ".*, " + "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE};

        StringBuilder tables = new StringBuilder();
        tables.append("RemoteFileTable").append(", ");
        tables.append("MimeTypeTable");

        Cursor cursor = null;
        try {
            // A null sortBy sets no limit; a value such as "20" returns at most 20 rows.
            cursor = db.query(tables.toString(), projection, where.toString(), null, null, null, orderBy.toString(), sortBy);
        } catch (Exception e) {
            AppLogger.error("Querying files by type failed, reason: ", e);
        }

        return cursor;
    }

    /**
     * @param db               database
     * @param folderId         id of folder where the outdated files need to be deleted
     * @param deleteToRevision files older than this revision are deleted
     * @param pageNumber       page of the files to delete
     * @return number of deleted rows
     */
    public static int deleteOutdatedFilesInFolder(SQLiteDatabase db, long folderId, long deleteToRevision,
                                                  long pageNumber) {
        // Deletes outdated files on one page under folder folderId in a single DELETE. Its id
        // subquery joins folder A (the given folder), any folder B in the same repository, and
        // files C in that repository. A file goes when its own REVISION is below deleteToRevision
        // and it sits directly in A. It also goes when B is a direct child of A with a revision
        // below deleteToRevision and the file's parent path starts with B's path, whatever the
        // file's own revision.
        AppLogger.warn("DeleteOutdatedFilesInFolder: "+folderId +", revision"+deleteToRevision +", page"+pageNumber);
        /** Delete outdated children and files in folder deleteToRevision **/
        StringBuffer deleteSql = new StringBuffer();
        // Path tests come in two forms, with and without "/". A with parent "/docs/" and name "x"
        // matches files in "/docs/x". A stale child B with parent "/docs/x/" and name "y" matches
        // "/docs/x/y" and, through LIKE, deeper paths such as "/docs/x/y/z". DISTINCT collapses
        // the duplicate ids the B join produces. folderId, pageNumber and deleteToRevision go into
        // the SQL as numbers.
        deleteSql.append(MediaItemColumn.ID.toString()).
                append(" IN (SELECT DISTINCT C.").append(MediaItemColumn.ID.toString()).
                append(" FROM ").append("FolderTable")
                .append(" A, ").append("FolderTable").append(" B, ").append("RemoteFileTable").append(" C WHERE ").
                append("A.").append(ItemColumn.ID).append("=").append(folderId)
                .append(" AND A.").append(ItemColumn.REPOSITORY).append(" = B.").append(ItemColumn.REPOSITORY).append(" AND B.")
                .append(ItemColumn.REPOSITORY).append(" = C.").append(MediaItemColumn.REPOSITORY).
                append(" AND C.").append(MediaItemColumn.PAGE_NUMBER).append(" = ").append(pageNumber).
                // files directly in the folder which are older than specified revision
                append(" AND ((C.").append(MediaItemColumn.REVISION).append(" < ").append(deleteToRevision)
                .append(" AND ((C.").append(MediaItemColumn.PARENT_PATH).append(" = A.").append(ItemColumn.PARENT_PATH)
                .append(" || A.").append(ItemColumn.NAME).append(")")

                .append(" OR (C.").append(MediaItemColumn.PARENT_PATH).append(" = A.")
                .append(ItemColumn.PARENT_PATH).append(" || \"/\" || A.")
                .append(ItemColumn.NAME).append(")")
                .append(")) OR ")
                // files in child folders which are older than specified revision
                .append("(").append("B.").append(ItemColumn.PARENT_FOLDER_ID).append("= A.").append(ItemColumn.ID)
                .append(" AND B.").append(ItemColumn.REVISION).append(" < ").append(deleteToRevision)
                .append(" AND ((C.").append(MediaItemColumn.PARENT_PATH).append(" LIKE B.")
                .append(ItemColumn.PARENT_PATH).append(" || B.").append(ItemColumn.NAME)
                .append(" || \"%\")").append(" OR (C.").append(MediaItemColumn.PARENT_PATH)
                .append(" LIKE B.").append(ItemColumn.PARENT_PATH).append(" || \"/\" || B.")
                .append(ItemColumn.NAME).append(" || \"%\")").append("))));");

        // No exception is caught here, so an SQL error reaches the caller.
        int rowsDeleted = db.delete("RemoteFileTable", deleteSql.toString(), null);
        if (rowsDeleted > 0) {
            AppLogger.warn("Deleted " + rowsDeleted + " files !!");
        }
        return rowsDeleted;
    }

    /**
     * Takes the writable database from the application's session manager rather than a parameter.
     * Deletes every file whose repository has a top-level folder (PARENT_FOLDER_ID NULL) with a
     * revision below deleteToRevision. The files' own revisions and paths are not tested, so all
     * files of such a repository are removed.
     */
    public static int deleteOutdatedFiles(long deleteToRevision) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

        StringBuilder where = new StringBuilder();
        where.append(MediaItemColumn.ID.toString());
        where.append(" IN (SELECT ");
        where.append("RemoteFileTable").append(".").append(MediaItemColumn.ID.toString());
        where.append(" FROM ");
        where.append("RemoteFileTable").append(", ").append("FolderTable");
        where.append(" WHERE ");
        where.append("RemoteFileTable").append(".").append(MediaItemColumn.REPOSITORY.toString());
        where.append(" = ");
        where.append("FolderTable").append(".").append(ItemColumn.REPOSITORY.toString());
        where.append(" AND ");
        where.append("FolderTable").append(".").append(ItemColumn.REVISION.toString());
        where.append(" < ").append(deleteToRevision);
        where.append(" AND ");
        where.append("FolderTable").append(".").append(ItemColumn.PARENT_FOLDER_ID.toString());
        where.append(" IS NULL)");
        //information only
        if (BuildFlags.DEBUG) {
            // In debug builds the matching rows are listed with the same clause before deleting.
            // This query has no catch, so an error there propagates and the delete never runs.
            Cursor c = null;
            try {
                c = db.query("RemoteFileTable", projection,
                        where.toString(), null, null, null, null);

                while (c.moveToNext()) {
                    AppLogger.error("Deleted " + c.getString(MediaItemColumn.NAME.ordinal())
                            + " in " + c.getString(MediaItemColumn.PARENT_PATH.ordinal()), null);
                }
            } finally {
                CursorUtils.close(c);
            }
        }

        // The count is logged at error level whether or not any row was deleted.
        int rowsDeleted = db.delete("RemoteFileTable", where.toString(), null);
        AppLogger.error("Deleted " + rowsDeleted + " file rows.", null);
        return rowsDeleted;
    }

    /**
     * Finds if file exists in database
     *
     * @param db         database
     * @param name       remote file name
     * @param parentPath remote file parent path
     * @param byteSize   file byte size
     * @return if file exists
     */
    public static boolean existsFile(SQLiteDatabase db, String name, String parentPath, long byteSize) {

        // support versions
        String namePattern = name + "(%)";
        // Builds a LIKE pattern for versioned copies by inserting "(%)" before the extension:
        // "photo.jpg" becomes "photo(%).jpg", which matches "photo(1).jpg". A name with no dot,
        // "notes", becomes "notes(%)", and the last dot is used, so "a.tar.gz" becomes
        // "a.tar(%).gz". name must be non-null.
        int pos = name.lastIndexOf(".");
        if (pos >= 0) {
            String extension = name.substring(pos + 1);
            namePattern = name.substring(0, pos) + "(%)." + extension;
        }

        // A match needs the same parent path and byte size, plus either the exact name or the
        // versioned pattern. Repository is not tested, so a match in any repository counts. "_"
        // and "%" already present in the name also act as wildcards in the LIKE branch.
        StringBuilder where = new StringBuilder();
        where.append("(").append(MediaItemColumn.NAME.toString()).append("=? OR ").append(MediaItemColumn.NAME.toString()).append(" LIKE ? ) AND ");
        where.append(MediaItemColumn.PARENT_PATH.toString()).append("=? AND ");
        where.append(MediaItemColumn.BYTE_SIZE.toString()).append("=?");

        String[] whereVal = new String[]{
                name,
                namePattern,
                parentPath,
                String.valueOf(byteSize)
        };
        Cursor c = null;
        try {
            c = db.query("RemoteFileTable", RemoteFileDao.projection, where.toString(), whereVal,
                    null, null, null);

            // Returning from inside the try still runs the finally block, so the cursor is closed
            // on every path.
            if (c == null) {
                return false;
            }

            if (!c.moveToNext()) {
                return false;
            }
        } finally {
            CursorUtils.close(c);
        }

        return true;
    }

    /**
     * ALTER TABLE ADD appends each column at the end of the table, and existing rows get NULL
     * there. SQLite has no IF NOT EXISTS for it, so on a table that already has CAPTURE_DATE the
     * first statement fails with a duplicate column error and the rest are not run.
     */
    public static void addMediaColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "RemoteFileTable" + " ADD " + MediaItemColumn.CAPTURE_DATE.toString() + " INTEGER;");
        db.execSQL("ALTER TABLE " + "RemoteFileTable" + " ADD " + MediaItemColumn.WIDTH.toString() + " INTEGER;");
        db.execSQL("ALTER TABLE " + "RemoteFileTable" + " ADD " + MediaItemColumn.HEIGHT.toString() + " INTEGER;");
        db.execSQL("ALTER TABLE " + "RemoteFileTable" + " ADD " + MediaItemColumn.BITRATE.toString() + " FLOAT;");
    }

    /**
     * Same appending behaviour as addMediaColumns; running it twice fails with a duplicate column
     * error.
     */
    public static void addThumbnailColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "RemoteFileTable" + " ADD " + MediaItemColumn.THUMBNAIL.toString() + " TEXT;");
    }

    /**
     * Builds a Track from the cursor's current row without moving it, finding every column by
     * name. MONTH_UPLOADED and YEAR_UPLOADED are optional and read only when the query produced
     * them. Every other column read here must be present, since getColumnIndex returns -1 for a
     * missing one. A null cursor yields null.
     */
    public static Track fromCursor(Cursor cursor) {
        Track bridatoTrack = null;

        if (null != cursor) {
            bridatoTrack = new Track();
            bridatoTrack.setTrackName(cursor.getString(cursor.getColumnIndex(MediaItemColumn.TITLE.toString())));
            bridatoTrack.setAlbum(cursor.getString(cursor.getColumnIndex(MediaItemColumn.ALBUM.toString())));
            bridatoTrack.setAlbumId(cursor.getLong(cursor.getColumnIndex(MediaItemColumn.ALBUM_ID.toString())));
            bridatoTrack.setFilename(cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString())));
            bridatoTrack.setArtist(cursor.getString(cursor.getColumnIndex(MediaItemColumn.ARTIST.toString())));
            bridatoTrack.setContentToken(cursor.getString(cursor.getColumnIndex(MediaItemColumn.CONTENT_TOKEN.toString())));
            bridatoTrack.setSquareAlternateId(cursor.getString(cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString())));
            bridatoTrack.setLargeAlternateId(cursor.getString(cursor.getColumnIndex(MediaItemColumn.LARGE_ALTERNATE.toString())));
            bridatoTrack.setId(cursor.getLong(cursor.getColumnIndex(MediaItemColumn.ID.toString())));
            // java.io.File joins parent path and name with a single separator: "/music" with
            // "a.mp3" and "/music/" with "a.mp3" both give "/music/a.mp3".
            String path = new File(cursor.getString(cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString()))
                    , (cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString())))).getPath();
            bridatoTrack.setPath(path);

            bridatoTrack.setRepository(cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString())));
            if (cursor.getColumnIndex("MONTH_UPLOADED") != -1) {
                bridatoTrack.setMonth(cursor.getString(cursor.getColumnIndex("MONTH_UPLOADED")));
            }
            if (cursor.getColumnIndex("YEAR_UPLOADED") != -1) {
                bridatoTrack.setYear(cursor.getString(cursor.getColumnIndex("YEAR_UPLOADED")));
            }
            bridatoTrack.setDuration(cursor.getInt(cursor.getColumnIndex(MediaItemColumn.DURATION.toString())));
            bridatoTrack.setThumbnail(cursor.getString(cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString())));
        }
        return bridatoTrack;
    }

    /**
     * Moves to the first row and reads every row into a list sized by getCount. A null or empty
     * cursor gives null, not an empty list. The cursor is left past its last row and is not closed
     * here.
     */
    public static List<Track> fromCursorList(Cursor cursor) {
        List<Track> bridatoTracks = null;
        if (null != cursor && cursor.moveToFirst()) {
            bridatoTracks = new ArrayList<>(cursor.getCount());
            do {
                bridatoTracks.add(RemoteFileDao.fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        return bridatoTracks;
    }

    /**
     * Find files with the given ids
     *
     * @param db  database
     * @param ids find files in ids
     * @return files with the given ids
     */
    public static Cursor queryFilesByIds(SQLiteDatabase db, List<Long> ids) {
        // ids are joined into a comma list written into the SQL: [4, 9] gives "IN (4, 9)". A null
        // list throws inside the try, and the method returns null. Only files with a matching
        // MimeTypeTable row come back, and with no ORDER BY their order is not set.
        StringBuilder tables = new StringBuilder();
        tables.append("RemoteFileTable").append(", ");
        tables.append("MimeTypeTable").append(" ");

        Cursor cursor = null;
        try {
            StringBuilder idsText = new StringBuilder();
            for (long id : ids) {
                if (idsText.length() > 0) {
                    idsText.append(", ");
                }
                idsText.append(id);
            }

            StringBuilder where = new StringBuilder();
            where.append("RemoteFileTable" + "." + MediaItemColumn.MIME_TYPE_ID).append("=").append("MimeTypeTable" + "." + MediaItemColumn.ID);
            where.append(" AND " + "RemoteFileTable" + "." + MediaItemColumn.ID.toString()).
                    append(" IN (").append(idsText).append(")");

            cursor = db.query(tables.toString(), new String[]{"RemoteFileTable" + ".*, "
                            + "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE.toString()}, where.toString(),
                    null, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying all files failed, reason: ", e);
        }

        return cursor;
    }

    /**
     * Find files with the given ids, ordered by repository
     *
     * @param db  database
     * @param ids find files in ids
     * @return files with the given ids
     */
    public static Cursor queryFilesByIdsOrderByRepository(SQLiteDatabase db, List<Long> ids) {
        // Same selection as queryFilesByIds(db, ids), sorted by REPOSITORY ascending so files of
        // one repository are adjacent; order within a repository is not set.
        StringBuilder tables = new StringBuilder();
        tables.append("RemoteFileTable").append(", ");
        tables.append("MimeTypeTable").append(" ");

        Cursor cursor = null;
        try {
            StringBuilder idsText = new StringBuilder();
            for (long id : ids) {
                if (idsText.length() > 0) {
                    idsText.append(", ");
                }
                idsText.append(id);
            }

            StringBuilder where = new StringBuilder();
            where.append("RemoteFileTable" + "." + MediaItemColumn.MIME_TYPE_ID).append("=").append("MimeTypeTable" + "." + MediaItemColumn.ID);
            where.append(" AND " + "RemoteFileTable" + "." + MediaItemColumn.ID.toString()).
                    append(" IN (").append(idsText).append(")");

            cursor = db.query(tables.toString(), new String[]{"RemoteFileTable" + ".*, "
                            + "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE.toString()}, where.toString(),
                    null, null, null, MediaItemColumn.REPOSITORY.toString() + " ASC");
        } catch (Exception e) {
            AppLogger.error("Querying all files failed, reason: ", e);
        }

        return cursor;
    }
}
