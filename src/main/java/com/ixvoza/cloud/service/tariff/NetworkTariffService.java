package com.ixvoza.cloud.service.tariff;

import android.net.Uri;
import android.text.TextUtils;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.service.network.HeaderList;
import com.ixvoza.cloud.service.network.HttpMethod;
import com.ixvoza.cloud.service.network.NetworkRequest;
import com.ixvoza.cloud.service.network.NetworkUtils;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.ServiceTag;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

/**
 * This tariff offer service is implemented using the network service
 */
public class NetworkTariffService implements TariffService {

    /**
     * Shared header template. Each request clones it, so per-request headers such as Authorization
     * are never added to the template itself.
     */
    private HeaderList requestTemplate = null;

    public NetworkTariffService() {
        requestTemplate = NetworkUtils.createDefaultHeaders();
    }

    /**
     * Get Tariff Options from server
     * <p/>
     * Once the data is fetched, if success, a success event will be sent out to UI event queue.
     *
     * @param result
     *            TariffListener instance
     */
    @Override
    public void getTariffOptions(TariffListener result) {

        // Builds a GET request to base + path + "/options?language=xx". Unlike the other calls, no
        // method is set, so NetworkRequest's default applies.
        String path;
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore settings = app.getPreferences();
        path = settings.getServicePath();

        // Format the service URL - base + path + method
        StringBuffer buffer = new StringBuffer();
        buffer.append(settings.getBridatoTariffUrl());

        buffer.append(path);

        buffer.append("/options?language=");

        // Now, append the language in URL
        String locale = Locale.getDefault().getLanguage();
        // getLanguage can be empty for a locale without a language, so "en" is the fallback. For
        // example, a German device gives "/options?language=de".
        if (!TextUtils.isEmpty(locale))
            buffer.append(locale);
        else
            buffer.append("en");

        NetworkRequest request = new NetworkRequest();
        request.url = buffer.toString();
        // Clone before adding headers. Adding them straight to requestTemplate would pile up
        // Authorization and Accept headers across calls.
        request.headers = (HeaderList) requestTemplate.clone();
        // false means the response is not expected to carry a nonce, so results go to
        // onOptionsSuccess or onOptionsFailed.
        request.responseHandler = new OptionsCallback(this, result, false);

        // The authorization header is read again for each request rather than stored in the
        // template.
        request.headers.addHeaders("Authorization", NetworkUtils.getAuthorizationHeader(), "Accept",
                "application/json");

        // Reported before enqueueing. There are no body params, hence null.
        AnalyticsUtils.reportNetworkCall("getTariffOptions", null, ServiceTag.VF_CLOUD_TARIFF, request);

        app.getNetworkManager().enqueueService(request);
        AppLogger.verbose("add Tariff Options request into queue.");
    }

    /**
     * Deprovision POST operation
     * <p/>
     * Once the data is fetched, if success, a success event will be sent out to UI event queue.
     *
     * @param result
     *            TariffListener instance
     */
    @Override
    public void deprovision(TariffListener result) {

        String path;
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore settings = app.getPreferences();
        path = settings.getServicePath();

        // Format the service URL - base + path + method
        StringBuffer buffer = new StringBuffer();
        buffer.append(settings.getBridatoTariffUrl());
        buffer.append(path);
        // POST with no body parameters; only the URL and headers identify the request.
        buffer.append("/deprovision");

        NetworkRequest request = new NetworkRequest();
        request.url = buffer.toString();
        request.method = HttpMethod.POST;
        request.headers = (HeaderList) requestTemplate.clone();
        request.responseHandler = new DeprovisionCallback(this, result);

        request.headers.addHeaders("Authorization", NetworkUtils.getAuthorizationHeader(), "Accept",
                "application/json");

        AnalyticsUtils.reportNetworkCall("postDeprovision", null, ServiceTag.VF_CLOUD_TARIFF, request);

        app.getNetworkManager().enqueueService(request);
        AppLogger.verbose("add POST Deprovision request into queue.");
    }

    /**
     * Upgrade or downgrade Tariff
     * <p/>
     * Once the data is fetched, if success, a success event will be sent out to UI event queue.
     *
     * @param result
     *            TariffListener instance
     */
    @Override
    public void upgradeTariff(TariffListener result, String productId, String productName) {

        String path;
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore settings = app.getPreferences();
        path = settings.getServicePath();

        // Format the service URL - base + path + method
        StringBuffer buffer = new StringBuffer();
        buffer.append(settings.getBridatoTariffUrl());
        buffer.append(path);
        buffer.append("/upgrade");

        // language, productId and productName travel as request params, not in the URL as in
        // getTariffOptions.
        RequestParams params = new RequestParams();

        String locale = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(locale))
            params.put("language", locale);
        else
            params.put("language", "en");

        params.put("productId", productId);
        params.put("productName", productName);

        NetworkRequest request = new NetworkRequest();
        request.url = buffer.toString();
        request.method = HttpMethod.POST;
        request.params = params;
        request.headers = (HeaderList) requestTemplate.clone();
        // false routes the result to onUpgradeSuccess or onUpgradeFailed.
        request.responseHandler = new ProductCallback(this, result, false);

        request.headers.addHeaders("Authorization", NetworkUtils.getAuthorizationHeader(), "Accept",
                "application/json");

        // The params string, including product id and name, is passed to analytics.
        AnalyticsUtils.reportNetworkCall("upgradeTariff", request.params.toString(), ServiceTag.VF_CLOUD_TARIFF,
                request);

        app.getNetworkManager().enqueueService(request);
        AppLogger.verbose("add Tariff Upgrade request into queue.");
    }

    /**
     * Assign initial Tariff
     * @param result TariffListener instance
     * @param nonce nonce sent with the offer
     * @param productId id of the chosen product
     * @param productName name of the chosen product
     */
    @Override
    public void setInitialTariff(TariffListener result, String nonce, String productId, String productName) {
        String path;
        CloudApplication app = CloudApplication.getInstance();
        SettingsStore settings = app.getPreferences();
        path = settings.getServicePath();

        // Format the service URL - base + path + method
        StringBuffer buffer = new StringBuffer();
        buffer.append(settings.getBridatoTariffUrl());
        buffer.append(path);
        // The nonce goes in the query string, e.g. ".../offers?nonce=abc", while the product
        // fields go in params.
        buffer.append("/offers?");

        buffer.append("nonce=");
        buffer.append(Uri.encode(nonce));

        RequestParams params = new RequestParams();

        params.put("productId", productId);
        params.put("productName", productName);

        NetworkRequest request = new NetworkRequest();
        request.url = buffer.toString();
        request.method = HttpMethod.POST;
        request.params = params;
        request.headers = (HeaderList) requestTemplate.clone();
        // true routes the result to onInitialTariffSuccess or onInitialTariffFailed.
        request.responseHandler = new ProductCallback(this, result, true);

        request.headers.addHeaders("Authorization", NetworkUtils.getAuthorizationHeader(), "Accept",
                "application/json");

        AnalyticsUtils.reportNetworkCall("setInitialTariff", request.params.toString(), ServiceTag.VF_CLOUD_TARIFF,
                request);

        app.getNetworkManager().enqueueService(request);
        AppLogger.verbose("add Tariff Offer Post request into queue.");
    }
}
