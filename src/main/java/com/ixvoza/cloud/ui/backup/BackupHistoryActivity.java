/*
 * Shows the backup history as a list whose cursor comes from a BackupHistoryLoadTask started on
 * every resume and handed back through bindCursor, which installs or swaps the
 * BackupHistoryAdapter and refreshes the date subtitle. A plain click opens an item according to
 * its MIME type. A long click starts a contextual action mode, after which clicks toggle file ids
 * in checkedFiles. notShareableCount and the connection alert state together decide whether
 * sharing is offered. Selection state goes into the instance bundle so onCreate can rebuild an
 * open action mode, and onActionModeDestroyed resets it all.
 */
package com.ixvoza.cloud.ui.backup;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.MimeTypeColumns;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.contextmenu.ActionModeOwner;
import com.ixvoza.cloud.ui.contextmenu.ContextActionCallback;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuErrorType;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.MediaLauncher;
import com.ixvoza.cloud.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own list click listeners and is passed as this to each ContextActionCallback it
 * builds, so the selection and teardown methods below are reached through that callback.
 */
public class BackupHistoryActivity extends SlidingMenuBaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SelectionHost,ActionModeOwner {

    protected ListView historyListView;

    private BackupHistoryAdapter cursorAdapter;

    private TextView mSubTitle;

    //action mode
    private ActionMode actionMode;
    private ContextActionCallback selectionCallback;
    /**
     * Holds the ids of checked files as boxed values; it is null whenever no action mode is
     * active.
     */
    private List checkedFiles = null;
    /**
     * Number of checked files that fail isShareable; sharing is enabled only while this is zero
     * and the device is connected.
     */
    private int notShareableCount;

    /**
     * selectAll copies this list wholesale, and isAllSelected compares its size with checkedFiles.
     */
    List allFiles = null;

    /**
     * Captured from the ListView when saving state and read back from the bundle in onCreate.
     */
    Parcelable listState;

    BackupHistoryLoadTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_history_activity);
        setTitleFromResource(R.string.backup_textview_header);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        historyListView = (ListView) findViewById(R.id.backup_history_list_files);
        historyListView.setOnItemLongClickListener(this);
        historyListView.setOnItemClickListener(this);
        mSubTitle = (TextView) findViewById(R.id.backup_history_date_subtitle);
        // Stays hidden until clearMenuSelection fills in its text after the first cursor is bound.
        mSubTitle.setVisibility(View.INVISIBLE);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("KEY_LIST_STATE");
            checkedFiles = (List) savedInstanceState.getSerializable("KEY_CHECKED_FILE");
            notShareableCount = savedInstanceState.getInt("KEY_NOT_SHAREABLE_COUNT");

            if (savedInstanceState.getBoolean("KEY_IS_SHOWING_ACTION_MODE")) {
                // The key is written only when a callback existed at save time, so otherwise
                // sharing defaults to enabled exactly when no checked file was unshareable.
                boolean isSharingEnabled = savedInstanceState.getBoolean("KEY_IS_SHARING_ENABLED",
                        notShareableCount == 0);
                // alertState comes from the sliding-menu base class; any state other than
                // NO_CONNECTION counts as connected.
                boolean isConnectedToInternet = !SlidingMenuErrorType.NO_CONNECTION
                        .equals(alertState);

                isSharingEnabled = isSharingEnabled && isConnectedToInternet;
                // Rebuilt with the same argument layout as the long-click path, with the
                // connectivity result gating the share flag and two other flags.
                selectionCallback = new ContextActionCallback(this, isSharingEnabled,
                        isConnectedToInternet, false, false, isConnectedToInternet, null);
                actionMode = startActionMode(selectionCallback);
                // Long clicks are detached while the restored mode is showing;
                // onActionModeDestroyed attaches this listener again.
                historyListView.setOnItemLongClickListener(null);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the screen was away; this is a
        // local variable, separate from the loadTask field.
        BackupHistoryLoadTask loadTask = new BackupHistoryLoadTask(this);
        loadTask.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = historyListView.onSaveInstanceState();
        savedInstanceState.putParcelable("KEY_LIST_STATE", listState);
        if (checkedFiles != null)
            savedInstanceState.putSerializable("KEY_CHECKED_FILE", new ArrayList(checkedFiles));
        savedInstanceState.putInt("KEY_NOT_SHAREABLE_COUNT", notShareableCount);
        // onCreate reads this flag to decide whether to recreate the action mode.
        savedInstanceState.putBoolean("KEY_IS_SHOWING_ACTION_MODE", actionMode != null);
        if (selectionCallback != null) {
            savedInstanceState.putBoolean("KEY_IS_SHARING_ENABLED",
                    selectionCallback.isShareEnabled());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null)
            loadTask.cancel(true);
        if (cursorAdapter != null) {
            // CursorAdapter.changeCursor with null closes the previously held cursor.
            cursorAdapter.changeCursor(null);
        }
    }

    /**
     * Needs a bound cursor. Shows the timestamp of the first row in the subtitle, or the
     * no-history text when moveToFirst fails on an empty cursor.
     */
    private void clearMenuSelection() {
        if (cursorAdapter.getCursor().moveToFirst()) {
            long timeStamp = cursorAdapter.getCursor().getLong(MediaItemColumn.TIMESTAMP.ordinal());
            mSubTitle.setText(getString(R.string.backup_history_screen_subtitle,
                    DateUtils2.formatDateTime(timeStamp)));
        } else {
            mSubTitle.setText(getResources().getString(R.string.backup_history_screen_subtitle_no_history));
        }
        mSubTitle.setVisibility(View.VISIBLE);
    }

    //select items per long click and start the actionmode
    @Override
    public boolean onItemLongClick(final AdapterView parent, final View
            view, final int position, final long id) {

        final BridatoFile file = getFileAt(position);
        final boolean isShareable = isShareable(file);

        // The first long click starts the action mode with just this item checked.
        if (actionMode == null) {
            checkedFiles = new ArrayList<>();
            checkedFiles.add(file.id);
            if (!isShareable) {
                // onActionModeDestroyed resets the count to zero, so a new selection starts from
                // zero here.
                notShareableCount++;
            }

            boolean isConnectedToInternet = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
            // Sharing starts enabled only if this single item is shareable and the device is
            // connected.
            selectionCallback = new ContextActionCallback(this, isShareable(file) && isConnectedToInternet,
                    isConnectedToInternet, false, false, isConnectedToInternet, null);
            actionMode = startActionMode(selectionCallback);

        } else {

            if (checkedFiles.contains(file.id)) {
                // Long.valueOf selects List.remove(Object), so the id is removed as a value rather
                // than used as an index.
                checkedFiles.remove(Long.valueOf(file.id));
                if (!isShareable)
                    notShareableCount--;
            } else {
                checkedFiles.add(file.id);
                if (!isShareable)
                    notShareableCount++;
            }


            // Unchecking the last item ends the action mode.
            if (checkedFiles.isEmpty()) {
                actionMode.finish();
                actionMode = null;
                selectionCallback = null;

            } else {
                final boolean isConnected = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
                // For example, two checked items with one unshareable give a count of 1 and
                // disable sharing; unchecking that item brings it to 0 and enables sharing if
                // connected.
                selectionCallback.setShareEnabled(notShareableCount == 0 && isConnected);
                // Invalidating makes the action mode prepare its menu again so the new share state
                // shows.
                actionMode.invalidate();
            }
        }
        // Redraws rows so their checked state matches checkedFiles.
        cursorAdapter.notifyDataSetChanged();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {

        // select or deselect items per click if there is a action mode
        if (actionMode == null) {
            // Outside an action mode a click opens the file instead of toggling it.
            openFile(position);
            return;
        }

        final BridatoFile file = getFileAt(position);
        final boolean isShareable = isShareable(file);

        if (checkedFiles.contains(file.id)) {
            checkedFiles.remove(Long.valueOf(file.id));
            if (!isShareable) {
                notShareableCount--;
            }

        } else {
            checkedFiles.add(file.id);
            if (!isShareable) {
                notShareableCount++;
            }
        }

        // Unchecking the last item ends the action mode; otherwise the share state is recomputed
        // as in the long-click path.
        if (checkedFiles.isEmpty()) {
            actionMode.finish();
            actionMode = null;

        } else {
            final boolean isConnected = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
            selectionCallback.setShareEnabled(notShareableCount == 0 && isConnected);
            actionMode.invalidate();
        }
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a BridatoFile from the adapter's cursor row at this position.
     */
    private BridatoFile getFileAt(int position) {
        // getItem returns the adapter's cursor moved to this position, and BridatoFile reads that
        // current row.
        Cursor item = (Cursor) cursorAdapter.getItem(position);
        return new BridatoFile(item);
    }

    private void openFile(int position) {
        Cursor item = (Cursor) historyListView.getAdapter().getItem(position);
        // The MIME type is found by column name, while the content token below is read by the
        // MediaItemColumn ordinal, which relies on the cursor columns following that enum's order.
        String mimetype = item.getString(item.getColumnIndex(
                MimeTypeColumns.MIME_TYPE.toString()));
        String fileDocPath = item.getString(MediaItemColumn.CONTENT_TOKEN.ordinal());
        String contentType;
        // Substring checks route by category, so "image/jpeg" opens the photo pager and
        // "audio/mpeg" goes to MediaLauncher.
        if (mimetype.contains("image/")) {
            contentType = "photos";
            String imagePath = item.getString(item.getColumnIndex(
                    MediaItemColumn.NAME.toString()));

            // The pager is told it is in backup-history mode and given the tapped position and the
            // item name.
            Intent intent = new Intent(this, PhotosViewPagerActivity.class);
            intent.putExtra("SLIDING_MENU_ENABLED", isTabletLayout);
            intent.putExtra("CURRENT_MODE", ViewMode.BACKUP_HISTORY_MODE.toString());
            intent.putExtra("SELECTED_ITEM_POSITION", position);
            intent.putExtra("NAME", imagePath);
            this.startActivity(intent);
        } else if (mimetype.contains("audio/")) {
            contentType = "music";
            MediaLauncher.playMedia(this, fileDocPath,
                    "audio/");

        } else if (mimetype.contains("video/")) {
            contentType = "videos";
            MediaLauncher.playMedia(this, fileDocPath,
                    "video/");

        }// download w/ open file flag
        else {
            // Any other type is downloaded with the open-file flag set, but only after the
            // external storage check passes; if it fails the method returns before analytics.
            if (!StorageUtils.checkExternalStorage(this, false)) {
                return;
            }
            contentType = "all-files";
            BridatoFile file = new BridatoFile(item);
            Bundle bundle = new Bundle();
            bundle.putSerializable(CloudEventType.FILE.toString(), file);
            bundle.putBoolean(CloudEventType.OPEN_FILE_FLAG.toString(), true);
            // Posts a DOWNLOAD_INDIVIDUAL event carrying the file and the open-file flag to the
            // application's service queue.
            CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.DOWNLOAD_INDIVIDUAL, bundle);
        }
        // analytics
        String[] dims = {"content-type", contentType, "display-format",
                getAppState().isListModeSelected() ? "list" : "grid", "display-context",
                getDisplayContext()};
        // dims alternates key and value: the content type chosen above, list or grid from the app
        // state, and this screen's display context.
        AnalyticsUtils.trackEvent(
                AnalyticsUtils.getEvent20080(this), dims);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1010111:
                // A successful result for this request code reloads the history with a new load
                // task.
                if (resultCode == RESULT_OK) {
                    BackupHistoryLoadTask loadTask = new BackupHistoryLoadTask(this);
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected View getSelectedMenuView() {
        return findViewById(R.id.sliding_menu_backup_status_view);
    }

    /**
     * The first call creates the adapter and attaches it to the list; later calls swap the cursor,
     * and changeCursor closes the old one.
     */
    void bindCursor(Cursor cursor) {
        if (cursorAdapter != null) {
            cursorAdapter.changeCursor(cursor);
            cursorAdapter.notifyDataSetChanged();
        } else {
            cursorAdapter = new BackupHistoryAdapter(this, cursor,
                    false, this);
            historyListView.setAdapter(cursorAdapter);
        }

        // The subtitle is refreshed after every bind so its date follows the newest data.
        clearMenuSelection();
    }

    @Override
    public String getScreenName() {
        return "backup-items";
    }

    @Override
    public List getItems() {
        // Returns null when no action mode is active.
        return this.checkedFiles;
    }



    @Override
    public void onActionModeDestroyed() {
        // Clears all selection state so the next long click starts a fresh selection with a zero
        // count.
        this.actionMode = null;
        this.selectionCallback = null;
        this.checkedFiles = null;
        this.notShareableCount = 0;
        this.historyListView.setOnItemLongClickListener(this);
        this.cursorAdapter.notifyDataSetChanged();

    }

    public void launchBackupSelectionActiviy(View view) {
        Intent intent = new Intent(this, BackupSelectionActivity.class);
        intent.putExtra("SLIDING_MENU_ENABLED", isTabletLayout);
        startActivity(intent);
    }

    /**
     * A file is shareable only if its MIME type is non-empty and its category has sharing enabled
     * in settings, so "video/mp4" counts only while video sharing is on.
     */
    public boolean isShareable(BridatoFile curFile) {
        boolean isShareable = false;
        if (TextUtils.isEmpty(curFile.mimeType)) {
            return false;
        }
        SettingsStore settings = CloudApplication.getInstance()
                .getPreferences();
        if ((IconResolver.isAudio(curFile.mimeType)
                && settings.isEnableSharingMusic())
                || (IconResolver.isVideo(curFile.mimeType) && settings
                .isEnableSharingVideos())
                || (IconResolver.isImage(curFile.mimeType) && settings
                .isEnableSharingPhotos())
                || (IconResolver.isDocument(curFile.mimeType) && settings
                .isEnableSharingFiles())) {

            isShareable = true;
        }
        return isShareable;
    }


    /**
     * Needs allFiles to be non-null and an action mode with its callback to be active, since all
     * three are dereferenced. The unshareable count is rebuilt by scanning every adapter row whose
     * id is in the copy.
     */
    @Override
    public void selectAll() {
        this.checkedFiles = new ArrayList(allFiles);
        this.notShareableCount = 0;
        for (int i = 0; i < cursorAdapter.getCount(); i++) {
            BridatoFile file = getFileAt(i);
            if (checkedFiles.contains(file.id) && !isShareable(file)) {
                notShareableCount++;
            }
        }
        final boolean isConnected = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
        this.selectionCallback.setShareEnabled(notShareableCount == 0 && isConnected);
        this.actionMode.invalidate();
        this.cursorAdapter.notifyDataSetChanged();
    }

    @Override
    public void deselectAll() {
        // No fields are cleared here; the reset lives in onActionModeDestroyed.
        this.actionMode.finish();
        this.cursorAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isFromPlaylist() {
        return false;
    }

    @Override
    public String getDisplayContext() {
        return "list-all";
    }

    @Override
    public boolean isAllSelected() {
        // Compares only sizes, and is false while either list is null.
        return allFiles != null && checkedFiles != null && allFiles.size() == checkedFiles.size();
    }

    @Override
    public String getMimeType() {
        return "";
    }


}
