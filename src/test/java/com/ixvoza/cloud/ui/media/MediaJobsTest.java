/*
 * Robolectric tests of the photo, video and music screens against the test content server. Each
 * test signs in and uploads files with putJpeg, put and putPlaylist from MediaTestBase. It then
 * opens a screen from the side menu and taps grids, lists, dropdowns and menu items, waiting with
 * runUntil for adapters, downloads or the music service to catch up. playable registers a song's
 * streaming URL with Robolectric's media player and checks that the server serves the song's
 * bytes; sha256 builds the content id that URL needs. press fires one of the player notification's
 * pending intents, and player reads the service's private media player, so the tests can check
 * which source plays. The music tests call playable before tapping a song so that the service's
 * player accepts the URL.
 */
package com.ixvoza.cloud.ui.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.ui.contextmenu.DeleteFileActivity;
import com.ixvoza.cloud.ui.contextmenu.FileInfoActivity;
import com.ixvoza.cloud.ui.contextmenu.ShareFileActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.music.MusicAlbumActivity;
import com.ixvoza.cloud.ui.media.photos.MonthHeaderAdapter;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;
import com.ixvoza.cloud.utils.MediaLauncher;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Photos, videos and music, through the screens, against the content stand-in. */
public class MediaJobsTest extends MediaTestBase {
    @Test
    public void browseAllPhotosInGridAndListTheChoiceKept() throws Exception {
        LandingPageActivity home = signIn();
        long now = System.currentTimeMillis();
        // The two photos are a minute apart; the grid lists the newest first, so b.jpg is at 0 and
        // a.jpg at 1.
        putJpeg("/Pixel/a.jpg", 300, 200, now - 60000);
        putJpeg("/Pixel/b.jpg", 200, 300, now);

        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Builds a fresh item view and takes its holder from the tag; the wait ends once the
        // thumbnail holds a 128-pixel-wide bitmap, a width that neither source photo has.
        ImageView thumb = ((MediaGridViewHolder) grid.getAdapter().getView(0, null, grid).getTag()).thumbnail;
        runUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 128, 10000);

