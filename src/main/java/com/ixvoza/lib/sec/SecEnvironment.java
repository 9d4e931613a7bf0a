/*
 * Lists the service environments, each tied to its events endpoint URL. fromName trims and
 * upper-cases the name before matching it; for a null or unknown name it logs verbosely and falls
 * back to PROD.
 */
package com.ixvoza.lib.sec;

import com.ixvoza.lib.sec.util.Logger;

import java.util.Locale;

/**
 * An enumeration of supported service environments.
 */
public enum SecEnvironment {
    PROD("https://events.sp.example"),
    REFERENCE("https://events-pre.sp.example");


    private String url;

    SecEnvironment(String url) {
        this.url = url;
    }

    public static SecEnvironment fromName(String name) {
        SecEnvironment[] values = values();
        for (SecEnvironment environment : values) {
            // For example, " reference " becomes REFERENCE and matches. A null name skips every
            // comparison and ends at PROD.
            if (name != null && environment.name().equals(name.trim().toUpperCase(Locale.UK))) {
                return environment;
            }
        }
        Logger.logVerbose("Unknown enviornement name [" + name + "]");
        return PROD;
    }

    public String getUrl() {
        return url;
    }
}
