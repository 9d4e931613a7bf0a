/*
 * Shared base for the app's screens. onCreate takes the service queue, UI queue and settings from
 * the application object and checks the login state before the superclass runs. While the activity
 * is resumed, its handler is subscribed to the UI queue. Each message it receives comes back
 * through dispatchMessage, which turns the message number into a CloudEventType and passes any
 * Bundle to handleEvent. handleEvent reacts to account, session, logout, share, download and
 * battery events. The SHOW_DIALOG case hands its bundle to onCreateDialog through a field.
 * Subclasses may override handleEvent, getScreenName and getDisplayContext.
 */
package com.ixvoza.cloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixvoza.cloud.BuildFlags;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.ServiceQueue;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.UiQueue;
import com.ixvoza.cloud.application.database.BackupListDao;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.ui.contextmenu.ShareFileActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.intro.ReadOnlyActivity;
import com.ixvoza.cloud.ui.intro.SplashActivity;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.BatteryNotifier;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.cloud.utils.SimInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Base activity for all Cloud activities.
 *
 */
public class BaseActivity extends SherlockActivity {

    private ServiceQueue eventBus;
    private UiQueue notificationCenter;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * activity. The same instance is subscribed in onResume and unsubscribed in onPause.
     */
    private final Handler messageHandler = new BaseActivityHandler(this);
    private SettingsStore appState;
    /**
     * Read by checkLoginState during onCreate, before a subclass's own onCreate body runs. A
     * subclass that turns this off must do so in a field initializer or constructor.
     */
    protected boolean loginCheckEnabled = true;
    protected boolean isTabletLayout;
    /**
     * Set by the SHOW_DIALOG case and cleared by onCreateDialog once read.
     */
    private Bundle pendingDialogBundle;

    /**
     * ${@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The fields are filled before checkLoginState, which reads appState.
        final CloudApplication app = (CloudApplication) getApplication();
        eventBus = app.getServiceQueue();
        notificationCenter = app.getUiQueue();
        appState = app.getPreferences();
        isTabletLayout = getResources().getBoolean(R.bool.tabletLayout);
        // When this sends the user to the splash screen it also calls finish(), but onCreate still
        // continues through super.onCreate and the title setup.
        checkLoginState();

        super.onCreate(savedInstanceState);

        //set the default title, can be changed in the onCreate of the child class
        setTitleFromResource(R.string.app_name);
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    protected void onResume() {
        CloudApplication.enableDebug();
        // Paired with the unsubscribe in onPause, so the handler is registered only between resume
        // and pause.
        notificationCenter.subscribe(messageHandler);
        super.onResume();
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    protected void onPause() {
        CloudApplication.disableDebug();
        notificationCenter.unsubscribe(messageHandler);
        // Stores the simple name of the concrete subclass, not of BaseActivity.
        appState.setLastActivity(this.getClass().getSimpleName());
        super.onPause();
    }

    /**
     * Handles events dispatched by the {@link Handler}.
     *
     * @param message The event type and its optional bundle.
     */
    void dispatchMessage(final Message message) {
        // The exact-class check means only a plain Bundle is passed on. Any other obj, including
        // null or a Bundle subclass, reaches handleEvent as a null bundle.
        if (message.obj != null && message.obj.getClass() == Bundle.class) {
            handleEvent(CloudEventType.fromOrdinal(message.what), (Bundle) message.obj);
        } else {
            handleEvent(CloudEventType.fromOrdinal(message.what), null);
        }
    }