        // Switching to the list hides the grid; the choice must survive leaving and reopening the
        // screen.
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
        // Day 15 exists in every month, so withDayOfMonth cannot fail: on 31 May, minusMonths(3)
        // gives 28 February, and then the 15th of February.
        LocalDateTime earlier = now.minusMonths(3).withDayOfMonth(15).withHour(12);
        putJpeg("/Pixel/new.jpg", 200, 200, now.withDayOfMonth(1).withHour(12).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        putJpeg("/Pixel/old1.jpg", 200, 200, earlier.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // One hour after old1, so within that month old2 is the newest and comes first.
        putJpeg("/Pixel/old2.jpg", 200, 200, earlier.plusHours(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());

        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        chooseFromDropdown(photos, R.id.media_spinner_dropdown_month);
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        // Two rows, one per month, newest month first, so row 1 is the older month with its two
        // photos.
        runUntil(() -> grid.getAdapter() instanceof MonthHeaderAdapter && grid.getAdapter().getCount() == 2, 20000);
        // The months, newest first; the older one holds two photos.
        Cursor month = (Cursor) grid.getAdapter().getItem(1);
        // Only the month number is compared, parsed from the string column.
        assertEquals(earlier.getMonthValue(), Integer.parseInt(month.getString(month.getColumnIndex("MONTH_UPLOADED"))));

        // Opening the month swaps the grid to a details adapter holding that month's photos.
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
        // Reads the page view's private bitmap field; a width of 300 matches a.jpg's full 300 by
        // 200 size, not a thumbnail.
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
        // The path is URL-encoded in the query, each "/" becoming %2F.
        assertTrue(Shadows.shadowOf(downloads.getRequest(0)).getUri().toString()
                .endsWith("/file/content?path=%2FPixel%2Fa.jpg"));
        // Share (the download done) leads to the apps that take an image; one gets the photo.
        File downloaded = new File(Shadows.shadowOf(downloads.getRequest(0)).getDestination().getPath());
        // Robolectric's download manager only records the request, so the test writes the photo to
        // the requested destination itself for the share to find.
        Files.copy(older.toPath(), downloaded.toPath());
        shareTarget("com.example.gallery", "image/*");
        shareTarget("com.example.player", "video/*");
        select(viewer, R.id.options_item_share);
        ShareFileActivity chooser = next(viewer, ShareFileActivity.class, 5000);
        ListView apps = (ListView) chooser.findViewById(R.id.apps_share_list);
        List<String> offered = shareApps(chooser);
        assertEquals(Set.of("com.ixvoza.cloud", "com.example.gallery"), new HashSet<>(offered));
        apps.performItemClick(null, offered.indexOf("com.example.gallery"), 0);
        // A one-element array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] sent = new Intent[1];
        runUntil(() -> (sent[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null, 5000);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent[0].getAction());
        assertEquals(new ComponentName("com.example.gallery", "com.example.gallery.Share"), sent[0].getComponent());
        // The chosen app gets the downloaded copy as a file URI in a one-item stream list.
        assertEquals(List.of(Uri.fromFile(downloaded)), sent[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        chooser.finish();
        // Delete asks first; confirmed, the photo is gone from the cloud and from the grid.
        select(viewer, R.id.options_item_delete);
        Activity delete = next(viewer, DeleteFileActivity.class, 5000);
        delete.findViewById(R.id.delete_file_ok_button).performClick();
        // Waits for both the file's removal from the cloud and the done button, which appears only
        // after the delete has finished.
        runUntil(() -> !older.exists() && delete.findViewById(R.id.delete_file_done_button).getVisibility() == View.VISIBLE, 10000);
        delete.findViewById(R.id.delete_file_done_button).performClick();
        // Done closes the viewer, and the grid shrinks to the one remaining photo.
        runUntil(() -> viewer.isFinishing() && grid.getAdapter().getCount() == 1, 10000);
    }

    @Test
    public void browseAlbumsAndPlaylistsOfPhotosVideosAndMusicAndOpenOne() throws Exception {
        LandingPageActivity home = signIn();
        putJpeg("/Pixel/a.jpg", 200, 200, System.currentTimeMillis());
        put("/Pixel/clip.mp4", MP4, System.currentTimeMillis());
        // Empty title, artist and album; the playlist, not the tags, puts the song on screen here.
        put("/Music/song.mp3", song("", "", ""), System.currentTimeMillis());
        putPlaylist("Trip", "image", "/Pixel/a.jpg");
        putPlaylist("Clips", "video", "/Pixel/clip.mp4");
        putPlaylist("Mix", "music", "/Music/song.mp3");

        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        AbsListView album = openPlaylist(photos, R.id.media_spinner_dropdown_photo_album, "Trip", 1, true);
        // Each opened playlist shows exactly its one element, named after the uploaded file.
        assertEquals("a.jpg", name((Cursor) album.getAdapter().getItem(0)));

        photos.findViewById(R.id.sliding_menu_item_videos).performClick();
        VideosActivity videos = next(photos, VideosActivity.class, 5000);
        AbsListView clips = openPlaylist(videos, R.id.media_spinner_dropdown_video_playlist, "Clips", 1, true);
        assertEquals("clip.mp4", name((Cursor) clips.getAdapter().getItem(0)));

        videos.findViewById(R.id.sliding_menu_item_music).performClick();
        MusicActivity music = next(videos, MusicActivity.class, 5000);
        AbsListView mix = openPlaylist(music, R.id.media_spinner_dropdown_music_playlist, "Mix", 1, false);
        assertEquals("song.mp3", name((Cursor) mix.getAdapter().getItem(0)));
    }

    private static String name(Cursor item) {
        // Playlist element cursors use the playlist NAME column, not MediaItemColumn.NAME.
        return item.getString(item.getColumnIndex(PlaylistElementsColumns.NAME.toString()));
    }

    @Test
    public void browseVideosAndPlayOne() throws Exception {
        LandingPageActivity home = signIn();
        put("/Pixel/clip.mp4", MP4, System.currentTimeMillis());
        // A recording of over 2 GB (a sparse file: only its length is real).
        File recording = put("/Pixel/long.mp4", new byte[0], 0);
        try (RandomAccessFile file = new RandomAccessFile(recording, "rw")) {
            // (1L << 31) + 1 is 2,147,483,649 bytes, one byte past the largest int, held here as a
            // long.
            file.setLength((1L << 31) + 1);
        }
        // A minute older than the clip, so the grid, newest first, puts the clip at 0 and the
        // recording at 1, which the taps below rely on.
        recording.setLastModified(System.currentTimeMillis() - 60000);
        home.findViewById(R.id.sliding_menu_item_videos).performClick();
        VideosActivity videos = next(home, VideosActivity.class, 5000);
        GridView grid = (GridView) videos.findViewById(R.id.gridview);
        // The long timeout allows for listing the 2 GB file.
        runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 60000);

        // A tap hands the video's streaming URL to a player; the URL serves the video.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent play = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // Reads the URL handed to the player and checks that it serves exactly the clip's bytes.
        try (InputStream stream = new URL(play.getDataString()).openStream()) {
            assertArrayEquals(MP4, stream.readAllBytes());
        }

        // Without a player on the phone: its notice.
        Shadows.shadowOf(app).checkActivities(true);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(R.string.error_no_suitable_mediaplayer_title,
                Shadows.shadowOf(app).getNextStartedActivity().getIntExtra("TITLE_ID", 0));
        Shadows.shadowOf(app).checkActivities(false);

        // A video at or over the configured streaming size (by default 1 GB, then 1 KB) gets the "too large" notice instead.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(R.string.videos_error_title, next(videos, NotificationActivity.class, 5000).getIntent().getIntExtra("TITLE_ID", 0));
        // With the limit lowered to 1 KB, the same clip that streamed above now reaches it and
        // gets the notice.
        app.getPreferences().parseConfigString("<config><max_video_streaming_size_kb>1</max_video_streaming_size_kb></config>");
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(R.string.videos_error_title, next(videos, NotificationActivity.class, 5000).getIntent().getIntExtra("TITLE_ID", 0));
    }

    /** The streaming URL the app builds for a song of these bytes, registered with Robolectric's media player. */
    private DataSource playable(byte[] song) throws Exception {
        // The content id is "c-" followed by the hex SHA-256 of the bytes, and the "audio/" type
        // picks the audio URL.
        String url = MediaLauncher.buildMediaUrl("c-" + sha256(song), "audio/");
        // Robolectric's media player only accepts data sources it has media info for; this one
        // reports 180000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180000, 0));
        try (InputStream stream = new URL(url).openStream()) {
            assertArrayEquals(song, stream.readAllBytes());
        }
        return DataSource.toDataSource(url);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters; a byte
            // 0x0a becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Presses a button of the player notification: the service gets the button's pending intent. */
    private void press(MusicService service, int requestCode) throws Exception {
        // FLAG_NO_CREATE returns the pending intent the notification already holds for that
        // request code instead of making one; if there is none, getService returns null and send
        // fails the test.
        PendingIntent.getService(app, requestCode, new Intent(app, MusicService.class), PendingIntent.FLAG_NO_CREATE).send();
        runUntil(() -> true, 100);
    }

    @Test
    public void browseMusicAndPlayItInTheApp() throws Exception {
        LandingPageActivity home = signIn();
        byte[] one = song("One", "", ""), two = song("Two", "", "");
        put("/Music/a.mp3", one, System.currentTimeMillis());
        put("/Music/b.mp3", two, System.currentTimeMillis());
        putPlaylist("Mix", "music", "/Music/a.mp3", "/Music/b.mp3");
        // The local next does not hide the next(...) helper, because Java keeps variable and
        // method names apart.
        DataSource first = playable(one), next = playable(two);

        home.findViewById(R.id.sliding_menu_item_music).performClick();
        MusicActivity music = next(home, MusicActivity.class, 5000);
        ListView list = (ListView) openPlaylist(music, R.id.media_spinner_dropdown_music_playlist, "Mix", 2, false);

        // The first song of the playlist streams in the app, with the player notification in the foreground.
        MusicService service = service(MusicService.class);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        runUntil(() -> service.getPlayingTrack() != null, 5000);
        assertEquals(first, Shadows.shadowOf(player(service)).getDataSource());
        // The service runs in the foreground under notification id 100 while it plays.
        assertEquals(100, Shadows.shadowOf(service).getLastForegroundNotificationId());
        // Next and previous from the notification.
        press(service, 23);
        runUntil(() -> service.getPlayingTrack() != null && service.getPlayingTrack().getFilename().equals("b.mp3"), 5000);
        assertEquals(next, Shadows.shadowOf(player(service)).getDataSource());
        // Request code 22 is the previous button: playback returns to a.mp3.
        press(service, 22);
        runUntil(() -> service.getPlayingTrack() != null && service.getPlayingTrack().getFilename().equals("a.mp3"), 5000);
        // Stop from the notification ends playback and the foreground state.
        press(service, 24);
        runUntil(() -> service.getPlayingTrack() == null && Shadows.shadowOf(service).isForegroundStopped(), 5000);
        // Tapping the playing track stops it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        runUntil(() -> service.getPlayingTrack() != null, 5000);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        runUntil(() -> service.getPlayingTrack() == null, 5000);
        // In the grid too, a tapped song plays with the playlist queued around it.
        music.findViewById(R.id.grid_button).performClick();
        GridView grid = (GridView) music.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() instanceof PlaylistElementGridAdapter && grid.getAdapter().getCount() == 2, 10000);
        // Starting from b.mp3, previous reaching a.mp3 shows that the whole playlist was queued,
        // not just the tapped song.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        runUntil(() -> service.getPlayingTrack() != null && service.getPlayingTrack().getFilename().equals("b.mp3"), 5000);
        press(service, 22);
        runUntil(() -> service.getPlayingTrack() != null && service.getPlayingTrack().getFilename().equals("a.mp3"), 5000);
    }

    private static MediaPlayer player(MusicService service) {
        // Reads the service's private mediaPlayer field; the generic return is inferred as
        // MediaPlayer.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    @Test
    public void openAMusicAlbumPlayDownloadAndDeleteIt() throws Exception {
        LandingPageActivity home = signIn();
        byte[] one = song("One", "The Band", "Road Trip");
        File a = put("/Music/a.mp3", one, System.currentTimeMillis());
        File b = put("/Music/b.mp3", song("Two", "The Band", "Road Trip"), System.currentTimeMillis());
        DataSource first = playable(one);

        // The music screen opens on the albums.
        home.findViewById(R.id.sliding_menu_item_music).performClick();
        MusicActivity music = next(home, MusicActivity.class, 5000);
        ListView albums = (ListView) music.findViewById(R.id.listview);
        // (the home screen's music pod may have stored one of the songs already: wait for both)
        runUntil(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1 && RemoteFileDao.queryTracksInAlbum(
                app.getSessionManager().getReadableDatabase(), ((Cursor) albums.getAdapter().getItem(0)).getLong(
                        ((Cursor) albums.getAdapter().getItem(0)).getColumnIndex(MediaItemColumn.ALBUM_ID.toString()))).getCount() == 2, 20000);
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        MusicAlbumActivity album = next(music, MusicAlbumActivity.class, 5000);
        ListView songs = (ListView) album.findViewById(R.id.listview);
        // Three rows: the album header and two songs, so position 1 is the first song, a.mp3.
        runUntil(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 3, 10000); // header and two songs
        assertEquals("Road Trip", ((TextView) album.findViewById(R.id.music_album_name)).getText().toString());
        assertEquals("The Band", ((TextView) album.findViewById(R.id.music_album_artist)).getText().toString());

        // A song plays in the app.
        MusicService service = service(MusicService.class);
        songs.performItemClick(songs.getAdapter().getView(1, null, songs), 1, 1);
        runUntil(() -> service.getPlayingTrack() != null, 5000);
        assertEquals(first, Shadows.shadowOf(player(service)).getDataSource());

        // Download fetches every song of the album.
        ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        select(album, R.id.download_menu_item);
        // Download queues one request per song in the album.
        runUntil(() -> downloads.getRequestCount() == 2, 10000);

        // Delete, confirmed, removes the album's songs from the cloud; the emptied album closes.
        select(album, R.id.delete_menu_item);
        Activity delete = next(album, DeleteFileActivity.class, 5000);
        delete.findViewById(R.id.delete_file_ok_button).performClick();
        runUntil(() -> !a.exists() && !b.exists() && delete.findViewById(R.id.delete_file_done_button).getVisibility() == View.VISIBLE, 10000);
        delete.findViewById(R.id.delete_file_done_button).performClick();
        // The album screen closes once its songs are gone.
        runUntil(album::isFinishing, 10000);
    }
}
