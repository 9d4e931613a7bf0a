/*
 * Immutable value holder for one tariff offering, built either from a JSON offering with the
 * reply's nonce or as a bare id and name pair. Every field is set only in a constructor and read
 * through getters.
 */
package com.ixvoza.cloud.service.tariff;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One tariff offering of the "productOfferings" list. Travels in bundles and intent extras, so it
 * is Serializable. Each field is read from the offering key of the same name; a missing key gives
 * null (quota) or 0 (quotaBytes).
 */
public class TariffOption implements Serializable {

    /**
     * Fixed explicitly, so the serialized form does not depend on a computed default identifier.
     */
    private static final long serialVersionUID = 1L;

    private String productId;
    private String productName;
    private String offerName;
    private String nonce;
    private String name;
    private String description;
    /**
     * Boxed so that an absent key can be told apart from a quota of zero.
     */
    private Long quota;
    /**
     * Primitive, so an absent key and a zero value both read as 0.
     */
    private long quotaBytes;
    private String capacity;
    private String period;
    private String price;
    private String priceValue;
    private String priceCurrency;
    private String photoCount;

    /**
     * A bare option that only names the product, as used for a downgrade.
     */
    public TariffOption(String productId, String productName) {
        // Every other field stays null, and quotaBytes stays 0.
        this.productId = productId;
        this.productName = productName;
    }

    /**
     * @param item  one entry of "productOfferings"
     * @param nonce the nonce of the initial-offers reply, or null
     */
    public TariffOption(JSONObject item, String nonce) {
        this.nonce = nonce;
        productId = item.optString("productId", null);
        productName = item.optString("productName", null);
        offerName = item.optString("offerName", null);
        name = item.optString("name", null);
        description = item.optString("description", null);
        // has() decides presence, and optLong gives 0 for a present but non-numeric value.
        // Example: "quota": 500 gives 500L, and no key gives null.
        quota = item.has("quota") ? Long.valueOf(item.optLong("quota")) : null;
        quotaBytes = item.optLong("quotaBytes");
        capacity = item.optString("capacity", null);
        period = item.optString("period", null);
        price = item.optString("price", null);
        priceValue = item.optString("priceValue", null);
        priceCurrency = item.optString("priceCurrency", null);
        photoCount = item.optString("photoCount", null);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getOfferName() {
        return offerName;
    }

    public String getNonce() {
        return nonce;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getQuota() {
        return quota;
    }

    public long getQuotaBytes() {
        return quotaBytes;
    }

    public String getCapacity() {
        return capacity;
    }

    public String getPeriod() {
        return period;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceValue() {
        return priceValue;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getPhotoCount() {
        return photoCount;
    }
}
