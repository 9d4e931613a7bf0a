package com.ixvoza.cloud.ui.media.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvoza.cloud.service.music.LocalBinder;

/**
 * Callback for service binding.
 */
class MusicAlbumServiceConnection implements ServiceConnection {

    /**
     * Activity that uses this connection callback.
     */
    final MusicAlbumActivity activity;

    /**
     * Constructor with activity argument.
     *
     * @param activity instance of currently running activity.
     */
    MusicAlbumServiceConnection(MusicAlbumActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when a connection to the Service has been established, with the IBinder of the communication channel
     * to the service.
     * This method is invoked on the main thread of the process the connection has come from.
     *
     * @param name    component of connecting service.
     * @param service an object that can be used to get the service object and communicate with it.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        LocalBinder binder = (LocalBinder) service;
        // musicService is set before the flag and the listener, so anything they trigger already
        // finds the service.
        activity.musicService = binder.getService();
        activity.serviceBound = true;
        // MusicAlbumActivity.onStop removes this listener before unbinding.
        activity.musicService.addListener(activity.playbackListener);
    }

    /**
     * Called when a connection to the Service has been lost. This typically happens when the process hosting
     * the service has crashed or been killed.
     * This method is invoked on the main thread of the process the connection has come from.
     *
     * @param name component of connecting service.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared. Taps then no longer control playback, and onStop skips
        // unbinding; musicService keeps its last reference.
        activity.serviceBound = false;
    }

}
