/*
 * Confirms and runs the deletion of one playlist, named by uid and type in the intent. onCreate
 * restores the workflow state, reads the extras and fills the dialog from the local database: the
 * playlist's name for the title and question, and its item count for the note on files that stay.
 * startDelete switches to DELETING and posts a PLAYLIST_DELETE request through the event bus.
 * handleEvent closes the dialog on the service's success or failure reply, setting RESULT_OK only
 * on success.
 */
package com.ixvoza.cloud.ui.playlist;

import android.annotation.SuppressLint;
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
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.Map;

/**
 * Dialog box for playlist deletion confirmation.
 */
public class DeletePlaylistActivity extends BaseActivity {

    /** Extra: uid of the playlist to delete. */
    private static final String EXTRA_PLAYLIST_UID = "EXTRA_PLAYLIST_UID";
    /** Extra: type of playlist to delete. */
    private static final String EXTRA_PLAYLIST_TYPE = "EXTRA_PLAYLIST_TYPE";

    public static final String EXTRA_SMAPI_ID = "EXTRA_SMAPI_ID";
    public static final String EXTRA_SMAPI_CONTENT = "EXTRA_SMAPI_CONTENT";

    /**
     * The workflow state is stored under this key so a dialog recreated mid-request comes back
     * busy rather than clickable.
     */
    private static final String STATE_KEY_DELETE_STATE = "STATE_KEY_DELETE_STATE";

    /** Widget presenting dialog title. */
    private TextView titleView;
    /** Widget presenting playlist deletion confirmation question. */
    private TextView messageView;
    /** Widget telling how many files of the playlist will not be deleted. */
    private TextView notDeletedText;
    /** Widget with cancel button. */
    private Button cancelButton;
    /** Widget with delete button. */
    private Button deleteButton;
    /** Widget showing progress spinner when operation is in progress. */
    private ProgressBar spinner;

    // Dynamic instance parameters

    /** Current state of the playlist deletion workflow. */
    private PlaylistDeleteState state = PlaylistDeleteState.PRE_DELETE;
    // Parameters of the operations, extracted from activity's intent.

    /** UID of the playlist to delete. */
    private String playlistUid;
    /** Type of playlist to delete. */
    private String playlistType;

