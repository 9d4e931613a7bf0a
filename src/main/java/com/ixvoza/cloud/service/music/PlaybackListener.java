/*
 * Callbacks the service and its player listeners send as playback state changes.
 */
package com.ixvoza.cloud.service.music;

public interface PlaybackListener
{

    public void onPlaybackPreparing();

    public void onPlaybackStarted();

    public void onPlaybackResumed();

    public void onPlaybackError();

    public void onPlaybackStopped();

}
