package com.ixvoza.cloud.ui.playlist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialog for naming a new playlist or album and creating it from the given files.
 */
@SuppressLint("NewApi")
public class CreateNewPlaylistActivity extends BaseActivity {

    /** Extra: type of playlist ("image", "video" or "music"). */
    static final String EXTRA_PLAYLIST_TYPE = "EXTRA_PLAYLIST_TYPE";
    /** Extra: database identifiers of files to be added to the new playlist. */
    static final String EXTRA_FILE_IDS = "EXTRA_FILE_IDS";
    /** Extra: indicating files provided with {@link #EXTRA_FILE_IDS} are to be looked up in playlist elements table */
    private static final String EXTRA_FILE_IDS_ARE_FROM_PLAYLIST = "EXTRA_FILE_IDS_ARE_FROM_PLAYLIST";

    public static final String EXTRA_SMAPI_ID = "EXTRA_SMAPI_ID";
    public static final String EXTRA_SMAPI_CONTENT = "EXTRA_SMAPI_CONTENT";

    private static final String STATE_KEY_CREATE_STATE = "STATE_KEY_CREATE_STATE";
    /**
     * Request code matched in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_PLAYBACK = 3685;

    /** Widget for entering playlist name. */
    EditText nameInput;
    /** Widget presenting dialog title. */
    private TextView titleView;
    /** Widget showing progress spinner when operation is in progress. */
    private ProgressBar spinner;
    /** Widget with cancel button. */
    private Button cancelButton;
    /** Widget with create button. */
    private Button createButton;

    // Dynamic instance parameters

    /** Current state of the create playlist workflow. */
    private PlaylistCreationState state = PlaylistCreationState.PRE_CREATE;
    // Parameters of the operations, extracted from activity's intent.

    /** Type of PLAYLIST from where to fetch actual playlists for dialog. */
    String playlistType;
    /** List of files uids specifying files to be added to playlist. */
    private List fileIds;
    private boolean filesFromPlaylist;

