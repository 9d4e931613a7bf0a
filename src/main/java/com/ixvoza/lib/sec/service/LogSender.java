/*
 * Contract for uploading the events held in a store with a given configuration.
 */
package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.SecConfiguration;
import com.ixvoza.lib.sec.storage.EventStore;

public interface LogSender {

    void sendLogs(EventStore eventStore, SecConfiguration config);
}
