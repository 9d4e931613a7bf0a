/*
 * Robolectric tests of the way from launch to the login: the intro screens, fetching the carrier
 * config and detecting the account, and the branches for closed registration, mandatory and
 * optional updates, end of life, a missing SIM operator and a typed number. Tests change the
 * served config with overrideConfig before launching, then walk the screens with the next,
 * reachFirstUse and reachLogin helpers. operatorToken, credentials and autoLogin act as the
 * operator setup app. The first gets a one-time token from the test server's operator login. The
 * second packs the encrypted slots into a Credentials parcel. The third starts the AutoLogin
 * service and returns the result it broadcasts.
 */
package com.ixvoza.cloud.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.setupwizard.AutoLogin;
import com.ixvoza.setupwizard.Credentials;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The launcher through the pipe, and the start and sign-in screens. */
public class StartJobsTest extends AppTestBase {

    private String text(Activity activity, int id) {
        // Casts the found view to TextView, so the id must belong to a text view in the activity's
        // layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A first run shows the intro with the sign-up reminder, fetches the config, detects the account. */
    @Test
    public void firstRunShowsTheIntroFetchesTheConfigAndDetectsTheAccount() {
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        SplashscreenSafeStorageActivity safeStorage = next(launch(), SplashscreenSafeStorageActivity.class, 5000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sign-up reminder is posted under notification id 123 while the intro is shown.
        Notification reminder = Shadows.shadowOf(notifications).getNotification(123);
        assertNotNull("sign-up reminder", reminder);
        assertEquals(SplashActivity.class.getName(),
                Shadows.shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // The carrier config has not been fetched at this point; it only arrives after the
        // first-use screen below.
        assertFalse("no config before the first-use screen", CarrierTable.hasCarrierForTenantId("310260"));

        safeStorage.onNextButtonClick(null);
        SplashscreenAutomaticUploadActivity autoUpload = next(safeStorage, SplashscreenAutomaticUploadActivity.class, 5000);
        autoUpload.onNextButtonClick(null);
        // Leaving the intro leads to the first-use screen, which fetches the config and runs
        // detection; 20000 ms allows for both calls.
        LoginActivity login = next(next(autoUpload, FirstUsageActivity.class, 5000), LoginActivity.class, 20000);

        assertEquals("49", CarrierTable.getIccByTenantId("26202"));
        assertEquals("310260", app.getPreferences().getMccMnc());
        assertTrue("local config", app.getPreferences().isDeprovisionAllowed());
        // The default of -1 tells a missing extra apart from a stored mode.
        assertEquals(4, login.getIntent().getIntExtra("LOGIN_SIGNUP_MODE", -1));
        assertEquals(MSISDN, app.getPreferences().getMsisdnAlt());
        // Detection alone stores the number but does not sign in, so the state stays FIRST_TIME.
        assertEquals(LoginState.FIRST_TIME, app.getPreferences().getRegistrationState());
    }

    /** Mistake: with registration closed, detection leads to the help screen. */
    @Test
    public void detectionWithRegistrationClosedLeadsToHelpSetup() throws Exception {
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        overrideConfig("<close_registration>true</close_registration>");
        // With registration closed, detection ends on the help screen instead of the login.
        HelpSetupActivity help = next(reachFirstUse(), HelpSetupActivity.class, 20000);
        assertEquals("+1", text(help, R.id.icc_text_view));
        assertNull("no sign-up reminder while registration is closed", Shadows.shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123));
    }

    /** A mandatory update offers the store and closes the app; end of life closes it too. */
    @Test
    public void mandatoryUpdateAndEndOfLifeCloseTheApp() throws Exception {
        overrideConfig("<update><mandatory><version>2</version><url>market://details?id=cloud</url>"
                + "<message>Please update</message></mandatory></update>");
        UpdateActivity update = next(launch(), UpdateActivity.class, 5000);
        assertEquals("Please update", text(update, R.id.custom_dialog_content));
        update.findViewById(R.id.right_positive_button).performClick();
        // The positive button starts a view intent for the store URL, and the update screen stays
        // open.
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=cloud", store.getDataString());
        // The negative button leaves through the splash; top() becoming null means that no
        // activity is left, so the app has closed.
        update.findViewById(R.id.left_negative_button).performClick();
        next(update, SplashActivity.class, 5000);
        runUntil(() -> top() == null, 5000);

        // A second launch in the same test, with end of life set; it hides the negative button, so
        // only the positive one remains and it also closes the app.
        overrideConfig("<end_of_life>true</end_of_life>");
        update = next(launch(), UpdateActivity.class, 5000);
        assertEquals(app.getString(R.string.end_of_life_title), text(update, R.id.custom_dialog_title));
        assertEquals(View.INVISIBLE, update.findViewById(R.id.left_negative_button).getVisibility());
        update.findViewById(R.id.right_positive_button).performClick();
        next(update, SplashActivity.class, 5000);
        runUntil(() -> top() == null, 5000);
    }

    /** An optional update downloads the new version, or lets the user go on, once per launch. */
    @Test
    public void optionalUpdateDownloadsOrGoesOn() throws Exception {
        overrideConfig("<update><optional><version>2</version><url>" + servers.base + "/cloud-2.apk</url>"
                + "</optional><mandatory><url delete=\"true\"/></mandatory></update>");
        UpdateActivity update = next(launch(), UpdateActivity.class, 5000);
        assertEquals(app.getString(R.string.update_textview_message_optional), text(update, R.id.custom_dialog_content));
        // The positive button queues exactly one request with the download manager and then opens
        // the downloads view.
        update.findViewById(R.id.right_positive_button).performClick();
        ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, Shadows.shadowOf(app).getNextStartedActivity().getAction());

        // Declining the optional update carries on into the intro (splash, then safe storage)
        // instead of closing the app.
        update.findViewById(R.id.left_negative_button).performClick();
        next(next(update, SplashActivity.class, 5000), SplashscreenSafeStorageActivity.class, 5000);
    }

    /** Without a SIM operator the user picks the country; its carrier's config follows. */
    @Test
    public void withoutSimOperatorTheUserPicksTheCountry() {
        // "49" + "1701234567" gives "491701234567", the number that detection must store once the
        // German carrier is picked.
        servers.identity.addAccount("49" + "1701234567", PASSWORD).imsi = IMSI;
        // An empty SIM operator leaves the app without an MCC/MNC, so it asks for the country
        // instead.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("");
        CountrySelectionActivity countries = next(reachFirstUse(), CountrySelectionActivity.class, 20000);
        Button nextButton = (Button) countries.findViewById(R.id.country_selection_button);
        ListView list = (ListView) countries.findViewById(R.id.country_selection_list);
        assertFalse("Next waits for a pick", nextButton.isEnabled());
        // The list holds two entries, one per carrier known to the test config.
        assertEquals(2, list.getAdapter().getCount());

        Shadows.shadowOf(list).performItemClick(0); // carriers sorted by name: Stub Mobile DE first
        assertTrue(nextButton.isEnabled());
        nextButton.performClick();
        LoginActivity login = reach(LoginActivity.class, 20000);

        assertEquals("26202", app.getPreferences().getMccMnc());
        assertEquals("491701234567", app.getPreferences().getMsisdnAlt());
        assertEquals(4, login.getIntent().getIntExtra("LOGIN_SIGNUP_MODE", -1));
    }

    /**
     * A SIM the server can't place leads to the number search; a customer's number leads to the
     * login, a non-customer's to the notice.
     */
    @Test
    public void enteredNumberFindsTheAccountOrTheCustomersOnlyNotice() {
        // The account has no IMSI, so detection cannot place the SIM and the user must type the
        // number.
        servers.identity.addAccount("15559870002", PASSWORD);
        HelpSetupActivity help = next(reachFirstUse(), HelpSetupActivity.class, 20000);
        EditText number = (EditText) help.findViewById(R.id.msisdn_input_field);

        // The spaces are removed and the country code is added: "555 987 0002" is stored below as
        // "15559870002".
        number.setText("555 987 0002");
        help.onNextButtonClick(null);
        // The discovery indicators show while the lookup runs, before the login opens.
        assertEquals(View.VISIBLE, help.findViewById(R.id.discovery_indicators).getVisibility());
        LoginActivity login = next(help, LoginActivity.class, 10000);
        assertEquals("15559870002", app.getPreferences().getInputMsisdn());
        assertEquals(4, login.getIntent().getIntExtra("LOGIN_SIGNUP_MODE", -1));
        // The login shows a one-time notice first; it is dismissed so that the different-number
        // button can be reached.
        next(login, NotificationActivity.class, 5000).onRightButtonClick(null); // the one-time notice

        login.onDifferentNumberButtonClicked(null);
        help = next(login, HelpSetupActivity.class, 5000);
        // From now on the server counts only numbers starting with 49 as the operator's;
        // "5550000003", stored as "15550000003", does not start with 49, so the lookup ends at the
        // customers-only notice.
        servers.identity.operatorPrefixes = new String[] {"49"};
        number = (EditText) help.findViewById(R.id.msisdn_input_field);
        number.setText("5550000003");
        help.onNextButtonClick(null);
        CustomersOnlyActivity notice = next(help, CustomersOnlyActivity.class, 10000);
        notice.onCloseButtonClicked(null);
        assertTrue(notice.isFinishing());
    }

    /** Mistakes: an empty or invalid number gets the notice; the detected number just closes the screen. */
    @Test
    public void invalidOrDetectedNumberIsNotLookedUp() {
        HelpSetupActivity help = reachHelpSetupFromLogin();
        EditText number = (EditText) help.findViewById(R.id.msisdn_input_field);
        // An empty number and the two-digit "12" are both refused on the screen, before any
        // lookup.
        for (String typed : new String[] {"", "12"}) {
            number.setText(typed);
            help.onNextButtonClick(null);
            NotificationActivity notice = next(help, NotificationActivity.class, 5000);
            assertEquals(app.getString(R.string.dialog_incorrect_msisdn_content), text(notice, R.id.custom_dialog_content));
            notice.findViewById(R.id.right_positive_button).performClick();
            // Waits until dismissing the notice has brought the help screen back to the top, so
            // the next round types into it.
            runUntil(() -> top() == help, 5000);
        }
        // The detected number without its first character; entering it only closes the screen, and
        // no input number is stored.
        number.setText(MSISDN.substring(1));
        help.onNextButtonClick(null);
        assertTrue(help.isFinishing());
        assertNull("no lookup", app.getPreferences().getInputMsisdn());
    }

    /**
     * Walks to the help screen from a detected login: dismisses the one-time notice and then taps
     * the different-number button.
     */
    private HelpSetupActivity reachHelpSetupFromLogin() {
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        LoginActivity login = reachLogin();
        next(login, NotificationActivity.class, 5000).onRightButtonClick(null); // the one-time notice
        login.onDifferentNumberButtonClicked(null);
        return next(login, HelpSetupActivity.class, 5000);
    }

    /** The operator setup app's part: its own operator login gives it a one-time token. */
    private String operatorToken() throws Exception {
        // setDoOutput(true) turns the request into a POST whose body is the form field below; the
        // identifier header names the account.
        HttpURLConnection login = (HttpURLConnection) new URL(servers.base + "/hap/login").openConnection();
        login.setDoOutput(true);
        login.setRequestProperty("vf-gig-ci-identifier", MSISDN);
        login.getOutputStream().write(("password=" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        String reply = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Replaces the whole reply with the text between <token> and </token>; the greedy first .*
        // picks the last such pair if there are several.
        return reply.replaceAll(".*<token>(.*)</token>.*", "$1");
    }

    /** The setup app's Credentials parcel: each slot AES-encrypted and hex-encoded, in Credentials' slot order. */
    private static Credentials credentials(String msisdn, String email, String password, String token) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // AES in ECB mode with PKCS5 padding under a fixed key; each slot is encrypted on its own
        // with the same cipher object.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex("53422544ccee684badbfb66bc3112fca"), "AES"));
        Parcel parcel = Parcel.obtain();
        for (String slot : new String[] {msisdn, email, password, token}) {
            // A null slot is written as a null string, so a missing field keeps its place and the
            // slots after it are not shifted.
            parcel.writeString(slot == null ? null : HexFormat.of().formatHex(aes.doFinal(slot.getBytes(StandardCharsets.UTF_8))));
        }
        // Rewinds the parcel; without it, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        return (Credentials) Credentials.CREATOR.createFromParcel(parcel);
    }

    /** Starts AutoLogin as the setup app does and returns the result it broadcasts. */
    private Intent autoLogin(String sender, Credentials credentials) {
        // The "package" extra names the sender; the credentials extra is left out when null, to
        // test the request that has no data.
        Intent intent = new Intent().setClassName(app, AutoLogin.class.getName()).putExtra("package", sender);
        if (credentials != null) {
            intent.putExtra("object", credentials);
        }
        // Counts the broadcasts before the start, so the result read below is the first one sent
        // in answer to this call.
        int before = Shadows.shadowOf(app).getBroadcastIntents().size();
        app.startService(intent);
        runUntil(() -> Shadows.shadowOf(app).getBroadcastIntents().size() > before, 5000);
        Intent result = Shadows.shadowOf(app).getBroadcastIntents().get(before);
        assertEquals("com.ixvoza.setupwizard.LOGINRESULT", result.getAction());
        assertEquals(app.getPackageName(), result.getStringExtra("package"));
        return result;
    }

    /** The setup app's credentials are stored, and the first use logs in with its token. */
    @Test
    public void autoLoginStoresTheSetupAppCredentialsAndTheFirstUseLogsInWithThem() throws Exception {
        servers.identity.addAccount(MSISDN, PASSWORD).email = "user@example.com";
        String token = operatorToken();
        Intent result = autoLogin(SETUP_APP, credentials(MSISDN, "user@example.com", "1234", token));
        assertEquals("success", result.getStringExtra("result"));
        assertEquals("0", result.getStringExtra("result_code"));
        // AutoLogin only stores the token, e-mail and number; the sign-in itself waits for the
        // first use.
        assertEquals(token, app.getPreferences().getSsoToken());
        assertEquals("user@example.com", app.getPreferences().getEmail());
        assertEquals(MSISDN, app.getPreferences().getMsisdn());

        // With a stored token, the first-use screen signs in without the login screen and goes
        // straight through the splash to the backup choices.
        next(next(reachFirstUse(), SplashActivity.class, 20000), SplashBackupChoicesActivity.class, 5000);
        assertEquals(LoginState.LOGGED_IN, app.getPreferences().getRegistrationState());
        assertEquals(MSISDN, servers.identity.user(app.getPreferences().getAccessToken()));
        // The token is cleared once the session has been obtained with it.
        assertNull(app.getPreferences().getSsoToken());
    }

    /** Mistakes: another sender, a stored token, no credentials or a slot missing answer an error. */
    @Test
    public void autoLoginRefusesOtherSendersMissingDataAndASecondToken() throws Exception {
        // An unknown sender is refused even with complete credentials.
        Intent result = autoLogin("com.example.other", credentials(MSISDN, "a@example.com", "1234", "sso-x"));
        assertEquals("error", result.getStringExtra("result"));
        assertEquals(app.getString(R.string.auto_login_description_invalid_sender_error), result.getStringExtra("result_desc"));
        result = autoLogin(SETUP_APP, null);
        assertEquals(app.getString(R.string.auto_login_description_invalid_data_error), result.getStringExtra("result_desc"));
        // A missing token slot counts as invalid data, the same as no credentials at all.
        result = autoLogin(SETUP_APP, credentials(MSISDN, "a@example.com", "1234", null));
        assertEquals(app.getString(R.string.auto_login_description_invalid_data_error), result.getStringExtra("result_desc"));
        // None of the refused calls stored anything.
        assertNull(app.getPreferences().getEmail());
        assertNull(app.getPreferences().getSsoToken());

        autoLogin(SETUP_APP, credentials(MSISDN, "a@example.com", "1234", "sso-first"));
        // A second token is refused while the first is still stored, and the first one is kept.
        result = autoLogin(SETUP_APP, credentials(MSISDN, "b@example.com", "1234", "sso-second"));
        assertEquals(app.getString(R.string.auto_login_description_token_exists_error), result.getStringExtra("result_desc"));
        assertEquals("sso-first", app.getPreferences().getSsoToken());
    }

    /**
     * The only sender package that AutoLogin answers with success in these tests.
     */
    private static final String SETUP_APP = "com.ixvoza.vodafone360updates";
}
