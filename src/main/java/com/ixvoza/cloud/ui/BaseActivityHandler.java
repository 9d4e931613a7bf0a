/*
 * Relays each UI-queue message to its BaseActivity's dispatchMessage on the handler's looper
 * thread. When a SHOW_DIALOG message arrives without a payload, it logs a warning first.
 */
package com.ixvoza.cloud.ui;

import android.os.Handler;
import android.os.Message;

import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CloudEventType;

class BaseActivityHandler extends Handler {

    final BaseActivity activity;

    /**
     * Default constructor.
     */
    BaseActivityHandler(final BaseActivity baseActivity) {
        super();
        activity = baseActivity;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void handleMessage(final Message message) {
        // The message is still dispatched, so onCreateDialog then shows its fallback text.
        if (message.what == CloudEventType.SHOW_DIALOG.ordinal() && message.obj == null) {
            AppLogger.warn("BaseActivity.Handler.handleMessage() ERROR");
        }
        activity.dispatchMessage(message);
    }
}
