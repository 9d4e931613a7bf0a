/*
 * Shows a blocking dialog for a mandatory update, an optional update or end of life, chosen by
 * getUpdateState. That method compares the installed versionCode with thresholds and flags read
 * from settings. launchIfNeeded starts the activity only when the state is not NO_UPDATE, and it
 * passes a flag that the left button later reads to choose how to leave. The left button and the
 * back key record that the optional prompt was shown, which stops OPTIONAL_UPDATE from being
 * returned again. The right button opens the configured link, or for end of life the splash
 * screen.
 */
package com.ixvoza.cloud.ui.intro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.ui.BaseActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.PublicDownloadHelper;

/**
 * Activity presenting update dialog.
 */
public class UpdateActivity extends BaseActivity {
    @Override
    @SuppressLint("NewApi")
    protected void onCreate( Bundle savedInstanceState ) {
        // Assigned before super.onCreate, so any read of it during the base class's onCreate
        // already sees the login check turned off.
        loginCheckEnabled = false;
        super.onCreate( savedInstanceState );

        setContentView( R.layout.notification_activity );

        // Making this activity un-cancelable
        if (Build.VERSION.SDK_INT >= 11) {
            // setFinishOnTouchOutside exists only from API 11 on, hence the version guard.
            setFinishOnTouchOutside( false );
        }

        TextView title = (TextView) findViewById( R.id.custom_dialog_title );
        TextView content = (TextView) findViewById( R.id.custom_dialog_content );
        Button leftButton = (Button) findViewById( R.id.left_negative_button );
        Button rightButton = (Button) findViewById( R.id.right_positive_button );

        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        // The state is computed fresh from settings here and again on each button press, so a
        // settings change in between changes what the buttons do.
        UpdateStatus updateState = getUpdateState();

        switch (updateState) {
            case MANDATORY_UPDATE:
                String mandatoryMessage = settings.getUpdateMandatoryMessage();
                // A null or empty server message falls back to the built-in text.
                if (TextUtils.isEmpty( mandatoryMessage )) {
                    content.setText( R.string.update_textview_message_mandatory );
                } else {
                    content.setText( mandatoryMessage );
                }
                title.setText( R.string.update_title );
                leftButton.setText( R.string.update_button_close );
                rightButton.setText( R.string.update_button_install );
                break;
            case OPTIONAL_UPDATE:
                String optionalMessage = settings.getUpdateOptionalMessage();
                if (TextUtils.isEmpty( optionalMessage )) {
                    content.setText( R.string.update_textview_message_optional );
                } else {
                    content.setText( optionalMessage );
                }
                title.setText( R.string.update_title );
                leftButton.setText( R.string.update_button_later );
                rightButton.setText( R.string.update_button_install );
                break;
            case END_OF_LIFE:
                title.setText( R.string.end_of_life_title );
                content.setText( R.string.end_of_life_content );
                // End of life offers a single action: the left button is hidden, but INVISIBLE
                // still keeps its layout space.
                leftButton.setVisibility( View.INVISIBLE );
                rightButton.setText( R.string.end_of_life_button );
                break;
            default:
                // finish() does not return early, so the tracking call below still runs and
                // records NO_UPDATE.
                finish(); // We don't need to update
                break;
        }

        // Track the app update
        AnalyticsUtils.trackEvent( AnalyticsEvent.MOB09000, new String[]{ "UpdateState", updateState.name() } );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back is consumed by returning true and runs the left-button logic, so it cannot simply
        // dismiss the dialog.
        boolean rv = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onLeftButtonClick( null );
                break;
            default:
                rv = super.onKeyDown( keyCode, event );
                break;
        }
        return rv;
    }

    /**
     * This method is called when the left button on this activity is pressed
     *
     * @param v pressed button
     */

    public void onLeftButtonClick( View v ) {
        // The state must be read before setOptionalUpdateShown below. Read afterwards, it would no
        // longer report OPTIONAL_UPDATE, and the optional branches could never run.
        boolean isOptionalUpdateDialog = UpdateStatus.OPTIONAL_UPDATE == getUpdateState();
        // Without this extra the activity behaves as if launchIfNeeded had passed true.
        boolean startThrough = getIntent().getBooleanExtra( "START_THROUGH_ON_IGNORE", true );

        // Set for every state, mandatory and end of life included.
        CloudApplication.getInstance().getPreferences().setOptionalUpdateShown( true );

        // An optional update either continues through the splash screen or just closes this
        // dialog, while mandatory and end of life always go to SplashActivity.start.
        if (startThrough) {
            if (isOptionalUpdateDialog) {
                SplashActivity.startThrough( this );
            } else {
                SplashActivity.start( this );
            }
        } else {
            if (isOptionalUpdateDialog) {
                finish();
            } else {
                SplashActivity.start( this );
            }
        }
    }

    /**
     * This method is called when the right button on this activity is pressed
     *
     * @param v pressed button
     */

    public void onRightButtonClick( View v ) {
        String url;
        SettingsStore settings = CloudApplication.getInstance().getPreferences();
        UpdateStatus updateState = getUpdateState();

        switch (updateState) {
            case MANDATORY_UPDATE:
                url = settings.getUpdateMandatoryUrl();
                break;
            case OPTIONAL_UPDATE:
                url = settings.getUpdateOptionalUrl();
                break;
            case END_OF_LIFE:
                SplashActivity.start( this );
                return;
            default:
                return;
        }

        // With no configured link, the button does nothing and the dialog stays open.
        if (TextUtils.isEmpty( url )) {
            return;
        }

        // user is redirected to store
        final Uri uri = Uri.parse( url );
        // startsWith("http") also matches https links, and a url with neither prefix is ignored.
        if (url.startsWith( "http" )) {
            openStoreOrUrl( uri );
        } else if (url.startsWith( "market" )) {
            final Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setData( uri );
            startActivity( intent );
        }
    }

    @SuppressLint("NewApi")
    private void openStoreOrUrl( Uri uri ) {
        // From Gingerbread on, the link goes to PublicDownloadHelper. Older devices open it with a
        // plain view intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            PublicDownloadHelper.enqueueDownload( this, uri );
        } else {
            startActivity( new Intent( Intent.ACTION_VIEW, uri ) );
        }
    }

    /********************************************
     *             UTILITIES
     ********************************************/

    public static UpdateStatus getUpdateState() {
        // Checks run in priority order: mandatory, then optional if not yet shown, then end of
        // life. Example: installed versionCode 40, mandatory version 38, optional version 42 and
        // the optional prompt not yet shown gives OPTIONAL_UPDATE. Once the left button sets the
        // shown flag, the same settings give END_OF_LIFE if that flag is set, otherwise NO_UPDATE.
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore settings = app.getPreferences();
        final String packageName = app.getPackageName();
        final boolean optionalShown = settings.isOptionalUpdateShown();

        int versionCode;

        try {
            versionCode = app.getPackageManager().getPackageInfo( packageName, 0 ).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, no update is reported.
            return UpdateStatus.NO_UPDATE;
        }
        if (settings.getUpdateMandatoryVersion() > versionCode) {
            return UpdateStatus.MANDATORY_UPDATE;
        }
        if (!optionalShown && settings.getUpdateOptionalVersion() > versionCode) {
            return UpdateStatus.OPTIONAL_UPDATE;
        }
        if (settings.isEndOfLife()) {
            return UpdateStatus.END_OF_LIFE;
        }
        return UpdateStatus.NO_UPDATE;
    }

    public static boolean launchIfNeeded( Activity activity, boolean startThrough ) {
        // Returns true when an update dialog was started, so callers can stop their own flow.
        // startThrough reaches onLeftButtonClick as START_THROUGH_ON_IGNORE.
        boolean rv = UpdateStatus.NO_UPDATE != getUpdateState();
        if (rv) {
            Intent intent = new Intent( activity, UpdateActivity.class );
            intent.putExtra( "START_THROUGH_ON_IGNORE", startThrough );
            activity.startActivity( intent );
        }
        return rv;
    }
}
