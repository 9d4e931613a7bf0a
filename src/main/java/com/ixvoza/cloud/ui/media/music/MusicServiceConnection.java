package com.ixvoza.cloud.ui.media.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvoza.cloud.service.music.LocalBinder;

/**
 * Callback for service binding with activity.
 */
class MusicServiceConnection implements ServiceConnection {

    /**
     * Activity that uses this connection callback.
     */
    final MusicActivity activity;

    /**
     * Constructor with activity argument.
     *
     * @param activity instance of currently running activity.
     */
    MusicServiceConnection(MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LocalBinder binder = (LocalBinder) service;
        // The service is stored before the listener is added to it.
        activity.musicService = binder.getService();
        activity.bound = true;
        activity.musicService.addListener(activity.playbackListener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; musicService keeps its last reference.
        activity.bound = false;
    }

}
