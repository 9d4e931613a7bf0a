/*
 * Shows one file's actions in an activity styled as a menu. onCreate reads the file from the
 * launching intent, fills in the title and thumbnail, and wires each button to a listener that
 * receives this activity. The share button appears only when the file's mime type falls into a
 * category whose sharing setting is on. Debug mode in CloudApplication is on while this activity
 * is in the foreground.
 */
package com.ixvoza.cloud.ui.contextmenu;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

/**
 * Presents Context Menu as Activity.
 */
public class ContextMenu extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.context_menu_activity);

        // Expects a BridatoFile under "FILE_DATA"; a missing extra yields null and the activity
        // closes.
        BridatoFile fileData = (BridatoFile)getIntent()
                .getSerializableExtra("FILE_DATA");

        if (fileData == null) {
            //data is pass wrong, just close activity
            finish();
            // The return is needed because finish() does not end onCreate; without it the null
            // file would be dereferenced below.
            return;
        }

        ((TextView)findViewById(R.id.context_menu_title)).setText(fileData.name);

        // Uses the same display call as the grid adapters, but here the placeholder icon is chosen
        // from the mime type rather than from the name.
        ThumbnailLoader
                .displayThumbnail((ImageView)findViewById(R.id.context_menu_thumbnail),
                        IconResolver.getIconResource(fileData.mimeType, R.drawable.icn_file_generic),
                        fileData.squareAlternate, fileData.repository, fileData.getPath(false),
                        fileData.thumbnail);

        setupButtons(fileData.mimeType);

    }

    /**
     * Sets up buttons
     *
     * @param mimeType of file
     */
    private void setupButtons(String mimeType) {
        Button cancelButton = (Button)findViewById(R.id.context_menu_cancel_button);
        cancelButton.setOnClickListener(new BackClickListener(ContextMenu.this));

        Button downloadButton = (Button)findViewById(R.id.context_menu_download_item);
        downloadButton
                .setOnClickListener(new DownloadClickListener(ContextMenu.this));

        Button shareButton = (Button)findViewById(R.id.context_menu_share_item);
        // Download, delete, info and cancel always get listeners. Share is the only button that
        // can be hidden, and its divider is hidden with it so no stray line remains.
        if (isShareable(mimeType)) {

            shareButton
                    .setOnClickListener(new ShareItemClickListener(ContextMenu.this));
        } else {
            shareButton.setVisibility(View.GONE);
            findViewById(R.id.context_menu_share_item_divider).setVisibility(View.GONE);
        }

        Button deleteButton = (Button)findViewById(R.id.context_menu_delete_item);
        deleteButton
                .setOnClickListener(new DeleteItemClickListener(ContextMenu.this));

        Button infoButton = (Button)findViewById(R.id.context_menu_info_item);
        infoButton
                .setOnClickListener(new InfoItemClickListener(ContextMenu.this));
    }

    /**
     * Get information if given file mime is shareable or not
     * @param mimeType - file mime
     * @return true of it can be added to share or false otherwise
     */
    private boolean isShareable(String mimeType) {
        boolean isShareable = false;
        // A null or empty mime type is never shareable, and in that case the preferences are not
        // read.
        if (!TextUtils.isEmpty(mimeType)) {
            SettingsStore settingsStore = CloudApplication.getInstance().getPreferences();
            // A category needs both a match and its own setting: a type classed as video is
            // shareable only while video sharing is enabled, even if photo sharing is on. This
            // runs only from onCreate, so a later settings change does not affect an open menu.
            if ((IconResolver.isImage(mimeType) && settingsStore.isEnableSharingPhotos())
                    || (IconResolver.isVideo(mimeType) && settingsStore
                    .isEnableSharingVideos()) || (IconResolver.isAudio(mimeType) && settingsStore
                    .isEnableSharingMusic()) || (IconResolver.isDocument(mimeType) && settingsStore
                    .isEnableSharingFiles())) {
                isShareable = true;
            }
        }
        return isShareable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CloudApplication.enableDebug();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turning debug off here pairs with turning it on in onResume, so it stays on only while
        // this activity is in front.
        CloudApplication.disableDebug();
    }
}
