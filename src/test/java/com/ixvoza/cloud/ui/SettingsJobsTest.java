/*
 * Drives the settings screens end to end through AppTestBase's helpers and checks what each choice
 * changes in the app and on the server side. Before each test the battery reads 90 percent and not
 * charging, and the active network is LTE mobile without roaming. The battery is set through a
 * sticky broadcast; the network is set through Robolectric's ConnectivityManager shadow, after
 * which the app's NetworkStateMonitor is refreshed. The helpers move between screens by clicking a
 * view and waiting for the next activity. The assertions read ScanningService's static state, the
 * monitor, the stored preferences, started intents and the state of the servers the app talks to.
 */
package com.ixvoza.cloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.ui.contextmenu.SettingsConnectionsBackup;
import com.ixvoza.cloud.ui.contextmenu.SettingsContentTypesBackup;
import com.ixvoza.cloud.ui.contextmenu.SettingsLogoutActivity;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.ui.intro.SplashscreenSafeStorageActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.utils.CloudEventType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The settings screen and what each setting does to the backup; account, logout, deprovision. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * The default conditions allow the backup to run; the low-battery test lowers the level to 10
     * afterwards.
     */
    @Before
    public void fullBatteryOn4g() {
        battery(90);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false);
    }

    /** The phone's battery as Android reports it: the sticky ACTION_BATTERY_CHANGED, not charging. */
    private void battery(int level) {
        // Because the broadcast is sticky, a receiver registered later still gets the latest
        // level. Level 90 on scale 100 reads as 90 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The active network as Android reports it; the app's monitor reads it on refresh. */
    private void network(int type, int subtype, boolean roaming) {
        // Arguments in order: the detailed state, the network type, the subtype, whether it is
        // available, and the state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        // The other network type is reported as disconnected, so a query for it cannot report a
        // connection. For example, Wi-Fi active means mobile is disconnected.
        int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        Shadows.shadowOf(cm).setNetworkInfo(type, info);
        Shadows.shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                other, 0, true, NetworkInfo.State.DISCONNECTED));
        // This call has to come after both network infos are set, or the monitor would read a
        // half-updated picture.
        app.getNetworkStateManager().refresh();
    }

    private SettingsActivity openSettings() {
        LandingPageActivity home = signIn();
        home.findViewById(R.id.sliding_menu_item_settings).performClick();
        // next waits up to 5000 ms for SettingsActivity to be started from the landing page.
        return next(home, SettingsActivity.class, 5000);
    }

    private <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        return next(from, screen, 5000);
    }

    /** Waits until the screen has closed and the one below is on top again. */
    private void closed(Activity screen) {
        // isFinishing becomes true before the back stack changes, so the helper also waits until
        // another screen is on top.
        runUntil(() -> screen.isFinishing() && top() != screen, 5000);
    }

    /** A file in the user's cloud at the content stand-in. */
    private void cloudPhoto(int size) throws Exception {
        // The path is under the content server's root for this MSISDN, so the sync finds the photo
        // in the user's V-Drive.
        File photo = new File(servers.content.root, MSISDN + "/V-Drive/photo.jpg");
        photo.getParentFile().mkdirs();
        // Only the size matters, so the file is all zero bytes; the settings page test compares
        // the usage against this size.
        Files.write(photo.toPath(), new byte[size]);
    }

    /** The cloud files the app keeps in its database. */
    private long photosKnown() {
        return RemoteFileDao.getPhotoGroupTotals(app.getSessionManager().getReadableDatabase())[1];
    }

    /** Whether the app has asked Android to start the service (takes the requests out of the queue). */
    private boolean started(Class<?> service) {
        Intent intent;
        // Reading the queue drains it, so each call both checks for a start request and discards
        // every request it reads up to a match.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void backupConnectionDecidesOnWhichNetworkTheBackupRuns() {
        SettingsActivity settings = openSettings();
        // Right after sign-in, backup on Wi-Fi and mobile is allowed on 4G.
        assertTrue(ScanningService.isNetworkSuitable()); // Wi-Fi and mobile, on 4G

        SettingsConnectionsBackup connections = open(settings, R.id.connection_backup_command, SettingsConnectionsBackup.class);
        // Wi-Fi only makes the LTE network unsuitable; after switching to Wi-Fi, the same check
        // passes.
        connections.findViewById(R.id.choice_wifi_only).performClick();
        closed(connections);
        assertEquals(app.getString(R.string.backup_choice_wifi_only), text(settings, R.id.connection_backup_description));
        assertFalse(ScanningService.isNetworkSuitable());
        network(ConnectivityManager.TYPE_WIFI, 0, false);
        assertTrue(ScanningService.isNetworkSuitable());

        SettingsContentTypesBackup types = open(settings, R.id.group_content_types, SettingsContentTypesBackup.class);
        // Each click unticks a row; all four start ticked, so afterwards none is left on.
        for (int row : new int[] {R.id.content_type_photos, R.id.content_type_musics, R.id.content_type_videos, R.id.content_type_other_files}) {
            types.findViewById(row).performClick(); // no type left on
        }
        types.findViewById(R.id.content_types_ok_button).performClick();
        closed(types);

        connections = open(settings, R.id.connection_backup_command, SettingsConnectionsBackup.class);
        // Turning auto backup off clears the enabled list to null and disables the content types
        // row.
        connections.findViewById(R.id.choice_turnoff_autobackup).performClick();
        closed(connections);
        assertFalse(ScanningService.isNetworkSuitable());
        assertNull(ScanningService.getEnabledNetworkTypes());
        assertFalse(settings.findViewById(R.id.group_content_types).isEnabled());

        // back on from off: the files found while it was off are left out, then the screen closes;
        // with no type on, content types opens and its OK waits until one is ticked
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false);
        connections = open(settings, R.id.connection_backup_command, SettingsConnectionsBackup.class);
        connections.findViewById(R.id.choice_wifi_mobile_network).performClick();
        // No content type is ticked, so choosing Wi-Fi and mobile opens the content types screen
        // directly.
        types = next(connections, SettingsContentTypesBackup.class, 5000);
        View ok = types.findViewById(R.id.content_types_ok_button);
        // OK stays disabled while nothing is ticked and enables as soon as photos is ticked.
        assertFalse(ok.isEnabled());
        types.findViewById(R.id.content_type_photos).performClick();
        assertTrue(ok.isEnabled());
        ok.performClick();
        closed(types);
        closed(connections);
        // With only photos ticked the list is [0]; photos maps to 0.
        assertEquals(List.of(0), ScanningService.getEnabledNetworkTypes());
        assertTrue(ScanningService.isNetworkSuitable());
        assertEquals(app.getString(R.string.backup_choice_wifi_mobile_network), text(settings, R.id.connection_backup_description));
    }

    @Test
    public void contentTypesDecideWhatTheScannerTakes() {
        SettingsActivity settings = openSettings();
        // All four content types are on by default.
        assertEquals(List.of(0, 1, 2, 3), ScanningService.getEnabledNetworkTypes());

        SettingsContentTypesBackup types = open(settings, R.id.group_content_types, SettingsContentTypesBackup.class);
        types.findViewById(R.id.content_type_photos).performClick();
        types.findViewById(R.id.content_type_videos).performClick();
        types.findViewById(R.id.content_types_ok_button).performClick();
        closed(types);

        // Trace: starting from [0, 1, 2, 3], unticking photos (0) and videos (2) leaves [1, 3].
        assertEquals(List.of(1, 3), ScanningService.getEnabledNetworkTypes()); // music and other files
        // The description joins the names of the remaining types with ", " in the list's order.
        assertEquals(app.getString(R.string.backup_choice_music) + ", " + app.getString(R.string.backup_choice_other_files),
                text(settings, R.id.content_types_command_description));
    }

    @Test
    public void roamingSwitchDecidesWhetherTheBackupRunsAbroad() {
        // Roaming is set before the screen opens, so the settings start out on a roaming network.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        SettingsActivity settings = openSettings();
        NetworkStateMonitor monitor = app.getNetworkStateManager();
        CheckBox roaming = (CheckBox) settings.findViewById(R.id.roaming_selected_checkbox);
        // The roaming switch starts checked, so transfers are allowed even while roaming.
        assertTrue(roaming.isChecked());
        assertTrue(monitor.isTransferAllowed(app));

        // Clicking the row toggles the checkbox; turning it off blocks both transfers and the
        // scanner's network check.
        settings.findViewById(R.id.views_roaming_command).performClick();
        assertFalse(roaming.isChecked());
        assertEquals(app.getString(R.string.settings_screen_roaming_off_descr), text(settings, R.id.roaming_command_description));
        assertFalse(monitor.isTransferAllowed(app));
        assertFalse(ScanningService.isNetworkSuitable());

        settings.findViewById(R.id.views_roaming_command).performClick();
        assertTrue(roaming.isChecked());
        assertTrue(monitor.isTransferAllowed(app));
        assertTrue(ScanningService.isNetworkSuitable());
        // Turning roaming back on asks Android to start ScanningService, which started() finds in
        // the queue.
        assertTrue(started(ScanningService.class)); // the backup starts again
    }

    @Test
    public void settingsPageShowsStorageVersionAndOpensFaqAndTerms() throws Exception {
        // The quota is 20 GiB (20 << 30) and the photo is 3 MiB (3 << 20).
        servers.content.quota = 20L << 30;
        cloudPhoto(3 << 20);
        LandingPageActivity home = signIn();
        // The test waits for the usage to be synced before opening the settings, so the page
        // already shows 3 MiB used.
        runUntil(() -> app.getPreferences().getUsageUsedSpace() == 3 << 20, 10000);
        home.findViewById(R.id.sliding_menu_item_settings).performClick();
        SettingsActivity settings = next(home, SettingsActivity.class, 5000);

        String storage = text(settings, R.id.storage_info_details);
        // The expected text is built with FileUtils.formatFileSize, so the test does not depend on
        // how the size is formatted.
        assertTrue(storage, storage.contains(FileUtils.formatFileSize(settings, 20L << 30)));
        assertTrue(storage, storage.contains(FileUtils.formatFileSize(settings, 3 << 20)));
        assertTrue(text(settings, R.id.version_text), text(settings, R.id.version_text).contains("2.0.1"));

        settings.findViewById(R.id.faq_command).performClick();
        // Each click starts an ACTION_VIEW intent whose data is the URL stored in the preferences.
        Intent faq = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(app.getPreferences().getVodafoneCloudFaqUrl(), faq.getDataString());
        settings.findViewById(R.id.terms_command).performClick();
        Intent terms = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getPreferences().getVodafoneCloudTermsAndConditionsLink(), terms.getDataString());
    }

    @Test
    public void accountShowsTheUserAndLogoutClearsTheSession() throws Exception {
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.example"));
        cloudPhoto(1024);
        SettingsActivity settings = openSettings();
        // The test waits until the photo is in the database, so the logout's clearing has a row to
        // remove.
        runUntil(() -> photosKnown() == 1, 10000);
        AccountInfoActivity account = open(settings, R.id.account_info_command, AccountInfoActivity.class);
        assertEquals(app.getString(R.string.settings_screen_logout_email, "user@example.com"), text(account, R.id.text_myAccountNumber));

        SettingsLogoutActivity logout = open(account, R.id.button_logout, SettingsLogoutActivity.class);
        logout.findViewById(R.id.button_logout_confirm).performClick();
        // reach waits up to 20 seconds for the splash screen to be on top after the logout.
        reach(SplashscreenSafeStorageActivity.class, 20000);

        // The logout resets the login state, removes the token, stops the backup and empties the
        // stored cloud files.
        assertEquals(LoginState.FIRST_TIME, app.getPreferences().getRegistrationState());
        assertNull(app.getPreferences().getAccessToken());
        assertFalse(app.getPreferences().isBackupAllowedRun());
        assertEquals(0, photosKnown());
    }

    /** From the settings, the account screen's "cancel subscription", confirmed; returns the cancellation screen. */
    private DeprovisionActivity confirmCancellation() {
        SettingsActivity settings = openSettings();
        AccountInfoActivity account = open(settings, R.id.account_info_command, AccountInfoActivity.class);
        DeprovisionActivity deprovision = open(account, R.id.button_deprovision, DeprovisionActivity.class);
        NotificationActivity confirm = open(deprovision, R.id.button_completeDeprovision, NotificationActivity.class);
        // The positive button confirms the cancellation, and the result screen is then started
        // from DeprovisionActivity.
        confirm.findViewById(R.id.right_positive_button).performClick();
        return deprovision;
    }

    @Test
    public void cancellingTheSubscriptionShowsItsEndAndLogsOut() {
        DeprovisionActivity deprovision = confirmCancellation();

        NotificationActivity result = next(deprovision, NotificationActivity.class, 10000);
        String notice = text(result, R.id.custom_dialog_content);
        // The notice must include both the period and the end date, and the identity server must
        // no longer hold the account.
        assertTrue(notice, notice.contains("30 days") && notice.contains("31.12.2030"));
        assertFalse(servers.identity.accounts.containsKey(MSISDN));

        result.findViewById(R.id.middle_neutral_button).performClick();
        reach(SplashscreenSafeStorageActivity.class, 20000);
        assertNull(app.getPreferences().getAccessToken());
    }

    @Test
    public void aCancellationTheServerRefusesShowsTheErrorAndKeepsTheAccount() {
        // The tariff server is made to refuse the cancellation.
        servers.tariff.refuseDeprovision = true;
        DeprovisionActivity deprovision = confirmCancellation();

        NotificationActivity result = next(deprovision, NotificationActivity.class, 10000);
        assertEquals(app.getString(R.string.cancel_subscription_error), text(result, R.id.custom_dialog_content));
        // After a refusal the cancel button is still shown and the user stays logged in.
        assertEquals(View.VISIBLE, deprovision.findViewById(R.id.button_completeDeprovision).getVisibility());
        assertEquals(LoginState.LOGGED_IN, app.getPreferences().getRegistrationState());
    }

    @Test
    public void cancellingTheConfirmationsKeepsTheAccount() {
        SettingsActivity settings = openSettings();
        AccountInfoActivity account = open(settings, R.id.account_info_command, AccountInfoActivity.class);
        SettingsLogoutActivity logout = open(account, R.id.button_logout, SettingsLogoutActivity.class);
        logout.findViewById(R.id.button_logout_cancel).performClick();
        closed(logout);

        DeprovisionActivity deprovision = open(account, R.id.button_deprovision, DeprovisionActivity.class);
        NotificationActivity confirm = open(deprovision, R.id.button_completeDeprovision, NotificationActivity.class);
        // The negative button closes the confirmation without cancelling anything.
        confirm.findViewById(R.id.left_negative_button).performClick();
        closed(confirm);

        assertEquals(View.VISIBLE, deprovision.findViewById(R.id.button_completeDeprovision).getVisibility());
        assertTrue(servers.identity.accounts.containsKey(MSISDN));
        assertEquals(LoginState.LOGGED_IN, app.getPreferences().getRegistrationState());
        // The token is still accepted by the identity server, so the session is intact.
        assertNotNull(servers.identity.user(app.getPreferences().getAccessToken()));
    }

    @Test
    public void lowBatteryWarnsAndHoldsTheBackup() {
        SettingsActivity settings = openSettings();
        // The battery is lowered only after the settings are open, so the sign-in and navigation
        // ran at full battery.
        battery(10);
        // Drains earlier start requests, so the check below sees only what the connection choice
        // causes.
        started(ScanningService.class);
        SettingsConnectionsBackup connections = open(settings, R.id.connection_backup_command, SettingsConnectionsBackup.class);
        connections.findViewById(R.id.choice_wifi_mobile_network).performClick();

        // Instead of starting the backup, the choice shows the low-battery warning.
        NotificationActivity warning = next(connections, NotificationActivity.class, 5000);
        assertEquals(app.getString(R.string.dialog_backup_battery_description), text(warning, R.id.custom_dialog_content));
        assertFalse(started(ScanningService.class));
        warning.findViewById(R.id.middle_neutral_button).performClick();
        // The neutral button closes the warning, and the settings are back on top.
        runUntil(() -> top() == settings, 5000);

        // the upload service stops the automatic upload on low battery and says so
        app.getUiQueue().postToUi(CloudEventType.BATTERY_LEVEL_LOW_UPLOAD_STOPPED, null);
        // The event posted to the UI queue opens a second warning over the settings.
        warning = next(settings, NotificationActivity.class, 5000);
        assertEquals(app.getString(R.string.dialog_backup_battery_automatic_upload_stopped_description),
                text(warning, R.id.custom_dialog_content));
    }
}
