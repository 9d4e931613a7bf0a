/*
 * Fans out events from the service to UI Handlers. While at least one subscriber exists, each one
 * gets its own copy of every posted message. Otherwise messages are stored per event type and
 * stamped with a running counter, and the next subscriber to register receives them in posting
 * order. serviceLock guards the subscriber set and uiLock guards the pending map.
 */
package com.ixvoza.cloud.application;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UiQueue
{
    private final Object uiLock = new Object();

    private final Object serviceLock = new Object();

    private Set subscribers;

    // Only the latest message of each type is kept while nobody is subscribed
    @SuppressLint("UseSparseArrays")
    private HashMap pendingMessages;

    /**
     * Written into arg1 of each stored message so that replay can restore posting order, since the
     * map keeps none.
     */
    private int messageCounter;

    public UiQueue()
    {
        subscribers = new HashSet();
        pendingMessages = new HashMap();
    }

    /**
     * Only the handler being added receives the replay, and the pending map is emptied afterwards
     * so each stored message is delivered once.
     */
    public final void subscribe(Handler subscriber)
    {
        if (subscriber == null)
        {
            throw new NullPointerException("ServiceQueue.subscribe() Handler cannot be NULL");
        }
        synchronized (serviceLock)
        {
            subscribers.add(subscriber);
        }
        if (pendingMessages != null)
        {
            synchronized (uiLock)
            {
                AppLogger.verbose("UiQueue.subscribe() Calling sendMessage()");
                Iterator it = sortedPendingMessages(pendingMessages).iterator();
                Message msg;
                do
                {
                    if (!it.hasNext())
                    {
                        break;
                    }
                    msg = (Message) it.next();
                    subscriber.sendMessage(msg);
                } while (true);
                pendingMessages.clear();
            }
        }
    }

    /**
     * Example: posts of type X (arg1 0), then Y (1), then X again (2) leave the map as {X: arg1 2,
     * Y: arg1 1}. Sorting by arg1 replays Y, then the second X.
     */
    private ArrayList sortedPendingMessages(HashMap pendingMessages)
    {
        ArrayList sortedMessages = new ArrayList(pendingMessages.values());

        Collections.sort(sortedMessages, new MessageComparator(this));

        return sortedMessages;
    }

    public final void unsubscribe(final Handler subscriber)
    {
        if (subscriber == null)
        {
            throw new NullPointerException("ServiceQueue.unsubscribe() Handler cannot be NULL.");
        }
        synchronized (serviceLock)
        {
            subscribers.remove(subscriber);
        }
    }

    /**
     * The ordinal goes into what and also keys the pending map. serviceLock is held from the size
     * check through storing, so a message posted during a subscribe is either sent directly or
     * stored and then replayed.
     */
    public final void postToUi(final CloudEventType eventType, final Bundle bundle)
    {
        if (eventType == null)
        {
            throw new InvalidParameterException("ServiceQueue.postToUi() Type cannot be NULL");
        }
        Message msg = Message.obtain();
        msg.what = eventType.ordinal();
        msg.obj = bundle;
        synchronized (serviceLock)
        {
            if (subscribers.size() > 0)
            {
                Handler handler;
                // Each subscriber gets its own copy, a message can only be queued once
                for (Iterator it = subscribers.iterator(); it.hasNext(); handler.sendMessage(Message.obtain(msg)))
                {
                    handler = (Handler) it.next();
                }

            }
            else
            {
                synchronized (uiLock)
                {
                    msg.arg1 = messageCounter++;
                    pendingMessages.put(msg.what, msg);
                }
            }
        }
    }
}
