package com.ixvoza.cloud.service.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.application.filesystem.BatteryLevelChangedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.MediaMountedBroadcastReceiver;
import com.ixvoza.cloud.application.filesystem.ScanType;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.application.session.DownloadIds;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.service.content.upload.UploadAction;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.ui.intro.SignUpNotifier;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.DailyScanAlarmReceiver;
import com.ixvoza.cloud.utils.DailyScanAlarmSetter;
import com.ixvoza.cloud.utils.FileSystemObserverService;
import com.ixvoza.cloud.utils.ReceiverToggler;
import com.ixvoza.lib.sec.SecLib;

/**
 * The IdentityEngine implementation.
 */
public class IdentityEngine implements TokenListener, DiscoverListener, OpCoRegistrationListener, ResetPasswordListener, SendPinListener, SetEmailListener, LoginListener {

    private AuthService remoteIdentity = null;
    private AuthService opcoIdentity = null;
    private boolean appRestarted;
    private boolean serviceRestarted;
    /**
     * Guards refreshLoginIfNeeded against starting a second relogin. It is set once relogin is
     * started and cleared by onSuccess, or by onTokenError while the state is
     * LOGGED_IN_REFRESH_REQUIRED.
     */
    private boolean refreshInProgress;

    /**
     * Constructor.
     */
    public IdentityEngine() {
        // Remote identity flavor
        remoteIdentity = new BridatoAuthentication();

        // Opco identity flavor
        opcoIdentity = new VodafoneAuthentication();

        // Initialize states
        appRestarted = true;
        // Both flags start true so that the first login or LOGGED_IN check after the app starts
        // runs the app-restart steps rather than the refresh steps.
        serviceRestarted = true;
        refreshInProgress = false;
    }

    // --

    /**
     * Check current logged in status and handles these status:
     * <li>{@link LoginState#FIRST_TIME}</li>
     * <li>{@link LoginState#SIGN_IN_REQUIRED}</li>
     * <li>{@link LoginState#LOGGED_IN_REFRESH_REQUIRED}</li>
     * <li>{@link LoginState#LOGGED_IN}</li>
     * which means refresh the user's token or post job to Event Engine to trigger the corresponding handler if the
     * session is valid. The handler will differ between being called after the application restarted or after the
     * application service restarted.
     */
    public void checkLoginState() {
        // Set on every check so that a success arriving after a refresh started here runs the
        // service-restart steps, unless appRestarted is still true.
        serviceRestarted = true;

        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        LoginState state = settings.getRegistrationState();

        switch (state) {
            case FIRST_TIME:
            case SIGN_IN_REQUIRED:
                break;
            case LOGGED_IN_REFRESH_REQUIRED:
                refreshLoginIfNeeded();
                break;
            case LOGGED_IN:
                long expiryMillis = settings.getAccessTokenExpiry();
                // This holds expiry minus now, so it is positive while the token is valid and
                // negative once it has expired.
                long timeSinceExpiry = expiryMillis - System.currentTimeMillis();
                long expiryTrigger = settings.getRefreshTokenExpiryOffset();
                // With expiry 10 minutes away and an offset of 15 minutes, 10 < 15 starts a
                // refresh. An already expired token always gives a negative value and also
                // refreshes.
                if (timeSinceExpiry < expiryTrigger) {
                    // token is about to expire, start a refresh
                    refreshLoginIfNeeded();
                } else {
                    // Depending on how we got here we do some post login steps:
                    // -After application restart
                    // -After service restart
                    if (appRestarted) {
                        doAfterAppRestartLogin();
                    } else {
                        doAfterServiceRestartLogin();
                    }
                    // The flags are cleared only on this branch. On the refresh branch they stay
                    // set so that onSuccess picks the matching post-login steps.
                    appRestarted = false;
                    serviceRestarted = false;
                }
                break;
            default:
                // Any other state is only logged and leaves the session untouched.
                AppLogger.warn("IdentityEngine: Handling of state " + state + " not implemented!");
                break;
        }
    }

    /**
     * Refresh current session
     */
    public void refreshSession() {
        remoteIdentity.discover(this);
    }

    /**
     * Discover user from the specified MSISDN number
     *
     * @param msisdn The user MSISDN
     */
    public void discoverByMsisdn(String msisdn) {
        remoteIdentity.discoverByIdentifier(msisdn, this);
    }

