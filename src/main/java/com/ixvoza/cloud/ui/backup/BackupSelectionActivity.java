/*
 * Lets the user choose which scanned files to upload. Whenever indexing is done, a
 * BackupSelectionLoadTask runs, on resume or after FILE_SCAN_FINISHED. loadSelectionFromCursor
 * turns a cursor of files into checked and known ids. isAllSelected binds the held cursor, matches
 * the action mode to the checks and refreshes the quota footer. The action mode shows the count
 * and enables upload unless the selection would exceed the remaining space. Upload may pass a
 * mobile-data size warning (request 529) before BackupSelectionUploadTask runs. Ending the action
 * mode hands the checked ids to MarkIgnoredFilesTask. Checked ids survive recreation as pending
 * ids. The upload service is bound from onStart to onStop so its finished bytes enter the space
 * check.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.FileColumn;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.filesystem.MediaScanner;
import com.ixvoza.cloud.application.filesystem.StoragePaths;
import com.ixvoza.cloud.menu.AnchoredPopupMenu;
import com.ixvoza.cloud.menu.MenuCloseListener;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.intro.SplashActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.ViewUtils;
import com.ixvoza.cloud.views.CloudSpaceView;

import java.util.ArrayList;
import java.util.List;

public class BackupSelectionActivity extends SlidingMenuBaseActivity implements OnScrollListener, Callback, MenuCloseListener {
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------
    private CloudSpaceView quotaView;
    private TextView subtitleView;
    private View filesListContainer;
    private View progressContainer;
    /**
     * Cursor positions of the rows checked by the latest loadSelectionFromCursor, in cursor order.
     */
    List<Integer> selectedPositions;
    /**
     * Sum of file sizes over every row of the latest load, checked or not.
     */
    long totalBytes;
    ListView filesListView;
    TextView countView;
    ActionMode actionMode;
    /**
     * Checked ids restored from saved state. While non-null they override every other rule in
     * loadSelectionFromCursor, which then sets them back to null so they apply to one load only.
     */
    private List<Long> pendingCheckedIds;
    /**
     * Ids checked by the latest load, shown as the action mode count; null until the first load.
     */
    List<Long> checkedItemIds;
    /**
     * Every id seen by the previous load; an id missing from it counts as new on the next load.
     */
    List<Long> allItemIds;
    boolean partOfIntro;
    BackupSelectionAdapter adapter = null;
    /**
     * First visible row when scrolling last came to rest; -1 until then, and saved across
     * recreation.
     */
    int scrollPosition = -1;
    BackupSelectionLoadTask loadTask = null;
    /**
     * Rows that isAllSelected binds to the list; it does so only while this is non-null and open.
     */
    Cursor cursor = null;
    /**
     * Sum of the checked files' sizes in bytes, compared with the mobile warning threshold and the
     * remaining quota.
     */
    long selectedSize = 0;
    private ServiceConnection serviceConnection = new BackupServiceConnection(this);
    /**
     * Null until the service connection supplies it; onPrepareActionMode then counts finished
     * bytes as 0.
     */
    protected UploadService uploadService;
    protected boolean serviceBound;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.backup_selection_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // instantiate views
        subtitleView = (TextView)findViewById(R.id.subtitle);
        progressContainer = (LinearLayout)findViewById(R.id.progress_container);
        filesListContainer = findViewById(R.id.files_list_container);

        filesListView = (ListView)findViewById(R.id.files_list);
        // The empty view shows in place of the list while there is no adapter or no rows.
        filesListView.setEmptyView(findViewById(R.id.empty));
        filesListView.setItemsCanFocus(false);
        filesListView.setOnScrollListener(this);
        quotaView = (CloudSpaceView)findViewById(R.id.quota);
        selectedSize = 0;

        filesListView.setOnItemClickListener(new BackupSelectionItemClickListener(this));

        // Saved state wins over the intent: after recreation, the intro flag, scroll position and
        // checked ids come from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scroll_position");
            //noinspection unchecked
            pendingCheckedIds = (List<Long>)savedInstanceState.getSerializable("checked_item_ids");
            partOfIntro = savedInstanceState.getBoolean("part_of_intro", false);
        } else {
            Intent intent = getIntent();
            partOfIntro = intent.getBooleanExtra("part_of_intro", false);
        }

        // With the sliding menu on, the tablet side margins are hidden; the null checks cover
        // layouts that lack them.
        if (slidingMenuEnabled) {
            View tabletMarginLeft = findViewById(R.id.tablet_margin_left);
            if (tabletMarginLeft != null) {
                tabletMarginLeft.setVisibility(View.GONE);
            }

            View tabletMarginRight = findViewById(R.id.tablet_margin_right);
            if (tabletMarginRight != null) {
                tabletMarginRight.setVisibility(View.GONE);
            }
        }

        setTitleFromResource(R.string.backup_textview_header);        
    }
    
    /**
     * Called with true from the upload action and with false once the size warning is accepted.
     * False skips the warning test, so the accepted case goes straight to the upload. Example: on
     * mobile data with a 50 MB threshold, 80 MB selected and the remind flag set, true opens the
     * warning; on wifi, or with 40 MB selected, BackupSelectionUploadTask starts at once.
     */
    private void setProgressVisible(boolean visible) {
        boolean isOnMobileNw  = CloudApplication.getInstance().getNetworkStateManager().isMobileConnected(this);
        long thresholdSize =  getAppState().getUploadWarningThresholdBytes();
        
        if (visible && isOnMobileNw && (selectedSize > thresholdSize) && getAppState().isCheckboxRemindMeLater()) {
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.dialog_upload_size_warning_title);
            intent.putExtra("CONTENT_ID", R.string.dialog_upload_size_warning_content);
            intent.putExtra("LEFT_ID", R.string.dialog_upload_size_warning_left_button);
            intent.putExtra("RIGHT_ID", R.string.dialog_upload_size_warning_right_button);
            intent.putExtra("CHECKBOX_KEY", "CHECKBOX_REMIND_ME_LATER");
            intent.putExtra("CHECKBOX_TEXT", R.string.dialog_upload_size_warning_checkbox);
            intent.putExtra("Smapi_Context", getScreenName());
            startActivityForResult(intent, 529);
            
        } else {
            progressContainer.setVisibility(View.VISIBLE);
            filesListContainer.setVisibility(View.GONE);
            new BackupSelectionUploadTask(this).execute();
        }        
    }
    
    /**
     * Drops the checked and the restored ids once their files have been handed to the upload.
     */
    void clearSelection() {
        if (checkedItemIds != null) {
            checkedItemIds.clear();
        }
        pendingCheckedIds = null;
    }

    /**
     * Runs MarkIgnoredFilesTask on the given ids. Callers pass a copy because the live list is
     * cleared right after.
     */
    private void persistSelection(List<Long> mediaFileIds) {
        new MarkIgnoredFilesTask(this, mediaFileIds).execute();
    }

    /**
     * @return the file types whose automatic backup is disabled, or <code>null</code> when the backup choice mode is 2
     */
    public static List<Integer> getItems() {
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        List<Integer> result;

        if (2 == settings.getChoiceModeBackupId()) {
            result = null;
        } else {
            // Indices follow a fixed order: 0 image, 1 music, 2 video, 3 other. With image and
            // video backup off the result is [0, 2]; with all four on it is an empty list, not
            // null.
            result = new ArrayList<Integer>();
            if (!settings.isAutobackupImageEnabled()) {
                result.add(0);
            }

            if (!settings.isAutobackupMusicEnabled()) {
                result.add(1);
            }

            if (!settings.isAutobackupVideoEnabled()) {
                result.add(2);
            }

            if (!settings.isAutobackupOtherFileEnabled()) {
                result.add(3);
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 529:
                // Accepting the warning calls setProgressVisible(false), which bypasses the
                // warning check and starts the upload. -2 only logs the decline and leaves the
                // selection in place.
                switch (resultCode) {
                    case RESULT_OK:
                        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB01200);
                        setProgressVisible(false);
                        break;
                    case -2:
                        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB01300);
                        break;
            	}
    		break;
        }
    }

	/**
	 * Switches the subtitle between the no-space text in dark red (true) and the normal text in
	 * gray (false); onPrepareActionMode drives it from the quota check.
	 */
	private void updateNetworkState(boolean noSpace) {
        if (noSpace) {
            subtitleView.setText(R.string.backup_selection_screen_subtitle_nospace);
            subtitleView.setTextColor(getResources().getColor(R.color.vf_dark_red));
        } else {
            subtitleView.setText(R.string.backup_selection_screen_subtitle);
            subtitleView.setTextColor(getResources().getColor(R.color.vf_primary_gray));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads once indexing is done; before that only the views are set to their
        // waiting state.
        if (getAppState().isIndexingDone()) {
            new BackupSelectionLoadTask(this).execute();
        } else {
            deselectAll();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("scroll_position", scrollPosition);
        outState.putBoolean("part_of_intro", partOfIntro);

        // Only a non-null list is saved, as an ArrayList copy, which is Serializable; onCreate
        // restores it into pendingCheckedIds.
        List<Long> checked = checkedItemIds;
        if (checked != null) {
            outState.putSerializable("checked_item_ids", new ArrayList<Long>(checked));
        }
    }

    @Override
    public void handleEvent(CloudEventType type, Bundle data) {
        AppLogger.debug("BackupSelectionActivity: Received [" + type.toString() + "] post.");
        super.handleEvent(type, data);

        // A finished scan reloads the list; a scan in progress, no results or an unmounted card
        // only adjusts the views through deselectAll.
        switch (type) {
            case FILE_SCAN_FINISHED:
                new BackupSelectionLoadTask(this).execute();
                break;
            case FILE_SCAN_NO_RESULTS_AVAILABLE:
            case FILE_BEING_SCANNED:
            case SDCARD_UNMOUNT:
                deselectAll();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    /**
     * Picks what is visible from storage and indexing state. Unmounted storage shows the list with
     * no adapter, finished indexing shows the list, and anything else shows the progress view. In
     * the unmounted and waiting cases the action mode is ended, which leads to
     * onDestroyActionMode.
     */
    private void deselectAll() {
        if (!StoragePaths.isExternalStorageMounted()) {
            progressContainer.setVisibility(View.GONE);
            filesListContainer.setVisibility(View.VISIBLE);

            filesListView.setAdapter(null);
            adapter = null;

            if (actionMode != null) {
                actionMode.finish();
            }
        } else //noinspection ConstantConditions
            if (getAppState().isIndexingDone()) {
                filesListContainer.setVisibility(View.VISIBLE);
                progressContainer.setVisibility(View.GONE);
            } else {
                filesListContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);

                // finish action mode if required
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
    }

    /**
     * True only while a cursor is held and still open; otherwise isAllSelected does nothing but
     * deselectAll.
     */
    final boolean isFromPlaylist() {
        return (cursor != null) && !cursor.isClosed();
    }
    
    /**
     * Shows the held cursor and keeps the adapter, created on first use and reused after. It
     * starts, refreshes or ends the action mode to match checkedItemIds and recomputes the footer.
     * Checks are restored in a Runnable posted to the list, so they run after the current UI
     * message. deselectAll then runs in every case, so unmounted storage or unfinished indexing
     * still decides what is visible.
     */
    final void isAllSelected() {
        if (isFromPlaylist()) {
            if (adapter == null) {
                adapter = new BackupSelectionAdapter(this, cursor, false);
                filesListView.setAdapter(adapter);
            } else {
                adapter.changeCursor(cursor);
                adapter.notifyDataSetChanged();
            }
            
            // show view
            filesListContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);

            // enable/disable action mode
            if ((checkedItemIds == null) || checkedItemIds.isEmpty()) {
                if (actionMode != null) {
                    actionMode.finish();
                }
            } else if (actionMode == null) {
                actionMode = startActionMode(this);
            } else {
                // invalidate makes onPrepareActionMode run again, refreshing the count and the
                // upload button's quota check.
                actionMode.invalidate();
            }

            // Recomputes the footer; checkedItemIds must already be non-null here.
            onActionModeDestroyed();
            filesListView.post(new RestoreCheckedItemsRunnable(this));
        }

        deselectAll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Records the first visible row only when scrolling stops.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            scrollPosition = filesListView.getFirstVisiblePosition();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}    
    
    @Override
    protected View getSelectedMenuView() {
        return findViewById(R.id.sliding_menu_backup_status_view);
    }
    
    @Override
    public String getScreenName() {
        return "backup-items";
    }
    
    /**
     * Decides which rows start checked. During the intro, a row is checked when no earlier
     * selection exists, when its id was checked before, or when its id is new since the last load.
     * Outside the intro with no restored ids, the first load checks rows newer than the
     * last-checked time that are not IGNORED. Later loads keep earlier checks and add new ids
     * newer than that time. Restored ids are applied exactly. The selected size and the total
     * restart at zero on each load, and file sizes are added onto them.
     */
    public void loadSelectionFromCursor(Cursor cursor) {
        long lastCheckedTime = getAppState().getBackupSelectionLastCheckedTimestamp();
        long fileSize;
        selectedPositions = new ArrayList<Integer>();
        List<Long> fileIds = new ArrayList<Long>();
        List<Long> selectedIds = new ArrayList<Long>();
        selectedSize = 0;
        totalBytes = 0;
       
        if (cursor != null && cursor.moveToFirst()) {

            do {
                // The id is read as an int and widened to long, so contains() boxes it as a Long
                // and can equal the Long ids in the lists.
                long fileId = cursor.getInt(FileColumn.ID.ordinal());
                fileSize = cursor.getLong(FileColumn.FILE_SIZE.ordinal());
                long timestamp = cursor.getLong(FileColumn.FILE_TIMESTAMP.ordinal());

                if (partOfIntro) {
                    // select not yet uploaded files or files synced from other devices
                    if ((pendingCheckedIds != null) ? pendingCheckedIds.contains(fileId) : ((checkedItemIds == null) || checkedItemIds.contains(fileId) || (allItemIds != null) && !allItemIds.contains(fileId))) {
                        selectedSize += fileSize;
                        selectedPositions.add(cursor.getPosition());
                        selectedIds.add(fileId);
                    }
                } else {
                    if (pendingCheckedIds == null) {
                        if (checkedItemIds == null) {
                            // Status is found by column name, the other fields by FileColumn
                            // ordinal. The stored value indexes UploadState.values(), so it must
                            // lie between 0 and the last ordinal.
                            int statusInt = cursor.getInt(cursor.getColumnIndex(FileColumn.FILE_STATUS.toString()));
                            UploadState state = UploadState.values()[statusInt];
                            // Example: with a last-checked time of 1000, a row stamped 1500 and
                            // not IGNORED is checked; one stamped 900, or one marked IGNORED, is
                            // not.
                            if (timestamp > lastCheckedTime && state != UploadState.IGNORED) {
                                selectedSize += fileSize;
                                selectedPositions.add(cursor.getPosition());
                                selectedIds.add(fileId);
                            }
                        } else if (checkedItemIds.contains(fileId)) {
                            selectedSize += fileSize;
                            selectedPositions.add(cursor.getPosition());
                            selectedIds.add(fileId);
                        } else {
                            // select not yet uploaded files or files synced from other devices
                            if ((allItemIds != null) && !allItemIds.contains(fileId) && timestamp > lastCheckedTime) {
                                selectedSize += fileSize;
                                selectedPositions.add(cursor.getPosition());
                                selectedIds.add(fileId);
                            }
                        }

                    } else {
                        if (pendingCheckedIds.contains(fileId)) {
                            selectedSize += fileSize;
                            selectedPositions.add(cursor.getPosition());
                                selectedIds.add(fileId);
                        }
                    }
                }

                // Every row adds to totalBytes and to the known ids, checked or not.
                totalBytes += fileSize;
                fileIds.add(fileId);

            } while (cursor.moveToNext());
        }

        checkedItemIds = selectedIds;
        allItemIds = fileIds;
        // Restored ids are consumed here, so the next load follows the normal rules.
        pendingCheckedIds = null;
    }
    
    /**
     * Sets the footer text and bar. The percent is (used + selectedSize) * 100 / total. For
     * example, used 2000, selected 1000 and total 5000 give 60. A total of 0 gives a percent
     * of 0.
     */
    public void onActionModeDestroyed() {
        String title;
        String desc;
        long used = getAppState().getUsageUsedSpace();
        long total = getAppState().getUsageTotalAmountSpace();
        // The size of checkedItemIds picks the plural form and fills the count, so the list must
        // be non-null.
        title = getResources().getQuantityString(R.plurals.backup_footer_choices_screen_descr_plural,
                checkedItemIds.size(), checkedItemIds.size(), FileUtils.formatFileSize(this, selectedSize),
                FileUtils.formatFileSize(this, total));
        desc = title;
        // The sum is multiplied in long before the cast, so byte counts times 100 do not overflow
        // int.
        int progress = (total > 0) ? (int)((used + selectedSize) * 100 / total) : 0;
        quotaView.setStatus(progress, desc, getString(R.string.backup_status_used,
                FileUtils.getStorageUsagePercent()), FileUtils.formatFileSize(this, total)
        );
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The custom view holds the count and its container, which onPrepareActionMode fills and
        // wires each time it runs.
        mode.getMenuInflater().inflate(R.menu.backup_selection_cab_menu, menu);
        mode.setCustomView(LayoutInflater.from(this).inflate(R.layout.action_mode_count, null));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        View view = mode.getCustomView();
        countView = (TextView)view.findViewById(R.id.count);
        countView.setText(String.valueOf(checkedItemIds.size()));
        MenuItem upload = menu.findItem(R.id.upload_menu_item);

        long quota = MediaScanner.getRemainingBytes();
        // Before the service is bound, or before its first upload run, finished bytes count as 0.
        long finished = uploadService != null && uploadService.getUploadProgress() != null
                ? uploadService.getUploadProgress().getDoneSize() : 0;
        
        // Example: 1000 bytes remaining, 300 finished and 800 selected give 1100, so upload is
        // disabled and the subtitle turns red. With nothing selected the button stays enabled
        // whatever the quota.
        if (((finished + selectedSize) >= quota) && (selectedSize != 0)) {
            updateNetworkState(true);
            upload.setEnabled(false);
        } else {
            updateNetworkState(false);
            upload.setEnabled(true);
        }
        View v = view.findViewById(R.id.count_container);

        // A new listener is attached on each prepare.
        v.setOnClickListener(new SelectMenuClickListener(this));

        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.upload_menu_item:
                // Without a connection only the notice opens and no upload starts. Otherwise
                // setProgressVisible(true) may still stop at the mobile-data size warning.
                if (!CloudApplication.getInstance().getNetworkStateManager().isConnected(this)) {
                    Intent intent = new Intent(this, NotificationActivity.class);
                    intent.putExtra("TITLE_ID", R.string.dialog_manual_backup_no_network_title);
                    intent.putExtra("CONTENT_ID", R.string.dialog_manual_backup_no_network_content);
                    intent.putExtra("RIGHT_ID", R.string.dialog_manual_backup_no_network_right);
                    intent.putExtra("Smapi_Context", getScreenName());
                    startActivity(intent);
                } else {
                    setProgressVisible(true);
                }
                break;
        }

        // Cleared for any item, so a later onDestroyActionMode skips handing the checks to
        // MarkIgnoredFilesTask and keeps them.
        actionMode = null;
    	
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The body runs only while actionMode is still set, that is when the mode ends other than
        // right after an item click.
        if (actionMode != null) {
            ArrayList<Long> list1 = new ArrayList<Long>();
            // The task gets a copy because checkedItemIds is cleared two steps later.
            list1.addAll(checkedItemIds);
            persistSelection(list1);

            filesListView.clearChoices();
            checkedItemIds.clear();            
            
            // The footer is then recomputed with nothing selected.
            selectedSize = 0;
            onActionModeDestroyed();
        }

        actionMode = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button only stamps the last-checked time through selectAll before
                // falling through to super.
                selectAll();
                break;
            case R.id.skip_menu_item:
                SettingsStore settings = getAppState();
                settings.setShowAutomaticUploadSetup(false);
                settings.setBackupSettingsComplete(true);
                // Skipping marks setup as done. With indexing finished ResetNotUploadedTask runs;
                // otherwise the skip time is stored and SplashActivity.startThrough is called.
                if (settings.isIndexingDone()) {
                    new ResetNotUploadedTask(this).execute();
                }
                else {
                    settings.setBackupSelectionSkippedTimestamp(System.currentTimeMillis());
                    SplashActivity.startThrough(this);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The skip menu appears only during the intro; other visits get the base class menu.
        if (partOfIntro) {
        	getSupportMenuInflater().inflate(R.menu.backup_selection_ab_menu, menu);
        	return true;
        } else {
        	return super.onCreateOptionsMenu(menu);    
        }
        
    }

    @Override
    public void onMenuClosed(AnchoredPopupMenu menu) {
        if (countView != null) {
            ViewUtils.setBackgroundResource(countView, R.drawable.abs__spinner_ab_default_holo_light);
        }
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	selectAll();
    	
    }
    
    /**
     * Stores the current time as the last-checked time. Later non-intro loads then newly check
     * only rows whose FILE_TIMESTAMP is later, such as a file stamped one minute after this call.
     */
    public void selectAll() {
        getAppState().setBackupSelectionLastCheckedTimestamp(System.currentTimeMillis());
    }    
    
    @Override
    protected void onStart() {
        super.onStart();
        // Binding here pairs with the unbind in onStop.
        bindUploadService();
    }    
    
    private void bindUploadService() {
    	Intent intent = new Intent(this,UploadService.class);
    	// Starting the service first keeps it running after this activity unbinds;
    	// BIND_AUTO_CREATE alone would tie its life to the binding.
    	if (!UploadService.isServiceRunning(this)) {
            startService(intent);
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }    
    
    @Override
    protected void onStop() {
        // Unbinds only while serviceBound is set, then clears it so a repeated stop does not
        // unbind twice.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }        
        super.onStop();
    }    
    
}
