/*
 * Stores and reads the folder tree of each repository in one SQLite table, FolderTable, where
 * every row records its name, its parent path and optionally its parent's row id. Writers go
 * through the upsert methods, which find an existing row by repository, parent path and name (and
 * parent id) and update it, or insert a new row, while never lowering a stored revision. Readers
 * get cursors that the caller must close, all built from folderColumnNames so that columns can be
 * read by ItemColumn ordinal. The orphan search builds full path strings and reduces them to the
 * outermost folders. The delete methods remove stale rows by revision, either below one folder or
 * for a whole repository.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.ixvoza.cloud.BuildFlags;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.query.PathParts;
import com.ixvoza.cloud.application.query.QueryArgs;
import com.ixvoza.cloud.model.FolderEntry;
import com.ixvoza.cloud.service.content.model.UsageEntry;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.DeviceType;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers only, since the constructor is private; every method takes or fetches the
 * database itself and keeps no state between calls.
 */
public class FolderDao {
    /**
     * Column order here has to match the ItemColumn ordinals and the column order in createTable,
     * because cursors are read with getLong(ItemColumn.X.ordinal()), including cursors from "A.*"
     * queries, which return columns in table order.
     */
    public static final String[] folderColumnNames = {
            "FolderTable." + ItemColumn.ID.toString(),
            "FolderTable." + ItemColumn.REVISION.toString(),
            "FolderTable." + ItemColumn.NAME.toString(),
            "FolderTable." + ItemColumn.PARENT_PATH.toString(),
            "FolderTable." + ItemColumn.PARENT_FOLDER_ID.toString(),
            "FolderTable." + ItemColumn.REPOSITORY.toString(),
            "FolderTable." + ItemColumn.BYTE_SIZE.toString(),
            "FolderTable." + ItemColumn.TIMESTAMP.toString(),
            "FolderTable." + ItemColumn.ITEM_COUNT.toString(),
            "FolderTable." + ItemColumn.DEVICE_TYPE.toString(),
            "FolderTable." + ItemColumn.DEVICE_ID.toString(),
            "FolderTable." + ItemColumn.LAST_MODIFIED.toString(),
            "FolderTable." + ItemColumn.ETAG.toString(),
            "FolderTable." + ItemColumn.PAGE_NUMBER.toString()
    };

    /**
     * Private so the class is never instantiated.
     */
    private FolderDao() {

    }

    public static void createTable(SQLiteDatabase db) {
        // A root row has PARENT_PATH "" and a NULL PARENT_FOLDER_ID. Because SQLite treats NULLs
        // as distinct in UNIQUE, the second constraint never limits roots, and the first,
        // (repository, "", "/"), allows one root per repository. The foreign key is enforced only
        // when the connection has foreign keys switched on.
        db.execSQL("CREATE TABLE FolderTable ("
                + ItemColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + ItemColumn.REVISION + " INTEGER NOT NULL, "
                + ItemColumn.NAME + " TEXT NOT NULL, "
                + ItemColumn.PARENT_PATH + " TEXT NOT NULL, "
                + ItemColumn.PARENT_FOLDER_ID + " INTEGER, "
                + ItemColumn.REPOSITORY + " TEXT NOT NULL, "
                + ItemColumn.BYTE_SIZE + " INTEGER, "
                + ItemColumn.TIMESTAMP + " INTEGER, "
                + ItemColumn.ITEM_COUNT + " INTEGER, "
                + ItemColumn.DEVICE_TYPE + " INTEGER, "
                + ItemColumn.DEVICE_ID + " TEXT, "
                + ItemColumn.LAST_MODIFIED + " TEXT, "
                + ItemColumn.ETAG + " TEXT, "
                + ItemColumn.PAGE_NUMBER + " INTEGER, "
                + "UNIQUE(" + ItemColumn.REPOSITORY + ", " + ItemColumn.PARENT_PATH + ", " + ItemColumn.NAME + "),"
                + "UNIQUE(" + ItemColumn.REPOSITORY + ", " + ItemColumn.PARENT_FOLDER_ID + ", " + ItemColumn.NAME + "),"
                + "FOREIGN KEY(" + ItemColumn.PARENT_FOLDER_ID + ") REFERENCES FolderTable(" + ItemColumn.ID + ")"
                + ");");
    }

