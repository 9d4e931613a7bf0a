/*
 * Checks how results travel between the app's screens and its engines, using the app and the
 * servers that AppTestBase provides. The first test pauses the first-use screen while its config
 * is still being fetched. It then checks that the routing result waits until that screen resumes.
 * The second test has the identity server drop every access token, then posts two usage requests
 * together. It checks that the two 401 answers cause a single token refresh.
 */
package com.ixvoza.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvoza.cloud.AppTestBase;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.application.session.LoginState;
import com.ixvoza.cloud.ui.intro.FirstUsageActivity;
import com.ixvoza.cloud.ui.intro.LoginActivity;
import com.ixvoza.cloud.utils.CloudEventType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Rules of the pipe from the screens to the engines and back. */
public class EventPipeTest extends AppTestBase {

    /** A result that arrives while no screen is resumed waits for the next screen that resumes. */
    @Test
    public void resultArrivingWhileNoScreenIsResumedReachesTheScreenThatResumes() {
        // Registers the test account, with its IMSI, on the identity server before the first-use
        // screen starts its requests.
        servers.identity.addAccount(MSISDN, PASSWORD).imsi = IMSI;
        ActivityController<FirstUsageActivity> firstUse = Robolectric.buildActivity(FirstUsageActivity.class).setup();
        // setup() runs the screen through create, start and resume, so pausing right away leaves
        // no screen resumed while the fetch is in flight.
        firstUse.pause(); // the user leaves while the config is fetched

        SettingsStore settings = app.getPreferences();
        // Both conditions are needed: the flag from the config and an idle network engine.
        // Together they mean the routing result has been produced before the assertions run.
        runUntil(() -> settings.isDeprovisionAllowed() && !app.getNetworkManager().isBusy(), 10000); // the local config is in
        // The carrier table must already be filled from the fetched config.
        assertEquals("49", CarrierTable.getIccByTenantId("26202"));
        // getNextStartedActivity gives null when no activity was started, which shows the result
        // is still held.
        assertNull("the paused screen has not routed", Shadows.shadowOf(app).getNextStartedActivity());

        // Resuming the same paused screen has to deliver the held result, which opens the login
        // screen within 10 s.
        firstUse.resume();
        next(firstUse.get(), LoginActivity.class, 10000);
    }

    /** Two requests answered 401 at once refresh the session once, and the user stays signed in. */
    @Test
    public void unauthorizedAnswersRefreshTheTokenOnce() {
        signIn();
        SettingsStore settings = app.getPreferences();
        servers.identity.accessTokens.clear(); // the server no longer takes the stored access token

        // The two posts go back to back, so both requests can be answered 401 before either one
        // refreshes the session.
        app.getServiceQueue().postToService(CloudEventType.USAGE, null);
        app.getServiceQueue().postToService(CloudEventType.USAGE, null);
        // Waits until the identity server accepts the newly stored token and no request is still
        // in flight.
        runUntil(() -> servers.identity.user(settings.getAccessToken()) != null && !app.getNetworkManager().isBusy(), 10000);

        // One refresh: its silent step and its acknowledgement each issue an access token.
        assertEquals(2, servers.identity.accessTokens.size());
        // The refresh keeps the registration state at LOGGED_IN, so the user is not sent back to
        // sign in.
        assertEquals(LoginState.LOGGED_IN, settings.getRegistrationState());
    }
}
