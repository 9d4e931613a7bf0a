/*
 * Orders Android Messages by ascending arg1, which UiQueue stamps with a running counter, so
 * sorting pending messages restores the order in which they were posted.
 */
package com.ixvoza.cloud.application;

import android.os.Message;

import java.util.Comparator;

class MessageComparator
    implements Comparator
{

    final UiQueue queue;

    MessageComparator(UiQueue uiqueue)
    {
        queue = uiqueue;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        Message message = (Message)obj;
        Message message1 = (Message)obj1;
        return compareMessages(message, message1);
    }

    public int compareMessages(Message message1, Message message2) {
        return message1.arg1 - message2.arg1;
    }
}
