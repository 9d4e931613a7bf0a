/*
 * Runs when asynchronous preparation of one track finishes: clears the service's preparing flag,
 * redraws the notification with stop enabled, starts the player and tells each listener playback
 * started.
 */
package com.ixvoza.cloud.service.music;

import android.media.MediaPlayer;

import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.utils.AppLogger;

class PreparedListener implements MediaPlayer.OnPreparedListener
{
    final MusicService service;

    /**
     * The track captured when loading began, shown in the notification instead of rereading the
     * playlist.
     */
    final Track        track;

    PreparedListener(final MusicService service, final Track track)
    {
        this.service = service;
        this.track = track;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        AppLogger.info("prepared");

        service.preparing = false;

        service.updateNotification(track, service.hasPrevious(), service.hasNext(), true);
        mediaPlayer.start();

        for (PlaybackListener playbackListener : service.listeners)
        {
            playbackListener.onPlaybackStarted();
        }

    }
}
