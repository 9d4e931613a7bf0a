/*
 * Full-screen photo pager. onCreate reads the view mode and starting position from the intent,
 * runs the matching query and backs a PhotoPagerAdapter with the resulting cursor, which the
 * activity keeps open until onDestroy. getCurrentFile moves that same cursor to the pager's
 * current page to build a BridatoFile, which the add-to-album menu action sends on. As a
 * PhotosViewCallback the activity toggles the action bar in refresh and passes touch acceptance to
 * the pager in setLoadingVisible.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileColumn;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.storage.DatabaseHelper;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.FileActionActivity;
import com.ixvoza.cloud.ui.VerifiableIntent;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.playlist.AddToPlaylistActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotosViewPagerActivity extends FileActionActivity implements PhotosViewCallback {

    PhotosViewPager viewPager;
    /**
     * Set only in PHOTO_PLAYLIST_DETAILS_MODE; a non-null value tells AddToPlaylistActivity the
     * ids come from a playlist.
     */
    private String albumId = null;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Opened in onCreate, shared with the adapter and getCurrentFile, closed in onDestroy.
     */
    private Cursor cursor = null;

    @Override
    protected void onCreate(Bundle bundle) {
        AppLogger.debug("PhotosViewPagerActivity.onCreate");
        // Action bar overlays the content
        requestWindowFeature(9L);

        super.onCreate(bundle);

        setContentView(R.layout.photos_view_pager);
        viewPager = (PhotosViewPager) findViewById(R.id.photos_view_pager);

        // Without CURRENT_MODE and SELECTED_ITEM_POSITION the activity logs a warning and finishes
        // without a pager.
        if (VerifiableIntent.hasRequiredExtras(getIntent(), new PhotosViewPagerIntent(this, PhotosViewPagerIntent.class))) {
            Bundle bundle1 = getIntent().getExtras();
            // CURRENT_MODE must hold the exact name of a ViewMode constant, or valueOf throws
            // IllegalArgumentException.
            ViewMode modeCode = ViewMode.valueOf(bundle1.getString("CURRENT_MODE"));
            int position = bundle1.getInt("SELECTED_ITEM_POSITION");
            String name = null;
            long id = -1;
            String month = null;
            String year = null;
            // fromPlaylist is inherited; a missing extra counts as false.
            fromPlaylist = bundle1.getBoolean("FILE_DATA_FROM_PLAYLIST", false);

            // Each mode pulls only the extras its query needs; the others keep their defaults of
            // null or -1.
            switch (modeCode) {
                case PHOTO_DETAILS_MODE:
                    break;
                case PHOTO_PLAYLIST_DETAILS_MODE:
                    AppLogger.debug("ALBUM_DETAILS_MODE.");
                    albumId = bundle1.getString("ALBUM_ID");
                    break;
                case PHOTO_MONTH_DETAILS_MODE:
                    AppLogger.debug("MONTH_DETAILS_MODE.");
                    month = bundle1.getString("MONTH");
                    year = bundle1.getString("YEAR");
                    AppLogger.debug("bundle.getString(PhotosViewPagerIntent.YEAR_KEY) " + bundle1.getString("YEAR"));
                    break;
                case PHOTO_MONTH_MODE:
                    AppLogger.debug("Illegal mode = MONTH_MODE.");
                    break;
                case PHOTO_PLAYLIST_MODE:
                    AppLogger.debug("ALBUM_MODE.");
                    break;
                case ALLFILES_MODE:
                    id = bundle1.getLong("PATH_ID");
                    name = bundle1.getString("NAME");
                    break;
                case BACKUP_READY_MODE:
                    break;
                case BACKUP_HISTORY_MODE:
                    name = bundle1.getString("NAME");
                    break;
                default:
                    break;
            }

            SQLiteDatabase database = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            // Releases any cursor the field still holds before it is replaced.
            CursorUtils.close(cursor);
            cursor = queryCursor(database, modeCode, id, month, year, albumId, name, "image/");
            // PHOTO_MONTH_MODE and PHOTO_PLAYLIST_MODE yield no cursor, so the pager gets no
            // adapter in those modes.
            if (cursor != null) {
                pagerAdapter = new PhotoPagerAdapter(this, cursor, modeCode);
                viewPager.setAdapter(pagerAdapter);
                // Without a name the SELECTED_ITEM_POSITION extra picks the page; with one,
                // queryCursor has left the cursor on the row with that name, so its position is
                // the page.
                if (TextUtils.isEmpty(name))
                    viewPager.setCurrentItem(position);
                else
                    viewPager.setCurrentItem(cursor.getPosition());
                viewPager.setOnPageChangeListener(new PhotoPagerPageChangeListener(this));
            }

        } else {
            AppLogger.warn(String.format("Intent did not contain the data requierd by the %s activity.", new Object[]{PhotosViewPagerActivity.class.getSimpleName()}));
            finish();
        }
    }

    /**
     * Returns a cursor for the given mode, or null for modes without a query. In ALLFILES_MODE and
     * BACKUP_HISTORY_MODE it also leaves the cursor on the first row whose name matches, which
     * onCreate reads back through getPosition.
     */
    private Cursor queryCursor(SQLiteDatabase database, ViewMode modeCode, long fileId, String month, String year, String albumId, String name, String mediaType) {
        Cursor cursor = null;
        switch (modeCode) {
            case PHOTO_DETAILS_MODE:
                cursor = RemoteFileDao.queryFilesByMimeTypes(database, false, mediaType);
                break;
            case PHOTO_MONTH_DETAILS_MODE:
                cursor = RemoteFileDao.queryPhotosInMonth(database, mediaType, year, month);
                break;
            case PHOTO_PLAYLIST_DETAILS_MODE:
                cursor = PlaylistElementsDao.queryByPlaylistUid(database, albumId);
                break;
            case ALLFILES_MODE:
                cursor = RemoteFileDao.queryFilesByMimeTypesInFolder(database, "image/", fileId);
                // Move the cursor to the selected photo
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (name.equals(cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString())))) {
                            break;
                        }
                    }
                    while (cursor.moveToNext());
                }
                break;
            case BACKUP_HISTORY_MODE:
                cursor = RemoteFileDao.queryFilesByMimeTypes(CloudApplication.getInstance().getSessionManager().getReadableDatabase(), new String[]{"image/"}, false, null);
                // Move the cursor to the selected photo
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Backup history rows are matched on FileColumn.FILE_NAME rather than
                        // MediaItemColumn.NAME.
                        if (name.equals(cursor.getString(cursor.getColumnIndex(FileColumn.FILE_NAME.toString())))) {
                            break;
                        }
                    }
                    while (cursor.moveToNext());
                }
                break;
            case BACKUP_READY_MODE:
                // The list passed as ignored sources holds the single value 0.
                List<Integer> ignoredBackupSources = new ArrayList<Integer>();
                ignoredBackupSources.add(0);
                cursor = BackupListDao.queryNotUploaded(database, ignoredBackupSources, null, true);
                break;
            case PHOTO_MONTH_MODE:
                break;
            case PHOTO_PLAYLIST_MODE:
                break;
            default:
                break;
        }
        return cursor;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CursorUtils.close(cursor);
    }

    @Override
    public void refresh() {
        ActionBar actionBar = getSupportActionBar();
        // Each call flips the action bar between shown and hidden.
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }

    @Override
    public void setLoadingVisible(boolean show) {
        // ScaleListener calls this on its touch listener with false when a pinch begins and true
        // when it ends.
        viewPager.setIsAcceptedTouchEvent(show);
    }

    @Override
    public BridatoFile getCurrentFile() {
        if (cursor == null)
            return null;
        int position = viewPager.getCurrentItem();
        // This moves the shared cursor as a side effect, so callers must not rely on its earlier
        // position.
        cursor.moveToPosition(position);
        BridatoFile currentMedia = new BridatoFile(cursor);
        // mimeType is overwritten with the category string "image/".
        currentMedia.mimeType = getFileCategory();
        return currentMedia;
    }

    @Override
    public String getFileCategory() {
        return "image/";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BridatoFile mediaFile = getCurrentFile();
        switch (item.getItemId()) {
            case R.id.options_item_add_to_album:

                Map<String, String> customFields = new HashMap<String, String>();
                customFields.put("content-type", AnalyticsUtils.getEventCategory(this));
                customFields.put("display-format", getAppState().isListModeSelected() ? "list" : "grid");
                customFields.put("display-context", getDisplayContext());
                // A count of one, since a single photo is added.
                customFields.put(AnalyticsUtils.getFileTypeLabel(this), String.valueOf(1));

                // The event's context is set before the launch so it carries this screen's name.
                AnalyticsEvent.MOB20120.context = getScreenName();
                Intent intent = new Intent(this, AddToPlaylistActivity.class);

                ArrayList<Long> fileIds = new ArrayList<>();
                fileIds.add(mediaFile.id);

                intent.putExtra("EXTRA_PLAYLIST_TYPE", "image");
                intent.putExtra("EXTRA_FILE_IDS", fileIds);
                // True only when albumId is non-null, which can happen only in
                // PHOTO_PLAYLIST_DETAILS_MODE.
                intent.putExtra("EXTRA_FILE_IDS_ARE_FROM_PLAYLIST", albumId != null);
                intent.putExtra("EXTRA_SMAPI_ID", AnalyticsEvent.MOB20120.ordinal());
                // The cast selects the Serializable overload of putExtra, since Map itself is not
                // Serializable while HashMap is.
                intent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) customFields);
                startActivity(intent);
                break;
            default:
                // The superclass result is ignored; this method reports every item as handled.
                super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public String getScreenName() {
        return "cloud-photos";
    }

    @Override
    public DatabaseHelper getDatabaseHelper() {
        // The same session manager whose readable database supplies the cursor in onCreate.
        return CloudApplication.getInstance().getSessionManager();
    }

    @Override
    public String getDisplayContext() {
        return "item";
    }
}
