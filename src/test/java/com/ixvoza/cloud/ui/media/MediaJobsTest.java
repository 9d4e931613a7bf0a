package com.ixvoza.cloud.ui.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.ui.contextmenu.DeleteFileActivity;
import com.ixvoza.cloud.ui.contextmenu.FileInfoActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.photos.MonthHeaderAdapter;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Issue 10: photos, videos and music (jobs 19-25), through the screens, against the content stand-in. */
public class MediaJobsTest extends AppTestBase {
    /** The start of an MP4 file (its ftyp box) and an MP3 frame header, padded: enough for the cloud to list them. */
    private static final byte[] MP4 = Arrays.copyOf(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm', 'i', 's', 'o', '2'}, 2048);
    private static final byte[] MP3 = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}, 1500);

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

    /** Opens the screen's view dropdown, taps one of its entries and waits until it has closed. */
    private void chooseFromDropdown(MediaBaseActivity screen, int entry) {
        View dropdown = screen.findViewById(R.id.media_spinner_dropdown);
        screen.findViewById(R.id.media_spinner_text).performClick();
        runUntil(() -> dropdown.getVisibility() == View.VISIBLE && dropdown.getAnimation() == null, 5000);
        screen.findViewById(entry).performClick();
        runUntil(() -> dropdown.getVisibility() == View.GONE, 5000);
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
        chooseFromDropdown(photos, R.id.media_spinner_dropdown_month);
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() instanceof MonthHeaderAdapter && grid.getAdapter().getCount() == 2, 20000);
        // The months, newest first; the older one holds two photos.
        Cursor month = (Cursor) grid.getAdapter().getItem(1);
        assertEquals(earlier.getMonthValue(), Integer.parseInt(month.getString(month.getColumnIndex("MONTH_UPLOADED"))));

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        runUntil(() -> grid.getAdapter() instanceof MediaGridDetailsAdapter && grid.getAdapter().getCount() == 2, 20000);
        Cursor photo = (Cursor) grid.getAdapter().getItem(0);
        assertEquals("old2.jpg", photo.getString(photo.getColumnIndex(MediaItemColumn.NAME.toString())));
    }

    @Test
    public void viewPhotosFullScreenWithTheirOptions() throws Exception {
        LandingPageActivity home = signIn();
        long now = System.currentTimeMillis();
        File older = putJpeg("/Pixel/a.jpg", 300, 200, now - 60000);
        putJpeg("/Pixel/b.jpg", 200, 300, now);
        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000);

        // The second photo (the older one) opens in the pager, which pages through both.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        PhotosViewPagerActivity viewer = next(photos, PhotosViewPagerActivity.class, 5000);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.photos_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The page shows the photo's large copy from the cloud (the view draws the bitmap it keeps).
        View shown = pager.findViewWithTag(1);
        runUntil(() -> ReflectionHelpers.getField(shown, "bitmap") != null
                && ((Bitmap) ReflectionHelpers.getField(shown, "bitmap")).getWidth() == 300, 10000);

        // Info shows the photo's details.
        select(viewer, R.id.options_item_info);
        Activity info = next(viewer, FileInfoActivity.class, 5000);
        assertEquals("a.jpg", ((TextView) info.findViewById(R.id.file_info_title)).getText().toString());
        info.finish();
        // Download hands the file's content URL to the download manager.
        ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        select(viewer, R.id.options_item_download);
        runUntil(() -> downloads.getRequestCount() == 1, 10000);
        assertTrue(Shadows.shadowOf(downloads.getRequest(0)).getUri().toString()
                .endsWith("/file/content?path=%2FPixel%2Fa.jpg"));
        // Delete asks first; confirmed, the photo is gone from the cloud and from the grid.
        select(viewer, R.id.options_item_delete);
        Activity delete = next(viewer, DeleteFileActivity.class, 5000);
        delete.findViewById(R.id.delete_file_ok_button).performClick();
        runUntil(() -> !older.exists() && delete.findViewById(R.id.delete_file_done_button).getVisibility() == View.VISIBLE, 10000);
        delete.findViewById(R.id.delete_file_done_button).performClick();
        runUntil(() -> viewer.isFinishing() && grid.getAdapter().getCount() == 1, 10000);
    }

    /** Picks an item of the screen's action bar menu, as Android builds and prepares it. */
    private static void select(Activity screen, int item) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(item).isVisible());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
    }

    /** Creates a playlist of the user's on the content stand-in, through its playlist API (P3). */
    private void putPlaylist(String name, String type, String... paths) throws Exception {
        JSONArray items = new JSONArray();
        for (String path : paths) {
            items.put(new JSONObject().put("$", "V-Drive:" + path));
        }
        JSONObject body = new JSONObject().put("playlistDefinition", new JSONObject()
                .put("name", new JSONObject().put("$", name)).put("type", new JSONObject().put("$", type))
                .put("repositoryPath", items));
        HttpURLConnection post = (HttpURLConnection) new URL(servers.base + "/dvx/" + MSISDN + "/playlist").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "NWB token=\"" + app.getPreferences().getAccessToken() + "\"");
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }

    /** Shows the screen's playlists (albums) from its dropdown, opens the one named and returns its items' list or grid. */
    private AbsListView openPlaylist(MediaBaseActivity screen, int dropdownEntry, String name, boolean grid) {
        chooseFromDropdown(screen, dropdownEntry);
        AbsListView list = (AbsListView) screen.findViewById(grid ? R.id.gridview : R.id.listview);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && ((Cursor) list.getAdapter().getItem(0))
                .getString(((Cursor) list.getAdapter().getItem(0)).getColumnIndex(PlaylistColumn.NAME.toString())).equals(name), 20000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        runUntil(() -> screen.isFromPlaylist() && list.getAdapter().getCount() == 1, 20000);
        return list;
    }

    @Test
    public void browseAlbumsAndPlaylistsOfPhotosVideosAndMusicAndOpenOne() throws Exception {
        LandingPageActivity home = signIn();
        putJpeg("/Pixel/a.jpg", 200, 200, System.currentTimeMillis());
        put("/Pixel/clip.mp4", MP4, System.currentTimeMillis());
        put("/Music/song.mp3", MP3, System.currentTimeMillis());
        putPlaylist("Trip", "image", "/Pixel/a.jpg");
        putPlaylist("Clips", "video", "/Pixel/clip.mp4");
        putPlaylist("Mix", "music", "/Music/song.mp3");

        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        AbsListView album = openPlaylist(photos, R.id.media_spinner_dropdown_photo_album, "Trip", true);
        assertEquals("a.jpg", name((Cursor) album.getAdapter().getItem(0)));

        photos.findViewById(R.id.sliding_menu_item_videos).performClick();
        VideosActivity videos = next(photos, VideosActivity.class, 5000);
        AbsListView clips = openPlaylist(videos, R.id.media_spinner_dropdown_video_playlist, "Clips", true);
        assertEquals("clip.mp4", name((Cursor) clips.getAdapter().getItem(0)));

        videos.findViewById(R.id.sliding_menu_item_music).performClick();
        MusicActivity music = next(videos, MusicActivity.class, 5000);
        AbsListView mix = openPlaylist(music, R.id.media_spinner_dropdown_music_playlist, "Mix", false);
        assertEquals("song.mp3", name((Cursor) mix.getAdapter().getItem(0)));
    }

    private static String name(Cursor item) {
        return item.getString(item.getColumnIndex(PlaylistElementsColumns.NAME.toString()));
    }

    @Test
    public void browseVideosAndPlayOne() throws Exception {
        LandingPageActivity home = signIn();
        put("/Pixel/clip.mp4", MP4, System.currentTimeMillis());
        home.findViewById(R.id.sliding_menu_item_videos).performClick();
        VideosActivity videos = next(home, VideosActivity.class, 5000);
        GridView grid = (GridView) videos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 20000);

        // A tap hands the video's streaming URL to a player; the URL serves the video.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent play = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        try (InputStream stream = new URL(play.getDataString()).openStream()) {
            assertArrayEquals(MP4, stream.readAllBytes());
        }

        // Without a player on the phone: its notice.
        Shadows.shadowOf(app).checkActivities(true);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(R.string.error_no_suitable_mediaplayer_title,
                Shadows.shadowOf(app).getNextStartedActivity().getIntExtra("TITLE_ID", 0));
        Shadows.shadowOf(app).checkActivities(false);

        // A video at or over the configured streaming size (here 1 KB) gets the "too large" notice instead.
        app.getPreferences().parseConfigString("<config><max_video_streaming_size_kb>1</max_video_streaming_size_kb></config>");
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(R.string.videos_error_title, next(videos, NotificationActivity.class, 5000).getIntent().getIntExtra("TITLE_ID", 0));
    }
}
