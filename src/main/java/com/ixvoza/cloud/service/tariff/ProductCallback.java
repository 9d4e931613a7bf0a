/*
 * Reads the productId from a tariff change response and reports it as either an initial tariff
 * assignment or an upgrade, depending on nonceExpected. JSON errors go through the base onFailure
 * and end in the matching failed callback.
 */
package com.ixvoza.cloud.service.tariff;

import com.ixvoza.cloud.utils.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This callback handles Product Upgrade/Downgrade operation
 */
class ProductCallback extends TariffCallback {

    /**
     * Creates an {@link ProductCallback} instance.
     *
     * @param result
     *            an instance of {@link TariffListener}
     */
    public ProductCallback(NetworkTariffService service, TariffListener result, boolean needNonce) {
        super(service);
        listener = result;
        nonceExpected = needNonce;
    }

    @Override
    public void onSuccess(String response) {

        try {

            JSONObject root = (JSONObject) new JSONTokener(response).nextValue();

            // getString throws when productId is absent, so success is only reported together with
            // a product id.
            String productId = root.getString("productId");
            if(nonceExpected) {
                listener.onInitialTariffSuccess(productId);
            } else {
                listener.onUpgradeSuccess(productId);
            }

        } catch (JSONException ex) {
            AppLogger.error("Unparseable response " + response, ex);
            onFailure(ex,response);
        }
    }

    @Override
    protected void handleError(TariffError error) {
        if(nonceExpected) {
            listener.onInitialTariffFailed(error);
        } else {
            listener.onUpgradeFailed(error);
        }
    }
}
