/*
 * Runs the startup splash. It waits on three boolean flags: the 2-second minimum display, a
 * configuration update and a session refresh, and tryProceed moves on only when all three are
 * true. onResume starts whichever steps are still pending, handleEvent sets the flags as the
 * service reports back, and onSaveInstanceState with onCreate carries the flags across recreation.
 * When ready, proceedToNextScreen either just finishes (START_THROUGH false) or routes by
 * registration state to onboarding, sign-in, backup setup, shared content or the landing page. A
 * static phone state listener registered for signed-in users is shared by all instances and
 * removed in onDestroy or through stopPhoneListener.
 */
package com.ixvoza.cloud.ui.intro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager.LayoutParams;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.ui.backup.BackupActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CacheSizeLimiter;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.StorageUtils;
import com.ixvoza.lib.sec.SecLib;

/**
 * Activity shown at the application start up.
 * 
 */
public class SplashActivity extends BaseActivity
{
    /**
     * Intent extra key: true means route onward after the splash, false means only close it;
     * launch sets it and proceedToNextScreen reads it.
     */
    private static final String START_THROUGH = "START_THROUGH";
    private static final String HAS_ALREADY_BEEN_SEEN = "HAS_ALREADY_BEEN_SEEN";
    private static final String HAS_UPDATED_CONFIG = "HAS_UPDATED_CONFIG";
    private static final String HAS_REFRESHED_ACCESS_TOKEN = "HAS_REFRESHED_ACCESS_TOKEN";
    private static final String KEY_SDCARD_CHECKED_DONE = "KEY_SDCARD_CHECKED_DONE";

    /**
     * First of the three readiness flags checked by tryProceed, covering the 2-second minimum
     * display; package-private rather than private.
     */
    boolean alreadySeen = false;
    private boolean configUpdated = false;
    private boolean tokenRefreshed = false;
    private Handler handler = null;
    /**
     * Whether the external storage check has run; starts from the stored preference and is
     * replaced by saved state on recreation.
     */
    private boolean sdCardChecked;
	/**
	 * Static so one listener is shared by every instance and outlives a single activity; null
	 * means none is registered.
	 */
	private static PhoneStateListener phoneListener = null;

    public SplashActivity()
    {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();
        // Set before super.onCreate so the value is already in place when the base onCreate runs.
        loginCheckEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        sdCardChecked = CloudApplication.getInstance().getPreferences().isSdcardCheckedDone();

        // On recreation the flags come back from onSaveInstanceState so finished steps are not
        // repeated.
        if (savedInstanceState != null)
        {
            alreadySeen = savedInstanceState.getBoolean(HAS_ALREADY_BEEN_SEEN, false);
            configUpdated = savedInstanceState.getBoolean(HAS_UPDATED_CONFIG, false);
            tokenRefreshed = savedInstanceState.getBoolean(HAS_REFRESHED_ACCESS_TOKEN, false);
            sdCardChecked = savedInstanceState.getBoolean(KEY_SDCARD_CHECKED_DONE, false);
        }
        else
        {
            LoginState loginState = getAppState().getRegistrationState();
            // A fresh create on a first-time install counts configuration as already updated, so
            // onResume posts no UPDATE_CONFIG.
            configUpdated = (LoginState.FIRST_TIME == loginState);
        }

        // Created after the flags are restored; onResume schedules on it and onPause clears it.
        handler = new SplashHandler(this);

        AnalyticsUtils.trackEvent(AnalyticsEvent.MOB00200);
    }

