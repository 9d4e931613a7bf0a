/*
 * Base handler for tariff responses. It holds the listener and nonce flag that subclasses set,
 * turns each failure into a TariffError, and passes that error to the subclass's handleError.
 */
package com.ixvoza.cloud.service.tariff;

import com.ixvoza.cloud.utils.AppLogger;

import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;

import com.ixvoza.cloud.transfer.TimedResponseHandler;

/**
 * Base callback for tariff requests; maps failures to a {@link TariffError}.
 */
class TariffCallback extends TimedResponseHandler {

    protected TariffListener listener = null;

    final NetworkTariffService service;

    protected boolean nonceExpected = false;

    TariffCallback(NetworkTariffService service) {
        this.service = service;
    }

    @Override
    public void onFailure(Throwable tr, String response) {
        AppLogger.warn("Tariff request failed, " + tr.getMessage() + " - " + response);

        TariffError exception;

        // JSON errors and unknown hosts share one domain and differ only by code. HTTP errors
        // carry the server status, so a 404 response gives code 404.
        if (tr instanceof JSONException) {
            exception = new TariffError(1342177280, 512);
        } else if (tr instanceof HttpResponseException) {
            HttpResponseException hre = (HttpResponseException) tr;
            exception = new TariffError(1073741824,
                    hre.getStatusCode());
        } else if(tr instanceof UnknownHostException) {
            exception = new TariffError(1342177280, 1024);
        } else {
            exception = new TariffError(0, 0);
        }

        handleError(exception);
    }

    /**
     * Empty here, so a subclass that does not override it drops its errors.
     */
    protected void handleError(TariffError error) {}
}
