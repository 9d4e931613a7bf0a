/*
 * A Binder that carries a reference to FileSystemObserverService for clients that bind to it.
 */
package com.ixvoza.cloud.utils;

import android.os.Binder;

public class LocalBinder extends Binder {

    final FileSystemObserverService service;

    public LocalBinder(FileSystemObserverService fileobserverservice) {
        service = fileobserverservice;
    }
}
