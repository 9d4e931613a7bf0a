/*
 * Drives the backup status screen: a grid of recent items, a status pod whose look depends on a
 * BackupState, a progress pod while uploads run, and intake of files shared into the app. onStart
 * binds to UploadService, starting it first if it is not running, and onStop unbinds; the bound
 * service supplies the progress shown in the uploading states. Listed bus events start a
 * BackupStatusTask with the grid column count. showItems takes a cursor and a state, swaps the
 * grid adapter and calls updateState, which shows or hides the pods and buttons for that state.
 * Shared stream URIs are turned into file paths, unknown paths are recorded in the backup list
 * database, and the uploadable ones are posted to the service as a manual UPLOAD event.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.filesystem.MediaScanner;
import com.ixvoza.cloud.model.UploadEntry;
import com.ixvoza.cloud.service.content.upload.UploadProgress;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.ui.intro.SplashActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.views.ExpandableHeightGridView;
import com.ixvoza.cloud.views.CloudSpaceView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BackupActivity extends SlidingMenuBaseActivity
{
    private ImageView statusIndicatorImage;
    private TextView titleText;
    private TextView subtitleText;
    private TextView totalItemsText;
    private TextView totalSizeText;
    private TextView uploadingSubtitleText;
    private TextView usedPercentageText;
    private TextView quotaText;
    private Button newUploadButton;
    private Button upgradeButton;
    private Button backupNowButton;
    private ImageView arrowImage;
    private View basePod;
    private View uploadingPod;
    private View infoPod;
    private ProgressBar uploadingProgressBar;
    private ProgressBar noSpaceProgressBar;
    private TextView podText;
    private ExpandableHeightGridView latestItemsGrid;

    private CursorAdapter itemsAdapter;
    /**
     * Current screen state; openBackupScreen branches on it, so it must match what updateState
     * last drew. It starts as SYNCED until the first updateState call.
     */
    private BackupState state = BackupState.SYNCED;

    /**
     * Cancelled in onDestroy when non-null; handleEvent starts its tasks without assigning them
     * here.
     */
    BackupStatusTask latestItemsLoader = null;
    /**
     * Path of the file whose thumbnail is shown in the uploading pod. updateCurrentFileImage
     * compares against it so repeated progress events for the same file do not reload the image.
     */
    private String currentFilePath = null;

    /**
     * Set and cleared outside this file; updateState reads it only when non-null, so progress is
     * drawn only while the service is connected.
     */
    UploadService uploadService;
    /**
     * True between a bind and the matching unbind in onStop, which keeps unbindService from
     * running when no binding exists.
     */
    boolean uploadServiceBound;
    /**
     * Compared with 0 in updateUploadingPod; only that value with a manual file shows the manual
     * title and the cancel button.
     */
    int uploadMode;

    @Override
    protected void onStop()
    {
        // Unbinding only when bound pairs this with the bindService call in onStart, and resetting
        // the flag keeps a second onStop from unbinding twice.
        if (uploadServiceBound)
        {
            unbindService(serviceConnection);
            uploadServiceBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        bindUploadService();
    }

    private void bindUploadService()
    {
        // The same intent is used to start and to bind. A started service keeps running after this
        // activity unbinds, while a service only bound with BIND_AUTO_CREATE would be destroyed
        // when the last client unbinds.
        Intent intent = new Intent(this, UploadService.class);
        if (!UploadService.isServiceRunning(this))
        {
            startService(intent);
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Created once per activity instance and passed to both bindService and unbindService, which
     * need the same connection object.
     */
    private ServiceConnection serviceConnection = new UploadServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_activity);
        setTitleFromResource(R.string.backup_textview_header);
        // Runs before initViews, so the share handling must not touch any view fields, which are
        // still null at this point.
        handleShareIntent(getIntent());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    private void initViews()
    {
        latestItemsGrid = (ExpandableHeightGridView) findViewById(R.id.latest_items_preview);
        // Expanded mode lets the grid size itself to all its rows inside the scrolling layout
        // instead of scrolling on its own.
        latestItemsGrid.setExpanded(true);
        latestItemsGrid.setOnTouchListener(new GridTouchListener(this));

        arrowImage = (ImageView) findViewById(R.id.backup_arrow_image);
        arrowImage.setOnClickListener(new ArrowClickListener(this));

        statusIndicatorImage = (ImageView) findViewById(R.id.backup_status_indicator_image);
        titleText = (TextView) findViewById(R.id.backup_info_title);
        podText = (TextView) findViewById(R.id.backup_info_pod_text);
        subtitleText = (TextView) findViewById(R.id.backup_info_subtitle);
        totalItemsText = (TextView) findViewById(R.id.backup_total_items_text);
        totalSizeText = (TextView) findViewById(R.id.backup_total_size_text);
        uploadingSubtitleText = (TextView) findViewById(R.id.backup_uploading_subtitle);
        usedPercentageText = (TextView) findViewById(R.id.backup_used_percentage);
        quotaText = (TextView) findViewById(R.id.backup_quota);

        newUploadButton = (Button) findViewById(R.id.backup_activity_button_new_upload);
        newUploadButton.setOnClickListener(new NewUploadClickListener(this));

        upgradeButton = (Button) findViewById(R.id.backup_activity_button_upgrade);
        upgradeButton.setOnClickListener(new UpgradeClickListener(this));

        backupNowButton = (Button) findViewById(R.id.backup_activity_button_backup_now);
        backupNowButton.setOnClickListener(new BackupNowClickListener(this));

        basePod = findViewById(R.id.backup_base_pod);
        basePod.setOnClickListener(new BasePodClickListener(this));
        uploadingPod = findViewById(R.id.backup_uploading_pod);
        infoPod = findViewById(R.id.backup_info_pod);

        uploadingProgressBar = (ProgressBar) findViewById(R.id.backup_uploading_progress_bar);
        noSpaceProgressBar = (ProgressBar) findViewById(R.id.backup_no_space_progress_bar);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (latestItemsLoader != null)
        {
            // Passing true lets a running task be interrupted as well as stopping its result from
            // being delivered.
            latestItemsLoader.cancel(true);
        }

        if (itemsAdapter != null)
        {
            // changeCursor closes the old cursor, so the grid's cursor is released with the
            // activity.
            itemsAdapter.changeCursor(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Only this request code is handled; on RESULT_OK the pending files are queued and the
        // screen closes, any other result leaves it open.
        case 529:
            if (resultCode == RESULT_OK)
            {
                uploadPendingFiles();
                finish();
            }
            break;
        default:
            break;
        }
    }

    final void openBackupScreen()
    {
        // Only SYNCED, NO_SPACE and READY_TO_UPLOAD open another screen; the uploading and
        // finalizing states fall to default and do nothing.
        switch (state)
        {
        case SYNCED:
            Intent intent = new Intent(BackupActivity.this, BackupHistoryActivity.class);
            // The history screen receives the tablet flag so it can decide whether to enable the
            // sliding menu.
            intent.putExtra("SLIDING_MENU_ENABLED", isTabletLayout);
            startActivity(intent);
            break;
        case NO_SPACE:
        case READY_TO_UPLOAD:
            startActivity(new Intent(BackupActivity.this, BackupSelectionActivity.class));
            break;
        default:
            break;
        }
    }

    private void updateState(BackupState newState, long totalItems, long totalSize)
    {
        // State is stored before the views change so openBackupScreen sees the new state even when
        // an uploading state draws nothing because the service is not bound.
        state = newState;
        AppLogger.verbose("--->ChangeState " + newState);
        switch (newState)
        {
        case SYNCED:
            // things to do: change layout, update statistics
            basePod.setBackgroundColor(getResources().getColor(R.color.color_white));
            statusIndicatorImage.setImageResource(R.drawable.slider_menue_synchronized);
            titleText.setText(R.string.backup_activity_synced_title);
            // Requires itemsAdapter to be non-null; showItems always assigns it before calling
            // here for SYNCED. The first row's timestamp is used as the newest one, so the
            // subtitle depends on the cursor's order; an empty cursor clears the subtitle.
            if (itemsAdapter.getCursor().moveToFirst())
            {
                long newestTimestamp = itemsAdapter.getCursor().getLong(MediaItemColumn.TIMESTAMP.ordinal());
                subtitleText.setText(getString(R.string.backup_activity_synced_subtitle, DateUtils2.formatDateTime(newestTimestamp)));
            }
            else
            {
                subtitleText.setText("");
            }
            totalItemsText.setText(getString(R.string.backup_activity_total_items, totalItems));
            totalSizeText.setText(FileUtils.formatFileSize(this, totalSize));
            newUploadButton.setVisibility(View.VISIBLE);
            backupNowButton.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.GONE);
            basePod.setVisibility(View.VISIBLE);
            uploadingPod.setVisibility(View.GONE);
            infoPod.setVisibility(View.GONE);
            break;
        case NO_SPACE:
            // things to do: change layout, set text, hide elements
            basePod.setBackgroundColor(getResources().getColor(R.color.backup_pod_red));
            // Same percentage feeds both the bar and the text, so both show one value; for example
            // 103 shows as 103 in the text while the bar stops at its maximum.
            int usage = FileUtils.getStorageUsagePercent();
            statusIndicatorImage.setImageResource(R.drawable.slider_menue_upload_failed);
            subtitleText.setText(R.string.backup_activity_no_space_subtitle);
            totalItemsText.setText(getString(R.string.backup_activity_total_items, totalItems));
            totalSizeText.setText(FileUtils.formatFileSize(this, totalSize));
            noSpaceProgressBar.setProgress(usage);
            usedPercentageText.setText(getString(R.string.backup_activity_no_space_used, usage));
            quotaText.setText(FileUtils.formatFileSize(this, CloudApplication.getInstance().getPreferences().getUsageTotalAmountSpace()));
            newUploadButton.setVisibility(View.GONE);
            backupNowButton.setVisibility(View.GONE);
            // The upgrade button and the upgrade wording appear only when the tariff can change;
            // otherwise the no-upgrade title and info text are used and the button is hidden.
            if (getAppState().isTariffAllowChange())
            {
                upgradeButton.setVisibility(View.VISIBLE);
                titleText.setText(R.string.backup_activity_no_space_title);
                podText.setText(R.string.backup_activity_no_space_info);
            }
            else
            {
                upgradeButton.setVisibility(View.GONE);
                titleText.setText(R.string.backup_activity_no_space_no_upgrade_title);
                podText.setText(R.string.backup_activity_no_space_no_upgrade_info);
            }
            basePod.setVisibility(View.VISIBLE);
            uploadingPod.setVisibility(View.GONE);
            infoPod.setVisibility(View.VISIBLE);
            break;
        case READY_TO_UPLOAD:
            // things to do: change layout, set texts
            basePod.setBackgroundColor(getResources().getColor(R.color.color_white));
            statusIndicatorImage.setImageResource(R.drawable.ready_to_upload);
            titleText.setText(R.string.backup_activity_ready_title);
            subtitleText.setText(R.string.backup_activity_ready_subtitle);
            totalItemsText.setText(getString(R.string.backup_activity_total_items, totalItems));
            totalSizeText.setText(FileUtils.formatFileSize(this, totalSize));
            newUploadButton.setVisibility(View.VISIBLE);
            backupNowButton.setVisibility(View.VISIBLE);
            upgradeButton.setVisibility(View.GONE);
            basePod.setVisibility(View.VISIBLE);
            uploadingPod.setVisibility(View.GONE);
            infoPod.setVisibility(View.GONE);
            break;
        case UPLOADING_AUTO:
        case UPLOADING_MANUALLY:
        case FINALIZING_UPLOADS:
            // Uploading states draw nothing here without a bound service; the previous layout
            // stays until a later event arrives with the service connected.
            if (uploadService != null)
                updateUploadingPod(uploadService.getUploadProgress());
            break;
        default:
            break;
        }
    }

    private void updateCurrentFileImage(String path)
    {
        // A path equal to the cached one returns at once. The cache is updated before the query,
        // so a path whose query fails or finds no row is not tried again until a different path
        // comes in.
        if(!path.equals(currentFilePath))
        {
            currentFilePath = path;
            SQLiteDatabase database = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            Cursor cursor = null;
            try
            {
                // The cursor is read with column 0 as the alternate id and column 1 as the media
                // type; both feed localThumbnailUri.
                cursor = BackupListDao.queryAlternateIdAndTypeByPath(database, path);
                if (cursor != null && cursor.moveToFirst())
                {
                    int type = cursor.getInt(1);
                    int id = cursor.getInt(0);

                    ImageView img = (ImageView) findViewById(R.id.backup_current_file_image);
                    String uri = ThumbnailLoader.localThumbnailUri(id, type);

                    // resetViewBeforeLoading clears the previous file's thumbnail while the new
                    // one loads; both caches keep repeated switches between files cheap.
                    DisplayImageOptions opts = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true).build();
                    ImageLoader.getInstance().displayImage(uri, img, opts);
                }
            }
            catch (Exception e)
            {
                AppLogger.error("GetAlternateIdByPath " + path + " failed, reason: ", e);
            }
            finally
            {
                // Runs on success, on failure and on an empty result, so every cursor opened here
                // is closed.
                CursorUtils.closeQuietly(cursor);
            }
        }
    }

    // Number of grid columns that fit into the available width after the first item
    final int computeGridColumns()
    {
        // Window width in pixels before the tablet menu, pod inset and margins are subtracted.
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        if (isTabletLayout)
            width -= getResources().getDimensionPixelSize(R.dimen.sliding_menu_width_tablet);

        int itemWidth = getResources().getDimensionPixelSize(R.dimen.backup_latest_grid_item_width);
        int padding = getResources().getDimensionPixelSize(R.dimen.backup_latest_grid_spacing);
        int inset = 2 * getResources().getDimensionPixelSize(R.dimen.backup_pod_padding);
        int margin = 0;
        if (isTabletLayout)
            margin = getResources().getDimensionPixelSize(R.dimen.content_margin);
        width -= inset + 2 * margin;
        width -= itemWidth;
        // Example: width 1080, inset 2 x 16 = 32, no tablet margin, item 200, spacing 10 gives
        // 1080 - 32 - 200 = 848 and 848 / 210 = 4. Integer division drops the remainder, and a
        // width smaller than one item gives zero or less.
        int columns = width / (itemWidth + padding);
        return columns;
    }

    final void showItems(Cursor itemsCursor, BackupState newState, long totalItems, long totalSize)
    {
        // things to do: set the status, change cursor, update layout
        switch(newState)
        {
        case SYNCED:
            // changeCursor(null) closes the previous adapter's cursor before the adapter is
            // replaced, since the new adapter does not take it over.
            if (itemsAdapter != null)
            {
                itemsAdapter.changeCursor(null);
            }
            itemsAdapter = new LatestBackupAdapter(BackupActivity.this, itemsCursor, false);
            updateState(newState, totalItems, totalSize);
            break;
        case NO_SPACE:
        case READY_TO_UPLOAD:
            if (itemsAdapter != null)
            {
                itemsAdapter.changeCursor(null);
            }
            itemsAdapter = new BackupThumbnailAdapter(BackupActivity.this, itemsCursor, false);
            updateState(newState, totalItems, totalSize);
            break;
        case UPLOADING_AUTO:
        case UPLOADING_MANUALLY:
        case FINALIZING_UPLOADS:
            // Uploading states keep the current adapter type and only swap its cursor. When no
            // adapter exists yet the grid is set to whatever itemsAdapter holds, null included.
            if ((itemsAdapter != null))
            {
                itemsAdapter.changeCursor(itemsCursor);
            }
            updateState(newState, totalItems, totalSize);
            break;
        default:
            break;
        }
        // Set for every state, so the grid always shows the adapter chosen above.
        latestItemsGrid.setAdapter(itemsAdapter);
    }

    final void updateQuota()
    {
        long quota = getAppState().getUsageTotalAmountSpace();
        CloudSpaceView quotaInfo = (CloudSpaceView) findViewById(R.id.account_quota_status_view);

        // A quota of zero or less hides the quota view instead of showing a percentage of nothing.
        if (quota > 0)
        {
            int freeSpacePercentage = FileUtils.getStorageUsagePercent();
            String freeSpace = getString(R.string.backup_activity_no_space_used, freeSpacePercentage);
            String quotaString = FileUtils.formatFileSize(this, quota);

            quotaInfo.setVisibility(View.VISIBLE);
            quotaInfo.setStatus(freeSpacePercentage, getString(R.string.backup_status_storage_info), freeSpace, quotaString);
        }
        else
        {
            quotaInfo.setVisibility(View.GONE);
        }
    }

    final boolean isStorageFull()
    {
        int percentage = FileUtils.getStorageUsagePercent();
        // 100 percent or more counts as full, so usage reported above 100 also returns true.
        if (percentage >= 100)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void handleEvent(CloudEventType eventType, Bundle data)
    {
        super.handleEvent(eventType, data);
        AppLogger.warn("BackupActivity.post(): " + eventType);
        switch (eventType)
        {
        case FILE_SCAN_FINISHED:
        case UPLOAD_PROGRESS_FILES_CHANGED:
        case UPLOAD_PROGRESS_BLOCKS_CHANGED:
        case UPLOAD_SUCCESSFUL:
        case UPLOAD_ERROR:
        case UPLOAD_CANCELLED:
            // Each event starts a fresh task with the current column count; several events in a
            // row start several tasks, each with its own result.
            new BackupStatusTask(this).execute(computeGridColumns());
            break;
        default:
            break;
        }
    }

    private void updateUploadingPod(UploadProgress progress)
    {
        // No progress or finished progress leaves the layout as it is; the pods are switched only
        // while an upload is still active.
        if (progress == null || progress.isFinished())
        {
            return;
        }

        basePod.setBackgroundColor(getResources().getColor(R.color.backup_pod_gray));
        statusIndicatorImage.setImageResource(R.drawable.slider_menue_upload);
        UploadEntry file = progress.getCurrentFile();
        if (file != null)
        {
            long size = progress.getProgressSize();
            uploadingSubtitleText.setText(getString(R.string.backup_activity_uploading_subtitle_upload, progress.getDoneCount(), progress.getTotalCount(), FileUtils.formatFileSize(this, size),
                    FileUtils.formatFileSize(this, progress.getTotalSize())));
            uploadingProgressBar.setVisibility(View.VISIBLE);
            uploadingProgressBar.setMax(100);
            // Skipping a zero total avoids division by zero. Multiplying before dividing keeps
            // precision in long arithmetic: 30 MB done of 120 MB gives 100 x 30 / 120 = 25, while
            // dividing first would give 0.
            if (progress.getTotalSize() != 0)
            {
                int perc = (int) (100 * size / progress.getTotalSize());
                uploadingProgressBar.setProgress(perc);
                ((TextView)findViewById(R.id.backup_uploading_percentage)).setText(getString(R.string.backup_percentage_value, perc));
            }
            // Cancel is offered only for a manual file while uploadMode is 0; any other
            // combination shows the automatic title and hides the button but keeps its layout
            // space.
            if (file.isManual() && uploadMode == 0)
            {
                ((TextView)findViewById(R.id.backup_uploading_title)).setText(getString(R.string.backup_activity_uploading_title));
                findViewById(R.id.backup_upload_cancel).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)findViewById(R.id.backup_uploading_title)).setText(getString(R.string.backup_activity_uploading_auto_title));
                findViewById(R.id.backup_upload_cancel).setVisibility(View.INVISIBLE);
            }
            ((TextView)findViewById(R.id.backup_uploading_filename)).setText(file.getFileName());
            // Path and name are joined with a slash to form the key for the backup list lookup in
            // updateCurrentFileImage.
            updateCurrentFileImage(file.getFilePath() + "/" + file.getFileName());
        }
        // Runs even when there is no current file, so the uploading pod replaces the base pod as
        // long as progress is active.
        newUploadButton.setVisibility(View.VISIBLE);
        backupNowButton.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);
        basePod.setVisibility(View.GONE);
        uploadingPod.setVisibility(View.VISIBLE);
        infoPod.setVisibility(View.GONE);
    }

    private void handleShareIntent(Intent intent)
    {
        // Sharing is refused until indexing finishes; the toast is shown on every open of this
        // screen until then, with or without a shared file.
        if (!getAppState().isIndexingDone())
        {
            Toast.makeText(this, R.string.backup_activity_indexing_files, Toast.LENGTH_LONG).show();
            return;
        }

        // A plain launch carries no EXTRA_STREAM and returns here without any toast or upload.
        if (intent == null || !intent.hasExtra(Intent.EXTRA_STREAM))
        {

            return;
        }

        boolean proceed = false;
        LoginState state = getAppState().getRegistrationState();
        // LOGGED_IN and LOGGED_IN_REFRESH_REQUIRED both continue; every other state sends the user
        // to the splash flow and closes this screen.
        if (state.equals(LoginState.LOGGED_IN))
            proceed = true;
        else if (state.equals(LoginState.LOGGED_IN_REFRESH_REQUIRED))
            proceed = true;
        if (!proceed)
        {
            SplashActivity.startThrough(this);
            finish();
            return;
        }

        final ArrayList<String> filePathes = new ArrayList<String>();

        final Bundle extras = intent.getExtras();

        // ACTION_SEND carries one URI and ACTION_SEND_MULTIPLE a list; other actions add nothing,
        // so they end at the error toast below.
        if (Intent.ACTION_SEND.equals(intent.getAction()))
        {
            final Uri streamUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
            String filePath = getFilePathFromUri(streamUri);
            if (filePath != null)
            {
                filePathes.add(filePath);
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
        {
            for (Uri uri : extras.<Uri>getParcelableArrayList(Intent.EXTRA_STREAM))
            {
                String filePath = getFilePathFromUri(uri);
                if (filePath != null)
                {
                    filePathes.add(filePath);
                }
            }
        }

        // When no URI can be turned into a path the extra is left in place, so the same intent
        // would reach this check again.
        if (filePathes.size() == 0)
        {
            Toast.makeText(this, R.string.media_share_apps_list_error, Toast.LENGTH_LONG).show();
            return;
        }
        else
        {
            // Removing the stream once paths are found means a later call with the same intent
            // returns at the EXTRA_STREAM check instead of queuing the files again.
            intent.removeExtra(Intent.EXTRA_STREAM);
        }

        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        ArrayList<String> pathesToUpload = new ArrayList<String>();

        for (String path : filePathes)
        {
            // A path not yet in the backup list is inserted and uploaded; NOT_UPLOADED and IGNORED
            // are uploaded again; any other stored state is skipped.
            UploadState uploadState = BackupListDao.getStatusByPath(db, path);
            if (uploadState == null)
            {
                addFileToBackupList(path);
                pathesToUpload.add(path);
            }
            else if (uploadState.equals(UploadState.NOT_UPLOADED) || uploadState.equals(UploadState.IGNORED))
            {
                pathesToUpload.add(path);
            }
        }
        // The toast appears only when every shared path was skipped; if at least one is queued,
        // skipped paths are not reported.
        if (pathesToUpload.isEmpty())
        {
            // Show message
            Toast.makeText(this, R.string.backup_activity_file_already_uploaded, Toast.LENGTH_LONG).show();
        }
        else
        {
            Bundle b = new Bundle();
            b.putStringArrayList(CloudEventType.UPLOAD_FILE_PATH.toString(), pathesToUpload);
            // The manual flag marks these uploads as user-started, apart from automatic backup.
            b.putBoolean(CloudEventType.UPLOAD_MANUAL.toString(), true);
            getEventBus().postToService(CloudEventType.UPLOAD, b);
        }
    }

    private String getFilePathFromUri(Uri contentURI)
    {
        if (contentURI == null)
        {
            return null;
        }
        final String scheme = contentURI.getScheme();
        if (scheme == null)
        {
            return null;
        }

        // Content URIs are resolved through their "_data" column and file URIs through their path;
        // any other scheme falls through to null.
        if (scheme.equals(ContentResolver.SCHEME_CONTENT))
        {
            ContentResolver resolver = getContentResolver();
            Cursor cursor = null;
            try
            {
                cursor = resolver.query(contentURI, null, null, null, null);
                if (cursor == null)
                {
                    // A null cursor, an empty result or a missing "_data" column all give null,
                    // and the caller drops that URI.
                    return null;
                }
                else if (!cursor.moveToFirst())
                {
                    return null;
                }

                int columnIndex = cursor.getColumnIndex("_data");
                if (columnIndex < 0)
                {
                    return null;
                }
                else
                {
                    String result = cursor.getString(columnIndex);
                    // Empty paths and paths inside this app's own data directory are rejected, so
                    // such files never reach the backup list.
                    if (!TextUtils.isEmpty(result) && !isInsideAppDataDir(result))
                    {
                        return result;
                    }
                }
            }
            finally
            {
                CursorUtils.closeQuietly(cursor);
            }
        }
        else if (scheme.equals(ContentResolver.SCHEME_FILE))
        {
            String path = contentURI.getPath();
            if (path != null && !isInsideAppDataDir(path))
            {
                return path;
            }
        }

        return null;
    }

    private boolean isInsideAppDataDir(String path)
    {
        try
        {
            // Canonical paths resolve ".." segments and symbolic links, so a path that only looks
            // outside the data directory is still matched.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling such as dataDir plus "2" from matching as a
            // prefix; the directory itself is matched by the equality test.
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        }
        catch (IOException e)
        {
            // When a path cannot be resolved it is treated as inside the data directory, so the
            // caller rejects it.
            return true;
        }
    }

    private void addFileToBackupList(String path)
    {
        int fileType = MediaScanner.getMediaTypeOf(path);
        // A type of -1 from the scanner is replaced with 3 before the media id lookup and the
        // insert.
        if (-1 == fileType)
        {
            fileType = 3;
        }
        long id = MediaScanner.getMediaIdByPath(fileType, path);

        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        // Insert file in backup database
        File f = new File(path);
        // File.length and File.lastModified return 0 for a missing file, so such a row is stored
        // with zero size and time; the state is stored as the enum's ordinal.
        BackupListDao.insertFile(db, f.getName(), f.length(), fileType, f.getPath(), f.lastModified(), id, UploadState.NOT_UPLOADED.ordinal());
    }

    public void onCancelUpload(View view)
    {
        // The cancel request goes to the service; the title and button change at once without
        // waiting for it to confirm.
        getEventBus().postToService(CloudEventType.CANCEL_UPLOADS, null);
        ((TextView)findViewById(R.id.backup_uploading_title)).setText(getString(R.string.backup_activity_uploading_cancelled_title));
        findViewById(R.id.backup_upload_cancel).setVisibility(View.INVISIBLE);
        refreshBackupStatus();
    }

    @Override
    protected View getSelectedMenuView()
    {
        return findViewById(R.id.sliding_menu_backup_status_view);
    }

    @Override
    public String getScreenName()
    {
        // Fixed name this screen reports through getScreenName.
        return "backup-items";
    }
}
