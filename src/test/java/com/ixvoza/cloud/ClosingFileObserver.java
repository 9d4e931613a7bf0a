/*
 * Shadows FileObserver in Robolectric tests: stopping an observer runs the stock shadow's stop,
 * then closes the WatchService it holds in the private field watchService, reached by reflection.
 * An IOException from close is swallowed.
 */
package com.ixvoza.cloud;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.WatchService;

/**
 * Android's FileObserver gives its inotify instance back when it stops watching; Robolectric's keeps
 * it open until garbage collection, and the few a user may hold (128) run out after some tests.
 */
@Implements(FileObserver.class)
public class ClosingFileObserver extends ShadowFileObserver {
    @Implementation
    @Override
    protected void stopWatching() {
        // The stock stop runs first, so the shadow has finished its own stop before the service
        // under it is closed.
        super.stopWatching();
        try {
            ((WatchService) ReflectionHelpers.getField(this, "watchService")).close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
