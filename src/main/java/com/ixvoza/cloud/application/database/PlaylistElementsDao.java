/*
 * Keeps the entries of playlists in an SQLite table, one row per file, with its metadata, its
 * playlist uid, an order-path id and a numeric position in ORDER. insertElement and updateElement
 * build the row from a BridatoFile. They resolve the mime type id first and, for audio, an album
 * id, and they leave out fields that hold their "unset" values. The query methods return open
 * cursors sorted by position or repository; readElements turns a full-column cursor into Track
 * objects, and getById joins MimeTypeTable to rebuild one BridatoFile. Reordering works in steps:
 * resetOrderByPlaylistUid marks rows -1, renumberOrder or updates give positions back, and
 * deleteUnorderedByPlaylistUid drops rows still at -1.
 */
package com.ixvoza.cloud.application.database;

import static com.ixvoza.cloud.application.database.PlaylistElementsColumns.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.service.network.state.NetworkType;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and works on a database handle supplied by the caller; only renumberOrder
 * opens its own transaction.
 */
public class PlaylistElementsDao
{
    /**
     * Lists all 27 columns in the same order as createTable, each prefixed with the table name.
     * readElement still finds them by their bare column names.
     */
    public static final String[] qualifiedColumns =
            { "PlaylistElementsTable." + ID, "PlaylistElementsTable." + REVISION, "PlaylistElementsTable." + NAME,
                    "PlaylistElementsTable." + REPOSITORY, "PlaylistElementsTable." + PATH,
                    "PlaylistElementsTable." + MIME_TYPE_ID, "PlaylistElementsTable." + BYTE_SIZE,
                    "PlaylistElementsTable." + TIMESTAMP, "PlaylistElementsTable." + NETWORK_CONDITION,
                    "PlaylistElementsTable." + SQUARE_ALTERNATE, "PlaylistElementsTable." + LARGE_ALTERNATE,
                    "PlaylistElementsTable." + CONTENT_TOKEN, "PlaylistElementsTable." + TITLE,
                    "PlaylistElementsTable." + ALBUM, "PlaylistElementsTable." + ALBUM_ID,
                    "PlaylistElementsTable." + TRACK, "PlaylistElementsTable." + YEAR,
                    "PlaylistElementsTable." + ARTIST, "PlaylistElementsTable." + DURATION,
                    "PlaylistElementsTable." + ORDER_PATHID, "PlaylistElementsTable." + PLAYLIST_UID,
                    "PlaylistElementsTable." + CAPTURE_DATE, "PlaylistElementsTable." + WIDTH,
                    "PlaylistElementsTable." + HEIGHT, "PlaylistElementsTable." + BITRATE,
                    "PlaylistElementsTable." + ORDER, "PlaylistElementsTable." + THUMBNAIL };

