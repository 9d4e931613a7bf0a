package com.ixvoza.cloud;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.ui.gui.activities.SplashLogoActivity;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.filesystem.ScanningService;
import com.ixvoza.cloud.service.content.upload.UploadService;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.ui.contextmenu.ShareFileActivity;
import com.ixvoza.cloud.ui.intro.FirstUsageActivity;
import com.ixvoza.cloud.ui.intro.LoginActivity;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.intro.SplashActivity;
import com.ixvoza.cloud.ui.intro.SplashBackupChoicesActivity;
import com.ixvoza.cloud.ui.intro.SplashFileDetectionActivity;
import com.ixvoza.cloud.ui.intro.SplashMediaTypeBackupChoicesActivity;
import com.ixvoza.cloud.ui.intro.SplashscreenAutomaticUploadActivity;
import com.ixvoza.cloud.ui.intro.SplashscreenSafeStorageActivity;
import com.ixvoza.cloud.ui.landing.LandingPageActivity;
import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.stubs.IdentityStub;
import com.ixvoza.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would: the replacement servers of stubs/ on loopback, the override.xml that
 * points the app's config at them, the launcher, and Android's part (starting the services and
 * activities the app asks for) played by Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClosingFileObserver.class)
public abstract class AppTestBase {
    protected StubServers servers;
    protected CloudApplication app;
    private File override;
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> stack = new ArrayList<>();
    private final Set<Activity> paused = new HashSet<>();
    private final Map<Activity, Activity> starters = new HashMap<>();

    /** The SIM of the phone under test: a carrier of the stub's global config. */
    protected static final String SIM_OPERATOR = "310260", IMSI = "310260000000001", MSISDN = "15551230001",
            PASSWORD = "secret1";