    @Override
    protected final void onResume()
    {
        super.onResume();

        // If the brief 2 secs wait in the splash is not yet done, schedule the message to be send
        // properly
        if (!alreadySeen)
        {
            // Message what 0 is the splash delay; onPause removes every what 0 message, so pausing
            // before 2000 ms restarts the full delay on the next resume.
            Message msg = Message.obtain(handler, 0);
            handler.sendMessageDelayed(msg, 2000);
        }

        if (!configUpdated)
        {
            // Posted on every resume until an UPDATE_CONFIG result arrives, so a pause and resume
            // can post it again.
            getEventBus().postToService(CloudEventType.UPDATE_CONFIG, null);
        }

        if (!tokenRefreshed)
        {
            LoginState loginState = getAppState().getRegistrationState();

            // Registration states not listed leave tokenRefreshed false, so the splash keeps
            // waiting for a login event.
            switch (loginState)
            {
                case FIRST_TIME:
                case SIGN_IN_REQUIRED:
                    // Nothing to do if a fresh install or we were logged out in a prior session
                    tokenRefreshed = true;
                    break;
                // For signed-in states the flag stays false until handleEvent receives
                // LOGIN_SUCCESSFUL or LOGIN_FAILED.
                case LOGGED_IN:
                case LOGGED_IN_REFRESH_REQUIRED:
                    // Refresh the session
                    getEventBus().postToService(CloudEventType.REFRESH_SESSION, null);
                    break;
                default:
                    break;
            }
        }

        // Even if the 2 secs delay is done or not started yet, try proceeding in case
        // configuration update is already done
        tryProceed();
    }

    @Override
    protected final void onPause()
    {
        // Cancel the pending splash delay message
        handler.removeMessages(0);

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
    	// Cache sizes are trimmed and the shared phone listener is removed when the splash is
    	// destroyed.
    	CacheSizeLimiter.limitCacheSizes();
        stopPhoneListener(this);
        super.onDestroy();
    }

    /**
     * Unregisters the SIM-change listener, if one is registered, so it does not outlive this
     * activity or the session. The next sign-in registers it again.
     */
    public static void stopPhoneListener(Context context)
    {
    	if (phoneListener != null)
        {
            // Deregister phone state listener
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE unregisters the listener that proceedToNextScreen registered.
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListener = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replacing the intent lets proceedToNextScreen read START_THROUGH from the latest launch,
        // since launch reuses an existing instance through FLAG_ACTIVITY_SINGLE_TOP.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean(HAS_ALREADY_BEEN_SEEN, alreadySeen);
        outState.putBoolean(HAS_UPDATED_CONFIG, configUpdated);
        outState.putBoolean(HAS_REFRESHED_ACCESS_TOKEN, tokenRefreshed);
        outState.putBoolean(KEY_SDCARD_CHECKED_DONE, sdCardChecked);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void handleEvent(CloudEventType type, Bundle params)
    {
        switch (type)
        {
            // Configuration update
            case UPDATE_CONFIG_FAILED:
                // Error code and message travel in the bundle under the event type names as keys.
                int errorCode = params.getInt(CloudEventType.UPDATE_CONFIG_ERROR_CODE.toString());
                String errorMessage = params.getString(CloudEventType.UPDATE_CONFIG_ERROR_MESSAGE.toString());

                // Logs the top 4 bits and the low 28 bits separately in hex; for 0x10000005 this
                // writes 10000000/5/ followed by the message.
                AppLogger.warn("Logged in Configuration Update failed, " +
                        Integer.toHexString(errorCode  & 0xF0000000) +"/"+
                        Integer.toHexString(errorCode  & 0x0FFFFFFF) +"/"+
                        errorMessage
                );
            // The failure case has no break and falls into the success cases, so a failed update
            // still sets configUpdated and lets the splash move on.
            case UPDATE_CONFIG_PARTIAL_SUCCESS:
            case UPDATE_CONFIG_FULL_SUCCESS:
                configUpdated = true;
                tryProceed();
                break;

            // Registration/Login
            case LOGIN_SUCCESSFUL:
                // Both outcomes of a session refresh count as done; routing afterwards uses
                // whatever registration state is then current.
                tokenRefreshed = true;
                // tryProceed runs before the analytics call, so the next screen is started first.
                tryProceed();
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11500, getScreenName(), "RegisteredState", getAppState().getRegistrationState().name());
                SecLib.flush();
                break;
            case LOGIN_FAILED:
                tokenRefreshed = true;
                tryProceed();
                errorCode = params.getInt(CloudEventType.IDENTITY_ERROR_CODE.toString());
                errorMessage = params.getString(CloudEventType.IDENTITY_ERROR_MESSAGE.toString());
                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB11400, getScreenName(), "errorCode", String.valueOf(errorCode), "errorMessage", errorMessage, "RegisteredState", getAppState().getRegistrationState().name());

                break;
            default:
                break;
        }

        // The base class also sees every event, after the splash flags are updated.
        super.handleEvent(type, params);
    }

