package com.ixvoza.cloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would: the replacement servers of stubs/ on loopback, the override.xml that
 * points the app's config at them, the launcher, and Android's part (starting the services and
 * activities the app asks for) played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServers servers;
    protected CloudApplication app;
    private File override;
    private final Map<String, Service> services = new HashMap<>();
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServersAndPointTheAppAtThem() throws Exception {
        servers = StubServers.start(0, -1);
        app = (CloudApplication) RuntimeEnvironment.getApplication();
        // SettingsStore fixes the path when its class loads; Robolectric keeps classes across tests.
        override = new File((String) ReflectionHelpers.getStaticField(SettingsStore.class, "overrideConfigPath"));
        override.getParentFile().mkdirs();
        Files.write(override.toPath(), servers.overrideXml().getBytes(StandardCharsets.UTF_8));
        // Static state that outlives a Robolectric test: SecLib's service and the database's caches.
        ReflectionHelpers.setStaticField(SecLib.class, "service", null);
        app.getSessionManager().reset();
        app.onCreate();
    }

    @After
    public void stopServers() {
        servers.stop();
        override.delete();
    }

    /** Starts the launcher activity and returns the screen it forwards to. */
    protected Activity launch() {
        return next(start(SplashLogoActivity.class, null), 5000);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Waits until {@code from} starts another activity, then starts that one and returns it. */
    protected Activity next(Activity from, long timeoutMillis) {
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        return startIntent(started[0]);
    }

    /** Like {@link #next}, and checks the screen's class. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> expected, long timeoutMillis) {
        Activity activity = next(from, timeoutMillis);
        if (!expected.isInstance(activity)) {
            fail("expected " + expected.getSimpleName() + " but got " + activity.getClass().getSimpleName());
        }
        return (T) activity;
    }

    @SuppressWarnings("unchecked")
    protected Activity startIntent(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idles the main looper and starts every service the app asks Android for, until the condition
     * holds; fails after the timeout.
     */
    protected void runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            startRequestedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Plays Android's part for Context.startService: creates the service once, then delivers each start. */
    protected void startRequestedServices() {
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            assertNotNull(component);
            Service service = services.get(component.getClassName());
            try {
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(component.getClassName(), service);
                }
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }
}
