/*
 * Base screen for browsing media items, albums and playlist elements in either a drag-sortable
 * list or a grid, with a mode dropdown, an empty state, multi-select through an action mode, and
 * playlist create, rename, delete, download and reorder actions. onCreate stores the restored
 * bundle, setContentView wires the views and reapplies that state, and onResume picks list or
 * grid. Service events arriving in handleEvent call loadContent, which hands loading to
 * MediaLoadTask before updateContent binds the cursor to the adapter chosen by setMediaAdapter,
 * setAudioAdapter or setFolderAdapter. Scroll positions reported to onPositionChanged request
 * further pages over the event bus under this screen's requestId. The cursor, adapter,
 * checkedItems, allItems, inSortMode and playlistUid fields are shared by these paths, and
 * subclasses supply the query, the adapters' mode and the title.
 */
package com.ixvoza.cloud.ui.media;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortCursorAdapter;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.contextmenu.ContextActionCallback;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.contextmenu.ActionModeOwner;
import com.ixvoza.cloud.ui.playlist.CreateNewPlaylistActivity;
import com.ixvoza.cloud.ui.playlist.DeletePlaylistActivity;
import com.ixvoza.cloud.ui.playlist.RenamePlaylistActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuErrorType;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.ViewUtils;
import com.ixvoza.cloud.views.BackupStatusView;
import com.ixvoza.lib.sec.SecLib;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses provide the cursor per mode, the dropdown items, the empty state and the title. This
 * class keeps the shared list/grid, selection, paging and playlist-sorting behaviour, and it
 * serves as the item listener, the selection host and the position listener for its adapters.
 */
public abstract class MediaBaseActivity extends SlidingMenuBaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SelectionHost, ActionModeOwner, PositionListener, EditModeCallback {

    LinearLayout spinnerDropdown;
    protected TextView titleView = null;
    SQLiteDatabase database;
    protected DragSortListView listView;
    protected GridView gridView;
    public android.support.v4.widget.CursorAdapter adapter;
    protected ViewMode mode = ViewMode.PHOTO_DETAILS_MODE;
    private ImageButton listButton;
    private ImageButton gridButton;
    private View loadingView;
    private TextView spinnerText;
    private View normalView;
    private View emptyView;
    private TextView emptyMainText;
    private TextView emptySubText;
    private Button emptyButton;
    private ImageView emptyIcon;
    /**
     * Scroll state read from the saved bundle; updateContent applies it to the list once a cursor
     * is bound, then drops it so later refreshes keep the user's position.
     */
    private Parcelable listScrollState = null;
    /**
     * True while a playlist metadata request is outstanding, so requestPlaylistIfNeeded does not
     * send a second one; PLAYLIST_METADATA_RECEIVED or _FAILED clears it.
     */
    private boolean playlistRefreshPending = false;
    private Parcelable gridScrollState = null;

    protected final Object lock = new Object();
    /**
     * Derived from hashCode in onCreate and attached to every request this screen posts, so
     * replies and the updateFlag call in onDestroy refer to this instance.
     */
    protected String requestId;
    protected int currentPage;
    /**
     * Bundle from onCreate, kept so setContentView and onResume can restore from it after the
     * views exist.
     */
    private Bundle savedState;
    /**
     * Sync revision taken in onResume and sent with every page request from requestPage.
     */
    protected long pageRevision3;
    /**
     * Count of items already requested through paging; onPositionChanged advances it by 30 each
     * time it asks for three more pages of 10.
     */
    protected int refreshedUntilPos = 0;
    protected String mimeType;
    protected Cursor cursor;
    protected String playlistUid;
    /**
     * Playlist reorder mode: drag enabled, clicks ignored, orientation locked, menu shows the
     * accept item.
     */
    protected boolean inSortMode;
    /**
     * Set when a reorder is accepted and cleared when the playlist update reports success or
     * failure, or at once when nothing moved; it hides the playlist edit options meanwhile.
     */
    protected boolean sortingInProgress;

    protected String playlistName;
    protected BackupStatusView backupStatusView;
    /**
     * Compared with null before sort mode may start; while it is set, the sort item only shows a
     * "not ready" toast.
     */
    MediaLoadTask loadTask = null;
    private View listGridButton;
    private View gridListSwitchDivider;
    /**
     * Hides the accept item in onPrepareOptionsMenu while true.
     */
    boolean acceptPending;

    /**
     * Whether list mode was chosen before sort mode forced the list view, so toggleSortMode can
     * return to the grid afterwards.
     */
    private boolean listSelectedBeforeSort;
    protected ActionMode actionMode;
    /**
     * Ids (Long) of the rows selected in the action mode; null after the action mode ends, and
     * rebuilt by the next long press.
     */
    private List checkedItems = null;
    /**
     * Items in current display order; selectAll copies it and the accept step indexes it with the
     * drag-sort cursor positions.
     */
    List allItems = null;
    /**
     * Set when the accept step finds the first row changed, so a successful playlist update also
     * refetches the playlist metadata.
     */
    private boolean firstItemMoved = false;

