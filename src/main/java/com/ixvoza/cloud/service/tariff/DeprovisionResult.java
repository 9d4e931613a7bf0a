package com.ixvoza.cloud.service.tariff;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Represents a Deprovisioning result.
 * <p/>
 * Holds the "days" and "success" values returned by the server.
 */
public class DeprovisionResult implements Serializable {

    /**
     * Both values are kept as the raw strings the server sent; no parsing to numbers or booleans
     * happens here.
     */
    private final String days;
    private final String success;

    /**
     * Creates a deprovision result based on the information found in the given json object.
     *
     * @param json json object
     */
    public DeprovisionResult(JSONObject json) {
        // optString never throws, so a missing key gives an empty string and any JSON object
        // yields a result.
        days = json.optString("days");
        success = json.optString("success");
    }

    /**
     * Returns the "days" value of the result.
     *
     * @return Number of configured days
     */
    public String getDays() {
        return days;
    }

    /**
     * Returns false only when the server's "success" value is "false".
     */
    public boolean isSuccess() {
        return !"false".equalsIgnoreCase(success);
    }
}
