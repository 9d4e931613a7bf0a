/*
 * Runs a backup-grid cell through the app's image loading for a local photo and checks which
 * picture it ends up with. The test inserts one not-uploaded row, builds the adapter over the
 * not-uploaded query, asks for the first cell's view, then waits until that cell's ImageView holds
 * a bitmap of the stubbed size.
 */
package com.ixvoza.cloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.ui.backup.BackupThumbnailAdapter;
import com.ixvoza.cloud.ui.media.MediaGridViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * The image loader that CloudApplication.initImageLoader configures fetches a backup
 * grid's local_thumbnail:// image through ThumbnailLoader (MediaStore's thumbnail) into the ImageView.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailLoaderTest {

    @Test
    public void backupGridShowsTheMediaStoreThumbnailOfALocalPhoto() throws InterruptedException {
        CloudApplication app = CloudApplication.getInstance();
        // The odd 7×5 size is what the assertions at the end look for, so any other image shown in
        // the cell fails them.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        SQLiteDatabase db = app.getSessionManager().getWritableDatabase();
        // The row is stored with NOT_UPLOADED's ordinal so the queryNotUploaded cursor below has
        // it at position 0.
        BackupListDao.insertFile(db, "a.jpg", 1000, 0, "/sdcard/DCIM/a.jpg", 1L, 42, UploadState.NOT_UPLOADED.ordinal());

        BackupThumbnailAdapter adapter =
                new BackupThumbnailAdapter(app, BackupListDao.queryNotUploaded(db, null, null, null), false);
        // A null convertView makes the adapter build a new cell, and the ImageView is read from
        // the MediaGridViewHolder kept as that cell's tag.
        ImageView image = ((MediaGridViewHolder) adapter.getView(0, null, new FrameLayout(app)).getTag()).thumbnail;

        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so work posted to it runs, then sleeps 10 ms. Any
        // drawable that is not a BitmapDrawable keeps the loop going until the 10 s limit fails
        // the test.
        while (!(image.getDrawable() instanceof BitmapDrawable)) {
            if (System.currentTimeMillis() > end) fail("no thumbnail shown in 10 s");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());
    }
}
