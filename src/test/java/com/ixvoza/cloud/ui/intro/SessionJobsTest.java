/*
 * Robolectric tests of a session that already exists: a relaunch refreshes the tokens, a refused
 * refresh clears them, a new SIM signs the user out, queued dialogs show their text, and an
 * account without storage gets the read-only notice. Each test first calls signIn() from
 * AppTestBase. It then changes the identity or content test server, or the emulated phone, and
 * follows the screens with next, reach and runUntil. serviceStateListened reads Robolectric's
 * telephony shadow to check that signing out also drops the service state listener.
 */
package com.ixvoza.cloud.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.cloud.utils.CloudEventType;
import com.ixvoza.stubs.IdentityStub;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The launcher with a stored session, and a signed-in user's session. */
public class SessionJobsTest extends AppTestBase {

    private String text(Activity activity, int id) {
        // Casts the found view to TextView, so the id must belong to a text view in the activity's
        // layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opening the app again refreshes the stored session and opens the cloud home. */
    @Test
    public void reopenedAppRefreshesTheSessionAndOpensTheCloudHome() {
        signIn();
        SettingsStore settings = app.getPreferences();
        // Keeps the tokens from before the relaunch, so the asserts below can show that both were
        // replaced.
        String accessToken = settings.getAccessToken(), refreshToken = settings.getRefreshToken();

        // next waits up to 20000 ms for the launch to reach the cloud home, which allows time for
        // the refresh round trip.
        LandingPageActivity home = next(launch(), LandingPageActivity.class, 20000);

        assertEquals("authenticated", home.getIntent().getStringExtra("cloud_home_source"));
        assertEquals(LoginState.LOGGED_IN, settings.getRegistrationState());
        assertNotEquals(accessToken, settings.getAccessToken());
        assertNotEquals(refreshToken, settings.getRefreshToken());
        assertEquals(MSISDN, servers.identity.user(settings.getAccessToken()));
        // 3000 * 1000L is 3,000,000 ms (50 minutes) in long arithmetic, so the refreshed token
        // must outlive the next 50 minutes.
        assertTrue(settings.getAccessTokenExpiry() > System.currentTimeMillis() + 3000 * 1000L);
    }

    /** When the session can no longer be refreshed, the user is told and signs in again. */
    @Test
    public void sessionThatCannotBeRefreshedEndsWithTheNoticeAndTheSignIn() {
        signIn();
        servers.identity.accounts.get(MSISDN).status = IdentityStub.GHOST; // the server refuses the refresh

        NotificationActivity notice = next(launch(), NotificationActivity.class, 20000);
        assertEquals(app.getString(R.string.dialog_session_expired_content), text(notice, R.id.custom_dialog_content));
        assertEquals(LoginState.SIGN_IN_REQUIRED, app.getPreferences().getRegistrationState());
        // The refused refresh removes both tokens, not just the expired one.
        assertNull(app.getPreferences().getAccessToken());
        assertNull(app.getPreferences().getRefreshToken());

        notice.findViewById(R.id.right_positive_button).performClick();
        // The notice's positive button restarts through the splash into the first-use screen, as
        // after a fresh install.
        next(next(notice, SplashActivity.class, 5000), FirstUsageActivity.class, 5000);
    }

    /** A new SIM signs the user out and starts the app over. */
    @Test
    public void newSimSignsTheUserOut() {
        LandingPageActivity home = signIn();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Changes the SIM serial after sign-in; the app only reacts once the service state change
        // below reaches its listener.
        Shadows.shadowOf(telephony).setSimSerialNumber("8901260000000000002");
        // Android tells the splash's listener that the service state changed.
        Shadows.shadowOf(telephony).getListener().onServiceStateChanged(new ServiceState());

        // Signing out starts over at the intro screens, and the old home screen is finished rather
        // than left on the back stack.
        next(next(home, SplashActivity.class, 5000), SplashscreenSafeStorageActivity.class, 5000);
        assertTrue(home.isFinishing());
        assertEquals(LoginState.FIRST_TIME, app.getPreferences().getRegistrationState());
        assertNull(app.getPreferences().getAccessToken());
        assertFalse("listener stopped", serviceStateListened());
    }

    /** Whether a listener still hears of service state changes. */
    private boolean serviceStateListened() {
        // Calls the shadow's getListenersForFlags through reflection with LISTEN_SERVICE_STATE; an
        // empty iterable means that no listener for service state changes remains.
        return ((Iterable<?>) ReflectionHelpers.callInstanceMethod(Shadows.shadowOf((TelephonyManager) app.getSystemService(
                Context.TELEPHONY_SERVICE)), "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class,
                PhoneStateListener.LISTEN_SERVICE_STATE))).iterator().hasNext();
    }

    /** Each status dialog that the app posts shows its own text. */
    @Test
    public void eachStatusDialogShowsItsOwnText() {
        signIn();
        // Posts two dialogs in turn; the second round only passes if the newest dialog shows
        // "second" and not the text of the first.
        for (String text : new String[] {"first", "second"}) {
            Bundle bundle = new Bundle();
            bundle.putString("TEXT", text);
            app.getUiQueue().postToUi(CloudEventType.SHOW_DIALOG, bundle);
            // Polls for up to 5 s until the latest alert dialog carries this round's text, since
            // the dialog appears only after the UI queue has run.
            runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && text.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);
        }
    }

    /** An account without storage gets the read-only notice, which only OK closes: it signs out. */
    @Test
    public void accountWithoutStorageGetsTheReadOnlyNotice() {
        signIn();
        // A quota of zero is what sends the relaunch to the read-only screen instead of the cloud
        // home.
        servers.content.quota = 0;

        launch();
        ReadOnlyActivity readOnly = reach(ReadOnlyActivity.class, 20000);
        assertTrue(text(readOnly, R.id.content).contains(app.getPreferences().getVodafoneCloudWebClientUrl()));
        // onKeyDown returning true means Back was consumed; the activity is still open afterwards,
        // so Back cannot close the notice.
        assertTrue(readOnly.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(readOnly.isFinishing());

        readOnly.findViewById(R.id.ok_button).performClick();
        // The progress overlay appears as soon as OK is tapped, before the sign-out finishes and
        // the splash opens.
        assertEquals(View.VISIBLE, readOnly.findViewById(R.id.progress_container).getVisibility());
        next(next(readOnly, SplashActivity.class, 5000), SplashscreenSafeStorageActivity.class, 5000);
        assertEquals(LoginState.FIRST_TIME, app.getPreferences().getRegistrationState());
        assertNull(app.getPreferences().getAccessToken());
        assertFalse("listener stopped", serviceStateListened());
    }
}
