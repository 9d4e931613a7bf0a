/*
 * Receives tariff results as five pairs of methods, each pair with one success and one failure
 * call, covering options, upgrade, initial offers, initial tariff and deprovision.
 */
package com.ixvoza.cloud.service.tariff;

import java.util.ArrayList;

/**
 * Listener for Tariff results.
 *
 */
public interface TariffListener {

    void onOptionsSuccess(ArrayList<TariffOption> options);

    void onOptionsFailed(TariffError error);

    void onUpgradeSuccess(String productId);

    void onUpgradeFailed(TariffError error);

    /**
     * OptionsCallback calls this instead of onOptionsSuccess when it expects a nonce.
     */
    void onInitialOffersSuccess(ArrayList<TariffOption> options);

    void onInitialOffersFailed(TariffError error);

    void onInitialTariffSuccess(String productId);

    void onInitialTariffFailed(TariffError error);

    void onDeprovisionSuccess(DeprovisionResult result);

    void onDeprovisionFailed(TariffError error);
}
