/*
 * Robolectric tests that drive the files screen end to end against the servers from MediaTestBase.
 * Each test signs in, writes files straight into the server's storage folder with put, and opens
 * FilesActivity from the landing menu. It then taps, long-presses and clicks action-bar items
 * through the helpers, waiting with runUntil for the list, the notifications or the download
 * manager to catch up. On current Android, downloads go to Robolectric's download manager, which
 * does nothing until completeDownloads carries out each request over HTTP and broadcasts its
 * completion. olderAndroid lowers SDK_INT so that the app fetches and notifies by itself instead.
 */
package com.ixvoza.cloud.ui.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.service.content.fetch.FileDownloadHandler;
import com.ixvoza.cloud.ui.contextmenu.ContextActionCallback;
import com.ixvoza.cloud.ui.contextmenu.DeleteFileActivity;
import com.ixvoza.cloud.ui.contextmenu.FileInfoActivity;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.contextmenu.ShareFileActivity;
import com.ixvoza.cloud.ui.download.CancelDownloadNotificationActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.ui.media.MediaTestBase;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.ixvoza.stubs.DownloadHold;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Browse files, open, details, download, share, cancel, delete; and the mistakes checked. */
public class FilesJobsTest extends MediaTestBase {
    /**
     * Ids of the download requests completeDownloads has already carried out. The set is kept
     * across calls within one test, so a later call performs only the requests made since the last
     * one; JUnit's fresh instance per test starts it empty.
     */
    private final Set<Long> completed = new HashSet<>();

    /**
     * Android's MIME table for the extensions used here (Robolectric's is empty); Android's download ids,
     * which start at 1 (Robolectric's at 0: an earlier download of another app, since removed).
     */
    @Before
    public void androidsPart() {
        // Looked up from the app, so these changes reach the same download manager the app
        // enqueues on.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueuing and removing one request uses up the first id, so the app's first request gets
        // the next one; completeDownloads passes over an id whose request is null.
        manager.remove(manager.enqueue(new DownloadManager.Request(Uri.parse("http://example.com/earlier"))));
        // The open test needs pdf, the share test needs jpg and pdf, and the music test needs mp3
        // to map to a type.
        String[][] types = {{"pdf", "application/pdf"}, {"jpg", "image/jpeg"}, {"txt", "text/plain"}, {"mp3", "audio/mpeg"}};
        for (String[] type : types) {
            // Registered on the singleton, so the app's own MimeTypeMap lookups resolve these
            // extensions.
            Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
    }

    /** The root lists this phone's and other devices' folders; a folder's files come page by page. */
    @Test
    public void browseFoldersOfAllDevicesPageByPage() throws Exception {
        LandingPageActivity home = signedIn();
        // Another phone backs up into a device folder of its own.
        deviceFolder("Tablet", "ANDROID_TABLET", "other-device");
        put("/Tablet/notes.txt", 10);
        // Zero-padded names f00 to f24 keep name order equal to number order, so f09 and f24 can
        // be checked by position.
        for (int i = 0; i < 25; i++) {
            put(String.format("/Docs/f%02d.txt", i), 10);
        }
        FilesActivity files = files(home);
        ListView list = list(files);
        // "robolectric" is the row for this phone's own device folder.
        runUntil(() -> rows(list).containsAll(List.of("robolectric", "Tablet", "Docs")), 10000);
        assertTrue(files.filesAdapter.isDeviceFolderAt(rows(list).indexOf("Tablet")));
        assertFalse(files.filesAdapter.isDeviceFolderAt(rows(list).indexOf("Docs")));

        tap(list, "Tablet");
        // Inside a folder, the first row is a header bearing the folder's own title, followed by
        // its entries.
        runUntil(() -> rows(list).equals(List.of("Tablet", "notes.txt")), 10000);
        tap(list, "Tablet"); // the header row: back to the root
        runUntil(() -> rows(list).contains("Docs"), 10000);
        tap(list, "Docs");
        // 11 rows are the header plus a first page of ten files, so f09 at index 10 ends that
        // page.
        runUntil(() -> rows(list).size() == 11, 10000);
        assertEquals("f09.txt", rows(list).get(10));
        // The user scrolls to the end and stops, twice: the next pages come.
        scrollToEnd(list);
        // 21 rows are the header plus two pages of ten.
        runUntil(() -> rows(list).size() == 21, 10000);
        scrollToEnd(list);
        // 26 rows are the header plus all 25 files, so the third page holds only five.
        runUntil(() -> rows(list).size() == 26, 10000);
        assertEquals("f24.txt", rows(list).get(25));
    }

    /** The root lists the user's photo albums beside the folders; an album lists its photos, which open full screen. */
    @Test
    public void browseThePhotoAlbumsFromTheRoot() throws Exception {
        LandingPageActivity home = signedIn();
        // Two photos of different sizes and times; the playlists below make albums of them by
        // naming their paths.
        putJpeg("/Pets/dog.jpg", 40, 30, 1_600_000_000_000L);
        putJpeg("/Pets/parrot.jpg", 30, 40, 1_600_000_060_000L);
        putPlaylist("Dogs", "image", "/Pets/dog.jpg");
        putPlaylist("Best Pets", "image", "/Pets/dog.jpg", "/Pets/parrot.jpg");
        FilesActivity files = files(home);
        ListView list = list(files);
        // The root waits longer here, as two albums must be listed beside the Pets folder.
        runUntil(() -> rows(list).containsAll(List.of("Pets", "Dogs", "Best Pets")), 20000);

        tap(list, "Best Pets");
        // The album lists its photos after its header row, in the order the playlist names them.
        runUntil(() -> rows(list).equals(List.of("Best Pets", "dog.jpg", "parrot.jpg")), 10000);
        tap(list, "parrot.jpg");
        PhotosViewPagerActivity viewer = next(files, PhotosViewPagerActivity.class, 5000);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.photos_view_pager);
        // The viewer pages over both photos of the album and starts on parrot.jpg, the second, at
        // index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Finishing the viewer leaves the files screen on the album's list, whose header then
        // leads back.
        viewer.finish();
        tap(list, "Best Pets"); // the header row: back to the root
        runUntil(() -> rows(list).containsAll(List.of("Pets", "Dogs", "Best Pets")), 10000);
    }

