package com.ixvoza.cloud.service.tariff;

import com.ixvoza.cloud.utils.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This callback handles Deprovision POST
 */
class DeprovisionCallback extends TariffCallback {

    /**
     * Creates an {@link DeprovisionCallback} instance.
     *
     * @param result
     *            an instance of {@link TariffListener}
     */
    public DeprovisionCallback(NetworkTariffService service, TariffListener result) {
        super(service);
        listener = result;
    }

    /**
     * Any JSON object counts as success unless its "success" value is "false", because
     * DeprovisionResult reads its fields with optString. Unparseable text reaches the failure path.
     */
    @Override
    public void onSuccess(String response) {
        // Every deprovision response body is logged at warn level.
        AppLogger.warn("Deprovision POST: " + response);

        try {

            JSONObject root = (JSONObject) new JSONTokener(response).nextValue();

            DeprovisionResult deprovisionResult = new DeprovisionResult(root);
            if (deprovisionResult.isSuccess()) {
                listener.onDeprovisionSuccess(deprovisionResult);
            } else {
                handleError(new TariffError(0, 0));
            }

        } catch (JSONException ex) {
            AppLogger.error("Unparseable response " + response, ex);
            onFailure(ex, response);
        }
    }

    @Override
    protected void handleError(TariffError error) {
        listener.onDeprovisionFailed(error);
    }
}
