/*
 * Shows the user's cloud music as albums, all songs, playlists or one playlist's tracks, and plays
 * tracks through a bound MusicService. changeMode stores a new mode and runs a MediaLoadTask.
 * queryCursor picks the query for the mode, and resetContent picks or keeps the adapter for the
 * resulting cursor. In album mode page 1 of tracks is requested once, and the first successful
 * search result then triggers requests for the remaining pages based on its total count. The
 * service is started if needed and bound in onStart, then unbound in onStop; playTrackAt uses it
 * only while bound is true.
 */
package com.ixvoza.cloud.ui.media.music;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.service.music.PlaybackListener;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.media.MediaBaseActivity;
import com.ixvoza.cloud.ui.media.MediaGridDetailsAdapter;
import com.ixvoza.cloud.ui.media.PlaylistElementGridAdapter;
import com.ixvoza.cloud.ui.media.PlaylistElementListAdapter;
import com.ixvoza.cloud.ui.media.MediaLoadTask;
import com.ixvoza.cloud.ui.media.ViewModeClickListener;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends MediaBaseActivity {

    /**
     * Read only while bound is true: playTrackAt and onStop check bound before calling it.
     */
    protected MusicService musicService;
    /**
     * Built in onCreate; the same instance is passed to removeListener in onStop.
     */
    protected PlaybackListener playbackListener;
    private TextView allButton;
    private TextView playlistButton;
    private TextView albumButton;
    /**
     * Guards the single page 1 request made in album mode; it is kept across recreation through
     * the saved state bundle.
     */
    private boolean requestedFirstTrackPage = false;
    /**
     * Guards the loop in handleEvent that requests pages 2 and later, so those pages are asked for
     * once per saved activity state.
     */
    private boolean requestedAllTrackPages = false;
    /**
     * Cleared in onStop after unbinding; while it is false, playTrackAt ignores taps.
     */
    protected boolean bound = false;
    /**
     * True means no scroll is pending. onCreate sets it false when the intent carries a track, and
     * scrollToIntentTrack sets it back on its first attempt.
     */
    private boolean scrollToTrackHandled = true;
    private ServiceConnection serviceConnection;

    /**
     * The connection object exists before onCreate, so the same instance can be given to
     * bindService in onStart and to unbindService in onStop.
     */
    public MusicActivity() {
        serviceConnection = new MusicServiceConnection(this);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Album mode is the starting view. The "audio/" prefix is used by the all-songs query in
        // queryCursor and by the grid details adapter.
        mode = ViewMode.MUSIC_ALBUM_MODE;
        mimeType = "audio/";
        setContentView(R.layout.music_activity);

        TextView title = (TextView) findViewById(R.id.listGridLoadingTitle);
        title.setText(R.string.music_textview_title);

        // A track extra means the activity was opened for that track, so the scroll to it is left
        // pending.
        if (getIntent() != null && ((Track) getIntent().getSerializableExtra("extra_track") != null)) {
            scrollToTrackHandled = false;
        }

        // Restored values override the intent check, so a scroll already done before recreation is
        // not repeated.
        if (savedInstanceState != null) {
            scrollToTrackHandled = savedInstanceState.getBoolean("STATE_HANDLED_SCROLL_TO_TRACK_INTENT");
            requestedAllTrackPages = savedInstanceState.getBoolean("STATE_HAS_REQUESTED_ALL_TRACK_PAGES");
            requestedFirstTrackPage = savedInstanceState.getBoolean("STATE_HAS_REQUESTED_FIRST_TRACK_PAGE");
        }

        // init playback callbacks
        playbackListener = new MusicPlaybackCallback(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("STATE_HAS_REQUESTED_ALL_TRACK_PAGES", requestedAllTrackPages);
        outState.putBoolean("STATE_HAS_REQUESTED_FIRST_TRACK_PAGE", requestedFirstTrackPage);
        outState.putBoolean("STATE_HANDLED_SCROLL_TO_TRACK_INTENT", scrollToTrackHandled);
    }

    /**
     * Binds the view for the current mode. An adapter that already has the right class is kept,
     * and a new one is created only on a class mismatch.
     */
    @Override
    public void resetContent() {
        switch (mode) {
            case MUSIC_DETAILS_MODE: {
                setSpinnerText(allButton);

                // All songs uses whichever of the list or grid is visible; if neither is visible,
                // no adapter is set.
                if (listView.getVisibility() == View.VISIBLE) {
                    if (!(adapter instanceof SongListAdapter)) {
                        adapter = new SongListAdapter(this, cursor, this, this);
                        listView.setAdapter(adapter);
                    }
                } else if (gridView.getVisibility() == View.VISIBLE) {
                    if (!(adapter instanceof MediaGridDetailsAdapter)) {
                        adapter = new MediaGridDetailsAdapter(this, cursor, mimeType, this, this);
                        gridView.setAdapter(adapter);
                    }
                    // Adding 0.5f before the int cast rounds to the nearest pixel, e.g. a
                    // dimension of 120.6 gives 121 rather than 120.
                    gridView.setColumnWidth((int) (getResources().getDimension(R.dimen.media_grid_details_item_width) + 0.5f));
                    gridView.requestLayout();
                }
                break;
            }
            case MUSIC_PLAYLIST_MODE: {
                setSpinnerText(playlistButton);
                setFolderAdapter();
                break;
            }
            case MUSIC_PLAYLIST_DETAILS_MODE: {
                setSpinnerText(playlistButton);
                setAudioAdapter();
                break;
            }
            case MUSIC_ALBUM_MODE: {
                setSpinnerText(albumButton);
                if (!(adapter instanceof AlbumListAdapter)) {
                    adapter = new AlbumListAdapter(this, cursor, false);
                    listView.setAdapter(adapter);
                }
                // request the first page of tracks once
                if (!requestedFirstTrackPage) {
                    requestedFirstTrackPage = true;
                    // Asks for page 1 with 10 tracks; handleEvent requests the other pages once a
                    // search result reports the total count.
                    requestPage(1, 10);
                }
                break;
            }
        }
    }

    @Override
    public void handleEvent(CloudEventType cloudEventType, Bundle resultData) {
        super.handleEvent(cloudEventType, resultData);
        // Runs only in album mode and at most once per saved state, on the first successful search
        // result.
        if (mode == ViewMode.MUSIC_ALBUM_MODE && cloudEventType.equals(CloudEventType.SEARCH_FILES_SUCCESSFUL) && !requestedAllTrackPages) {
            requestedAllTrackPages = true;
            // The long total is narrowed to int before the page count is computed.
            int totalCount = (int) resultData.getLong(CloudEventType.SEARCH_FILES_TOTAL_COUNT.toString());
            // Example: a total of 25 gives 25/10+1 = 3, so pages 2 and 3 are requested; a total of
            // 30 gives 4. Any total from 0 to 9 gives 1, and the loop does not run.
            int maxPages = (totalCount / 10) + 1;
            for (int i = 2; i <= maxPages; i++) {
                requestPage(i, 10);
            }
        }
    }

    @Override
    protected void clearMenuSelection() {
        // Keeps references to the three dropdown entries for setSpinnerText and onTitleChanged.
        // onTitleChanged dereferences them, so this method must run before it.
        allButton = (TextView) findViewById(R.id.media_spinner_dropdown_all);
        allButton.setText(R.string.media_spinner_all_music);
        allButton.setOnClickListener(new ViewModeClickListener(this, ViewMode.MUSIC_DETAILS_MODE));
        playlistButton = (TextView) findViewById(R.id.media_spinner_dropdown_music_playlist);
        playlistButton.setOnClickListener(new ViewModeClickListener(this, ViewMode.MUSIC_PLAYLIST_MODE));
        findViewById(R.id.media_spinner_dropdown_music_playlist_layout).setVisibility(View.VISIBLE);
        albumButton = (TextView) findViewById(R.id.media_spinner_dropdown_music_album);
        albumButton.setOnClickListener(new ViewModeClickListener(this, ViewMode.MUSIC_ALBUM_MODE));
        findViewById(R.id.media_spinner_dropdown_music_album_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Toggles or starts playback for the tapped row: stop if it is already playing, resume if it
     * is paused, otherwise queue it and play.
     */
    public void playTrackAt(AdapterView parent, View view, int position, long id) {
        if (bound) {

            Cursor elementCursor = (Cursor) parent.getItemAtPosition(position);
            Track playingTrack = musicService.getPlayingTrack();
            Track pausedTrack = musicService.getPausedTrack();

            // create track based on adapter mode
            Track track;
            // Playlist details rows are playlist elements; every other mode reads a remote file
            // row and sets its album id to -1L before it is compared and queued.
            if (mode == ViewMode.MUSIC_PLAYLIST_DETAILS_MODE) {
                track = PlaylistElementsDao.readElement(elementCursor);
            } else {
                track = RemoteFileDao.fromCursor(elementCursor);
                track.setAlbumId(-1L);
            }

            // Equality is not enough: isSameContext also requires the same playlist order in
            // playlist contexts, so one song placed twice in a playlist counts as two entries.
            if (playingTrack != null && playingTrack.equals(track) && isSameContext(playingTrack, track)) {
                // if we're playing the track already, stop
                musicService.stop();
            } else if (pausedTrack != null && pausedTrack.equals(track) && isSameContext(pausedTrack, track)) {
                // if we've paused on the track already, play from pause
                musicService.resetPlayer();
            } else {
                // otherwise, play this song
                List<Track> trackList = new ArrayList<Track>();
                // The intent given to the service carries the mode and the track under the same
                // keys that onCreate and scrollToIntentTrack read.
                Intent intent = new Intent(this, MusicActivity.class);
                intent.putExtra("EXTRA_NEW_MODE", mode);
                intent.putExtra("extra_track", track);
                // In the all-songs list or grid only the tapped track is queued, so the index is
                // reset to 0. In playlist details (list or grid) the whole playlist is queued and
                // the tapped row's position is kept as the start index.
                if (adapter instanceof SongListAdapter) {
                    trackList.add(track);
                    AnalyticsUtils.trackEventWithAction(
                            AnalyticsUtils.getEvent20080(this),
                            getScreenName(),
                            new String[]{"content-type", AnalyticsUtils.getEventCategory(this),
                                    "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                                    "display-context", getDisplayContext()});
                    position = 0;
                } else if (adapter instanceof PlaylistElementListAdapter || adapter instanceof PlaylistElementGridAdapter) {
                    // The position is not reset here, so it indexes the whole playlist read from
                    // the adapter cursor; tapping the third row starts at index 2.
                    trackList = PlaylistElementsDao.readElements(adapter.getCursor());
                    intent.putExtra("EXTRA_PLAYLIST_UID", playlistUid);
                } else {
                    // Any other adapter queues only the tapped track, starting at index 0.
                    trackList.add(track);
                    position = 0;
                }
                musicService.play(trackList, position, intent);
            }
            // Runs in all three branches, so the rows are redrawn after the service state changes.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * && binds tighter than ||. The result is true when neither playlist mode applies, or when
     * both tracks have the same playlist order. In all-songs mode, equal tracks always match; in
     * playlist details they match only at the same order.
     */
    private boolean isSameContext(Track track1, Track track2) {
        return !canCreatePlaylist() && !isFromPlaylist() || (track1.getPlaylistOrder() == track2.getPlaylistOrder());
    }

    /**
     * The same string is used as the playlist type in the playlist query of queryCursor.
     */
    @Override
    public String syncProgressState() {
        return "music";
    }
    
    @Override
    protected void onTitleChanged() {
        // Clears the drawables on all three entries; this needs clearMenuSelection to have set the
        // fields first.
        allButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        playlistButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        albumButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    
    @Override
    protected void scrollToIntentTrack() {
        super.scrollToIntentTrack();
        if (getIntent() != null) {
            Track track = (Track) getIntent().getSerializableExtra("extra_track");
            // The flag is set before the search, so a null cursor or an unmatched track still ends
            // the pending scroll after one attempt.
            if (track == null || scrollToTrackHandled) {
                return;
            }
            scrollToTrackHandled = true;
            // Only the two track-list modes are searched; in other modes the pending scroll is
            // used up without moving.
            if (mode == ViewMode.MUSIC_DETAILS_MODE || mode == ViewMode.MUSIC_PLAYLIST_DETAILS_MODE) {
                if (cursor == null) {
                    return;
                }
                // Moving to -1 makes the loop start at row 0 whatever the cursor's earlier
                // position. The cursor is left on the matched row or past the last row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Track t = null;
                    if (mode == ViewMode.MUSIC_DETAILS_MODE) {
                        t = RemoteFileDao.fromCursor(cursor);
                    } else if (mode == ViewMode.MUSIC_PLAYLIST_DETAILS_MODE) {
                        t = PlaylistElementsDao.readElement(cursor);
                    }
                    if (t != null && track.equals(t)) {
                        // The cursor position equals the row index, so it can be used directly as
                        // the selection.
                        listView.setSelection(cursor.getPosition());

                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds on every start to pair with the unbind in onStop. The refresh below redraws rows
        // when returning to the screen.
        startAndBindMusicService();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbind from the service
        if (bound) {
            // The listener is removed while musicService is still referenced, and before the
            // connection is released.
            musicService.removeListener(playbackListener);
            unbindService(serviceConnection);
            bound = false;
        }
    }

    public void startAndBindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        // The service is started as well as bound, so it can outlive the binding; BIND_AUTO_CREATE
        // creates it if the start has not happened yet.
        if (!MusicService.isServiceRunning(this)) {
            startService(intent);
        }
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public MusicService getMusicService() {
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
     * Album rows open MusicAlbumActivity, playlist rows open that playlist's details, and rows in
     * every other mode go to playTrackAt.
     */
    @Override
    protected void onItemSelected(AdapterView parent, View view, int position, long id) {
        String displayContext;
        Cursor menuCursor = (Cursor) parent.getItemAtPosition(position);
        switch (mode) {
            case MUSIC_ALBUM_MODE: {
                displayContext = getDisplayContext();
                playlistUid = null;
                // The album id is read from the tapped group row's ALBUM_ID column and passed as
                // the "album_id" extra.
                long albumId = menuCursor.getLong(menuCursor.getColumnIndex(MediaItemColumn.ALBUM_ID.toString()));
                Intent intent = new Intent(this, MusicAlbumActivity.class);
                intent.putExtra("album_id", albumId);
                startActivity(intent);
                AnalyticsUtils.trackEventWithAction(
                        AnalyticsEvent.MOB20090,
                        getScreenName(),
                        new String[]{"content-type", "music",
                                "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                                "display-context", displayContext});
                break;
            }
            case MUSIC_PLAYLIST_MODE: {
                displayContext = getDisplayContext();
                setPlaylistFromCursor(menuCursor, ViewMode.MUSIC_PLAYLIST_DETAILS_MODE);
                AnalyticsUtils.trackEventWithAction(
                        AnalyticsEvent.MOB20090,
                        getScreenName(),
                        new String[]{"content-type", "music",
                                "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                                "display-context", displayContext});
                break;
            }
            default: {
                playTrackAt(parent, view, position, id);
                break;
            }
        }
    }

    /**
     * Returns null for any mode not listed here, such as MUSIC_ALBUM_DETAILS_MODE.
     */
    @Override
    protected Cursor queryCursor(ViewMode viewMode, SQLiteDatabase db) {
        Cursor cursor = null;
        switch (viewMode) {
            case MUSIC_DETAILS_MODE:
                cursor = RemoteFileDao.queryFilesByMimeTypes(db, true, mimeType);
                break;
            case MUSIC_PLAYLIST_MODE:
                // Playlists are filtered by the type string "music" from syncProgressState.
                cursor = PlaylistTable.queryByType(db, syncProgressState());
                break;
            case MUSIC_PLAYLIST_DETAILS_MODE:
                cursor = PlaylistElementsDao.queryByPlaylistUid(db, playlistUid);
                break;
            case MUSIC_ALBUM_MODE:
                // albums
                cursor = RemoteFileDao.queryAlbums(db);
                break;
        }
        return cursor;
    }

    @Override
    protected void changeMode(final ViewMode newViewMode) {
        super.changeMode(newViewMode);
        // The request cancel, mode change, reload and stored mode are all done under lock.
        // The paging mark restarts only on a real mode change.
        synchronized (lock) {
            CloudApplication.getInstance().getContentManager().updateFlag(requestId, true);
            if (mode != newViewMode) {
                refreshedUntilPos = 0;
                if (newViewMode == ViewMode.MUSIC_PLAYLIST_DETAILS_MODE) {
                    setLoadingVisible(true);
                } else {
                    // Switching to the playlist list asks for the playlist definitions. Only
                    // playlist details mode turns the details header on.
                    if (newViewMode == ViewMode.MUSIC_PLAYLIST_MODE) {
                        requestPlaylistDefinitions();
                    }
                    setLoadingVisible(false);
                }
            } else {
                // Re-entering the same mode shows the loading state again only for playlist
                // details; other modes leave it as it is.
                if (newViewMode == ViewMode.MUSIC_PLAYLIST_DETAILS_MODE) {
                    setLoadingVisible(true);
                }
            }
            mode = newViewMode;
            updateTitle();
            new MediaLoadTask(this, true).execute();
            // An empty playlist uid is passed as null.
            backupStatusView.init(mode, TextUtils.isEmpty(playlistUid) ? null : playlistUid);
        }
    }

    @Override
    protected void showEmptyState() {
        switch (mode) {
            case MUSIC_DETAILS_MODE:
                setEmptyState(R.string.media_empty_music, R.drawable.icn_empty_music);
                break;
            case MUSIC_PLAYLIST_MODE:
                setEmptyState(R.string.media_empty_music_playlists, R.drawable.icn_empty_music_playlists);
                break;
            case MUSIC_PLAYLIST_DETAILS_MODE:
                // Playlist details is the only mode whose empty state has an action button;
                // MUSIC_ALBUM_DETAILS_MODE sets no empty state here.
                setEmptyStateWithAction(R.string.media_empty_music_playlist, R.string.media_empty_music_playlist_button, R.drawable.icn_empty_music);
                break;
            case MUSIC_ALBUM_MODE:
                setEmptyState(R.string.media_empty_music_albums, R.drawable.icn_empty_album);
                break;
        }
    }

    @Override
    protected boolean isSelectable() {
        return getAppState().isEnableSharingMusic();
    }

    @Override
    public String getDisplayContext() {
        // Returns null for any mode not named here.
        return mode == ViewMode.MUSIC_DETAILS_MODE ? "list-all"
                : mode == ViewMode.MUSIC_ALBUM_DETAILS_MODE ? "list-group"
                        : mode == ViewMode.MUSIC_ALBUM_MODE ? "list-groups"
                                : mode == ViewMode.MUSIC_PLAYLIST_DETAILS_MODE ? "list-playlist"
                                        : mode == ViewMode.MUSIC_PLAYLIST_MODE ? "list-playlists"
                                                : null;
    }

    @Override
    public boolean isFromPlaylist() {
        // Used with canCreatePlaylist by isSameContext to decide whether playlist order counts
        // when comparing tracks.
        return mode == ViewMode.MUSIC_PLAYLIST_DETAILS_MODE;
    }

    @Override
    public int getTitleResId() {
        return R.string.music_textview_title;
    }

    @Override
    protected boolean canCreatePlaylist() {
        return mode == ViewMode.MUSIC_PLAYLIST_MODE;
    }

    /**
     * Handles back navigation for each mode. Playlist details goes back to the playlist list and
     * clears the name and uid. In sort mode, the drag-sort adapter is reset and sort mode is
     * toggled instead of leaving. Album details goes back to albums.
     */
    @Override
    public void onPlaylistDeleted() {
        // A back press that closes the open dropdown goes no further.
        if (hideSpinnerDropdown()) {
            return;
        }
        switch (mode) {
            case MUSIC_PLAYLIST_DETAILS_MODE: {
                if (!inSortMode) {
                    playlistName = null;
                    playlistUid = null;
                    changeMode(ViewMode.MUSIC_PLAYLIST_MODE);
                } else {
                    ((com.mobeta.android.dslv.DragSortCursorAdapter) adapter).reset();
                    toggleSortMode();
                }
                break;
            }
            case MUSIC_ALBUM_DETAILS_MODE: {
                changeMode(ViewMode.MUSIC_ALBUM_MODE);
                break;
            }
            default: {
                // Calling the superclass directly avoids looping back through this class's
                // onBackPressed, which calls onPlaylistDeleted.
                super.onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press goes through onPlaylistDeleted so that the mode-specific navigation applies.
        onPlaylistDeleted();
    }

    @Override
    public String getMimeType() {
        // Same prefix that onCreate stores in mimeType.
        return "audio/";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request code 36858 with RESULT_OK, and only when the playlist element list
            // adapter is showing, the service's queue is refreshed from the adapter's current
            // cursor. The intent passed with it targets playlist mode.
            case 36858:
                if (resultCode == RESULT_OK) {
                    if (adapter instanceof PlaylistElementListAdapter) {
                        Intent intent = new Intent(this, MusicActivity.class);
                        intent.putExtra("EXTRA_NEW_MODE", ViewMode.MUSIC_PLAYLIST_MODE);
                        List<Track> trackList = PlaylistElementsDao.readElements(adapter.getCursor());
                        getMusicService().refreshPlaylist(intent, trackList);
                    }
                }
                break;
        }
    }
}
