/*
 * Tells each playback listener the finished track stopped, then asks the service to advance, which
 * starts the next track or stops at the list's end.
 */
package com.ixvoza.cloud.service.music;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener
{

    final MusicService service;

    CompletionListener(MusicService service)
    {
        this.service = service;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        for (PlaybackListener playbackListener : service.listeners)
        {
            playbackListener.onPlaybackStopped();
        }

        service.playNext();
    }
}
