/*
 * Shows a paged, navigable list of cloud repositories, folders, albums and files, while
 * FilesAdapter holds the cursors, the current mode and depth, and the per-page "requested" marks.
 * The activity posts sync requests to the service over the event bus and starts a FolderLoadTask
 * when handleEvent sees a matching result. enterFolder and clearMenuSelection change folderId,
 * unregister the old listeners and start a new load; loadVisiblePages, driven by
 * FilesScrollListener and by activity results, requests only unmarked pages near the current one.
 * A long press opens an action mode whose selection (checkedFiles, notShareableCount) decides
 * whether sharing is enabled, and onSaveInstanceState and onCreate carry that state, the folder
 * and the list position across recreation.
 */
package com.ixvoza.cloud.ui.files;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.FolderDao;
import com.ixvoza.cloud.application.database.ItemColumn;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.contextmenu.ActionModeOwner;
import com.ixvoza.cloud.ui.contextmenu.ContextActionCallback;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuErrorType;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.MediaLauncher;
import com.ixvoza.cloud.utils.StorageUtils;
import com.ixvoza.cloud.views.BackupStatusView;
import com.ixvoza.lib.sec.SecLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The selection-interface overrides near the end (getItems, selectAll, deselectAll, isAllSelected,
 * onActionModeDestroyed) all work on checkedFiles and actionMode, so they share state with the
 * click handlers.
 */
public class FilesActivity extends SlidingMenuBaseActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SelectionHost, ActionModeOwner {

    /**
     * Non-null exactly while selection mode is shown; onSaveInstanceState stores only whether it
     * is non-null, and onCreate starts a new mode from that flag.
     */
    private ActionMode actionMode;
    private ContextActionCallback contextMenuHelper;
    private View emptyView;
    ListView listView;
    /**
     * Read from the database in onCreate as the first root row of the default repository; it stays
     * 0 when the query finds no row.
     */
    long rootFolderId;
    /**
     * A value of 0 after onCreate's restore step means nothing was saved, so the root is used; -1
     * marks an album, for which albumUid is used and loadVisiblePages requests no pages.
     */
    long folderId;
    String albumUid;
    BackupStatusView backupStatusView;
    int currentDepth;

    /**
     * Taken from the persisted sync revision counter plus one; it goes into every page request and
     * is also the key passed to updateFlag when listeners are unregistered.
     */
    private long revision;                // cloud sync receiver id
    /**
     * Counts the selected items that isShareable rejects; each toggle adjusts it, and sharing is
     * enabled only while it is 0 and the device is online.
     */
    private int notShareableCount;        // number of selected files that cannot be shared
    /**
     * The canonical class name, sent with album requests and passed to updateFlag in
     * unregisterFolderListeners.
     */
    private final String networkRequestId = getClass().getCanonicalName();

    /**
     * Ids of the selected items; onSaveInstanceState saves a copy, and onCreate may restore null
     * when no copy was saved.
     */
    private List checkedFiles = null;
    List allFiles = null;        // used for "Select all" option

    /**
     * FilesScrollListener compares the adapter's last position with this and reloads only when the
     * position moved by more than 5 or is 0; the start value is -1.
     */
    int lastScrollPage = -1;            // last position at which the visible pages were loaded
    Parcelable savedListState;            // used for screen orientation changed to restore the last position
    /**
     * Mirrors the adapter's mode after each navigation so that it survives recreation; the start
     * value is -2.
     */
    int currentState = -2;
    FilesAdapter filesAdapter;
    FolderLoadTask loadTask = null;
    /**
     * Set by FilesScrollListener on any scroll state change so that onSaveInstanceState captures
     * the live list position instead of re-saving the restored one.
     */
    boolean scrollPending = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.files_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitleFromResource(R.string.files_textview_title);

        // Replaced by the saved list when restoring, so a fresh empty list is used only on a first
        // start.
        checkedFiles = new ArrayList();
        emptyView = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setEmptyView(emptyView);

        filesAdapter = new FilesAdapter(this, this);

