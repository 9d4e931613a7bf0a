/*
 * Returned from onBind so clients in the same process can call the service object directly.
 */
package com.ixvoza.cloud.service.music;

import android.os.Binder;

public class LocalBinder extends Binder
{
    final MusicService service;

    public LocalBinder(MusicService musicService)
    {
        service = musicService;
    }

    public MusicService getService()
    {
        return service;
    }
}
