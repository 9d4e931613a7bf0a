/*
 * Shuts down the music service during logout: IdentityEngine.logout binds MusicService with this
 * connection, and once the binder arrives the service is fetched through it and told to shut down.
 */
package com.ixvoza.cloud.service.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvoza.cloud.service.music.LocalBinder;
import com.ixvoza.cloud.service.music.MusicService;

class MusicServiceConnection implements ServiceConnection {

    final IdentityEngine engine;

    MusicServiceConnection(IdentityEngine whichEngine) {
        engine = whichEngine;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The cast holds only while MusicService hands back a LocalBinder from its bind; any other
        // binder type throws ClassCastException here.
        LocalBinder binder = (LocalBinder) service;
        MusicService musicService = binder.getService();
        musicService.shutdown();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
}
