/*
 * Handles the reply to the base config request: a reply that parses into the preferences moves the
 * chain on by asking the fetcher for the global config with the same listener, while a parse error
 * or failure becomes a ConfigException sent to that listener.
 */
package com.ixvoza.cloud.service.config;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.transfer.TimedResponseHandler;

class BaseConfigCallback extends TimedResponseHandler {
    private ConfigListener listener = null;
    final ConfigFetcher fetcher;

    public BaseConfigCallback(ConfigFetcher fetcher, ConfigListener listener) {
        super();
        this.fetcher = fetcher;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) {
        Throwable ex = CloudApplication.getInstance().getPreferences().parseConfigString(response);
        if (null == ex) {
            fetcher.requestGlobalConfig(listener);
        } else {
            // A parse error takes the same path as a failed request, so the listener gets
            // onConfigFailed and the global step is never requested.
            onFailure(ex, null);
        }
    }

    @Override
    public void onFailure(Throwable cause, String message) {
        ConfigException ex = new ConfigException(cause);
        listener.onConfigFailed(ex);
    }
}
