package com.ixvoza.cloud.service.tariff;

import com.ixvoza.cloud.service.CloudException;

/**
 * This class represents an exception which may happen during tariff requests
 */
class TariffError extends CloudException {

    TariffError(int domain, int code) {
        // domain and code are passed unchanged to CloudException.
        super(domain, code);
    }

}