    public static void start(Activity activity)
    {
        launch(activity, false);
    }

    public static void startThrough(Activity activity)
    {
        launch(activity, true);
    }

    private static void launch(Activity activity, boolean startThrough)
    {
        Intent intent = new Intent(activity, SplashActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing splash to the top and delivers the intent
        // to onNewIntent instead of creating a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(START_THROUGH, startThrough);
        activity.startActivity(intent);
    }

    /**
     * Proceeds to the next screen once the 2 seconds minimum delay for the splash screen, the configuration update
     * and the token refresh have all been completed.
     */
    /* package */ final void tryProceed()
    {
        // Called from onResume and from handleEvent, so whichever step finishes last triggers the
        // move.
        if (alreadySeen && configUpdated && tokenRefreshed)
        {
            proceedToNextScreen();
        }
    }

    private void proceedToNextScreen()
    {
        // When not started through, the splash screen just closes
        final boolean startThrough = getIntent().getBooleanExtra(START_THROUGH, true);
        if (!startThrough)
        {
            finish();
        }
        else
        {
            // Cleared before routing so a later proceed on the same intent only finishes the
            // splash.
            getIntent().putExtra(START_THROUGH, false);
            // When an update screen is launched, no login routing happens in this call.
            boolean updateNeeded = UpdateActivity.launchIfNeeded(this, true);
            if (!updateNeeded)
            {
                LoginState loginState = getAppState().getRegistrationState();
                switch (loginState)
                {
                    case FIRST_TIME:
                        // Never logged in and not registered, step 1 screen about safe storage
                    	startActivity(new Intent(this, SplashscreenSafeStorageActivity.class));
                    	// Prompt the user to sign up
                    	if(getAppState().getSsoToken() == null && !getAppState().isAccountFrozen() && !getAppState().isCloseRegistration())
							SignUpNotifier.showSignUpNotification(this);
                    	AnalyticsUtils.trackEvent(AnalyticsEvent.MOB09200);
                    	//to check sdcard detection on first login
                    	sdCardChecked = false;
						// Resets both the field and the stored preference so the storage check
						// runs after the first sign-in.
						CloudApplication.getInstance().getPreferences().setSdcardCheckedDone(false);
                        break;
                    case SIGN_IN_REQUIRED:
                        // The user must sign in again
                    	startActivity(new Intent(this, FirstUsageActivity.class));
                    	AnalyticsUtils.trackEvent(AnalyticsEvent.MOB09100);
                        break;
                    case LOGGED_IN:
                    case LOGGED_IN_REFRESH_REQUIRED:
                    	// Registered at most once. onDestroy or a logout unregisters it.
                    	if (phoneListener == null)
                        {
                            // Register phone state listener
                            phoneListener = new LogoutOnServiceStateListener(this);
                            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            telephony.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
                        }
                        Intent intent;
                        // Backup setup takes priority over shared content and the landing page.
                        if (getAppState().isShowAutomaticUploadSetup())
                        {
                            intent = new Intent(this, SplashBackupChoicesActivity.class);
                        }
                        else
                        {
                            if (getIntent().hasExtra(Intent.EXTRA_STREAM))
                            {
                                // The incoming intent is cloned so its EXTRA_STREAM content and
                                // other extras reach BackupActivity unchanged.
                                intent = (Intent)(getIntent().clone());
                                intent.setClass(this, BackupActivity.class);
                            }
                            else
                            {
                                intent = new Intent(this, LandingPageActivity.class);
                                intent.putExtra("cloud_home_source", "authenticated");
                            }
                        }
                        startActivity(intent);
                        // Runs the external storage check at most once per instance; only the
                        // field is set here, the preference is not written.
                        if (sdCardChecked != true){
							StorageUtils.checkExternalStorage(this,sdCardChecked);
							sdCardChecked = true;
						}
                        break;
                    default:
                        // Unknown states log an error and close the splash without starting
                        // another screen.
                        AppLogger.error("MISSING STATE CHANGE IN SplashActivity!!!", null);
                        finish();
                }
            }
        }
    }

}
