/*
 * Tests the backup of a phone's photos, video, music and documents, from sign-in through to the
 * server. Before each test, phone() installs FakeMediaStore and resets the battery receiver's
 * static state. It also puts ContentGate in front of the servers, empties and recreates the usual
 * storage folders, and sets Wi-Fi and 80 % battery. Helpers play Android's part: media files,
 * file-system events, network and battery broadcasts, and a mounted card. Others read the results:
 * the files on the content server, each file's row in BackupListTable, and the screens' lists. The
 * tests cover manual backup in blocks, copies the server already holds, choosing files, shares,
 * progress and cancel, history, and the automatic backup's rules.
 */
package com.ixvoza.cloud.ui.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.database.FileColumn;
import com.ixvoza.cloud.application.database.MimeTypeColumns;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.StoragePaths;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.ui.intro.FirstUsageActivity;
import com.ixvoza.cloud.ui.intro.LoginActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.intro.SplashActivity;
import com.ixvoza.cloud.ui.intro.SplashBackupChoicesActivity;
import com.ixvoza.cloud.ui.intro.SplashFileDetectionActivity;
import com.ixvoza.cloud.ui.intro.SplashMediaTypeBackupChoicesActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosViewPagerActivity;
import com.ixvoza.cloud.utils.DailyScanAlarmReceiver;
import com.ixvoza.cloud.utils.FileSystemObserverService;
import com.ixvoza.stubs.ContentGate;
import com.ixvoza.stubs.IdentityStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Backup: the phone's own photos, video, music and document, indexed
 * from Android's media store and the storage, go to the content stand-in through the app's screens,
 * its scanner and its upload service.
 */
public class BackupJobsTest extends AppTestBase {
    /**
     * Registered under the media authority; tests add rows to it so that queries find their files.
     */
    private FakeMediaStore mediaStore;
    /**
     * Installed on the servers in phone(); tests close it to hold uploads, count requests and
     * uploads, and open it again.
     */
    private ContentGate gate;
    /** The local files by name. */
    private final Map<String, File> local = new HashMap<>();

