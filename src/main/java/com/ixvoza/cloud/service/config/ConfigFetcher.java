/*
 * Builds and enqueues the config requests to the remote server as a chain: base first, then global
 * and local, each fetched only when its stored version is behind the advertised one. Each request
 * gets a fresh header set and a response callback that either starts the next step or notifies the
 * listener. BaseConfigCallback calls back into requestGlobalConfig, and a finished or skipped
 * global step calls onConfigStart, which in ConfigUpdater leads to fetchLocalConfig. A finished or
 * skipped local step calls onConfigComplete. The fetcher holds no state of its own; URLs and
 * versions come from the SettingsStore of CloudApplication.
 */
package com.ixvoza.cloud.service.config;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.database.CarrierTable;
import com.ixvoza.cloud.service.network.HeaderList;
import com.ixvoza.cloud.service.network.NetworkRequest;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.ServiceTag;

import java.util.UUID;

/**
 * The class perform loading of config from remote server.
 */
public class ConfigFetcher implements ConfigLoadStep {

    /**
     * Load base config.
     *
     * @param listener Listener to callback config result.
     */
    @Override
    public void fetchBaseConfig(ConfigListener listener) {
        requestBaseConfig(listener);
    }

    @Override
    public void fetchLocalConfig(ConfigListener listener) {
        requestLocalConfig(listener);
    }

    private void requestBaseConfig(ConfigListener listener) {

        CloudApplication application = CloudApplication.getInstance();
        SettingsStore store = application.getPreferences();

        HeaderList headerList = buildHeaders("configBase");
        NetworkRequest request = new NetworkRequest();
        request.url = store.getConfigBaseUrl();
        request.headers = headerList;
        // The callback keeps this fetcher so that, once the base reply is parsed, it can call
        // requestGlobalConfig with the same listener.
        request.responseHandler = new BaseConfigCallback(this, listener);
        AnalyticsUtils.reportNetworkCall( "fetchBaseConfig" , null, ServiceTag.VF_CONFIG_SERVER,request);
        application.getNetworkManager().enqueueService(request);
    }

    /**
     * Package-private entry used by BaseConfigCallback, so the versions are read after the base
     * reply has been parsed into the store.
     */
    final void requestGlobalConfig(ConfigListener listener) {
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore store = application.getPreferences();
        // Fetches only when the current version is lower than the advertised one: current 3 with
        // advertised 4 sends a request, while equal versions skip straight to onConfigStart.
        if (store.getCurrentGlobalVersion() < store.getGlobalVersion()) {
            HeaderList headerList = buildHeaders("configGlobal");
            NetworkRequest request = new NetworkRequest();
            request.url = store.getGlobalUrl();
            request.headers = headerList;
            request.responseHandler = new GlobalConfigCallback(this, listener);
            AnalyticsUtils.reportNetworkCall( "fetchGlobalConfig" , null, ServiceTag.VF_CONFIG_SERVER,request );
            application.getNetworkManager().enqueueService(request);
        } else {
            listener.onConfigStart();
        }

    }

    private void requestLocalConfig(ConfigListener listener) {
        CloudApplication application = CloudApplication.getInstance();
        SettingsStore store = application.getPreferences();

        // Same version rule as the global step, but a skip ends the whole chain through
        // onConfigComplete.
        if (store.getCurrentLocalVersion() < store.getLocalVersion()) {

            String url = store.getLocalUrl();

            // The operator code is looked up from the stored MCC/MNC; a null or empty result fails
            // with a zero code pair and sends no request.
            String opco = CarrierTable.getOpcoByTenantId(store.getMccMnc());
            if (TextUtils.isEmpty(opco)) {
                listener.onConfigFailed(new ConfigException(0, 0));
            } else {
                // The local URL is used as a format pattern, and opco fills its placeholder if it
                // has one.
                String formattedUrl = String.format(url, opco);

                HeaderList headerList = buildHeaders("configLocal");
                NetworkRequest request = new NetworkRequest();
                request.url = formattedUrl;
                request.headers = headerList;
				request.responseHandler = new LocalConfigCallback(this, listener);
                AnalyticsUtils.reportNetworkCall( "fetchLocalConfig" , null, ServiceTag.VF_CONFIG_SERVER,request );
                application.getNetworkManager().enqueueService(request);
            }
        } else {
            listener.onConfigComplete();
        }
    }

    private String getAppVersion() {
        // Fallback that is returned when the package lookup throws NameNotFoundException.
        String result = "2.x";
        try {

            CloudApplication application = CloudApplication.getInstance();
            String packageName = application.getPackageName();
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(packageName, 0);
            result = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }


    /**
     * Each call creates a new random reference id and the current ISO timestamp, so no two
     * requests share them; service names the config step.
     */
    private HeaderList buildHeaders(String service) {

        String refId = UUID.randomUUID().toString();
        String isoTimestap = DateUtils2.currentIsoTimestamp();

        // Arguments are given as name and value pairs, ending with a connection: close header.
        return new HeaderList(
                "Accept-Encoding", "gzip,deflate",
                "Accept", "application/xml",
                "vf-gig-ti-application-id", "Cloud " + getAppVersion(),
                "vf-gig-ti-service-id", service,
                "vf-gig-ti-service-version", "1.0",
                "vf-gig-ti-timestamp", isoTimestap,
                "vf-gig-ti-reference-id", refId,
                "vf-gig-ti-identity-id", NetworkUtils.userAgent + "/" + Build.VERSION.RELEASE, "connection", "close");
    }
}