    int smapiId;
    Map smapiContent;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.playlist_delete_activity);
        if (Build.VERSION.SDK_INT > 11) {
            // The dialog can't be dismissed by a touch outside it, so a pending deletion can't be
            // abandoned that way.
            setFinishOnTouchOutside(false);
        }

        // Consider cancellation result by default.

        setResult(RESULT_CANCELED);

        // Extract operation parameters.
        if (savedState != null) {
            // Restored before updateButtons runs at the end of onCreate, so a dialog recreated
            // while DELETING reopens with both buttons disabled and the spinner showing.
            state = (PlaylistDeleteState) savedState.getSerializable(STATE_KEY_DELETE_STATE);
        }

        // Must be set before loadPlaylistName and updateNotDeletedText, since both query the
        // database by this uid.
        playlistUid = getIntent().getStringExtra(EXTRA_PLAYLIST_UID);

        // Required: onCreate and handleEvent call equals on it to choose album or playlist
        // wording.
        playlistType = getIntent().getStringExtra(EXTRA_PLAYLIST_TYPE);

        smapiId = getIntent().getIntExtra(EXTRA_SMAPI_ID, AnalyticsEvent.UNKNOWN.ordinal());
        smapiContent = (Map) getIntent().getSerializableExtra(EXTRA_SMAPI_CONTENT);

        // Access panel elements.
        spinner = (ProgressBar) findViewById(R.id.spinner);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        notDeletedText = (TextView) findViewById(R.id.not_deleted);
        deleteButton = (Button) findViewById(R.id.delete);
        cancelButton = (Button) findViewById(R.id.cancel);

        // Initialize panel parameters.

        String playlistName = loadPlaylistName();
        // The title shows the playlist's own name, which is also formatted into the confirmation
        // question below.
        titleView.setText(playlistName);
        String confirmationText = playlistType.equals("image")
                ? getResources().getString(R.string.delete_album_are_your_sure, playlistName)
                : getResources().getString(R.string.delete_playlist_are_your_sure, playlistName);
        messageView.setText(confirmationText);
        // Runs before updateButtons; the non-busy branch of updateButtons never touches
        // notDeletedText, so the visibility chosen here holds until a deletion starts.
        updateNotDeletedText();
        cancelButton.setOnClickListener(new DeletePlaylistCloseListener(this));

        // Install listener and enabled buttons.
        deleteButton.setOnClickListener(new DeletePlaylistConfirmListener(this));
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY_DELETE_STATE, state);
    }

    /**
     * Update panel to reflect current state.
     */
    private void updateButtons() {
        // Only DELETING counts as busy; every other state, including a fresh PRE_DELETE, shows the
        // enabled buttons and the question.
        if (state.equals(PlaylistDeleteState.DELETING)) {

            deleteButton.setEnabled(false);
            cancelButton.setEnabled(false);

            spinner.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            notDeletedText.setVisibility(View.GONE);

        } else {

            deleteButton.setEnabled(true);
            cancelButton.setEnabled(true);

            spinner.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // Close and do nothing.
        finish();
    }

    /**
     * Start playlist deletion workflow.
     */
    final void startDelete() {
        // State is changed before updateButtons so the panel switches to busy at once, and
        // onSaveInstanceState keeps DELETING across recreation.
        state = PlaylistDeleteState.DELETING;
        updateButtons();

        Bundle event = new Bundle();
        event.putString(CloudEventType.PLAYLIST_UID.toString(), playlistUid);
        event.putString(CloudEventType.PLAYLIST_TYPE.toString(), playlistType);
        // The reply arrives later through handleEvent as PLAYLIST_DELETE_SUCCEEDED or
        // PLAYLIST_DELETE_FAILED; until then both buttons stay disabled.
        getEventBus().postToService(CloudEventType.PLAYLIST_DELETE, event);
    }

    /**
     * Load name of the playlist with the given uid.
     */
    private String loadPlaylistName() {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        return PlaylistTable.getNameByUid(db, playlistUid);
    }

    @Override
    public void handleEvent(CloudEventType event, Bundle data) {
        // Events other than the two delete replies are ignored here after the base class has
        // handled them.
        super.handleEvent(event, data);
        switch (event) {
            case PLAYLIST_DELETE_SUCCEEDED:
                String successText = playlistType.equals("image")
                        ? getResources().getString(R.string.album_deleted)
                        : getResources().getString(R.string.playlist_deleted);
                Toast.makeText(DeletePlaylistActivity.this, successText, Toast.LENGTH_LONG).show();
                // This is the only place that sets RESULT_OK; failure, cancel and back press all
                // leave the RESULT_CANCELED set in onCreate.
                setResult(RESULT_OK);
                finish();
                break;

            // Display error and close
            case PLAYLIST_DELETE_FAILED:
                String failedText = playlistType.equals("image")
                        ? getResources().getString(R.string.unable_to_delete_album)
                        : getResources().getString(R.string.unable_to_delete_playlist);
                Toast.makeText(DeletePlaylistActivity.this, failedText, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    private void updateNotDeletedText() {

        String text = "";
        int visibility = View.GONE;

        // The element at index 1 of the returned array is taken as the playlist's file count.
        Number[] data = PlaylistTable.getSizeAndItemCount(CloudApplication.getInstance().getSessionManager().getReadableDatabase(), playlistUid);
        int fileCount = Math.round(data[1].longValue());
        // With zero files the note stays empty and hidden.
        if (fileCount > 0) {
            // When the type matches none of the three branches, the text stays empty yet the view
            // is still made visible.
            if ("image".endsWith(playlistType)) {
                // fileCount is passed twice: once to pick the plural form, once as the format
                // argument; for example, 3 photos selects the plural form and fills in 3.
                text = getResources().getQuantityString(R.plurals.will_not_be_deleted_plural_photos, fileCount, fileCount);
            } else if ("music".endsWith(playlistType)) {
                text = getResources().getQuantityString(R.plurals.will_not_be_deleted_plural_music, fileCount, fileCount);
            } else if ("video".endsWith(playlistType)) {
                text = getResources().getQuantityString(R.plurals.will_not_be_deleted_plural_videos, fileCount, fileCount);
            }
            visibility = View.VISIBLE;
        }

        notDeletedText.setText(text);
        notDeletedText.setVisibility(visibility);
    }
}
