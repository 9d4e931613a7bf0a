package com.ixvoza.cloud.application;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ixvoza.cloud.BuildFlags;
import com.ixvoza.cloud.service.auth.IdentityEngine;
import com.ixvoza.cloud.service.config.ConfigUpdater;
import com.ixvoza.cloud.service.content.ContentEngine;
import com.ixvoza.cloud.service.network.NetworkEngine;
import com.ixvoza.cloud.service.network.state.NetworkStateMonitor;
import com.ixvoza.cloud.service.tariff.TariffResultNotifier;
import com.ixvoza.cloud.application.storage.DatabaseHelper;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.FileSystemObserverService;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.ixvoza.lib.sec.SecLib;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.Locale;

/**
 * The main entry point for the CloudApplication and access to all registered services.
 */
public class CloudApplication extends Application {

    /**
     * Set at the start of onCreate and cleared in onTerminate, so getInstance returns null before
     * the application has been created.
     */
    private static CloudApplication instance = null;

    /**
     * Process-wide and not persisted, so it starts false on every launch until enableDebug is
     * called.
     */
    private static boolean debugEnabled;

    private NetworkStateMonitor networkStateManager;

    private ServiceQueue serviceQueue;

    private UiQueue uiQueue;

    private SettingsStore preferences;

    private DatabaseHelper sessionManager;

    private NetworkEngine networkManager;

    private ContentEngine contentManager = null;

    private ConfigUpdater accountManager = null;

    private IdentityEngine cloudSync = null;

    private TariffResultNotifier repository = null;

    /**
     * Instance of the CloudApplication.
     *
     * @return the CloudApplication instance.
     */
    public static final CloudApplication getInstance() {
        return instance;
    }

    /**
     * Creates (if necessary) and returns the {@see ServiceQueue} for use by the application.
     *
     * @return an instance of the ServiceQueue.
     */
    public final synchronized ServiceQueue getServiceQueue() {
        // Each getter here creates its object lazily while holding the application's monitor, so
        // concurrent first calls still share one instance.
        if (serviceQueue == null) {
            serviceQueue = new ServiceQueue(this);
        }

        return serviceQueue;
    }

    /**
     * Creates (if necessary) and returns the {@see UiQueue} for use by the application.
     *
     * @return an instance of the UiQueue.
     */
    public final synchronized UiQueue getUiQueue() {
        if (uiQueue == null) {
            uiQueue = new UiQueue();
        }

        return uiQueue;
    }

    public final synchronized NetworkStateMonitor getNetworkStateManager() {
        return getNetworkStateManager(true);
    }

    /**
     * usePolling only matters on the call that creates the monitor. Once the monitor exists, the
     * argument is ignored.
     */
    public final synchronized NetworkStateMonitor getNetworkStateManager(boolean usePolling) {
        if (networkStateManager == null) {
            networkStateManager = new NetworkStateMonitor(usePolling);
        }

        return networkStateManager;
    }

    /**
     * Creates (if necessary) and returns the {@see SettingsStore} for use by the application.
     *
     * @return an instance of the SettingsStore.
     */
    public final synchronized SettingsStore getPreferences() {
        if (preferences == null) {
            preferences = new SettingsStore(this);
            // Settings are loaded once, when the store is first created. Later calls return the
            // same loaded store.
            preferences.loadSettings();
        }

        return preferences;
    }

