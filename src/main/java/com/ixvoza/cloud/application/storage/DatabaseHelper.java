package com.ixvoza.cloud.application.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.AlbumTable;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.BlockUploadTable;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.application.database.DownloadCacheTable;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.application.database.MimeTypeDao;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.database.TotalCountTable;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * Provides access to the database
 */
public class DatabaseHelper extends SQLiteOpenHelper {



    /**
     * Version 44 must equal the last case in onUpgrade, because each case brings the schema one
     * step toward it.
     */
    public DatabaseHelper(Context context) {
        super(context, "cloud.db", null, 44);
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onConfigure(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onConfigure(SQLiteDatabase db){
        // This runs on every open, before onCreate or onUpgrade. SQLite keeps foreign key
        // enforcement off unless each connection turns it on. A failure here is only logged, and
        // the database opens without enforcement.
        try {
            db.execSQL("PRAGMA foreign_keys = ON;");
            AppLogger.verbose("Enabled foreign key support on SQLite DB");
        }
        catch(SQLException ex) {
            AppLogger.error("DatabaseHelper.onConfigure() SQLException", ex);
        }
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // createTables throws SQLException instead of catching it. Here it is logged and the open
        // carries on.
        try {
            createTables(db, false);
        }
        catch(SQLException ex) {
            AppLogger.error("DatabaseHelper.onCreate() SQLException", ex);
        }
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     * Note: After upgrades have been applied successfully, increment currentVersion to the new DB version (to enable
     *        a consistent error handling afterwards)
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        AppLogger.warn("DatabaseHelper.onUpgrade() Upgrading database version from [" + oldVersion + "] to [" + newVersion + "]");
        int currentVersion = oldVersion;
        Exception execution = null;
        // The cases fall through on purpose: a database at 42 runs the 43 step, then the 44 step.
        // Versions other than 42 to 44 go to the default case, which leads to the reset below.
        switch (oldVersion) {
            case 42:
                try {
                    // --- Upgrade to 43
                    BackupListDao.scaleTimestampsToMillis(db);
                    RemoteFileDao.addMediaColumns(db);
                    PlaylistElementsDao.addCaptureAndBitrateColumns(db);
                    BlockUploadTable.recreateTable(db);
                    FileUploadTable.upgradeTableToVersion43(db);
                    CarrierTable.addLanguageColumn(db);
                    DownloadCacheTable.dropTable(db);
                    CloudApplication.getInstance().getPreferences().resetCurrentGlobalVersion();
                    // This is raised only after every call in the block succeeds, so the error log
                    // shows the last version fully reached.
                    currentVersion++;
                }
                catch (Exception ex) {
                    execution = ex;
                    // Breaking out skips the 43 to 44 step on a half-upgraded schema. The reset
                    // below then rebuilds every table.
                    break;
                }


            case 43:
                try {
                    // --- Upgrade to 44
                    PlaylistElementsDao.addOrderAndThumbnailColumns(db);
                    RemoteFileDao.addThumbnailColumn(db);
                    PlaylistTable.addThumbnailUrlColumn(db);
                    currentVersion++;
                }
                catch (Exception ex) {
                    // There is no break here, but case 44 only breaks, so the result is the same.
                    execution = ex;
                }

            case 44:
                break;

            default:
                execution = new SQLException("No upgrade path from database version " + oldVersion);
                break;
        }

        if(execution != null) {
            // We are doomed - drop all values and start over
            AppLogger.error("Error upgrading database from " + oldVersion + " to " + newVersion + ", stuck at " + currentVersion + ". Flushing all data ...", execution);
            // This uses the db handed to onUpgrade. The public reset() calls getWritableDatabase,
            // which may not be called again while an upgrade is in progress. Passing false also
            // drops the carrier table and resets both version preferences.
            reset(db, false);
        }
    }

    /**
     * Drops and recreates all tables except the carrier table! <b>Use with great care ...</b>
     */
    public synchronized void reset() {
        // This keeps the carrier table and the stored versions, and rebuilds every other table
        // created by createTables.
        reset(getWritableDatabase(), true);
    }

    /**
     * Resets all tables on the given database
     * @param database              The database
     * @param excludeCarrierTable   Set this to true if you don't want to drop the carrier table
     */
    private synchronized void reset(SQLiteDatabase database, boolean excludeCarrierTable) {
        try {
            RemoteFileDao.dropTable(database);
            FolderDao.dropTable(database);
            PlaylistElementsDao.dropTable(database);
            MimeTypeDao.dropTable(database);
            AlbumTable.dropTable(database);
            FileUploadTable.dropTable(database);
            BlockUploadTable.dropTable(database);
            // DownloadCacheTable is dropped here, but createTables never recreates it.
            DownloadCacheTable.dropTable(database);
            PlaylistTable.dropTable(database);
            BackupListDao.dropTable(database);
            TotalCountTable.dropTable(database);

            if(!excludeCarrierTable) {
                CarrierTable.dropTable(database);
                SettingsStore settings = CloudApplication.getInstance().getPreferences();
                settings.resetCurrentGlobalVersion();
                settings.resetCurrentLocalVersion();
            }
            createTables(database, excludeCarrierTable);
        }
        catch(SQLException ex) {
            // Only SQLException is caught. A failure part way leaves the tables dropped so far
            // missing until the next reset or create.
            AppLogger.error("DatabaseHelper.reset() SQLException", ex);
        }
    }

    /**
     * Initializes all tables on the given database
     * @param database The database
     * @param excludeCarrierTable Set this to true if you don't want to create the carrier table
     */
    private void createTables(SQLiteDatabase database, boolean excludeCarrierTable) {
        MimeTypeDao.createTable(database);
        AlbumTable.createTable(database);
        TotalCountTable.createTable(database);

        FolderDao.createTable(database);
        RemoteFileDao.createTable(database);

        FileUploadTable.createTable(database);
        BlockUploadTable.createTable(database);

        PlaylistTable.createTable(database);
        PlaylistElementsDao.createTable(database);
        BackupListDao.createTable(database);

        // The carrier table is created last and only when it was dropped, so a reset that keeps it
        // does not try to create it again.
        if(!excludeCarrierTable) {
            CarrierTable.createTable(database);
        }
    }
}
