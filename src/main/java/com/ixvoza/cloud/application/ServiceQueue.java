/*
 * Delivers events to the background cloud service through a Handler that the service attaches.
 * Until a handler is attached, each posted message is buffered and the service is started.
 * attachHandler then sends the buffer in posting order and empties it.
 */
package com.ixvoza.cloud.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixvoza.cloud.service.CloudService;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServiceQueue
{

    private final Context context;

    // Messages posted before the service attached its handler
    private final List pendingMessages;

    private Handler handler;

    public ServiceQueue(final Context context)
    {
        this.context = context;
        pendingMessages = new ArrayList();
    }

    private void startCloudService()
    {
        AppLogger.verbose("ServiceQueue.startService()");
        context.startService(new Intent(context, CloudService.class));
    }

    /**
     * Puts the event type's ordinal in what and the bundle in obj. A null type is rejected with
     * InvalidParameterException before any message is obtained.
     */
    public final void postToService(final CloudEventType eventType, final Bundle bundle)
    {
        if (eventType == null)
        {
            throw new InvalidParameterException("ServiceQueue.postToService() Type cannot be NULL");
        }
        Message msg = Message.obtain();
        msg.what = eventType.ordinal();
        msg.obj = bundle;
        if (handler != null)
        {
            handler.sendMessage(msg);
        }
        else
        {
            synchronized (pendingMessages)
            {
                pendingMessages.add(msg);
            }
            // Runs on every buffered post, not just the first, so the service is asked to start
            // each time until a handler is attached.
            startCloudService();
        }
    }

    /**
     * Passing null detaches the handler, so later posts are buffered again and start the service.
     * A non-null handler gets every buffered message in insertion order, and then the buffer is
     * cleared under the same lock.
     */
    public final void attachHandler(Handler newHandler)
    {
        handler = newHandler;
        if (handler != null)
        {
            synchronized (pendingMessages)
            {
                for (Iterator it = pendingMessages.iterator(); it.hasNext(); )
                {
                    Message msg = (Message) it.next();
                    handler.sendMessage(msg);
                }
                pendingMessages.clear();
            }
        }
    }
}
