package com.ixvoza.cloud.ui.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.PlaylistColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.ui.media.MediaTestBase;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Playlists and photo albums, through the screens, against the content stand-in's playlists. */
public class PlaylistJobsTest extends MediaTestBase {

    /** Signs in with two photos (and the album given, if any) in the cloud and opens the photos screen. */
    private PhotosActivity photos(String... album) throws Exception {
        LandingPageActivity home = signIn();
        putJpeg("/Pixel/a.jpg", 200, 200, System.currentTimeMillis() - 60000);
        putJpeg("/Pixel/b.jpg", 200, 200, System.currentTimeMillis());
        if (album.length > 0) {
            putPlaylist(album[0], "image", "/Pixel/a.jpg", "/Pixel/b.jpg");
        }
        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        return next(home, PhotosActivity.class, 5000);
    }

    /** Shows the albums (waiting for the one named, if any), opens "Create album" from the menu and returns the dialog. */
    private CreateNewPlaylistActivity createDialog(PhotosActivity photos, String... listed) {
        chooseFromDropdown(photos, R.id.media_spinner_dropdown_photo_album);
        GridView albums = (GridView) photos.findViewById(R.id.gridview);
        for (String name : listed) {
            runUntil(() -> row(albums, PlaylistColumn.NAME.toString(), name) >= 0, 10000);
        }
        select(photos, R.id.create_playlist_menu_item);
        return next(photos, CreateNewPlaylistActivity.class, 5000);
    }

    private static void type(Activity dialog, String name) {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
    }

    @Test
    public void createAPhotoAlbum() throws Exception {
        PhotosActivity photos = photos();
        CreateNewPlaylistActivity dialog = createDialog(photos);
        type(dialog, "Summer");
        dialog.findViewById(R.id.create).performClick();

        // The album exists in the cloud and opens, empty, on the photos screen.
        PhotosActivity album = reach(PhotosActivity.class, 10000);
        assertEquals(List.of("Summer"), serverPlaylists());
        runUntil(() -> album.isFromPlaylist() && "Summer".equals(album.getSupportActionBar().getTitle()), 10000);
    }

    @Test
    public void creatingRefusesAnEmptyOrUsedName() throws Exception {
        PhotosActivity photos = photos("Trip");
        CreateNewPlaylistActivity dialog = createDialog(photos, "Trip");
        // No name: nothing to create; blanks only: "name cannot be empty".
        assertFalse(dialog.findViewById(R.id.create).isEnabled());
        type(dialog, "   ");
        dialog.findViewById(R.id.create).performClick();
        assertEquals(app.getString(R.string.name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // A name in use opens its notice; "rename" returns to the dialog, which stays open.
        type(dialog, "Trip");
        dialog.findViewById(R.id.create).performClick();
        Activity used = next(dialog, PlaylistNameUsedActivity.class, 5000);
        used.findViewById(R.id.rename).performClick();
        runUntil(() -> used.isFinishing() && dialog.findViewById(R.id.create).isEnabled(), 5000);
        assertFalse(dialog.isFinishing());
        assertEquals(List.of("Trip"), serverPlaylists());
    }

    @Test
    public void addAPhotoToAnAlbum() throws Exception {
        PhotosActivity photos = photos();
        putPlaylist("Trip", "image", "/Pixel/a.jpg");
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000);
        // From the full-screen photo (b.jpg, the newest), its menu's "Add to album", then the album.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PhotosViewPagerActivity viewer = next(photos, PhotosViewPagerActivity.class, 5000);
        select(viewer, R.id.options_item_add_to_album);
        AddToPlaylistActivity picker = next(viewer, AddToPlaylistActivity.class, 5000);
        ListView albums = (ListView) picker.findViewById(R.id.playlists);
        runUntil(() -> albums.getVisibility() == android.view.View.VISIBLE && albums.getCount() == 2, 10000); // "create" and Trip
        albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 1);

        // The album in the cloud holds both photos, and opens on the photos screen.
        PhotosActivity album = reach(PhotosActivity.class, 10000);
        runUntil(() -> album.isFromPlaylist() && ((GridView) album.findViewById(R.id.gridview)).getCount() == 2, 10000);
        assertEquals(List.of("a.jpg", "b.jpg"), serverItems("Trip"));
    }