        if (savedInstanceState != null) {
            // Activity is being re-created. Use the folder id that was previously fetched.
            folderId = savedInstanceState.getLong("FOLDER_ID_KEY");
            albumUid = savedInstanceState.getString("ALBUM_UID_KEY");
            savedListState = savedInstanceState.getParcelable("KEY_SAVED_STATE_LIST");
            // getSerializable returns null when the key is absent, which happens when checkedFiles
            // was null at save time.
            checkedFiles = (List) savedInstanceState.getSerializable("KEY_CHECKED_FILE");
            currentState = savedInstanceState.getInt("KEY_CURRENT_STATE");
            currentDepth = savedInstanceState.getInt("KEY_CURRENT_DEPTH");
            notShareableCount = savedInstanceState.getInt("KEY_NOT_SHAREABLE_COUNT"); // default to 0

            if (savedInstanceState.getBoolean("KEY_IS_SHOWING_ACTION_MODE")) {
                // restore show/hide the "share" button in the action mode that was set previously
                boolean isShareEnabled = savedInstanceState.getBoolean("KEY_IS_SHARING_ENABLED",
                        notShareableCount == 0);// when recreating use default if no value was saved
                // alertState comes from the base class; without a connection, sharing and the
                // other data-dependent actions are turned off.
                boolean isDataAvailable = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
                isShareEnabled = isShareEnabled && isDataAvailable;

                // The same flag layout as onItemLongClick uses, rebuilt from the saved share flag
                // because the callback object itself is not saved.
                contextMenuHelper = new ContextActionCallback(
                        this,
                        isShareEnabled,
                        isDataAvailable,
                        false,
                        false,
                        isDataAvailable,
                        null);

                // Do not allow another long press if we are already long pressing
                actionMode = startActionMode(contextMenuHelper);
                // The listener comes back in onActionModeDestroyed.
                listView.setOnItemLongClickListener(null);
            }
        }

        // Retrieve the device root path id
        final SQLiteDatabase dbh = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor cursor = null;
        try {
            // The default repository's roots; the first row's ID column becomes the root folder
            // id.
            cursor = FolderDao.queryRepositoryRoots(dbh,
                    CloudApplication.getInstance().getPreferences().getDefaultRepositoryName());
            if (cursor != null && cursor.moveToFirst()) {
                rootFolderId = cursor.getLong(ItemColumn.ID.ordinal());
            }//end if(cursor != null)
        } finally {
            // Runs even if the query or read throws, so the cursor is never left open.
            CursorUtils.closeQuietly(cursor);
        }

        //check if we have a valid cached folderId
        if (folderId == 0) {
            // Start asking for repositories
            requestRepositories();

            // The repository request is posted before the root is chosen, so REPOSITORIES_SUCCESS
            // later triggers a root reload through handleEvent.
            folderId = rootFolderId;
        }//end if(folderId == 0)