    /**
     * Reads one playlist row by uid from the session's readable database; returns null when the
     * query yields no cursor or no row.
     */
    private PlayListDefinition findPlaylist(String playlistUid) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor cursor = PlaylistTable.queryByUid(db, playlistUid);
        if (cursor != null && cursor.moveToFirst()) {
            return PlaylistTable.fromCursor(cursor);
        } else {
            return null;
        }

    }

    /**
     * Wires every view once the layout is inflated, then reapplies saved state. It reads
     * savedState, so restoring only happens when onCreate has already stored the bundle.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        final GridScrollListener gridPausedScrollListener = new GridScrollListener(this, ImageLoader.getInstance(), false, true);
        final ListScrollListener listPausedScrollListener = new ListScrollListener(this, ImageLoader.getInstance(), false, true);

        listGridButton = findViewById(R.id.list_n_grid_button);
        backupStatusView = (BackupStatusView) findViewById(R.id.backup_status_view);
        emptyMainText = (TextView) findViewById(R.id.empty_view_main_text);

        emptySubText = (TextView) findViewById(R.id.empty_view_sub_text);


        emptyButton = (Button) findViewById(R.id.empty_view_button);
        emptyButton.setOnClickListener(new PlaylistBackClickListener(this));

        emptyIcon = (ImageView) findViewById(R.id.empty_view_icon);

        normalView = findViewById(R.id.media_base_view_normal_view);
        emptyView = findViewById(R.id.media_base_view_empty_view);

        listView = (DragSortListView) findViewById(R.id.listview);
        // Dragging stays off until sort mode; updateNetworkState turns it on and off with
        // inSortMode.
        listView.setDragEnabled(false);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(gridPausedScrollListener);

        // The float view drawn while dragging gets the normal row background colour, so the lifted
        // row looks like the others.
        SimpleFloatViewManager controller = new PlaylistDragController(this, listView);
        controller.setBackgroundColor(getResources().getColor(R.color.list_view_normal_item_background));

        listView.setFloatViewManager(controller);

        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnScrollListener(listPausedScrollListener);

        loadingView = findViewById(R.id.loading);

        gridListSwitchDivider = findViewById(R.id.grid_list_switch_div);

        listButton = (ImageButton) findViewById(R.id.list_button);
        listButton.setOnClickListener(new ListModeClickListener(this));

        gridButton = (ImageButton) findViewById(R.id.grid_button);

        gridButton.setOnClickListener(new GridModeClickListener(this));

        spinnerDropdown = (LinearLayout) findViewById(R.id.media_spinner_dropdown);
        spinnerText = (TextView) findViewById(R.id.media_spinner_text);
        spinnerText.setOnClickListener(new DetailsToggleClickListener(this));
        clearMenuSelection();

        // Restores the mode and the selection; if an action mode was showing, it is restarted and
        // long clicks are turned off, as onItemLongClick does, until onActionModeDestroyed turns
        // them back on.
        if (savedState != null) {

            mode = ViewMode.valueOf(savedState.getString("CURRENT_MODE"));
            checkedItems = (List) savedState.getSerializable("KEY_CHECKED_FILE");
            if (savedState.getBoolean("KEY_IS_SHOWING_ACTION_MODE")) {
                // Built with the same arguments as in onItemLongClick, so a restored action mode
                // offers the same actions for the current connection state and playlist context.
                actionMode = startActionMode(new ContextActionCallback(this, isSelectable() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), !this.isFromPlaylist() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), this.isFromPlaylist() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), this.syncProgressState()));
                listView.setOnItemLongClickListener(null);
                gridView.setOnItemLongClickListener(null);

            }
        }

        if (savedState != null && savedState.getBoolean("DROP_DOWN_VISIBLE")) {
            showSpinnerDropdown();
        }
        // A mode and playlist uid passed in the intent switch the screen to that playlist; the
        // extras are removed after use so they apply once.
        Serializable playlistModeExtra = getIntent().getSerializableExtra("EXTRA_NEW_MODE");

        if (playlistModeExtra != null) {
            String newPlaylistUid = getIntent().getStringExtra("EXTRA_PLAYLIST_UID");
            if (!TextUtils.isEmpty(newPlaylistUid)) {
                playlistUid = newPlaylistUid;
                PlayListDefinition definition = findPlaylist(playlistUid);
                if (definition != null) {
                    playlistName = definition.getName();
                }
                getIntent().removeExtra("EXTRA_PLAYLIST_UID");
                requestPlaylistIfNeeded();
            }
            changeMode((ViewMode) playlistModeExtra);
            getIntent().removeExtra("EXTRA_NEW_MODE");
        }

        updateTitle();
        // When the block above already sent a metadata request, this call does nothing, because
        // requestPlaylistMetadata set playlistRefreshPending.
        requestPlaylistIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One id per activity instance, so its requests can be told apart from another screen's.
        requestId = String.valueOf(hashCode());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        database = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        // Starts with an empty selection so onItemClick and getItems have a list before any action
        // mode.
        checkedItems = new ArrayList();
        savedState = savedInstanceState;
        // Only plain values are restored here; view-related state waits for setContentView and
        // onResume.
        if (savedState != null) {
            playlistUid = savedState.getString("DATAHOLDER_PLAYLIST_UID");

            listScrollState = savedState.getParcelable("SAVE_I_STATE_LIST");
            gridScrollState = savedState.getParcelable("SAVE_I_STATE_GRID");
            playlistRefreshPending = savedState.getBoolean("SAVE_I_STATE_PLAYLIST_REFRESH_PENDING", false);

            inSortMode = savedState.getBoolean("IN_SORT_MODE", false);
            sortingInProgress = savedState.getBoolean("SORTING_IN_PROGRESS", false);
            listSelectedBeforeSort = savedState.getBoolean("LIST_SELECTED_BEFORE_SORT_MODE", false);

            playlistName = savedState.getString("PLAYLIST_NAME");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this screen's requestId to the content manager before the load task is cancelled
        // and the cursor is closed.
        CloudApplication.getInstance().getContentManager().updateFlag(requestId, true);

        currentPage = 0;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Closes the cursor last, after the task that could deliver a new one is cancelled.
        CursorUtils.close(cursor);
    }

    @Override
    protected void onResume() {

        if (savedState != null && savedState.containsKey("REFRESHED_UNTIL_POS")) {
            refreshedUntilPos = savedState.getInt("REFRESHED_UNTIL_POS");
        }
        // Each resume takes the next sync revision and stores it back, e.g. a stored revision of 7
        // makes this screen use 8 and leaves 8 in the app state.
        pageRevision3 = getAppState().getSyncRevision() + 1;
        getAppState().setSyncRevision(pageRevision3);

        if(mimeType != "audio/") {

            if (getAppState().isListModeSelected())
                showListView();
                else
            showGridView();
        }
        else{
            showListView();
        }


        // Reapplies the sort-mode UI (drag, buttons, home, sliding menu), since inSortMode may
        // have been restored from the bundle.
        updateNetworkState(inSortMode);


        // The superclass onResume runs after the view choice and the sort-mode state are applied.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is copied into an ArrayList because the field is typed as a plain List and
        // the bundle needs a Serializable value.
        outState.putBoolean("DROP_DOWN_VISIBLE", spinnerDropdown.getVisibility() == View.VISIBLE);
        outState.putString("CURRENT_MODE", mode.name());
        outState.putBoolean("LIST_VISIBLE", listView.getVisibility() == View.VISIBLE);
        if (checkedItems != null) {
            outState.putSerializable("KEY_CHECKED_FILE", new ArrayList(checkedItems));
        }
        outState.putBoolean("KEY_IS_SHOWING_ACTION_MODE", actionMode != null);
        // Only the visible view's scroll state is saved; updateContent restores it after the next
        // cursor is bound.
        if (listView.getVisibility() == View.VISIBLE) {
            outState.putParcelable("SAVE_I_STATE_LIST", listView.onSaveInstanceState());
        } else if (gridView.getVisibility() == View.VISIBLE) {
            outState.putParcelable("SAVE_I_STATE_GRID", gridView.onSaveInstanceState());
        }
        outState.putInt("REFRESHED_UNTIL_POS", refreshedUntilPos);
        outState.putBoolean("SAVE_I_STATE_PLAYLIST_REFRESH_PENDING", playlistRefreshPending);
        outState.putString("DATAHOLDER_PLAYLIST_UID", playlistUid);

        outState.putBoolean("IN_SORT_MODE", inSortMode);
        outState.putBoolean("SORTING_IN_PROGRESS", sortingInProgress);
        outState.putBoolean("LIST_SELECTED_BEFORE_SORT_MODE", listSelectedBeforeSort);
        outState.putString("PLAYLIST_NAME", playlistName);
    }

    @Override
    public void handleEvent(CloudEventType event, Bundle args) {

        super.handleEvent(event, args);

        // SEARCH_FILES_SUCCESSFUL and UPLOAD_PROGRESS_FILES_CHANGED also refresh the backup
        // status; the playlist metadata cases clear the pending flag and then fall through into
        // the plain reload.
        switch (event) {

            case SEARCH_FILES_SUCCESSFUL:
            case UPLOAD_PROGRESS_FILES_CHANGED:
                loadContent();
                updateBackupStatus();
                break;

            case PLAYLIST_METADATA_RECEIVED:
            case PLAYLIST_METADATA_FAILED:
                playlistRefreshPending = false;
            case PLAYLIST_RECEIVED:
            case UPLOAD_SUCCESSFUL:
            case PLAYLIST_FAILED:
            case SEARCH_FILES_FAILED:
                loadContent();
                break;

            case LOGIN_SUCCESSFUL:
                loadContent();
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11500, getScreenName(), new String[]{"RegisteredState", getAppState().getRegistrationState().name()});
                SecLib.flush();
                break;

            case PLAYLIST_UPDATE_SUCCEEDED:
                // Refetches the metadata when the first element was moved.
                if (firstItemMoved) {
                    requestPlaylistMetadata(playlistUid);
                }
                loadContent();
                sortingInProgress = false;
                break;

            case PLAYLIST_UPDATE_FAILED:
                sortingInProgress = false;
                // After a failed update sort mode stays off and PlaylistSortTask is started.
                new PlaylistSortTask(this).execute();
                break;

            default:
                break;
        }


    }

    /**
     * Shows the list and the button that switches to the grid. changeMode is called with the
     * current mode, which in this class only logs, because the action mode is finished only when
     * the mode differs.
     */
    protected void showListView() {

        hideSpinnerDropdown();
        loadingView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);//reversed because the buttons are for changing the mode
        gridButton.setVisibility(View.VISIBLE);

        listView.setVisibility(View.VISIBLE);
        listButton.setVisibility(View.GONE);
        changeMode(mode);
    }

    /**
     * Mirror of showListView: shows the grid and the button that switches to the list.
     */
    protected void showGridView() {
        hideSpinnerDropdown();
        loadingView.setVisibility(View.GONE);

        listView.setVisibility(View.GONE);//reversed because buttons grid and list will show the other mode
        listButton.setVisibility(View.VISIBLE);

        gridView.setVisibility(View.VISIBLE);
        gridButton.setVisibility(View.GONE);
        changeMode(mode);
    }

    // Clears the selection marks of the dropdown items before setSpinnerText marks the new one.
    protected abstract void onTitleChanged();

    // Builds the screen's dropdown items; setContentView calls it once the spinner views exist.
    protected abstract void clearMenuSelection();

    /**
     * Decides, together with sort mode, the drawer and the connection state, whether
     * onPrepareOptionsMenu shows the create-playlist item.
     */
    protected abstract boolean canCreatePlaylist();

    // Leaves playlist details for the playlist list; the screens' back handling runs through it.
    public abstract void onPlaylistDeleted();

    /**
     * Opens the dropdown with a vertical scale from 0 to full height, and gives the spinner text
     * the pressed arrow and a pressed background (gray for the three music modes). Does nothing if
     * the dropdown is already visible.
     */
    void showSpinnerDropdown() {

        if (spinnerDropdown.getVisibility() != View.VISIBLE) {
            ScaleAnimation anim = new ScaleAnimation(1, 1, 0, 1);
            anim.setDuration(getResources().getInteger(R.integer.photo_spinner_amination_time));
            spinnerDropdown.startAnimation(anim);


            spinnerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_pressed, 0);
            if (mode == ViewMode.MUSIC_DETAILS_MODE || mode == ViewMode.MUSIC_PLAYLIST_MODE || mode == ViewMode.MUSIC_ALBUM_MODE) {
                ViewUtils.setBackgroundResource(spinnerText, R.drawable.button_gray_pressed);
            } else {
                ViewUtils.setBackgroundResource(spinnerText, R.drawable.header_button_right_pressed);
            }

            spinnerDropdown.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Starts the closing animation and returns true only when the dropdown is visible and not
     * already animating; otherwise it returns false and changes nothing. onItemClick uses the
     * result so that a tap while the dropdown is open only closes it. The dropdown's visibility is
     * not changed in this method.
     */
    protected boolean hideSpinnerDropdown() {

        if (spinnerDropdown.getVisibility() == View.VISIBLE && spinnerDropdown.getAnimation() == null) {
            ScaleAnimation anim = new ScaleAnimation(1, 1, 1, 0);
            anim.setDuration(getResources().getInteger(R.integer.photo_spinner_amination_time));
            anim.setAnimationListener(new MonthListAdapter(this));
            spinnerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
            if (mode == ViewMode.MUSIC_DETAILS_MODE || mode == ViewMode.MUSIC_PLAYLIST_MODE || mode == ViewMode.MUSIC_ALBUM_MODE) {
                ViewUtils.setBackgroundResource(spinnerText, R.drawable.button_gray);
            } else {
                ViewUtils.setBackgroundResource(spinnerText, R.drawable.header_button_right);
            }
            spinnerDropdown.startAnimation(anim);

            return true;

        } else {
            return false;
        }
    }


    /**
     * Builds the cursor for a mode from the session database.
     */
    protected abstract Cursor queryCursor(ViewMode mode, SQLiteDatabase db);

    /**
     * Becomes the first flag of the ContextActionCallback, and is combined with the connection
     * state.
     */
    protected abstract boolean isSelectable();

    /**
     * Finishes any action mode when the mode really changes, since the selected ids belong to the
     * previous content; this class does not store the new mode.
     */
    protected void changeMode(ViewMode mode) {

        AppLogger.info("Changing mode to: " + mode.name());
        if (!this.mode.equals(mode)) {

            if (actionMode != null) actionMode.finish();

        }

    }


    protected abstract void onItemSelected(AdapterView<?> parent, View view, int position, long id);


    /**
     * Posts one SEARCH_FILES request for a page of the current mime type, tagged with the sync
     * revision, the display mode when set, and this screen's requestId. Page numbers come from
     * pageForIndex and start at 1.
     */
    protected void requestPage(int page, int pageSize) {

        Bundle args = new Bundle();

        args.putStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString(), new String[]{mimeType});
        args.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), pageSize);
        args.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), page);
        args.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), pageRevision3);

        if (mode != null) {
            args.putString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString(), mode.toString());
        }
        args.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), requestId);
        getEventBus().postToService(CloudEventType.SEARCH_FILES, args);

    }

    /**
     * A new MediaLoadTask is created on each call; previous tasks are not cancelled here.
     */
    protected void loadContent() {
        new MediaLoadTask(this, false).execute();
    }

    /**
     * With no usable cursor or no adapter, the adapter is detached first so it never holds the
     * cursor that is closed next; then the empty view is shown. A non-empty cursor without an
     * adapter is therefore closed as well.
     */
    protected void updateContent() {

        if (cursor == null || cursor.isClosed() || adapter == null || cursor.getCount() <= 0) {
            if (adapter != null) adapter.changeCursor(null);
            CursorUtils.close(cursor);
            cursor = null;
            normalView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            showEmptyState();
        } else {
            normalView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // A cursor whose column count does not fit the enum the current adapter reads is not
            // bound, but the adapter is still notified. Adapter types not listed always pass.
            if (cursorMatchesAdapter()) {

                adapter.changeCursor(cursor);
            }
            notifyAdapterChanged();


            // The saved scroll position is applied only now, when the view has rows to scroll to,
            // and only once.
            if (listView.getVisibility() == View.VISIBLE && listScrollState != null) {
                listView.onRestoreInstanceState(listScrollState);
                listScrollState = null;
            }

            if (gridView.getVisibility() == View.VISIBLE && gridScrollState != null) {
                gridView.onRestoreInstanceState(gridScrollState);
                gridScrollState = null;
            }
            scrollToIntentTrack();
        }

        // The menu depends on the cursor count (sort needs more than one row, download at least
        // one), so it is rebuilt after every bind.
        supportInvalidateOptionsMenu();
        updateBackupStatus();
    }

    protected abstract void showEmptyState();

    /**
     * Called after a non-empty cursor is bound; a screen started for one item scrolls to it here.
     */
    protected void scrollToIntentTrack() {
    }

    /**
     * Called only from updateContent's non-empty branch, so cursor is non-null here.
     */
    private boolean cursorMatchesAdapter() {

        boolean result = true;
        if (adapter instanceof MediaListDetailsAdapter || adapter instanceof MediaGridDetailsAdapter) {
            // Month details rows add the month and year columns after the file columns.
            result = MediaItemColumn.values().length <= cursor.getColumnCount();

        } else if (adapter instanceof MediaAlbumListAdapter || adapter instanceof MediaAlbumGridAdapter) {
            // Album adapters need exactly the playlist column count and playlist element adapters
            // exactly their own column count; only the details adapters accept extra columns.
            result = PlaylistColumn.values().length == cursor.getColumnCount();

        } else if (adapter instanceof PlaylistElementListAdapter || adapter instanceof PlaylistElementGridAdapter) {
            result = PlaylistElementsColumns.values().length == cursor.getColumnCount();
        }


        return result;
    }

    // Applies the current mode to the views (dropdown text, adapter); MediaLoadTask calls it after a
    // mode change, before updateContent binds the cursor.
    protected abstract void resetContent();

    /**
     * Empty state with only an icon and a main text; the sub text and the button are cleared and
     * hidden.
     */
    protected void setEmptyState(int topTextID, int iconID) {
        emptyMainText.setText(topTextID);
        emptyIcon.setImageResource(iconID);
        emptyButton.setText("");
        emptySubText.setText("");
        emptySubText.setVisibility(View.GONE);
        emptyButton.setVisibility(View.GONE);
    }

    /**
     * In a playlist the bottom text goes on the button, whose click listener is the
     * PlaylistBackClickListener set in setContentView; elsewhere it is shown as plain sub text and
     * the button is hidden.
     */
    protected void setEmptyStateWithAction(int topTextID, int bottomTextID, int iconID) {
        emptyMainText.setText(topTextID);
        emptyIcon.setImageResource(iconID);
        if (isFromPlaylist()) {
            emptyButton.setText(bottomTextID);
            emptyButton.setVisibility(View.VISIBLE);
            emptySubText.setText("");
            emptySubText.setVisibility(View.GONE);
        } else {
            emptySubText.setText(bottomTextID);
            emptySubText.setVisibility(View.VISIBLE);
            emptyButton.setText("");
            emptyButton.setVisibility(View.GONE);

        }
    }

    private void notifyAdapterChanged() {

        if (adapter != null) adapter.notifyDataSetChanged();

    }

    /**
     * A new adapter is made only when the visible view has an adapter of another type, so reloads
     * in the same view keep it; the cursor passed may be null until updateContent binds one.
     * Nothing happens when neither view is visible.
     */
    protected void setMediaAdapter() {

        if (listView.getVisibility() == View.VISIBLE) {
            if (!(adapter instanceof MediaListDetailsAdapter)) {

                adapter = new MediaListDetailsAdapter(this, cursor, mimeType, this, this);
                listView.setAdapter(adapter);
            }
        } else if (gridView.getVisibility() == View.VISIBLE) {
            if (!(adapter instanceof MediaGridDetailsAdapter)) {
                adapter = new MediaGridDetailsAdapter(this, cursor, mimeType, this, this);
                gridView.setAdapter(adapter);
            }

            // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 120.6 becomes 121.
            gridView.setColumnWidth((int) (getResources().getDimension(R.dimen.media_grid_details_item_width) + 0.5f));
            gridView.requestLayout();
        }
    }

    /**
     * Same pattern as setMediaAdapter, using the playlist element adapters; the grid one is built
     * without the second listener argument.
     */
    protected void setAudioAdapter() {
        if (listView.getVisibility() == View.VISIBLE) {
            if (!(adapter instanceof PlaylistElementListAdapter)) {
                adapter = new PlaylistElementListAdapter(this, cursor, mimeType, this, this);
                listView.setAdapter(adapter);
            }
        } else if (gridView.getVisibility() == View.VISIBLE) {
            if (!(adapter instanceof PlaylistElementGridAdapter)) {
                adapter = new PlaylistElementGridAdapter(this, cursor, mimeType, this);
                gridView.setAdapter(adapter);
            }

            gridView.setColumnWidth((int) (getResources().getDimension(R.dimen.media_grid_details_item_width) + 0.5f));
            gridView.requestLayout();
        }
    }

    /**
     * Unlike the two methods above, the folder grid's column width is set only when a new grid
     * adapter is made.
     */
    protected void setFolderAdapter() {
        if (listView.getVisibility() == View.VISIBLE) {
            if (!(adapter instanceof MediaAlbumListAdapter)) {
                adapter = new MediaAlbumListAdapter(this, cursor, false, syncProgressState());
                listView.setAdapter(adapter);
            }
        } else if (gridView.getVisibility() == View.VISIBLE && !(adapter instanceof MediaAlbumGridAdapter)) {
            adapter = new MediaAlbumGridAdapter(this, cursor, false, syncProgressState());
            gridView.setAdapter(adapter);
            gridView.setColumnWidth((int) (getResources().getDimension(R.dimen.media_grid_folder_item_width) + 0.5f));
            gridView.requestLayout();
        }
    }


    /**
     * While loading, both switch buttons and the divider are shown, and the current mode's button
     * gets the pressed background. When loading ends, the selectors come back, the divider is
     * hidden and only the button for the other mode stays visible, as in showListView and
     * showGridView.
     */
    protected void setLoadingVisible(boolean visible) {

        boolean listMode = getAppState().isListModeSelected();
        if (visible) {
            if(mimeType != "audio/"){

            spinnerText.setVisibility(View.INVISIBLE);
            listGridButton.setVisibility(View.VISIBLE);
            gridButton.setVisibility(View.VISIBLE);
            listButton.setVisibility(View.VISIBLE);
            gridListSwitchDivider.setVisibility(View.VISIBLE);

            if (listMode) {
                gridButton.setBackgroundResource(R.drawable.header_button_left_flip_normal);
                listButton.setBackgroundResource(R.drawable.header_button_left_pressed);
            } else {
                listButton.setBackgroundResource(R.drawable.header_button_left_normal);
                gridButton.setBackgroundResource(R.drawable.header_button_left_flip_pressed);
            }
        }
            else{
                spinnerText.setVisibility(View.GONE);
                listGridButton.setVisibility(View.GONE);
                gridButton.setVisibility(View.GONE);
                listButton.setVisibility(View.GONE);
                gridListSwitchDivider.setVisibility(View.GONE);
            }
        } else {
            spinnerText.setVisibility(View.VISIBLE);
            updateTitle();
            listGridButton.setVisibility(View.VISIBLE);
            listButton.setBackgroundResource(R.drawable.header_button_left_selector);
            gridButton.setBackgroundResource(R.drawable.header_button_left_selector);

            if (listMode) {
                gridButton.setVisibility(View.VISIBLE);
                listButton.setVisibility(View.GONE);
            } else {
                gridButton.setVisibility(View.GONE);
                listButton.setVisibility(View.VISIBLE);
            }
            gridListSwitchDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The sort title takes precedence over a playlist name, and the playlist name over the
     * screen's own title resource.
     */
    protected void updateTitle() {

        if (inSortMode) {
            setTitleFromResource(R.string.playlist_sort_title);
        } else if (playlistUid != null) {

            setActionBarTitle(playlistName);

        } else {
            setTitleFromResource(getTitleResId());
        }
    }

    public abstract int getTitleResId();

    protected void updateBackupStatus() {
        backupStatusView.refresh();
    }


    /**
     * onTitleChanged clears the old marks before the chosen item gets its done icon; swapping the
     * two calls would clear the new mark.
     */
    protected void setSpinnerText(TextView text) {
        spinnerText.setText(text.getText());
        onTitleChanged();
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.abs__ic_cab_done_holo_light, 0);
    }

    /**
     * 1-based page holding an index, e.g. index 0 to 9 give page 1 and index 10 gives page 2 when
     * pageSize is 10; a pageSize of 0 throws ArithmeticException.
     */
    protected static int pageForIndex(int index, int pageSize) {

        return index / pageSize + 1;
    }


    /**
     * Keeps requests 30 items ahead of the reported position. From refreshedUntilPos 0, index 0
     * gives 30 > 0, so pages 1 to 3 (items 0 to 29) are requested and the mark becomes 30; index 1
     * then gives 31 > 30, so pages 4 to 6 follow and the mark becomes 60.
     */
    @Override
    public void onPositionChanged(int index) {
        if ((index + 30) > refreshedUntilPos) {

            AppLogger.debug("refreshRequest position: " + index);
            int page = pageForIndex(refreshedUntilPos, 10);
            refreshedUntilPos += 30;
            for (int i = page; i < (page + 3); i++) {
                requestPage(i, 10);
            }
        }
    }


    /**
     * Sets the pending flag before posting, so requestPlaylistIfNeeded skips further requests
     * until a metadata reply clears it; an empty uid sends nothing.
     */
    private void requestPlaylistMetadata(String playlistUid) {
        if (!TextUtils.isEmpty(playlistUid)) {
            playlistRefreshPending = true;
            Bundle args = new Bundle();
            args.putString(CloudEventType.PLAYLIST_UID.toString(), playlistUid);
            args.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), requestId);
            getEventBus().postToService(CloudEventType.PLAYLIST_METADATA, args);
        }
    }

    /**
     * The mime type of the playlist definitions comes from syncProgressState.
     */
    protected void requestPlaylistDefinitions() {
        Bundle args = new Bundle();
        args.putString(CloudEventType.PLAYLIST_MIME_TYPE.toString(), syncProgressState());
        args.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), requestId);
        getEventBus().postToService(CloudEventType.PLAYLIST_DEFINITIONS_LIST, args);

    }


    /**
     * Returns the live list, which is null after the action mode ends.
     */
    @Override
    public List getItems() {
        return checkedItems;
    }

    /**
     * Dropping the selection here means the next long press starts from a new list; long clicks
     * are re-enabled because they were turned off while the action mode showed.
     */
    @Override
    public void onActionModeDestroyed() {

        actionMode = null;

        checkedItems = null;

        listView.setOnItemLongClickListener(this);
        gridView.setOnItemLongClickListener(this);

        if (adapter != null) adapter.notifyDataSetChanged();

    }

    /**
     * Taps are ignored in sort mode. Without an action mode, a tap first closes an open dropdown
     * and only otherwise opens the item. In the action mode it toggles the row's id, and removing
     * the last id finishes the action mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!inSortMode) {
            if (actionMode == null) {
                if (!hideSpinnerDropdown()) {
                    onItemSelected(parent, view, position, id);
                }
            } else {
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                long mediaItemId = c.getLong(c.getColumnIndex(MediaItemColumn.ID.toString()));
                // The long is boxed to Long, so it matches the Long values stored in the list.
                if (checkedItems.contains(mediaItemId)) {
                    checkedItems.remove(Long.valueOf(mediaItemId));
                } else {
                    checkedItems.add(Long.valueOf(mediaItemId));
                }

                if (checkedItems.isEmpty()) {
                    actionMode.finish();
                } else actionMode.invalidate();

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only the detail modes allow selection; their cursors must have the MediaItemColumn ID
     * column. The first long press starts the action mode with that one id, and later ones toggle
     * like a tap. Returning true consumes the press; other modes return false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        boolean result = false;
        if (!inSortMode) {
            ViewMode viewMode = mode;

            switch (viewMode) {
                case MUSIC_DETAILS_MODE:
                case MUSIC_ALBUM_DETAILS_MODE:
                case MUSIC_PLAYLIST_DETAILS_MODE:
                case VIDEO_DETAILS_MODE:
                case VIDEO_PLAYLIST_DETAILS_MODE:
                case PHOTO_DETAILS_MODE:
                case PHOTO_PLAYLIST_DETAILS_MODE:
                case PHOTO_MONTH_DETAILS_MODE:
                    Cursor c = (Cursor) parent.getItemAtPosition(position);
                    long mediaItemId = c.getLong(c.getColumnIndex(MediaItemColumn.ID.toString()));
                    if (actionMode == null) {
                        checkedItems = new ArrayList();
                        checkedItems.add(Long.valueOf(mediaItemId));
                        actionMode = startActionMode(new ContextActionCallback(this, isSelectable() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), !this.isFromPlaylist() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), this.isFromPlaylist() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), !SlidingMenuErrorType.NO_CONNECTION.equals(alertState), this.syncProgressState()));
                    } else {

                        if (checkedItems.contains(mediaItemId)) {
                            checkedItems.remove(Long.valueOf(mediaItemId));
                        } else {
                            checkedItems.add(Long.valueOf(mediaItemId));
                        }

                        if (checkedItems.isEmpty()) {
                            actionMode.finish();
                            actionMode = null;
                        } else actionMode.invalidate();
                    }
                    adapter.notifyDataSetChanged();
                    result = true;
                    break;

                default:
                    break;


            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 36858 and 36859 are the request codes used for the delete and rename playlist screens in
        // onOptionsItemSelected; an OK from request 1010111 reapplies the mode and refetches the
        // playlist metadata.
        switch (requestCode) {
            case 36858:
                if (resultCode == RESULT_OK) {
                    onPlaylistDeleted();
                }

                break;
            case 36859:
                if (resultCode == RESULT_OK) {
                    String newName = data.getStringExtra("EXTRA_PLAYLIST_NAME");
                    setPlaylistName(newName);
                }
                break;
            case 1010111:
                if (resultCode == RESULT_OK) {
                    changeMode(mode);
                    requestPlaylistIfNeeded();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates the stored name and the action bar title together, so updateTitle shows the new name
     * later as well.
     */
    private void setPlaylistName(String newName) {
        playlistName = newName;
        setActionBarTitle(newName);
    }

    /**
     * Skips the request while one is pending or when no playlist is open.
     */
    protected void requestPlaylistIfNeeded() {
        if (!playlistRefreshPending && !TextUtils.isEmpty(playlistUid)) {
            requestPlaylistMetadata(playlistUid);
        }
    }

    /**
     * The cursor must be positioned on a playlist row with UID and NAME columns. The metadata is
     * requested even while another request is pending, unlike requestPlaylistIfNeeded.
     */
    protected void setPlaylistFromCursor(Cursor c, ViewMode mode) {
        playlistUid = c.getString(c.getColumnIndex(PlaylistColumn.UID.toString()));

        playlistName = c.getString(c.getColumnIndex(PlaylistColumn.NAME.toString()));

        changeMode(mode);

        requestPlaylistMetadata(playlistUid);


    }

    /**
     * Final so every screen logs the same footer analytics event before the superclass handles the
     * click.
     */
    @Override
    public final void onFooterClick(View v) {
        AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB03100, getScreenName(), new String[]{"content-type", AnalyticsUtils.getEventCategory(this), "display-format", getAppState().isListModeSelected() ? "list" : "grid", "display-context", getDisplayContext()});
        super.onFooterClick(v);
    }


    /**
     * Needs allItems and an active action mode; the copy keeps later changes to the selection out
     * of allItems.
     */
    @Override
    public void selectAll() {
        checkedItems = new ArrayList(allItems);
        actionMode.invalidate();
        adapter.notifyDataSetChanged();
    }

    /**
     * The list is cleared before finish, so the adapter redraws without marks before
     * onActionModeDestroyed nulls it.
     */
    @Override
    public void deselectAll() {
        checkedItems.clear();
        adapter.notifyDataSetChanged();
        actionMode.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.media_menu, menu);
        return true;
    }

    /**
     * Each item is null-checked because the menu may lack it. Playlist edit options need a
     * playlist, no sort mode or pending sort, a closed drawer and a connection; accept appears
     * only in sort mode once the order has changed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isCreateVisible = (canCreatePlaylist() && !inSortMode && !isDrawerOpen() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState));

        MenuItem item = menu.findItem(R.id.create_playlist_menu_item);
        if (item != null) {
            item.setVisible(isCreateVisible);
        }

        boolean showEditOptions = this.isFromPlaylist() && !inSortMode && !sortingInProgress && !isDrawerOpen() && !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);

        item = menu.findItem(R.id.delete_playlist_details_menu_item);
        if (item != null) {
            item.setVisible(showEditOptions);
        }
        item = menu.findItem(R.id.rename_playlist_details_menu_item);
        if (item != null) {
            item.setVisible(showEditOptions);
        }
        item = menu.findItem(R.id.sort_menu_item);
        if (item != null) {
            item.setVisible(showEditOptions && cursor != null && cursor.getCount() > 1);
        }
        item = menu.findItem(R.id.download_menu_item);
        if (item != null) {
            item.setVisible(showEditOptions && cursor != null && cursor.getCount() > 0);
        }
        item = menu.findItem(R.id.accept_menu_item);
        if (item != null) {
            item.setVisible(inSortMode && !acceptPending && !isListSorted());
        }


        return true;
    }

    // True when the drag-sort positions are still in ascending order
    public boolean isListSorted() {
        boolean sortIsSameAsBefore = true;
        if (adapter instanceof DragSortCursorAdapter) {
            // For each displayed row, the cursor position it currently shows; the accept step
            // indexes allItems with these values.
            List sortResult = ((DragSortCursorAdapter) adapter).getCursorPositions();
            for (int i = 0; i < sortResult.size() && sortIsSameAsBefore; i++) {

                // Compares each entry with the one before it. [0, 1, 2] counts as sorted and [1,
                // 0, 2] does not; the loop stops at the first drop. An empty list, or an adapter
                // that is not a DragSortCursorAdapter, counts as sorted, which keeps the
                // accept item hidden.
                sortIsSameAsBefore = i <= 0 || !(((Integer) sortResult.get(i - 1)).intValue() > ((Integer) sortResult.get(i)).intValue());
            }
        }
        return sortIsSameAsBefore;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.create_playlist_menu_item:
                Map eventData = new HashMap();
                eventData.put("content-type", AnalyticsUtils.getEventCategory(this));
                eventData.put("display-format", getAppState().isListModeSelected() ? "list" : "grid");
                eventData.put("display-context", getDisplayContext());
                // The analytics context is set on a shared enum constant, and the event data
                // travels to the next screen as extras.
                AnalyticsEvent.MOB20130.context = getScreenName();
                Intent intent = new Intent(this, CreateNewPlaylistActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_TYPE", syncProgressState());
                intent.putExtra("EXTRA_FILE_IDS", new ArrayList());
                intent.putExtra("EXTRA_FILE_IDS_ARE_FROM_PLAYLIST", false);
                intent.putExtra("EXTRA_SMAPI_ID", AnalyticsEvent.MOB20130.ordinal());
                intent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) eventData);
                startActivity(intent);

                break;
            case R.id.delete_playlist_details_menu_item:
                eventData = new HashMap();
                eventData.put("content-type", AnalyticsUtils.getEventCategory(this));
                eventData.put("display-format", getAppState().isListModeSelected() ? "list" : "grid");
                eventData.put("display-context", getDisplayContext());
                AnalyticsEvent.MOB20135.context = getScreenName();
                intent = new Intent(this, DeletePlaylistActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_TYPE", syncProgressState());
                intent.putExtra("EXTRA_PLAYLIST_UID", playlistUid);
                intent.putExtra("EXTRA_SMAPI_ID", AnalyticsEvent.MOB20135.ordinal());
                intent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) eventData);
                startActivityForResult(intent, 36858);

                break;
            case R.id.rename_playlist_details_menu_item:
                eventData = new HashMap();
                eventData.put("content-type", AnalyticsUtils.getEventCategory(this));
                eventData.put("display-format", getAppState().isListModeSelected() ? "list" : "grid");
                eventData.put("display-context", getDisplayContext());
                AnalyticsEvent.MOB20145.context = getScreenName();
                intent = new Intent(this, RenamePlaylistActivity.class);
                intent.putExtra("EXTRA_PLAYLIST_TYPE", syncProgressState());
                intent.putExtra("EXTRA_PLAYLIST_UID", playlistUid);
                intent.putExtra("EXTRA_SMAPI_ID", AnalyticsEvent.MOB20145.ordinal());
                intent.putExtra("EXTRA_SMAPI_CONTENT", (Serializable) eventData);
                startActivityForResult(intent, 36859);
                break;
            case R.id.sort_menu_item:
                // Sort mode is refused while a load task is set, because the accept step needs the
                // loaded items.
                if (loadTask == null) {
                    toggleSortMode();
                } else {
                    Toast.makeText(this, getString(R.string.playlist_sort_data_not_ready_message), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.download_menu_item:
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20150, getScreenName(), new String[]{"content-type", AnalyticsUtils.getEventCategory(this), "display-format", getAppState().isListModeSelected() ? "list" : "grid", "display-context", getDisplayContext()});
                Bundle args = new Bundle();
                args.putString(CloudEventType.PLAYLIST_UID.toString(), playlistUid);
                args.putString(CloudEventType.PLAYLIST_NAME.toString(), playlistName);
                args.putString(CloudEventType.PLAYLIST_TYPE.toString(), syncProgressState());
                // Download is posted to the service queue rather than this screen's event bus, and
                // without a requestId.
                CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.PLAYLIST_DOWNLOAD, args);
                break;
            case R.id.accept_menu_item:
                sortingInProgress = true;

                final DragSortCursorAdapter sortAdapter = (DragSortCursorAdapter) adapter;
                List oldOrder = new ArrayList(sortAdapter.getCursorPositions());
                List newOrder = new ArrayList();
                boolean listMutated = false;

                // Builds the new order from the drag positions, e.g. positions [1, 0, 2] give
                // allItems[1], allItems[0], allItems[2]; index 0 holding 1 sets both
                // firstItemMoved and listMutated.
                for (int i = 0; i < oldOrder.size(); i++) {
                    int nextIndex = (Integer) oldOrder.get(i);
                    newOrder.add(allItems.get(nextIndex));
                    if (nextIndex != i) {
                        if (i == 0) {
                            firstItemMoved = true;
                        }
                        listMutated = true;
                    }
                }

                // Sort mode is left before the save starts, so the UI is back to normal while
                // PlaylistSaveThread runs.
                toggleSortMode();

                if (listMutated) {

                    Thread saveThread = new PlaylistSaveThread(this, newOrder);
                    saveThread.start();

                } else {
                    // With nothing moved no update event will come, so the flag is cleared here.
                    sortingInProgress = false;
                }
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20140, getScreenName(), new String[]{"content-type", AnalyticsUtils.getEventCategory(this), "display-format", getAppState().isListModeSelected() ? "list" : "grid", "display-context", getDisplayContext()});

                break;
            default:
                super.onOptionsItemSelected(item);
                break;

        }
        // Every item, including those passed to the superclass, is reported as handled.
        return true;
    }

    @SuppressLint("InlinedApi")
    protected void toggleSortMode() {
        // Flips sort mode and redraws the rows, then locks the screen to its present orientation
        // on entry or releases the lock on exit.
        inSortMode = !inSortMode;
        adapter.notifyDataSetChanged();
        int defRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (inSortMode) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (Build.VERSION.SDK_INT < 9) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        // In portrait, rotations of 90 or 180 degrees select reverse portrait; any
                        // other rotation selects portrait.
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                            // SCREEN_ORIENTATION_REVERSE_PORTRAIT only available since API
                            // Level 9+
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (Build.VERSION.SDK_INT < 9) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        // In landscape, rotations of 0 or 90 degrees select landscape; 180 or 270
                        // select reverse landscape.
                        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            // SCREEN_ORIENTATION_REVERSE_LANDSCAPE only available since
                            // API Level 9+
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                    }
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    break;
            }
        } else {
            // On exit the sensor is used only when the system auto-rotate setting is 1; otherwise
            // the orientation is left unspecified.
            setRequestedOrientation(defRotation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        updateNetworkState(inSortMode);

        // Returns to the grid when it was the selection before sort mode forced the list.
        if (!inSortMode && !listSelectedBeforeSort && mimeType != "audio/") {
            getAppState().setListModeSelected(false);
            showGridView();
        }
        updateTitle();

        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the sort (edit) mode UI, not the network state. On entry it remembers the list/grid
     * choice and forces the list, the only view with drag-sort; it hides the switch button and the
     * spinner text, and turns off the sliding menu and home-up.
     */
    private void updateNetworkState(boolean isEditMode) {
        SettingsStore settings = getAppState();
        listView.setDragEnabled(isEditMode);
        if(mimeType != "audio/"){
        if (isEditMode) {
            listSelectedBeforeSort = settings.isListModeSelected();
            if (!settings.isListModeSelected()) {
                settings.setListModeSelected(true);
                showListView();
            }
        }
        listGridButton.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        if (isEditMode) {
            spinnerText.setVisibility(View.GONE);
        } else {
            // Outside sort mode the spinner text is visible only when no playlist is open and the
            // mode is not the month details mode; INVISIBLE keeps its space in the header.
            spinnerText.setVisibility(playlistUid == null && mode != ViewMode.PHOTO_MONTH_DETAILS_MODE  ? View.VISIBLE : View.INVISIBLE);
        }
        }
        setSlidingMenuEnabled(!isEditMode);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(!isEditMode);
        actionBar.setDisplayHomeAsUpEnabled(!isEditMode);
    }

    /**
     * Sort mode is reported as edit mode to the adapters that receive this activity as their
     * callback.
     */
    @Override
    public boolean isEditMode() {
        return inSortMode;
    }

    @Override
    public boolean isAllSelected() {
        // Compares sizes only, so it relies on the selection holding no ids outside allItems.
        return allItems != null && checkedItems != null && allItems.size() == checkedItems.size();
    }

    /**
     * Used as the playlist type and mime type in requests and intents.
     */
    public abstract String syncProgressState();

}
