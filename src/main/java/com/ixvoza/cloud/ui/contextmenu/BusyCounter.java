/*
 * Shared counter of outstanding work, raised when work starts and lowered when it ends; isIdle is
 * true only at zero.
 */
package com.ixvoza.cloud.ui.contextmenu;

public class BusyCounter {
    private static BusyCounter instance;
    private int count;

    public static BusyCounter getInstance() {
        if (instance == null) {
            instance = new BusyCounter();
        }
        return instance;
    }

    public synchronized boolean isIdle() {
        return count == 0;
    }

    public synchronized void increment() {
        count += 1;
    }

    public synchronized void decrement() {
        count -= 1;
        // Clamped at zero, so extra decrements never leave the count negative.
        if (count < 0) {
            count = 0;
        }
    }
}
