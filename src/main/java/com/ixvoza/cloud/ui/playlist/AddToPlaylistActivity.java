package com.ixvoza.cloud.ui.playlist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.media.MediaAlbumListAdapter;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity to select existing playlist into which files specified by user will be added.
 */
public class AddToPlaylistActivity extends BaseActivity {

    /** Extra: type of playlists ("image", "video" or "music"). */
    static final String EXTRA_PLAYLIST_TYPE = "EXTRA_PLAYLIST_TYPE";
    /** Extra: database identifiers of files to be added to the chosen playlist. */
    static final String EXTRA_FILE_IDS = "EXTRA_FILE_IDS";
    /** Extra: indicating files provided with {@link #EXTRA_FILE_IDS} are to be looked up in playlist elements table */
    static final String EXTRA_FILE_IDS_ARE_FROM_PLAYLIST = "EXTRA_FILE_IDS_ARE_FROM_PLAYLIST";

    public static final String EXTRA_SMAPI_ID = "EXTRA_SMAPI_ID";
    public static final String EXTRA_SMAPI_CONTENT = "EXTRA_SMAPI_CONTENT";

    private static final String STATE_KEY_CLICKED_PLAYLIST_DEFINITION = "STATE_KEY_CLICKED_PLAYLIST_DEFINITION";
    private static final String STATE_KEY_STATE = "STATE_KEY_STATE";

    /** Widget showing (ore not) a progress spinner. */
    private ProgressBar spinner;
    /** Widget presenting dialog title. */
    private TextView titleView;
    /** Widget with cancel button. */
    private Button cancelButton;
    /** List widget with available playlist (and creation button). */
    ListView playlistsList;
    /** Header item of the list, used to create a new playlist. */
    private LinearLayout headerView;
    /** Backing data adapter for list of available playlist. */
    private MediaAlbumListAdapter playlistAdapter = null;

    // Dynamic instance parameters

    /** Current state of the overall workflow for adding to playlist. */
    private PlaylistFetchState state = PlaylistFetchState.PRE_FETCH_PLAYLISTS;
    /** Copy of definition pf the playlist that is about to be modified. */
    PlayListDefinition clickedPlaylist = null;

    // Parameters of the operations, extracted from activity's intent.

    /** Type of PLAYLIST items to filter available playlists. */
    String playlistType;
    /** List of files uids specifying files to be added to playlist. */
    List fileIds;
    /** Files uids specifying a list of files to be added are listed in playlist elements table. */
    boolean filesFromPlaylist;

