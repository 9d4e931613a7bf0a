/*
 * Collects a phone number on a setup screen, starts number discovery in a background service and
 * routes to the next screen based on the account status that comes back. The Next button
 * normalizes the input against the dialing code of the stored network code, then either skips
 * discovery, rejects the number or posts a discovery event. While discovery runs, the
 * discoveryInProgress flag locks the input, the up navigation and the back key. The service
 * answers through handleEvent, which on success picks a login, registration, notice or
 * customers-only screen and passes the whole event bundle on to it.
 */
package com.ixvoza.cloud.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.service.auth.AccountStatus;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.MsisdnUtils;
import com.ixvoza.lib.sec.SecLib;

public class HelpSetupActivity extends BaseActivity
{
    /**
     * Prefilled in initViews with the saved number in normalized form, without the dialing code,
     * which is shown separately in iccTextView.
     */
    private EditText msisdnInput;
    private TextView iccTextView;
    /**
     * Its visibility, not the discoveryInProgress flag, decides in onKeyDown whether back is
     * swallowed.
     */
    private View discoveryIndicators = null;
    /**
     * Saved under "SPINNER_STATE" so a recreated activity keeps the locked UI, which onResume
     * applies through updateDiscoveryUi.
     */
    private boolean discoveryInProgress = false;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the value is already in place while the base class creates
        // the activity.
        loginCheckEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_setup_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();