    @Test
    public void removeAPhotoFromAnAlbum() throws Exception {
        PhotosActivity photos = photos("Trip");
        AbsListView album = openPlaylist(photos, R.id.media_spinner_dropdown_photo_album, "Trip", 2, true);
        // A long press selects the first photo; the action mode's "remove from album", confirmed.
        album.getOnItemLongClickListener().onItemLongClick(album, null, 0, 0);
        tapActionModeItem(photos, R.id.remove_from_album);
        RemoveFromPlaylistActivity confirm = next(photos, RemoveFromPlaylistActivity.class, 5000);
        confirm.findViewById(R.id.ok).performClick();
        runUntil(() -> confirm.isFinishing() && album.getAdapter().getCount() == 1, 10000);
        assertEquals(List.of("b.jpg"), serverItems("Trip"));
    }

    /** Two selected photos of one name, from two folders, go into an album together and leave it together. */
    @Test
    public void photosOfOneNameFromTwoFoldersAreAddedAndRemovedTogether() throws Exception {
        LandingPageActivity home = signIn();
        putJpeg("/Pixel/a.jpg", 200, 200, System.currentTimeMillis() - 60000);
        putJpeg("/Camera/a.jpg", 200, 200, System.currentTimeMillis());
        putPlaylist("Trip", "image");
        home.findViewById(R.id.sliding_menu_item_photos).performClick();
        PhotosActivity photos = next(home, PhotosActivity.class, 5000);
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        tapActionModeItem(photos, R.id.add_to_album);
        AddToPlaylistActivity picker = next(photos, AddToPlaylistActivity.class, 5000);
        ListView albums = (ListView) picker.findViewById(R.id.playlists);
        runUntil(() -> albums.getVisibility() == android.view.View.VISIBLE && albums.getCount() == 2, 10000);
        albums.performItemClick(albums.getAdapter().getView(1, null, albums), 1, 1);
        PhotosActivity album = reach(PhotosActivity.class, 10000);
        GridView items = (GridView) album.findViewById(R.id.gridview);
        runUntil(() -> album.isFromPlaylist() && items.getCount() == 2, 10000);
        assertEquals(List.of("a.jpg", "a.jpg"), serverItems("Trip"));

        items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
        items.getOnItemLongClickListener().onItemLongClick(items, null, 1, 1);
        tapActionModeItem(album, R.id.remove_from_album);
        RemoveFromPlaylistActivity confirm = next(album, RemoveFromPlaylistActivity.class, 5000);
        confirm.findViewById(R.id.ok).performClick();
        runUntil(() -> confirm.isFinishing() && serverItems("Trip").isEmpty(), 10000);
    }

    @Test
    public void renameAnAlbum() throws Exception {
        PhotosActivity photos = photos("Trip");
        openPlaylist(photos, R.id.media_spinner_dropdown_photo_album, "Trip", 2, true);
        select(photos, R.id.rename_playlist_details_menu_item);
        RenamePlaylistActivity dialog = next(photos, RenamePlaylistActivity.class, 5000);
        type(dialog, "Holiday");
        dialog.findViewById(R.id.rename).performClick();
        runUntil(() -> dialog.isFinishing() && "Holiday".equals(photos.getSupportActionBar().getTitle()), 10000);
        assertEquals(List.of("Holiday"), serverPlaylists());
    }

    @Test
    public void deleteAnAlbumOrCancelTheDelete() throws Exception {
        PhotosActivity photos = photos("Trip");
        openPlaylist(photos, R.id.media_spinner_dropdown_photo_album, "Trip", 2, true);
        // Cancelled: the album stays, in the cloud and on the screen.
        select(photos, R.id.delete_playlist_details_menu_item);
        DeletePlaylistActivity dialog = next(photos, DeletePlaylistActivity.class, 5000);
        dialog.findViewById(R.id.cancel).performClick();
        runUntil(dialog::isFinishing, 5000);
        assertTrue(photos.isFromPlaylist());
        assertEquals(List.of("Trip"), serverPlaylists());
        // Confirmed: the album is gone from the cloud, and the screen is back on the (now empty) album list.
        select(photos, R.id.delete_playlist_details_menu_item);
        DeletePlaylistActivity again = next(photos, DeletePlaylistActivity.class, 5000);
        again.findViewById(R.id.delete).performClick();
        runUntil(() -> again.isFinishing() && ReflectionHelpers.getField(photos, "mode") == ViewMode.PHOTO_PLAYLIST_MODE, 10000);
        assertEquals(List.of(), serverPlaylists());
        GridView grid = (GridView) photos.findViewById(R.id.gridview);
        runUntil(() -> grid.getAdapter() == null || grid.getAdapter().getCount() == 0, 10000);
    }