        listView.setAdapter(filesAdapter);
        // Scrolling to idle calls loadVisiblePages, so pages are fetched on demand.
        listView.setOnScrollListener(new FilesScrollListener(this));
        backupStatusView = (BackupStatusView) findViewById(R.id.backup_status_view);
        backupStatusView.init(ViewMode.ALLFILES_MODE, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            // Request code 1010111 with RESULT_OK: an album view re-requests its metadata, while a
            // folder clears the adapter's page marks and re-requests page 1, which starts a new
            // revision, plus the visible pages.
            case 1010111:
                if (resultCode == RESULT_OK) {
                    if (folderId == -1L) {
                        requestAlbum();
                    } else {
                        filesAdapter.clearChecked();
                        getActionCode(1);
                        loadVisiblePages();
                    }
                    break;
                }
                // any other result is passed on to the base class
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the list is reloaded from the database
        // each time the screen returns.
        new FolderLoadTask(this, true, false)
                .execute();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("FOLDER_ID_KEY", folderId);
        outState.putString("ALBUM_UID_KEY", albumUid);
        // If the listState was restored and scrolled, save its actual state
        if (savedListState == null || scrollPending) {
            // Takes a new snapshot when nothing was restored or when the user has scrolled since
            // the restore.
            savedListState = listView.onSaveInstanceState();
        }

        outState.putParcelable("KEY_SAVED_STATE_LIST", savedListState);
        outState.putInt("KEY_NOT_SHAREABLE_COUNT", notShareableCount);
        if (checkedFiles != null) {
            // Copied into an ArrayList because putSerializable needs a Serializable and
            // checkedFiles is only typed as List.
            outState.putSerializable("KEY_CHECKED_FILE", new ArrayList(checkedFiles));
        }
        // Only the flag is saved; onCreate rebuilds the callback and starts the mode again.
        outState.putBoolean("KEY_IS_SHOWING_ACTION_MODE", actionMode != null);
        if (contextMenuHelper != null) {
            // if there is no context menu, no need to save its state (it's null)
            outState.putBoolean("KEY_IS_SHARING_ENABLED", contextMenuHelper.isShareEnabled());
        }
        outState.putInt("KEY_CURRENT_STATE", currentState);
        outState.putInt("KEY_CURRENT_DEPTH", currentDepth);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending load before its cursors are closed below.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (filesAdapter != null) {
            // Flags the listener keys and resets the adapter before the cursors are closed.
            unregisterFolderListeners();
            filesAdapter.closeCursors();
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Outside root mode, Back leaves the folder the same way the back row does; only at the
        // root does the base class handle it.
        if (filesAdapter != null && !filesAdapter.isRootMode()) {
            // going back in list
            listView.setAdapter(null);
            // The adapter is detached first and is set again later, for example by the
            // FOLDER_UPDATE_FAILURE case.
            clearMenuSelection();
        } else {
            // in root showing the menu
            super.onBackPressed();
        }
    }

    @Override
    public final void handleEvent(final CloudEventType event, Bundle bundle) {
        switch (event) {
            case SYNC_FILES_PAGE_RECEIVED:
                if (bundle != null) {
                    // Page results for any other folder are ignored, so late replies after
                    // navigating away cause no reload.
                    final long idBundle = bundle.getLong(CloudEventType.FOLDER_ID.toString());
                    if (idBundle == folderId) {
                        final int totalItemsCount = bundle.getInt(
                                CloudEventType.SYNC_FOLDER_TOTAL_ITEMS_COUNT.toString());
                        // The total count lets the adapter compute its page count, which bounds
                        // the page range in loadVisiblePages.
                        filesAdapter.setTotalCount(totalItemsCount);

                        final int pageBundle = bundle.getInt(CloudEventType.SYNC_FOLDER_PAGE.toString());
                        AppLogger.warn("SYNC_FILES_PAGE_RECEIVED " + pageBundle + " of " + filesAdapter.getPageCount());

                        new FolderLoadTask(this, false, false).execute();
                    }
                }
                break;
            case PLAYLIST_RECEIVED:
                if (bundle != null) {
                    if (folderId == rootFolderId) {
                        // Page key -1 marks the album list as received, which stops
                        // loadVisiblePages from requesting it again.
                        filesAdapter.setChecked(-1, true);    // only for root
                        new FolderLoadTask(this, false, false).execute();
                    }
                }
                break;
            case PLAYLIST_METADATA_RECEIVED:
                if (bundle != null) {
                    final String playlistUid = bundle.getString(CloudEventType.PLAYLIST_UID.toString());
                    // Only metadata for the album currently open triggers a reload.
                    if (albumUid != null && playlistUid != null && albumUid.equals(playlistUid)) {
                        new FolderLoadTask(this, false, false).execute();
                    }
                }
                break;
            case REPOSITORIES_SUCCESS:
                // Repository results matter only in root or backup mode; other modes ignore them.
                if (filesAdapter.isRootMode()) {
                    new FolderLoadTask(this, false, false).execute();
                } else if (filesAdapter.isBackupMode()) {
                    new FolderLoadTask(this, false, false).execute();
                }

                break;
            case FOLDER_UPDATE_FAILURE:
                // Clearing the mark of the failed page lets a later loadVisiblePages request it
                // again; the adapter is reattached if navigation had detached it.
                final int page = bundle.getInt(CloudEventType.SYNC_FOLDER_PAGE.toString());
                filesAdapter.setChecked(page, false);
                if (listView.getAdapter() == null) {
                    listView.setAdapter(filesAdapter);
                } else {
                    filesAdapter.notifyDataSetChanged();
                }
                break;
            case LOGIN_SUCCESSFUL:
                // A successful login reloads the current folder with the same arguments as
                // onResume.
                new FolderLoadTask(this, true, false)
                        .execute();
                // track 11500
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11500,
                        getScreenName(), new String[]{"RegisteredState",
                                getAppState().getRegistrationState().name()});

                SecLib.flush();
                break;
            default:
                super.handleEvent(event, bundle);
                break;
        }
    }

    private void unregisterFolderListeners() {
        // Both keys are flagged: the album request id and the current revision, so this must run
        // before revision changes for the next folder.
        CloudApplication.getInstance().getContentManager().updateFlag(networkRequestId, true);
        CloudApplication.getInstance().getContentManager().updateFlag(String.valueOf(revision), true);
        // Resets the adapter after the flags are set.
        filesAdapter.reset();
    }

