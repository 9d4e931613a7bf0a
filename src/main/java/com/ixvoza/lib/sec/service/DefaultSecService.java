/*
 * Implements the library's public calls by combining an event store, a lifecycle cache and a log
 * sender built on first use. Calls that record events or change settings write to the store and
 * cache and then schedule the upload service, either after 300000 ms (five minutes, given the
 * millisecond delays used in DefaultLogSender) or, for flush, at once. blockingLogUpload is the
 * only method here that sends, and it returns early until setConfig has supplied a configuration,
 * logging is enabled and the cache is not sleeping.
 */
package com.ixvoza.lib.sec.service;

import android.content.Context;

import com.ixvoza.lib.sec.SecConfiguration;
import com.ixvoza.lib.sec.SecEvent;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.storage.EventDatabase;
import com.ixvoza.lib.sec.storage.EventStore;
import com.ixvoza.lib.sec.util.LifecycleUtils;
import com.ixvoza.lib.sec.util.Logger;
import com.ixvoza.lib.sec.util.NetworkInfoUtils;

public final class DefaultSecService implements SecService {
    EventStore eventStore;
    private SecConfiguration config;
    private LifecycleCache lifecycleCache;
    private LogSender logSender;
    private Context context;

    public DefaultSecService(Context context) {
        this.context = context;

        eventStore = new EventDatabase(context);
        lifecycleCache = new LifecycleCache(context);

        // Started only after the store and cache exist, since the thread receives this instance.
        new StartupThread(this).start();
    }

    @Override
    public void setConfig(SecConfiguration configuration) {
        this.config = configuration;
    }

    @Override
    public void setUser(final String user, final String newRegion) {
        Logger.logIfEnabled("SecLib.setUser() [" + user + "][" + newRegion + "]", config);

        String oldUser = lifecycleCache.getUser();
        // When updateUser reports a change, the events stored so far are assigned to the user read
        // before the update, so they are later uploaded under that old user.
        if (lifecycleCache.updateUser(user, newRegion)) {
            Logger.logIfEnabled("Change in user.  Archiving events for user[" + oldUser + "]",
                    config);
            eventStore.assignUser(oldUser);
        }

        LifecycleUtils.startServiceLater(context, 300000L);
    }

    @Override
    public void setUserId(final String user) {
        lifecycleCache.setRegion(user);
    }

    @Override
    public void logoutUser() {
        Logger.logIfEnabled("SecLib.logoutUser()", config);
        // Events logged so far are assigned to the user being logged out before that user is
        // cleared.
        eventStore.assignUser(lifecycleCache.getUser());
        lifecycleCache.clearUser();
    }

    @Override
    public void logEvent(SecEvent event) {
        if (!lifecycleCache.getUserState()) {
            Logger.logIfEnabled("SecLib.logEvent() Logging Disabled", config);
            return;
        }

        // Throttled events are dropped before anything is attached to them or stored.
        if (lifecycleCache.isThrottled(event)) {
            Logger.logIfEnabled("SecLib.logEvent() Deduplicating event", config);
            return;
        }

        event.attachUseCaseId(lifecycleCache);
        // Records the network in use when the event is logged, not when it is uploaded.
        event.putAttribute("event-bearer", NetworkInfoUtils.describeNetwork(context));
        Logger.logIfEnabled("SecLib.logEvent() " + event, config);

        eventStore.insertEvent(event);

        LifecycleUtils.startServiceLater(context, 300000L);
    }

    @Override
    public void flush() {
        if (!lifecycleCache.getUserState()) {
            Logger.logIfEnabled("SecLib.flush() Logging Disabled", config);
            return;
        }

        Logger.logIfEnabled("SecLib.flush()", config);
        LifecycleUtils.startServiceNow(context);
    }

    @Override
    public void setRoamingEnabled(boolean roamingFlag) {
        Logger.logIfEnabled("SecLib.setRoamingEnabled() enabled[" + roamingFlag + "]", config);
        lifecycleCache.setRoaming(roamingFlag);

        // Only enabling schedules an upload; disabling roaming just updates the cache.
        if (roamingFlag) {
            LifecycleUtils.startServiceLater(context, 300000L);
        }
    }

    @Override
    public void setLogEnabled(final boolean enable) {
        Logger.logIfEnabled("SecLib.setLogEnabled() enabled[" + enable + "]", config);
        lifecycleCache.setUserState(enable);

        if (enable) {
            LifecycleUtils.startServiceLater(context, 300000L);
        }
    }

    /**
     * Uploads the pending logs, blocking the calling thread.
     */
    @Override
    public void blockingLogUpload() {
        // If not yet configured, abort immediately.
        if (config == null) {
            Logger.logVerbose("Not configured yet");
            return;
        }

        if (!lifecycleCache.getUserState()) {
            Logger.logIfEnabled("SecLib.blockingLogUpload() Logging Disabled", config);
            return;
        }

        if (lifecycleCache.isSleeping()) {
            Logger.logIfEnabled("SecLib.blockingLogUpload() SecLib is sleeping due to ["
                    + lifecycleCache.getSleepReason() + "]", config);

            return;
        }

        if (logSender == null) {
            // Built on first use and then kept, so its identifiers are gathered once per service
            // instance.
            logSender = new DefaultLogSender(lifecycleCache, context);
        }
        // May block on network calls for as long as the three draining passes take.
        logSender.sendLogs(eventStore, config);
    }
}
