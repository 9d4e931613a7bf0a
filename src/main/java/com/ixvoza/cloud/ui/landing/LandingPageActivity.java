/*
 * Runs the home screen, which previews cloud content in photo, video, music and file pods. When no
 * pod has content, it shows a grid of local images or an empty-state view, and it also starts
 * camera captures and manual backups. onCreate wires the views and adapters, and each onResume
 * recomputes the preview grid geometry and starts a LoadLocalMediaTask. A usage refresh is posted
 * only once the refetch delay has passed since lastFetchTime. handleEvent reacts to service events
 * by starting further loads or refreshing the preview adapters. syncProgressState posts
 * SEARCH_FILES requests for each pod and for the other MIME-type prefixes, and each request
 * carries a sync revision freshly bumped in preferences; showEmptyContentIfNeeded then decides
 * which of the cloud, local or empty views to show.
 */
package com.ixvoza.cloud.ui.landing;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileUploadTable;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.MimeTypeColumns;
import com.ixvoza.cloud.application.database.MimeTypeDao;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.application.filesystem.StoragePaths;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.backup.BackupSelectionActivity;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.ui.files.FilesActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.BrowserLauncher;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ItemSelection;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.ixvoza.cloud.utils.UpdateType;
import com.ixvoza.cloud.utils.VersionUtils;
import com.ixvoza.cloud.utils.views.ExpandableHeightGridView;
import com.ixvoza.cloud.views.BackupStatusView;
import com.ixvoza.lib.sec.SecLib;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Many fields are package-private, so the listener, adapter and task classes built with this
 * activity in the same package can read or write them.
 */
