package com.ixvoza.lib.sec;

import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.platform.Clock;
import com.ixvoza.lib.sec.util.IoUtils;
import com.ixvoza.lib.sec.util.Logger;
import com.ixvoza.lib.sec.util.QueryUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A reusable data type which collects attributes for a particular event.
 */
public final class SecEvent {

    // CONSTANTS ****************************************************************************

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);

    // STATIC VARIABLES *********************************************************************

    /** The pooled instance, handed out again by obtain() */
    private static SecEvent pooledInstance = null;

    // INSTANCE VARIABLES *******************************************************************

    private SecEventType type;

    private String transactionId;
    private long timestamp;
    /**
     * One map per instance, reused across pooled uses; reset clears it before each new event.
     */
    private Map attributes = new HashMap();

    private String target;
    private long duration;
    private String useCase;
    private boolean useCaseEnabled;

    private String description;


    // PUBLIC ********************************************************************************

    /**
     * Creates a new event of the <code>SecEventType.CLIENT</code> type.
     */
    public static SecEvent createClientEvent(String action, String context, String tags) {
        // Each factory takes the pooled instance or a new one and resets it, which drops every
        // attribute of the previous event.
        SecEvent evt = obtain();
        evt.reset(SecEventType.CLIENT);

        if (action == null) throw new InvalidParameterException("action must not be NULL");

        // Actually fill in the event object
        QueryUtils.putIfNotNull(evt.getAttributes(), "event-action", action);
        // context and tags are optional: null leaves the key out, though the description text then
        // shows "null".
        QueryUtils.putIfNotNull(evt.getAttributes(), "event-context", context);
        QueryUtils.putIfNotNull(evt.getAttributes(), "event-tags", tags);

        // Remember these for -toString()
        evt.description
                = "Action[" + action + "] "
                + "Context[" + context + "] "
                + "Tags[" + tags + "]";

        return evt;
    }

    /**
     * Creates a new event of the <code>SecEventType.REQUEST</code> type.
     */
    public static SecEvent createRequestEvent(String description, String traceDestination, String protocol, String url, String method, String body) throws MalformedURLException {
        SecEvent evt = obtain();
        evt.reset(SecEventType.REQUEST);

        // Validate parameters
        if (traceDestination == null) throw new InvalidParameterException("traceDestination must not be NULL");
        if (protocol == null) throw new InvalidParameterException("protocol must not be NULL");
        if (url == null) throw new InvalidParameterException("url must not be NULL");
        if (method == null) throw new InvalidParameterException("method must not be NULL");

        // Actually fill in the event object
        QueryUtils.putIfNotNull(evt.getAttributes(), "event-description", description);
        QueryUtils.putIfNotNull(evt.getAttributes(), "x-vf-trace-destination", traceDestination);
        QueryUtils.putIfNotNull(evt.getAttributes(), "request-protocol", protocol);
        try {
            // A syntax error surfaces as MalformedURLException, the declared checked exception;
            // attributes put before the parse stay in the map.
            URI uri = new URI(url);
            QueryUtils.putIfNotNull(evt.getAttributes(), "request-url", url);
            QueryUtils.putIfNotNull(evt.getAttributes(), "request-url-path", uri.getPath());

            // getQuery and getFragment return null when the URL has no such part, so those keys
            // are left out.
            QueryUtils.putIfNotNull(evt.getAttributes(), "request-url-qs", uri.getQuery());
            // The query is kept raw and again as parsed pairs under the "request-url-qs." prefix.
            QueryUtils.putAllPrefixed(evt.getAttributes(), "request-url-qs.", QueryUtils.parseQuery(uri.getQuery()));

            QueryUtils.putIfNotNull(evt.getAttributes(), "request-url-fragment", uri.getFragment());
            QueryUtils.putIfNotNull(evt.getAttributes(), "request-method", method);
        } catch (URISyntaxException e) {
            throw new MalformedURLException();
        }
        if (body != null) {
            // Remove LF & CR from the body if any
            String bodyFiltered = body.replace("\n", "").replace("\r", "");

            // The line-free body is stored whole and again parsed as form-style pairs under the
            // "request-body." prefix.
            QueryUtils.putIfNotNull(evt.getAttributes(), "request-body", bodyFiltered);
            QueryUtils.putAllPrefixed(evt.getAttributes(), "request-body.", QueryUtils.parseQuery(bodyFiltered));
        }

        // Remember these for -toString()
        evt.description
                = "Description[" + description + "] "
                + "URL[" + url + "]";

        return evt;
    }

    /**
     * Creates a new event of the <code>SecEventType.INTERNAL</code> type.
     */
    public static SecEvent createInternalEvent(String description, Throwable e) {
        SecEvent evt = obtain();
        evt.reset(SecEventType.INTERNAL);

        // Actually fill in the event object
        QueryUtils.putIfNotNull(evt.getAttributes(), "event-description", description);

        // Remember these for -toString()
        evt.description
                = "Description[" + description + "]";

        if (e != null) {
            PrintWriter pw = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                pw = new PrintWriter(baos);
                e.printStackTrace(pw);
                // PrintWriter buffers internally; without the flush the byte stream could still be
                // empty when read.
                pw.flush();

                // toString decodes the bytes with the platform default charset.
                QueryUtils.putIfNotNull(evt.getAttributes(), "stack-trace", baos.toString());
            } finally {
                IoUtils.closeQuietly(pw);
            }
        }

        return evt;
    }


    /**
     * Records the response code and round-trip time of a request.
     */
    public SecEvent recordResponse(int responseCode, long roundTripTime) {
        // Only for request events. The code is stored as a decimal string, e.g. 404 becomes "404".
        if (type != SecEventType.REQUEST)
            throw new IllegalStateException("Only call this method for Request events");

        QueryUtils.putIfNotNull(getAttributes(), "response-code", String.valueOf(responseCode));
        QueryUtils.putIfSet(getAttributes(), "round-trip-time", roundTripTime);

        return this;
    }

    /**
     * Appends a request header to the event.
     */
    public SecEvent addRequestHeader(String key, String value) {
        // Only for request events. A repeated header name replaces the earlier value, so
        // "request-header.Accept" holds the last one added.
        if (type != SecEventType.REQUEST)
            throw new IllegalStateException("Only call this method for Request events");

        // Validate parameters
        if (key == null) throw new InvalidParameterException("key must not be NULL");
        if (value == null) throw new InvalidParameterException("value must not be NULL");

        if (value != null)
            attributes.put("request-header." + key, value);

        return this;
    }

    /**
     * Appends a response header to the event.
     */
    public SecEvent addResponseHeader(String key, String value) {
        if (type != SecEventType.REQUEST)
            throw new IllegalStateException("Only call this method for Request events");

        // Validate parameters
        if (key == null) throw new InvalidParameterException("key must not be NULL");
        if (value == null) throw new InvalidParameterException("value must not be NULL");

        if (value != null)
            attributes.put("response-header." + key, value);

        return this;
    }

    /**
     * Put an attribute to this event. NULL values are accepted.
     *
     * @param key   the key
     * @param value the value
     * @return this event
     */
    public SecEvent putAttribute(String key, String value) {
        // Any key is written as given, so a caller can replace built-in attributes such as
        // event-type.
        attributes.put(key, value);
        return this;
    }

    /**
     * Sets the use case and whether it is enabled.
     */
    public SecEvent setUseCase(String useCase, boolean useCaseEnabled) {
        // Read later by attachUseCaseId; reset clears both fields.
        this.useCase = useCase;
        this.useCaseEnabled = useCaseEnabled;
        return this;
    }

    /**
     * Attaches the use case ID
     */
    public void attachUseCaseId(LifecycleCache cache) {
        // Uses the transaction id from the last reset; a null cache throws NullPointerException.
        String usecaseId = cache.useCaseName(useCase, useCaseEnabled, transactionId);
        QueryUtils.putIfNotNull(attributes, "x-vf-trace-usecase-id", usecaseId);
    }

    /**
     * Sets the target and the duration.
     */
    public SecEvent setTarget(String target, long duration) {
        this.target = target;
        this.duration = duration;

        return this;
    }

    /**
     * The target
     */
    public String getTarget() {
        return target;
    }

    /**
     * The duration
     */
    public long getDuration() {
        return duration;
    }


    /**
     * Returns the time taken from the {@link Clock} when the event was reset.
     *
     * @return the time that was set as the <code>x-vf-trace-timestamp</code> attribute
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the transaction id of the event.
     *
     * @return the id that was set as the <code>x-vf-trace-transaction-id</code> attribute
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the key-value attributes for the event
     *
     * @return the attribute map of attribute name to value
     */
    public Map getAttributes() {
        return attributes;
    }

    /**
     * Puts this <code>SecEvent</code> back to the shared pool, so that
     * another client can re-use it safely by calling {@link SecEvent#obtain()}
     * to retrieve an instance.
     */
    public synchronized void releaseToPool() {
        // Only one instance is pooled, and a second release replaces the first. After releasing,
        // the caller must stop using this event, since the next factory call resets and refills
        // it.
        pooledInstance = this;
    }

    // OVERRIDES ****************************************************************************

    @Override
    public String toString() {
        return "Type[" + type + "] " + description;
    }


    // PRIVATE ******************************************************************************

    private SecEvent() {
        // Private: instances come only from obtain, through the factory methods.
        Logger.logWarn("Create a new blank event");
    }

    /**
     * Fetches a new instance from the Singleton instance pool.
     */
    private synchronized static SecEvent obtain() {
        // The slot is emptied when handed out, so one release serves one obtain; otherwise a new
        // instance is allocated.
        SecEvent retObject;

        if (pooledInstance != null) {
            retObject = pooledInstance;
            pooledInstance = null;
        } else {
            retObject = new SecEvent();
        }

        return retObject;
    }

    /**
     * Sets the object to it's starting values.
     */
    private void reset(SecEventType type) {
        // Every call gives the event a fresh transaction id and timestamp, so a reused instance
        // does not carry over the previous ones.
        if (type == null) throw new InvalidParameterException("type must not be NULL");

        // Default attributes
        attributes.clear();

        // Reset all the special fields
        description = null;
        target = null;
        duration = 0;
        useCase = null;
        useCaseEnabled = false;

        // Fill in some of the important attributes
        this.type = type;
        this.transactionId = QueryUtils.randomId();
        this.timestamp = Clock.now();
        QueryUtils.putIfNotNull(attributes, "event-type", type.toString());
        QueryUtils.putIfNotNull(attributes, "x-vf-trace-transaction-id", transactionId);
        // The pattern writes a numeric zone offset, e.g. "+0100" for one hour ahead of UTC, using
        // the formatter's default time zone.
        String formattedTimestamp;
        synchronized (dateFormat) {
            formattedTimestamp = dateFormat.format(new Date(timestamp));
        }
        QueryUtils.putIfNotNull(attributes, "x-vf-trace-timestamp", formattedTimestamp);

    }
}