    /** A tapped document is downloaded, then handed to a viewer for its type. */
    @Test
    public void openACloudDocument() throws Exception {
        LandingPageActivity home = signedIn();
        // The bytes are kept for the byte-for-byte check of the downloaded copy.
        byte[] pdf = put("/Docs/report.pdf", 3000);
        FilesActivity files = files(home);
        ListView list = list(files);
        // The Docs row is rendered through the adapter to read its subtitle without a real layout
        // pass.
        View docs = list.getAdapter().getView(position(list, "Docs"), null, list);
        // Docs holds one file of 3000 bytes, so the subtitle is formatFolderInfo(app, 1, 3000).
        assertEquals(FileUtils.formatFolderInfo(app, 1, 3000), // its item count and size, not "Empty folder"
                ((TextView) docs.findViewById(R.id.files_listitem_subtitle)).getText().toString());
        tap(list, "Docs");
        runUntil(() -> rows(list).contains("report.pdf"), 10000);

        tap(list, "report.pdf");
        // The first tap only starts a download, because the phone has no copy yet.
        runUntil(() -> downloads().getRequestCount() == 1, 10000);
        completeDownloads();
        assertArrayEquals(pdf, Files.readAllBytes(new File(downloadFolder(), "report.pdf").toPath()));
        // The second tap finds the downloaded copy and opens it.
        tap(list, "report.pdf");
        Intent view = started(10000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(new File(downloadFolder(), "report.pdf").getAbsolutePath(), view.getData().getPath());
        // Still one request: the open did not download the file again.
        assertEquals(1, downloads().getRequestCount());
    }

    /** The details of one selected file; not offered for two. */
    @Test
    public void seeFileDetails() throws Exception {
        LandingPageActivity home = signedIn();
        put("/Docs/report.pdf", 3000);
        put("/Docs/other.txt", 10);
        FilesActivity files = files(home);
        ListView list = list(files);
        tap(list, "Docs");
        runUntil(() -> rows(list).contains("report.pdf"), 10000);

        // The long press starts a selection with report.pdf. The tap then adds other.txt, and two
        // selected hide Info; the second tap removes it, leaving one.
        longPress(list, "report.pdf");
        tap(list, "other.txt");
        assertFalse(actionItem(files, R.id.info).isVisible());
        tap(list, "other.txt");
        assertTrue(actionItem(files, R.id.info).isVisible());
        clickAction(files, R.id.info);
        FileInfoActivity info = next(files, FileInfoActivity.class, 5000);
        assertEquals("report.pdf", text(info, R.id.file_info_title));
        // The path shown is the file's parent folder, not the file's own path.
        assertEquals("/Docs", text(info, R.id.file_info_path_text));
        assertTrue(text(info, R.id.file_info_size_text).contains("3000"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.file_info_upload_row).getVisibility());
    }

    /** Selected files land byte-identical in the download folder; a taken name gets a numbered one. */
    @Test
    public void downloadFilesToThePhone() throws Exception {
        LandingPageActivity home = signedIn();
        byte[] pdf = put("/Docs/report.pdf", 3000);
        byte[] txt = put("/Docs/notes.txt", 500);
        downloadFolder().mkdirs();
        // A different file of the same name, so report.pdf must land beside it as report-1.pdf. In
        // this test, the numbering comes from completeDownloads acting as the download manager.
        Files.write(new File(downloadFolder(), "report.pdf").toPath(), new byte[] {1, 2, 3}); // another file of that name
        FilesActivity files = files(home);
        ListView list = list(files);
        tap(list, "Docs");
        runUntil(() -> rows(list).contains("report.pdf"), 10000);

        longPress(list, "report.pdf");
        tap(list, "notes.txt");
        clickAction(files, R.id.download);
        runUntil(() -> downloads().getRequestCount() == 2, 10000);
        completeDownloads();
        assertArrayEquals(pdf, Files.readAllBytes(new File(downloadFolder(), "report-1.pdf").toPath()));
        assertArrayEquals(txt, Files.readAllBytes(new File(downloadFolder(), "notes.txt").toPath()));
        // The earlier file is left untouched.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(downloadFolder(), "report.pdf").toPath()));

        // The same file again: it is there already, so it is only listed among the downloads.
        longPress(list, "notes.txt");
        // notes.txt is already in the folder with the same bytes, so the request count stays at 2.
        // The app only registers the file as a completed download, which the shadow counts apart
        // from requests.
        clickAction(files, R.id.download);
        runUntil(() -> downloads().getCompletedDownloadsCount() == 1, 10000);
        assertEquals(2, downloads().getRequestCount());
    }

    /**
     * On an Android without the download manager (3.0 and older): the app fetches the file itself,
     * numbers a taken name and shows its progress and done notifications.
     */
    @Test
    public void downloadOnAnOlderAndroidWithTheAppsOwnNotifications() throws Exception {
        LandingPageActivity home = signedIn();
        // At 300000 bytes, the file is large enough to matter while the hold is in place.
        byte[] pdf = put("/Docs/report.pdf", 300_000);
        downloadFolder().mkdirs();
        Files.write(new File(downloadFolder(), "report.pdf").toPath(), new byte[] {1, 2, 3}); // another file of that name
        // The hold is installed before the download and released only after the progress
        // notification is checked, so that the notification is looked at while the download is
        // still running.
        DownloadHold hold = DownloadHold.install(servers);
        FilesActivity files = files(home);
        ListView list = list(files);
        tap(list, "Docs");

        longPress(list, "report.pdf");
        // Only the click and the wait run under the lowered SDK; SDK_INT is back to normal for the
        // rest of the test.
        olderAndroid(() -> {
            clickAction(files, R.id.download);
            runUntil(() -> downloadNotification() != null, 10000);
        });
        // While the download runs, the notification's content intent opens the cancel dialog.
        assertEquals(CancelDownloadNotificationActivity.class.getName(), // the progress notification
                Shadows.shadowOf(downloadNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        hold.release();
        // With no download manager, the app numbers the taken name itself.
        runUntil(() -> new File(downloadFolder(), "report-1.pdf").exists(), 10000);
        assertArrayEquals(pdf, Files.readAllBytes(new File(downloadFolder(), "report-1.pdf").toPath()));
        // Once done, the same notification's intent turns into a VIEW of the file.
        runUntil(() -> Intent.ACTION_VIEW.equals(Shadows.shadowOf(downloadNotification().contentIntent).getSavedIntent().getAction()), 5000);
        // The shadow download manager received nothing, because the app fetched the file on its
        // own.
        assertEquals(0, downloads().getRequestCount());
    }

    /** A running download is cancelled from its progress notification; the failed notice replaces it. */
    @Test
    public void cancelARunningDownloadFromItsNotification() throws Exception {
        LandingPageActivity home = signedIn();
        // One million bytes, so the download is still under way when it is cancelled.
        put("/Docs/big.bin", 1_000_000);
        DownloadHold hold = DownloadHold.install(servers);
        FilesActivity files = files(home);
        ListView list = list(files);
        tap(list, "Docs");

        longPress(list, "big.bin");
        olderAndroid(() -> {
            clickAction(files, R.id.download);
            runUntil(() -> downloadNotification() != null, 10000);
        });
        Intent tapped = Shadows.shadowOf(downloadNotification().contentIntent).getSavedIntent();
        // The notification's intent is started directly, as a tap on it would do.
        CancelDownloadNotificationActivity dialog = (CancelDownloadNotificationActivity) startIntent(tapped);
        // The dialog's right button confirms the cancel.
        dialog.onRightButtonClick(null);
        hold.release();
        // FileDownloadHandler's static activeDownloads set is read by reflection; it is empty once
        // the cancelled download has stopped.
        Set<?> running = ReflectionHelpers.getStaticField(FileDownloadHandler.class, "activeDownloads");
        runUntil(() -> dialog.isFinishing() && running.isEmpty(), 10000);
        // The failed notice reuses the download layout; its RemoteViews are inflated with apply to
        // read the subtitle.
        assertEquals(app.getString(R.string.download_file_failed_downloading),
                ((TextView) downloadNotification().contentView.apply(app, null).findViewById(R.id.subtitle)).getText().toString());
        // The cancelled download leaves no file under its name.
        assertFalse(new File(downloadFolder(), "big.bin").exists());
    }

    /** The selected files go to an app that takes all of their types. */
    @Test
    public void shareCloudFilesWithAnotherApp() throws Exception {
        LandingPageActivity home = signedIn();
        byte[] photo = put("/Docs/photo.jpg", 300);
        put("/Docs/report.pdf", 3000);
        downloadFolder().mkdirs();
        // The photo is already on the phone with the same bytes, so sharing it needs no download;
        // the later share downloads only report.pdf.
        Files.write(new File(downloadFolder(), "photo.jpg").toPath(), photo); // downloaded before
        // Share targets with type filters: mail takes any type, and gallery takes only images.
        shareTarget("com.example.mail", "*/*");
        shareTarget("com.example.gallery", "image/*");
        FilesActivity files = files(home);
        ListView list = list(files);

        tap(list, "Docs");
        longPress(list, "photo.jpg");
        ShareFileActivity chooser = share(files);
        // The apps that take a JPEG image (the cloud app's own share-in takes anything).
        assertEquals(Set.of("com.ixvoza.cloud", "com.example.gallery", "com.example.mail"), new HashSet<>(shareApps(chooser)));
        chooser.onBackPressed();
        // Backing out of the chooser returns to the files screen, ready for a new selection.
        runUntil(() -> top() == files, 5000);

        longPress(list, "photo.jpg");
        tap(list, "report.pdf");
        clickAction(files, R.id.share);
        // One request, for report.pdf only, since the photo's copy is reused.
        runUntil(() -> downloads().getRequestCount() == 1, 10000);
        completeDownloads();
        chooser = next(files, ShareFileActivity.class, 5000);
        // The photo and the document: only the apps that take both.
        List<String> apps = shareApps(chooser);
        // Gallery drops out because a PDF is not an image.
        assertEquals(Set.of("com.ixvoza.cloud", "com.example.mail"), new HashSet<>(apps));
        ((ListView) chooser.findViewById(R.id.apps_share_list)).performItemClick(null, apps.indexOf("com.example.mail"), 0);
        // The picked app's intent is read once it is started.
        Intent sent = started(5000);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Share"), sent.getComponent());
        // One stream per selected file.
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    /** Mistakes: more than ten files, or a type whose sharing the config turns off, cannot be shared. */
    @Test
    public void shareIsNotOfferedForTooManyFilesOrAMusicFile() throws Exception {
        LandingPageActivity home = signedIn();
        // Eleven files fill one page of ten plus one, which the scroll below loads.
        for (int i = 0; i < 11; i++) {
            put(String.format("/Docs/f%02d.txt", i), 10);
        }
        put("/Music/song.mp3", 100);
        FilesActivity files = files(home);
        ListView list = list(files);
        tap(list, "Docs");
        runUntil(() -> rows(list).size() == 11, 10000);
        scrollToEnd(list);
        // 12 rows are the header plus f00 to f10.
        runUntil(() -> rows(list).size() == 12, 10000);

        longPress(list, "f00.txt");
        // Together with f00, this selects f00 to f09: ten files, which may still be shared. The
        // eleventh, f10, hides Share.
        for (int i = 1; i < 10; i++) {
            tap(list, String.format("f%02d.txt", i));
        }
        assertTrue(actionItem(files, R.id.share).isVisible());
        tap(list, "f10.txt");
        assertFalse(actionItem(files, R.id.share).isVisible());
        ((ActionMode) ReflectionHelpers.getField(files, "actionMode")).finish();

        // The action mode was ended first, so this tap on the header navigates instead of
        // selecting.
        tap(list, "Docs"); // back to the root
        runUntil(() -> rows(list).contains("Music"), 10000);
        tap(list, "Music");
        runUntil(() -> rows(list).contains("song.mp3"), 10000);
        longPress(list, "song.mp3");
        // Only sharing is turned off for the mp3; downloading it stays offered.
        assertFalse(actionItem(files, R.id.share).isVisible());
        assertTrue(actionItem(files, R.id.download).isVisible());
    }

    /** Confirmed, the files are gone from the server, the phone's database and the list. */
    @Test
    public void deleteFilesFromTheCloud() throws Exception {
        LandingPageActivity home = signedIn();
        put("/Docs/a.txt", 10);
        put("/Docs/b.txt", 10);
        put("/Docs/c.txt", 10);
        FilesActivity files = files(home);
        ListView list = list(files);
        tap(list, "Docs");
        // 4 rows are the header plus a, b and c.
        runUntil(() -> rows(list).size() == 4, 10000);

        longPress(list, "a.txt");
        tap(list, "b.txt");
        clickAction(files, R.id.delete);
        DeleteFileActivity confirm = next(files, DeleteFileActivity.class, 5000);
        // OK runs the delete; the done button shows when it ends. The wait also requires a.txt to
        // be gone from the server.
        confirm.findViewById(R.id.delete_file_ok_button).performClick();
        runUntil(() -> confirm.findViewById(R.id.delete_file_done_button).getVisibility() == View.VISIBLE
                && !server("/Docs/a.txt").exists(), 10000);
        assertFalse(server("/Docs/b.txt").exists());
        assertTrue(server("/Docs/c.txt").exists());
        confirm.findViewById(R.id.delete_file_done_button).performClick();
        runUntil(() -> rows(list).equals(List.of("Docs", "c.txt")), 10000);
        // The phone's database, queried with the screen's folderId, holds a single row, the file
        // that was kept.
        assertEquals(1, RemoteFileDao.queryFilesByIds(app.getSessionManager().getReadableDatabase(), files.folderId).getCount());
    }

    /** Mistake: the user cancels the confirmation; nothing is deleted. */
    @Test
    public void cancellingTheDeleteConfirmationKeepsTheFile() throws Exception {
        LandingPageActivity home = signedIn();
        put("/Docs/a.txt", 10);
        FilesActivity files = files(home);
        ListView list = list(files);
        tap(list, "Docs");
        runUntil(() -> rows(list).contains("a.txt"), 10000);

        longPress(list, "a.txt");
        clickAction(files, R.id.delete);
        DeleteFileActivity confirm = next(files, DeleteFileActivity.class, 5000);
        // Cancel closes the dialog, back to the files screen.
        confirm.findViewById(R.id.delete_file_cancel_button).performClick();
        runUntil(() -> top() == files, 5000);
        assertTrue(server("/Docs/a.txt").exists());
        // The list is unchanged as well as the server.
        assertEquals(List.of("Docs", "a.txt"), rows(list));
    }

    // ---- helpers ----

    /** Signed in, and the app knows its device folder (until then its folder listings may drop rows). */
    private LandingPageActivity signedIn() {
        // Sign-in comes from the base class; the wait below follows it.
        LandingPageActivity home = signIn();
        // Up to 20 s, since the device folder is known only after the app has talked to the
        // content server.
        runUntil(() -> app.getContentManager().peekDeviceFolder() != null, 20000);
        return home;
    }

    /** The files screen, opened from the menu. */
    private FilesActivity files(LandingPageActivity home) {
        // The menu's All files item starts FilesActivity, which next picks up.
        home.findViewById(R.id.sliding_menu_item_all_files).performClick();
        return next(home, FilesActivity.class, 5000);
    }

    private File server(String path) {
        // "/Docs/a.txt" maps to root/<MSISDN>/V-Drive/Docs/a.txt under the content server's root.
        return new File(servers.content.root, MSISDN + "/V-Drive" + path);
    }

    /** Puts a file of random bytes into the user's storage on the content stand-in; returns the bytes. */
    private byte[] put(String path, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so the bytes are the same on every run; files of equal size get
        // equal bytes.
        new Random(size).nextBytes(data);
        // Parent folders are created first, since Files.write does not create them.
        server(path).getParentFile().mkdirs();
        Files.write(server(path).toPath(), data);
        return data;
    }

    /** Another device creates its folder through the content API, as the app does for its own. */
    private void deviceFolder(String name, String type, String id) throws Exception {
        // A POST to the folder endpoint of the user's repository, as the app makes for its own
        // device folder.
        HttpURLConnection post = (HttpURLConnection) new URL(servers.base + "/dv/" + MSISDN + "/repository/V-Drive/folder")
                .openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The app's current access token makes the server treat the request as coming from the
        // same user.
        post.setRequestProperty("Authorization", "NWB token=\"" + app.getPreferences().getAccessToken() + "\"");
        // The JSON body gives the name, the root as the parent path, and the devicetype and
        // deviceid client attributes.
        post.getOutputStream().write(("{\"folder\":{\"name\":{\"$\":\"" + name + "\"},\"parentPath\":{\"$\":\"/\"},"
                + "\"clientAttribute\":[{\"@name\":\"devicetype\",\"$\":\"" + type + "\"},{\"@name\":\"deviceid\",\"$\":\""
                + id + "\"}]}}").getBytes());
        // 201 means the folder was created.
        assertEquals(201, post.getResponseCode());
    }

    private static ListView list(Activity files) {
        // The files screen's list carries the platform's standard list id.
        return (ListView) files.findViewById(android.R.id.list);
    }

    /** The titles of the rows (the user scrolls through the whole list). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // An adapter that is not yet set gives an empty list. Every position is rendered through
        // getView, visible or not, which also walks the adapter through every row as scrolling
        // would.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.files_listitem_title)).getText().toString());
        }
        return rows;
    }

    /** The user scrolls through the list to its end and stops there. */
    private static void scrollToEnd(ListView list) {
        // Called for its effect: every row is rendered before the idle scroll state is reported,
        // which is what makes the screen load its next page.
        rows(list);
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Taps the row with the title once it is listed. */
    private void tap(ListView list, String title) {
        int position = position(list, title);
        // The row's position is passed as both position and id; no view is needed by the click
        // handling.
        list.performItemClick(null, position, position);
    }

    private void longPress(ListView list, String title) {
        int position = position(list, title);
        // The long-click listener is called directly, with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private int position(ListView list, String title) {
        // Waits up to 10 s for the title, since rows arrive from the server asynchronously.
        runUntil(() -> rows(list).contains(title), 10000);
        return rows(list).indexOf(title);
    }

    /** An item of the selection's action bar, as prepared for the current selection. */
    private static MenuItem actionItem(Activity screen, int id) {
        // The screen's private actionMode field is read by reflection.
        ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
        // Invalidating reruns the prepare step, so the item's visibility reflects the current
        // selection rather than the selection when the mode began.
        mode.invalidate();
        return mode.getMenu().findItem(id);
    }

    /**
     * Taps an item of the selection's action bar. Android copies an intent when it starts the activity;
     * Robolectric keeps the app's own selection list in it, which the app clears as the selection ends:
     * the list as it was is put back.
     */
    private void clickAction(Activity screen, int id) {
        ActionMode mode = ReflectionHelpers.getField(screen, "actionMode");
        // The screen's private contextMenuHelper handles the click, as the action bar would.
        ContextActionCallback callback = ReflectionHelpers.getField(screen, "contextMenuHelper");
        // Clicking an item the user cannot see would test nothing.
        assertTrue(actionItem(screen, id).isVisible());
        List<?> selection = ((SelectionHost) screen).getItems();
        // The copy is taken before the click, while the selection is still whole.
        ArrayList<?> copy = new ArrayList<>(selection);
        callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
        // Peeked, not taken, so that next or started can still pick the intent up afterwards.
        Intent started = Shadows.shadowOf(app).peekNextStartedActivity();
        // No intent or no extras gives an empty key set, and nothing is replaced.
        for (String key : started == null || started.getExtras() == null ? Set.<String>of() : started.getExtras().keySet()) {
            // Identity, not equality: only the extra holding the very list object the app will
            // clear gets the copy.
            if (started.getExtras().get(key) == selection) {
                started.putExtra(key, copy);
            }
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The next activity the app asks Android to start. */
    private Intent started(long timeoutMillis) {
        // A one-element array lets the lambda hand its result out.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity consumes the intent, so each call returns a later one.
        runUntil(() -> (intent[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null, timeoutMillis);
        return intent[0];
    }

    /** Runs the step as on Android 3.0 (API 11), where the app has no download manager to hand downloads to. */
    private static void olderAndroid(Runnable step) {
        // SDK_INT is saved so that it can be restored.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.HONEYCOMB);
        try {
            step.run();
        } finally {
            // Restored in finally, so a failing step does not leave the lowered version for later
            // steps or tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The app's own notification of its download (tagged with the download's id). */
    private Notification downloadNotification() {
        // The progress, done and failed notices share the download layout, so this finds whichever
        // one is current.
        for (Notification notification : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (notification.contentView != null && notification.contentView.getLayoutId() == R.layout.download_notification) {
                return notification;
            }
        }
        // With no download notification posted yet, the result is null, which the runUntil waits
        // test for.
        return null;
    }

    private File downloadFolder() {
        // The folder name from the app's preferences, under external storage.
        return new File(Environment.getExternalStorageDirectory(), app.getPreferences().getDownloadFolder());
    }

    private ShadowDownloadManager downloads() {
        return Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Android's download manager: fetches each new request with its headers into its destination (a
     * name already taken gets "-N" before the extension), marks it done and broadcasts the completion.
     */
    private void completeDownloads() throws Exception {
        // Ids are walked from 0 until as many requests are completed as have been made. For two
        // new requests after the id used up in androidsPart, that id is skipped and the next two
        // are done; a later call passes over done ids because add returns false.
        for (long id = 0; completed.size() < downloads().getRequestCount(); id++) {
            DownloadManager.Request request = downloads().getRequest(id);
            if (request == null || !completed.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest shadow = Shadows.shadowOf(request);
            HttpURLConnection get = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
            for (Pair<String, String> header : shadow.getRequestHeaders()) {
                // The app's headers are sent as it set them, except Accept-Encoding. This gives
                // the server no cue to encode the body, which the tests compare byte for byte.
                if (!header.first.equals("Accept-Encoding")) {
                    get.setRequestProperty(header.first, header.second);
                }
            }
            assertEquals(200, get.getResponseCode());
            File target = new File(shadow.getDestination().getPath());
            // The regex strips the last extension: "report.pdf" gives base "report" and extension
            // ".pdf", and a name without a dot keeps "" as its extension.
            String name = target.getName(), base = name.replaceAll("\\.[^.]*$", ""), extension = name.substring(base.length());
            // If report.pdf exists, report-1.pdf is tried, then report-2.pdf, and so on, until a
            // free name is found.
            for (int n = 1; target.exists(); n++) {
                target = new File(target.getParentFile(), base + "-" + n + extension);
            }
            try (InputStream in = get.getInputStream()) {
                // Files.copy refuses an existing target, which the loop above rules out.
                Files.copy(in, target.toPath());
            }
            // Marked successful before the broadcast, so an app querying the status on receipt
            // sees it done.
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast carries the request's id, as Android's own completion notice does.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // The condition already holds, so this only gives one pass of runUntil, letting queued
        // work such as the broadcast's handling run before the test goes on.
        runUntil(() -> true, 1000);
    }

    /** Taps Share in the selection's action bar; returns the app chooser it leads to. */
    private ShareFileActivity share(FilesActivity files) {
        clickAction(files, R.id.share);
        // The chooser is the next activity started from the files screen.
        ShareFileActivity chooser = next(files, ShareFileActivity.class, 5000);
        return chooser;
    }
}