    /**
     * Exits the folder.
     */
    public final void clearMenuSelection() {

        // The selection is dropped because it belongs to the folder being left.
        checkedFiles.clear();
        long newFolder = filesAdapter.exitFolder();
        // The adapter returns -2 when it has no parent id to give, and the root id is used
        // instead.
        if (newFolder == -2L) {
            newFolder = rootFolderId;
        }
        // If the resolved folder is the current one, nothing is unregistered or reloaded.
        if (newFolder != folderId) {
            unregisterFolderListeners();
            folderId = newFolder;
            albumUid = null;
            // Mode and depth are copied so that onSaveInstanceState can keep them across
            // recreation.
            currentState = filesAdapter.getMode();
            currentDepth = filesAdapter.getDepth();
            new FolderLoadTask(this, true, true)
                    .execute();
        }
    }

    /**
     * Enters the folder.
     */
    public final void enterFolder(final int position) {
        // The adapter resolves the folder id for the clicked row; an id of -1 opens an album named
        // by getAlbumName.
        long newFolder = filesAdapter.enterFolder(position);
        if (newFolder != folderId) {
            unregisterFolderListeners();
            folderId = newFolder;
            if (folderId == -1L) { // maintain the album uid for photos
                albumUid = filesAdapter.getAlbumName();
                requestAlbum();
            }
            currentState = filesAdapter.getMode();
            currentDepth = filesAdapter.getDepth();
            new FolderLoadTask(this, true, true)
                    .execute();
        }
    }

    /**
     * Pages are 1-based. Example: current page 5, 8 pages, 30 visible rows and a page size of 20
     * give forward = max(30/20, 1) = 1, so pages 4 to 6 are checked, and each unmarked page is
     * marked and then requested. last is at least 1, so page 1 is still requested before the total
     * is known. Marking first prevents duplicate requests while a reply is pending.
     */
    final void loadVisiblePages() {
        if (folderId != -1L) {
            final int current = filesAdapter.getCurrentPage();
            final int last = Math.max(filesAdapter.getPageCount(), 1);
            final int forward = Math.max((listView.getLastVisiblePosition() - listView.getFirstVisiblePosition()) / filesAdapter.getPageSize(), 1);
            final int start = Math.max(current - forward, 1);
            final int stop = Math.min(current + forward, last);
            for (int i = start; i <= stop; ++i) {
                if (!filesAdapter.isChecked(i)) {
                    filesAdapter.setChecked(i, true);
                    getActionCode(i);
                }
            }
            // The album list is requested on each call at the root until PLAYLIST_RECEIVED sets
            // the -1 mark.
            if (folderId == rootFolderId && !filesAdapter.isChecked(-1)) { // request albums for root only
                requestAlbumsList();
            }
        }
    }

    /**
     * Requests a page of the current folder; the first page starts a new sync revision.
     */
    private void getActionCode(final int page) {
        // Page 1 starts a new revision by incrementing the persisted counter, so the later pages
        // of the same listing carry the same revision.
        if (page == 1) {
            CloudApplication app = CloudApplication.getInstance();
            revision = app.getPreferences().getSyncRevision() + 1;
            app.getPreferences().setSyncRevision(revision);
        }
        final Bundle bundle = new Bundle();
        bundle.putLong(CloudEventType.SYNC_FOLDER_PATH_ID.toString(), folderId);
        bundle.putLong(CloudEventType.SYNC_FOLDER_REVISION.toString(), revision);
        // Depth 0 and an enabled ETag flag are sent for every page.
        bundle.putInt(CloudEventType.SYNC_FOLDER_DEPTH.toString(), 0);
        bundle.putInt(CloudEventType.SYNC_FOLDER_PER_PAGE_COUNT.toString(), filesAdapter.getPageSize());
        bundle.putInt(CloudEventType.SYNC_FOLDER_PAGE.toString(), page);
        bundle.putBoolean(CloudEventType.SYNC_FOLDER_USE_ETAG.toString(), true);
        getEventBus().postToService(CloudEventType.SYNC_FOLDER, bundle);
        AppLogger.verbose("FilesActivity: requested folder page " + page + " rev " + revision + " items " + filesAdapter.getPageSize());
    }

