/*
 * Creates, drops and extends the SQLite carrier table, upserts carrier rows keyed by their unique
 * name, and answers single-field lookups by tenant id or by ICC prefix. Lookups go through two
 * private query helpers that take the readable database from the application's session manager.
 * Each getter reads only the first matching row, closes the cursor and returns null when nothing
 * matches or the query fails. Because every query selects the columns array, a column's position
 * in the cursor equals its CarrierColumn ordinal, and the getters index values that way.
 */
package com.ixvoza.cloud.application.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

public class CarrierTable {

  /**
   * Kept in CarrierColumn declaration order so a cursor index equals the enum ordinal; reordering
   * either one breaks every ordinal-based getter below.
   */
  public static final String[] columns = {CarrierColumn.ID.toString(),
                                         CarrierColumn.NAME.toString(),
                                         CarrierColumn.OPCO.toString(),
                                         CarrierColumn.COUNTRY.toString(),
                                         CarrierColumn.ICC.toString(),
                                         CarrierColumn.TENANT_ID.toString(),
                                         CarrierColumn.LANGUAGE.toString()};


  public static void createTable(SQLiteDatabase db) {
    // The table is named after this class, and UNIQUE(name) is what lets upsertCarrier treat the
    // name as the row key.
    db.execSQL("CREATE TABLE " + CarrierTable.class.getSimpleName() + " ("
               + CarrierColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
               + CarrierColumn.NAME + " TEXT NOT NULL, "
               + CarrierColumn.OPCO + " TEXT, "
               + CarrierColumn.COUNTRY + " TEXT, "
               + CarrierColumn.ICC + " TEXT, "
               + CarrierColumn.TENANT_ID + " TEXT, "
               + CarrierColumn.LANGUAGE + " TEXT, "
               + "UNIQUE(" + CarrierColumn.NAME + ")" +
               ");");
  }

