/*
 * Validates the typed name when save is tapped. It then shows an error toast, opens the
 * name-in-use screen, or asks the activity to create the playlist. Checks run in order (empty,
 * forbidden characters, existing name), so only the first failing rule is reported.
 */
package com.ixvoza.cloud.ui.playlist;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixvoza.cloud.R;

import java.util.regex.Pattern;

class CreateNewPlaylistSaveListener implements View.OnClickListener {

    final CreateNewPlaylistActivity activity;

    CreateNewPlaylistSaveListener(CreateNewPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View arg0) {

        // Leading and trailing spaces are dropped, so a name of only spaces becomes empty and
        // fails the first check.
        String playlistName = activity.nameInput.getText().toString().trim();

        // Dismiss keyboard
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This runs before validation, so the keyboard is hidden whichever branch follows.
        imm.hideSoftInputFromWindow(activity.nameInput.getWindowToken(), 0);

        // Check for errors
        if (TextUtils.isEmpty(playlistName)) {
            String message = activity.getResources().getString(R.string.name_cannot_be_empty);

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else if (Pattern.compile("[\\*\\?\\|:;!@#\\$\\(\\)<>\\/\\\\\"\\'\\`~\\{\\}\\[\\]=\\+&\\^]").matcher(playlistName).find()) {
            // Reached when any listed symbol appears anywhere in the name; for example, "Road
            // Trip!" fails on the exclamation mark.
            String message = activity.getResources().getString(R.string.name_cannot_use_special_characters);

            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } else if (activity.playlistNameExists(playlistName)) {
            Intent intent = new Intent(activity, PlaylistNameUsedActivity.class);
            intent.putExtra("EXTRA_PLAYLIST_TYPE", activity.playlistType);
            // The result comes back to the activity's onActivityResult under request code 3685.
            activity.startActivityForResult(intent, 3685);
        } else {
            activity.createPlaylist(playlistName);
        }
    }
}