    /**
     * Send a PIN to the user phone/mobile number
     *
     * @param msisdn The user MSISDN
     */
    public void sendPin(String msisdn) {
        remoteIdentity.sendPin(msisdn, this);
    }

    /**
     * Authenticate user credentials
     *
     * @param msisdn   MSISDN/Phone number of the user
     * @param password AD/PIN of the user
     */
    public void startDiscovery(String msisdn, String password) {
        boolean isSandbox = CloudApplication.getInstance().getPreferences().isBridatoSandbox();

        // Sandbox logs in at the remote identity in one step with a tenant taken from the number's
        // prefix. Otherwise the operator login runs with a provider id from the same prefix.
        if (isSandbox) {
            String tenantId = CarrierTable.getTenantIdByIccPrefix(msisdn);
            remoteIdentity.loginOneStep(msisdn, password, tenantId, this);
        } else {
            // Identify the operator
            String providerId = CarrierTable.getIccByIccPrefix(msisdn);
            // Begin operator identity steps
            opcoIdentity.login(msisdn, password, providerId, this);
        }
    }

    /**
     * Request token from the remote identity
     *
     * @param msisdn MSISDN/Phone number of the user
     */
    public void requestToken(String msisdn) {
        String mccMnc = CloudApplication.getInstance().getPreferences().getMccMnc();
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08200);
        remoteIdentity.loginWithToken(msisdn, mccMnc, this);
    }

    /**
     * Registers the user depending on the account state found by the discovery:
     * <ul>
     * <li>NOT_EXISTING: register at the operator identity</li>
     * <li>GHOST: register at the remote identity</li>
     * <li>OPCO_ONLY: register the operator account</li>
     * </ul>
     *
     * @param state     Account state found by the discovery
     * @param firstName First name of the user
     * @param lastName  Last name of the user
     * @param msisdn    User's phone number
     * @param password  AD/PIN of the user
     * @param email     User's email address
     */
    public void registerFromState(AccountStatus state, String firstName, String lastName, String msisdn, String password, String email) {
        // A null state throws NullPointerException from the enum switch.
        switch (state) {
            case NOT_EXISTING:
                opcoIdentity.registerVodafone(firstName, lastName, msisdn, password, email, this);
                break;
            case GHOST:
                remoteIdentity.registerVodafone(firstName, lastName, msisdn, password, email, this);
                break;
            case OPCO_ONLY:
                opcoIdentity.registerOpCo(firstName, email, this);
                break;
            default:
                AppLogger.error("IdentityEngine: Do not know how to register from state " + state, null);
        }
    }

    /**
     * Refresh user credentials with a new token
     */
    public void refreshLoginIfNeeded() {
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        LoginState state = settings.getRegistrationState();
        // The persisted state moves to LOGGED_IN_REFRESH_REQUIRED before relogin. checkLoginState
        // then resumes the refresh after a restart, onSuccess skips the email prompt, and
        // onTokenError handles the failure as a refresh.
        if (LoginState.LOGGED_IN == state) {
            settings.setRegistrationState(LoginState.LOGGED_IN_REFRESH_REQUIRED);
        }

        // Uses the value read before the update above, so both logged-in states enter here.
        if (LoginState.LOGGED_IN == state || LoginState.LOGGED_IN_REFRESH_REQUIRED == state) {
            // Checking and setting refreshInProgress under the lock means concurrent callers start
            // at most one relogin.
            synchronized (this) {
                // If a refresh is in progress we want to ignore these calls.
                if (!refreshInProgress) {
                    // Without a refresh token no refresh is possible, so the user is sent back to
                    // sign-in and no refresh is marked as running.
                    if (TextUtils.isEmpty(settings.getRefreshToken())) {
                        forceRelogin();
                        refreshInProgress = false;
                    } else {
                        // Uploads are suspended for the duration of the refresh. The success paths
                        // post RESUME_UPLOADS again.
                        CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.SUSPEND_UPLOADS, null);
                        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB08200);
                        remoteIdentity.relogin(this);
                        refreshInProgress = true;
                    }
                }
            }
        }
    }


    /**
     * Logout and cleanup cloudapp stuff
     */
    public void logout() {
        // Makes the next login that is not entered via SIGN_IN_REQUIRED run the app-restart steps.
        appRestarted = true;

        CloudApplication app = CloudApplication.getInstance();

        // disable sync
        app.getPreferences().setBackupAllowedRun(false);

        // stop rescan
        Intent scanServiceIntent = new Intent(app, ScanningService.class);
        app.stopService(scanServiceIntent);

        // Disable battery state change receiver
        ReceiverToggler.disableReceiver(BatteryLevelChangedBroadcastReceiver.class);

        // Disable media mounted broadcast receiver
        ReceiverToggler.disableReceiver(MediaMountedBroadcastReceiver.class);
        // disable daily scan
        ReceiverToggler.disableReceiver(DailyScanAlarmReceiver.class);

        // clear all stored authentication / authorization data
        app.getSessionManager().reset();
        // Session data is cleared before the preferences are reset, and the locale is reset with
        // them.
        app.getPreferences().reset();
        app.updateLocale(null);

        //clear the queue
        Intent queueIntent = new Intent(app, UploadService.class);
        // The action travels as an ordinal, so reordering UploadAction changes what the service
        // receives.
        queueIntent.putExtra("ServiceJob", UploadAction.LOGOUT.ordinal());
        app.startService(queueIntent);

        // stop file system observer
        app.stopService(new Intent(app, FileSystemObserverService.class));
        DailyScanAlarmSetter.cancelDailyScan(app);
        DownloadIds.clearCache();

        app.getNetworkManager().cancelAll(true);

        // The music service below is bound only so that the connection can shut it down.
        // BIND_AUTO_CREATE creates it if it is not running.
        SecLib.logoutUser();

        // terminate music player service and music players
        app.bindService(new Intent(app, MusicService.class), new MusicServiceConnection(this), Context.BIND_AUTO_CREATE);
    }


    // --

    /**
     * Send the password of the user to the remote identity
     *
     * @param msisdn   MSISDN/Phone number of the user
     * @param password AD/PIN of the user
     */
    public void sendPassword(String msisdn, String password) {
        remoteIdentity.setEmail(msisdn, password, this);
    }

    /**
     * Request a password reset at the operator identity
     *
     * @param msisdn   The user ID
     * @param password The password
     * @param email    The user's email address
     */
    public void registerOpco(String msisdn, String password, String email) {
        opcoIdentity.resetPassword(msisdn, password, email, this);
    }


    // --

    /**
     * A login was successful and with it the login procedure.<br/>
     * <br/>
     * The following steps always have to be done:<br>
     * <ul>
     * <li>set the new LoginState to {@link LoginState#LOGGED_IN}</li>
     * <li>clear the SSO token</li>
     * </ul>
     * <p/>
     * <p>
     * After the user has explicitly logged in the login state {@link LoginState#SIGN_IN_REQUIRED}
     * is set. In this case steps for success are:<br/>
     * <ul>
     * <li>get usage information for the account</li>
     * </ul>
     * </p>
     * <p/>
     * <p>
     * When the application has been restarted without explicit login but successfully recovering the previous
     * session the steps are:<br/>
     * <ul>
     * <li>get usage information for the account</li>
     * <li>Restart the upload of the media in queue</li>
     * <li>rescan the media on the device</li>
     * </ul>
     * </p>
     * <p/>
     * <p>
     * When restarting the service without restarting the application:<br/>
     * <ul>
     * <li>Restart the upload of the media in queue</li>
     * </ul>
     * </p>
     * <p/>
     * <p>
     * When doing a refresh of the access token:<br/>
     * <ul>
     * <li>Restart the upload of the media in queue</li>
     * </ul>
     * </p>
     *
     * @param uri If not empty and the operator asks for an email at sign-up, the ui is told that the email is
     *            missing instead of a successful login (not after a token refresh)
     */
    @Override
    public void onSuccess(String uri) {
        SettingsStore settings = CloudApplication.getInstance().getPreferences();

        LoginState state = settings.getRegistrationState();
        // Explicit sign-in takes priority over the restart flags. Only when none applies is this
        // treated as a token refresh.
        if (LoginState.SIGN_IN_REQUIRED == state) {
            doAfterExplicitLogin();
        } else if (appRestarted) {
            doAfterAppRestartLogin();
        } else if (serviceRestarted) {
            doAfterServiceRestartLogin();
        } else {
            doAfterRefreshLogin();
        }

        // Common steps
        settings.setRegistrationState(LoginState.LOGGED_IN);
        // The SSO token is cleared on every success, and onTokenError clears it on every failure
        // too.
        settings.setSsoToken(null);

        // With all flags cleared, any later success without a restart is handled as a token
        // refresh.
        appRestarted = false;
        serviceRestarted = false;
        refreshInProgress = false;

        // state still holds the value from before this success, so the missing-email prompt never
        // follows a token refresh.
        if (LoginState.LOGGED_IN_REFRESH_REQUIRED != state) {
            if (!TextUtils.isEmpty(uri)) {
                if (settings.isOpcoWantsSignupEmailInput()) {
                    Bundle data = new Bundle();
                    data.putString(CloudEventType.DISCOVERY_CRID.toString(), uri);
                    CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGIN_EMAIL_MISSING, data);
                    // Returning here means the UI gets LOGIN_EMAIL_MISSING instead of
                    // LOGIN_SUCCESSFUL, never both.
                    return;
                }
            }
        }

        //if login successful inform the ui
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGIN_SUCCESSFUL, null);
    }

    /**
     * A login failed
     *
     * @param error Error information
     */
    @Override
    public void onTokenError(IdentityException error) {
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        settings.setSsoToken(null);
        if (LoginState.LOGGED_IN_REFRESH_REQUIRED == settings.getRegistrationState()) {
            // Only errors of this one domain drop the tokens and force sign-in. Other errors keep
            // the refresh state, so the next check or refresh call tries again.
            if (error.getDomain() == 1610612736) {
                forceRelogin();
            }
            refreshInProgress = false;
        }
        // The failure is always broadcast, even after a forced relogin. In that case the UI
        // receives both RELOGIN_REQUIRED and LOGIN_FAILED.
        broadcastError(CloudEventType.LOGIN_FAILED, error);
    }


    // --

    /**
     * Discovery successful
     *
     * @param state   the new account state
     * @param msisdn  the discovered msisdn
     * @param uri     the discovery token
     * @param subject the CRID of the user
     */
    @Override
    public void onSuccess(AccountStatus state, String msisdn, String uri, String subject) {
        Bundle data = new Bundle();
        // The state is sent as an ordinal, so the receiver must map it back with the same
        // AccountStatus order.
        data.putInt(CloudEventType.DISCOVERY_STATE.toString(), state.ordinal());
        data.putString(CloudEventType.DISCOVERY_MSISDN.toString(), msisdn);
        data.putString(CloudEventType.DISCOVERY_TOKEN.toString(), uri);
        data.putString(CloudEventType.DISCOVERY_CRID.toString(), subject);
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.DISCOVERY_SUCCESSFUL, data);
        SecLib.setUser("crid", subject);
    }

    /**
     * Discovery failed
     *
     * @param error Error information
     */
    @Override
    public void onDiscoverError(IdentityException error) {
        broadcastError(CloudEventType.DISCOVERY_FAILED, error);
    }

    // --

    /**
     * SendPin successful
     */
    @Override
    public void onPinSent() {
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.SEND_PIN_SUCCESSFUL, null);
    }

    /**
     * SendPin failed
     *
     * @param error Error information
     */
    @Override
    public void onSendPinError(IdentityException error) {
        broadcastError(CloudEventType.SEND_PIN_FAILED, error);
    }


    // --

    /**
     * OpCo registration successful
     */
    @Override
    public void onOpCoRegistered() {
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.REGISTER_OPCO_SUCCESSFUL, null);
        SignUpNotifier.cancelSignUpNotification(CloudApplication.getInstance());
    }

    /**
     * OpCo registration failed
     *
     * @param error Error information
     */

    @Override
    public void onOpCoRegistrationError(IdentityException error) {
        broadcastError(CloudEventType.REGISTER_OPCO_FAILED, error);
    }

    // --

    @Override
    public void onSuccess(String password, boolean viaSms) {
        Bundle data = new Bundle();
        data.putBoolean(CloudEventType.TOKEN_PASSWORD_SENT.toString(), viaSms);
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.TOKEN_SUCCESSFUL, data);
        requestToken(password);
        SignUpNotifier.cancelSignUpNotification(CloudApplication.getInstance());
    }

    /**
     * This event is triggered when requesting a token fails.
     *
     * @param error Error information
     */
    @Override
    public void onError(IdentityException error) {
        broadcastError(CloudEventType.TOKEN_FAILED, error);
    }

    // --

    @Override
    public void onSuccess(boolean sent, String recipient) {
        Bundle data = new Bundle();
        // Exactly one flag is true: sent means the reset went by SMS, otherwise by email.
        data.putBoolean(CloudEventType.RESET_PASSWORD_EMAIL.toString(), !sent);
        data.putBoolean(CloudEventType.RESET_PASSWORD_SMS.toString(), sent);
        data.putString(CloudEventType.RESET_PASSWORD_RECIPIENT.toString(), recipient);
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.RESET_PASSWORD_SUCCESSFUL, data);
    }

    @Override
    public void onResetPasswordError(IdentityException error) {
        broadcastError(CloudEventType.RESET_PASSWORD_FAILED, error);
    }

    // --

    @Override
    public void onSuccess() {
        CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.SET_EMAIL_SUCCESSFUL, null);
    }

    @Override
    public void onSetEmailError(IdentityException error) {
        broadcastError(CloudEventType.SET_EMAIL_FAILED, error);
    }


    // --

    /**
     * Steps for a login after the application has been explicitly logged in:
     * <ul>
     * <li>Start the usage procedure</li>
     * <li>Load the content manager data</li>
     * </ul>
     */
    private void doAfterExplicitLogin() {
        AppLogger.verbose("IdentityEngine: doAfterExplicitelyLoggedIn()");
        CloudApplication app = CloudApplication.getInstance();

        app.getServiceQueue().postToService(CloudEventType.USAGE, null);
        app.getContentManager().resolveDeviceFolder();
    }

    /**
     * Steps for a login after the application has been restarted:
     * <ul>
     * <li>Start the usage procedure</li>
     * <li>Restart uploads</li>
     * <li>Restart the scan service</li>
     * </ul>
     */
    private void doAfterAppRestartLogin() {
        AppLogger.verbose("IdentityEngine: doAfterAppRestartLoggedIn()");
        CloudApplication app = CloudApplication.getInstance();
        app.getServiceQueue().postToService(CloudEventType.USAGE, null);

        // Uploads resume and a rescan starts only when the content manager loaded data. The usage
        // request above is posted either way.
        if (app.getContentManager().resolveDeviceFolder() != null) {
            CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.RESUME_UPLOADS, new Bundle());
            startRescan();
        }
    }


    /**
     * Steps for a login after the service has been restarted:
     * <ul>
     * <li>Restart uploads</li>
     * </ul>
     */
    private void doAfterServiceRestartLogin() {
        AppLogger.verbose("IdentityEngine: doAfterServiceRestartLoggedIn()");
        CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.RESUME_UPLOADS, new Bundle());
    }

    /**
     * Steps for a login after a token refresh:
     * <ul>
     * <li>Restart uploads</li>
     * </ul>
     */
    private void doAfterRefreshLogin() {
        AppLogger.verbose("IdentityEngine: doAfterRefreshLoggedIn()");
        CloudApplication.getInstance().getServiceQueue().postToService(CloudEventType.RESUME_UPLOADS, new Bundle());
    }

    // --

    /**
     * Start rescan intent
     */
    private void startRescan() {
        CloudApplication app = CloudApplication.getInstance();

        // A rescan is started only while indexing is not yet done.
        if (!app.getPreferences().isIndexingDone()) {
            Intent rescanIntent = new Intent(app, ScanningService.class);
            // The scan type travels as an ordinal, so ScanType order must match what
            // ScanningService expects.
            rescanIntent.putExtra(CloudEventType.BACKGROUND_JOB.toString(), ScanType.RESCAN.ordinal());
            app.startService(rescanIntent);
        }
    }


    /**
     * Drops both tokens and moves to SIGN_IN_REQUIRED. checkLoginState then does nothing, and the
     * next success runs the explicit-login steps.
     */
    private void forceRelogin() {
        CloudApplication app = CloudApplication.getInstance();

        SettingsStore settings = app.getPreferences();
        settings.setAccessToken(null);
        settings.setRefreshToken(null);
        settings.setRegistrationState(LoginState.SIGN_IN_REQUIRED);

        app.getUiQueue().postToUi(CloudEventType.RELOGIN_REQUIRED, null);
    }

    // --

    /**
     * Broadcast identity error event
     *
     * @param event Event type
     * @param e     Error information
     */
    private void broadcastError(CloudEventType event, IdentityException e) {
        Bundle data = new Bundle();
        data.putInt(CloudEventType.IDENTITY_ERROR_CODE.toString(), e.getCode());
        // The message may be null, in which case the bundle entry is null as well.
        data.putString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString(), e.getMessage());
        CloudApplication.getInstance().getUiQueue().postToUi(event, data);
    }
}
