/*
 * Uploads stored events to the server in batches of up to ten, after first refreshing the remote
 * configuration when the cache asks for it. sendLogs drains the store in three passes: events
 * archived per user, orphaned events past an age limit, then the remaining queue. pendingEvents is
 * shared state, set by setPendingEvents and read inside each loop body. Any TransportException
 * stops the whole run and is mapped to a recovery step such as clearing submit URLs, updating the
 * connectivity receiver or scheduling a delayed retry.
 */
package com.ixvoza.lib.sec.service;

import android.content.Context;

import com.ixvoza.lib.sec.SecConfiguration;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.storage.EventStore;
import com.ixvoza.lib.sec.storage.model.EventRecord;
import com.ixvoza.lib.sec.transport.ConfigRequest;
import com.ixvoza.lib.sec.transport.EventRequest;
import com.ixvoza.lib.sec.transport.HttpTransport;
import com.ixvoza.lib.sec.transport.Transport;
import com.ixvoza.lib.sec.transport.TransportException;
import com.ixvoza.lib.sec.util.HttpRequestUtils;
import com.ixvoza.lib.sec.util.LifecycleUtils;
import com.ixvoza.lib.sec.util.Logger;
import com.ixvoza.lib.sec.util.NetworkInfoUtils;

import java.security.InvalidParameterException;

public final class DefaultLogSender implements LogSender {
    private LifecycleCache lifecycleCache;
    private Context context;
    private Transport sender;
    /**
     * Device, install, subscriber and roaming details are gathered once in the constructor and
     * reused in every request this sender builds.
     */
    private Identifiers networkChecks;
    /**
     * Current batch; written by setPendingEvents and read by the loops in sendLogs.
     */
    private EventRecord[] pendingEvents;

    public DefaultLogSender(final LifecycleCache cache, final Context context) {
        if (cache == null) {
            throw new InvalidParameterException("lifecycleCache must not be NULL");
        }

        if (context == null) {
            throw new InvalidParameterException("context must not be NULL");
        }

        this.lifecycleCache = cache;
        this.context = context;
        this.networkChecks = new Identifiers(
                NetworkInfoUtils.getDeviceInfo(this.context),
                lifecycleCache.getInstallId(),
                NetworkInfoUtils.getSubscriberInfo(this.context),
                NetworkInfoUtils.getRoamingInfo(this.context));
        this.sender = new HttpTransport();
    }