    int smapiId;
    Map smapiContent;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_to_playlist_activity);
        if (android.os.Build.VERSION.SDK_INT > 11) {
            // Keeps the dialog open when touched outside. The call exists from API 11; this check
            // applies it only above 11.
            setFinishOnTouchOutside(false);
        }

        // Access widgets

        spinner = (ProgressBar) findViewById(R.id.spinner);
        titleView = (TextView) findViewById(R.id.title);
        cancelButton = (Button) findViewById(R.id.cancel);
        playlistsList = (ListView) findViewById(R.id.playlists);

        cancelButton.setOnClickListener(new AddToPlaylistCancelListener(this));

        // Extract parameters

        playlistType = getIntent().getStringExtra(EXTRA_PLAYLIST_TYPE);
        // The extra must be an ArrayList or the cast throws. A missing extra gives null, which
        // buildFilePaths accepts.
        fileIds = (ArrayList) getIntent().getSerializableExtra(EXTRA_FILE_IDS);
        filesFromPlaylist = getIntent().getBooleanExtra(EXTRA_FILE_IDS_ARE_FROM_PLAYLIST, false);
        smapiId = getIntent().getIntExtra(EXTRA_SMAPI_ID, AnalyticsEvent.UNKNOWN.ordinal());
        smapiContent = (Map) getIntent().getSerializableExtra(EXTRA_SMAPI_CONTENT);

        // Initialize panel

        String dialogTitle = (playlistType.equals("image")
                ? getResources().getString(R.string.menu_item_add_to_album)
                : getResources().getString(R.string.menu_item_add_to_playlist));
        titleView.setText(dialogTitle);

        // Build header item on the list

        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.add_to_playlist_header, playlistsList, false);
        // The header is added as non-selectable, so the item click listener does not fire for it.
        // Its own click listener handles creation. List positions passed to the item listener are
        // shifted by one.
        playlistsList.addHeaderView(headerView, null, false);

        String createText = playlistType.equals("image")
                ? getResources().getString(R.string.create_new_album)
                : getResources().getString(R.string.create_new_playlist);
        
        ((TextView) headerView.findViewById(R.id.text)).setText(createText);

        headerView.setOnClickListener(new AddToPlaylistCreateListener(this));

        // Restore instance parameters.

        if (savedInstanceState != null) {
            clickedPlaylist = (PlayListDefinition) savedInstanceState.getSerializable(STATE_KEY_CLICKED_PLAYLIST_DEFINITION);
            state = (PlaylistFetchState) savedInstanceState.getSerializable(STATE_KEY_STATE);

        }

        // Re-enable spinner and initiate actual workflow.

        switch (state) {

            // The state restored from the saved bundle decides what to do. A fresh start always
            // fetches the list.
            case PRE_FETCH_PLAYLISTS:
                // Initiate playlists list retrieval, user will choose from it.
                fetchPlaylists();
                break;

            // The list is hidden and cancel is disabled so no other playlist can be picked while a
            // request is pending.
            case FETCHING_PLAYLISTS:
            case FETCHING_PLAYLIST:
            case ADDING_TO_PLAYLIST:
                // Re-enable busy UI state but do nothing as appropriate operation in progress is already in the queue.
                spinner.setVisibility(View.VISIBLE);
                playlistsList.setVisibility(View.GONE);
                cancelButton.setEnabled(false);
                break;

            // After recreation the list is rebuilt from the local database, with no new request.
            case FETCHED_PLAYLISTS:
                showPlaylists();
                break;

            // There is no retry after a failed fetch. Only the spinner is hidden.
            case FETCH_PLAYLISTS_ERROR:
                spinner.setVisibility(View.GONE);
                break;

            default:
                // Nothing to do.
                break;
        }
        // Install listener.
        playlistsList.setOnItemClickListener(new AddToPlaylistItemClickListener(this));
    }

    /**
     * Reports the caller's analytics event with "group-status" set to "updated", then makes
     * MOB20121 the event sent on success. smapiId is used as an index into
     * AnalyticsEvent.values(), so it must be a valid ordinal; the default is UNKNOWN.ordinal().
     */
    final void updateSmapiGroup() {
        AnalyticsEvent an = AnalyticsEvent.values()[smapiId];
        smapiContent.put("group-status" , "updated");
        AnalyticsUtils.sendEvent(an, smapiContent);
        // The context must be copied to MOB20121 before it is cleared on the original event, or
        // the success event loses it.
        AnalyticsEvent.MOB20121.context = an.context;
        an.context = null;
        smapiId = AnalyticsEvent.MOB20121.ordinal();
        // The key is removed after sending so the success event does not carry "group-status".
        smapiContent.remove("group-status");
    }

    /**
     * clickedPlaylist must be set before this call. The FETCHING_PLAYLIST state is what lets
     * PLAYLIST_METADATA_RECEIVED go on to add the files.
     */
    final void fetchPlaylist() {
        state = PlaylistFetchState.FETCHING_PLAYLIST;
        playlistsList.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);

        Bundle event = new Bundle();
        event.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), AddToPlaylistActivity.class.getSimpleName());
        event.putString(CloudEventType.PLAYLIST_UID.toString(), clickedPlaylist.getUid());
        getEventBus().postToService(CloudEventType.PLAYLIST_METADATA, event);
    }

    /**
     * Called only after metadata arrives. The busy UI set by fetchPlaylist stays in place.
     */
    private void addFilesToPlaylist() {
        state = PlaylistFetchState.ADDING_TO_PLAYLIST;

        Bundle event = new Bundle();
        event.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), AddToPlaylistActivity.class.getSimpleName());
        event.putString(CloudEventType.PLAYLIST_UID.toString(), clickedPlaylist.getUid());
        event.putString(CloudEventType.PLAYLIST_NAME.toString(), clickedPlaylist.getName());
        event.putString(CloudEventType.PLAYLIST_TYPE.toString(), playlistType);

        // Build the repository and file system paths of the files to be added.
        HashMap paths =  buildFilePaths(fileIds);
        event.putSerializable(CloudEventType.PLAYLIST_FILES_PATHS.toString(), paths);

        getEventBus().postToService(CloudEventType.PLAYLIST_ADD_FILES, event);
    }

    /**
     * Build mapping of the files' repository-qualified paths, each to itself.
     */
    private HashMap buildFilePaths(List files) {
        // Keys and values are "repository:path", so two selected files with the same name give
        // two entries. A null list gives an empty map and runs no query.
        HashMap paths = new HashMap(files == null ? 0 : files.size());
        if (files != null) {
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            Cursor cr = null;
            // Fetch all of file records by their uids.
            try {
                // The same flag picks the table and tells getPath which kind of row the cursor
                // holds.
                if (filesFromPlaylist) {
                    cr = PlaylistElementsDao.queryByIds(db, files);
                } else {
                    cr = RemoteFileDao.queryFilesByIds(db, files);
                }
                while (cr.moveToNext()) {
                    // Access remote file descriptor.
                    BridatoFile file = new BridatoFile(cr);
                    String path = file.repository + ":" + file.getPath(filesFromPlaylist);
                    paths.put(path, path);
                }
            } finally {
                // The cursor is closed in finally, even if building a BridatoFile throws.
                CursorUtils.close(cr);
            }
        }
        return paths;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the clicked playlist and the workflow state are saved. Everything else is read
        // again from the intent in onCreate.
        outState.putSerializable(STATE_KEY_CLICKED_PLAYLIST_DEFINITION, clickedPlaylist);
        outState.putSerializable(STATE_KEY_STATE, state);
    }

    /**
     * Fetch list of available playlists.
     */
    private void fetchPlaylists() {
        state = PlaylistFetchState.FETCHING_PLAYLISTS;
        playlistsList.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(false);

        Bundle event = new Bundle();
        event.putString(CloudEventType.PLAYLIST_MIME_TYPE.toString(), playlistType);
        getEventBus().postToService(CloudEventType.PLAYLIST_DEFINITIONS_LIST, event);
    }

    @Override
    public void onBackPressed() {
        // Close and do nothing.
        finish();
    }

    @Override
    public void handleEvent(CloudEventType event, Bundle data) {
        super.handleEvent(event, data);
        switch (event) {

            case PLAYLIST_RECEIVED:
                state = PlaylistFetchState.FETCHED_PLAYLISTS;
                spinner.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                showPlaylists();
                break;

            case PLAYLIST_FAILED:
                state = PlaylistFetchState.FETCH_PLAYLISTS_ERROR;
                spinner.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                String noPlaylistsText = playlistType.equals("image")
                        ? getResources().getString(R.string.unable_to_fetch_albums)
                        : getResources().getString(R.string.unable_to_fetch_playlists);
                Toast.makeText(AddToPlaylistActivity.this, noPlaylistsText, Toast.LENGTH_LONG).show();
                break;

            case PLAYLIST_METADATA_RECEIVED:
                // Metadata is acted on only while FETCHING_PLAYLIST. A result that arrives in any
                // other state, such as a repeated one, is ignored and files are not added twice.
                if (state.equals(PlaylistFetchState.FETCHING_PLAYLIST)) {
                    state = PlaylistFetchState.FETCHED_PLAYLIST;
                    // Playlist metadata fetched, now add the files to it.
                    addFilesToPlaylist();
                }
                break;

            case PLAYLIST_METADATA_FAILED:
                state = PlaylistFetchState.FETCH_PLAYLIST_ERROR;
                spinner.setVisibility(View.GONE);
                String failedText = playlistType.equals("image")
                        ? getResources().getString(R.string.unable_to_add_files_to_album)
                        : getResources().getString(R.string.unable_to_add_files_to_playlist);
                Toast.makeText(AddToPlaylistActivity.this, failedText, Toast.LENGTH_LONG).show();
                finish();
                break;

            case PLAYLIST_UPDATE_SUCCEEDED:
                state = PlaylistFetchState.ADDED_TO_PLAYLIST;
                spinner.setVisibility(View.GONE);

                String successText = playlistType.equals("image")
                        ? getResources().getString(R.string.files_successfully_added_to_album)
                        : getResources().getString(R.string.files_successfully_added_to_playlist);
                Toast.makeText(AddToPlaylistActivity.this, successText, Toast.LENGTH_LONG).show();
                //Open appropriate activity with album/playlist details opened.
                openDetailsScreen(clickedPlaylist.getUid(), clickedPlaylist.getName());

                // smapiId may have been switched to MOB20121 by updateSmapiGroup before this
                // point.
                AnalyticsEvent an = AnalyticsEvent.values()[smapiId];
                AnalyticsUtils.sendEvent(an, smapiContent);
                an.context = null;
                finish();
                break;

            case PLAYLIST_UPDATE_FAILED:
                state = PlaylistFetchState.ADD_TO_PLAYLIST_ERROR;
                spinner.setVisibility(View.GONE);
                failedText = playlistType.equals("image")
                        ? getResources().getString(R.string.unable_to_add_files_to_album)
                        : getResources().getString(R.string.unable_to_add_files_to_playlist);
                Toast.makeText(AddToPlaylistActivity.this, failedText, Toast.LENGTH_LONG).show();
                finish();
                break;
        }
    }

    private void openDetailsScreen(String uid, String name) {
        Intent intent = null;
        if (playlistType.equals("image")) {
            intent = new Intent(AddToPlaylistActivity.this, PhotosActivity.class);
            intent.putExtra("EXTRA_NEW_MODE", ViewMode.PHOTO_PLAYLIST_DETAILS_MODE);
        } else if (playlistType.equals("video")) {
            intent = new Intent(AddToPlaylistActivity.this, VideosActivity.class);
            intent.putExtra("EXTRA_NEW_MODE", ViewMode.VIDEO_PLAYLIST_DETAILS_MODE);
        } else if (playlistType.equals("music")) {
            intent = new Intent(AddToPlaylistActivity.this, MusicActivity.class);
            intent.putExtra("EXTRA_NEW_MODE", ViewMode.MUSIC_PLAYLIST_DETAILS_MODE);
        }
        // CLEAR_TOP reuses a running instance of the details activity and finishes the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("EXTRA_PLAYLIST_UID", uid);
        startActivity(intent);
    }

    private void showPlaylists() {
        // The cursor is handed to the adapter and stays open while the list shows it. onDestroy
        // releases it.
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor playlists = PlaylistTable.queryByType(db, playlistType);
        playlistAdapter = new MediaAlbumListAdapter(this, playlists, false,playlistType);
        playlistsList.setAdapter(playlistAdapter);
        playlistsList.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != playlistAdapter) {
            playlistAdapter.changeCursor(null);
        }
    }
}