        // Get saved state
        if (savedInstanceState != null)
        {
            // Restored after initViews but not applied here; onResume applies it, because it runs
            // after onCreate.
            discoveryInProgress = savedInstanceState.getBoolean("SPINNER_STATE", false);
        }
        
        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB09600);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateDiscoveryUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SPINNER_STATE", discoveryInProgress);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Suppress back button
            if (discoveryIndicators.getVisibility() == View.VISIBLE)
            {
                return true;
            }
            // Leaving the screen normally drops the number typed into the shared settings.
            getAppState().setInputMsisdn(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleEvent(CloudEventType eventType, Bundle eventData)
    {
        switch (eventType)
        {
        case DISCOVERY_SUCCESSFUL:
            handleDiscoverySuccess(eventData);
            break;

        case DISCOVERY_FAILED:
            ErrorDialogs.showIdentityError(this, eventType, eventData);
            // The flag is cleared even though the activity is finishing, so any saved state does
            // not bring back a locked UI.
            discoveryInProgress = false;
            finish();
            
            // These keys are read from the failure bundle only for the analytics event; the error
            // dialog receives the same bundle.
            int identityErrorCode = eventData.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
            String identityErrorMessage = eventData.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
            AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11200, getScreenName(), new String[]{"errorCode",
                    String.valueOf(identityErrorCode), "errorMessage", identityErrorMessage});
            
            break;

        default:
            // Ask super if it does anything with it
            super.handleEvent(eventType, eventData);
            break;
        }
    }

    private void initViews()
    {
        SettingsStore settings = getAppState();

        iccTextView = (TextView) findViewById(R.id.icc_text_view);
        msisdnInput = (EditText) findViewById(R.id.msisdn_input_field);
        discoveryIndicators = findViewById(R.id.discovery_indicators);

        String scratchMsisdn = settings.getInputMsisdn();
        // The dialing code comes from the stored network code, so both the prefill and the label
        // follow the current carrier.
        String defaultICC = CarrierTable.getIccByTenantId(settings.getMccMnc());
        String fixedMsisdn = MsisdnUtils.normalize(scratchMsisdn, defaultICC);
        msisdnInput.setText(fixedMsisdn);

        // fill in dialing code depending on the country
        String dialCodeFormat = getResources().getString(R.string.set_up_page_international_calling_code_format);
        String fillDialingCode = String.format(dialCodeFormat, defaultICC);
        iccTextView.setText(fillDialingCode);

    }

    private void handleDiscoverySuccess(Bundle eventData)
    {
        SettingsStore settings = getAppState();

        // Extract data
        int state = eventData.getInt(CloudEventType.DISCOVERY_STATE.toString());
        // The event carries the enum ordinal, so state must be a valid index into
        // AccountStatus.values() or this line throws.
        AccountStatus accountStatus = AccountStatus.values()[state];
        String msisdn = eventData.getString(CloudEventType.DISCOVERY_MSISDN.toString());

        // Analytics tracking
        AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11300, getScreenName(), new String[]{"PhoneNumber", String.valueOf(!TextUtils.isEmpty(msisdn)), "AccountState", accountStatus == null ? null : accountStatus.name()});
        // Called right after the analytics event and before any screen is chosen.
        SecLib.flush();

        // Setup next intent
        Intent nextIntent = null;
        switch (accountStatus)
        {
        case GROUP:
        case FEDERATED_OPCO:
            // Every branch that leads to login or registration saves the discovered number first;
            // the customers-only and default branches leave the stored input alone.
            settings.setInputMsisdn(msisdn);
            nextIntent = new Intent(this, LoginActivity.class);
            nextIntent.putExtra("LOGIN_SIGNUP_MODE", 4);
            break;
        case NOT_EXISTING:
            settings.setInputMsisdn(msisdn);
            // Closed registration turns group registration off and forces the login route. For
            // example, a group opco with closed registration gives false here and true on the next
            // line, which leads to login mode 0.
            boolean isGroupAvailable = settings.isOpcoIsGroup() && !settings.isCloseRegistration();
            boolean isFedOpcoAvailable = settings.isOpcoIsFederated() || settings.isCloseRegistration();
            if (isGroupAvailable)
            {
                // show the code sent notice, then the registration screen
                nextIntent = createCodeSentIntent(0);
            }
            else if (isFedOpcoAvailable)
            {
                // go to login screen
                nextIntent = new Intent(this, LoginActivity.class);
                nextIntent.putExtra("LOGIN_SIGNUP_MODE", 0);
            }
            else
            {
                // Reached only when the opco is neither an open group nor federated and
                // registration is open, so no signup path exists.
                nextIntent = new Intent(this, NotificationActivity.class);
                nextIntent.putExtra("TITLE_ID", R.string.dialog_default_error_title);
                nextIntent.putExtra("CONTENT_ID",
                        R.string.dialog_invalid_country_config_content);
                nextIntent.putExtra("BUTTON_ID", R.string.dialog_default_error_right);
                nextIntent.putExtra("Smapi_Context", getScreenName());
            }
            break;
        case GHOST:
            settings.setInputMsisdn(msisdn);
            nextIntent = createCodeSentIntent(2);
            break;
        case OPCO_ONLY:
            settings.setInputMsisdn(msisdn);
            nextIntent = new Intent(this, LoginActivity.class);
            nextIntent.putExtra("LOGIN_SIGNUP_MODE", 1);
            break;
        case NON_VODAFONE:
            nextIntent = new Intent(this, CustomersOnlyActivity.class);
            break;
        default:
            // This branch shows its own notice and finishes, which leaves nextIntent null so
            // nothing else is started below.
            NotificationActivity.show(this, R.string.dialog_default_error_title,
                    R.string.dialog_account_status_check_error_content, R.string.dialog_default_error_right);
            finish();
            break;
        }

        // Start state dependant activity
        discoveryInProgress = false;
        if (nextIntent != null)
        {
            // The complete discovery bundle is forwarded so the next screen can read the same
            // keys.
            nextIntent.putExtra(CloudEventType.DISCOVERY_SUCCESSFUL.toString(), eventData);
            startActivity(nextIntent);
        }
    }

    /**
     * Switches every control together, so the input, the up button and the home button are all
     * enabled or all disabled, depending on discoveryInProgress.
     */
    private void updateDiscoveryUi()
    {
        ActionBar actionBar = getSupportActionBar();
        if (discoveryInProgress)
        {
            discoveryIndicators.setVisibility(View.VISIBLE);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            msisdnInput.setEnabled(false);
            msisdnInput.setFocusableInTouchMode(false);
        }
        else
        {
            discoveryIndicators.setVisibility(View.GONE);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            msisdnInput.setEnabled(true);
            msisdnInput.setFocusableInTouchMode(true);
        }
    }

    /**
     * Builds a notice screen that opens RegistrationActivity through the NEXT_SCREEN name. The
     * mode is 0 for a new account and 2 for the GHOST status.
     */
    private Intent createCodeSentIntent(int mode)
    {
        Intent i = new Intent(this, NotificationActivity.class);
        i.putExtra("TITLE_ID", R.string.dialog_code_sent_title);
        i.putExtra("CONTENT_ID", R.string.dialog_code_sent_content);
        i.putExtra("BUTTON_ID", R.string.dialog_code_sent_right);
        i.putExtra("Smapi_Context", getScreenName());
        i.putExtra("NEXT_SCREEN", RegistrationActivity.class.getCanonicalName());
        i.putExtra("REGISTRATION_SCREEN_MODE", mode);
        return i;
    }

    public void onNextButtonClick(View v)
    {
        // fix input msisdn
        SettingsStore settings = getAppState();

        String scratchMsisdn = msisdnInput.getText().toString();
        String iccString = CarrierTable.getIccByTenantId(settings.getMccMnc());
        // The normalized part excludes the dialing code, which is added back on the next line. For
        // example, if normalize yields "7700900123" and the dialing code is "44", fixedMsisdn is
        // "447700900123".
        String msisdnPart = MsisdnUtils.normalize(scratchMsisdn, iccString);
        String fixedMsisdn = iccString + msisdnPart;

        // In this mode validation and discovery are skipped: the number is stored, the alternate
        // number is cleared, and the flow goes straight to login.
        if (getAppState().isBridatoSandbox())
        {
            settings.setInputMsisdn(fixedMsisdn);
            settings.setMsisdnAlt(null);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
        else if (!MsisdnUtils.isValid(msisdnPart))
        {
            NotificationActivity.show(this, R.string.dialog_incorrect_msisdn_title,
                    R.string.dialog_incorrect_msisdn_content, R.string.dialog_incorrect_msisdn_right);
        }
        else
        {
            String msisdnAlt = settings.getMsisdnAlt();
            // Entering the number already stored as the alternate ends the screen without
            // discovery, and the case-insensitive match also clears the pending input.
            if (!TextUtils.isEmpty(fixedMsisdn) && fixedMsisdn.equalsIgnoreCase(msisdnAlt))
            {
                settings.setInputMsisdn(null);
                finish();
            }
            else
            {
                settings.setInputMsisdn(fixedMsisdn);

                // Perform discovery
                Bundle discoveryParams = new Bundle();
                discoveryParams.putString(CloudEventType.DISCOVER_MSISDN.toString(), fixedMsisdn);
                // The reply arrives asynchronously as DISCOVERY_SUCCESSFUL or DISCOVERY_FAILED in
                // handleEvent.
                getEventBus().postToService(CloudEventType.DISCOVER, discoveryParams);

                // Change UI state
                discoveryInProgress = true;
                updateDiscoveryUi();
            }
        }
    }

    public void onDiscoveryIndicatorsClick(View v)
    {
    }

    @Override
    public String getScreenName()
    {
        // Used both as the analytics screen name and as the Smapi_Context extra passed to notice
        // screens.
        return "signup";
    }
}
