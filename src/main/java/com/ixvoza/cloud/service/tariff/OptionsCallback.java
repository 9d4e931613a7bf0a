/*
 * Turns a tariff options response into a list of TariffOption objects and sends it to one of two
 * listener pairs, chosen by the nonceExpected flag. The same flag decides whether a response-level
 * nonce must be read. JSON errors go through the base onFailure, which builds the TariffError that
 * handleError passes on.
 */
package com.ixvoza.cloud.service.tariff;

import com.ixvoza.cloud.utils.AppLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This callback is responsible for handling Events on Tariff Options.
 */
class OptionsCallback extends TariffCallback {

    /**
     * Creates an {@link OptionsCallback} instance.
     *
     * @param result
     *            an instance of {@link TariffListener}
     */
    public OptionsCallback(NetworkTariffService service, TariffListener result, boolean needNonce) {
        super(service);
        listener = result;
        nonceExpected = needNonce;
    }

    @Override
    public void onSuccess(String response) {

        try {

            JSONObject root = (JSONObject) new JSONTokener(response).nextValue();

            String nonce = null;
            // getString throws JSONException when "nonce" is missing, so the whole response fails
            // rather than giving options without a nonce.
            if(nonceExpected) {
                nonce = root.getString("nonce");
            }

            JSONArray options = root.getJSONArray("productOfferings");
            ArrayList<TariffOption> tariffOptions = new ArrayList<TariffOption>();
            // An empty productOfferings array gives an empty list, which is still reported as
            // success.
            for (int i = 0; i < options.length(); i++) {
                JSONObject item = options.getJSONObject(i);
                // Every option gets the same nonce from the top of the response, or null when none
                // is expected.
                TariffOption tariffOption = new TariffOption(item, nonce);
                tariffOptions.add(tariffOption);
            }

            if(nonceExpected) {
                listener.onInitialOffersSuccess(tariffOptions);
            } else {
                listener.onOptionsSuccess(tariffOptions);
            }

        } catch (JSONException ex) {
            AppLogger.error("Unparseable response " + response, ex);
            onFailure(ex, response);
        }
    }

    @Override
    protected void handleError(TariffError error) {
        if(nonceExpected) {
            listener.onInitialOffersFailed(error);
        } else {
            listener.onOptionsFailed(error);
        }
    }
}