    /**
     * @param eventDatabase the EventStore to fetch events from
     * @param config        the SecConfiguration containing configuration details
     */
    @Override
    //@formatter:off
    public void sendLogs(final EventStore eventDatabase, final SecConfiguration config) {
        if (eventDatabase == null) {
            throw new InvalidParameterException("database must not be NULL");
        }

        if (config == null) {
            throw new InvalidParameterException("configuration must not be NULL");
        }

        try {
            // Runs before any event upload, so a configuration failure thrown as
            // TransportException skips every batch.
            uploadRemoteConfig(config);

            Logger.logIfEnabled("SecLib is sending logs", config);
            eventDatabase.pruneEvents();

            int totalEventsSent = 0;

            // 1. Try sending archived logs first
            String[] users = eventDatabase.getUsers();
            for (final String user : users) {
                // Each pass repeats until the store returns null. A batch is deleted only after
                // uploadBatch returns, so a batch whose upload throws stays in the store for the
                // next run.
                while (setPendingEvents(eventDatabase.loadEventsForUser(user, 10))) {

                    Logger.logWarn("Sending [" + pendingEvents.length
                            + "] events for user [" + user + "]");

                    uploadBatch(user, pendingEvents, config);
                    eventDatabase.deleteEvents(pendingEvents);
                    totalEventsSent += pendingEvents.length;
                }
            }

            // 2. Try sending orphaned logs if older than 5 days
            while (setPendingEvents(eventDatabase.loadEventsOlderThan(432000000L,
                    10))) {

                // The age limit of 432000000 ms is 5 × 86,400,000 ms, and these batches are
                // reported under the fixed user "Unknown".
                Logger.logWarn("Sending [" + pendingEvents.length
                        + "] events for unknown user");

                uploadBatch("Unknown", pendingEvents, config);
                eventDatabase.deleteEvents(pendingEvents);
                totalEventsSent += pendingEvents.length;
            }

            // 3. Try sending whatever else is left in the queue
            while (setPendingEvents(eventDatabase.loadEventsForUser(null, 10))) {
                // A null user selects the remaining queue, which is reported as belonging to the
                // currently cached user.
                Logger.logWarn("Sending [" + pendingEvents.length
                        + "] new events");

                uploadBatch(lifecycleCache.getUser(), pendingEvents, config);
                eventDatabase.deleteEvents(pendingEvents);
                totalEventsSent += pendingEvents.length;
            }

            Logger.logIfEnabled("Total of [" + totalEventsSent + "] events sent", config);
        } catch (TransportException te) {
            // In every case except the default, the unsent events stay stored; the default case
            // deletes all of them.
            switch (te.getAction()) {
                case RESET:
                    lifecycleCache.clearSubmitUrls();
                    break;
                case WAIT_FOR_INTERNET:
                    Logger.logIfEnabled("Waiting for an Internet connection", config);
                    // Passes true, true here and true, false in the mobile case below;
                    // ConnectivityReceiver later passes false, false once it starts the service.
                    LifecycleUtils.updateReceiverState(context, true, true, lifecycleCache.isRoaming());
                    break;
                case WAIT_FOR_MOBILE_INTERNET:
                    Logger.logIfEnabled("Waiting for a Mobile Internet connection", config);
                    LifecycleUtils.updateReceiverState(context, true, false, lifecycleCache.isRoaming());
                    break;
                case WAIT:
                    long sleepTime;
                    // A wait time carried by the exception takes priority; otherwise the cache
                    // supplies a retry delay, and -1 from either means nothing is rescheduled and
                    // only a log line is written.
                    if (te.getWaitTime() != null) {
                        sleepTime = te.getWaitTime();
                    } else {
                        sleepTime = lifecycleCache.takeRetryDelay();
                    }

                    if (sleepTime != -1) {
                        Logger.logIfEnabled("Server is not able to process the logs at the moment, will sleep and resend after [" + sleepTime + "ms]", config);
                        lifecycleCache.setSleep(sleepTime, te.getDetail());
                        // Schedules the next run after sleepTime ms; for example a wait of 60000
                        // restarts the service one minute later.
                        LifecycleUtils.startServiceLater(context, sleepTime);
                    } else {
                        Logger.logIfEnabled("Unable to send logs", config);
                    }
                    break;
                default:
                    Logger.logIfEnabled("SecLib going to sleep due to unexpected behaviour", config);
                    eventDatabase.deleteAllEvents();
                    lifecycleCache.setSleep(te.getWaitTime(), te.getDetail());
                    break;
            }
        }
    }

    //@formatter:on

    public boolean setPendingEvents(EventRecord[] events) {
        // Returns false for a null array, which is what ends each draining loop in sendLogs.
        this.pendingEvents = events;
        return this.pendingEvents != null;
    }

    /**
     * @param user   the String user id to report as the owner of these events
     * @param events the EventRecord array to upload
     * @param config the SecConfiguration containing configuration details
     */
    public void uploadBatch(String user, EventRecord[] events, SecConfiguration config)
            throws TransportException {
        // Throws TransportException before anything is counted or sent when the current connection
        // is unsuitable; whether this user has a submit URL is part of the check.
        HttpRequestUtils.checkConnectivity(
                context,
                lifecycleCache.isSubmitUrlEmpty(user),
                lifecycleCache.isRoaming());

        // The count goes to the cache before sending, so it is recorded even when the send then
        // throws.
        lifecycleCache.addEvents(events.length);

        sender.send(
                context,
                new EventRequest(
                        events,
                        config,
                        networkChecks,
                        user,
                        lifecycleCache.getRegion()
                ),
                lifecycleCache.getSubmitUrl(user)
        );
        // Reached only when send returns normally, so a successful upload resets the delay that
        // takeRetryDelay hands out in sendLogs.
        lifecycleCache.clearRetryDelay();
    }

    public void uploadRemoteConfig(SecConfiguration config) throws TransportException {
        // When the cache does not ask for a new home document, nothing is sent and no connectivity
        // check is made.
        if (lifecycleCache.needsNewHomedoc()) {
            HttpRequestUtils.checkConnectivity(
                    context,
                    false,
                    lifecycleCache.isRoaming());

            Logger.logIfEnabled("SecLib.blockingLogUpload() Remote configuration", config);
            // The configuration request goes to the environment URL from SecConfiguration rather
            // than to a per-user submit URL, and its result is stored in the cache.
            lifecycleCache.setRemoteConfiguration(
                    sender.send(
                            context,
                            new ConfigRequest(
                                    config,
                                    networkChecks,
                                    lifecycleCache.getUser(),
                                    lifecycleCache.getRegion()
                            ),
                            config.getEnvironment().getUrl()
                    )
            );
        }
    }
}
