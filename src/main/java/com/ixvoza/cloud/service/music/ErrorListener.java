/*
 * Logs the failing track's URL, resets the player to idle, clears the preparing flag and skips to
 * the next track before reporting the error to each listener.
 */
package com.ixvoza.cloud.service.music;

import android.media.MediaPlayer;

import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.utils.AppLogger;

class ErrorListener implements MediaPlayer.OnErrorListener
{
    final MusicService service;

    ErrorListener(MusicService service)
    {
        this.service = service;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        AppLogger.info("unable to play: " + ((Track) service.playlist.get(service.currentIndex)).getMediaUrl());
        service.mediaPlayer.reset();

        service.preparing = false;

        service.playNext();

        for (PlaybackListener playbackListener : service.listeners)
        {
            playbackListener.onPlaybackError();
        }

        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
    }
}
