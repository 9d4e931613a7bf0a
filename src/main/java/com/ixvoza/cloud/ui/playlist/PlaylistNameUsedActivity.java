/*
 * Dialog shown when a chosen playlist or album name already exists. It uses album wording for the
 * "image" type and playlist wording for every other type, and wires the rename and cancel buttons
 * to their listeners. The result defaults to RESULT_CANCELED, so closing the dialog without
 * another result reports a cancel.
 */
package com.ixvoza.cloud.ui.playlist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.ui.BaseActivity;

public class PlaylistNameUsedActivity extends BaseActivity {

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_name_used_activity);
        // Touch-outside dismissal is turned off only on versions strictly above Honeycomb.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        }
        setResult(RESULT_CANCELED, new Intent());
        // Get Extras
        String playlistType = getIntent().getStringExtra("EXTRA_PLAYLIST_TYPE");
        // Init views
        TextView nameUsedText = (TextView) findViewById(R.id.name_used);
        Button renameButton = (Button) findViewById(R.id.rename);
        Button cancelButton = (Button) findViewById(R.id.cancel);
        // Set name used text
        if (playlistType.equals("image")) {
            nameUsedText.setText(getResources().getString(R.string.name_used_album_text));
        } else {
            nameUsedText.setText(getResources().getString(R.string.name_used_playlist_text));
        }
        // Set listeners
        cancelButton.setOnClickListener(new PlaylistNameUsedCloseListener(this));
        renameButton.setOnClickListener(new PlaylistNameUsedOkListener(this));
    }
}
