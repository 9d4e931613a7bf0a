/*
 * Drives first-launch setup behind a full-screen waiting view. The first resume requests a config
 * update, and the outcome decides between the update screen, country selection, help setup,
 * account discovery or a login with a stored SSO token. Discovery and login results then open the
 * next onboarding screen and close this one. processStarted is kept across recreation so a config
 * request is posted once per start; it is cleared whenever the update screen launches, so the next
 * resume asks again. Country selection is requested with code 134, and its fixed success result
 * restarts the config update.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.service.auth.AccountStatus;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.SimInfo;
import com.ixvoza.lib.sec.SecLib;

public class FirstUsageActivity extends BaseActivity {

    private boolean processStarted = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Set before super.onCreate, so the base class already sees the login check turned off.
        loginCheckEnabled = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_usage_activity);

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (savedInstanceState != null) {
            processStarted = savedInstanceState.getBoolean("PROCESS_STARTED", false);
        }

        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB09800);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to the screen, including from country selection, so
        // without this flag each return would post another request.
        if (!processStarted) {
            processStarted = true;
            requestConfigUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("PROCESS_STARTED", processStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // country selection
            case 134:
                // A successful pick posts UPDATE_CONFIG with no data, so no flush flag is sent.
                // Any other result, including a cancelled one, finishes the activity.
                if (23452345 == resultCode) {
                    processStarted = true;
                    getEventBus().postToService(CloudEventType.UPDATE_CONFIG, null);
                } else {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Every key, back included, is consumed here, so no key press reaches the base class.
        return true;
    }

    public void onDiscoveryIndicatorsClick(final View view) {
    }

    @Override
    public void handleEvent(final CloudEventType eventType, final Bundle eventData) {
        boolean launch;
        Intent intent;
        int errorCode;

        switch (eventType) {
            case UPDATE_CONFIG_FULL_SUCCESS:
                // Each config outcome first gives the update screen a chance to open. If it opens,
                // processStarted is cleared so the config request repeats on the next resume.
                launch = UpdateActivity.launchIfNeeded(this, false);
                if (launch) {
                    this.processStarted = false;
                } else {
                    routeAfterConfig();
                }
                break;

            case UPDATE_CONFIG_PARTIAL_SUCCESS:
                launch = UpdateActivity.launchIfNeeded(this, false);
                if (launch) {
                    this.processStarted = false;
                } else {
                    // When no update is needed, a partial success asks the user to pick a country.
                    intent = new Intent(this, CountrySelectionActivity.class);
                    startActivityForResult(intent, 134);
                }
                break;

            case UPDATE_CONFIG_FAILED:
                launch = UpdateActivity.launchIfNeeded(this, false);
                if (launch) {
                    this.processStarted = false;
                } else {
                    errorCode = eventData.getInt(
                            CloudEventType.UPDATE_CONFIG_ERROR_CODE.toString());

                    // This one error code goes to country selection like a partial success. Every
                    // other code shows the config error and ends the activity.
                    if (1342177312 == errorCode) {
                        intent = new Intent(this, CountrySelectionActivity.class);
                        startActivityForResult(intent, 134);
                    } else {
                        ErrorDialogs.showUpdateConfigError(this, eventType, eventData);
                        finish();
                    }
                }
                break;

            case DISCOVERY_SUCCESSFUL:
                handleDiscoveryResult(eventData);
                break;

            case DISCOVERY_FAILED:
                errorCode = eventData.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
                // This identity error code is handled as a usable discovery result. The failure is
                // logged to analytics in both branches.
                if (1342178816 == errorCode) {
                    handleDiscoveryResult(eventData);
                } else {
                    ErrorDialogs.showIdentityError(this, eventType, eventData);
                    finish();
                }

                errorCode = eventData.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
                String errorMessage = eventData.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11200, getScreenName(), new String[] { "errorCode", String.valueOf(errorCode), "errorMessage", errorMessage });

                break;

            case LOGIN_SUCCESSFUL:
                // After a login, the sign-up reminder is cancelled, the splash screen is started,
                // and SecLib.flush runs after the analytics event.
                SignUpNotifier.cancelSignUpNotification(this);
                SplashActivity.startThrough(this);
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11500, getScreenName(), new String[] { "RegisteredState", getAppState().getRegistrationState().name() });
                SecLib.flush();
                break;

            case LOGIN_FAILED:
                // A failed login starts over with a fresh config request, whose outcome runs the
                // routing again.
                requestConfigUpdate();
                errorCode = eventData.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
                errorMessage = eventData.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11400, getScreenName(),
                        new String[] { "errorCode", String.valueOf(errorCode), "errorMessage", errorMessage, "RegisteredState", getAppState().getRegistrationState().name() });
                break;

            default:
                super.handleEvent(eventType, eventData);
                break;
        }
    }

    /**
     * Chooses the step after a full config success. It first stores the email and the current
     * network type. It opens help setup when the sandbox flag is set or when the carrier table
     * does not know the SIM operator; an empty SIM operator skips that check. With no stored SSO
     * token it posts DISCOVER, otherwise it posts LOGIN with the token, and the answers return
     * through handleEvent.
     */
    private void routeAfterConfig() {
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore prefs = app.getPreferences();

        String ssoToken = prefs.getSsoToken();

        String email = app.getNetworkStateManager().getEmail();
        prefs.setEmail(email);
        // Recorded for Login and Registration, which compare it with the network they run on.
        prefs.setIntroUsingOperatorNetwork(app.getNetworkStateManager().isMobileNetwork());

        if (prefs.isBridatoSandbox()) {
            openHelpSetup();
        } else {
            String simOperator = SimInfo.getCurrentSimOperator();
            if (!TextUtils.isEmpty(simOperator) && !CarrierTable.hasCarrierForTenantId(simOperator)) {
                openHelpSetup();
            } else if (TextUtils.isEmpty(ssoToken)) {
                Bundle eventData = new Bundle();
                getEventBus().postToService(CloudEventType.DISCOVER, eventData);
            } else {
                AppLogger.debug("FirstUsageActivity: Attempting to use SetupWizard token.");
                Bundle eventData = new Bundle();
                eventData.putString(CloudEventType.SSO_TOKEN.toString(), ssoToken);
                getEventBus().postToService(CloudEventType.LOGIN, eventData);
                AnalyticsUtils.trackEvent(AnalyticsEvent.MOB09700);
            }
        }
    }

    /**
     * Picks the next onboarding screen from a discovery result and closes this one. With no token,
     * or when registration is closed, help setup opens and the number is kept as the input MSISDN.
     * Otherwise each named state stores the number as the alternate MSISDN and clears the input
     * one, while the default branch clears both.
     */
    private void handleDiscoveryResult(final Bundle eventData) {
        SettingsStore prefs = getAppState();

        int stateValue = eventData.getInt(CloudEventType.DISCOVERY_STATE.toString());
        // values() is indexed by ordinal, so the number must lie within the enum's range or the
        // lookup throws.
        AccountStatus state = AccountStatus.values()[stateValue];

        String token = eventData.getString(CloudEventType.DISCOVERY_TOKEN.toString());
        String msisdn = eventData.getString(CloudEventType.DISCOVERY_MSISDN.toString());
        final Intent intent;

        AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11300, getScreenName(), new String[] { "PhoneNumber", String.valueOf(!TextUtils.isEmpty(msisdn)), "AccountState", state == null ? null : state.name() });
        SecLib.flush();

        if (TextUtils.isEmpty(token) || prefs.isCloseRegistration()) {
            prefs.setMsisdnAlt(null);
            prefs.setInputMsisdn(msisdn);
            intent = new Intent(this, HelpSetupActivity.class);
        } else {
            switch (state) {
                case OPCO_ONLY:
                    prefs.setMsisdnAlt(msisdn);
                    prefs.setInputMsisdn(null);
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("LOGIN_SIGNUP_MODE", 1);
                    break;

                case GROUP:
                case FEDERATED_OPCO:
                    prefs.setMsisdnAlt(msisdn);
                    prefs.setInputMsisdn(null);
                    intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("LOGIN_SIGNUP_MODE", 4);
                    break;

                case GHOST:
                    prefs.setMsisdnAlt(msisdn);
                    prefs.setInputMsisdn(null);
                    intent = new Intent(this, RegistrationActivity.class);
                    intent.putExtra("REGISTRATION_SCREEN_MODE", 2);
                    break;

                case NOT_EXISTING:
                    prefs.setMsisdnAlt(msisdn);
                    prefs.setInputMsisdn(null);
                    boolean implicitLogin = prefs.isOpcoWantsLoginImplicit();
                    boolean isGroup = prefs.isOpcoIsGroup();
                    boolean isFederated = prefs.isOpcoIsFederated();
                    // For a new account, implicit login or a group operator opens registration in
                    // mode 0. A federated operator without implicit login opens login in mode 0,
                    // and any other operator configuration shows an invalid-country notification.
                    if (implicitLogin || isGroup) {
                        intent = new Intent(this, RegistrationActivity.class);
                        intent.putExtra("REGISTRATION_SCREEN_MODE", 0);
                    } else if (!implicitLogin && isFederated) {
                        intent = new Intent(this, LoginActivity.class);
                        intent.putExtra("LOGIN_SIGNUP_MODE", 0);
                    } else {
                        intent = new Intent(this, NotificationActivity.class);
                        intent.putExtra("TITLE_ID",
                                R.string.dialog_default_error_title);
                        intent.putExtra("CONTENT_ID",
                                R.string.dialog_invalid_country_config_content);
                        intent.putExtra("BUTTON_ID",
                                R.string.dialog_default_error_right);
                        intent.putExtra("Smapi_Context", getScreenName());
                    }
                    break;

                default:
                    prefs.setMsisdnAlt(null);
                    prefs.setInputMsisdn(null);
                    intent = new Intent(this, HelpSetupActivity.class);
                    break;
            }
        }

        // The whole discovery bundle goes to the next screen under the DISCOVERY_SUCCESSFUL key,
        // even when it came from a failure event.
        intent.putExtra(CloudEventType.DISCOVERY_SUCCESSFUL.toString(), eventData);
        startActivity(intent);
        finish();
    }

    private void openHelpSetup() {
        Intent intent = new Intent(this, HelpSetupActivity.class);
        startActivity(intent);
        finish();
    }

    private void requestConfigUpdate() {
        Bundle eventData = new Bundle();
        // The flush flag is true only when SimInfo reports an empty SIM operator; the
        // country-selection retry posts no flag at all.
        boolean withFlush = TextUtils.isEmpty(SimInfo.getCurrentSimOperator());
        eventData.putBoolean(CloudEventType.UPDATE_CONFIG_FLUSH.toString(), withFlush);
        getEventBus().postToService(CloudEventType.UPDATE_CONFIG, eventData);
    }

    @Override
    public String getScreenName() {
        return "first-usage";
    }
}
