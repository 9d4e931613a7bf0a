/*
 * Keeps a table giving each distinct mime type string a numeric row id, plus a static in-memory
 * map from type to id that spares repeat queries. getOrInsertMimeTypeId checks the map, then the
 * table, then inserts, and caches any id it obtains; dropTable empties the map so no cached id
 * outlives its table. collectIdsByPrefix scans every row to gather ids of types sharing a prefix.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MimeTypeDao {

  private static final String TABLE_NAME = "MimeTypeTable";

  /**
   * Order matches MimeTypeColumns, so ID.ordinal(), 0, indexes the id in cursors from these
   * queries.
   */
  public static final String[] columns = {MimeTypeColumns.ID.toString(),
                                          MimeTypeColumns.MIME_TYPE.toString()};
  // mime type -> row id
  private static Map cache = new HashMap();

  /**
   * Swaps in a fresh map; dropTable calls this so cached ids never point at rows of a dropped
   * table. Only ids other than -1 are ever cached.
   */
  private static void clearCache() {
    cache = new HashMap();
  }

  public static void createTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
               + MimeTypeColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
               + MimeTypeColumns.MIME_TYPE + " TEXT NOT NULL UNIQUE);");
  }

  public static void dropTable(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    clearCache();
  }

  public static long getOrInsertMimeTypeId(SQLiteDatabase db, String mimetype) {
    Long mimeTypeId = (Long) cache.get(mimetype);
    if (mimeTypeId != null) {
      return mimeTypeId;
    }

    Cursor cursor = null;
    long rowId = -1;

    try {
      StringBuilder where = new StringBuilder().append(MimeTypeColumns.MIME_TYPE.toString())
                                               .append(" = ?");

      cursor = db.query(TABLE_NAME, columns,
                        where.toString(),
                        new String[]{mimetype}, null, null, null);
      // Reuse the existing row's id; the UNIQUE type column allows at most one match.
      if (cursor != null && cursor.getCount() != 0) {
        cursor.moveToFirst();

        rowId = cursor.getLong(MimeTypeColumns.ID.ordinal());
        AppLogger.verbose("(Not) Updated " + mimetype + " into row " + rowId);
      }
      else {
        ContentValues values = new ContentValues();
        values.put(MimeTypeColumns.MIME_TYPE.toString(), mimetype);
        // insertOrThrow raises on failure instead of returning -1; the catch logs it and returns
        // -1 before the caching step.
        rowId = db.insertOrThrow(TABLE_NAME, null, values);
        AppLogger.verbose("Inserted " + mimetype + " into row " + rowId);

      }
    }
    catch (Exception e) {
      AppLogger.error("InsertingOrUpdating mime-type failed, reason: " + mimetype, e);
      return rowId;
    }
    finally {
      CursorUtils.close(cursor);
    }

    if (-1 != rowId) {
      cache.put(mimetype, Long.valueOf(rowId));
    }
    return rowId;
  }

  public static Cursor queryAll(SQLiteDatabase db) {
    Cursor cursor = null;

    try {
      cursor = db.query(TABLE_NAME, columns,
                        null, null, null, null, null);
    }
    catch (Exception e) {
      AppLogger.error("Querying all mime-types failed, reason: ", e);
    }

    return cursor;
  }

  /**
   * Adds, as Integer, the id of every stored type starting with mimetypePrefix, e.g. image/ picks
   * image/png and image/jpeg; a null list does nothing, a null prefix adds nothing, and existing
   * entries are kept.
   */
  public static void collectIdsByPrefix(SQLiteDatabase db, List ids, String mimetypePrefix) {
    if (ids != null) {
      Cursor cursor = null;
      try {
        cursor = queryAll(db);
        if (cursor != null) {
          while (cursor.moveToNext()) {
            String mime = cursor.getString(cursor.getColumnIndex(MimeTypeColumns.MIME_TYPE.toString()));
            if (null != mime && null != mimetypePrefix && mime.startsWith(mimetypePrefix)) {
              ids.add(Integer.valueOf(cursor.getString(cursor.getColumnIndex(MimeTypeColumns.ID.toString()))));
            }
          }
        }
      }
      finally {
        CursorUtils.close(cursor);
      }
    }
  }
}
