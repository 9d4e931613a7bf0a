package com.ixvoza.cloud.service.auth;

import com.ixvoza.cloud.service.CloudException;

class IdentityException extends CloudException {

    /**
     * C'tor
     *
     * @param errorCode   error code
     * @param errorDomain error domain
     */
    IdentityException(int errorCode, int errorDomain) {
        super(errorCode, errorDomain);
    }

    /**
     * C'tor
     *
     * @param errorCode        error code
     * @param detailedErrorMsg Detailed error message
     */
    IdentityException(int errorCode, String detailedErrorMsg) {
        super(errorCode, detailedErrorMsg);
    }

    /**
     * C'tor
     *
     * @param throwable if it is a CloudException it must be an IdentityException or it throws a runtime exception.
     *                  Never mix exceptions from different error domains!
     */
    IdentityException(Throwable throwable) {
        // The super call must come first in Java, so the domain check runs only after
        // construction.
        super(throwable);

        // Throwables that are not CloudException subtypes are accepted as they are. Only other
        // CloudException domains are rejected.
        if ((throwable instanceof CloudException) &&
                !(throwable instanceof IdentityException)) {
            throw new RuntimeException("Can not translate " + throwable + " to ContentException, do not " +
                    "mix error domains!");
        }
    }

}
