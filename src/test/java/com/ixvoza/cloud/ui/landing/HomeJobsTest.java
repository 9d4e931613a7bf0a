package com.ixvoza.cloud.ui.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.filesystem.StoragePaths;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.SettingsActivity;
import com.ixvoza.cloud.ui.backup.BackupActivity;
import com.ixvoza.cloud.ui.backup.FakeMediaStore;
import com.ixvoza.cloud.ui.contextmenu.ContextMenu;
import com.ixvoza.cloud.ui.files.FilesActivity;
import com.ixvoza.cloud.ui.files.PhotoShowFullScreenActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.ui.media.photos.PhotosActivity;
import com.ixvoza.cloud.ui.media.videos.VideosActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The cloud home, the sliding menu, the search; and the mistakes checked. */
public class HomeJobsTest extends AppTestBase {

    /** The pods show the server's newest photo, video, song and other file; usage; each pod opens its section. */
    @Test
    public void cloudHomeShowsThePodsAndTheUsageAndEachPodOpensItsSection() throws Exception {
        LandingPageActivity home = signIn(REFETCH_AT_ONCE);
        // Another device puts files into the cloud; the user comes back to the app.
        image("/Pixel/IMG_1.jpg");
        put("/Pixel/clip.mp4", 300);
        put("/Pixel/song.mp3", 200);
        put("/Docs/report.pdf", 100_000);
        servers.content.quota = 1_000_000;
        View music = home.findViewById(R.id.landing_page_cloud_music_pod);
        View files = home.findViewById(R.id.landing_page_cloud_file_pod);
        returnUntil(() -> count(home, R.id.landing_page_cloud_photos_pod) == 1 && count(home, R.id.landing_page_cloud_videos_pod) == 1
                && "song.mp3".equals(text(music, R.id.landing_page_pod_subtitle))
                && "report.pdf".equals(text(files, R.id.landing_page_pod_subtitle)));

        assertEquals(View.VISIBLE, home.findViewById(R.id.cloud_content).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.local_content).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.backup_status_footer).getVisibility());
        long used = Files.walk(new File(servers.content.root, MSISDN).toPath()).filter(Files::isRegularFile)
                .mapToLong(p -> p.toFile().length()).sum();
        runUntil(() -> app.getPreferences().getUsageUsedSpace() == used
                && texts(home.findViewById(R.id.sliding_menu_backup_status_view)).contains("11% used"), 5000);

        int[] pods = {R.id.landing_page_cloud_photos_pod, R.id.landing_page_cloud_videos_pod,
                R.id.landing_page_cloud_music_pod, R.id.landing_page_cloud_file_pod};
        Class<?>[] sections = {PhotosActivity.class, VideosActivity.class, MusicActivity.class, FilesActivity.class};
        for (int i = 0; i < pods.length; i++) {
            home.findViewById(pods[i]).performClick();
            assertEquals(sections[i].getName(), started().getComponent().getClassName());
        }
    }

    /** With nothing in the cloud the home shows the phone's own latest photos that are not backed up. */
    @Test
    public void cloudHomeShowsThePhonesPhotosWhenTheCloudIsEmpty() throws Exception {
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // The app keeps the storage path it read first: this phone's storage is there.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get((String) ReflectionHelpers.getStaticField(StoragePaths.class,
                "EXTERNAL_STORAGE_PATH")));
        LandingPageActivity home = signIn("");
        runUntil(() -> home.findViewById(R.id.empty_content).getVisibility() == View.VISIBLE, 10000);

        // An SD card with a photo is put in; Android's media scanner indexes it (the battery is too low to back it up).
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/local.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        media.add("images", photo);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));

        GridView local = (GridView) home.findViewById(R.id.latestImages);
        runUntil(() -> local.getAdapter() != null && local.getAdapter().getCount() == 1, 20000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.local_content).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.empty_content).getVisibility());
    }

    /** Every entry of the sliding menu opens its screen in place of the current one. */
    @Test
    public void slidingMenuOpensEverySection() {
        LandingPageActivity home = signIn();
        assertEquals(View.VISIBLE, home.findViewById(R.id.sliding_menu_item_music).getVisibility());

        int[] entries = {R.id.sliding_menu_item_photos, R.id.sliding_menu_item_videos, R.id.sliding_menu_item_music,
                R.id.sliding_menu_item_all_files, R.id.sliding_menu_item_settings, R.id.sliding_menu_backup_status_view};
        Class<?>[] screens = {PhotosActivity.class, VideosActivity.class, MusicActivity.class, FilesActivity.class,
                SettingsActivity.class, BackupActivity.class};
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            Intent intent = started();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
        home.findViewById(R.id.sliding_menu_item_cloud_home).performClick();
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());
        home.findViewById(R.id.backup_status_footer).performClick();
        assertEquals(BackupActivity.class.getName(), started().getComponent().getClassName());
    }

    /** The operator's config turns music off: no music entry, no music pod. */
    @Test
    public void musicIsHiddenWhenTheConfigTurnsItOff() throws Exception {
        LandingPageActivity home = signIn(REFETCH_AT_ONCE + "<show_music>false</show_music>");
        put("/Pixel/song.mp3", 200);
        put("/Pixel/clip.mp4", 300);
        leaveAndReturn();

        assertEquals(View.GONE, home.findViewById(R.id.sliding_menu_item_music).getVisibility());
        runUntil(() -> count(home, R.id.landing_page_cloud_videos_pod) == 1, 20000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.cloud_content).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.landing_page_cloud_music_pod).getVisibility());
    }

    /** The action bar's alert explains airplane mode, no connection and no writable storage. */
    @Test
    public void alertExplainsAirplaneModeNoConnectionAndNoStorage() {
        LandingPageActivity home = signIn();
        assertFalse(optionsMenu(home).findItem(R.id.alert_menu_item).isVisible());

        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertEquals(R.string.media_airplane_mode_error_title, alert(home));
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        network(null, null, null);
        assertEquals(R.string.media_no_connection_error_title, alert(home));
        network(active, wifi, mobile);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(R.string.media_external_storage_error_title, alert(home));
    }

    /**
     * A name searched from the menu lists the server's matches page by page; a tap shows a photo, plays
     * a song or downloads any other file; a long press offers the file's actions.
     */
    @Test
    public void searchByNameListsPagesAndOpensResults() throws Exception {
        LandingPageActivity home = signIn("");
        for (int i = 0; i < 12; i++) {
            put(String.format("/Docs/holiday_%02d.txt", i), 10);
        }
        image("/Pixel/holiday.jpg");
        put("/Pixel/holiday.mp3", 50);
        put("/Pixel/work.txt", 10);
        put("/Docs/summer holiday.txt", 10);
        put("/Docs/summer.txt", 10);
        ListView results = search(home, "holi");
        runUntil(() -> names(results).size() >= 10, 10000);
        assertEquals("14", ((TextView) home.findViewById(R.id.search_results_header_count)).getText().toString());

        results.setSelection(results.getCount() - 1);
        runUntil(() -> names(results).size() == 14, 10000);
        assertFalse(names(results).contains("work.txt"));

        int photo = names(results).indexOf("holiday.jpg");
        results.performItemClick(null, photo, photo);
        Intent full = started();
        assertEquals(PhotoShowFullScreenActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("holiday.jpg", ((BridatoFile) full.getSerializableExtra("SHOW_FILE_DATA")).name);
        int song = names(results).indexOf("holiday.mp3");
        results.performItemClick(null, song, song);
        Intent play = started();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertTrue(play.getData().toString().startsWith(servers.base + "/stream/"));

        int text = names(results).indexOf("holiday_00.txt");
        results.performItemClick(null, text, text);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        runUntil(() -> Shadows.shadowOf(downloads).getRequestCount() == 1, 10000);
        assertTrue(Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/holiday_00.txt"));

        results.getOnItemLongClickListener().onItemLongClick(results, null, song, song);
        Intent menu = started();
        assertEquals(ContextMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals("holiday.mp3", ((BridatoFile) menu.getSerializableExtra("FILE_DATA")).name);

        ListView spaced = search(home, "summer hol"); // a term with a space
        runUntil(() -> names(spaced).equals(List.of("summer holiday.txt")), 10000);
        assertEquals("1", ((TextView) home.findViewById(R.id.search_results_header_count)).getText().toString());
    }

    /** Mistakes: an empty term and a term under three characters are refused before any search. */
    @Test
    public void searchRefusesAnEmptyOrShortTerm() {
        LandingPageActivity home = signIn();
        search(home, "");
        assertEquals(R.string.dialog_search_error_input, notice().getIntExtra("CONTENT_ID", 0));
        search(home, "ab");
        assertEquals(R.string.dialog_search_error_content, notice().getIntExtra("CONTENT_ID", 0));
        assertEquals(View.GONE, home.findViewById(R.id.search_list).getVisibility());
    }

    // ---- helpers ----

    /** The home fetches from the server again each time the user comes back to it. */
    private static final String REFETCH_AT_ONCE = "<refetch_delay_millis>0L</refetch_delay_millis>";

    /**
     * The user comes back to the app until the home shows what the condition wants: a folder listing
     * racing the home's first searches can drop the rows they stored (left in the app).
     */
    private void returnUntil(java.util.function.BooleanSupplier shown) {
        for (int attempt = 1; ; attempt++) {
            leaveAndReturn();
            try {
                runUntil(shown, 10000);
                return;
            } catch (AssertionError notYet) {
                if (attempt == 3) {
                    throw notYet;
                }
            }
        }
    }

    /**
     * Signs in with extra settings of the operator's config; returns the home once the app knows its device
     * folder (until then its folder listings may drop rows that the home's searches stored).
     */
    private LandingPageActivity signIn(String config) throws Exception {
        overrideConfig(config);
        LandingPageActivity home = signIn();
        runUntil(() -> app.getContentManager().peekDeviceFolder() != null, 20000);
        return home;
    }

    /** Puts a file of the given size into the signed-in user's storage on the content stand-in. */
    private File put(String path, int size) throws Exception {
        File file = new File(servers.content.root, MSISDN + "/V-Drive" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private void image(String path) throws Exception {
        ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "jpg", put(path, 0));
    }

    /** The activity the app asked Android to start last. */
    private Intent started() {
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private Intent notice() {
        Intent intent = started();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int count(Activity home, int pod) {
        return ((GridView) home.findViewById(pod).findViewById(R.id.latest_items_preview)).getCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof TextView) {
                all.append(((TextView) child).getText()).append('\n');
            }
        }
        return all.toString();
    }

    private void network(NetworkInfo active, NetworkInfo wifi, NetworkInfo mobile) {
        ShadowConnectivityManager shadow = Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        shadow.setActiveNetworkInfo(active);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    /** The action bar menu as Android builds and prepares it for the screen. */
    private static Menu optionsMenu(Activity screen) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The user leaves the app and comes back; the shown alert is tapped; returns the title of its explanation. */
    private int alert(Activity screen) {
        leaveAndReturn();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.alert_menu_item).isVisible());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.alert_menu_item));
        return notice().getIntExtra("TITLE_ID", 0);
    }

    /** Opens the menu's search field, types the term and presses the keyboard's search key. */
    private static ListView search(Activity screen, String term) {
        screen.findViewById(R.id.search_holder).performClick();
        EditText field = (EditText) screen.findViewById(R.id.search_text);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return (ListView) screen.findViewById(R.id.search_list);
    }

    /** The names the result rows show (loading rows left out). */
    private static List<String> names(ListView results) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            View row = results.getAdapter().getView(i, null, results);
            TextView name = (TextView) row.findViewById(R.id.search_result_line1);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
