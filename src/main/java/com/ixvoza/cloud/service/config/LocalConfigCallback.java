/*
 * Handles the reply to the local config request, the last step of the chain: a reply that parses
 * into the preferences ends it with onConfigComplete, while a parse error or failure is wrapped in
 * a ConfigException and sent to onConfigFailed.
 */
package com.ixvoza.cloud.service.config;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.transfer.TimedResponseHandler;

class LocalConfigCallback extends TimedResponseHandler {
    private ConfigListener listener = null;
    final ConfigFetcher fetcher;

    public LocalConfigCallback(ConfigFetcher fetcher, ConfigListener listener) {
        super();
        this.fetcher = fetcher;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) {
        // Unlike the global step, this reply is parsed only as settings, with no carrier records.
        Throwable ex = CloudApplication.getInstance().getPreferences().parseConfigString(response);
        if (null == ex) {
            listener.onConfigComplete();
        } else {
            onFailure(ex, null);
        }
    }

    @Override
    public void onFailure(Throwable cause, String message) {
        ConfigException ex = new ConfigException(cause);
        listener.onConfigFailed(ex);
    }
}
