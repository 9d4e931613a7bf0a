/*
 * Only drops the download cache table, named after this class, if it exists; this class offers no
 * way to create it.
 */
package com.ixvoza.cloud.application.database;

import android.database.sqlite.SQLiteDatabase;

@Deprecated()
public class DownloadCacheTable {

  @Deprecated()
  public static void dropTable(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + DownloadCacheTable.class.getSimpleName() + ";");
  }
}
