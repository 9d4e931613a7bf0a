/*
 * Dialog activity that renames an existing playlist or album. It reads the uid and type from the
 * intent and shows the current name loaded from the database. On confirm, startRename posts
 * PLAYLIST_RENAME to the service over the event bus, and PlaylistRenameState switches the view to
 * a spinner. handleEvent reacts to update results only while RENAMING: it returns the new name as
 * RESULT_OK, or a cancel, and closes either way. A result under request code 36859 either reopens
 * name entry or closes the dialog.
 */
package com.ixvoza.cloud.ui.playlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.CursorUtils;

import java.util.Map;

public class RenamePlaylistActivity extends BaseActivity {
    private ProgressBar spinner;
    private Button cancelButton, renameButton;
    private TextView titleText;
    EditText nameField;
    private String playlistUid;
    String playlistType;
    /**
     * Name sent by startRename and returned in the result; recovered from the field after
     * recreation.
     */
    String newName;
    /**
     * Ordinal into AnalyticsEvent.values(); UNKNOWN's ordinal when the extra is missing.
     */
    int smapiId;
    Map smapiContent;
    private PlaylistRenameState state = PlaylistRenameState.PRE_RENAME;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_rename_activity);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        }

        // Default result, so backing out or closing early reports a cancel; only a successful
        // rename replaces it.
        setResult(Activity.RESULT_CANCELED);

        // Get extras
        playlistUid = getIntent().getStringExtra("EXTRA_PLAYLIST_UID");
        playlistType = getIntent().getStringExtra("EXTRA_PLAYLIST_TYPE");

        // Initialise view objects
        spinner = (ProgressBar) findViewById(R.id.spinner);
        titleText = (TextView) findViewById(R.id.title);
        nameField = (EditText) findViewById(R.id.name);
        renameButton = (Button) findViewById(R.id.rename);
        cancelButton = (Button) findViewById(R.id.cancel);
        smapiId = getIntent().getIntExtra("EXTRA_SMAPI_ID", AnalyticsEvent.UNKNOWN.ordinal());
        smapiContent = (Map) getIntent().getSerializableExtra("EXTRA_SMAPI_CONTENT");

        // Restored state
        if (savedInstanceState != null) {
            // Restored before updateViewState runs at the end of onCreate, so a rename still in
            // flight reopens with the spinner showing.
            state = (PlaylistRenameState) savedInstanceState.getSerializable("STATE_KEY_RENAME_STATE");
        }
        String text;
        // "image" gets album wording; every other type gets playlist wording.
        if (playlistType.equals("image")) {
            text = getResources().getString(R.string.new_album_name);
        } else {
            text = getResources().getString(R.string.new_playlist_name);
        }
        nameField.setHint(text);

        // Get current playlist name
        text = loadPlaylistName();
        titleText.setText(text);
        // Lets a long name scroll inside the title view.
        titleText.setMovementMethod(new ScrollingMovementMethod());

        // Set listeners
        cancelButton.setOnClickListener(new RenamePlaylistCloseListener(this));
        renameButton.setOnClickListener(new RenamePlaylistConfirmListener(this));

        updateViewState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("STATE_KEY_RENAME_STATE", state);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after super, which restores the view hierarchy, so the field already holds the text
        // the user typed.
        newName = nameField.getText().toString();
    }

    /**
     * Scans every playlist of the current type and compares names exactly, case included, so
     * "Rock" does not match "rock". The argument is compared as given, without trimming.
     */
    final boolean isNameUsed(String playlistName) {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = PlaylistTable.queryByType(db, playlistType);
            while (cursor.moveToNext()) {
                PlayListDefinition playlistDef = PlaylistTable.fromCursor(cursor);
                if (playlistName.equals(playlistDef.getName())) {
                    // Returning here still runs the finally block, which closes the cursor.
                    return true;
                }
            }
        } finally {
            CursorUtils.close(cursor);
        }
        return false;
    }

    /**
     * When idle, GONE removes the spinner from layout; while renaming, INVISIBLE on the field
     * keeps its space.
     */
    private void updateViewState() {
        if (state.equals(PlaylistRenameState.RENAMING)) {
            renameButton.setEnabled(false);
            cancelButton.setEnabled(false);
            spinner.setVisibility(View.VISIBLE);
            nameField.setVisibility(View.INVISIBLE);
        } else {
            renameButton.setEnabled(true);
            cancelButton.setEnabled(true);
            spinner.setVisibility(View.GONE);
            nameField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends newName as it stands, so it must hold the chosen name before this call. State is set
     * first, so saved state and handleEvent see RENAMING.
     */
    final void startRename() {
        // Change state
        state = PlaylistRenameState.RENAMING;
        //updateViewState
        updateViewState();
        // Start update service to rename the playlist
        Bundle bundle = new Bundle();
        bundle.putString(CloudEventType.PLAYLIST_UID.toString(), playlistUid);
        bundle.putString(CloudEventType.PLAYLIST_TYPE.toString(), playlistType);
        bundle.putString(CloudEventType.PLAYLIST_NAME.toString(), newName);
        getEventBus().postToService(CloudEventType.PLAYLIST_RENAME, bundle);
    }

    private String loadPlaylistName() {
        SQLiteDatabase db = CloudApplication.getInstance().getSessionManager().getReadableDatabase();
        return PlaylistTable.getNameByUid(db, playlistUid);
    }

    @Override
    public void onBackPressed() {
        // Closes even while a rename is in flight; the result stays RESULT_CANCELED unless a
        // success already set OK.
        finish();
    }

    @Override
    public void handleEvent(CloudEventType event, Bundle args) {
        super.handleEvent(event, args);
        switch (event) {
            case PLAYLIST_UPDATE_SUCCEEDED:
                // The state check ignores update events that arrive while this screen is not
                // renaming.
                if (state == PlaylistRenameState.RENAMING) {
                    Toast.makeText(this, getResources().getString(playlistType.equals("image") ? R.string.album_renamed : R.string.playlist_renamed),
                            Toast.LENGTH_LONG).show();

                    // Reuses the launching intent, so its original extras are returned along with
                    // the new name.
                    Intent intent = getIntent();
                    intent.putExtra("EXTRA_PLAYLIST_NAME", newName);
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                }
                break;
            case PLAYLIST_UPDATE_FAILED:
                if (state == PlaylistRenameState.RENAMING) {
                    Toast.makeText(this, getResources()
                                    .getString(playlistType.equals("image")
                                            ? R.string.unable_to_rename_album
                                            : R.string.unable_to_rename_playlist),
                            Toast.LENGTH_LONG).show();

                    setResult(Activity.RESULT_CANCELED);
                    //In case of error close the rename dialog
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only request code 36859 is handled; results for any other code are ignored.
        if (reqCode == 36859) {
            // RESULT_OK returns to PRE_RENAME so the name field and buttons come back; any other
            // result code closes the dialog.
            if (resCode == RESULT_OK) {
                // Show playlist name options UI again
                state = PlaylistRenameState.PRE_RENAME;
                updateViewState();
            } else {
                // Otherwise close activity.
                finish();
            }
        }
    }
}
