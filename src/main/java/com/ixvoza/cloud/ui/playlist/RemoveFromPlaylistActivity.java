/*
 * Dialog activity that confirms, then removes, selected files from a playlist or album. onCreate
 * reads the type, file ids and smapi data from the intent and shows plural messages. startRemove
 * finds the playlist through the files' element rows and posts PLAYLIST_REMOVE_FILES to the
 * service over the event bus. handleEvent then advances PlaylistRemoveState: a failed update
 * closes the dialog at once. A successful update sends the analytics event and requests fresh
 * metadata, closing when that reply or its failure arrives. State and playlist definition are
 * saved so a recreated dialog resumes its progress view.
 */
package com.ixvoza.cloud.ui.playlist;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveFromPlaylistActivity extends BaseActivity {
    private ProgressBar spinner;
    private Button okButton;
    private Button cancelButton;
    private TextView selectedItemsText;
    private TextView notDeletedText;
    private String playlistType;
    /**
     * Ids passed to PlaylistElementsDao.queryByIds; the list's size drives every plural message.
     */
    private List fileIds;
    /**
     * Index into AnalyticsEvent.values(). It falls back to UNKNOWN's ordinal when the extra is
     * missing, and transferSmapiContent can switch it to MOB20126.
     */
    private int smapiId;
    private Map smapiContent;
    /**
     * Drives both the UI restored in onCreate and which metadata events close the dialog.
     */
    private PlaylistRemoveState state = PlaylistRemoveState.PRE_REMOVE;
    /**
     * Set by startRemove and saved in the bundle, since requestMetadata needs its uid after
     * recreation.
     */
    private PlayListDefinition playlistDefinition = null;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_from_playlist_activity);
        // Only on versions strictly above Honeycomb, the dialog ignores taps outside it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        }

        // Initialise view objects
        spinner = (ProgressBar) findViewById(R.id.spinner);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        selectedItemsText = (TextView) findViewById(R.id.selected_items);
        notDeletedText = (TextView) findViewById(R.id.not_deleted);
        // Get extras
        playlistType = getIntent().getStringExtra("EXTRA_PLAYLIST_TYPE");
        fileIds = (ArrayList) getIntent().getSerializableExtra("EXTRA_FILE_IDS");
        smapiId = getIntent().getIntExtra("EXTRA_SMAPI_ID", AnalyticsEvent.UNKNOWN.ordinal());
        smapiContent = (Map) getIntent().getSerializableExtra("EXTRA_SMAPI_CONTENT");
        // The count serves as both plural selector and format argument, so three photos pick the
        // plural form for 3 and insert 3 into it. A type other than image, video or music leaves
        // the layout's texts unchanged.
        String text, textNotDeleted;
        // Determine what selected items and files will not be deleted message to show
        if (playlistType.equals("image")) {
            // Set selected items message
            text = getResources().getQuantityString(R.plurals.selected_items_will_be_removed_plural_photos, fileIds.size(), fileIds.size());
            selectedItemsText.setText(text);
            // Set files will not be deleted message
            textNotDeleted = getResources().getQuantityString(R.plurals.will_not_be_deleted_plural_photos, fileIds.size(), fileIds.size());
            notDeletedText.setText(textNotDeleted);
        } else if (playlistType.equals("video")) {
            // Set selected items message
            text = getResources().getQuantityString(R.plurals.selected_items_will_be_removed_plural_videos, fileIds.size(), fileIds.size());
            selectedItemsText.setText(text);
            // Set files will not be deleted message
            textNotDeleted = getResources().getQuantityString(R.plurals.will_not_be_deleted_plural_videos, fileIds.size(), fileIds.size());
            notDeletedText.setText(textNotDeleted);
        } else if (playlistType.equals("music")) {
            // Set selected items message
            text = getResources().getQuantityString(R.plurals.selected_items_will_be_removed_plural_music, fileIds.size(), fileIds.size());
            selectedItemsText.setText(text);
            // Set files will not be deleted message
            textNotDeleted = getResources().getQuantityString(R.plurals.will_not_be_deleted_plural_music, fileIds.size(), fileIds.size());
            notDeletedText.setText(textNotDeleted);
        }
        // Set listeners
        cancelButton.setOnClickListener(new RemoveFromPlaylistCloseListener(this));
        okButton.setOnClickListener(new RemoveFromPlaylistConfirmListener(this));
        // State
        if (savedInstanceState != null) {
            playlistDefinition = (PlayListDefinition) savedInstanceState.getSerializable("STATE_KEY_PLAYLIST_DEFINITION");
            state = (PlaylistRemoveState) savedInstanceState.getSerializable("STATE_KEY_STATE");
        }
        // Only the three in-flight states redraw. PRE_REMOVE and the finished or error states keep
        // the confirmation view.
        switch (state) {
            case REMOVING:
                showRemoving();
                break;
            case REMOVED:
                showRemoving();
                // A restored REMOVED state reissues the metadata request, which moves to
                // REREQUESTING so the reply closes the dialog.
                requestMetadata();
                break;
            case REREQUESTING:
                showRemoving();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("STATE_KEY_PLAYLIST_DEFINITION", playlistDefinition);
        savedInstanceState.putSerializable("STATE_KEY_STATE", state);
    }

    /**
     * Sends the event chosen by smapiId with smapiContent, then moves that event's context to
     * MOB20126 and clears it on the original. It then points smapiId at MOB20126, so a later
     * successful update sends MOB20126 carrying the moved context.
     */
    final void transferSmapiContent() {
        // Retrieve original context from removal event
        AnalyticsEvent originalRemovalEvent = AnalyticsEvent.values()[smapiId];
        AnalyticsUtils.sendEvent(originalRemovalEvent, smapiContent);
        // Transfer original removal context to update playlist events
        AnalyticsEvent.MOB20126.context = originalRemovalEvent.context;
        // Clear out original smapi removal context
        originalRemovalEvent.context = null;
        // Set id to update playlist smapi id
        smapiId = AnalyticsEvent.MOB20126.ordinal();
    }

    /**
     * Reads the playlist uid from the first element row returned for fileIds, so the whole
     * selection is taken as one playlist. Returns null when no row matches or the column is
     * absent.
     */
    private String queryPlaylistUid() {
        String playlistUid = null;
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = PlaylistElementsDao.queryByIds(db, fileIds);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(PlaylistElementsColumns.PLAYLIST_UID.toString());
                if (columnIndex != -1) playlistUid = cursor.getString(columnIndex);
            }
        } finally {
            // Closing in finally also runs when the query or a cursor read throws.
            CursorUtils.close(cursor);
        }
        return playlistUid;
    }

    /**
     * Returns null when no playlist row has that uid; otherwise converts the first row.
     */
    private PlayListDefinition loadPlaylistDefinition(String playlistUid) {
        PlayListDefinition playlistDef = null;
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor playlistCursor = null;
        try {
            playlistCursor = PlaylistTable.queryByUid(db, playlistUid);
            if (playlistCursor.moveToFirst()) {
                playlistDef = PlaylistTable.fromCursor(playlistCursor);
            }
        } finally {
            CursorUtils.close(playlistCursor);
        }
        return playlistDef;
    }

    /**
     * Hides both buttons so removal can't be confirmed twice, and INVISIBLE keeps their space so
     * the layout stays put. "music" gets playlist wording; every other type gets album wording.
     */
    private void showRemoving() {
        spinner.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.INVISIBLE);
        if ("music".equals(playlistType)) {
            selectedItemsText.setText(getResources().getQuantityString(R.plurals.playlist_remove_file_message, fileIds.size(), fileIds.size()));
        } else {
            selectedItemsText.setText(getResources().getQuantityString(R.plurals.album_remove_file_message, fileIds.size(), fileIds.size()));
        }
        notDeletedText.setVisibility(View.INVISIBLE);
    }

    /**
     * State is set before any work, so onSaveInstanceState and the restore switch see REMOVING
     * from here on.
     */
    final void startRemove() {
        // Change state
        state = PlaylistRemoveState.REMOVING;
        // Update UI to show removing
        showRemoving();
        // Load details about playlist
        String playlistUid = queryPlaylistUid();
        // The lines below read playlistDefinition directly, so fileIds must resolve to an element
        // row whose playlist exists.
        playlistDefinition = loadPlaylistDefinition(playlistUid);
        // Start update service to remove files from playlist
        Bundle bundle = new Bundle();
        // Tags the request with the simple class name "RemoveFromPlaylistActivity".
        bundle.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), RemoveFromPlaylistActivity.class.getSimpleName());
        bundle.putString(CloudEventType.PLAYLIST_UID.toString(), playlistDefinition.getUid());
        bundle.putString(CloudEventType.PLAYLIST_NAME.toString(), playlistDefinition.getName());
        bundle.putString(CloudEventType.PLAYLIST_TYPE.toString(), playlistType);
        // Get every file path string for the file id's
        bundle.putSerializable(CloudEventType.PLAYLIST_FILES_PATHS.toString(), buildFilePaths(fileIds));
        // handleEvent acts on the PLAYLIST_UPDATE_SUCCEEDED or PLAYLIST_UPDATE_FAILED event that
        // follows.
        getEventBus().postToService(CloudEventType.PLAYLIST_REMOVE_FILES, bundle);
    }

    /**
     * REREQUESTING marks that the next metadata reply or failure should close the dialog. The
     * request reuses the uid of the playlist stored by startRemove.
     */
    private void requestMetadata() {
        // Change state
        state = PlaylistRemoveState.REREQUESTING;
        // Start service
        Bundle args = new Bundle();
        args.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), RemoveFromPlaylistActivity.class.getSimpleName());
        args.putString(CloudEventType.PLAYLIST_UID.toString(), playlistDefinition.getUid());
        getEventBus().postToService(CloudEventType.PLAYLIST_METADATA, args);
    }

    /**
     * Keys and values are "repository:parentPath", so two selected files with the same name keep
     * both. Repository "r1" with parent "/music" gives "r1:/music".
     */
    private HashMap buildFilePaths(List fileIds) {

        HashMap filePaths = new HashMap(fileIds.size());

        // Map each file's "repository:parentPath" to itself
        if (fileIds != null) {
            // Rows come from the same element query as queryPlaylistUid; an empty result yields an
            // empty map.
            SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = PlaylistElementsDao.queryByIds(db, fileIds);
                BridatoFile file;
                // The cursor starts before the first row, so moveToNext visits every row once.
                while (cursor.moveToNext()) {
                    file = new BridatoFile(cursor);
                    // Key and value are the same string, so files in one folder collapse to a
                    // single entry. For example, two files under repository "r1" and parent
                    // "/music" leave just "r1:/music".
                    filePaths.put(file.repository + ":" + file.parentPath, (file.repository + ":" + file.parentPath));
                }
            } finally {
                CursorUtils.close(cursor);
            }
        }

        return filePaths;
    }


    @Override
    public void handleEvent(CloudEventType event, Bundle args) {
        // The base activity handles the event first; the cases below only add playlist behaviour.
        super.handleEvent(event, args);
        switch (event) {
            case PLAYLIST_UPDATE_SUCCEEDED:
                // REMOVED is held only briefly, because requestMetadata below switches to
                // REREQUESTING.
                state = PlaylistRemoveState.REMOVED;
                String successText = "";
                if (playlistType.equals("image")) {
                    successText = getResources().getString(R.string.items_successfully_removed_from_album);
                } else {
                    successText = getResources().getString(R.string.items_successfully_removed_from_playlist);
                }
                Toast.makeText(this, successText,
                        Toast.LENGTH_LONG).show();
                requestMetadata();
                // Retrieve original context from removal event
                AnalyticsEvent originalRemovalEvent = AnalyticsEvent.values()[smapiId];
                AnalyticsUtils.sendEvent(originalRemovalEvent, smapiContent);
                // Clear out original smapi removal context
                originalRemovalEvent.context = null;
                break;
            // No metadata refresh follows a failure; the dialog closes right after the toast.
            case PLAYLIST_UPDATE_FAILED:
                state = PlaylistRemoveState.REMOVE_ERROR;
                String errorText = "";
                if (playlistType.equals("image")) {
                    errorText = getResources().getString(R.string.unable_to_remove_items_from_album);
                } else {
                    errorText = getResources().getString(R.string.unable_to_remove_items_from_playlist);
                }
                Toast.makeText(this, errorText,
                        Toast.LENGTH_LONG).show();
                //In case of error close the dialog
                finish();
                break;
            case PLAYLIST_METADATA_RECEIVED:
                // Only a reply while this screen awaits metadata closes it, and the state becomes
                // REREQUESTED either way.
                if (state == PlaylistRemoveState.REREQUESTING) {
                    finish();
                }
                state = PlaylistRemoveState.REREQUESTED;
                break;
            case PLAYLIST_METADATA_FAILED:
                // Same rule on failure: close only while waiting, then record REREQUEST_ERROR.
                if (state == PlaylistRemoveState.REREQUESTING) {
                    finish();
                }
                state = PlaylistRemoveState.REREQUEST_ERROR;
                break;
        }
    }
}
