package com.ixvoza.cloud.service.tariff;

/**
 * Tariff Service.
 *
 */
public interface TariffService {

    /**
     * Requests all tariff options
     *
     * @param result
     *            result listener
     */
    void getTariffOptions(TariffListener result);

    /**
     * Results arrive through onDeprovisionSuccess or onDeprovisionFailed on the given listener.
     */
    void deprovision(TariffListener result);

    void upgradeTariff(TariffListener result, String productId, String productName);

    /**
     * nonce is the value received with the initial offers.
     */
    void setInitialTariff(TariffListener result, String nonce, String productId, String productName);
}