public class LandingPageActivity extends SlidingMenuBaseActivity {
    /**
     * A RESULT_OK returned for this request code runs onBackupNowButtonClick as if the backup
     * button had been tapped.
     */
    public static final int REQ_CODE_FROM_NOTIFICATIONS = 12;
    /**
     * Request code for the system camera; onActivityResult uses it to scan the new photo or to
     * resume a paused automatic backup.
     */
    public static final int REQ_CODE_CAMERA = 3;
    /**
     * Key under which photoTakenFromCamera is saved in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    public static final String STATE_KEY_TAKEN_PHOTO_FROM_CAMERA = "STATE_KEY_TAKEN_PHOTO_FROM_CAMERA";
    /**
     * Key for lastFetchTime, read in onCreate so a recreated activity keeps the refetch throttle
     * instead of refetching at once.
     */
    private static final String STATE_KEY_LAST_FETCH_TIME = "STATE_KEY_LAST_FETCH_TIME";
    /**
     * Number of preview columns that fit the screen, recomputed by clearMenuSelection on every
     * onResume.
     */
    int columnCount = 0;
    boolean musicEnabled;
    /**
     * Side length in pixels of each square preview thumbnail; it stays 0 until the first onResume
     * runs clearMenuSelection, and the bind methods apply it.
     */
    private int itemSize = 0;
    private View loadingIndicators = null;
    private View cloudContent = null;
    private View photosPod = null;
    private View videosPod = null;
    ExpandableHeightGridView photosGrid = null;
    ExpandableHeightGridView videosGrid = null;
    private View localContent = null;
    private ExpandableHeightGridView localImagesGrid = null;
    /**
     * Local images to preview; showLocalContentIfAvailable treats null or empty as no local
     * content.
     */
    ArrayList localImages = null;
    private View emptyContent = null;
    /**
     * Each of these two flags alone decides whether its pod (music or files) is shown, unlike the
     * photo and video pods, which go by adapter count.
     */
    boolean musicHasItems = false;
    boolean filesHasItems = false;
    /**
     * onTakePhotoButtonClick resets this to false; while it is false, a camera result is handled
     * here and returns without reaching super.onActivityResult.
     */
    volatile boolean photoTakenFromCamera = false;
    /**
     * Epoch milliseconds of the last full fetch; starting at 0 means the first onResume refetches
     * whenever the refetch delay is shorter than the current time.
     */
    private long lastFetchTime = 0;
    /**
     * Last sync revision taken from preferences; every SEARCH_FILES bundle carries it so replies
     * can be matched to the newest request.
     */
    private long pageRevision2;
    /**
     * Type prefixes such as "application/" found in the local MIME table, kept to detect changes
     * after an UPDATE_MIME_TYPES reply.
     */
    private Set otherMimeTypes = new HashSet();
    LoadLocalMediaTask refreshTask = null;
    View musicPod = null;
    View filePod = null;
    private TextView decommissionMessage = null;
    volatile boolean refreshPending = false;
    /**
     * Set in onCreate for a fresh launch with an intent; onResume consumes it once so the
     * "app-screen" origin event is not logged on top of the origin event onCreate already sent.
     */
    private boolean cameFromHomeSource;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_page_activity);

        loadingIndicators = findViewById(R.id.loading_indicators);
        musicEnabled = getAppState().isShowMusic();
        decommissionMessage = (TextView) findViewById(R.id.decommission_landing_msg);
        // The support URL is substituted into the message template and rendered as HTML, so the
        // message can carry it as a link.
        String htmlString = String.format(getResources().getString(R.string.decommission_landing_text),
                getResources().getString(R.string.decommission_support_url));
        decommissionMessage.setText(Html.fromHtml(htmlString));
        cloudContent = findViewById(R.id.cloud_content);
        photosPod = findViewById(R.id.landing_page_cloud_photos_pod);
        photosPod.setOnClickListener(new PhotosPodClickListener(this));
        musicPod = findViewById(R.id.landing_page_cloud_music_pod);
        musicPod.setOnClickListener(new MusicPodClickListener(this));
        videosPod = findViewById(R.id.landing_page_cloud_videos_pod);
        videosPod.setOnClickListener(new VideosPodClickListener(this));
        filePod = findViewById(R.id.landing_page_cloud_file_pod);
        filePod.setOnClickListener(new FilesPodClickListener(this));

        videosGrid = (ExpandableHeightGridView) videosPod.findViewById(R.id.latest_items_preview);
        videosGrid.setExpanded(true);
        videosGrid.setOnTouchListener(new VideosPodTouchListener(this));

        photosGrid = (ExpandableHeightGridView) photosPod.findViewById(R.id.latest_items_preview);
        photosGrid.setExpanded(true);
        photosGrid.setOnTouchListener(new PhotosPodTouchListener(this));

        localContent = findViewById(R.id.local_content);
        localImagesGrid = (ExpandableHeightGridView) findViewById(R.id.latestImages);
        localImagesGrid.setExpanded(true);

        emptyContent = findViewById(R.id.empty_content);

        // All four pods share the title view id, so each title has to be looked up inside its own
        // pod.
        TextView photosTitle = (TextView) photosPod.findViewById(R.id.landing_page_pod_title);
        TextView musicTitle = (TextView) musicPod.findViewById(R.id.landing_page_pod_title);
        TextView videosTitle = (TextView) videosPod.findViewById(R.id.landing_page_pod_title);
        TextView fileTitle = (TextView) filePod.findViewById(R.id.landing_page_pod_title);
        photosTitle.setText(R.string.landing_page_photos_title);
        musicTitle.setText(R.string.landing_page_music_title);
        videosTitle.setText(R.string.landing_page_videos_title);
        fileTitle.setText(R.string.landing_page_file_title);
        // The indicators stay visible until showCloudContentIfAvailable,
        // showLocalContentIfAvailable or showEmptyContentIfNeeded hides them.
        loadingIndicators.setVisibility(View.VISIBLE);

        // Both preview adapters start without a cursor; onDestroy later detaches whatever cursor
        // they hold by passing null to changeCursor.
        MediaPreviewCursorAdapter photosAdapter = new MediaPreviewCursorAdapter(this, null, false);
        photosGrid.setAdapter(photosAdapter);
        MediaPreviewCursorAdapter videosAdapter = new MediaPreviewCursorAdapter(this, null, false);
        videosGrid.setAdapter(videosAdapter);
        // The backup status view exists only in the phone layout, so every access to it is guarded
        // by isTabletLayout.
        if (!isTabletLayout) {
            BackupStatusView bsv = (BackupStatusView) findViewById(R.id.backup_status_view);
            bsv.init(ViewMode.DEFAULT, (String) null);
        }

        // With saved state, only the fetch time is restored here; photoTakenFromCamera comes back
        // in onRestoreInstanceState.
        if (savedInstanceState != null) {
            lastFetchTime = savedInstanceState.getLong(STATE_KEY_LAST_FETCH_TIME);
        } else {
            Intent i = getIntent();
            // The origin event is sent only when the extra is non-empty, but the flag is set for
            // any non-null intent, so onResume skips its own origin event on the first resume.
            if( null != i) {
                String origin = i.getStringExtra("cloud_home_source");
                if (!TextUtils.isEmpty(origin)) {
                    AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00250,new String[]{"origin",origin});
                }
                cameFromHomeSource = true;
            }
        }
        String previousVersion = CloudApplication.getInstance().getPreferences().getVersionName();
        String currentVersion = VersionUtils.getVersionName(this);
        UpdateType updateType = VersionUtils.compareVersions(previousVersion, currentVersion);
        String title = getString(R.string.dialog_whats_new_content);
        AppLogger.debug("> Current version: "+currentVersion+" > Previous version: "+previousVersion);
        // The notice is shown only for a major or minor update and only when its content string is
        // non-empty; the stored version is updated only inside this branch.
        if ((updateType == UpdateType.MAJOR_UPDATE || updateType == UpdateType.MINOR_UPDATE) && !TextUtils.isEmpty(title)) {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.dialog_whats_new_title);
            intent.putExtra("CONTENT_ID", R.string.dialog_whats_new_content);
            intent.putExtra("BUTTON_ID", R.string.dialog_whats_new_button);
            intent.putExtra("Smapi_Context", getScreenName());
            intent.putExtra("Smapi_Event_ID", AnalyticsEvent.MOB01412.ordinal());
            // Request code 530 is matched in onActivityResult, where an OK result logs MOB01411.
            startActivityForResult(intent, 530);
            AnalyticsUtils.trackEvent(AnalyticsEvent.MOB01410);
            CloudApplication.getInstance().getPreferences().setVersionName(currentVersion);
        }

        BatteryLevelChangedBroadcastReceiver.registerBatteryReceiver();
    }

    /**
     * Sets the view to display as "currently selected" option in the
     * sliding menu.
     *
     * @return the view to display as "currently selected" option in
     *          the sliding menu.
     */
    @Override
    protected View getSelectedMenuView() {
        return findViewById(R.id.sliding_menu_item_cloud_home);
    }


    /**
     * Reload media contents
     */
    @Override
    protected final void onResume() {
        super.onResume();
        // The landing event is considered only when the last recorded activity is not this class,
        // which is checked by its simple name.
        if(!this.getClass().getSimpleName().equals(getAppState().getLastActivity())){
            if(!cameFromHomeSource)
                AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00250,new String[]{"origin","app-screen"});
            else
                cameFromHomeSource = false;
        }
        // Column count and itemSize are recomputed each time from the current display width,
        // before any load binds thumbnails.
        columnCount = clearMenuSelection();

        // Schedule refetch if delay has elapsed since last fetch.
        long now = System.currentTimeMillis();
        // For example, with a 60000 ms delay, a last fetch at 1000000 and now at 1050000, the gap
        // of 50000 is not greater than 60000, so the else branch runs the lighter load and posts
        // no usage refresh.
        if (now - this.lastFetchTime > getAppState().getRefetchDelayMillis()) {
            this.lastFetchTime = now;
            CloudApplication application = CloudApplication.getInstance();
            // The next sync revision is stored at once, so later requests compare against the
            // newer value.
            this.pageRevision2 = (int) application.getPreferences().getSyncRevision() + 1;
            application.getPreferences().setSyncRevision(pageRevision2);

            // Execute the load
            (new LoadLocalMediaTask(this)).execute(true, true, true);

            // Refresh usage
            application.getServiceQueue().postToService(CloudEventType.USAGE, null);
        } else {
            (new LoadLocalMediaTask(this)).execute(false, true, true);
        }
        if (!isTabletLayout) {
            ((BackupStatusView) findViewById(R.id.backup_status_view)).refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The task is cancelled with interruption allowed before the adapters lose their cursors.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        // Both preview adapters are detached from their cursors so no cursor stays bound after the
        // activity is destroyed.
        MediaPreviewCursorAdapter adapter = (MediaPreviewCursorAdapter) photosGrid.getAdapter();
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        adapter = (MediaPreviewCursorAdapter) videosGrid.getAdapter();
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQ_CODE_CAMERA:
                // The camera result is handled here only while the flag is false; after the early
                // return, super.onActivityResult is not called for this case.
                if (!photoTakenFromCamera) {
                    File file;
                    if (RESULT_OK == resultCode) {
                        // The target file is recomputed with getItems, so it matches the launch
                        // path only if the media-type config and external storage are unchanged
                        // since the camera was started.
                        file = getItems();
                        if (file.exists()) {
                            AppLogger.debug("Scanning the picture");
                            // scan this photo
                            NewPhotoScanner scanner = new NewPhotoScanner(this, this, file);
                            scanner.startScan();
                        }
                    } else {
                        // The photo was not taken, so the automatic backup paused in
                        // onTakePhotoButtonClick is undone: the backup restarts only if the
                        // battery level is acceptable, but the pause flag is cleared in either
                        // case.
                        SettingsStore settings = getAppState();
                        if (settings.isAutomaticBackupPaused()) {
                            if (BatteryLevelChangedBroadcastReceiver.isBatteryLevelOk(false)) {
                                AppLogger.debug("The picture was not taken, we restart the automatic backup");
                                ScanningService.startBackup(true);
                            }
                            settings.setAutomaticBackupPaused(false);
                        }
                    }
                    return;
                }
                break;
            case REQ_CODE_FROM_NOTIFICATIONS:
                if (RESULT_OK == resultCode) {
                    onBackupNowButtonClick(null);
                }
                break;
            // 529 is the mobile upload-size warning started by onBackupNowButtonClick; an OK
            // result continues with the upload.
            case 529:
                if (resultCode == RESULT_OK) {
                    uploadPendingFiles();
                }
                break;
            case 530:
                if (resultCode == RESULT_OK) {
                    AnalyticsUtils.trackEvent(AnalyticsEvent.MOB01411);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // lastFetchTime is saved together with the camera flag so the refetch throttle survives
        // recreation.
        outState.putBoolean(STATE_KEY_TAKEN_PHOTO_FROM_CAMERA, photoTakenFromCamera);
        outState.putLong(STATE_KEY_LAST_FETCH_TIME, lastFetchTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoTakenFromCamera = savedInstanceState.getBoolean(STATE_KEY_TAKEN_PHOTO_FROM_CAMERA);
    }

    @Override
    public void handleEvent(final CloudEventType event, final Bundle bundle) {
        super.handleEvent(event, bundle);
        switch (event) {
            // After a login, the full load runs (the same one onResume uses when the delay has
            // elapsed), the registration state is reported, and then SecLib.flush is called.
            case LOGIN_SUCCESSFUL:
                (new LoadLocalMediaTask(this)).execute(true, true, true);

                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11500, getScreenName(),
                        new String[]{"RegisteredState", getAppState().getRegistrationState().name()});

                SecLib.flush();
                break;

            // A finished file scan only triggers a load with the first two flags false.
            case FILE_SCAN_FINISHED:
                (new LoadLocalMediaTask(this)).execute(false, false, true);
                break;

            // Upload and search events all trigger the same load, with the first flag false and
            // the others true.
            case UPLOAD_PROGRESS_FILES_CHANGED:
            case SEARCH_FILES_SUCCESSFUL:
            case UPLOAD_SUCCESSFUL:
            case UPLOAD_ERROR:
            case UPLOAD_CANCELLED:
                (new LoadLocalMediaTask(this)).execute(false, true, true);
                break;

            case DOWNLOAD_SUCCESSFUL:
                // Only grids that are currently visible are notified, so their items rebind with
                // the current adapter data.
                if (photosGrid.getVisibility() == View.VISIBLE) {
                    // update the photo pod
                    ((BaseAdapter) photosGrid.getAdapter()).notifyDataSetChanged();
                }
                if (videosGrid.getVisibility() == View.VISIBLE) {
                    // update the video pod
                    ((BaseAdapter) videosGrid.getAdapter()).notifyDataSetChanged();
                }
                break;
            case UPDATE_MIME_TYPES_SUCCESSFUL:
                // This case reads the bundle without a null check, so the event must always carry
                // one.
                int count = bundle.getInt(CloudEventType.UPDATE_MIME_TYPES_COUNT_VALUE.toString());
                if (count > 0) {
                    Set current = findOtherMimeTypes();
                    // Mutual containsAll is set equality: for example, stored {"application/"}
                    // against current {"application/", "text/"} fails the second check, so a
                    // search is posted for both prefixes.
                    boolean changed = !current.containsAll(otherMimeTypes) || !otherMimeTypes.containsAll(current);
                    if (changed) {
                        searchOtherMimeTypes(current);
                    }
                }
                break;
            // Even when the MIME update fails, a load with the first two flags false still runs.
            case UPDATE_MIME_TYPES_FAILED:
                (new LoadLocalMediaTask(this)).execute(false, false, true);
                break;
            default: break;
        }
    }

    public void onBackupNowButtonClick(View source) {
        CloudApplication application = CloudApplication.getInstance();

        // Check network state. If it's mobile and there is more to upload than the warning threshold, show warning dialog.
        NetworkStateMonitor networkStateManager = application.getNetworkStateManager();
        SQLiteDatabase db = application.getSessionManager().getReadableDatabase();
        long uploadWarningThreshold = getAppState().getUploadWarningThresholdBytes();
        boolean isMobile = networkStateManager.isMobileConnected(this);
        long notUploadedSize = BackupListDao.getTotalNotUploadedSize(db);
        // The warning is shown only on a mobile connection, when the pending bytes exceed the
        // threshold, and while the remind-me-later setting is true; for example, 80 MB pending
        // against a 50 MB threshold on mobile opens the dialog, while on Wi-Fi it uploads at once.
        if (isMobile && notUploadedSize > uploadWarningThreshold && getAppState().isCheckboxRemindMeLater()) {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.dialog_upload_size_warning_title);
            intent.putExtra("CONTENT_ID", R.string.dialog_upload_size_warning_content);
            intent.putExtra("LEFT_ID", R.string.dialog_upload_size_warning_left_button);
            intent.putExtra("RIGHT_ID", R.string.dialog_upload_size_warning_right_button);
            // The dialog receives the name of the remind-me-later setting as its checkbox key.
            intent.putExtra("CHECKBOX_KEY", "CHECKBOX_REMIND_ME_LATER");
            intent.putExtra("CHECKBOX_TEXT", R.string.dialog_upload_size_warning_checkbox);
            intent.putExtra("Smapi_Context", getScreenName());
            startActivityForResult(intent, 529);
        }
        else {
            uploadPendingFiles();
        }
    }

    /**
     * launch activity for new data uploading
     */
    public void onNewUploadButtonClick(View source) {
        Intent intent = new Intent(this, BackupSelectionActivity.class);
        // The sliding menu is enabled in the next screen only for the tablet layout.
        intent.putExtra("SLIDING_MENU_ENABLED", isTabletLayout);
        startActivity(intent);
    }

    /**
     * Maps a pod view id to the screen it opens and the analytics event it logs; an unknown id
     * opens nothing and logs nothing.
     */
    void openMediaPod(final int mediaViewID) {
        AnalyticsEvent event = null;
        switch (mediaViewID) {
            case R.id.landing_page_cloud_photos_pod:
                event = AnalyticsEvent.MOB01700;
                startActivity(new Intent(this, PhotosActivity.class));
                break;
            case R.id.landing_page_cloud_videos_pod:
                event = AnalyticsEvent.MOB01800;
                startActivity(new Intent(this, VideosActivity.class));
                break;
            case R.id.landing_page_cloud_music_pod:
                event = AnalyticsEvent.MOB01900;
                startActivity(new Intent(this, MusicActivity.class));
                break;
            case R.id.landing_page_cloud_file_pod:
                event = AnalyticsEvent.MOB02000;
                startActivity(new Intent(this, FilesActivity.class));
                break;
        }
        if (event != null) {
            AnalyticsUtils.trackEvent(event);
        }
    }

    /**
     * launch native camera for taking photos
     */
    public void onTakePhotoButtonClick(View source) {
        // The output URI is computed before the backup is paused; the pause lasts until
        // onActivityResult handles REQ_CODE_CAMERA.
        Uri output = Uri.fromFile(getItems());
        photoTakenFromCamera = false;
        SettingsStore settings = getAppState();
        AppLogger.debug("Pausing the automatic backup");
        settings.setAutomaticBackupPaused(true);
        // The action string and the "output" extra are the platform's MediaStore image-capture
        // action and its output-location extra.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", output);
        startActivityForResult(intent, REQ_CODE_CAMERA);
    }

    /**
     * Returns the file in which the camera stores the taken photo.
     *
     * @return the target file of the camera photo
     */
    final File getItems() {
        // Each non-null configured path is appended to the external storage root, and the first
        // one that exists is used; if none exists, the last one tried is created. For example,
        // with entries "/DCIM/Camera" and "/Pictures" where only the second exists, the photo goes
        // to root + "/Pictures/cloud_photo.jpg".
        File pathRoot = Environment.getExternalStorageDirectory();
        String pathToFile = pathRoot.getAbsolutePath();
        File pathImages = new File(pathToFile + "");
        CloudApplication application = CloudApplication.getInstance();
        ItemSelection selection = application.getPreferences().getMediaTypeConfig();
        String[] mediaTypeArray = selection.array;
        // With a null or empty config array, the storage root itself holds the photo.
        if (mediaTypeArray != null && mediaTypeArray.length > 0) {
            for (String aMediaTypeArray : mediaTypeArray) {
                if (aMediaTypeArray == null) continue;
                pathImages = new File(pathRoot.getAbsolutePath() + aMediaTypeArray);
                if (pathImages.exists()) break;
            }
            if (!pathImages.exists()) {
                pathImages.mkdirs();
            }
        }
        // The file name is fixed, so each capture writes to the same file.
        return new File(pathImages, "cloud_photo.jpg");
    }

    /**
     * Shows the "no content" view if there are neither cloud nor local items,
     * the last fetch completed and media pods can be displayed.
     */
    void showEmptyContentIfNeeded(boolean lastFetchCompleted) {
        // The cloud check always runs first and updates each pod's visibility as it goes; because
        // of short-circuiting, the local check runs only when no cloud content exists and the
        // fetch completed, and it switches views itself when local images exist.
        if (!showCloudContentIfAvailable() && lastFetchCompleted && !showLocalContentIfAvailable()
                && areMediaPodsDisplayable()) {
            // show "no content" view
            loadingIndicators.setVisibility(View.GONE);
            cloudContent.setVisibility(View.GONE);
            localContent.setVisibility(View.GONE);
            emptyContent.setVisibility(View.VISIBLE);
            if (!isTabletLayout) {
                View backupStatusFooter = findViewById(R.id.backup_status_footer);
                backupStatusFooter.setVisibility(View.GONE);
            }
        }
    }

    private boolean showCloudContentIfAvailable() {
        boolean hasVisibleItems = false;
        // Using |= rather than || makes every pod update its visibility even after an earlier pod
        // is found visible.
        hasVisibleItems |= updatePhotosPodVisibility();
        hasVisibleItems |= updateMusicPodVisibility();
        hasVisibleItems |= updateVideosPodVisibility();
        hasVisibleItems |= updateFilesPodVisibility();

        // An upload in progress counts as content, so the cloud view stays even when all pods are
        // empty.
        if (!hasVisibleItems) {
            SQLiteDatabase db = CloudApplication.getInstance().
                    getSessionManager().getReadableDatabase();
            long numInProgress = FileUploadTable.countFileUploads(db, false);
            if (numInProgress > 0) {
                hasVisibleItems = true;
            }
        }

        if (hasVisibleItems) {
            loadingIndicators.setVisibility(View.GONE);
            cloudContent.setVisibility(View.VISIBLE);
            localContent.setVisibility(View.GONE);
            emptyContent.setVisibility(View.GONE);
            if (!isTabletLayout) {
                View backupStatusFooter = findViewById(R.id.backup_status_footer);
                backupStatusFooter.setVisibility(View.VISIBLE);
            }
        }
        return hasVisibleItems;
    }

    /**
     * Sets the visibility of the photos pod depending on whether the pod
     * contains data items or not.
     *
     * @return <code>true</code> iff this pod will be visible on the Cloud Home screen
     */
    private boolean updatePhotosPodVisibility() {
        boolean visible;
        MediaPreviewCursorAdapter adapter = (MediaPreviewCursorAdapter) photosGrid.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            photosPod.setVisibility(View.VISIBLE);
            visible = true;
        } else {
            photosPod.setVisibility(View.GONE);
            visible = false;
        }

        return visible;
    }

    /**
     * The music and file pods depend on their flags only, while the photo and video pods depend on
     * the adapter count.
     */
    private boolean updateMusicPodVisibility() {
        if (musicHasItems) {
            musicPod.setVisibility(View.VISIBLE);
        } else {
            musicPod.setVisibility(View.GONE);
        }

        return musicHasItems;
    }

    private boolean updateVideosPodVisibility() {
        boolean visible;
        MediaPreviewCursorAdapter adapter = (MediaPreviewCursorAdapter) videosGrid.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            videosPod.setVisibility(View.VISIBLE);
            visible = true;
        } else {
            videosPod.setVisibility(View.GONE);
            visible = false;
        }

        return visible;
    }

    private boolean updateFilesPodVisibility() {
        if (filesHasItems) {
            filePod.setVisibility(View.VISIBLE);
        } else {
            filePod.setVisibility(View.GONE);
        }

        return filesHasItems;
    }

    private boolean showLocalContentIfAvailable() {
        boolean hasItems = false;
        if (localImages != null && localImages.size() > 0) {
            // A new adapter is built on each call, so the grid always reflects the current
            // localImages list.
            LandingPreviewAdapter adapter = new LandingPreviewAdapter(this, localImages);
            localImagesGrid.setAdapter(adapter);
            loadingIndicators.setVisibility(View.GONE);
            cloudContent.setVisibility(View.GONE);
            localContent.setVisibility(View.VISIBLE);
            emptyContent.setVisibility(View.GONE);
            if (!isTabletLayout) {
                View backupStatusFooter = findViewById(R.id.backup_status_footer);
                backupStatusFooter.setVisibility(View.GONE);
            }
            hasItems = true;
        }

        return hasItems;
    }

    /**
     * Computes how many fixed-width columns fit and stores the resulting square item size in
     * itemSize. For example, with width 1080, outer margin 16, cell margin 8, spacing 10 and
     * column width 200: gridWidth = 1080 - 32 - 16 + 10 = 1042, columns = 1042 / 210 = 4, and
     * itemSize = (1042 - 40) / 4 = 250.
     */
    private int clearMenuSelection() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mWidth = dm.widthPixels;

        if (isTabletLayout) {
            // On tablets, the sliding menu width is taken out of the space available to the grid.
            mWidth -= getResources().getDimensionPixelSize(R.dimen.sliding_menu_width_tablet);
        }

        int columnWidth = (int) getResources().getDimension(R.dimen.landing_page_pod_column_width);
        int horizontalSpacing = (int) getResources().getDimension(R.dimen.landing_page_pod_grid_spacing);
        float marginLeftRight = getResources().getDimension(R.dimen.pod_grid_margin);
        float marginGridCellsLeft_Right = getResources().getDimension(R.dimen.pod_left_right_margin);

        // One spacing is added back because n columns have only n - 1 gaps, so n * (column +
        // spacing) must fit within the width plus one spacing.
        int gridWidth = (int) (mWidth - marginLeftRight * 2.0F
                - marginGridCellsLeft_Right * 2.0F + horizontalSpacing);
        int columnCount = gridWidth / (columnWidth + horizontalSpacing);

        itemSize = (gridWidth - horizontalSpacing * columnCount) / columnCount;

        return columnCount;
    }

    final void syncProgressState() {
        // The pods are searched first; then the other prefixes are recomputed, stored for later
        // comparison and searched. Finally UPDATE_MIME_TYPES is posted, and its success event
        // re-searches only if the prefix set has changed.
        searchMediaPods();
        otherMimeTypes = findOtherMimeTypes();
        searchOtherMimeTypes(otherMimeTypes);

        getEventBus().postToService(CloudEventType.UPDATE_MIME_TYPES, null);
    }

    private void searchMediaPods() {
        // Images and videos request a first page of 10 and allow a purge; audio requests a single
        // item in the music pod mode, and only if music was enabled when onCreate ran.
        searchFiles(new String[]{"image/"}, 10, ViewMode.DEFAULT, true);

        searchFiles(new String[]{"video/"}, 10, ViewMode.DEFAULT, true);

        if (musicEnabled) {
            searchFiles(new String[]{"audio/"}, 1, ViewMode.MUSIC_LANDING_PAGE_POD);
        }
    }

    private void searchOtherMimeTypes(final Set mimeTypes) {
        // All other prefixes go out in one request for a single item; an empty set posts nothing.
        if (mimeTypes.size() > 0) {
            searchFiles((String[]) mimeTypes.toArray(new String[mimeTypes.size()]), 1, ViewMode.DEFAULT);
        }
    }

    /**
     * Keeps the part up to and including the slash of each type outside image, video and audio;
     * for example, "application/pdf" and "application/zip" both give "application/". Types without
     * a slash are dropped.
     */
    private Set findOtherMimeTypes() {
        Set otherMimeTypes = new HashSet();
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = MimeTypeDao.queryAll(db);
            if (cursor != null) {
                String mimeType;
                while (cursor.moveToNext()) {
                    mimeType = cursor.getString(MimeTypeColumns.MIME_TYPE.ordinal());
                    if (mimeType != null && !mimeType.startsWith("image/")
                            && !mimeType.startsWith("video/")
                            && !mimeType.startsWith("audio/")) {
                        int idx = mimeType.indexOf("/");
                        if (idx >= 0) {
                            otherMimeTypes.add(mimeType.substring(0, idx + 1));
                        }
                    }
                }
            }
        } finally {
            CursorUtils.close(cursor);
        }

        return otherMimeTypes;
    }

    /**
     * This overload never allows the database purge after the request.
     */
    private void searchFiles(final String[] mimeTypes, final int pageSize, final ViewMode displayMode) {
        searchFiles(mimeTypes, pageSize, displayMode, false);
    }

    private void searchFiles(final String[] mimeTypes, final int pageSize, final ViewMode displayMode,
                              boolean doPurgeDbAfterRequest) {
        // Each request bumps the revision first, so every request posted here carries its own
        // newer revision.
        this.bumpPageRevision();

        Bundle b = new Bundle();
        b.putStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString(), mimeTypes);
        b.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), 1);
        b.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), pageSize);
        b.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), pageRevision2);
        // The purge flag is sent inverted, under the don't-purge key; the page is always 1, and
        // the display mode key is left out when the mode is null.
        b.putBoolean(CloudEventType.SEARCH_FILES_DONT_PURGE_DB_AFTER_REQUEST.toString(), !doPurgeDbAfterRequest);
        if (displayMode != null) {
            b.putString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString(), displayMode.toString());
        }
        getEventBus().postToService(CloudEventType.SEARCH_FILES, b);
    }

    /**
     * Binds a music row into a pod preview: a square thumbnail of itemSize, then the title plus
     * the album and artist line.
     */
    void bindMusicItem(final View view, final Cursor cursor) {
        int columnSquareAlternate = cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString());
        int columnRepository = cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString());
        int columnParentPath = cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString());
        int columnName = cursor.getColumnIndex(MediaItemColumn.NAME.toString());
        int columnPathHash = cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString());

        final String altUrl = cursor.getString(columnSquareAlternate);
        final String repositoryId = cursor.getString(columnRepository);
        final String parentPath = cursor.getString(columnParentPath);
        final String objectId = cursor.getString(columnName);
        final String pathHash = cursor.getString(columnPathHash);

        // Joins the parent path and the name with exactly one slash: "/Music" and "song.mp3" give
        // "/Music/song.mp3", and "/Music/" gives the same result.
        StringBuilder sb = new StringBuilder();
        sb.append(parentPath);
        if (!parentPath.endsWith("/")) {
            sb.append("/");
        }
        sb.append(objectId);

        ImageView previewItemImage = (ImageView) view.findViewById(R.id.landing_page_preview_item_image);
        previewItemImage.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
        ThumbnailLoader.displayThumbnail(previewItemImage, R.drawable.icn_file_music, altUrl, repositoryId,
                sb.toString(), pathHash);

        TextView previewItemTitle = (TextView) view.findViewById(R.id.landing_page_pod_subtitle);
        TextView preivewItemDescription = (TextView) view.findViewById(R.id.landing_page_pod_description);

        // Retrieve Music specific data
        String title = cursor.getString(MediaItemColumn.TITLE.ordinal());
        // An empty title falls back to the file name, and an empty album or artist falls back to
        // the unknown strings.
        if (TextUtils.isEmpty(title)) {
            title = objectId;
        }
        String album = cursor.getString(MediaItemColumn.ALBUM.ordinal());
        if (TextUtils.isEmpty(album)) {
            album = getString(R.string.music_item_unknown_album);
        }
        String artist = cursor.getString(MediaItemColumn.ARTIST.ordinal());
        if (TextUtils.isEmpty(artist)) {
            artist = getString(R.string.music_item_unknown_artist);
        }

        previewItemTitle.setText(title);
        preivewItemDescription.setText(getString(R.string.music_item_album_and_artist, album, artist));
    }

    /**
     * Binds a file row: the icon is chosen from the file name, with a generic fallback, under a
     * thumbnail of itemSize; the title is the name and the description is the formatted byte size.
     */
    final void bindFileItem(final View view, final Cursor cursor) {
        int columnSquareAlternate = cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE.toString());
        int columnRepository = cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString());
        int columnParentPath = cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString());
        int columnName = cursor.getColumnIndex(MediaItemColumn.NAME.toString());
        int columnPathHash = cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString());

        final String altUrl = cursor.getString(columnSquareAlternate);
        final String thumbnail = cursor.getString(columnPathHash);
        final String repositoryId = cursor.getString(columnRepository);
        final String parentPath = cursor.getString(columnParentPath);
        final String objectId = cursor.getString(columnName);

        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(parentPath);
        if (!parentPath.endsWith("/")) {
            pathBuilder.append("/");
        }
        pathBuilder.append(objectId);

        int iconResource = IconResolver.getIconResource(objectId, R.drawable.icn_file_generic);
        ImageView previewItemImage = (ImageView) view.findViewById(R.id.landing_page_preview_item_image);
        previewItemImage.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
        ThumbnailLoader.displayThumbnail(previewItemImage, iconResource, altUrl,
                repositoryId, pathBuilder.toString(), thumbnail);

        TextView previewItemTitle = (TextView) view.findViewById(R.id.landing_page_pod_subtitle);
        TextView previewItemDescription = (TextView) view.findViewById(R.id.landing_page_pod_description);

        // The byte size is also read by ordinal, with the same column-order rule as bindMusicItem.
        final long byteSize = cursor.getLong(MediaItemColumn.BYTE_SIZE.ordinal());

        previewItemTitle.setText(objectId);
        previewItemDescription.setText(FileUtils.formatFileSize(this, byteSize));
    }

    /**
     * Increment the page revision and update the preferences.
     */
    private void bumpPageRevision() {
        // Each call stores the new revision before it is used, so the next call builds on it.
        this.pageRevision2 = getAppState().getSyncRevision() + 1;
        getAppState().setSyncRevision(this.pageRevision2);
    }

    @Override
    public String getScreenName() {
        // This name is passed as the analytics context in dialogs and events started from this
        // screen.
        return "home-screen";
    }

    /**
     * Checks if media pods are supposed to be displayed: only if the
     * external storage is mounted and the {@link ItemSelection} is defined.
     *
     * @return <code>true</code> iff media pods displayed
     */
    private boolean areMediaPodsDisplayable() {
        CloudApplication cloudApplication = CloudApplication.getInstance();
        ItemSelection selection = cloudApplication.getPreferences().getMediaTypeConfig();

        // Both conditions must hold; if either fails, showEmptyContentIfNeeded never shows the
        // empty view.
        return StoragePaths.isExternalStorageMounted() && selection != null;
    }

    public void onDecommissionSupportClicked(View view) {
        // Opens the same support URL that is embedded in the decommission message.
        BrowserLauncher.open(this, getResources().getString(R.string.decommission_support_url));
    }
}