    /**
     * Requests the repositories with a new sync revision.
     */
    private void requestRepositories() {
        CloudApplication app = CloudApplication.getInstance();
        // Uses the same persisted counter as getActionCode, so repository and folder requests draw
        // from a single sequence.
        revision = app.getPreferences().getSyncRevision() + 1;
        app.getPreferences().setSyncRevision(revision);
        final Bundle bundle = new Bundle();
        bundle.putLong(CloudEventType.SYNC_REPOSITORIES_REVISION.toString(), revision);
        getEventBus().postToService(CloudEventType.SYNC_REPOSITORIES, bundle);
        AppLogger.verbose("FilesActivity: requested repos rev " + revision);
    }

    /**
     * Requests the list of image albums.
     */
    private void requestAlbumsList() {
        final Bundle bundle = new Bundle();
        // Requests only albums with the "image" MIME type; the reply arrives as PLAYLIST_RECEIVED.
        bundle.putString(CloudEventType.PLAYLIST_MIME_TYPE.toString(), "image");
        bundle.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), networkRequestId);
        getEventBus().postToService(CloudEventType.PLAYLIST_DEFINITIONS_LIST, bundle);
        AppLogger.verbose("FilesActivity: requested albums list.");
    }

    /**
     * Requests the metadata of the current album.
     */
    private void requestAlbum() {
        final Bundle bundle = new Bundle();
        // albumUid must already be set, as it is by enterFolder or by a restore, before this runs.
        bundle.putString(CloudEventType.PLAYLIST_UID.toString(), albumUid);
        bundle.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), networkRequestId);
        getEventBus().postToService(CloudEventType.PLAYLIST_METADATA, bundle);
        AppLogger.verbose("FilesActivity: requested album " + albumUid);
    }

    final String[] getCachedUids() {
        final CloudApplication app = CloudApplication.getInstance();
        final String repositoryDefault = app.getPreferences().getDefaultRepositoryName();
        final Set<String> uids = app.getContentManager().getRepositoryIds();
        // A set, so the default repository name appears once even if it is already among the ids.
        uids.add(repositoryDefault);
        return uids.toArray(new String[uids.size()]);
    }

    @Override
    protected View getSelectedMenuView() {
        return findViewById(R.id.sliding_menu_item_all_files);
    }

    // Track item 03100
    @Override
    public final void onFooterClick(final View v) {

        final String contentType = AnalyticsUtils.getEventCategory(this);
        AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB03100, getScreenName(),
                new String[]{"content-type", contentType,
                        "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                        "display-context", getDisplayContext()});

        super.onFooterClick(v);
    }

    /**
     * Returns the screen name for the current context.
     *
     * @return the screen name for the current context
     */
    @Override
    public String getScreenName() {
        return "cloud-all-files";
    }

    @Override
    public List getItems() {
        return checkedFiles;
    }

    @Override
    public void onActionModeDestroyed() {

        // Resets all selection state and re-enables the long press that was turned off while the
        // mode was active.
        actionMode = null;
        contextMenuHelper = null;
        notShareableCount = 0;
        checkedFiles.clear();
        listView.setOnItemLongClickListener(this);
        filesAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(final AdapterView adapterView, final View view, final int position, final long id) {
        AppLogger.info("FilesActivity.onItemLongClick() position[" + position + "]");
        // A row with no MIME type is a folder or the back row, and it is not selectable.
        if (filesAdapter.getMimeType(position) == null) {
            return false;
        }
        final BridatoFile item = getFileAt(position);
        final boolean selectedState = isShareable(item);
        // The first long press creates a new selection and starts the mode; later long presses
        // toggle the item as a click would. Example: selecting one shareable and one unshareable
        // file makes notShareableCount 1 and disables sharing, and deselecting the unshareable one
        // brings it back to 0.
        if (actionMode == null) {
            checkedFiles = new ArrayList<Long>();
            checkedFiles.add(item.id);
            if (!selectedState) {
                ++notShareableCount;
            }
            // Implement top menu for action mode
            boolean isOnline = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
            contextMenuHelper = new ContextActionCallback(
                    this, // menu listener
                    isShareable(item) && isOnline,
                    isOnline,
                    false,
                    false,
                    isOnline,
                    null);

            actionMode = startActionMode(contextMenuHelper);
        } else {
            if (checkedFiles.contains(item.id)) {
                checkedFiles.remove(item.id);
                if (!selectedState) {
                    --notShareableCount;
                }
            } else {
                checkedFiles.add(item.id);
                if (!selectedState) {
                    ++notShareableCount;
                }
            }
            //check if list is empty and close the contextActionCallback
            if (checkedFiles.isEmpty()) {
                actionMode.finish();
                actionMode = null;
                contextMenuHelper = null;
            } else {
                // if offline disable sharing
                boolean isDataAvailable = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
                // Re-evaluated on every toggle, because connectivity or the counter may have
                // changed.
                contextMenuHelper.setShareEnabled(notShareableCount == 0 && isDataAvailable);

                //update action items.
                actionMode.invalidate();
            }
        }

        filesAdapter.notifyDataSetChanged();
        return true;
    }

    private BridatoFile getFileAt(final int position) {
        return filesAdapter.getContentItem(position);
    }

    @Override
    public void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
        AppLogger.info("FilesActivity.onItemClick() position[" + position + "]");
        final String mimeType = filesAdapter.getMimeType(position);
        if (actionMode == null) {
            // Outside root mode, position 0 is the back row.
            if (filesAdapter.isRootMode() || position != 0) {
                if (mimeType == null) { // Folder clicked
                    // The list is detached until the new folder loads.
                    listView.setAdapter(null);
                    if (filesAdapter.isDeviceFolderAt(position)) {
                        final AnalyticsEvent eventT = AnalyticsEvent.MOB20100;
                        // Track item 20100
                        AnalyticsUtils.trackEventWithAction(eventT,
                                getScreenName(), new String[]{"content-type", "all-files",
                                        "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                                        "display-context", getDisplayContext()});
                    } else {
                        final AnalyticsEvent eventF = AnalyticsEvent.MOB20090;
                        // Track item 20090
                        AnalyticsUtils.trackEventWithAction(eventF,
                                getScreenName(), new String[]{"content-type", "all-files",
                                        "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                                        "display-context", getDisplayContext()});
                    }
                    enterFolder(position);
                } else {
                    // A row with a MIME type opens or plays the file instead of navigating.
                    searchFiles(mimeType, position);
                }
            } else { // < Back
                listView.setAdapter(null);
                clearMenuSelection();
            }

        } else {
            if (mimeType != null) { // Avoiding selection of the "< Back" item
                final BridatoFile item = getFileAt(position);
                final boolean selectedState = isShareable(item);
                if (checkedFiles.contains(item.id)) { // It was deselected
                    checkedFiles.remove(item.id);
                    if (!selectedState) {
                        --notShareableCount;
                    }
                } else {
                    checkedFiles.add(item.id);
                    if (!selectedState) {
                        ++notShareableCount;
                    }
                }
                //check if list is empty and close the contextActionCallback
                if (checkedFiles.isEmpty()) {
                    // An empty selection ends the mode; onActionModeDestroyed then resets the rest
                    // of the state.
                    actionMode.finish();
                    actionMode = null;
                } else {
                    // if offline disable sharing
                    boolean isDataAvailable = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);

                    contextMenuHelper.setShareEnabled(notShareableCount == 0 && isDataAvailable);
                    //update action items.
                    actionMode.invalidate();
                }
                filesAdapter.notifyDataSetChanged();
            }
        }
    }

    private void searchFiles(final String mimeType, final int position) {
        String contextTracking = null;
        final Cursor cursor = (Cursor) filesAdapter.getItem(position);
        if (cursor != null) {
            // The type is chosen by substring: image opens the pager, audio and video are passed
            // to MediaLauncher with the content token, and anything else is downloaded with the
            // open flag.
            if (mimeType.contains("image/")) {
                final Intent intent = new Intent(FilesActivity.this, PhotosViewPagerActivity.class);
                if (folderId == -1L) {
                    intent.putExtra("ALBUM_ID", albumUid);
                    intent.putExtra("CURRENT_MODE", ViewMode.PHOTO_PLAYLIST_DETAILS_MODE.toString());
                    // In album mode the pager gets the album uid; the -1 removes the back row from
                    // the position.
                    intent.putExtra("SELECTED_ITEM_POSITION", position - 1); // decrease due to back element
                } else {
                    intent.putExtra("PATH_ID", folderId);
                    intent.putExtra("CURRENT_MODE", ViewMode.ALLFILES_MODE.toString());
                    intent.putExtra("SELECTED_ITEM_POSITION", position);
                    intent.putExtra("NAME", cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString())));
                }
                startActivity(intent);
                contextTracking = "photos";
            } else if (mimeType.contains("audio/")) {
                MediaLauncher.playMedia(this,
                        cursor.getString(MediaItemColumn.CONTENT_TOKEN.ordinal()),
                        "audio/");
                contextTracking = "music";
            } else if (mimeType.contains("video/")) {

                MediaLauncher.playMedia(this,
                        cursor.getString(MediaItemColumn.CONTENT_TOKEN.ordinal()),
                        "video/");
                contextTracking = "videos";
            } else {
                // Without usable external storage the method returns before any download or
                // tracking.
                if (!StorageUtils.checkExternalStorage(this, false)) {
                    return;
                }
                // Download and open file
                final BridatoFile bridatoFile = new BridatoFile(cursor);
                final Bundle bundle = new Bundle();
                bundle.putSerializable(CloudEventType.FILE.toString(), bridatoFile);
                bundle.putBoolean(CloudEventType.OPEN_FILE_FLAG.toString(), true);
                CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.DOWNLOAD_INDIVIDUAL, bundle);
                contextTracking = "all-files";

            }
        }

        // Track the opened item
        AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20080(this), getScreenName(),
                new String[]{"content-type", contextTracking,
                        "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                        "display-context", getDisplayContext()});

    }

    /**
     * True only when the MIME type is not empty and the category it falls into has its sharing
     * setting enabled in SettingsStore.
     */
    public boolean isShareable(final BridatoFile file) {
        boolean isShareable = false;
        if (!TextUtils.isEmpty(file.mimeType)) {
            final SettingsStore store = CloudApplication.getInstance().getPreferences();
            isShareable = isShareable
                    || ((IconResolver.isAudio(file.mimeType)) && store.isEnableSharingMusic())
                    || (IconResolver.isVideo(file.mimeType) && store.isEnableSharingVideos())
                    || (IconResolver.isImage(file.mimeType) && store.isEnableSharingPhotos())
                    || (IconResolver.isDocument(file.mimeType) && store.isEnableSharingFiles());

        }
        return isShareable;
    }

    @Override
    public void selectAll() {
        // Requires allFiles to have been filled and the action mode and callback to exist.
        checkedFiles = new ArrayList<Long>(allFiles);
        notShareableCount = 0;
        // Only the rows the adapter currently holds are checked, and only the selected rows among
        // them are counted as unshareable.
        for (int i = 0; i < filesAdapter.getCount(); ++i) {
            if (filesAdapter.getMimeType(i) != null) {
                final BridatoFile item = getFileAt(i);
                if (checkedFiles.contains(item.id) && !isShareable(item)) {
                    ++notShareableCount;
                }
            }
        }
        // if offline disable sharing
        boolean isDataAvailable = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
        contextMenuHelper.setShareEnabled(notShareableCount == 0 && isDataAvailable);
        actionMode.invalidate();
        filesAdapter.notifyDataSetChanged();
    }

    @Override
    public void deselectAll() {
        checkedFiles.clear();
        //update action items.
        filesAdapter.notifyDataSetChanged();
        // The list is cleared before the mode finishes, so the adapter redraws with nothing
        // checked.
        actionMode.finish();
    }

    @Override
    public boolean isFromPlaylist() {
        return false;
    }

    @Override
    public String getMimeType() {
        return "";
    }

    /**
     * Gets the display context (list-repository for the root / list-folder / item).
     *
     * @return a string value for the current context
     */
    @Override
    public String getDisplayContext() {

        final String context;
        // Root mode gives "list-repository", adapter modes -4, -3 and -5 give "list-folder", and
        // any other mode, or a null adapter, gives "item".
        if (filesAdapter != null && filesAdapter.isRootMode()) { // data
            context = "list-repository";
        } else if (filesAdapter != null && (filesAdapter.getMode() == -4)
                || (filesAdapter != null) && (filesAdapter.getMode() == -3)
                || (filesAdapter != null) && (filesAdapter.getMode() == -5)) { // folder-root
            context = "list-folder";
        } else { // folders contents
            context = "item";
        }

        return context;
    }

    @Override
    public boolean isAllSelected() {
        // Compares sizes only; two lists of the same length count as all selected.
        return allFiles != null && checkedFiles != null && allFiles.size() == checkedFiles.size();
    }

}
