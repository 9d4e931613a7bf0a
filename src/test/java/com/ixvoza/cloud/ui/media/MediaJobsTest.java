package com.ixvoza.cloud.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.ui.media.photos.MonthHeaderAdapter;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.imageio.ImageIO;

/** Issue 10: photos, videos and music (jobs 19-25), through the screens, against the content stand-in. */
public class MediaJobsTest extends AppTestBase {

    /** Puts a file into the signed-in user's cloud on the content stand-in, dated as given. */
    private File put(String path, byte[] data, long modified) throws IOException {
        File file = new File(servers.content.root, MSISDN + "/V-Drive" + path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), data);
        file.setLastModified(modified);
        return file;
    }

    private File putJpeg(String path, int width, int height, long modified) throws IOException {
        File file = new File(servers.content.root, MSISDN + "/V-Drive" + path);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void browseAllPhotosInGridAndListTheChoiceKept() throws Exception {
        LandingPageActivity home = signIn();
        long now = System.currentTimeMillis();
        putJpeg("/Pixel/a.jpg", 300, 200, now - 60000);
        putJpeg("/Pixel/b.jpg", 200, 300, now);

        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000);
        assertEquals(View.VISIBLE, grid.getVisibility());
        ImageView thumb = ((MediaGridViewHolder) grid.getAdapter().getView(0, null, grid).getTag()).thumbnail;
        runUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 128, 10000);

        photos.findViewById(R.id.list_button).performClick();
        ListView list = (ListView) photos.findViewById(R.id.listview);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000);
        assertEquals(View.GONE, grid.getVisibility());
        // The choice is kept: the photos screen opened again shows the list.
        photos.findViewById(R.id.sliding_menu_item_cloud_home).performClick();
        LandingPageActivity again = next(photos, LandingPageActivity.class, 5000);
        again.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity reopened = next(again, PhotosActivity.class, 5000);
        ListView list2 = (ListView) reopened.findViewById(R.id.listview);
        runUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2, 10000);
        assertEquals(View.VISIBLE, list2.getVisibility());
        assertEquals(View.GONE, reopened.findViewById(R.id.gridview).getVisibility());
    }

    @Test
    public void browsePhotosByMonth() throws Exception {
        LandingPageActivity home = signIn();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime earlier = now.minusMonths(3).withDayOfMonth(15).withHour(12);
        putJpeg("/Pixel/new.jpg", 200, 200, now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        putJpeg("/Pixel/old1.jpg", 200, 200, earlier.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        putJpeg("/Pixel/old2.jpg", 200, 200, earlier.plusHours(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());

        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        photos.findViewById(R.id.media_spinner_text).performClick();
        photos.findViewById(R.id.media_spinner_dropdown_month).performClick();
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() instanceof MonthHeaderAdapter && grid.getAdapter().getCount() == 2, 20000);
        // The months, newest first; the older one holds two photos.
        Cursor month = (Cursor) grid.getAdapter().getItem(1);
        System.out.println("DBG " + android.database.DatabaseUtils.dumpCursorToString(month));
        assertEquals(earlier.getMonthValue(), month.getInt(month.getColumnIndex("MONTH_UPLOADED")));

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        runUntil(() -> grid.getAdapter() instanceof MediaGridDetailsAdapter && grid.getAdapter().getCount() == 2, 20000);
        Cursor photo = (Cursor) grid.getAdapter().getItem(0);
        assertEquals("old2.jpg", photo.getString(photo.getColumnIndex(MediaItemColumn.NAME.toString())));
    }
}
