/*
 * Public operations of the library service: configuration, user and region handling, event
 * logging, switches that trigger upload scheduling, and a blocking upload.
 */
package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.SecConfiguration;
import com.ixvoza.lib.sec.SecEvent;

public interface SecService {
    void setConfig(SecConfiguration configuration);

    void setUser(String user, String newRegion);

    void setUserId(String userId);

    void logoutUser();

    void logEvent(SecEvent event);

    void flush();

    void setRoamingEnabled(boolean enable);

    void setLogEnabled(boolean enabled);

    void blockingLogUpload();
}