    private int smapiId;
    private Map smapiContent;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.create_new_playlist_activity);
        if (Build.VERSION.SDK_INT > 11) {
            setFinishOnTouchOutside(false);
        }

        // Extract parameters
        playlistType = getIntent().getStringExtra(EXTRA_PLAYLIST_TYPE);
        fileIds = (ArrayList) getIntent().getSerializableExtra(EXTRA_FILE_IDS);
        filesFromPlaylist = getIntent().getBooleanExtra(EXTRA_FILE_IDS_ARE_FROM_PLAYLIST, false);
        smapiId = getIntent().getIntExtra(EXTRA_SMAPI_ID, AnalyticsEvent.UNKNOWN.ordinal());
        smapiContent = (Map) getIntent().getSerializableExtra(EXTRA_SMAPI_CONTENT);

        //Access widgets
        spinner = (ProgressBar) findViewById(R.id.spinner);
        titleView = (TextView) findViewById(R.id.title);
        nameInput = (EditText) findViewById(R.id.name);
        cancelButton = (Button) findViewById(R.id.cancel);
        createButton = (Button) findViewById(R.id.create);
        cancelButton.setOnClickListener(new CreateNewPlaylistCancelListener(this));

        // Initialize panel elements.
        String dialogTitle;
        String editText;
        if (playlistType.equals("image")) {
            dialogTitle = getResources().getString(R.string.create_new_album);
            editText = getResources().getString(R.string.new_album_name);
        } else {
            dialogTitle = getResources().getString(R.string.create_new_playlist);
            editText = getResources().getString(R.string.new_playlist_name);
        }
        titleView.setText(dialogTitle);
        nameInput.setHint(editText);

        // Extract instance parameters.
        if (savedState != null) {
            state = (PlaylistCreationState) savedState.getSerializable(STATE_KEY_CREATE_STATE);
        }
        // A dialog recreated while CREATING comes back in busy mode instead of allowing a second
        // request.
        setBusy(state.equals(PlaylistCreationState.CREATING));

        // Must run after the state is restored, since the button depends on it as well as on the
        // name.
        updateCreateButton(nameInput.getText().toString());
        nameInput.addTextChangedListener(new CreateNewPlaylistTextWatcher(this));
        createButton.setOnClickListener(new CreateNewPlaylistSaveListener(this));

        // Runs on every onCreate.
        updateSmapiGroup();
    }

    /**
     * Does nothing when no content map was passed. Otherwise it sends the caller's event with
     * "group-status" "new" and makes MOB20121 the event sent on success.
     */
    private void updateSmapiGroup() {
        AnalyticsEvent an = AnalyticsEvent.values()[smapiId];
        if (smapiContent != null) {
            smapiContent.put("group-status" , "new");
            AnalyticsUtils.sendEvent(an, smapiContent);
            // The context is copied before it is cleared on the original event.
            AnalyticsEvent.MOB20121.context = an.context;
            an.context = null;
            smapiId = AnalyticsEvent.MOB20121.ordinal();
            smapiContent.remove("group-status");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK returns to the editable state. Any other result, including cancel, closes the
        // dialog.
        if (requestCode == ACTIVITY_REQUEST_PLAYBACK) {
            if (resultCode == RESULT_OK) {
                // Request succeeded, go back to not busy state.
                state = PlaylistCreationState.PRE_CREATE;
                setBusy(false);
            } else {
                // Otherwise close the entire dialog.
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY_CREATE_STATE, state);
    }

    /**
     * Exact, case-sensitive comparison against the playlists of this type in the local database
     * only. The cursor is closed even on early return.
     */
    final boolean playlistNameExists(String name) {
        // Check for duplicate by scanning through playlists of this type in the database
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor cr = null;
        try {
            cr = PlaylistTable.queryByType(db, playlistType);
            while (cr.moveToNext()) {
                // Convert record to playlist definition object
                PlayListDefinition definition = PlaylistTable.fromCursor(cr);
                if (name.equals(definition.getName())) {
                    return true;
                }
            }
        } finally {
            CursorUtils.close(cr);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Close and do nothing.
        finish();
    }

    /**
     * Change dialog into busy mode.
     *
     * @param busy whether an operation is in progress
     */
    private void setBusy(boolean busy) {

        if (busy) {
            createButton.setEnabled(false);
            cancelButton.setEnabled(false);
            spinner.setVisibility(View.VISIBLE);
            nameInput.setVisibility(View.INVISIBLE);
        } else {
            createButton.setEnabled(true);
            cancelButton.setEnabled(true);
            spinner.setVisibility(View.INVISIBLE);
            nameInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update enabled state of the 'Create' button depending on the value of the playlist name.
     */
    final void updateCreateButton(String name) {
        // Create is enabled only for a non-empty name while in PRE_CREATE, so editing during
        // creation cannot re-enable it.
        if (!TextUtils.isEmpty(name) &&
                state.equals(PlaylistCreationState.PRE_CREATE)) {
            createButton.setEnabled(true);
        } else {
            createButton.setEnabled(false);
        }
        return;
    }

    /**
     * Start actual playlist creation workflow once name is chosen and validated.
     */
    final void createPlaylist(String name) {
        // The state is set first so a configuration change during the request restores busy mode.
        state = PlaylistCreationState.CREATING;
        setBusy(true);

        Bundle event = new Bundle();
        // Set name and type of the playlist to create.
        event.putString(CloudEventType.PLAYLIST_NAME.toString(), name);
        event.putString(CloudEventType.PLAYLIST_TYPE.toString(), playlistType);

        // Build array of file paths to be added to playlist.
        ArrayList paths = buildFilePaths(fileIds);
        // The paths come out in the order the query returns rows, not the order of fileIds.
        event.putStringArrayList(CloudEventType.PLAYLIST_FILES_PATHS.toString(), paths);

        getEventBus().postToService(CloudEventType.PLAYLIST_CREATION, event);
    }

    /**
     * Build list of repository-qualified file paths.
     */
    private ArrayList buildFilePaths(List files) {
        // Same lookup as in AddToPlaylistActivity, but it returns a list, so files with equal
        // names are all kept. A null list gives an empty list and runs no query.
        ArrayList paths = new ArrayList(files == null ? 0 : files.size());
        if (files != null) {
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            Cursor cr = null;
            // Fetch all of file records by their uids.
            try {
                if (filesFromPlaylist) {
                    cr = PlaylistElementsDao.queryByIds(db, files);
                } else {
                    cr = RemoteFileDao.queryFilesByIds(db, files);
                }
                while (cr.moveToNext()) {
                    // Access remote file descriptor.
                    BridatoFile file = new BridatoFile(cr);
                    paths.add(file.repository + ":" + file.getPath(filesFromPlaylist));
                }
            } finally {
                CursorUtils.close(cr);
            }
        }
        return paths;
    }

    @Override
    public void handleEvent(CloudEventType event, Bundle data) {
        super.handleEvent(event, data);
        switch (event) {

            case PLAYLIST_CREATION_SUCCEEDED:
                String successText = playlistType.equals("image")
                        ? getResources().getString(R.string.album_created)
                        : getResources().getString(R.string.playlist_created);
                Toast.makeText(CreateNewPlaylistActivity.this, successText, Toast.LENGTH_LONG).show();
                // The new playlist's uid and name come from the result bundle, not from the
                // entered name.
                PlayListDefinition playlistDefinition = (PlayListDefinition) data.getSerializable(CloudEventType.PLAYLIST_DEFINITION.toString());
                //Open appropriate activity with album/playlist details opened.
                openDetailsScreen(playlistDefinition.getUid(),playlistDefinition.getName());

                // smapiId is MOB20121 here if updateSmapiGroup had content to send.
                AnalyticsEvent an = AnalyticsEvent.values()[smapiId];
                AnalyticsUtils.sendEvent(an, smapiContent);
                an.context = null;
                finish();
                break;

            // Display error and exit.
            case PLAYLIST_CREATION_FAILED:
                // On failure the dialog closes; the name is not offered for another try.
                String failedText = playlistType.equals("image")
                        ? getResources().getString(R.string.unable_to_create_album)
                        : getResources().getString(R.string.unable_to_create_playlist);
                Toast.makeText(CreateNewPlaylistActivity.this, failedText, Toast.LENGTH_LONG).show();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Launch appropriate activity to visualize playlist contents.
     *
     * @param playlistUid uid of the playlist which will be opened
     * @param playlistName name of the playlist which will be opened
     */
    private void openDetailsScreen(String playlistUid, String playlistName) {
        Intent intent = null;
        if (playlistType.equals("image")) {
            intent = new Intent(CreateNewPlaylistActivity.this, PhotosActivity.class);
            intent.putExtra("EXTRA_NEW_MODE", ViewMode.PHOTO_PLAYLIST_DETAILS_MODE);
        } else if (playlistType.equals("video")) {
            intent = new Intent(CreateNewPlaylistActivity.this, VideosActivity.class);
            intent.putExtra("EXTRA_NEW_MODE", ViewMode.VIDEO_PLAYLIST_DETAILS_MODE);
        } else if (playlistType.equals("music")) {
            intent = new Intent(CreateNewPlaylistActivity.this, MusicActivity.class);
            intent.putExtra("EXTRA_NEW_MODE", ViewMode.MUSIC_PLAYLIST_DETAILS_MODE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("EXTRA_PLAYLIST_UID", playlistUid);
        startActivity(intent);
    }
}
