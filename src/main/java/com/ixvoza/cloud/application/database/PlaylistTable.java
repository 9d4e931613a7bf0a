/*
 * Stores playlist definitions in the SQLite table PlaylistsDefinitionsTable, with static helpers
 * to create, alter and drop it, write rows and read them back. insertOrUpdate writes the
 * definition fields keyed by uid and inserts new rows with -1 size and item count, which
 * updateContent later replaces with the real content summary and thumbnail location. Query methods
 * return cursors over the shared projection that the caller must close, and fromCursor turns the
 * current cursor row into a PlayListDefinition. deleteByTypeBeforeRevision removes stale playlists
 * by type and revision, first deleting their elements through PlaylistElementsDao. Several methods
 * log failures and return 0 or null instead of throwing, but the two delete methods let exceptions
 * reach the caller.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

/**
 * Database DAO class for playlist definitions.
 *
 */
public class PlaylistTable {

    /**
     * Every column is qualified with the table name, while fromCursor and the readers below look
     * columns up by their bare names. A new column must be added here to be returned by the
     * queries that use this projection.
     */
    public static final String[] projection = new String[] {
            "PlaylistsDefinitionsTable." + PlaylistColumn.ID.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.NAME.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.UID.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.TYPE.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.REGEXP_TYPE.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.OWNER.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.CREATION_DATE.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.EXPIRED.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.NUMBER_OF_ITEMS.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.BYTESIZE.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.THUMBNAIL_ID.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.REPO.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.PATH.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.FILENAME.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.REVISION.toString(),
            "PlaylistsDefinitionsTable." + PlaylistColumn.THUMBNAIL_URL.toString()
            };

    /**
     * Creates the table in given {@link SQLiteDatabase}.
     *
     * @param db
     */
    public static void createTable(SQLiteDatabase db) {
        // The UNIQUE constraint spans uid, owner and expired together, so more than one row can
        // share a uid; the uid-based updates, reads and deletes below then act on all of them or
        // read only the first. CREATION_DATE is declared LONG, which SQLite gives numeric
        // affinity.
        db.execSQL("CREATE TABLE "
                + "PlaylistsDefinitionsTable"
                + " ("
                + PlaylistColumn.ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
                + ", "
                + PlaylistColumn.NAME
                + " TEXT NOT NULL, "
                + PlaylistColumn.UID
                + " TEXT NOT NULL, "
                + PlaylistColumn.TYPE
                + " TEXT NOT NULL, "
                + PlaylistColumn.REGEXP_TYPE
                + " TEXT, "
                + PlaylistColumn.OWNER
                + " TEXT, "
                + PlaylistColumn.CREATION_DATE
                + " LONG, "
                + PlaylistColumn.EXPIRED
                + " INTEGER, "
                + PlaylistColumn.NUMBER_OF_ITEMS
                + " INTEGER, "
                + PlaylistColumn.BYTESIZE
                + " INTEGER, "
                + PlaylistColumn.THUMBNAIL_ID
                + " TEXT, "
                + PlaylistColumn.REPO
                + " TEXT, "
                + PlaylistColumn.PATH
                + " TEXT, "
                + PlaylistColumn.FILENAME
                + " TEXT, "
                + PlaylistColumn.REVISION
                + " INTEGER, "
                + PlaylistColumn.THUMBNAIL_URL
                + " TEXT, "
                + "UNIQUE("
                + PlaylistColumn.UID
                + ", "
                + PlaylistColumn.OWNER
                + ", "
                + PlaylistColumn.EXPIRED
                + ")"
                + ");");
    }

