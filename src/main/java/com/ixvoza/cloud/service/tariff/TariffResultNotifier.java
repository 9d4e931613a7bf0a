/*
 * Links tariff requests to the UI. Its public methods start requests on a NetworkTariffService
 * that it creates itself and pass itself as the listener. Each listener method packs the result
 * into a Bundle and posts a CloudEventType event on the application's UI queue. Success events
 * carry options, a product id or the deprovision result. Failure events carry the error code and
 * message, except for deprovision. Results arrive later, so callers must listen for these events
 * rather than expect a return value.
 */
package com.ixvoza.cloud.service.tariff;

import android.os.Bundle;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.ArrayList;

/**
 * TariffResultNotifier is to notify the results handle following UI event sent out.
 *
 */
public class TariffResultNotifier implements TariffListener {

    /**
     * Declared as the interface type, but the constructor assigns a network implementation.
     */
    private TariffService service = null;

    public TariffResultNotifier() {
        service = new NetworkTariffService();
    }

    /**
     * Fetch tariff options from server
     */
    public void fetchTariffOptions() {
        service.getTariffOptions(this);
    }

    /**
     * Upgrade or downgrade tariff
     * @param option the chosen tariff option
     */
    public void upgradeTariff(TariffOption option) {
        // Sends the option's product id and product name. The outcome arrives through
        // onUpgradeSuccess or onUpgradeFailed.
        service.upgradeTariff(this, option.getProductId(), option.getProductName());
    }

    /**
     * Set initial tariff
     * @param option the chosen tariff option
     */
    public void setInitialTariff(TariffOption option) {
        // The option's nonce is encoded into the request URL. Options that were parsed without an
        // expected nonce carry null here.
        service.setInitialTariff(this, option.getNonce(), option.getProductId(), option.getOfferName());
    }

    /**
     * Start a Deprovision POST
     */
    public void deprovision() {
        // The outcome arrives through onDeprovisionSuccess or onDeprovisionFailed. A parsed
        // response counts as success unless its "success" value is "false".
        service.deprovision(this);
    }

    @Override
    public void onOptionsSuccess(ArrayList<TariffOption> options) {
        Bundle data = new Bundle();
        // The list is stored as a Serializable under the TARIFF_OPTIONS key, and receivers must
        // read it back with that same key.
        data.putSerializable(CloudEventType.TARIFF_OPTIONS.toString(), options);
        
        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.GET_TARIFF_OPTIONS_SUCCESSFUL, data);
    }

    @Override
    public void onOptionsFailed(TariffError error) {
        Bundle data = new Bundle();
        // The options, upgrade, initial offers and initial tariff failure events all use the same
        // two keys, one for the code and one for the message.
        data.putInt(CloudEventType.TARIFF_ERROR_CODE.toString(), error.getCode());
        data.putString(CloudEventType.TARIFF_ERROR_MESSAGE.toString(), error.getMessage());

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.GET_TARIFF_OPTIONS_FAILED, data);
    }

    @Override
    public void onUpgradeSuccess(String productId) {
        Bundle data = new Bundle();
        data.putString(CloudEventType.TARIFF_PRODUCT_ID.toString(), productId);

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.UPGRADE_TARIFF_SUCCESSFUL, data);
    }

    @Override
    public void onUpgradeFailed(TariffError error) {
        Bundle data = new Bundle();
        data.putInt(CloudEventType.TARIFF_ERROR_CODE.toString(), error.getCode());
        data.putString(CloudEventType.TARIFF_ERROR_MESSAGE.toString(), error.getMessage());

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.UPGRADE_TARIFF_FAILED, data);
    }

    @Override
    public void onInitialOffersSuccess(ArrayList<TariffOption> options) {
        Bundle data = new Bundle();
        // Uses the same TARIFF_OPTIONS key as onOptionsSuccess, so only the event type separates
        // regular options from initial offers.
        data.putSerializable(CloudEventType.TARIFF_OPTIONS.toString(), options);

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.GET_INITIAL_TARIFF_OFFERS_SUCCESSFUL, data);
    }

    @Override
    public void onInitialOffersFailed(TariffError error) {
        Bundle data = new Bundle();
        data.putInt(CloudEventType.TARIFF_ERROR_CODE.toString(), error.getCode());
        data.putString(CloudEventType.TARIFF_ERROR_MESSAGE.toString(), error.getMessage());

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.GET_INITIAL_TARIFF_OFFERS_FAILED, data);
    }

    @Override
    public void onInitialTariffSuccess(String productId) {
        Bundle data = new Bundle();
        // Uses the same TARIFF_PRODUCT_ID key as the upgrade success event, so only the event type
        // separates the two.
        data.putString(CloudEventType.TARIFF_PRODUCT_ID.toString(), productId);

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.SET_INITIAL_TARIFF_SUCCESSFUL, data);
    }

    @Override
    public void onInitialTariffFailed(TariffError error) {
        Bundle data = new Bundle();
        data.putInt(CloudEventType.TARIFF_ERROR_CODE.toString(), error.getCode());
        data.putString(CloudEventType.TARIFF_ERROR_MESSAGE.toString(), error.getMessage());

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.SET_INITIAL_TARIFF_FAILED, data);
    }

    @Override
    public void onDeprovisionSuccess(DeprovisionResult result) {
        // Receivers get the whole DeprovisionResult object and can read days through getDays.
        Bundle data = new Bundle();
        // answer with deprovision result from cloud
        data.putSerializable(CloudEventType.TARIFF_DEPROVISION_COMPLETE.toString(), result);

        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.DEPROVISION_POST_SUCCESSFUL, data);
    }

    @Override
    public void onDeprovisionFailed(TariffError error) {
        // No bundle is attached, so the error code and message are not passed on and receivers get
        // only the event type.
        Bundle data = null;
        CloudApplication application = CloudApplication.getInstance();
        application.getUiQueue().postToUi(CloudEventType.DEPROVISION_POST_FAILED, data);
    }
}
