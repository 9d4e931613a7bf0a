/*
 * A thread whose run opens the service's event store for writing; calling start, not run, keeps
 * that work off the calling thread.
 */
package com.ixvoza.lib.sec.service;

/**
 * Opens the event database off the caller's thread.
 */
final class StartupThread extends Thread {
    private final DefaultSecService service;

    StartupThread(DefaultSecService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.eventStore.openWritable();
    }
}