    @Test
    public void reorderAPlaylistByDragging() throws Exception {
        LandingPageActivity home = signIn();
        for (String name : new String[] {"a", "b", "c"}) {
            put("/Music/" + name + ".mp3", song(name, "", ""), System.currentTimeMillis());
        }
        putPlaylist("Mix", "music", "/Music/a.mp3", "/Music/b.mp3", "/Music/c.mp3");
        home.findViewById(R.id.sliding_menu_item_music).performClick();
        MusicActivity music = next(home, MusicActivity.class, 5000);
        DragSortListView list = (DragSortListView) openPlaylist(music, R.id.media_spinner_dropdown_music_playlist, "Mix", 3, false);

        // "Sort" (it answers "data not ready" while the list still loads), the first song dragged to the end,
        // "Accept": the new order is sent to the cloud.
        runUntil(() -> ReflectionHelpers.getField(music, "loadTask") == null, 5000);
        select(music, R.id.sort_menu_item);
        assertTrue(music.isEditMode());
        list.moveItem(0, 2);
        select(music, R.id.accept_menu_item);
        runUntil(() -> serverItems("Mix").equals(List.of("b.mp3", "c.mp3", "a.mp3")), 10000);
        // Left and opened again, the playlist lists in the same order.
        music.onBackPressed();
        ListView again = (ListView) openPlaylist(music, R.id.media_spinner_dropdown_music_playlist, "Mix", 3, false);
        runUntil(() -> column(again, PlaylistElementsColumns.NAME.toString()).equals(List.of("b.mp3", "c.mp3", "a.mp3")), 10000);
    }

    /**
     * Android's download manager as the app knew it (up to Android 9): a finished download to external storage
     * is handed out as its file's URI (Robolectric plays Android 15, which hands out a content URI).
     */
    @Implements(DownloadManager.class)
    public static class FileUriDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            DownloadManager.Request request = getRequest(id);
            return request == null || Shadows.shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL ? null
                    : Shadows.shadowOf(request).getDestination();
        }
    }

    @Test
    @Config(shadows = FileUriDownloadManager.class)
    public void downloadAWholeAlbum() throws Exception {
        PhotosActivity photos = photos("Trip");
        openPlaylist(photos, R.id.media_spinner_dropdown_photo_album, "Trip", 2, true);
        ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L); // Android's ids start at 1
        select(photos, R.id.download_menu_item);
        runUntil(() -> downloads.getRequestCount() == 1, 10000);

        // Android's download manager fetches the album's zip (with the request's headers) and reports it done.
        DownloadManager.Request request = downloads.getRequest(1);
        HttpURLConnection http = (HttpURLConnection) new URL(Shadows.shadowOf(request).getUri().toString()).openConnection();
        for (Pair<String, String> header : Shadows.shadowOf(request).getRequestHeaders()) {
            http.setRequestProperty(header.first, header.second);
        }
        File zip = new File(Shadows.shadowOf(request).getDestination().getPath());
        try (InputStream in = http.getInputStream()) {
            Files.copy(in, zip.toPath());
        }
        Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));

        // The album's photos are unzipped into a folder of the download folder, the zip is gone, and a notification says so.
        File folder = new File(zip.getParentFile(), "Trip");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        runUntil(() -> Shadows.shadowOf(notifications).getAllNotifications().size() > 0, 10000);
        assertEquals(app.getString(R.string.album_download_notification_success_title), Shadows.shadowOf(
                Shadows.shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
        assertTrue(new File(folder, "a.jpg").isFile() && new File(folder, "b.jpg").isFile());
        assertFalse(zip.exists());
    }
}