    /**
     * Drops the table in given {@link SQLiteDatabase}.
     *
     * @param db
     */
    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS makes this a no-op when the table is absent; it drops only this table, so
        // element rows stored elsewhere are not touched here.
        db.execSQL("DROP TABLE IF EXISTS PlaylistsDefinitionsTable;");
    }


    /**
     * Adds new column to the table in given {@link SQLiteDatabase}.
     *
     * @param db
     */
    public static void addThumbnailUrlColumn(SQLiteDatabase db) {
        // Must run only on a table that lacks the column: SQLite rejects adding a column name that
        // already exists, and createTable already declares it. Existing rows get NULL in the new
        // column.
        db.execSQL("ALTER TABLE PlaylistsDefinitionsTable ADD " + PlaylistColumn.THUMBNAIL_URL.toString() + " TEXT;");
    }

    /**
     * Updates the content summary of the playlist with given uid in given {@link SQLiteDatabase}.
     *
     * @param db
     * @param uid
     * @param byteSize
     * @param repo
     * @param path
     * @param filename
     * @param thumpNailUrl
     * @param numberOfItems
     * @return The number of updated rows.
     */
    public static int updateContent(SQLiteDatabase db, String uid, long byteSize, String repo, String path, String filename, String thumpNailUrl, int numberOfItems){
        // Stays 0 when the update throws, so a caller cannot tell a failure from an unknown uid.
        int numberOfUpdatedRecods=0;
        ContentValues cv = new ContentValues();
        // Only the content summary and thumbnail fields are set; name, type, owner and revision
        // keep their stored values. This is what replaces the -1 placeholders written by
        // insertOrUpdate on insert.
        cv.put(PlaylistColumn.BYTESIZE.toString(), byteSize);
        cv.put(PlaylistColumn.REPO.toString(), repo);
        cv.put(PlaylistColumn.PATH.toString(), path);
        cv.put(PlaylistColumn.FILENAME.toString(), filename);
        cv.put(PlaylistColumn.NUMBER_OF_ITEMS.toString(), numberOfItems);
        cv.put(PlaylistColumn.THUMBNAIL_URL.toString(), thumpNailUrl);

        try {
            StringBuffer where = new StringBuffer();
            where.append(PlaylistColumn.UID.toString()).append("=?");
            String[] whereArgs = {uid};
            // Updates every row with this uid, since uid alone is not unique; a uid with no row
            // returns 0.
            numberOfUpdatedRecods = db.update("PlaylistsDefinitionsTable", cv, where.toString(), whereArgs);
        } catch (Exception e) {
            AppLogger.error("Inserting/or updating content for playlist failed, reason: ", e);
        }
        return numberOfUpdatedRecods;
    }

    /**
     * Insert or update value in given {@link SQLiteDatabase}.
     *
     * @param db
     * @param playListDefinition
     * @param revision
     * @return The number of updated rows, the id of the inserted row, or 0 on failure.
     */
    public static long insertOrUpdate(SQLiteDatabase db, PlayListDefinition playListDefinition,long revision){
        Cursor cursor = null;
        // Holds either an update count or a new row id, so a caller sees 1 both for one updated
        // row and for an insert that received row id 1.
        long result = 0;
        ContentValues cv = new ContentValues();
        cv.put(PlaylistColumn.NAME.toString(), playListDefinition.getName());
        // The boolean goes in through ContentValues; fromCursor reads the column back as true only
        // when it equals 1.
        cv.put(PlaylistColumn.EXPIRED.toString(), playListDefinition.isExpired());
        cv.put(PlaylistColumn.OWNER.toString(), playListDefinition.getOwner());
        cv.put(PlaylistColumn.REGEXP_TYPE.toString(), playListDefinition.getTypeRegex());
        cv.put(PlaylistColumn.REVISION.toString(), revision);

        String where = PlaylistColumn.UID.toString() + "=?";
        try {
            // Only the presence of a row matters here: it decides between updating and inserting,
            // and the cursor is closed in finally.
            cursor = db.query("PlaylistsDefinitionsTable", projection, where, new String[] {playListDefinition.getUid()}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // An existing playlist keeps its type, creation date, size and item count; only
                // the five fields put above change, on every row with this uid.
                result = db.update("PlaylistsDefinitionsTable", cv, where, new String[] {playListDefinition.getUid()});
            } else {
                // New rows start with -1 size and item count as placeholders until updateContent
                // fills them, so getSizeAndItemCount reports -1 for both before then.
                cv.put(PlaylistColumn.BYTESIZE.toString(), -1);
                cv.put(PlaylistColumn.NUMBER_OF_ITEMS.toString(), -1);
                cv.put(PlaylistColumn.CREATION_DATE.toString(),playListDefinition.getCreationDate());
                cv.put(PlaylistColumn.TYPE.toString(),playListDefinition.getType());
                cv.put(PlaylistColumn.UID.toString(), playListDefinition.getUid());
                // insertOrThrow throws on a constraint failure such as a null name, uid or type,
                // which the catch turns into a result of 0.
                result = db.insertOrThrow("PlaylistsDefinitionsTable", null, cv);
            }
        } catch (Exception e) {
            AppLogger.error("Inserting/or updating content for playlist failed, reason: ", e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Queries database for playlists by type, ordered by name.
     * @param db
     * @param type
     * @return {@link Cursor}
     */
    public static Cursor queryByType(SQLiteDatabase db, String type) {
        Cursor cursor=null;
        try {
            String where = null;
            String[] args = null;

            // A null or empty type drops the filter, so the cursor covers every playlist, still
            // sorted by name.
            if(!TextUtils.isEmpty(type)) {
                where = PlaylistColumn.TYPE.toString() + "=?";
                args = new String[] {type};

            }

            // The caller owns the returned cursor and must close it; when the query throws, the
            // method returns null.
            cursor = db.query("PlaylistsDefinitionsTable", projection, where, args, null, null, PlaylistColumn.NAME.toString()+" ASC");
        } catch (Exception e) {
            AppLogger.error("Querying playlists failed, reason: ", e);
        }
        return cursor;
    }

    /**
     * Queries database for playlists by UID
     * @param db
     * @param uid
     * @return {@link Cursor}
     */
    public static Cursor queryByUid(SQLiteDatabase db, String uid) {
        Cursor cursor=null;
        try {
            String where = null;
            String[] args = null;
            // An empty or null uid matches every row rather than none, and getSizeAndItemCount
            // inherits this.
            if(!TextUtils.isEmpty(uid)) {
                where = PlaylistColumn.UID.toString() + "=?";
                args = new String[] {uid};
            }
            cursor = db.query("PlaylistsDefinitionsTable", projection, where, args, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying playlist by UID failed, reason: ", e);
        }
        return cursor;
    }

    /**
     * Queries database for size and number of items by UID
     * @param db
     * @param uid
     * @return Long[2] with size and number of items.
     */
    public static Long[] getSizeAndItemCount(SQLiteDatabase db, String uid){
        // Both values stay 0 when no row matches or the query fails, so an unknown uid gives {0,
        // 0}, whereas a playlist inserted but never given content gives {-1, -1}.
        long bytesize=0;
        long numberOfItems=0;
        Cursor querry=null;
        try {
            querry = queryByUid(db,uid);
            // Only the first row is read when several rows share the uid.
            if(querry!=null && querry.moveToFirst()){
                bytesize = querry.getLong(querry.getColumnIndex(PlaylistColumn.BYTESIZE.toString()));
                numberOfItems = querry.getLong(querry.getColumnIndex(PlaylistColumn.NUMBER_OF_ITEMS.toString()));
            }
        } catch (Exception e) {
            AppLogger.error("Querying playlist by ID failed, reason: ", e);
        } finally {
            CursorUtils.closeQuietly(querry);
        }
        return new Long[] {bytesize, numberOfItems};
    }

    /**
     * Delete playlists of given type with a revision older than the given one,
     * together with their elements
     * @param db
     * @param type
     * @param revision
     * @return The number of deleted playlists.
     */
    public static int deleteByTypeBeforeRevision(SQLiteDatabase db, String type, long revision) {
        Cursor querry=null;
        int result=0;
        // A null or empty type deletes nothing and returns 0.
        if(!TextUtils.isEmpty(type)) {
            StringBuffer where = new StringBuffer();
            where.append(PlaylistColumn.TYPE.toString()).append("=? AND ").append(PlaylistColumn.REVISION.toString()).append("<?");
            String[] args = {type, String.valueOf(revision)};
            try {

                // Elements are deleted first because their uids are read from these definition
                // rows, which are gone after the delete below. Exceptions are not caught here and
                // reach the caller once the cursor is closed.
                querry = db.query("PlaylistsDefinitionsTable", projection, where.toString(), args, null, null, null);
                if(querry != null && querry.moveToFirst()) {
                    do {
                        String uid = querry.getString(querry.getColumnIndex(PlaylistColumn.UID.toString()));
                        PlaylistElementsDao.deleteByPlaylistUid(db, uid);
                    }while (querry.moveToNext());
                }
            }finally {
                CursorUtils.closeQuietly(querry);
            }
            // Uses the same where clause and arguments as the query, so it targets the playlists
            // whose elements were just removed.
            result  = db.delete("PlaylistsDefinitionsTable", where.toString(), args);
        }
        return result;

    }

    /**
     * Delete playlist from database by uid
     * @param db
     * @param uid
     * @return The number of deleted rows.
     */
    public static int deleteByUid(SQLiteDatabase db, String uid) {
        // Removes every row in this table with the uid; unlike deleteByTypeBeforeRevision it
        // leaves the playlist's elements in place, and exceptions reach the caller.
        StringBuffer where = new StringBuffer();
        where.append(PlaylistColumn.UID.toString()).append("=?");
        String[] args = {uid};
        return db.delete("PlaylistsDefinitionsTable", where.toString(), args);
    }

    /**
     * Queries the name of the playlist with given uid.
     * @param db
     * @param uid
     * @return The name, or null if not found or on failure.
     */
    public static String getNameByUid(SQLiteDatabase db, String uid) {
        Cursor cursor=null;
        try {
            String where = null;
            String[] args = null;
            if(!TextUtils.isEmpty(uid)) {
                where = PlaylistColumn.UID.toString() + "=?";
                args = new String[] {uid};
            }
            // Projects only the name column; an empty uid drops the filter, so the name of
            // whichever row comes first is returned.
            cursor = db.query("PlaylistsDefinitionsTable", new String[]{PlaylistColumn.NAME.toString()}, where, args, null, null, null);
            if(cursor.moveToFirst()){
                return cursor.getString(cursor.getColumnIndex(PlaylistColumn.NAME.toString()));
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLogger.error("Querying playlist by UID failed, reason: ", e);
            return null;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Same lookup as getNameByUid but for the type column: returns the first matching row's type,
     * null when no row matches or the query fails, and for an empty uid the type of the first row
     * in the table.
     */
    public static String getTypeByUid(SQLiteDatabase db, String uid) {
        Cursor cursor=null;
        try {
            String where = null;
            String[] args = null;
            if(!TextUtils.isEmpty(uid)) {
                where = PlaylistColumn.UID.toString() + "=?";
                args = new String[] {uid};
            }
            cursor = db.query("PlaylistsDefinitionsTable", new String[]{PlaylistColumn.TYPE.toString()}, where, args, null, null, null);
            if(cursor.moveToFirst()){
                return cursor.getString(cursor.getColumnIndex(PlaylistColumn.TYPE.toString()));
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLogger.error("Querying playlist by UID failed, reason: ", e);
            return null;
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    /**
     * Copies the cursor's current row into a new PlayListDefinition without moving the cursor, so
     * the caller must position it first. Each column is looked up by bare name and skipped when
     * absent (index -1), leaving the object's default, which lets cursors with narrower
     * projections be passed in.
     */
    public static PlayListDefinition fromCursor(Cursor cursor){
        PlayListDefinition play = new PlayListDefinition();

        int columnIndex = cursor.getColumnIndex(PlaylistColumn.ID.toString());
        if(columnIndex != -1) {
            play.setId(cursor.getLong(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(PlaylistColumn.NAME.toString());
        if(columnIndex != -1) {
            play.setName(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(PlaylistColumn.UID.toString());
        if(columnIndex != -1) {
            play.setUid(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex(PlaylistColumn.TYPE.toString());
        if(columnIndex != -1) {
            play.setType(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.REGEXP_TYPE.toString());
        if(columnIndex != -1) {
            play.setTypeRegex(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.OWNER.toString());
        if(columnIndex != -1) {
            play.setOwner(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.CREATION_DATE.toString());
        if(columnIndex != -1) {
            play.setCreationDate(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.EXPIRED.toString());
        if(columnIndex != -1) {
            // Only a stored 1 counts as expired; 0, NULL (read as 0) or any other value gives
            // false.
            play.setExpired(cursor.getInt(columnIndex)==1?true:false);
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.NUMBER_OF_ITEMS.toString());
        if(columnIndex != -1) {
            play.setNumberOfItems(cursor.getInt(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.BYTESIZE.toString());
        if(columnIndex != -1) {
            play.setByteSize(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.OWNER.toString());
        if(columnIndex != -1) {
            play.setOwner(cursor.getString(columnIndex));
        }
        // REPO, PATH and FILENAME hold the thumbnail location written by updateContent, so they
        // map to the thumbnail setters.
        columnIndex = cursor.getColumnIndex(PlaylistColumn.REPO.toString());
        if(columnIndex != -1) {
            play.setThumbnailRepository(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.PATH.toString());
        if(columnIndex != -1) {
            play.setThumbnailPath(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.FILENAME.toString());
        if(columnIndex != -1) {
            play.setThumbnailFilename(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex(PlaylistColumn.REVISION.toString());
        if(columnIndex != -1) {
            play.setRevision(cursor.getInt(columnIndex));
        }
        return play;
    }
}