    /**
     * Builds the full current schema, so a fresh database needs neither of the ALTER TABLE upgrade
     * methods below.
     */
    public static void createTable(SQLiteDatabase dbReference)
    {
        StringBuilder createTableQuery = new StringBuilder();
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows. UNIQUE(PLAYLIST_UID,
        // ORDER_PATHID) lets an order-path id appear once per playlist, though SQLite treats NULLs
        // as distinct, so rows lacking either value never clash.
        createTableQuery.append("CREATE TABLE ").append("PlaylistElementsTable").append(" (").append(ID)
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ").append(REVISION).append(" INTEGER NOT NULL, ")
                .append(NAME).append(" TEXT NOT NULL, ").append(REPOSITORY).append(" TEXT NOT NULL, ").append(PATH)
                .append(" TEXT NOT NULL, ").append(MIME_TYPE_ID).append(" INTEGER, ").append(BYTE_SIZE)
                .append(" INTEGER, ").append(TIMESTAMP).append(" INTEGER, ").append(NETWORK_CONDITION)
                .append(" INTEGER, ").append(SQUARE_ALTERNATE).append(" TEXT, ").append(LARGE_ALTERNATE)
                .append(" TEXT, ").append(CONTENT_TOKEN).append(" TEXT, ").append(TITLE).append(" TEXT, ")
                .append(ALBUM).append(" TEXT, ").append(ALBUM_ID).append(" INTEGER, ").append(TRACK)
                .append(" INTEGER, ").append(YEAR).append(" TEXT, ").append(ARTIST).append(" TEXT, ").append(DURATION)
                .append(" INTEGER, ").append(ORDER_PATHID).append(" TEXT, ").append(PLAYLIST_UID).append(" TEXT, ")
                .append(CAPTURE_DATE).append(" INTEGER, ").append(WIDTH).append(" INTEGER, ").append(HEIGHT)
                .append(" INTEGER, ").append(BITRATE).append(" FLOAT, ").append(ORDER).append(" INTEGER, ")
                .append(THUMBNAIL).append(" TEXT, ").append("UNIQUE(" + PLAYLIST_UID + ", " + ORDER_PATHID + "),")
                .append("FOREIGN KEY(").append(MIME_TYPE_ID).append(") REFERENCES ").append("MimeTypeTable")
                .append("(").append(MimeTypeColumns.ID).append(")").append(");");

        dbReference.execSQL(createTableQuery.toString());
    }

    /**
     * IF EXISTS makes this a no-op on a database that never had the table.
     */
    public static void dropTable(SQLiteDatabase dbReference)
    {
        StringBuilder dropTableQuery = new StringBuilder();
        dropTableQuery.append("DROP TABLE IF EXISTS ").append("PlaylistElementsTable").append(";");

        dbReference.execSQL(dropTableQuery.toString());
    }

    /**
     * Returns the new row id, which is also stored in newFile.id. If the insert throws
     * SQLException, newFile.id keeps whatever value it had before the call.
     */
    public static long insertElement(SQLiteDatabase dbReference, BridatoFile newFile, String playlistUid, int order)
    {
        try
        {
            // Resolving MimeTypeId when the newFile object has none yet
            if (BridatoFile.UNSET_ID == newFile.mimeTypeId)
            {
                // Resolves the id only while it still holds BridatoFile.UNSET_ID, so a file
                // inserted twice does not look its mime type up again.
                newFile.mimeTypeId = MimeTypeDao.getOrInsertMimeTypeId(dbReference, newFile.mimeType);
            }

            // Only mime types starting with "audio/" count as audio, for example "audio/mpeg" but
            // not "video/mp4". Null or empty types are never audio.
            boolean isAudioEntry = false;
            if (!TextUtils.isEmpty(newFile.mimeType) && newFile.mimeType.startsWith("audio/"))
            {
                isAudioEntry = true;
            }

            // Resolving AlbumId of the track
            if (isAudioEntry)
            {
                // The id returned by AlbumTable is written back onto newFile as well as into the
                // row.
                newFile.albumId = AlbumTable.insertOrUpdate(dbReference, newFile);
            }

            // These seven fields are always put, even when null. REVISION, NAME, REPOSITORY and
            // PATH are NOT NULL, so a null there makes insertOrThrow throw.
            ContentValues values = new ContentValues();
            values.put(NAME.toString(), newFile.name);
            values.put(BYTE_SIZE.toString(), newFile.byteSize);
            values.put(TIMESTAMP.toString(), newFile.timestamp);
            values.put(REVISION.toString(), newFile.localRevision);
            values.put(REPOSITORY.toString(), newFile.repository);
            values.put(PATH.toString(), newFile.parentPath);
            values.put(CONTENT_TOKEN.toString(), newFile.contentToken);

            // The mime type id is stored only when the mime type string is present. getById and
            // the queryByIds methods join on this column, so rows without it never show up there.
            if (newFile.mimeType != null)
            {
                values.put(MIME_TYPE_ID.toString(), newFile.mimeTypeId);
            }

            if (isAudioEntry)
            {
                values.put(ALBUM_ID.toString(), newFile.albumId);
            }

            if (newFile.title != null)
            {
                values.put(TITLE.toString(), newFile.title);
            }

            if (newFile.album != null)
            {
                values.put(ALBUM.toString(), newFile.album);
            }

            // Zero for track and duration, and -1 for the capture date, width, height and bitrate
            // below, mean "no value". Such fields are left out and the column stays NULL.
            if (newFile.track != 0)
            {
                values.put(TRACK.toString(), newFile.track);
            }

            if (newFile.year != null)
            {
                values.put(YEAR.toString(), newFile.year);
            }

            if (newFile.artist != null)
            {
                values.put(ARTIST.toString(), newFile.artist);
            }

            if (newFile.duration != 0)
            {
                values.put(DURATION.toString(), newFile.duration);
            }

            if (-1L != newFile.captureDate)
            {
                values.put(CAPTURE_DATE.toString(), newFile.captureDate);
            }

            if (-1 != newFile.width)
            {
                values.put(WIDTH.toString(), newFile.width);
            }

            if (-1 != newFile.height)
            {
                values.put(HEIGHT.toString(), newFile.height);
            }

            if (-1.0F != newFile.bitrate)
            {
                values.put(BITRATE.toString(), newFile.bitrate);
            }

            if (newFile.orderPathId != null)
            {
                values.put(ORDER_PATHID.toString(), newFile.orderPathId);
            }

            // A null playlistUid leaves the row outside every playlist, because each query and
            // delete here filters on PLAYLIST_UID.
            if (playlistUid != null)
            {
                values.put(PLAYLIST_UID.toString(), playlistUid);
            }

            if (newFile.networkCondition != null)
            {
                try
                {
                    // Stores the enum ordinal rather than its name, so reordering the NetworkType
                    // constants would change the meaning of saved rows. A string that matches no
                    // constant is logged and the column is left unset.
                    values.put(NETWORK_CONDITION.toString(), NetworkType.valueOf(newFile.networkCondition).ordinal());
                }
                catch (Exception e)
                {
                    AppLogger.error("Could not parse network condition, reason: ", e);
                }
            }

            if (newFile.squareAlternate != null)
            {
                values.put(SQUARE_ALTERNATE.toString(), newFile.squareAlternate);
            }

            if (newFile.largeAlternate != null)
            {
                values.put(LARGE_ALTERNATE.toString(), newFile.largeAlternate);
            }

            if (newFile.thumbnail != null)
            {
                values.put(THUMBNAIL.toString(), newFile.thumbnail);
            }

            // Column Order
            values.put(ORDER.toString(), order);

            // Insert query statement
            newFile.id = dbReference.insertOrThrow("PlaylistElementsTable", null, values);
        }
        catch (SQLException e)
        {
            // Also catches SQLiteConstraintException, for example when this playlist already has a
            // row with the same ORDER_PATHID.
            AppLogger.error("Inserting file failed, reason: ", e);
        }
        finally
        {
            CursorUtils.close(null);
        }
        // The caller can tell a failed insert only by comparing this value with the id newFile
        // held before the call.
        return newFile.id;
    }

    /**
     * Fills values the same way as insertElement, but writes them to the row whose ID equals
     * recordId. Fields skipped as unset keep their old column values instead of being cleared.
     */
    public static int updateElement(SQLiteDatabase dbReference, BridatoFile newFile, String playlistUid, long recordId,
            int order)
    {
        // Stays 0 when no row has recordId or when the update throws. Since ID is the primary key,
        // the result is otherwise 1.
        int affectedRows = 0;
        try
        {
            // Resolving MimeTypeId when the newFile object has none yet
            if (BridatoFile.UNSET_ID == newFile.mimeTypeId)
            {
                // May add a mime type row even when the update later matches no element.
                newFile.mimeTypeId = MimeTypeDao.getOrInsertMimeTypeId(dbReference, newFile.mimeType);
            }

            boolean isAudioEntry = false;
            if (!TextUtils.isEmpty(newFile.mimeType) && newFile.mimeType.startsWith("audio/"))
            {
                isAudioEntry = true;
            }

            // Resolving AlbumId of the track
            if (isAudioEntry)
            {
                newFile.albumId = AlbumTable.insertOrUpdate(dbReference, newFile);
            }

            // REPOSITORY, PATH and the other fields put here without checks overwrite the stored
            // values on every update.
            ContentValues values = new ContentValues();
            values.put(NAME.toString(), newFile.name);
            values.put(BYTE_SIZE.toString(), newFile.byteSize);
            values.put(TIMESTAMP.toString(), newFile.timestamp);
            values.put(REVISION.toString(), newFile.localRevision);
            values.put(REPOSITORY.toString(), newFile.repository);
            values.put(PATH.toString(), newFile.parentPath);
            values.put(CONTENT_TOKEN.toString(), newFile.contentToken);

            // Changing PLAYLIST_UID or ORDER_PATHID can collide with another row's unique pair.
            // The constraint error is caught below and 0 is returned.
            if (newFile.mimeType != null)
            {
                values.put(MIME_TYPE_ID.toString(), newFile.mimeTypeId);
            }

            if (isAudioEntry)
            {
                values.put(ALBUM_ID.toString(), newFile.albumId);
            }

            if (newFile.title != null)
            {
                values.put(TITLE.toString(), newFile.title);
            }

            if (newFile.album != null)
            {
                values.put(ALBUM.toString(), newFile.album);
            }

            if (newFile.track != 0)
            {
                values.put(TRACK.toString(), newFile.track);
            }

            if (newFile.year != null)
            {
                values.put(YEAR.toString(), newFile.year);
            }

            if (newFile.artist != null)
            {
                values.put(ARTIST.toString(), newFile.artist);
            }

            if (newFile.duration != 0)
            {
                values.put(DURATION.toString(), newFile.duration);
            }

            if (-1L != newFile.captureDate)
            {
                values.put(CAPTURE_DATE.toString(), newFile.captureDate);
            }

            if (-1 != newFile.width)
            {
                values.put(WIDTH.toString(), newFile.width);
            }

            if (-1 != newFile.height)
            {
                values.put(HEIGHT.toString(), newFile.height);
            }

            if (-1.0F != newFile.bitrate)
            {
                values.put(BITRATE.toString(), newFile.bitrate);
            }

            if (newFile.orderPathId != null)
            {
                values.put(ORDER_PATHID.toString(), newFile.orderPathId);
            }

            if (playlistUid != null)
            {
                values.put(PLAYLIST_UID.toString(), playlistUid);
            }

            if (newFile.networkCondition != null)
            {
                try
                {
                    values.put(NETWORK_CONDITION.toString(), NetworkType.valueOf(newFile.networkCondition).ordinal());
                }
                catch (Exception e)
                {
                    AppLogger.error("Could not parse network condition, reason: ", e);
                }
            }

            if (newFile.squareAlternate != null)
            {
                values.put(SQUARE_ALTERNATE.toString(), newFile.squareAlternate);
            }

            if (newFile.largeAlternate != null)
            {
                values.put(LARGE_ALTERNATE.toString(), newFile.largeAlternate);
            }

            if (newFile.thumbnail != null)
            {
                values.put(THUMBNAIL.toString(), newFile.thumbnail);
            }

            // Column Order
            values.put(ORDER.toString(), order);

            // Update query statement
            affectedRows = dbReference.update("PlaylistElementsTable", values, ID + " = ?",
                    new String[]
                            { String.valueOf(recordId) });

            // Logs the count for every call, whether or not a row matched.
            AppLogger.debug("PlaylistElementsTable" + ": Updating row id: " + recordId
                    + ". Numer of affected rows on update: " + affectedRows);
            // newFile.id is set only on success, so after a failed update it still holds its
            // previous value.
            if (affectedRows > 0)
            {
                newFile.id = recordId;
            }
            else
            {
                AppLogger.error("PlaylistElementsTable"
                        + ": It ws not possible to update the " + "playlist element with orderId: " + newFile.orderPathId, null);
            }
        }
        catch (SQLException e)
        {
            // Any SQLException, including a unique-constraint clash, ends here and leaves
            // affectedRows at its prior value.
            AppLogger.error("Updating file failed, reason: ", e);
        }
        finally
        {
            CursorUtils.close(null);
        }
        // This is a row count, not an id; insertElement returns an id instead.
        return affectedRows;
    }

    /**
     * Returns all columns of one playlist's rows sorted by position, ready for readElements. The
     * caller must close the cursor.
     */
    public static Cursor queryByPlaylistUid(SQLiteDatabase dbReference, String playlistUid)
    {
        Cursor result = null;
        // An empty or null uid gives null rather than an empty cursor, so callers must check for
        // null.
        if (TextUtils.isEmpty(playlistUid))
        {
            return null;
        }

        // Sorting is ascending, so rows that still hold -1 after resetOrderByPlaylistUid come
        // first, and SQLite places NULL orders before them.
        result = dbReference.query("PlaylistElementsTable", qualifiedColumns, PLAYLIST_UID + "=?", new String[]
                { playlistUid }, null, null, ORDER + " ASC");
        return result;
    }

    /**
     * Returns only ID, REPOSITORY, PATH and NAME, in position order. The cursor lacks the columns
     * readElement reads, so it cannot be passed to readElements.
     */
    public static Cursor querySummaryByPlaylistUid(SQLiteDatabase dbReference, String playlistUid)
    {
        Cursor result = null;
        if (TextUtils.isEmpty(playlistUid))
        {
            return null;
        }

        String[] columns =
                { ID.toString(), REPOSITORY.toString(), PATH.toString(), NAME.toString() };

        result = dbReference.query("PlaylistElementsTable", columns, PLAYLIST_UID + "=?", new String[]
                { playlistUid }, null, null, ORDER + " ASC");

        return result;
    }

    /**
     * Deletes the rows of one playlist whose ORDER_PATHID is in the list. Null or empty input
     * deletes nothing.
     */
    public static void deleteByOrderPathIds(SQLiteDatabase dbReference, String playlistUid, List<String> orderPathIds)
    {
        if (TextUtils.isEmpty(playlistUid) || orderPathIds == null || orderPathIds.isEmpty())
        {
            return;
        }

        // For three ids the clause becomes "ORDER_PATHID IN (?,?,?) AND PLAYLIST_UID=?".
        StringBuffer whereClause = new StringBuffer();
        whereClause.append(ORDER_PATHID).append(" IN (");
        for (int index = 0, size = orderPathIds.size(); index < size; index++)
        {
            whereClause.append("?,");
        }
        // Drops the comma after the last placeholder. The guard above ensures there is at least
        // one.
        whereClause.setLength(whereClause.length() - 1);
        whereClause.append(") AND ").append(PLAYLIST_UID).append("=?");
        // Adds the uid to the caller's own list so it binds to the last placeholder. The list must
        // therefore be mutable, and the caller sees it one element longer afterwards.
        orderPathIds.add(playlistUid);
        // The arguments come out as [id1, id2, id3, uid], in the same order as the placeholders.
        dbReference.delete("PlaylistElementsTable", whereClause.toString(),
                orderPathIds.toArray(new String[orderPathIds.size()]));
    }

    /**
     * Removes every row of the playlist, whatever its order. A null or empty uid is a no-op.
     */
    public static void deleteByPlaylistUid(SQLiteDatabase dbReference, String playlistUid)
    {
        if (!TextUtils.isEmpty(playlistUid))
        {
            StringBuffer whereClause = new StringBuffer();
            whereClause.append(PLAYLIST_UID).append("=?");
            dbReference.delete("PlaylistElementsTable", whereClause.toString(), new String[]
                    { playlistUid });
        }
    }

    /**
     * Adds four new columns to Playlist Elements table.
     */
    public static void addCaptureAndBitrateColumns(SQLiteDatabase dbReference)
    {
        // Upgrades an older table. Existing rows get NULL in the four new columns, which insert
        // and update also leave NULL for unset values.
        dbReference.execSQL("ALTER TABLE " + "PlaylistElementsTable" + " ADD " + CAPTURE_DATE + " INTEGER;");
        dbReference.execSQL("ALTER TABLE " + "PlaylistElementsTable" + " ADD " + WIDTH + " INTEGER;");
        dbReference.execSQL("ALTER TABLE " + "PlaylistElementsTable" + " ADD " + HEIGHT + " INTEGER;");
        dbReference.execSQL("ALTER TABLE " + "PlaylistElementsTable" + " ADD " + BITRATE + " FLOAT;");
    }

    /**
     * Adds two new columns to Playlist Elements table.
     */
    public static void addOrderAndThumbnailColumns(SQLiteDatabase dbReference)
    {
        // Existing rows get a NULL ORDER, which sorts before every number in the ascending queries
        // until they are renumbered.
        dbReference.execSQL("ALTER TABLE " + "PlaylistElementsTable" + " ADD " + ORDER + " INTEGER;");
        dbReference.execSQL("ALTER TABLE " + "PlaylistElementsTable" + " ADD " + THUMBNAIL + " TEXT;");
        // Rewrites PATH to include the name, so this upgrade must run only once per database; a
        // second run would append the name again.
        fillPathsFromNames(dbReference);
    }

    /**
     * Appends the name of each existing entry to its stored path.
     */
    private static void fillPathsFromNames(SQLiteDatabase dbReference)
    {
        // The cursor is closed in finally even if an update throws partway. Rows updated before
        // that point stay changed.
        Cursor cursor = null;
        try
        {
            // Query for taking all elements from Playlist Elements table
            cursor = dbReference.query("PlaylistElementsTable", new String[]
                    { ID.toString(), PATH.toString(), PlaylistElementsColumns.NAME.toString() }, null, null, null, null, null);
            // If there are rows, we continue
            if (cursor.moveToFirst())
            {
                // For each element on cursor we update the path
                // with path and name
                int idColumnIndex = cursor.getColumnIndex(ID.toString());
                // Column indices are looked up once, outside the loop, since the query's columns
                // do not change between rows.
                int pathColumnIndex = cursor.getColumnIndex(PATH.toString());
                int nameColumnIndex = cursor.getColumnIndex(NAME.toString());
                do
                {
                    // Generate new path
                    StringBuilder newPath = new StringBuilder();
                    // For PATH "music" and NAME "a.mp3" the new PATH is "music/a.mp3". Both
                    // columns are NOT NULL, so neither part is ever missing.
                    newPath.append(cursor.getString(pathColumnIndex)).append("/");
                    newPath.append(cursor.getString(nameColumnIndex));
                    // Create new values
                    ContentValues values = new ContentValues();
                    values.put(PATH.toString(), newPath.toString());
                    // Create where clause
                    StringBuilder whereClause = new StringBuilder();
                    // The id is pasted into the clause instead of being bound, so update gets no
                    // selection arguments.
                    whereClause.append(ID).append(" = ");
                    whereClause.append(cursor.getString(idColumnIndex));
                    // Update record
                    dbReference.update("PlaylistElementsTable", values, whereClause.toString(), null);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            // CursorUtils.close is given the cursor even when query threw and it is still null.
            CursorUtils.close(cursor);
        }
    }

    /**
     * Maps the row the cursor points at into a Track, reading 15 columns by name. The cursor must
     * hold all of them, as queryByPlaylistUid's cursor does, and the position is not moved.
     */
    public static Track readElement(Cursor cursor)
    {
        Track track = new Track();

        // Uses the metadata TITLE as the track name, while the file name comes from NAME below.
        track.setTrackName(cursor.getString(cursor.getColumnIndex(TITLE.toString())));
        track.setAlbumId(cursor.getInt(cursor.getColumnIndex(ALBUM_ID.toString())));
        track.setAlbum(cursor.getString(cursor.getColumnIndex(ALBUM.toString())));
        track.setFilename(cursor.getString(cursor.getColumnIndex(NAME.toString())));
        track.setArtist(cursor.getString(cursor.getColumnIndex(ARTIST.toString())));
        track.setContentToken(cursor.getString(cursor.getColumnIndex(CONTENT_TOKEN.toString())));
        track.setSquareAlternateId(cursor.getString(cursor.getColumnIndex(SQUARE_ALTERNATE.toString())));
        track.setLargeAlternateId(cursor.getString(cursor.getColumnIndex(LARGE_ALTERNATE.toString())));
        track.setId(cursor.getLong(cursor.getColumnIndex(ID.toString())));
        track.setPlaylistId(cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.PLAYLIST_UID.toString())));
        // The playlist name is filled from the element's NAME column, the same value given to
        // setFilename.
        track.setPlaylistName(cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.NAME.toString())));
        // Rows never renumbered hold NULL or -1 here, and getInt turns NULL into 0.
        track.setPlaylistOrder(cursor.getInt(cursor.getColumnIndex(PlaylistElementsColumns.ORDER.toString())));
        track.setPath(cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.PATH.toString())));
        track.setRepository(cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.REPOSITORY.toString())));
        track.setThumbnail(cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.THUMBNAIL.toString())));

        return track;
    }

    /**
     * Reads from the first row to the last, however far the cursor had been moved before. The
     * caller keeps ownership of the cursor and must close it.
     */
    public static List<Track> readElements(Cursor cursor)
    {
        List<Track> trackList = null;
        // The result is never null: a null cursor or one with no rows gives a new empty list.
        if (null != cursor)
        {
            if (cursor.moveToFirst())
            {
                // The row count is used only to size the list in advance.
                int size = cursor.getCount();
                trackList = new ArrayList<Track>(size);

                do
                {
                    // extract from cursor
                    Track track = PlaylistElementsDao.readElement(cursor);

                    // add into list
                    trackList.add(track);
                }
                // go to next element in cursor
                while (cursor.moveToNext());
            }
        }

        // Return track list
        return trackList != null ? trackList : new ArrayList<Track>();
    }

    /**
     * Returns the element with this ID together with its mime type string, or null when id is null
     * or -1, no row matches, or the query fails.
     */
    public static BridatoFile getById(SQLiteDatabase dbReference, Long id)
    {
        // -1 is treated as "no id", the same as null.
        if (id == null || id.longValue() == -1L)
        {
            return null;
        }

        Cursor filesCursor = null;
        BridatoFile cloudFile = null;

        StringBuilder fromClause = new StringBuilder();
        // Each table is given an alias equal to its own name, so the qualified names in the
        // clauses below resolve.
        fromClause.append("PlaylistElementsTable").append(" " + "PlaylistElementsTable" + ", ").append("MimeTypeTable")
                .append(" " + "MimeTypeTable" + " ");

        try
        {
            StringBuilder whereClause = new StringBuilder();
            // This is an inner join, so an element whose MIME_TYPE_ID is NULL or has no
            // MimeTypeTable row yields null here.
            whereClause.append("PlaylistElementsTable" + "." + MIME_TYPE_ID).append("=")
                    .append("MimeTypeTable" + "." + MimeTypeColumns.ID);
            whereClause.append(" AND " + "PlaylistElementsTable" + "." + ID).append("=?");

            // Selects every element column plus the mime type text, the columns the BridatoFile
            // cursor constructor reads.
            filesCursor = dbReference.query(fromClause.toString(), new String[]
                    { "PlaylistElementsTable" + ".*, " + "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE }, whereClause
                    .toString(), new String[]
                    { String.valueOf(id) }, null, null, null);

            if (filesCursor != null && filesCursor.moveToFirst())
            {
                // Only the first matching row is used; the primary key allows at most one.
                cloudFile = new BridatoFile(filesCursor);
            }
        }
        catch (Exception ex)
        {
            // All exceptions are caught, so callers see only a null result and never the cause.
            AppLogger.error("Querying all files failed, reason: ", ex);
        }
        finally
        {
            // The cursor is closed before returning, so the BridatoFile must take what it needs
            // while it is being built.
            CursorUtils.close(filesCursor);
        }

        return cloudFile;
    }

    /**
     * Returns the joined rows whose IDs are in the list, sorted by ORDER, as an open cursor the
     * caller must close. It returns null if building the query throws.
     */
    public static Cursor queryByIds(SQLiteDatabase dbReference, List<Long> ids)
    {
        Cursor filesCursor = null;

        StringBuilder fromClause = new StringBuilder();
        fromClause.append("PlaylistElementsTable").append(", ").append("MimeTypeTable").append(" ");

        try
        {
            StringBuilder sIds = new StringBuilder();
            // A null list, or a null element when unboxed to long, throws here and is caught
            // below, so the method returns null.
            for (long id : ids)
            {
                if (sIds.length() > 0)
                {
                    sIds.append(", ");
                }
                // The ids go straight into the SQL text instead of being bound. For [4, 9] the
                // text is "4, 9", and long values can only add digits and minus signs.
                sIds.append(id);
            }

            StringBuilder whereClause = new StringBuilder();
            whereClause.append("PlaylistElementsTable" + "." + MIME_TYPE_ID).append("=")
                    .append("MimeTypeTable" + "." + MimeTypeColumns.ID);
            // Uses the same inner join on mime type as getById, so elements without a mime type id
            // are left out.
            whereClause.append(" AND " + "PlaylistElementsTable" + "." + ID).append(" IN (").append(sIds).append(")");

            // Sorts on the bare ORDER column, so rows never renumbered, which hold NULL or -1,
            // come first.
            filesCursor = dbReference.query(fromClause.toString(), new String[]
                    { "PlaylistElementsTable" + ".*, " + "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE }, whereClause
                    .toString(), null, null, null, ORDER.toString());
        }
        catch (Exception ex)
        {
            // On failure filesCursor is still null, because query is the last step that can assign
            // it.
            AppLogger.error("Querying all files failed, reason: ", ex);
        }

        // The cursor is not closed here; ownership passes to the caller.
        return filesCursor;
    }

    /**
     * Same as queryByIds except for the sort: rows are ordered by REPOSITORY ascending, and rows
     * in the same repository come in no set order.
     */
    public static Cursor queryByIdsOrderedByRepository(SQLiteDatabase dbReference, List<Long> ids)
    {
        Cursor filesCursor = null;

        StringBuilder fromClause = new StringBuilder();
        fromClause.append("PlaylistElementsTable").append(", ").append("MimeTypeTable").append(" ");

        try
        {
            StringBuilder sIds = new StringBuilder();
            for (long id : ids)
            {
                if (sIds.length() > 0)
                {
                    sIds.append(", ");
                }
                sIds.append(id);
            }

            StringBuilder whereClause = new StringBuilder();
            whereClause.append("PlaylistElementsTable" + "." + MIME_TYPE_ID).append("=")
                    .append("MimeTypeTable" + "." + MimeTypeColumns.ID);
            whereClause.append(" AND " + "PlaylistElementsTable" + "." + ID).append(" IN (").append(sIds).append(")");

            // The join and the ID filter match queryByIds exactly; only the ORDER BY differs.
            filesCursor = dbReference.query(fromClause.toString(), new String[]
                    { "PlaylistElementsTable" + ".*, " + "MimeTypeTable" + "." + MimeTypeColumns.MIME_TYPE }, whereClause
                    .toString(), null, null, null, REPOSITORY + " ASC");
        }
        catch (Exception ex)
        {
            AppLogger.error("Querying all files failed, reason: ", ex);
        }

        // An open cursor the caller must close, or null on failure.
        return filesCursor;
    }


    /**
     * First step of a reorder: every row of the playlist gets position -1. Rows whose position is
     * set again afterwards stay; rows still at -1 are removed by deleteUnorderedByPlaylistUid.
     */
    public static void resetOrderByPlaylistUid(SQLiteDatabase dbReference, String playlistUid)
    {
        ContentValues values = new ContentValues();
        // -1 never clashes with the positions renumberOrder gives, which start at 0.
        values.put(ORDER.toString(), -1);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(PLAYLIST_UID).append(" = ?");
        dbReference.update("PlaylistElementsTable", values, whereClause.toString(), new String[]
                {playlistUid});
    }

    /**
     * Last step of a reorder. It deletes only rows still holding exactly -1, so rows whose ORDER
     * is NULL, such as ones from before the column existed, are kept.
     */
    public static void deleteUnorderedByPlaylistUid(SQLiteDatabase dbReference, String playlistUid)
    {
        StringBuilder whereClause = new StringBuilder();
        // The -1 is written into the SQL text and only the playlist uid is bound.
        whereClause.append(PLAYLIST_UID).append(" = ? AND ").append(ORDER).append(" = -1");
        dbReference.delete("PlaylistElementsTable", whereClause.toString(), new String[]
                {playlistUid});
    }

    /**
     * This methods uses the given list of ids to update order of the associated entry by assigning
     * the index of the list element to the current order field. This operation is performed within a transaction
     * and with SQLiteDatabase.beginTransaction in order to manage exceptions and allow rollbacks.
     */
    public static void renumberOrder(SQLiteDatabase dbReference, List<String> ids)
    {
        try
        {
            // All updates share one transaction, so either every row gets its new position or, if
            // any update throws, none does.
            dbReference.beginTransaction();
            // The list index becomes the position: for ["7", "3"], row 7 gets 0 and row 3 gets 1.
            for (int i = 0; i < ids.size(); i++)
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put(ORDER.toString(), i);
                // An id that matches no row updates nothing and raises no error. The loop does not
                // check which playlist a row belongs to.
                dbReference.update("PlaylistElementsTable", contentValues, ID + " = ?", new String[]{String.valueOf(ids.get(i))});
            }
            // Marks the transaction successful only after the whole loop has finished. If the loop
            // throws, this line is skipped and endTransaction rolls back every update.
            dbReference.setTransactionSuccessful();
        }
        finally
        {
            // Runs even when an exception is on its way out. The exception still reaches the
            // caller, because there is no catch.
            dbReference.endTransaction();
        }
    }
}
