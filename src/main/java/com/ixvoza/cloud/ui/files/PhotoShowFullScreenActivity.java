/*
 * Shows one photo full screen from a BridatoFile passed in the intent extras, loading it with
 * BitmapLoaderTask when both alternate ids are present and closing otherwise. The activity
 * registers itself as the image view's single-tap listener, and refresh toggles the action bar.
 * The remaining overrides give FileActionActivity fixed values for this screen.
 */
package com.ixvoza.cloud.ui.files;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.storage.DatabaseHelper;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.FileActionActivity;
import com.ixvoza.cloud.ui.media.photos.BitmapLoaderTask;
import com.ixvoza.cloud.ui.media.photos.PhotoFullScreenImageView;
import com.ixvoza.cloud.ui.media.photos.PhotosViewCallback;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * Displays a photo image.
 */

public class PhotoShowFullScreenActivity extends FileActionActivity implements PhotosViewCallback {

    private ProgressBar progressBar;
    private BridatoFile fileItem;
    private PhotoFullScreenImageView photoView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content.
        requestWindowFeature(9L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_fullscreen);

        photoView = (PhotoFullScreenImageView) findViewById(R.id.photo_fullscreen);

        final Bundle extras = getIntent().getExtras();
        // The extra SHOW_FILE_DATA is required; fromPlaylist is inherited and is false when the
        // extra is missing.
        fileItem = (BridatoFile) extras.getSerializable("SHOW_FILE_DATA");
        fromPlaylist = extras.getBoolean("FILE_DATA_FROM_PLAYLIST", false);

        // Both the square and the large alternate are needed by the loader; if either is empty,
        // the activity closes.
        if (!TextUtils.isEmpty(fileItem.squareAlternate) && !TextUtils.isEmpty(fileItem.largeAlternate)) {
            progressBar = (ProgressBar) findViewById(R.id.photos_fullscreen_progress_indicator);

            new BitmapLoaderTask(this, fileItem.squareAlternate, fileItem.largeAlternate,
                    photoView, fileItem.repository, fileItem.getPath(false), progressBar).execute();
        } else {
            AppLogger.warn("Can't display the image for alternateId " + fileItem.squareAlternate);
            finish();
        }

        // Capture single tap on image
        photoView.setPhotosViewSingleTouchedListener(this);
    }

    @Override
    public void setLoadingVisible(final boolean visible) {
        // not implemented
    }

    /**
     * Returns the image file item.
     *
     * @return the file item that needs to be displayed.
     */
    @Override
    public BridatoFile getCurrentFile() {
        return fileItem;
    }

    @Override
    public void refresh() {
        final ActionBar actionBar = getSupportActionBar();
        // Each call flips the action bar between shown and hidden.
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }

    @Override
    public String getFileCategory() {
        return "image/";
    }

    @Override
    public DatabaseHelper getDatabaseHelper() {
        return CloudApplication.getInstance().getSessionManager();
    }

    @Override
    public String getScreenName() {
        return "cloud-photos";
    }

    /**
     * Gets the display context.
     *
     * @return a string value for the current context
     */
    @Override
    public String getDisplayContext() {
        return "item";
    }

}
