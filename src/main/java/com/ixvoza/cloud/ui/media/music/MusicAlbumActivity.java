/*
 * Shows one album's songs in a list under a header holding the album name, artist and cover, and
 * drives playback and multi-selection for them. The album id comes from the launching intent.
 * AlbumInfoTask fills the header texts and title, while AlbumSongIdsTask loads the song cursor and
 * id list in the background and hands them back through bindCursor and allSongIds. The music
 * service is started if needed and bound in onStart, then unbound in onStop; the connection
 * callback sets musicService and serviceBound. Long-click opens an action mode whose checked ids
 * live in checkedIds and survive recreation through the saved state bundle.
 */
package com.ixvoza.cloud.ui.media.music;

import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.service.music.PlaybackListener;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.contextmenu.ActionModeOwner;
import com.ixvoza.cloud.ui.contextmenu.ContextActionCallback;
import com.ixvoza.cloud.ui.contextmenu.DeleteFileActivity;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuBaseActivity;
import com.ixvoza.cloud.ui.slidingmenu.SlidingMenuErrorType;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.ixvoza.cloud.views.BackupStatusView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Album details page.
 */
public class MusicAlbumActivity extends SlidingMenuBaseActivity implements ActionModeOwner,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SelectionHost {

    /**
     * ID of album being examined.
     */
    long albumId;

    /**
     * The list's first row is the album header added in onCreate, so every list position is one
     * more than the adapter index of its song.
     */
    private ListView listView;

    /**
     * List state to restore.
     */
    private Parcelable listState;

    /**
     * IDs of all checked files.
     */
    private List checkedIds = null;

    /**
     * List IDs of all files in album.
     */
    List allSongIds = null;

    TextView albumNameView;

    TextView artistNameView;

    private ImageView coverView;

    /**
     * A new adapter replaces this each time bindCursor runs, and it stays null until the first
     * song query finishes; the playback listener and the click handlers call into it.
     */
    AlbumSongListAdapter adapter = null;

    private BackupStatusView backupStatusView;

    /**
     * Non-null only while the selection mode is showing; its presence decides whether a tap plays
     * a song or toggles its selection.
     */
    private ActionMode actionMode;

    /**
     * Instance of the service that handles music playback.
     */
    MusicService musicService;

    /**
     * Indicates whether the service is bound to this activity.
     */
    boolean serviceBound = false;

    /**
     * Callback for service binding.
     */
    private ServiceConnection serviceConnection = new MusicAlbumServiceConnection(this);

