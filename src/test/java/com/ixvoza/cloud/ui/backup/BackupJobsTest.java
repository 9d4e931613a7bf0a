package com.ixvoza.cloud.ui.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.UploadState;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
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
import com.ixvoza.stubs.ContentGate;
import com.ixvoza.stubs.IdentityStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Backup (jobs 40-46 of shared/jobs.md): the phone's own photos, video, music and document, indexed
 * from Android's media store and the storage, go to the content stand-in through the app's screens,
 * its scanner and its upload service.
 */
public class BackupJobsTest extends AppTestBase {
    private FakeMediaStore mediaStore;
    private ContentGate gate;
    /** The local files by name. */
    private final Map<String, File> local = new HashMap<>();

    @Before
    public void phone() {
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ReflectionHelpers.setStaticField(BatteryLevelChangedBroadcastReceiver.class, "batteryLevel", 100f);
        ReflectionHelpers.setStaticField(BatteryLevelChangedBroadcastReceiver.class, "registered", false);
        gate = ContentGate.install(servers);
        for (String folder : new String[] {"DCIM/Camera", "Pictures", "Movies", "Music", "Download", "Documents"}) {
            new File(Environment.getExternalStorageDirectory(), folder).mkdirs(); // a phone's usual folders
        }
        network(ConnectivityManager.TYPE_WIFI, false);
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    // ---- Android's part: media, network, battery ----

    /** Puts a file of the test's own in a storage folder; a table name registers it as Android's media scanner would. */
    private File media(String table, String folder, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        if (table != null) {
            mediaStore.add(table, file);
        }
        Files.copy(new File("src/test/media", name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        local.put(name, file);
        return file;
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
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/panorama.png");
        mediaStore.add("images", file);
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "png", file);
        local.put(file.getName(), file);
    }

    /** The active network, Wi-Fi or mobile (3G), as ConnectivityManager reports it; Android then broadcasts the change. */
    private void network(int type, boolean roaming) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                type == ConnectivityManager.TYPE_MOBILE ? TelephonyManager.NETWORK_TYPE_HSPA : 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.callInstanceMethod(info, "setRoaming", ClassParameter.from(boolean.class, roaming));
        Shadows.shadowOf(cm).clearAllNetworks();
        Shadows.shadowOf(cm).setNetworkInfo(type, info);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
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
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
    }

    // ---- the app's state as the user and the server see it ----

    /** The files the content stand-in holds for the user, by name. */
    private Map<String, File> cloud() {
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
            assertArrayEquals(name, Files.readAllBytes(local.get(name).toPath()), Files.readAllBytes(cloud.get(name).toPath()));
        }
    }

    /** The backup list's state of a local file, or null when it is not indexed. */
    private UploadState state(String name) {
        try (Cursor c = app.getSessionManager().getReadableDatabase().rawQuery(
                "SELECT status FROM BackupListTable WHERE path = ?", new String[] {local.get(name).getPath()})) {
            return c.moveToFirst() ? UploadState.values()[c.getInt(0)] : null;
        }
    }

    private BooleanSupplier states(UploadState expected, String... names) {
        return () -> Stream.of(names).allMatch(n -> state(n) == expected);
    }

    private BooleanSupplier onServer(int count) {
        return () -> cloud().size() == count;
    }

    private static View child(View parent, int index) {
        return ((ViewGroup) parent).getChildAt(index);
    }

    /**
     * Signs in as AppTestBase.signIn does, choosing the backup connection (a radio button of the
     * choices screen) and then skipping or choosing files on the file detection screen.
     */
    private Activity signIn(int connection, boolean chooseFiles) {
        IdentityStub.Account account = servers.identity.addAccount(MSISDN, PASSWORD);
        account.imsi = IMSI;
        account.email = "user@example.com";
        LoginActivity login = reachLogin();
        ((NotificationActivity) next(login, NotificationActivity.class, 5000)).onRightButtonClick(null);
        ((TextView) login.findViewById(R.id.login_password_input)).setText(PASSWORD);
        login.onLoginButtonClick(null);
        SplashBackupChoicesActivity choices = reach(SplashBackupChoicesActivity.class, 20000);
        choices.findViewById(connection).performClick();
        choices.onNextStepButtonClick(null);
        next(choices, SplashMediaTypeBackupChoicesActivity.class, 5000).onContinueButtonClick(null);
        SplashFileDetectionActivity detection = next(choices, SplashFileDetectionActivity.class, 5000);
        runUntil(() -> app.getPreferences().isIndexingDone(), 20000);
        detection.findViewById(chooseFiles ? R.id.choose_files_button : R.id.skip_button).performClick();
        return chooseFiles ? next(detection, BackupSelectionActivity.class, 5000) : reach(LandingPageActivity.class, 20000);
    }

    // ---- job 40 ----

    @Test
    public void backUpNowUploadsNewFilesInBlocksAndNotWhatTheServerHolds() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, false);
        LandingPageActivity home = (LandingPageActivity) signIn(R.id.radio_button_choice_wifi_only, false);
        allMedia();
        panorama();
        mediaMounted();
        String[] all = {"photo.jpg", "clip.mp4", "song.mp3", "notes.txt", "panorama.png"};
        runUntil(states(UploadState.NOT_UPLOADED, all), 20000);

        child(home.findViewById(R.id.local_content), 1).performClick(); // Back up now
        runUntil(onServer(5), 30000);
        assertBackedUp(all);
        assertTrue(gate.count("/content?chunk=true") >= 2); // the panorama went in blocks
        runUntil(states(UploadState.DONE, all), 5000);

        // A copy of the photo under another name: the server already holds its content, so it
        // is checked by checksum and not sent again.
        File copy = new File(Environment.getExternalStorageDirectory(), "Pictures/photo-copy.jpg");
        mediaStore.add("images", copy);
        Files.copy(local.get("photo.jpg").toPath(), copy.toPath());
        local.put(copy.getName(), copy);
        int uploads = gate.uploads.get();
        mediaMounted();
        runUntil(states(UploadState.NOT_UPLOADED, "photo-copy.jpg"), 20000);
        home.findViewById(R.id.backup_status_footer).performClick();
        BackupActivity backup = next(home, BackupActivity.class, 5000);
        runUntil(() -> backup.findViewById(R.id.backup_activity_button_backup_now).getVisibility() == View.VISIBLE, 5000);
        backup.findViewById(R.id.backup_activity_button_backup_now).performClick();
        runUntil(states(UploadState.DONE, "photo-copy.jpg"), 20000);
        assertBackedUp("photo-copy.jpg");
        assertEquals(uploads, gate.uploads.get());
    }
}
