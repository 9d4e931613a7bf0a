package com.ixvoza.lib.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.ixvoza.lib.sec.service.LoggerService;
import com.ixvoza.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SecLib stores events, and its LoggerService sends them to the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecLibTest {
    private StubServers servers;
    private Application app;

    @Before
    public void setUp() throws Exception {
        servers = StubServers.start(0, 443);
        app = RuntimeEnvironment.getApplication();
        // Clearing this private static field by reflection before init keeps an earlier test's
        // SecLib state from carrying into this one.
        ReflectionHelpers.setStaticField(SecLib.class, "service", null);
        SecLib.init(app, SecEnvironment.PROD, true, true);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /** What LifecycleUtils.startServiceNow asks Android for: the LoggerService, run here in full. */
    private void runLoggerService() {
        Intent intent = new Intent(app, LoggerService.class);
        Robolectric.buildIntentService(LoggerService.class, intent).create().get().onHandleIntent(intent);
    }

    private List<String> sent(String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> event : new ArrayList<>(servers.analytics.events)) {
            values.add(event.get(key));
        }
        return values;
    }

    @Test
    public void loggedEventIsStoredAndSentInABatch() {
        SecLib.logEvent(SecEvent.createClientEvent("MOB10001", "Landing", "tag"));
        SecLib.flush();
        runLoggerService();

        // Exactly one home-document request means the submit links were fetched once before the
        // batch was posted.
        assertEquals(1, servers.analytics.homeDocRequests);
        assertTrue(sent("event-action").contains("MOB10001"));
        assertTrue(sent("event-context").contains("Landing"));
        // Clearing the recorded events and running the service again shows whether the first run
        // left anything behind in the store.
        servers.analytics.events.clear();
        runLoggerService();
        assertTrue("sent events are deleted from the store", servers.analytics.events.isEmpty());
    }

    @Test
    public void userRegionAndLoggingSwitchChangeWhatIsSent() {
        SecLib.setUser("crid", "u1");
        SecLib.setRegion("310");
        SecLib.logEvent(SecEvent.createClientEvent("MOB10002", "Settings", null));
        // MOB10003 is logged while logging is off, so the exact list below, holding only MOB10002,
        // shows it was never stored.
        SecLib.setLogEnabled(false);
        SecLib.logEvent(SecEvent.createClientEvent("MOB10003", "Settings", null));
        SecLib.setLogEnabled(true);
        runLoggerService();

        assertEquals(List.of("MOB10002"), sent("event-action"));
        // _path is the last segment of the URL the batch was posted to, so "events" means it went
        // to the submit link and not the anonymous one once a user was set.
        assertEquals("events", sent("_path").get(0));
        assertEquals("310", sent("_region").get(0));
        assertTrue(sent("_subject").get(0).contains("u1"));
    }

    @Test
    public void uncaughtExceptionIsStoredAndSent() {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        runLoggerService();

        assertTrue(sent("event-description").contains("Application Crash"));
    }

    @Test
    public void notFoundFromEventsUrlDropsLinksAndFetchesHomeDocumentAgain() {
        SecLib.logEvent(SecEvent.createClientEvent("MOB10004", "Landing", null));
        // With 404 the first run's post fails. The later asserts expect a second home-document
        // request and MOB10004 delivered on the 200 run, so the event must survive the failed
        // send.
        servers.analytics.eventStatus = 404;
        runLoggerService();
        servers.analytics.eventStatus = 200;
        runLoggerService();

        assertEquals(2, servers.analytics.homeDocRequests);
        assertEquals(List.of("MOB10004"), sent("event-action"));
    }
}