    /**
     * Callback for playback events.
     */
    PlaybackListener playbackListener;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_album_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listview);

        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.music_album_header, null, false);
        // The header is added as not selectable and takes list position 0.
        listView.addHeaderView(header, null, false);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Falls back to -1 when the intent carries no album id, and that same value then goes to
        // the queries and the backup status view.
        albumId = getIntent().getLongExtra("album_id", -1);
        albumNameView = (TextView) findViewById(R.id.music_album_name);
        artistNameView = (TextView) findViewById(R.id.music_album_artist);
        coverView = (ImageView) findViewById(R.id.music_album_cover);
        backupStatusView = (BackupStatusView) findViewById(R.id.backup_status_view);
        backupStatusView.init(ViewMode.MUSIC_ALBUM_DETAILS_MODE, String.valueOf(albumId));

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("KEY_LIST_STATE");
            checkedIds = (List) savedInstanceState.getSerializable("KEY_CHECKED_FILE");
            // When the selection mode was open before recreation, it is reopened with the same
            // flags as in onItemLongClick, and long-click is switched off until
            // onActionModeDestroyed turns it back on. The first flag needs both the music sharing
            // setting and a connection; the second, third and fifth follow the connection alone.
            if (savedInstanceState.getBoolean("KEY_IS_SHOWING_ACTION_MODE")) {
                boolean isEnableDownload = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
                ContextActionCallback contextActionCallback = new ContextActionCallback(
                        this,
                        getAppState().isEnableSharingMusic() && isEnableDownload,
                        isEnableDownload,
                        isEnableDownload,
                        false,
                        isEnableDownload, "music");
                actionMode = startActionMode(contextActionCallback);
                listView.setOnItemLongClickListener(null);
            }
        }

        // Loads the songs of albumId with finishIfEmpty false; onResume starts the same load again
        // along with the album info.
        new AlbumSongIdsTask(this).execute(albumId);

        playbackListener = new MusicAlbumPlaybackListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is read fresh here so the next bindCursor after recreation can restore
        // the scroll position.
        listState = listView.onSaveInstanceState();
        outState.putParcelable("KEY_LIST_STATE", listState);

        if (checkedIds != null) {
            // Copied into an ArrayList because putSerializable needs a Serializable value and the
            // List type does not promise one.
            outState.putSerializable("KEY_CHECKED_FILE", new ArrayList(checkedIds));
        }

        // Only whether the action mode was open is saved; onCreate rebuilds it from this flag and
        // the checked ids.
        outState.putBoolean("KEY_IS_SHOWING_ACTION_MODE", (actionMode != null));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts and binds the music service on every start; onStop undoes the binding, so each
        // visible period has its own binding.
        clearMenuSelection();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is removed before unbinding so the service stops calling into this
        // activity's adapter. serviceBound is reset here because a normal unbind does not trigger
        // onServiceDisconnected.
        if (serviceBound) {
            musicService.removeListener(playbackListener);
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Starts the music service if it is not running and binds to it.
     */
    public void clearMenuSelection() {

        Intent startServiceIntent = new Intent(this, MusicService.class);
        // The service is started first so it keeps running on its own after this activity unbinds;
        // bindService with BIND_AUTO_CREATE then connects, and the connection callback sets
        // musicService.
        if (!MusicService.isServiceRunning(this)) {
            startService(startServiceIntent);
        }

        bindService(startServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Shows the songs of the album from the cursor, or finishes if there are none and finishing was requested.
     */
    void bindCursor(Cursor cursor, boolean finishIfEmpty) {
        // moveToFirst also leaves the cursor on its first row, which showAlbumCover reads. On a
        // null or empty cursor the cover is left as it was, and with finishIfEmpty the activity is
        // asked to finish, while the adapter below is still built from that cursor.
        if ((cursor != null) && cursor.moveToFirst()) {
            showAlbumCover(cursor);
        } else if (finishIfEmpty) {
            finish();
        }
        adapter = new AlbumSongListAdapter(this, cursor, false, this);
        listView.setAdapter(adapter);
        // The saved list state is applied once, on the first bind after recreation, then dropped
        // so later reloads do not jump back to it.
        if (listState != null) {
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
        backupStatusView.refresh();
    }

    private void showAlbumCover(Cursor cursor) {

        // The cover comes from the first song: its large-alternate hash and repository, plus a
        // path joined from parent path and name. For example, parent "/Music/A" and name "01.mp3"
        // give "/Music/A/01.mp3".
        String hash = cursor.getString(cursor.getColumnIndex(MediaItemColumn.LARGE_ALTERNATE.toString()));
        String repository = cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
        String itemPath = cursor.getString(cursor.getColumnIndex(MediaItemColumn.PARENT_PATH.toString()));
        String name = cursor.getString(cursor.getColumnIndex(MediaItemColumn.NAME.toString()));
        String videoPath = new File(itemPath, name).getAbsolutePath();
        ThumbnailLoader.displayThumbnailScaled(coverView, R.drawable.icn_album_large, hash,
                repository, videoPath, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_CENTER, null);
    }

    /**
     * Refreshes the backup status after a search and reloads the songs after a download. {@inheritDoc}.
     */
    @Override
    public void handleEvent(CloudEventType key, Bundle options) {
        super.handleEvent(key, options);

        switch (key) {
            case SEARCH_FILES_SUCCESSFUL:
                backupStatusView.refresh();
                break;
            case DOWNLOAD_SUCCESSFUL:
                // A finished download reloads the song cursor and the id list for this album.
                new AlbumSongIdsTask(this).execute(albumId);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the music service field, which stays null until the service connection first sets
     * it; onActivityResult uses it to refresh the playlist.
     */
    public MusicService syncProgressState() {
        return musicService;
    }

    @Override
    protected View getSelectedMenuView() {
        return findViewById(R.id.sliding_menu_item_music);
    }

    @Override
    public String getScreenName() {
        return "cloud-music";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // This is the result of the delete screen started from the options menu. On RESULT_OK
            // the service's playlist is refreshed from the current adapter cursor, with an intent
            // to the music screen in album mode. The songs then reload with finishIfEmpty true, so
            // the page closes when the album has no songs left, and the backup status view is set
            // up again for this album.
            case 1010111:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, MusicActivity.class);
                    intent.putExtra("EXTRA_NEW_MODE", ViewMode.MUSIC_ALBUM_MODE);
                    List tracks = RemoteFileDao.fromCursorList(adapter.getCursor());
                    MusicService service = syncProgressState();
                    service.refreshPlaylist(intent, tracks);
                    new AlbumSongIdsTask(this, true).execute(albumId);
                    backupStatusView.init(ViewMode.MUSIC_ALBUM_DETAILS_MODE, String.valueOf(albumId));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public List getItems() {
        return checkedIds;
    }

    @Override
    public String getMimeType() {
        return "audio/";
    }

    @Override
    public String getDisplayContext() {
        return "list-group";
    }

    @Override
    public void onActionModeDestroyed() {
        // Clearing these and restoring long-click undoes what starting the selection did, and the
        // redraw shows rows with no selection.
        actionMode = null;
        checkedIds = null;
        listView.setOnItemLongClickListener(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {

        // The first long-click starts selection with just that song. While selection is on, each
        // long-click toggles the song; removing the last one closes the action mode, and otherwise
        // invalidate lets the action menu update for the new set.
        BridatoFile nf = onPositionChanged(position);
        if (actionMode == null) {
            checkedIds = new ArrayList<>();
            checkedIds.add(nf.id);
            boolean isEnableDownload = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);
            ContextActionCallback contextActionCallback = new ContextActionCallback(
                    this,
                    getAppState().isEnableSharingMusic() && isEnableDownload,
                    isEnableDownload,
                    isEnableDownload,
                    false,
                    isEnableDownload, "music");
            actionMode = startActionMode(contextActionCallback);
        } else {
            if (checkedIds.contains(nf.id)) {
                checkedIds.remove(nf.id);
            } else {
                checkedIds.add(nf.id);
            }
            if (checkedIds.isEmpty()) {
                actionMode.finish();
                actionMode = null;
            } else {
                actionMode.invalidate();
            }
        }
        adapter.notifyDataSetChanged();
        // Returning true consumes the long-click, so no normal click follows it.
        return true;
    }

    private BridatoFile onPositionChanged(int position) {
        // Position is shifted by one because of the list header
        Cursor cursor = (Cursor) adapter.getItem(position - 1);
        BridatoFile nf = new BridatoFile(cursor);
        if (cursor != null) {
            // Tags the file with this screen's "audio/" mime type whenever a row was found at the
            // position.
            nf.mimeType = getMimeType();
        }
        return nf;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {

        // Outside selection mode a tap acts only once the service is bound, and the clicked track
        // is taken from the full album list at position - 1. For example, list position 3 is the
        // third song, index 2.
        if (actionMode == null) {
            if (serviceBound) {
                Track playingTrack = musicService.getPlayingTrack();
                Track pausedTrack = musicService.getPausedTrack();

                List tracks = RemoteFileDao.fromCursorList(adapter.getCursor());
                Track clickedTrack = (Track) tracks.get(position - 1);

                // Tapping the playing track stops it, but only when it was not started from a
                // playlist and belongs to this album. Tapping the paused track resets the player
                // under the same checks on the playing track. With no paused track, the whole
                // album is queued from the clicked index with an intent back to this album, and
                // the play is logged; if a different track is paused, the rows are only redrawn.
                if ((playingTrack != null) && playingTrack.equals(clickedTrack)
                        && (playingTrack.getPlaylistName() == null) && (playingTrack.getAlbumId() == clickedTrack.getAlbumId())) {
                    musicService.stop();

                } else if ((pausedTrack != null) && pausedTrack.equals(clickedTrack) && (playingTrack != null)
                        && (playingTrack.getPlaylistName() == null) && (playingTrack.getAlbumId() == clickedTrack.getAlbumId())) {
                    musicService.resetPlayer();
                } else if (pausedTrack == null) {
                    Intent intent = new Intent(this, MusicAlbumActivity.class);
                    intent.putExtra("album_id", albumId);
                    musicService.play(tracks, position - 1, intent);
                    AnalyticsUtils.trackEventWithAction(
                            AnalyticsUtils.getEvent20080(this), getScreenName(),
                            new String[]{"content-type", AnalyticsUtils.getEventCategory(this),
                                    "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                                    "display-context", getDisplayContext()});
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            // In selection mode a tap toggles the song the same way a long-click does.
            BridatoFile nf = onPositionChanged(position);
            if (checkedIds.contains(nf.id)) {
                checkedIds.remove(nf.id);
            } else {
                checkedIds.add(nf.id);
            }
            if (checkedIds.isEmpty()) {
                actionMode.finish();
                actionMode = null;
            } else {
                actionMode.invalidate();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both loads run on every resume, so the header and the song list are read again each time
        // the page returns. The song task reads albumId from the activity, so no argument is
        // passed.
        new AlbumInfoTask(this).execute();
        new AlbumSongIdsTask(this).execute();
    }

    @Override
    public void selectAll() {
        // Copies the id list gathered by AlbumSongIdsTask, so later toggles change only
        // checkedIds.
        checkedIds = new ArrayList<>(allSongIds);
        actionMode.invalidate();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void deselectAll() {
        checkedIds.clear();
        adapter.notifyDataSetChanged();
        actionMode.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.music_album_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Delete and download are hidden when there is no connection or the drawer is open.
        boolean isEnabledDownload = !SlidingMenuErrorType.NO_CONNECTION.equals(alertState);

        menu.findItem(R.id.delete_menu_item).setVisible(isEnabledDownload && !isDrawerOpen());
        menu.findItem(R.id.download_menu_item).setVisible(isEnabledDownload && !isDrawerOpen());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.download_menu_item:
                Bundle bundle = new Bundle();
                // Download asks the service over the event bus to fetch the whole album by id.
                // Delete opens the delete screen with an empty file list and the album id, and its
                // result is handled in onActivityResult. Every item returns true, including items
                // passed on to the superclass.
                bundle.putLong(CloudEventType.ALBUM_ID.toString(), albumId);
                getEventBus().postToService(CloudEventType.DOWNLOAD_ALBUM, bundle);
                break;
            case R.id.delete_menu_item:
                Intent intent = new Intent(this, DeleteFileActivity.class);
                intent.putExtra("DELETE_FILE_DATA_FROM_PLAYLIST", false);
                intent.putExtra("DELETE_FILE_DATA", new ArrayList());
                intent.putExtra("DELETE_ALBUM_ID", albumId);
                startActivityForResult(intent, 1010111);
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        return true;
    }

    @Override
    public boolean isAllSelected() {
        // Compares only sizes: 12 album ids and 12 checked ids count as all selected, and either
        // list being null means not all selected.
        return (allSongIds != null) && (checkedIds != null) && (allSongIds.size() == checkedIds.size());
    }

    @Override
    public boolean isFromPlaylist() {
        return false;
    }
}