    /**
     * Creates (if necessary) and returns the {@see DatabaseHelper} for use by the application.
     *
     * @return an instance of the DatabaseHelper.
     */
    public final synchronized DatabaseHelper getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new DatabaseHelper(this);
        }

        return sessionManager;
    }

    /**
     * Creates (if necessary) and returns the {@see NetworkEngine} for use by the application.
     *
     * @return an instance of the NetworkEngine.
     */
    public final synchronized NetworkEngine getNetworkManager() {
        if (networkManager == null) {
            networkManager = new NetworkEngine();
        }

        return networkManager;
    }

    /**
     * Creates (if necessary) and returns the {@see ContentEngine} for use by the application.
     *
     * @return an instance of the ContentEngine.
     */
    public final synchronized ContentEngine getContentManager() {
        if (contentManager == null) {
            contentManager = new ContentEngine();
        }

        return contentManager;
    }

    /**
     * Creates (if necessary) and returns the {@see ConfigUpdater} for use by the application.
     *
     * @return an instance of the ConfigUpdater.
     */
    public final synchronized ConfigUpdater getAccountManager() {
        if (accountManager == null) {
            accountManager = new ConfigUpdater();
        }
        return accountManager;
    }

    /**
     * Creates (if necessary) and returns the {@see IdentityEngine} for use by the application.
     *
     * @return an instance of the IdentityEngine.
     */
    public final synchronized IdentityEngine getCloudSync() {
        if (cloudSync == null) {
            cloudSync = new IdentityEngine();
        }
        return cloudSync;
    }

    /**
     * Creates (if necessary) and returns the {@see TariffResultNotifier} for use by the application.
     *
     * @return an instance of the TariffResultNotifier.
     */
    public final synchronized TariffResultNotifier getRepository() {
        if (repository == null) {
            repository = new TariffResultNotifier();
        }
        return repository;
    }

    @Override
    public void onCreate() {
        // Set first so that anything reached during the rest of startup can already use
        // getInstance.
        instance = this;

        // Init settings
        SettingsStore settings = getPreferences();

        // Init SecLib with the stored environment
        SecLib.init(this, settings.getSeclibEnvironment(), BuildFlags.DEBUG, true);
        // These setters run after SecLib.init and read the settings loaded above.
        SecLib.setRoamingEnabled(settings.isAllowBackupInRoaming());
        SecLib.setLogEnabled(settings.isSeclibEnabled());
        SecLib.setRegion(AnalyticsUtils.getRegionCode(instance));

        // Set default user locale if needed
        updateLocale(null);
        // Must run after the preferences are loaded, because it reads the disk cache path from
        // them.
        initImageLoader();

        // If it's configured to do so, start the file-observing Service
        if (FileSystemObserverService.hasClientConfig()) {
            startService(new Intent(this, FileSystemObserverService.class));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied after super, so a forced locale survives system configuration changes.
        updateLocale(newConfig);
    }

    /**
     * Method to update the Locale in case it has been previously changed
     *
     * @param newConfig the new {@link android.content.res.Configuration}
     */
    public void updateLocale(Configuration newConfig) {
        // if the config is null get the one from getBaseContext
        if (newConfig == null)
            newConfig = getBaseContext().getResources().getConfiguration();

        // get the forced locale from the preferences and the current system locale
        String languageCode = getPreferences().getForcedLocaleLanguage();
        // A forced country with no forced language is ignored.
        String countryCode = getPreferences().getForcedLocaleCountry();
        // Starts from the system locale, not the app's, so clearing the forced language falls back
        // to the device setting.
        Locale newLocale = Resources.getSystem().getConfiguration().locale;

        // if language is forced change it
        if (!TextUtils.isEmpty(languageCode)) {
            newLocale = new Locale(languageCode);
        }
        // change locale if we want to force a different one and we have both language and country
        if (!TextUtils.isEmpty(languageCode) && !TextUtils.isEmpty(countryCode)) {
            // Both codes replace the language-only choice. For example, "de" with "AT" gives
            // de_AT, while "de" alone gives de.
            newLocale = new Locale(languageCode, countryCode);
        }

        // Changes the default Locale for the whole process, including date and number formatting.
        Locale.setDefault(newLocale);
        // Mutates the configuration passed in. From onConfigurationChanged, that is the
        // system-supplied object.
        newConfig.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public final void onTerminate() {
        // Android only calls onTerminate in emulated process environments, never on production
        // devices.
        networkStateManager = null;
        instance = null;
        serviceQueue = null;

        uiQueue = null;

        preferences = null;
        sessionManager = null;

        super.onTerminate();
    }

    /**
     * Configure the overall init of the image loader
     */
    public void initImageLoader() {
        // An empty path selects the default cache under getCacheDir().
        String cactiCachePath = getPreferences().getDiskCachePath();

        // Builder for the image loader configuration
        ImageLoaderConfiguration.Builder imageLoaderBuilder = new ImageLoaderConfiguration.Builder(this);
        // Add the thumbnail loader
        imageLoaderBuilder.imageDownloader(new ThumbnailLoader(this));

        // Use the configured cache folder or the default one
        DiscCacheAware disCache;
        if (!TextUtils.isEmpty(cactiCachePath)) {
            disCache = new UnlimitedDiscCache(new File(cactiCachePath));
        } else {
            // Use default path limited to 2MB
            File cacheDir = getCacheDir();
            // 2 * 1024 * 1024 = 2,097,152 bytes.
            disCache = new TotalSizeLimitedDiscCache(cacheDir, 2 * 1024 * 1024);
        }

        // Apply disk cache
        imageLoaderBuilder.discCache(disCache);

        imageLoaderBuilder.threadPoolSize(6);

        // Build the configuration
        ImageLoaderConfiguration imageLoaderConfig = imageLoaderBuilder.build();

        // Apply image loader configuration
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(imageLoaderConfig);
    }

    /**
     * Returns if debug functionality is enabled or not
     *
     * @return true if it is enabled, false otherwise
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Enables debug functionality
     */
    public static void enableDebug() {
        debugEnabled = true;
    }

    /**
     * Disables debug functionality
     */
    public static void disableDebug() {
        debugEnabled = false;
    }
}