    /**
     * Handle an event triggered by the notification queue.
     *
     * @param eventType The event type to be handled.
     * @param bundle    The event bundle, if any.
     */
    public void handleEvent(final CloudEventType eventType, final Bundle bundle) {
        // The SHARE_SUCCESSFUL and DOWNLOAD_INDIVIDUAL_SUCCESSFUL cases read the bundle without a
        // null check, so those events need a Bundle posted with them.
        switch (eventType) {
            case USAGE_RETRIEVED_SUCCESSFUL:
                SettingsStore appState = CloudApplication.getInstance().getPreferences();
                //if the account is frozen or has no storage, show ReadOnlyActivity.
                if (appState.getUsageTotalAmountSpace() == 0L || appState.isAccountFrozen()) {
                    startActivity(new Intent(this, ReadOnlyActivity.class));
                }
                break;
            case SHOW_DIALOG:
                // showDialog(int) cannot carry data, so the bundle is held here for
                // onCreateDialog. showDialog calls onCreateDialog only the first time an id is
                // shown in this activity, so the earlier dialog is removed and each SHOW_DIALOG
                // event builds its own.
                pendingDialogBundle = bundle;
                removeDialog(CloudEventType.DIALOG_STATUS.ordinal());
                showDialog(CloudEventType.DIALOG_STATUS.ordinal());
                break;
            case RELOGIN_REQUIRED:
                AppLogger.warn("Refresh token expired, sending to FirstTimeUsage from " + toString());
                // Gives NotificationActivity the title, text and button string ids and names the
                // splash screen to open next, with CLEAR_TOP and SINGLE_TOP for that launch. This
                // activity itself is not finished here.
                final Intent intent = new Intent(this, NotificationActivity.class);
                intent.putExtra("TITLE_ID", R.string.dialog_default_error_title);
                intent.putExtra("CONTENT_ID", R.string.dialog_session_expired_content);
                intent.putExtra("BUTTON_ID", R.string.dialog_default_error_right);
                intent.putExtra("NEXT_SCREEN", SplashActivity.class.getCanonicalName());
                intent.putExtra("NEXT_SCREEN_FLAGS", Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("Smapi_Context", getScreenName());
                intent.putExtra("START_THROUGH", true);
                startActivity(intent);
                break;
            case LOGOUT:
                AppLogger.debug("The activity received the logout notificiation, back to the splash screen");
                SplashActivity.stopPhoneListener(this);
                CloudApplication.getInstance().getCloudSync().logout();
                // When this is the splash screen, it is neither restarted nor finished, so a
                // logout received there stays on it.
                if (!(this instanceof SplashActivity)) {
                    SplashActivity.startThrough(this);
                    finish();
                }
                break;
            case SHARE_SUCCESSFUL:
                // If the URI list is missing from the bundle, null reaches shareFiles, which then
                // does nothing.
                final ArrayList<Parcelable> files = bundle.getParcelableArrayList(CloudEventType.URIS.toString());
                shareFiles(files);
                break;
            case DOWNLOAD_INDIVIDUAL_SUCCESSFUL:
                // If the URI is missing from the bundle, null reaches openFile, which then does
                // nothing.
                final Uri uri = bundle.getParcelable(CloudEventType.URI.toString());
                openFile(uri);
                break;
            case SHARE_DENIED:
                Toast.makeText(this, R.string.share_denied_message, Toast.LENGTH_LONG).show();
                break;
            case BATTERY_LEVEL_LOW_UPLOAD_STOPPED:
            case BATTERY_LEVEL_LOW:
                BatteryNotifier.showBatteryWarning(this, eventType);
                break;
            default:
                break;
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Only DIALOG_STATUS ids are built here; any other id throws.
        switch (CloudEventType.fromOrdinal(id)) {
            case DIALOG_STATUS:
                // Fallback text used when the dialog is built without a pending bundle.
                String message = "Cached dialog bundle is NULL";
                if (pendingDialogBundle != null) {
                    message = pendingDialogBundle.getString("TEXT");
                    // Cleared after reading, so the dialog built for a later SHOW_DIALOG event
                    // that carries no bundle shows the fallback text rather than the previous
                    // message.
                    pendingDialogBundle = null;
                }
                return new AlertDialog.Builder(this)
                        .setMessage(message)
                        .create();
            default:
                throw new InvalidParameterException("BaseActivity.onCreateDialog() Unknown dialog type[" + CloudEventType.fromOrdinal(id) + "]");
        }
    }

    /**
     * Return {@link ServiceQueue}.
     *
     * @return Service event queue.
     */
    public final ServiceQueue getEventBus() {
        return eventBus;
    }

    /**
     * Return {@link SettingsStore}.
     *
     * @return State, configuration and user preferences.
     */
    public final SettingsStore getAppState() {
        return appState;
    }

    /**
     * Upload the non uploaded files present in the database (works in
     * manual mode too).
     */
    public final void uploadPendingFiles() {

        final CloudApplication app = CloudApplication.getInstance();
        SQLiteDatabase database = app.getSessionManager().getReadableDatabase();

        final SettingsStore appState = getAppState();
        final ArrayList<String> filePaths;
        // Choice mode 2 passes the time the backup selection was last checked to the query; any
        // other mode loads the list without it.
        if (appState.getChoiceModeBackupId() == 2) {
            filePaths = BackupListDao.getFilePaths(database, appState.getBackupSelectionLastCheckedTimestamp());
        } else {
            filePaths = BackupListDao.getFilePaths(database);
        }

        // Nothing is posted when the list is null or empty. Otherwise the paths go to the service
        // as an upload flagged as manual.
        if (filePaths != null && !filePaths.isEmpty()) {
            final Bundle data = new Bundle();
            data.putStringArrayList(CloudEventType.UPLOAD_FILE_PATH.toString(), filePaths);
            data.putBoolean(CloudEventType.UPLOAD_MANUAL.toString(), true);
            app.getServiceQueue().postToService(CloudEventType.UPLOAD, data);
        }
    }

    /**
     * Logs out when the SIM has changed, and sends the user back to the splash screen
     * when the account is not signed in.
     */
    private void checkLoginState() {

        if (!loginCheckEnabled) {
            return;
        }

        /* The SIM has been changed! */
        if (SimInfo.checkSimChanged()) {
            // A changed SIM posts LOGOUT to the UI queue instead of acting directly. The LOGOUT
            // case in handleEvent then does the logout and opens the splash screen when the event
            // is delivered.
            CloudApplication.getInstance().getUiQueue().postToUi(CloudEventType.LOGOUT, null);
        } else { // The SIM is unchanged
            final LoginState registrationState = appState.getRegistrationState();
            // Only FIRST_TIME and SIGN_IN_REQUIRED send the user to the splash screen; every other
            // state leaves the activity running.
            switch (registrationState) {
                case FIRST_TIME:
                case SIGN_IN_REQUIRED:
                    if (BuildFlags.DEBUG) {
                        AppLogger.warn("Showing " + getClass().getSimpleName() + " in state " +
                                registrationState + " is not meant to work, restarting.");
                    }
                    SplashActivity.startThrough(this);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set the Action bar title with a static title provided by the resources.
     *
     * @param titleId The static title resource Identifier.
     */
    public void setTitleFromResource(final int titleId) {
        final String title = getResources().getString(titleId);
        setActionBarTitle(title);
    }

    /**
     * Set the provided title in the action bar.
     *
     * @param title A default application title set into the action bar.
     */
    public void setActionBarTitle(final String title) {

        // A null or empty title is ignored and the current title stays. Without an action bar
        // nothing happens.
        if (!TextUtils.isEmpty(title)) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setTitle(title);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button behaves like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens ShareFileActivity with the list and logs a share event whose count is the list size. A
     * null list does nothing.
     */
    protected void shareFiles(final ArrayList<?> files) {

        if (files != null) {
            final Intent intent = new Intent(this, ShareFileActivity.class);
            intent.putExtra("EXTRA_URIS", files);
            startActivity(intent);

            // Arguments after the screen name alternate between key and value. For example, three
            // files give "cloud files shared" = "3".
            AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20111, getScreenName(),
                    "content-type", AnalyticsUtils.getEventCategory(this),
                    "display-format", getAppState().isListModeSelected() ? "list" : "grid",
                    "display-context", getDisplayContext(),
                    "cloud files shared", String.valueOf(files.size()));
        }
    }

    protected void openFile(final Uri uri) {
        if (uri != null) {
            try {
                Intent intentOpenFile = new Intent();
                intentOpenFile.setAction(Intent.ACTION_VIEW);
                // The MIME type is guessed from the extension in the URI string. When no type is
                // found, null is set as the type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intentOpenFile.setDataAndType(uri, mimeType);
                startActivity(intentOpenFile);
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app handles ACTION_VIEW for this data and type.
                NotificationActivity.showError(this, R.string.error_no_apps_found);
            }
        }
    }

    /**
     * Used as the analytics screen name and as the Smapi_Context extra in the re-login intent.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * Null unless a subclass overrides it; sent as display-context in share analytics.
     */
    public String getDisplayContext() {
        return null;
    }
}