    @Before
    public void startServersAndPointTheAppAtThem() throws Exception {
        servers = StubServers.start(0, -1);
        app = (CloudApplication) RuntimeEnvironment.getApplication();
        ShadowTelephonyManager sim = Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator(SIM_OPERATOR);
        sim.setNetworkOperator(SIM_OPERATOR);
        sim.setSubscriberId(IMSI);
        sim.setSimSerialNumber("8901260000000000001");
        // Every phone has an Android ID (the app's device id, e.g. of its device folder); Robolectric has none.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                "a1b2c3d4e5f60718");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        override = new File((String) ReflectionHelpers.getField(app.getPreferences(), "overrideConfigPath"));
        override.getParentFile().mkdirs();
        overrideConfig("");
        // Static state that outlives a Robolectric test: SecLib's service and the database's caches.
        ReflectionHelpers.setStaticField(SecLib.class, "service", null);
        // The upload and scanning services' progress and last network (a new process has none, and
        // the scanning service listens to the network monitor only while it is unset).
        ReflectionHelpers.setStaticField(UploadService.class, "uploadProgress", null);
        ReflectionHelpers.setStaticField(UploadService.class, "uploadingIds", null);
        ReflectionHelpers.setStaticField(UploadService.class, "networkCondition", null);
        ReflectionHelpers.setStaticField(ScanningService.class, "currentNetwork", null);
        ReflectionHelpers.setStaticField(SplashActivity.class, "phoneListener", null);
        app.getSessionManager().reset();
        // A new phone has no cloud.db: the launcher takes its absence as the first use (else the home
        // screen opens a "What's new" notice that stays at the bottom of Robolectric's started list).
        app.getSessionManager().close();
        app.deleteDatabase("cloud.db");
        app.getPreferences().loadConfigFiles();
        app.onCreate();
        // Android creates a bound service on the first bind: these are the app's bindable ones.
        for (Class<? extends Service> type : List.of(UploadService.class, MusicService.class)) {
            Intent intent = new Intent(app, type);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), createService(intent).onBind(intent));
        }
    }

    @After
    public void stopServers() {
        servers.stop();
        override.delete();
        // The process ends: its services go (their threads and file observers with them).
        services.values().forEach(Service::onDestroy);
    }

    /** Starts the launcher activity and returns the screen it forwards to. */
    protected Activity launch() {
        return next(start(SplashLogoActivity.class, null), 5000);
    }

    /**
     * A new user's way in, through the screens: the intro, account detection by the SIM, the login
     * with the password (the one-time notice on the login screen closed), and the backup setup with
     * its defaults; returns the cloud home. The account exists on the sign-in stand-in.
     */
    protected LandingPageActivity signIn() {
        IdentityStub.Account account = servers.identity.addAccount(MSISDN, PASSWORD);
        account.imsi = IMSI;
        account.email = "user@example.com";
        LoginActivity login = reachLogin();
        ((NotificationActivity) next(login, NotificationActivity.class, 5000)).onRightButtonClick(null);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(PASSWORD);
        login.onLoginButtonClick(null);
        SplashBackupChoicesActivity choices = reach(SplashBackupChoicesActivity.class, 20000);
        choices.onNextStepButtonClick(null);
        next(choices, SplashMediaTypeBackupChoicesActivity.class, 5000).onContinueButtonClick(null);
        SplashFileDetectionActivity detection = next(choices, SplashFileDetectionActivity.class, 5000);
        detection.findViewById(R.id.skip_button).performClick();
        return reach(LandingPageActivity.class, 20000);
    }

    /** Writes the override.xml that points the app at the stand-ins, with these config keys on top, and loads it. */
    protected void overrideConfig(String keys) {
        try {
            Files.write(override.toPath(), servers.overrideXml().replace("</config>", keys + "</config>")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        app.getPreferences().loadConfigFiles();
    }

    /** An app on the phone that takes shared files of a type. */
    protected void shareTarget(String packageName, String type) {
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /** The packages of the apps the share screen offers. */
    protected static List<String> shareApps(ShareFileActivity chooser) {
        ListView apps = (ListView) chooser.findViewById(R.id.apps_share_list);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            packages.add(((ResolveInfo) apps.getAdapter().getItem(i)).activityInfo.packageName);
        }
        return packages;
    }

    /** From the launcher through the intro screens to the login screen that account detection opens. */
    protected LoginActivity reachLogin() {
        return next(reachFirstUse(), LoginActivity.class, 20000);
    }

    /** From the launcher through the intro to the first-use screen, which fetches the config and detects the account. */
    protected FirstUsageActivity reachFirstUse() {
        SplashscreenSafeStorageActivity safeStorage = next(launch(), SplashscreenSafeStorageActivity.class, 5000);
        safeStorage.onNextButtonClick(null);
        SplashscreenAutomaticUploadActivity autoUpload = next(safeStorage, SplashscreenAutomaticUploadActivity.class, 5000);
        autoUpload.onNextButtonClick(null);
        return next(autoUpload, FirstUsageActivity.class, 5000);
    }

    /**
     * Starts an activity as Android would on top of the current one: the one below is paused, an
     * intent with CLEAR_TOP closes what stands above an earlier instance (SINGLE_TOP hands it the
     * intent instead of a new instance).
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        int flags = intent == null ? 0 : intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                // Android hands the intent to a live instance only, never to one that is finishing.
                if (type.isInstance(stack.get(i).get()) && !stack.get(i).get().isFinishing()) {
                    while (stack.size() > i + 1) {
                        close(stack.size() - 1, false);
                    }
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                        close(i, false);
                        break;
                    }
                    ActivityController<T> existing = (ActivityController<T>) stack.get(i);
                    existing.newIntent(intent);
                    settle();
                    return existing.get();
                }
            }
        }
        Activity below = stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        if (below != null && !paused.contains(below)) {
            controllerOf(below).pause();
            paused.add(below);
        }
        System.out.println("screen: " + type.getName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        starters.put(controller.get(), below);
        settle();
        return controller.get();
    }

    /** The activities the harness has started and not yet closed, bottom first. */
    protected Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The user leaves the app (home key) and comes back: the top screen is paused, stopped, restarted and resumed. */
    protected void leaveAndReturn() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle();
    }

    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError(activity + " is not on the stack");
    }

    /** Closes finished activities (handing their result to the one that started them) and resumes the top. */
    private void settle() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).get().isFinishing()) {
                close(i, true);
            }
        }
        Activity top = top();
        if (top != null && paused.remove(top)) {
            controllerOf(top).resume();
        }
    }

    private void close(int index, boolean deliverResult) {
        ActivityController<?> controller = stack.remove(index);
        Activity activity = controller.get();
        if (!paused.remove(activity)) {
            controller.pause();
        }
        controller.stop().destroy();
        Activity starter = starters.remove(activity);
        if (deliverResult && starter != null && !starter.isFinishing()) {
            try {
                Shadows.shadowOf(starter).receiveResult(activity.getIntent(),
                        Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with plain startActivity: no result to hand back
            }
        }
    }

    /**
     * Waits until the app starts another activity (Robolectric keeps one queue of started activities
     * for the whole app; {@code from} only names the screen the test expects it from), then starts
     * that one and returns it.
     */
    protected Activity next(Activity from, long timeoutMillis) {
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null, timeoutMillis);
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

    /** Starts the screens the app opens, routing ones such as the splash included, until one of the type. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T reach(Class<T> expected, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Activity activity;
        do {
            activity = next(null, Math.max(1, end - System.currentTimeMillis()));
        } while (!expected.isInstance(activity));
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
     * Runs the main looper, its clock moving with real time (so delayed messages come due), and starts
     * every service the app asks Android for, until the condition holds; fails after the timeout.
     */
    protected void runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            startRequestedServices();
            settle();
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
            createService(intent).onStartCommand(intent, 0, 1);
        }
    }

    /** The running instance of the intent's service, created (onCreate) if there is none yet. */
    private Service createService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }
}
