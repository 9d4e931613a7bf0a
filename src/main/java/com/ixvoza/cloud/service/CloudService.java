package com.ixvoza.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.ServiceQueue;
import com.ixvoza.cloud.application.SettingsStore;
import com.ixvoza.cloud.application.UiQueue;
import com.ixvoza.cloud.utils.AppLogger;

/**
 * Service that receives messages through its handler and processes them on a worker thread.
 */
public class CloudService extends Service {

    private final Handler handler;
    /**
     * Guards worker so that concurrent dispatchMessage calls never start two workers at once.
     */
    private final Object lock;

    private SettingsStore appSessionManager;

    private UiQueue cloudConfig;

    // Delivers messages to this service's handler while it is attached.
    private ServiceQueue messageDispatcher;

    private WorkerThread worker;

    public CloudService() {
        lock = new Object();
        handler = new ServiceHandler(this);
    }

    final void dispatchMessage(Message msg) {
        synchronized (lock) {
            // Dispatch the message to the current worker thread, or start a new one.
            if (worker == null || !worker.enqueue(msg)) {
                // A finished Thread cannot be started again, so a new worker is built. The message
                // is queued before start() because run() returns at once on an empty queue.
                worker = new WorkerThread(appSessionManager, cloudConfig, this);
                worker.enqueue(msg);
                worker.start();
            }
        }
    }

    // ------------------------------------------------------------------------
    // Base class methods
    // ------------------------------------------------------------------------

    // Service
    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; messages arrive only through the ServiceQueue handler.
        return null;
    }

    // Service
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.verbose("CloudService.onStart()");

        // START_NOT_STICKY: the service is not recreated if it is killed.
        return Service.START_NOT_STICKY;
    }

    // Service
    @Override
    public final void onCreate() {
        CloudApplication application = (CloudApplication) this.getApplication();
        AppLogger.verbose("CloudService.onCreate()");
        this.appSessionManager = application.getPreferences();
        this.cloudConfig = application.getUiQueue();
        this.messageDispatcher = application.getServiceQueue();
        // From here on, the application's ServiceQueue routes messages to this service's handler.
        this.messageDispatcher.attachHandler(handler);
        CloudApplication.getInstance().getCloudSync().checkLoginState();
        super.onCreate();
    }

    // Service
    @Override
    public final void onDestroy() {
        AppLogger.verbose("CloudService.onDestroy()");

        // Detaching stops messages from reaching this destroyed instance.
        this.messageDispatcher.attachHandler(null);
        super.onDestroy();
    }
}
