/*
 * Hands a copy of each received message to CloudService.dispatchMessage, since the Looper recycles
 * the original after handleMessage returns while the worker reads it later.
 */
package com.ixvoza.cloud.service;

import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler {
    final CloudService service;

    ServiceHandler(CloudService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Message m = new Message();
        m.copyFrom(msg);
        service.dispatchMessage(m);
    }
}