    /**
     * Removes the table with all its rows; IF EXISTS makes a repeated call harmless.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS FolderTable;");
    }

    /**
     * Page 0 means no PAGE_NUMBER is written, so an update keeps the stored page and an insert
     * leaves it NULL.
     */
    public static long upsertFolder(SQLiteDatabase db, FolderEntry entry) {
        return upsertFolderWithPage(db, entry, 0);
    }

    /**
     * Resolves the parent row first and then updates the matching row or inserts one. It returns
     * the row id stored in entry, or -1 when the parent cannot be found once and only once. On an
     * SQLException it returns whatever id the entry already held.
     */
    public static long upsertFolderWithPage(SQLiteDatabase db, FolderEntry entry, int pageNumber) {
        StringBuilder whereClause = new StringBuilder();
        String[] whereArgs;
        ContentValues values = new ContentValues();
        Cursor parents = null;
        Cursor results = null;

        try {
            // A name of "/" marks a repository root, which has no parent row to resolve.
            if (!entry.getName().equals("/")) { // not a root entry
                // The entry's path is its parent's full path, so "/" means the parent is the
                // repository root row, not a row named by path.
                if (entry.getPath().equals("/")) { // parent is the repository root folder
                    parents = queryRepositoryRoots(db, entry.getRepository());
                } else {
                    parents = queryFolderByNameAndPath(db, entry.getRepository(), entry.getPath());
                }

                if (parents != null) {
                    // Zero rows or more than one row both count as failure here; an ambiguous
                    // parent is not guessed. The early returns still pass through finally, so the
                    // cursors are closed.
                    if (parents.getCount() == 1 ) {
                        parents.moveToFirst();
                        // Set the id of the parent folder as the child folder's parent id
                        entry.setFolderId(parents.getLong(ItemColumn.ID.ordinal()));
                        // The parent's row id is kept in the entry's folder id field and written
                        // as PARENT_FOLDER_ID, which ties the child to that exact parent row.
                        values.put(ItemColumn.PARENT_FOLDER_ID.toString(), entry.getFolderId());
                        values.put(ItemColumn.PARENT_PATH.toString(), entry.getPath());

                        // Four conditions match the second UNIQUE constraint plus the parent path,
                        // so a folder moved under a different parent row with the same path is not
                        // taken as a duplicate.
                        whereArgs = new String[4];
                        whereClause.append(ItemColumn.NAME.toString()).append(" = ? ");
                        whereArgs[0] = entry.getName();
                        whereClause.append(" AND ").append(ItemColumn.PARENT_PATH.toString()).append(" = ? ");
                        whereArgs[1] = entry.getPath();
                        whereClause.append(" AND ").append(ItemColumn.REPOSITORY.toString()).append(" = ? ");
                        whereArgs[2] = entry.getRepository();
                        whereClause.append(" AND ").append(ItemColumn.PARENT_FOLDER_ID.toString()).append(" = ? ");
                        whereArgs[3] = String.valueOf(entry.getFolderId());
                    } else {
                        // Returned directly, so entry's id stays untouched in this case.
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else { // root entry
                // Roots are stored with an empty parent path and no PARENT_FOLDER_ID, so inserts
                // leave it NULL and queryRepositoryRoots can find them.
                values.put(ItemColumn.PARENT_PATH.toString(),  "");
                whereArgs = new String[3];
                whereClause.append(ItemColumn.NAME.toString()).append(" = ? ");
                whereArgs[0] = entry.getName();
                whereClause.append(" AND ").append(ItemColumn.PARENT_PATH.toString()).append(" = ? ");
                whereArgs[1] = "";
                whereClause.append(" AND ").append(ItemColumn.REPOSITORY.toString()).append(" = ? ");
                whereArgs[2] = entry.getRepository();
            }

            // These values are written on both insert and update. Fields left out, such as
            // LAST_MODIFIED and ETAG, keep their stored values on update.
            values.put(ItemColumn.NAME.toString(), entry.getName());
            values.put(ItemColumn.REPOSITORY.toString(), entry.getRepository());
            values.put(ItemColumn.BYTE_SIZE.toString(), entry.getByteSize());
            values.put(ItemColumn.TIMESTAMP.toString(), entry.getTimestamp());
            values.put(ItemColumn.ITEM_COUNT.toString(), entry.getItemCount());
            values.put(ItemColumn.REVISION.toString(), entry.getLocalRevision());

            // Only a positive page is written, so a page-0 upsert never clears a page set earlier;
            // deleteFolderSubtree matches rows by this page.
            if (pageNumber > 0) {
                values.put(ItemColumn.PAGE_NUMBER.toString(), pageNumber);
            }

            // The device type is stored as the DeviceType enum ordinal. A name that valueOf cannot
            // resolve is logged and the column is left out, so the upsert still goes ahead.
            if (null != entry.getDeviceType()) {
                try {
                    values.put(ItemColumn.DEVICE_TYPE.toString(), DeviceType.valueOf(entry.getDeviceType()).ordinal());
                } catch (Exception e) {
                    AppLogger.error("Could not parse device type, reason: ", e);
                }
            }

            if (null != entry.getDeviceId()) {
                values.put(ItemColumn.DEVICE_ID.toString(), entry.getDeviceId());
            }

            // The same where clause and arguments are used again for the update below, so the row
            // that is read is the row that is changed.
            results = db.query("FolderTable", folderColumnNames, whereClause.toString(), whereArgs, null, null, null);

            // The first row is enough because the unique constraints allow at most one match.
            if (results != null && results.getCount() != 0) {
                results.moveToFirst();
                // If path and name are the same then we consider it to be a duplicate
                // Read the row id and fill it in the object we are about to update
                entry.setId(results.getLong(ItemColumn.ID.ordinal()));

                long entryRevision = results.getLong(ItemColumn.REVISION.ordinal());

                // An item count of -1 on the entry means "unknown", so the stored count is copied
                // back into both the entry and the values instead of overwriting it with -1.
                if (-1 == entry.getItemCount()) {
                    entry.setItemCount(results.getLong(ItemColumn.ITEM_COUNT.ordinal()));
                    values.put(ItemColumn.ITEM_COUNT.toString(), entry.getItemCount());
                }

                // Revisions only move forward. With 7 stored and 5 on the entry, 7 is written back
                // and set on the entry; with 5 stored and 7 on the entry, 7 from the values stays.
                if (entryRevision > entry.getLocalRevision()) {
                    entry.setLocalRevision(entryRevision);
                    values.put(ItemColumn.REVISION.toString(), entry.getLocalRevision());
                }

                // Update the duplicate item
                db.update("FolderTable", values, whereClause.toString(), whereArgs);
                AppLogger.verbose("Updated " + entry + " on row " + entry.getId());
            } else {
                // insertOrThrow throws on a constraint clash instead of returning -1, so the catch
                // below logs it and the entry keeps its previous id.
                entry.setId(db.insertOrThrow("FolderTable", null, values));
                AppLogger.verbose("Inserted " + entry + " into row " + entry.getId());
            }
        } catch (SQLException e) {
            AppLogger.error("InsertingOrUpdating failed, folder: " + entry + "\nreason: ", e);
        } finally {
            CursorUtils.close(parents);
            CursorUtils.close(results);
        }

        return entry.getId();
    }

    /**
     * Upserts the root row ("/" with empty parent path) of the repository named by entry.name,
     * using totalUsage as byte size, lastModified as timestamp and folderId as revision. The row
     * id is written to entry.parentId and returned.
     */
    public static long upsertRepositoryRoot(SQLiteDatabase db, UsageEntry entry) {
        // The lock on the class makes the check-then-insert atomic among callers of this method,
        // so two threads cannot both find no root and both insert one.
        synchronized (FolderDao.class) {
            Cursor results = null;
            StringBuilder whereClause = new StringBuilder();
            // Matching on a NULL parent id finds the root regardless of its name or path.
            whereClause.append(ItemColumn.REPOSITORY.toString()).append(" = ? AND ")
                    .append(ItemColumn.PARENT_FOLDER_ID.toString()).append(" IS NULL ");
            String[] whereArgs = {String.valueOf(entry.name)};

            ContentValues values = new ContentValues();
            values.put(ItemColumn.NAME.toString(), "/");
            values.put(ItemColumn.PARENT_PATH.toString(), "");
            values.put(ItemColumn.REPOSITORY.toString(), entry.name);
            values.put(ItemColumn.BYTE_SIZE.toString(), entry.totalUsage);
            values.put(ItemColumn.TIMESTAMP.toString(), entry.lastModified);
            // The revision comes from the entry's folderId field; deleteStaleRepositoryRows later
            // compares this revision against a stale bound.
            values.put(ItemColumn.REVISION.toString(), entry.folderId);

            try {
                results = db.query("FolderTable", folderColumnNames, whereClause.toString(), whereArgs, null, null, null);

                if (results != null && results.getCount() != 0) {
                    results.moveToFirst();
                    // A root folder of the same repo is considered to be a duplicate
                    // Read the row id and fill it in the object we are about to update
                    entry.parentId = results.getLong(ItemColumn.ID.ordinal());
                    long entryRevision = results.getLong(ItemColumn.REVISION.ordinal());

                    // Same rule as for folders: a stored revision higher than the incoming one is
                    // kept and copied back into the entry.
                    if (entryRevision > entry.folderId) {
                        entry.folderId = entryRevision;
                        values.put(ItemColumn.REVISION.toString(), entry.folderId);
                    }

                    // Update the duplicate item
                    db.update("FolderTable", values, whereClause.toString(), whereArgs);
                    AppLogger.verbose("Updated " + entry + " on row " + entry.parentId);
                } else {
                    // Only new roots get an item count of -1, so an update never overwrites a
                    // count stored by a folder upsert.
                    values.put(ItemColumn.ITEM_COUNT.toString(), -1L);
                    entry.parentId = db.insertOrThrow("FolderTable", null, values);
                    AppLogger.verbose("Inserted " + entry + " into row " + entry.parentId);
                }
            } catch (SQLException e) {
                AppLogger.error("InsertingOrUpdating repository failed, reason: ", e);
            } finally {
                CursorUtils.close(results);
            }

            // If the query or insert threw, this is whatever parentId the entry held before the
            // call.
            return entry.parentId;
        }
    }

    /**
     * Amend last modified date and ETag of folder
     */
    public static void updateFolderETag(SQLiteDatabase db, long folderId, String lastModified, String eTag) {
        try {

            // The id is appended to the SQL as a number rather than bound as an argument. If no
            // row has that id, nothing is updated and no error is logged.
            String whereClause = ItemColumn.ID.toString();

            // Update folder's eTag
            ContentValues values = new ContentValues();
            values.put(ItemColumn.LAST_MODIFIED.toString(), lastModified);
            values.put(ItemColumn.ETAG.toString(), eTag);

            whereClause += " = " + folderId;
            db.update("FolderTable", values, whereClause, null);

            AppLogger.verbose("Updated eTag of folder on row " + folderId);

        } catch (SQLException e) {
            AppLogger.error("Updating folder failed, reason: ", e);
        }
    }

    /**
     * Returns every root row of the repository, that is, every row with a NULL parent id, or null
     * if the query throws. upsertFolderWithPage relies on exactly one row.
     */
    public static Cursor queryRepositoryRoots(SQLiteDatabase db, String repositoryId) {
        Cursor results = null;
        StringBuilder where = new StringBuilder();
        where.append(ItemColumn.REPOSITORY.toString())
                .append(" = ?")
                .append(" AND ")
                .append(ItemColumn.PARENT_FOLDER_ID.toString())
                .append(" IS NULL ");

        try {
            results = db.query(
                    "FolderTable",
                    folderColumnNames,
                    where.toString(),
                    new String[]{String.valueOf(repositoryId)}, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying folders by names failed, reason: ", e);
        }

        // The caller owns the cursor and must close it.
        return results;
    }

    /**
     * Finds a folder by its own full path: PathParts splits it into the last segment, matched
     * against NAME, and the rest, matched against PARENT_PATH. It returns null if the query
     * throws.
     */
    public static Cursor queryFolderByNameAndPath(SQLiteDatabase db, String repositoryId, String fullPath) {
        Cursor results = null;
        PathParts parts = new PathParts(fullPath);

        StringBuilder where = new StringBuilder();
        where.append(ItemColumn.NAME.toString())
                .append(" = ?")
                .append(" AND ").append(ItemColumn.PARENT_PATH.toString())
                .append(" = ?")
                .append(" AND ").append(ItemColumn.REPOSITORY.toString())
                .append(" = ?");
        // String.valueOf turns a null part into the text "null", so a missing part gives a query
        // that matches nothing rather than an error.
        String[] whereArgs = {
                String.valueOf(parts.getFileName()),
                String.valueOf(parts.getParentPath()),
                String.valueOf(repositoryId)
        };

        try {
            results = db.query(
                    "FolderTable",
                    folderColumnNames,
                    where.toString(),
                    whereArgs, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying folders by names failed, reason: ", e);
        }

        return results;
    }

    /**
     * Lists the direct children of a folder, sorted by name without regard to case. It returns
     * null if the query throws.
     */
    public static Cursor queryChildFolders(SQLiteDatabase db, long folderId, FolderType folderType) {
        Cursor results = null;

        StringBuilder where = new StringBuilder();
        where.append(ItemColumn.PARENT_FOLDER_ID.toString());
        // A non-positive id selects rows without a parent, that is, the repository roots of all
        // repositories.
        if (folderId > 0) {
            where.append(" = ").append(folderId);
        } else {
            where.append(" IS NULL");
        }

        // Device folders are the rows with a device type. Any other folder type adds no filter, so
        // both kinds are returned.
        switch (folderType) {
            case STANDARD_FOLDER:
                where.append(" AND ").append(ItemColumn.DEVICE_TYPE.toString()).append(" IS NULL");
                break;

            case DEVICE_FOLDER:
                where.append(" AND ").append(ItemColumn.DEVICE_TYPE.toString()).append(" IS NOT NULL");
                break;

            default:
                break;
        }

        String order = ItemColumn.NAME.toString() + " COLLATE NOCASE ASC";

        try {
            results = db.query(
                    "FolderTable",
                    folderColumnNames,
                    where.toString(),
                    null, null, null, order);
        } catch (Exception e) {
            AppLogger.error("Querying folders by IDs failed, reason: ", e);
        }

        return results;
    }

    /**
     * Returns the single row with this id, or an empty cursor if there is none, or null if the
     * query throws.
     */
    public static Cursor queryFolderById(SQLiteDatabase db, long folderId) {
        Cursor results = null;

        StringBuilder where = new StringBuilder();
        where.append(ItemColumn.ID.toString())
                .append(" = ").append(folderId);

        try {
            results = db.query(
                    "FolderTable",
                    folderColumnNames,
                    where.toString(),
                    null, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying folder by ID failed, reason: ", e);
        }

        return results;
    }

    /**
     * Both values are bound as arguments; a null device id becomes "null" and matches only rows
     * whose DEVICE_ID is that exact text.
     */
    public static Cursor queryFoldersByDeviceId(SQLiteDatabase db, String deviceId, String repositoryId) {
        Cursor results = null;

        StringBuilder where = new StringBuilder();
        where.append(ItemColumn.DEVICE_ID.toString())
                .append(" = ?")
                .append(" AND ").append(ItemColumn.REPOSITORY.toString())
                .append(" = ?");
        String[] whereArgs = {String.valueOf(deviceId), String.valueOf(repositoryId)};

        try {
            results = db.query(
                    "FolderTable",
                    folderColumnNames,
                    where.toString(),
                    whereArgs, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying folders by device id failed, reason: ", e);
        }

        return results;
    }

    // Finds folders outside the given repositories that hold more than one item, or exactly one item
    // without a child folder; if only one such folder remains, its child folders are returned instead
    public static Long[] findOrphanedFolderIds(SQLiteDatabase db, String[] repositoryIds) {
        // Null is returned when the cursor is null or anything throws; an empty array means
        // nothing qualified.
        Long[] resultIds = null;

        StringBuilder tableBuilder = new StringBuilder();
        tableBuilder.append("FolderTable")
                .append(" A");

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("A.")
                .append(ItemColumn.REPOSITORY.toString())
                .append(" NOT IN (");

        // One "?" per repository id, and the array itself is passed as the bind arguments below,
        // so their counts match.
        QueryArgs.appendPlaceholders(repositoryIds.length, whereBuilder);

        // AND binds tighter than OR in SQL, so this reads as count > 1 OR (count = 1 AND no row
        // has this folder as parent), which gives the rule in the comment above.
        whereBuilder.append(") AND ")
                .append("((A.")
                .append(ItemColumn.ITEM_COUNT.toString())
                .append(" > 1")
                .append(") OR ")
                .append("(A.")
                .append(ItemColumn.ITEM_COUNT.toString())
                .append(" = 1) AND ")
                .append("NOT EXISTS (SELECT B.")
                .append(ItemColumn.ID.toString())
                .append(" FROM ")
                .append("FolderTable")
                .append(" B WHERE A.")
                .append(ItemColumn.ID.toString())
                .append(" = B.")
                .append(ItemColumn.PARENT_FOLDER_ID.toString())
                .append(")")
                .append(")");

        String[] columns = {"A.*"};
        Cursor cursor = null;
        try {
            // The first argument true makes the query DISTINCT; "A.*" returns columns in table
            // order, which matches the ordinals read below.
            cursor = db.query(true,
                    tableBuilder.toString(),
                    columns,
                    whereBuilder.toString(),
                    repositoryIds,
                    null, null,
                    null, null);
            if (cursor == null) {
                return resultIds;
            }

            List<Pair<Long, String>> folderPairs = new LinkedList<>();

            // Builds "repository + parent path + name" and adds a separator only when neither side
            // has one. Parent "/a" and name "b" in "r" give "r/a/b"; a root (parent "", name "/")
            // gives "r/".
            while (cursor.moveToNext()) {
                long folderId = cursor.getLong(ItemColumn.ID.ordinal());
                String repositoryId = cursor.getString(ItemColumn.REPOSITORY.ordinal());
                String parentPath = cursor.getString(ItemColumn.PARENT_PATH.ordinal());
                String fileName = cursor.getString(ItemColumn.NAME.ordinal());

                StringBuilder builder = new StringBuilder();
                builder.append(repositoryId)
                        .append(parentPath);

                if (!parentPath.endsWith(File.separator) && !fileName.startsWith(File.separator)) {
                    builder.append(File.separator);
                }

                builder.append(fileName);
                folderPairs.add(new Pair<>(folderId, builder.toString()));
            }

            // Only the outermost folders of the list are kept, so a folder and its descendants
            // count once.
            LinkedList<Long> folderIds = removeNestedFolders(folderPairs);
            resultIds = folderIds.toArray(new Long[0]);

            // With a single folder left, the result is replaced by the outermost of its children,
            // which may be an empty array or null on failure.
            if (resultIds.length == 1) {
                resultIds = findChildFolderIds(db, resultIds);
            }


        } catch (Exception e) {
            // Any partial result is discarded so the caller sees null, not a half-built list.
            resultIds = null;
            AppLogger.error("Querying follow up folder by id failed, reason: ", e);
        } finally {
            CursorUtils.close(cursor);
        }

        return resultIds;
    }

    /**
     * Returns the ids of the outermost folders among the direct children of the given ids, built
     * with the same path string as findOrphanedFolderIds. It returns null if the query fails.
     */
    public static Long[] findChildFolderIds(SQLiteDatabase db, Long[] folderIds) {
        Long[] resultIds = null;

        StringBuilder tableBuilder = new StringBuilder();
        tableBuilder.append("FolderTable")
                .append(" A");

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("A.")
                .append(ItemColumn.PARENT_FOLDER_ID.toString())
                .append(" IN (");

        // The ids are written into the SQL text, so no bind arguments are passed to the query.
        QueryArgs.appendIds(folderIds, whereBuilder);

        whereBuilder.append(")");

        String[] columns = {"A.*"};
        Cursor cursor = null;
        List<Pair<Long, String>> folderPairs = new LinkedList<>();

        try {
            cursor = db.query(true,
                    tableBuilder.toString(),
                    columns,
                    whereBuilder.toString(),
                    null,
                    null, null,
                    null, null);
            if (cursor == null) {
                return resultIds;
            }

            // The id read is each child row's own id, which is what the result array holds.
            while (cursor.moveToNext()) {
                long parentId = cursor.getLong(ItemColumn.ID.ordinal());
                String repositoryId = cursor.getString(ItemColumn.REPOSITORY.ordinal());
                String parentPath = cursor.getString(ItemColumn.PARENT_PATH.ordinal());
                String fileName = cursor.getString(ItemColumn.NAME.ordinal());

                StringBuilder builder = new StringBuilder();
                builder.append(repositoryId)
                        .append(parentPath);

                if (!parentPath.endsWith(File.separator) && !fileName.startsWith(File.separator)) {
                    builder.append(File.separator);
                }

                builder.append(fileName);
                folderPairs.add(new Pair<>(parentId, builder.toString()));
            }

            // Children of different parents are all direct children, so nesting removal only drops
            // a child whose path lies under another returned child's path.
            LinkedList<Long> folderIdList = removeNestedFolders(folderPairs);
            resultIds = folderIdList.toArray(new Long[0]);
        } catch (Exception e) {
            AppLogger.error("Querying follow up folder by id failed, reason: ", e);
        } finally {
            CursorUtils.close(cursor);
        }

        return resultIds;
    }

    /**
     * Query folder table by Folder.ID[]
     */
    public static Cursor queryFoldersByIds(SQLiteDatabase db, Long[] folderIds) {
        Cursor results = null;

        // Returns null without touching the database for a null or empty id array, so an empty "IN
        // ()" is never built.
        if (null == folderIds || folderIds.length <= 0) {
            return results;
        }

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(ItemColumn.ID.toString())
                .append(" IN (");

        // Ids are appended as SQL literals, so the query below passes no arguments.
        QueryArgs.appendIds(folderIds, whereBuilder);

        whereBuilder.append(")");

        try {
            results = db.query(
                    "FolderTable",
                    folderColumnNames,
                    whereBuilder.toString(),
                    null, null, null, null);
        } catch (Exception e) {
            AppLogger.error("Querying folders by device id failed, reason: ", e);
        }

        return results;
    }

    // keeps only the ids of folders whose path does not lie below another folder's path in the given list
    protected static LinkedList<Long> removeNestedFolders(List<Pair<Long, String>> folderPairs) {
        // The loop compares every pair, so it takes quadratic time in the list size. Entries with
        // equal paths or equal ids never remove each other.
        LinkedList<Long> folderIds = new LinkedList<>();

        for (Pair<Long, String> folderPath : folderPairs) {
            Long id = folderPath.first;
            boolean matchesNestingCriteria = true;

            for (Pair<Long, String> inner : folderPairs) {
                // Skips comparing a folder with itself; two pairs sharing an id are skipped too.
                if (id.equals(inner.first)) {
                    continue;
                }

                String path = folderPath.second;
                String innerPath = inner.second;

                // A folder is nested only if the shorter path is a prefix and the boundary is a
                // separator. "r/a/b" lies under "r/a", but "r/ab" does not. Every longer path of a
                // repository lies under its root "r/", so only the root survives.
                if (path.length() > innerPath.length() &&
                        path.startsWith(innerPath) &&
                        (innerPath.endsWith(File.separator) || path.startsWith(File.separator, innerPath.length()))) {
                    matchesNestingCriteria = false;
                    break;
                }
            }

            // Ids keep the order of the input list.
            if (matchesNestingCriteria) {
                folderIds.add(id);
            }
        }

        return folderIds;
    }

    /**
     * Returns the direct children of folderId only when that folder's item count is below 2. -1
     * counts as below 2, but a NULL count compares as unknown and gives no rows. Otherwise the
     * cursor is empty, or null if the query throws.
     */
    public static Cursor queryFollowUpFolder(SQLiteDatabase db, long folderId) {
        Cursor results = null;

        StringBuilder tableBuilder = new StringBuilder();
        // A self-join: B is the folder itself, used only to test its count, and A supplies the
        // rows returned.
        tableBuilder.append("FolderTable")
                .append(" A, ")
                .append("FolderTable")
                .append(" B ");

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("A.")
                .append(ItemColumn.PARENT_FOLDER_ID.toString())
                .append(" = ")
                .append(folderId)
                .append(" AND ")
                .append("B.")
                .append(ItemColumn.ID.toString())
                .append(" = ")
                .append(folderId)
                .append(" AND ")
                .append("B.")
                .append(ItemColumn.ITEM_COUNT.toString())
                .append(" < 2");

        String columns[] = {"A.*"};

        try {
            // Only "A.*" columns are returned, so the cursor has the same column layout as the
            // other queries.
            results = db.query(tableBuilder.toString(),
                            columns,
                            whereBuilder.toString(),
                            null,
                            null,
                            null, null);
        } catch (Exception e) {
            AppLogger.error("Querying follow up folder by id failed, reason: ", e);
        }

        return results;
    }

    /**
     * Deletes each direct child B of folderId whose revision is below previousRevision and whose
     * PAGE_NUMBER equals page, along with every row C in the same repository whose path lies below
     * B. Folder A itself is never deleted. Rows whose page is NULL never match "= page", so
     * children stored without a page are kept.
     */
    public static void deleteFolderSubtree(SQLiteDatabase db, long folderId, long previousRevision, int page) {
        // The two LIKE forms cover parents stored with and without a trailing slash (the first
        // applies only to a parent that ends in one). B with parent
        // "/" and name "x" matches "/x/%", while B with parent "/a" and name "x" needs "/a/x/%".
        // C's parent path gets a trailing slash before the match, so B's direct children match
        // too. LIKE is a prefix match here and is case-insensitive for ASCII in SQLite.
        StringBuilder where = new StringBuilder();

        where.append(ItemColumn.ID.toString())
                .append(" IN (SELECT DISTINCT C.").append(ItemColumn.ID.toString())
                .append(" FROM ")
                .append("FolderTable").append(" A, ")
                .append("FolderTable").append(" B, ")
                .append("FolderTable").append(" C ")
                .append("WHERE ")
                .append("A.").append(ItemColumn.ID.toString())
                .append(" = ").append(folderId)
                .append(" AND ")
                .append("B.").append(ItemColumn.REVISION.toString())
                .append(" < ").append(previousRevision)
                .append(" AND ")
                .append("B.").append(ItemColumn.PAGE_NUMBER.toString())
                .append(" = ").append(page)
                .append(" AND ")
                .append("B.").append(ItemColumn.PARENT_FOLDER_ID.toString())
                .append(" = A.").append(ItemColumn.ID.toString())
                .append(" AND ")
                .append("A.").append(ItemColumn.REPOSITORY.toString())
                .append(" = B.").append(ItemColumn.REPOSITORY.toString())
                .append(" AND ")
                .append("B.").append(ItemColumn.REPOSITORY.toString())
                .append(" = C.").append(ItemColumn.REPOSITORY.toString())
                .append(" AND (")
                .append("(")
                .append("C.").append(ItemColumn.ID.toString())
                .append(" = B.").append(ItemColumn.ID.toString())
                .append(") OR ")
                .append("(")
                .append("B.").append(ItemColumn.PARENT_PATH.toString())
                .append(" LIKE '%/' AND ")
                .append("C.").append(ItemColumn.PARENT_PATH.toString())
                .append(" || '/' LIKE B.").append(ItemColumn.PARENT_PATH.toString())
                .append(" || B.").append(ItemColumn.NAME.toString())
                .append(" || '/%'")
                .append(") OR ")
                .append("(")
                .append("C.").append(ItemColumn.PARENT_PATH.toString())
                .append(" || '/' LIKE B.").append(ItemColumn.PARENT_PATH.toString())
                .append(" || '/' || B.").append(ItemColumn.NAME.toString())
                .append(" || '/%'")
                .append(")")
                .append(")")
                .append(")");

        // In debug builds the rows are listed first with the same where clause; the listing and
        // the delete are separate statements.
        if (BuildFlags.DEBUG) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        "FolderTable",
                        folderColumnNames,
                        where.toString(),
                        null, null, null, null);
                while (cursor.moveToNext()) {
                    AppLogger.error("Deleted " + cursor.getString(ItemColumn.NAME.ordinal()) +
                                    " in " + cursor.getString(ItemColumn.PARENT_PATH.ordinal()),
                            null);
                }
            } finally {
                CursorUtils.close(cursor);
            }
        }

        // The count is logged through the error channel, as is the debug listing above.
        int deleteCount = db.delete("FolderTable", where.toString(), null);
        AppLogger.error("Deleted " + deleteCount + " folder rows.", null);
    }

    /**
     * Takes the writable database from the application's session manager instead of a parameter,
     * so it works on the app-wide database.
     */
    public static void deleteStaleRepositoryRows(long staleRevision) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();

        // Selects every row of any repository whose root row (NULL parent) has a revision below
        // staleRevision, so a whole repository, root included, is removed. With a root at revision
        // 3 and staleRevision 5, all of that repository's rows are deleted.
        StringBuilder where = new StringBuilder();

        where.append(ItemColumn.ID.toString())
                .append(" IN (SELECT A.").append(ItemColumn.ID.toString())
                .append(" FROM ")
                .append("FolderTable").append(" A,")
                .append("FolderTable").append(" B WHERE (")
                .append("A.").append(ItemColumn.ID.toString())
                .append(" = B.").append(ItemColumn.ID.toString())
                .append(" OR ")
                .append("A.").append(ItemColumn.REPOSITORY.toString())
                .append(" = B.").append(ItemColumn.REPOSITORY.toString())
                .append(") AND (")
                .append("B.").append(ItemColumn.PARENT_FOLDER_ID.toString())
                .append(" IS NULL AND ")
                .append("B.").append(ItemColumn.REVISION.toString())
                .append(" < ").append(staleRevision)
                .append(")")
                .append(")");

        // Same debug listing as in deleteFolderSubtree, run before the delete with the identical
        // clause.
        if (BuildFlags.DEBUG) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        "FolderTable",
                        folderColumnNames,
                        where.toString(),
                        null, null, null, null);
                while (cursor.moveToNext()) {
                    AppLogger.error("Deleted " + cursor.getString(ItemColumn.NAME.ordinal()) +
                                    " in " + cursor.getString(ItemColumn.PARENT_PATH.ordinal()),
                            null);
                }
            } finally {
                CursorUtils.close(cursor);
            }
        }

        // Errors from delete are not caught here and reach the caller.
        int deleteCount = db.delete("FolderTable", where.toString(), null);
        AppLogger.error("Deleted " + deleteCount + " repository rows.", null);
    }
}