    @Before
    public void phone() throws Exception {
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Writes a fixed ANDROID_ID to the secure settings before each test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The battery receiver keeps its level and registration in static fields that outlive a
        // test, so they are reset to a full level and unregistered.
        ReflectionHelpers.setStaticField(BatteryLevelChangedBroadcastReceiver.class, "batteryLevel", 100f);
        ReflectionHelpers.setStaticField(BatteryLevelChangedBroadcastReceiver.class, "registered", false);
        gate = ContentGate.install(servers);
        // The scanner keeps the storage path it read first: every test's phone has its storage there.
        File storage = new File((String) ReflectionHelpers.getStaticField(StoragePaths.class, "EXTERNAL_STORAGE_PATH"));
        // Android's storage directory is pointed at that same path.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Deletes what earlier tests left, deepest paths first, so each folder is already empty
        // when it is deleted.
        for (String folder : new String[] {"DCIM", "Pictures", "Movies", "Music", "Download", "Documents", "Messenger"}) {
            try (Stream<Path> old = Files.walk(new File(storage, folder).toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (java.io.IOException | java.io.UncheckedIOException absent) {
                // a new phone
            }
        }
        // Messenger is cleared above but not recreated here; media() creates it when a test writes
        // there.
        for (String folder : new String[] {"DCIM/Camera", "Pictures", "Movies", "Music", "Download", "Documents"}) {
            new File(storage, folder).mkdirs(); // a phone's usual folders
        }
        network(ConnectivityManager.TYPE_WIFI, false);
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    // ---- Android's part: media, network, battery ----

    /** Puts a file of the test's own in a storage folder; a table name registers it as Android's media scanner would. */
    private File media(String table, String folder, String name) throws Exception {
        // Resolved against the storage directory set in phone().
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        // A null table leaves the file out of the media store, as with notes.txt and the shared
        // files.
        if (table != null) {
            mediaStore.add(table, file);
        }
        // The bytes come from the test's media folder; REPLACE_EXISTING lets a file with the same
        // name be written again.
        Files.copy(new File("src/test/media", name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The write is reported after the copy, so the observers see a complete file.
        written(file);
        local.put(name, file);
        return file;
    }

    /**
     * Android's file-system event for a file written and closed, to the app's observers of its
     * folder (Robolectric's FileObserver reports the creation only).
     */
    private void written(File file) {
        // Null while the observer service is not running, and then there is no one to tell.
        FileSystemObserverService observing = service(FileSystemObserverService.class);
        if (observing != null) {
            // Reads the observers and each one's basePath by reflection; only observers of the
            // file's own folder get the event, carrying the bare file name.
            for (Object observer : (Set<?>) ReflectionHelpers.getField(observing, "observers")) {
                if (new File((String) ReflectionHelpers.getField(observer, "basePath")).equals(file.getParentFile())) {
                    ((FileObserver) observer).onEvent(FileObserver.CLOSE_WRITE, file.getName());
                }
            }
        }
    }

    /** The phone's photos, video, music and document. */
    private void allMedia() throws Exception {
        media("images", "DCIM/Camera", "photo.jpg");
        media("video", "Movies", "clip.mp4");
        media("audio", "Music", "song.mp3");
        media(null, "Documents", "notes.txt");
    }

    /** A photo larger than the upload block size (a noisy panorama, 240 kB as PNG). */
    private void panorama() throws Exception {
        // Drawn here rather than copied, so the media-store row and local entry are added by hand.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/panorama.png");
        mediaStore.add("images", file);
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels every run; 320 × 240 = 76 800 pixels of random colour
        // leave PNG little to compress.
        Random random = new Random(7);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "png", file);
        written(file);
        local.put(file.getName(), file);
    }

    /** The active network, Wi-Fi or mobile (3G), as ConnectivityManager reports it; Android then broadcasts the change. */
    private void network(int type, boolean roaming) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is reported with the HSPA subtype and Wi-Fi with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_HSPA : 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ClassParameter.from(boolean.class, roaming));
        // Clears every network first, so only the new one is reported.
        Shadows.shadowOf(cm).clearAllNetworks();
        Shadows.shadowOf(cm).setNetworkInfo(type, info);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        // The app learns of the change through its receivers; SettingsJobsTest refreshes the
        // monitor directly instead.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The sticky battery broadcast Android keeps and sends on each change. */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /**
     * An SD card with new media mounted, then Android's media scanner done with it. (Android's
     * intents carry the card's file: URI; Robolectric registers manifest receivers by action only.)
     */
    private void mediaMounted() {
        // Mounted first, then the media scanner finished, so receivers get them in that order.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
    }

    // ---- the app's state as the user and the server see it ----

    /** The files the content stand-in holds for the user, by name. */
    private Map<String, File> cloud() {
        // Walks the whole root and keeps regular files under a V-Drive folder, keyed by name; for
        // two files with one name, the first one found is kept.
        try (Stream<Path> paths = Files.walk(servers.content.root.toPath())) {
            return paths.map(Path::toFile).filter(f -> f.isFile() && f.getPath().contains("/V-Drive/"))
                    .collect(Collectors.toMap(File::getName, f -> f, (a, b) -> a));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void assertBackedUp(String... names) throws Exception {
        Map<String, File> cloud = cloud();
        for (String name : names) {
            assertNotNull(name + " not on the server", cloud.get(name));
            // Compares the whole contents, so an upload in blocks that lost or reordered bytes
            // fails here.
            assertArrayEquals(name, Files.readAllBytes(local.get(name).toPath()), Files.readAllBytes(cloud.get(name).toPath()));
        }
    }

    /** The backup list's state of a local file, or null when it is not indexed. */
    private UploadState state(String name) {
        // Looks the row up by the file's full local path, so the name must be in local.
        try (Cursor c = app.getSessionManager().getReadableDatabase().rawQuery(
                "SELECT status FROM BackupListTable WHERE path = ?", new String[] {local.get(name).getPath()})) {
            // The status column holds UploadState's ordinal; with no row the method returns null.
            return c.moveToFirst() ? UploadState.values()[c.getInt(0)] : null;
        }
    }

    private BooleanSupplier states(UploadState expected, String... names) {
        // Re-read on each poll; true only once every named file has the expected state.
        return () -> Stream.of(names).allMatch(n -> state(n) == expected);
    }

    private BooleanSupplier onServer(int count) {
        // Counts every file under a V-Drive folder on the content server.
        return () -> cloud().size() == count;
    }

    /** Each button shows a word, so a user can tell what it does. */
    private static void worded(View... buttons) {
        for (View button : buttons) {
            // The label is trimmed first, so one made only of spaces counts as empty.
            assertFalse(((TextView) button).getText().toString().trim().isEmpty());
        }
    }

    private static View child(View parent, int index) {
        return ((ViewGroup) parent).getChildAt(index);
    }

    /**
     * Signs in as AppTestBase.signIn does, choosing the backup connection (a radio button of the
     * choices screen), switching content types off, then skipping or choosing files on the file
     * detection screen.
     */
    private Activity signIn(int connection, boolean chooseFiles, int... typesOff) {
        // Adds a new account for each sign-in, with IMSI and email set.
        IdentityStub.Account account = servers.identity.addAccount(MSISDN, PASSWORD);
        account.imsi = IMSI;
        account.email = "user@example.com";
        // Accepts the dialog shown over the login screen, then types the password and logs in.
        LoginActivity login = reachLogin();
        ((NotificationActivity) next(login, NotificationActivity.class, 5000)).onRightButtonClick(null);
        ((TextView) login.findViewById(R.id.login_password_input)).setText(PASSWORD);
        login.onLoginButtonClick(null);
        SplashBackupChoicesActivity choices = reach(SplashBackupChoicesActivity.class, 20000);
        // The connection is the id of a radio button, for example
        // R.id.radio_button_choice_wifi_only.
        choices.findViewById(connection).performClick();
        choices.onNextStepButtonClick(null);
        SplashMediaTypeBackupChoicesActivity types = next(choices, SplashMediaTypeBackupChoicesActivity.class, 5000);
        // Each id in typesOff is clicked once, which turns that content type off.
        for (int type : typesOff) {
            types.findViewById(type).performClick();
        }
        types.onContinueButtonClick(null);
        // Detection is expected to be started from the choices screen, not from the types screen.
        SplashFileDetectionActivity detection = next(choices, SplashFileDetectionActivity.class, 5000);
        // Indexing must finish before a button is pressed, so that the selection lists every file.
        runUntil(() -> app.getPreferences().isIndexingDone(), 20000);
        detection.findViewById(chooseFiles ? R.id.choose_files_button : R.id.skip_button).performClick();
        // Choosing files ends on the selection screen; skipping goes on to the landing page.
        return chooseFiles ? next(detection, BackupSelectionActivity.class, 5000) : reach(LandingPageActivity.class, 20000);
    }

    /** Taps the row of a file on a list of the backup list's rows. */
    private static void tap(ListView list, String name) {
        // Finds the row by the FILE_NAME column of its cursor, then clicks it with its view,
        // position and id as a tap would.
        for (int i = 0; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getItemAtPosition(i);
            if (name.equals(row.getString(row.getColumnIndex(FileColumn.FILE_NAME.toString())))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void backUpNowUploadsNewFilesInBlocksAndNotWhatTheServerHolds() throws Exception {
        // Mobile data with a Wi-Fi-only choice, so the found files wait as NOT_UPLOADED until Back
        // up now.
        network(ConnectivityManager.TYPE_MOBILE, false);
        LandingPageActivity home = (LandingPageActivity) signIn(R.id.radio_button_choice_wifi_only, false);
        allMedia();
        panorama();
        mediaMounted();
        String[] all = {"photo.jpg", "clip.mp4", "song.mp3", "notes.txt", "panorama.png"};
        runUntil(states(UploadState.NOT_UPLOADED, all), 20000);

        // Both buttons of local_content and both of empty_content must show a label.
        worded(child(home.findViewById(R.id.local_content), 1), child(home.findViewById(R.id.local_content), 2),
                child(home.findViewById(R.id.empty_content), 0), child(home.findViewById(R.id.empty_content), 1));
        child(home.findViewById(R.id.local_content), 1).performClick(); // Back up now
        runUntil(onServer(5), 30000);
        assertBackedUp(all);
        // At least two chunked requests, which the panorama's size needs.
        assertTrue(gate.count("/content?chunk=true") >= 2); // the panorama went in blocks
        // Files can reach the server before their rows say DONE, so the states are awaited
        // separately.
        runUntil(states(UploadState.DONE, all), 5000);

        // A copy of the photo under another name: the server already holds its content, so it
        // is checked by checksum and not sent again.
        File copy = new File(Environment.getExternalStorageDirectory(), "Pictures/photo-copy.jpg");
        mediaStore.add("images", copy);
        Files.copy(local.get("photo.jpg").toPath(), copy.toPath());
        local.put(copy.getName(), copy);
        // The upload count before the copy, to show that the copy adds none.
        int uploads = gate.uploads.get();
        mediaMounted();
        runUntil(states(UploadState.NOT_UPLOADED, "photo-copy.jpg"), 20000);
        home.findViewById(R.id.backup_status_footer).performClick();
        BackupActivity backup = next(home, BackupActivity.class, 5000);
        // The backup screen's Back up now button appears once the screen has loaded.
        runUntil(() -> backup.findViewById(R.id.backup_activity_button_backup_now).getVisibility() == View.VISIBLE, 5000);
        worded(backup.findViewById(R.id.backup_activity_button_backup_now), backup.findViewById(R.id.backup_activity_button_new_upload),
                backup.findViewById(R.id.backup_activity_button_upgrade));
        backup.findViewById(R.id.backup_activity_button_backup_now).performClick();
        runUntil(states(UploadState.DONE, "photo-copy.jpg"), 20000);
        assertBackedUp("photo-copy.jpg");
        // The count is unchanged, so the copy's content was not sent again.
        assertEquals(uploads, gate.uploads.get());
    }

    // ---- choosing which files to back up, and the mistake of choosing nothing ----

    @Test
    public void chooseFilesAtSetupAndUploadTheChosen() throws Exception {
        allMedia();
        BackupSelectionActivity selection = (BackupSelectionActivity) signIn(R.id.radio_button_choice_wifi_mobile_network, true);
        ListView list = (ListView) selection.findViewById(R.id.files_list);
        // Four rows, since there is no panorama here; the action mode opens with every row chosen.
        runUntil(() -> list.getCount() == 4 && selection.actionMode != null, 10000);
        assertEquals(4, selection.checkedItemIds.size()); // the new files come chosen
        // Tapping a chosen row unchooses it, so 4 become 3.
        tap(list, "clip.mp4");
        assertEquals(3, selection.checkedItemIds.size());
        selection.onActionItemClicked(selection.actionMode, selection.actionMode.getMenu().findItem(R.id.upload_menu_item));
        reach(LandingPageActivity.class, 20000);
        runUntil(states(UploadState.DONE, "photo.jpg", "song.mp3", "notes.txt"), 20000);
        assertBackedUp("photo.jpg", "song.mp3", "notes.txt");
        // The file left out is marked IGNORED rather than left NOT_UPLOADED.
        assertEquals(UploadState.IGNORED, state("clip.mp4"));
        assertEquals(3, cloud().size());
    }

    @Test
    public void selectNoneThenSelectAllAndUploadThemAll() throws Exception {
        allMedia();
        BackupSelectionActivity selection = (BackupSelectionActivity) signIn(R.id.radio_button_choice_wifi_mobile_network, true);
        ListView list = (ListView) selection.findViewById(R.id.files_list);
        runUntil(() -> list.getCount() == 4 && selection.actionMode != null, 10000);
        choose(selection, R.id.deselect_all_menu_item); // select none: the Upload action goes
        assertNull(selection.actionMode);
        assertTrue(selection.checkedItemIds.isEmpty());
        // Tapping a row brings the action mode back, which choose() needs to reach the popup.
        tap(list, "clip.mp4");
        choose(selection, R.id.select_all_menu_item);
        assertEquals(4, selection.checkedItemIds.size());
        selection.onActionItemClicked(selection.actionMode, selection.actionMode.getMenu().findItem(R.id.upload_menu_item));
        reach(LandingPageActivity.class, 20000);
        runUntil(onServer(4), 20000);
        assertBackedUp("photo.jpg", "clip.mp4", "song.mp3", "notes.txt");
    }

    /** Taps the action mode's count, then the row of an item in the select / deselect popup it opens. */
    private void choose(BackupSelectionActivity selection, int itemId) {
        // The count in the action mode's custom view opens the popup; Robolectric keeps the latest
        // popup window, whose content is the list.
        selection.actionMode.getCustomView().findViewById(R.id.count_container).performClick();
        ListView rows = (ListView) Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getCount(); i++) {
            // The popup's rows are ActionBarSherlock menu items, matched by their id.
            if (((com.actionbarsherlock.view.MenuItem) rows.getItemAtPosition(i)).getItemId() == itemId) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("not in the popup");
    }

    @Test
    public void nothingSelectedUploadsNothing() throws Exception {
        allMedia();
        BackupSelectionActivity selection = (BackupSelectionActivity) signIn(R.id.radio_button_choice_wifi_mobile_network, true);
        ListView list = (ListView) selection.findViewById(R.id.files_list);
        runUntil(() -> list.getCount() == 4 && selection.actionMode != null, 10000);
        for (String name : new String[] {"photo.jpg", "clip.mp4", "song.mp3", "notes.txt"}) {
            tap(list, name); // unchecking the last one ends the action mode with its Upload action
        }
        assertNull(selection.actionMode);
        // With no action mode left, the screen's own skip menu item leaves the selection.
        Shadows.shadowOf(selection).clickMenuItem(R.id.skip_menu_item);
        reach(LandingPageActivity.class, 20000);
        // All four end as IGNORED, no upload was counted and the server holds nothing.
        runUntil(states(UploadState.IGNORED, "photo.jpg", "clip.mp4", "song.mp3", "notes.txt"), 10000);
        assertEquals(0, gate.uploads.get());
        assertTrue(cloud().isEmpty());
    }

    @Test
    public void backUpFilesSharedFromAnotherApp() throws Exception {
        signIn();
        // Files in Messenger: outside the usual folders and not in the media store.
        File photo = media(null, "Messenger", "photo.jpg");
        File notes = media(null, "Messenger", "notes.txt");
        File song = media(null, "Messenger", "song.mp3");
        // Only the photo gets a media-store content URI; the notes go as a file URI, so the share
        // carries both kinds.
        Uri photoUri = mediaStore.add("images", photo);
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(List.of(photoUri, Uri.fromFile(notes))));
        // The share is started at SplashActivity, and the backup screen opens from there.
        start(SplashActivity.class, many);
        reach(BackupActivity.class, 20000);
        // Only the two shared files are on the server; the song has not been shared yet.
        runUntil(onServer(2), 20000);
        // A single ACTION_SEND share of the song, with its own MIME type.
        start(SplashActivity.class, new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song)));
        reach(BackupActivity.class, 20000);
        runUntil(() -> cloud().containsKey("song.mp3"), 20000);
        assertBackedUp("photo.jpg", "notes.txt", "song.mp3");
    }

    @Test
    public void aShareBroughtBackAfterTheSessionEndedQueuesNothing() throws Exception {
        signIn();
        File photo = media(null, "Messenger", "photo.jpg");
        // The session is ended before the share is brought back.
        app.getPreferences().setRegistrationState(LoginState.SIGN_IN_REQUIRED);
        // Android brings the backup screen back with the share it was started for, as from the recent apps.
        start(BackupActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        // No backup row exists for the photo, so nothing was queued.
        assertNull(BackupListDao.getStatusByPath(app.getSessionManager().getReadableDatabase(), photo.getAbsolutePath()));
    }

    @Test
    public void watchTheProgressAndCancelAManualUpload() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, false);
        LandingPageActivity home = (LandingPageActivity) signIn(R.id.radio_button_choice_wifi_only, false);
        allMedia();
        mediaMounted();
        String[] all = {"photo.jpg", "clip.mp4", "song.mp3", "notes.txt"};
        runUntil(states(UploadState.NOT_UPLOADED, all), 20000);
        gate.close(); // a slow connection: the uploads wait
        child(home.findViewById(R.id.local_content), 1).performClick(); // Back up now
        // Waits until at least one upload request is held at the closed gate.
        runUntil(() -> gate.held() > 0, 20000);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress notification, id 789, is posted while the uploads are held.
        runUntil(() -> Shadows.shadowOf(manager).getNotification(789) != null, 5000);
        Notification notification = Shadows.shadowOf(manager).getNotification(789);
        // Inflating the notification's custom view shows that it carries the progress bar.
        assertNotNull(notification.contentView.apply(app, null).findViewById(R.id.notification_status_bar_progressbar));
        // Tapping the notification opens the backup screen.
        BackupActivity backup = (BackupActivity) startIntent(Shadows.shadowOf(notification.contentIntent).getSavedIntent());
        View cancel = backup.findViewById(R.id.backup_upload_cancel);
        runUntil(() -> backup.findViewById(R.id.backup_uploading_pod).getVisibility() == View.VISIBLE
                && cancel.getVisibility() == View.VISIBLE, 10000);
        // The subtitle counts the four files being uploaded.
        assertTrue(((TextView) backup.findViewById(R.id.backup_uploading_subtitle)).getText().toString().contains("4"));

        cancel.performClick();
        // Cancel marks every file IGNORED.
        runUntil(states(UploadState.IGNORED, all), 10000);
        gate.open(false); // the cancelled requests are gone
        // The uploading pod hides once the cancelled uploads have ended, and the server got
        // nothing.
        runUntil(() -> backup.findViewById(R.id.backup_uploading_pod).getVisibility() != View.VISIBLE, 10000);
        assertTrue(cloud().isEmpty());
    }

    @Test
    public void backupHistoryListsWhatWasUploadedAndOpensIt() throws Exception {
        allMedia();
        BackupSelectionActivity selection = (BackupSelectionActivity) signIn(R.id.radio_button_choice_wifi_mobile_network, true);
        ListView list = (ListView) selection.findViewById(R.id.files_list);
        runUntil(() -> list.getCount() == 4 && selection.actionMode != null, 10000);
        // Uploads all four files, which come chosen.
        selection.onActionItemClicked(selection.actionMode, selection.actionMode.getMenu().findItem(R.id.upload_menu_item));
        LandingPageActivity home = reach(LandingPageActivity.class, 20000);
        runUntil(states(UploadState.DONE, "photo.jpg", "clip.mp4", "song.mp3", "notes.txt"), 20000);

        home.findViewById(R.id.backup_status_footer).performClick();
        BackupActivity backup = next(home, BackupActivity.class, 5000);
        String synced = app.getString(R.string.backup_activity_synced_title);
        // Waits until the backup screen shows its synced title before opening the history.
        runUntil(() -> synced.contentEquals(((TextView) backup.findViewById(R.id.backup_info_title)).getText()), 10000);
        backup.findViewById(R.id.backup_base_pod).performClick();
        BackupHistoryActivity history = next(backup, BackupHistoryActivity.class, 5000);
        ListView items = (ListView) history.findViewById(R.id.backup_history_list_files);
        runUntil(() -> items.getCount() == 4, 10000);

        // The photo opens in the app's photo pager, in history mode and with its name.
        Intent photo = open(items, "image/");
        assertEquals(PhotosViewPagerActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("BACKUP_HISTORY_MODE", photo.getStringExtra("CURRENT_MODE"));
        assertEquals("photo.jpg", photo.getStringExtra("NAME"));
        for (String type : new String[] {"video/", "audio/"}) {
            Intent stream = open(items, type); // streamed from the server
            assertEquals(Intent.ACTION_VIEW, stream.getAction());
            assertTrue(stream.getType().startsWith(type));
            // Video and audio open as ACTION_VIEW on a URL under the server base's /stream/ path,
            // with the row's MIME type.
            assertTrue(stream.getData().toString().startsWith(servers.base + "/stream/"));
        }
    }

    /** Taps the history row of a MIME type and returns the screen or player it opens. */
    private Intent open(ListView items, String type) {
        for (int i = 0; i < items.getCount(); i++) {
            Cursor row = (Cursor) items.getItemAtPosition(i);
            if (row.getString(row.getColumnIndex(MimeTypeColumns.MIME_TYPE.toString())).startsWith(type)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getItemIdAtPosition(i));
                Intent[] started = new Intent[1];
                // The array lets the lambda keep the intent it polled; each poll also removes an
                // intent from the queue.
                runUntil(() -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null, 5000);
                return started[0];
            }
        }
        throw new AssertionError(type + " not listed");
    }

    // ---- automatic backup, and the mistakes of uploading on mobile data when Wi-Fi only, and low battery ----

    @Test
    public void automaticBackupOfNewFilesOnTheDailyAlarmAndMediaMounted() throws Exception {
        servers.content.quota = 100_000; // room for the small files, not for the panorama
        signIn(R.id.radio_button_choice_wifi_mobile_network, false, R.id.toggle_button_music_backup); // music off
        media("images", "DCIM/Camera", "photo.jpg"); // seen by the file observer
        runUntil(states(UploadState.DONE, "photo.jpg"), 20000);

        media(null, "Documents", "notes.txt"); // found by the scan the daily alarm starts
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Android delivers the alarm's broadcast to the receiver it names (Robolectric only by action).
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            Intent alarm = Shadows.shadowOf(scheduled.operation).getSavedIntent();
            // Only the daily scan alarm is delivered; any other scheduled alarm is skipped.
            if (alarm.getComponent().getClassName().equals(DailyScanAlarmReceiver.class.getName())) {
                new DailyScanAlarmReceiver().onReceive(app, alarm);
            }
        }
        // The document is taken by the alarm's scan and uploaded.
        runUntil(states(UploadState.DONE, "notes.txt"), 20000);

        panorama(); // larger than the free space: left on the phone
        media("video", "Messenger", "clip.mp4"); // on a card that is mounted
        media("audio", "Messenger", "song.mp3");
        mediaMounted();
        runUntil(states(UploadState.DONE, "clip.mp4"), 20000);
        // Music was turned off at sign-in, so the song stays NOT_UPLOADED.
        assertEquals(UploadState.NOT_UPLOADED, state("song.mp3"));
        // The panorama does not fit in the remaining quota, so it stays on the phone.
        assertEquals(UploadState.NOT_UPLOADED, state("panorama.png"));
        assertBackedUp("photo.jpg", "notes.txt", "clip.mp4");
        assertEquals(3, cloud().size());
    }

    @Test
    public void noAutomaticUploadOnMobileDataWhenWifiOnly() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, false);
        signIn(R.id.radio_button_choice_wifi_only, false);
        media("images", "DCIM/Camera", "photo.jpg");
        // On mobile data with Wi-Fi only, the photo is indexed but not uploaded.
        runUntil(states(UploadState.NOT_UPLOADED, "photo.jpg"), 20000);
        network(ConnectivityManager.TYPE_WIFI, false); // the network change starts the waiting upload
        runUntil(states(UploadState.DONE, "photo.jpg"), 20000);
        assertBackedUp("photo.jpg");
    }

    @Test
    public void lowBatteryStopsTheAutomaticUploadUntilCharging() throws Exception {
        LandingPageActivity home = signIn();
        // The gate is closed first, so the panorama's blocks are held part way through the upload.
        gate.close();
        panorama(); // uploaded in blocks by the automatic backup
        runUntil(() -> gate.held() > 0, 20000);
        // The battery falls to 10 % while the blocks are still held at the gate.
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        gate.open(true);
        NotificationActivity warning = next(home, NotificationActivity.class, 10000);
        // The warning is identified by the string resource id passed in CONTENT_ID.
        assertEquals(R.string.dialog_backup_battery_automatic_upload_stopped_description, warning.getIntent().getIntExtra("CONTENT_ID", 0));
        warning.onRightButtonClick(null);
        // The interrupted panorama goes back to NOT_UPLOADED, and no copy is on the server.
        runUntil(states(UploadState.NOT_UPLOADED, "panorama.png"), 10000);
        assertNull(cloud().get("panorama.png"));

        battery(60, BatteryManager.BATTERY_STATUS_CHARGING); // plugged in: the battery receiver rescans
        // Power connected is sent after the charging state has been stored in the sticky
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(states(UploadState.DONE, "panorama.png"), 20000);
        assertBackedUp("panorama.png");
    }

    @Test
    public void takeAPhotoAndBackItUp() throws Exception {
        LandingPageActivity home = signIn();
        child(home.findViewById(R.id.empty_content), 0).performClick(); // Take photo
        Intent camera = Shadows.shadowOf(app).getNextStartedActivity();
        // The take-photo button starts the system camera intent.
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera app's part: it writes the photo to the file it is asked for (Android hands
        // it the media store's entry of the app's file) and returns OK.
        File shot;
        // The output extra is a content URI; its DATA column gives the path of the file the camera
        // must write.
        try (Cursor entry = app.getContentResolver().query((Uri) camera.getParcelableExtra("output"),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            entry.moveToFirst();
            shot = new File(entry.getString(0));
        }
        Files.copy(new File("src/test/media/photo.jpg").toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The observers are told of the write, as they would be for the camera's own file.
        written(shot);
        local.put(shot.getName(), shot);
        // Returning RESULT_OK to the landing page completes the capture, and the photo then has to
        // reach DONE and the server.
        Shadows.shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        runUntil(states(UploadState.DONE, shot.getName()), 20000);
        assertBackedUp(shot.getName());
    }
}
