/*
 * Shows a long toast with the given message using the engine's context; DownloadEngine posts it to
 * the main looper.
 */
package com.ixvoza.cloud.service.download;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final DownloadEngine engine;
    final String message;

    ToastRunnable(DownloadEngine engine, String text) {
        super();
        this.engine = engine;
        this.message = text;
    }

    @Override
    public void run() {
        Toast.makeText(engine.context, message, Toast.LENGTH_LONG).show();
    }
}