  public static void dropTable(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + CarrierTable.class.getSimpleName() + ";");
  }

  /**
   * Inserts the carrier, or updates it if a carrier with the same name exists.
   * Returns the new row id, or -1 on update or failure.
   */
  public static long upsertCarrier(SQLiteDatabase db, String name, String country, String icc,
                                   String opco, String tenantId, String langulage) {
    long rowId = -1;

    Cursor cursor = null;
    try {
      ContentValues values = new ContentValues();
      values.put(CarrierColumn.NAME.toString(), name);
      values.put(CarrierColumn.COUNTRY.toString(), country);
      values.put(CarrierColumn.ICC.toString(), icc);
      values.put(CarrierColumn.OPCO.toString(), opco);
      values.put(CarrierColumn.TENANT_ID.toString(), tenantId);
      values.put(CarrierColumn.LANGUAGE.toString(), langulage);

      // Existing rows are found by exact name, the unique key, passed as a bound argument.
      StringBuilder where = new StringBuilder();
      where.append(CarrierColumn.NAME.toString())
           .append(" = ?");
      String[] whereArgs = new String[]{name};

      cursor = db.query(CarrierTable.class.getSimpleName(),
                        columns,
                        where.toString(),
                        whereArgs, null, null, null);
      // No row has this name, so insert and keep the new id; insertOrThrow raises on a constraint
      // violation instead of returning -1, so the catch logs it and the method still returns -1.
      if (cursor == null || cursor.getCount() == 0) {
        AppLogger.verbose("Insert " + name);
        rowId = db.insertOrThrow(CarrierTable.class.getSimpleName(), null, values);
      } else {
        cursor.moveToFirst();
        AppLogger.verbose("Updating " + name);
        // An existing row gets every field overwritten, and a null argument writes NULL; rowId
        // stays -1, so the result does not distinguish an update from a failure.
        db.update(CarrierTable.class.getSimpleName(), values, where.toString(), whereArgs);
      }

    } catch (Exception e) {
      AppLogger.error("InsertingOrUpdating carrier failed, reason: ", e);
    } finally {
      // The cursor is closed on every path, including after an exception.
      CursorUtils.close(cursor);
    }

    return rowId;
  }

  /**
   * Returns an open cursor over all carriers sorted by name, or null if the query throws; the
   * caller must close it.
   */
  public static Cursor queryAll(SQLiteDatabase db) {
    Cursor cursor = null;
    StringBuilder order = new StringBuilder();
    order.append(CarrierColumn.NAME.toString()).append(" ASC");

    try {
      cursor = db.query(CarrierTable.class.getSimpleName(), columns,
                        null, null, null, null, order.toString());
    } catch (Exception e) {
      AppLogger.error("Querying carriers failed, reason: ", e);
    }

    return cursor;
  }

  public static String getOpcoByTenantId(String tenantId) {
    String opco = null;
    Cursor cursor = null;
    try {
      cursor = queryByTenantId(tenantId);
      if (cursor != null && cursor.moveToFirst()) {
        // The ordinal index is valid because the query selects columns; with several rows for one
        // tenant only the first is read, and without ORDER BY which one comes first is not fixed.
        opco = cursor.getString(CarrierColumn.OPCO.ordinal());
      }

    } finally {
      CursorUtils.close(cursor);
    }

    return opco;
  }

  public static boolean hasCarrierForTenantId(String tenantId) {
    boolean result = false;
    Cursor cursor = null;
    try {
      cursor = queryByTenantId(tenantId);
      // True when at least one row has this tenant id; a null cursor from a failed query counts as
      // no match.
      if (cursor != null && cursor.getCount() > 0) {
        result = true;
      }
    } finally {
      CursorUtils.close(cursor);
    }
    return result;
  }

  public static String getIccByTenantId(String tenantId) {
    String icc = null;
    Cursor cursor = null;
    try {
      cursor = queryByTenantId(tenantId);
      if (cursor != null && cursor.moveToFirst()) {
        icc = cursor.getString(CarrierColumn.ICC.ordinal());
      }

    } finally {
      CursorUtils.close(cursor);
    }

    return icc;
  }

  public static String getTenantIdByIccPrefix(String icc) {
    String tenantId = null;
    Cursor cursor = null;
    try {
      cursor = queryByIccPrefix(icc);
      // If several stored ICC prefixes match, the row returned is the first in unspecified order,
      // as the query has no ORDER BY.
      if (cursor != null && cursor.moveToFirst()) {
        tenantId = cursor.getString(CarrierColumn.TENANT_ID.ordinal());
      }

    } finally {
      CursorUtils.close(cursor);
    }
    return tenantId;
  }

  public static String getCountryByIccPrefix(String tenantId) {
    String language = null;
    Cursor cursor = null;
    try {
      cursor = queryByIccPrefix(tenantId);
      if (cursor != null && cursor.moveToFirst()) {
        // Reads the country of the first row whose ICC is a prefix of the argument.
        language = cursor.getString(CarrierColumn.COUNTRY.ordinal());
      }
    } finally {
      CursorUtils.close(cursor);
    }
    return language;
  }

  public static String getLanguageByIccPrefix(String iccPrefix) {
    String language = null;
    Cursor cursor = null;
    try {
      cursor = queryByIccPrefix(iccPrefix);
      if (cursor != null && cursor.moveToFirst()) {
        language = cursor.getString(CarrierColumn.LANGUAGE.ordinal());
      }
    } finally {
      CursorUtils.close(cursor);
    }
    return language;
  }


  public static String getIccByIccPrefix(String icc) {
    String tenantId = null;
    Cursor cursor = null;
    try {
      cursor = queryByIccPrefix(icc);
      if (cursor != null && cursor.moveToFirst()) {
        // Returns the stored prefix that matched, e.g. 8931 for the argument 89310123.
        tenantId = cursor.getString(CarrierColumn.ICC.ordinal());
      }

    } finally {
      CursorUtils.close(cursor);
    }
    return tenantId;
  }


  private static Cursor queryByTenantId(String tenantId) {
    Cursor cursor = null;
    // Uses the application's session-managed database rather than a passed-in handle, so
    // CloudApplication must already be set up.
    SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();

    StringBuilder where = new StringBuilder().append(CarrierColumn.TENANT_ID.toString())
                                             .append(" = ?");

    try {
      // Exceptions are logged and null returned, which callers treat as no match; the caller
      // closes any returned cursor.
      cursor = db.query(CarrierTable.class.getSimpleName(), columns,
                        where.toString(),
                        new String[]{tenantId}, null, null, null);
    } catch (Exception e) {
      AppLogger.error("Querying carrier by MCCMNC failed, reason: ", e);
    }

    return cursor;
  }

  // Matches rows whose ICC is a prefix of the given value.
  private static Cursor queryByIccPrefix(String icc) {
    Cursor cursor = null;
    SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();

    // substr(?, 0, length(ICC)+1) yields the first length(ICC) characters of the argument, since
    // SQLite counts a start of 0 as before the first character; e.g. stored 8931 and argument
    // 89310123 compare 8931 = 8931. A row with NULL ICC never matches.
    StringBuilder where = new StringBuilder().append(CarrierColumn.ICC.toString()).append(" = substr(?, 0, length(").append(CarrierColumn.ICC.toString()).append(")+1)");

    try {
      cursor = db.query(CarrierTable.class.getSimpleName(), columns,
                        where.toString(),
                        new String[]{icc}, null, null, null);
    } catch (Exception e) {
      AppLogger.error("Querying carrier by ICC failed, reason: ", e);
    }

    return cursor;
  }

  public static void addLanguageColumn(SQLiteDatabase db) {
    // Adds the lang column to a table that lacks it; on a table made by createTable, which already
    // defines lang, SQLite rejects the duplicate column and execSQL throws.
    db.execSQL("ALTER TABLE " + CarrierTable.class.getSimpleName()
               + " ADD " + CarrierColumn.LANGUAGE.toString() + " STRING;");
  }
}
