/*
 * Plays a list of tracks through a single MediaPlayer and keeps a foreground notification whose
 * previous, next and stop buttons send commands back through onStartCommand. play sets the list
 * and index; startPlayback loads the current track, takes audio focus and prepares asynchronously;
 * PreparedListener starts it, while CompletionListener and ErrorListener call playNext to move on.
 * The package-private player, playlist, index, listener list and preparing flag are shared with
 * those listener classes. The static bound flag decides whether stopping also releases the player
 * and Wi-Fi lock.
 */
package com.ixvoza.cloud.service.music;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.ThumbnailLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Handed to every binding client by onBind.
     */
    private final IBinder binder = new LocalBinder(this);

    /*
     * Media Player
     */
    MediaPlayer           mediaPlayer        = null;

    /**
     * Reused for every update; alert-once keeps redraws from sounding again.
     */
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Index of the current track in playlist; hasPrevious and hasNext keep moves within 0 to size
     * - 1.
     */
    int                   currentIndex       = 0;
    /**
     * Untyped list whose elements are cast to Track wherever they are read.
     */
    List playlist     = new ArrayList();

    private WifiManager.WifiLock wifiLock    = null;

    private Intent        contentIntent;

    /**
     * Static, set by onBind and cleared by onUnbind; stop and resetPlayer release the player only
     * while no client is bound.
     */
    private static boolean isBound      = false;

    List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();

    /**
     * True from prepareAsync until onPrepared or an error; regaining focus will not start the
     * player while it is set.
     */
    boolean preparing = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String command = intent.getStringExtra("extra_command");

            if (command != null)
            {
                if (command.equals("command_prev"))
                {
                    AppLogger.info("Previous command received");
                    playPrevious();
                }
                else if (command.equals("command_next"))
                {
                    AppLogger.info("Next command received");
                    playNext();
                }
                else if (command.equals("command_stop"))
                {
                    AppLogger.info("Stop command received");
                    stop();
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Makes a new idle player only when none exists, so callers can run after releasePlayer nulled
     * it.
     */
    private void ensureMediaPlayer()
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
        }
    }

    /**
     * position must be a valid index into the new list, since get throws otherwise. The player is
     * stopped and reset to idle because setDataSource is only allowed there; the notification is
     * drawn with stop disabled until the track is prepared.
     */
    public void play(List playlist, final int position, final Intent contentIntent)
    {
        ensureMediaPlayer();

        this.playlist = playlist;
        this.currentIndex = position;

        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();

        preparing = false;

        this.contentIntent = contentIntent;
        updateNotification((Track) playlist.get(position), hasPrevious(), hasNext(), false);

        startPlayback();
    }

    final boolean hasPrevious()
    {
        return currentIndex > 0;
    }

    final boolean hasNext()
    {
        // Example: with 3 tracks, index 1 gives 2 < 3, true; index 2 gives 3 < 3, false.
        return currentIndex + 1 < playlist.size();
    }

    private void startPlayback()
    {
        acquireLocks();

        Track track = (Track) playlist.get(currentIndex);

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            try
            {
                mediaPlayer.setDataSource(track.getMediaUrl());
            }
            catch (IllegalStateException e)
            {
                // setDataSource throws this outside the idle state; resetting once and retrying
                // covers a player left in another state.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(track.getMediaUrl());
            }

            // New listeners per track; the prepared listener carries the track so the notification
            // shows the one actually loaded.
            mediaPlayer.setOnPreparedListener(new PreparedListener(this, track));
            mediaPlayer.setOnErrorListener(new ErrorListener(this));
            mediaPlayer.setOnCompletionListener(new CompletionListener(this));

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // prepareAsync runs only once focus is granted; without focus the service stops
            // instead of playing.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                AppLogger.info("prepareAsync");
                mediaPlayer.prepareAsync();
                preparing = true;

                for (PlaybackListener playbackListener : listeners)
                {
                    playbackListener.onPlaybackPreparing();
                }
            }
            else
            {
                AppLogger.info("Unable to get audio focus... cannot play");
                stop();
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as an IOException from setDataSource, skips to the next
            // track; playNext stops at the list's end or when streaming isn't allowed.
            AppLogger.error("Unable to play track: " + track.getTrackName(), e);
            playNext();
        }
    }

    /**
     * Abandons focus, halts playback, tells listeners and removes the foreground notification; the
     * player and Wi-Fi lock are released only when no client is bound.
     */
    public void stop()
    {
        ensureMediaPlayer();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);

        preparing = false;
        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }

        for (PlaybackListener playbackListener : listeners)
        {
            playbackListener.onPlaybackStopped();
        }

        stopForeground(true);

        if (!isBound)
        {
            releasePlayer();
        }
    }

    /**
     * Like stop, but returns the player to idle and does not abandon audio focus.
     */
    public void resetPlayer()
    {
        ensureMediaPlayer();

        preparing = false;

        mediaPlayer.reset();

        for (PlaybackListener playbackListener : listeners)
        {
            playbackListener.onPlaybackStopped();
        }

        stopForeground(true);

        if (!isBound)
        {
            releasePlayer();
        }
    }

    /**
     * Returns true only when a following track began loading. The network check comes first, so a
     * refusal stops playback even mid-list; at the end of the list playback stops unless the
     * player is still playing, in which case nothing changes.
     */
    public boolean playNext()
    {
        ensureMediaPlayer();

        preparing = false;

        if (!isAllowedToAdvance())
        {
            stop();
            return false;
        }

        if (hasNext())
        {
            currentIndex += 1;
            mediaPlayer.reset();

            updateNotification((Track) playlist.get(currentIndex), hasPrevious(), hasNext(), false);

            for (PlaybackListener playbackListener : listeners)
            {
                playbackListener.onPlaybackStopped();
            }

            startPlayback();
            return true;
        }
        else if (!mediaPlayer.isPlaying())
        {
            stop();
            return false;
        }

        return false;
    }

    /**
     * Asks the application's network state manager whether streaming is allowed for this context
     * now.
     */
    private boolean isAllowedToAdvance()
    {
        CloudApplication cloudApplication = CloudApplication.getInstance();

        return cloudApplication.getNetworkStateManager().isStreamingAllowed(this);
    }

    /**
     * No network check, unlike playNext; at the first track it returns false and leaves playback
     * untouched.
     */
    public boolean playPrevious()
    {
        preparing = false;

        ensureMediaPlayer();

        if (hasPrevious())
        {
            currentIndex -= 1;
            mediaPlayer.reset();

            updateNotification((Track) playlist.get(currentIndex), hasPrevious(), hasNext(), false);

            for (PlaybackListener playbackListener : listeners)
            {
                playbackListener.onPlaybackStopped();
            }

            startPlayback();
            return true;
        }
        return false;
    }

    /**
     * Can run more than once, as shutdown followed by onDestroy does: the null check and the
     * lock's isHeld check make later calls skip the player and the lock.
     */
    private void releasePlayer()
    {
        preparing = false;

        stopForeground(true);
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulled after release so ensureMediaPlayer builds a fresh player next time, since a
            // released player can't be reused.
            mediaPlayer = null;
        }

        releaseWifiLock();
    }

    public void shutdown()
    {
        releasePlayer();
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        releasePlayer();
    }

    /**
     * setWakeMode makes the player hold a partial wake lock while playing. The Wi-Fi lock is
     * created once and acquired only if not held, because it is reference-counted by default and
     * releaseWifiLock releases it once.
     */
    private void acquireLocks()
    {
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        if (wifiLock == null)
        {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "cloud music player wifi lock");
        }

        if (!wifiLock.isHeld())
        {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLock()
    {
        if ((wifiLock != null) && wifiLock.isHeld())
        {
            wifiLock.release();
        }
    }

    /**
     * Rebuilds the foreground notification for track with a compact layout and, on API 16 and
     * later, an expanded one. contentIntent must already be set by play or refreshPlaylist. The
     * current time as request code gives each update a new pending intent, and startForeground
     * with id 100 replaces the previous notification while keeping the service in the foreground.
     */
    @SuppressLint("NewApi")
    final void updateNotification(final Track track, final boolean prevEnabled, final boolean nextEnabled, final boolean stopEnabled)
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setOnlyAlertOnce(true);
        }

        notificationBuilder.setSmallIcon(R.drawable.icn_notification_logo);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.music_notification);
        bindNotificationViews(views, track, false, prevEnabled, nextEnabled, stopEnabled);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);

        Notification notification = notificationBuilder.build();

        if (Build.VERSION.SDK_INT >= 16)
        {
            RemoteViews bigLayout = new RemoteViews(getPackageName(), R.layout.music_notification_big);
            bindNotificationViews(bigLayout, track, true, prevEnabled, nextEnabled, stopEnabled);
            notification.bigContentView = bigLayout;
        }

        notification.contentView = views;

        startForeground(100, notification);
    }

    /**
     * Redraws only when the given list equals the current one element by element and the index is
     * still in range; the stop button is enabled in that redraw.
     */
    public void refreshPlaylist(final Intent contentIntent, final List playlist)
    {
        this.contentIntent = contentIntent;

        if ((this.playlist != null) && (currentIndex < this.playlist.size()))
        {
            if ((playlist != null) && this.playlist.equals(playlist))
            {
                updateNotification((Track) this.playlist.get(currentIndex), hasPrevious(), hasNext(), true);
            }
        }
    }

    /**
     * large selects album-art size and placeholder. Controls are wired only on API 11 and later;
     * earlier versions hide the controls container.
     */
    private void bindNotificationViews(RemoteViews views, Track track, boolean large, boolean prevEnabled, boolean nextEnabled, boolean stopEnabled)
    {
        Bitmap iconBitmap = null;

        if (track != null)
        {
            iconBitmap = loadAlbumArt(track, large);
        }

        if (iconBitmap != null)
        {
            views.setImageViewBitmap(R.id.image, iconBitmap);
            views.setInt(R.id.image, "setBackgroundColor", 0);
        }
        else
        {
            if (large)
            {
                views.setImageViewResource(R.id.image, R.drawable.icn_album_large);
            }
            else
            {
                views.setImageViewResource(R.id.image, R.drawable.icn_album);
            }
            // 0xFFDDDDDD
            views.setInt(R.id.image, "setBackgroundColor", -2236963);
        }

        String title = "";
        String subTitle = "";
        if (track != null)
        {
            title = track.getTrackName();
            if (TextUtils.isEmpty(title))
            {
                // fall back to the file name without its extension
                String name = track.getFilename();
                // Examples: song.mp3 gives song; .hidden has its dot at 0 and stays whole; a name
                // without a dot stays as it is.
                int extensionIndex = name.lastIndexOf(".");
                title = extensionIndex > 0 ? name.substring(0, extensionIndex) : name;
            }
            subTitle = track.getArtist();
            if (TextUtils.isEmpty(subTitle))
            {
                subTitle = getResources().getString(R.string.music_item_unknown_artist);
            }
        }

        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.sub_title, subTitle);

        if (Build.VERSION.SDK_INT >= 11)
        {

            Intent prevIntent = new Intent(this, MusicService.class);
            prevIntent.putExtra("extra_command", "command_prev");
            // Each button and size has its own request code, because extras are ignored when
            // matching pending intents; a shared code would let FLAG_UPDATE_CURRENT overwrite one
            // button's command with another's.
            views.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(this, large ? 26 : 22, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setBoolean(R.id.prev, "setEnabled", prevEnabled);

            Intent nextIntent = new Intent(this, MusicService.class);
            nextIntent.putExtra("extra_command", "command_next");
            views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, large ? 27 : 23, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setBoolean(R.id.next, "setEnabled", nextEnabled);

            Intent stopIntent = new Intent(this, MusicService.class);
            stopIntent.putExtra("extra_command", "command_stop");
            views.setOnClickPendingIntent(R.id.stop, PendingIntent.getService(this, large ? 28 : 24, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setBoolean(R.id.stop, "setEnabled", stopEnabled);
        }
        else
        {
            views.setViewVisibility(R.id.controls, View.GONE);
        }

    }

    /**
     * Builds the thumbnail key from path and file name, adding a slash only when path lacks one:
     * /Music with a.mp3 gives /Music/a.mp3. The image loader's disc cache is checked for the large
     * alternate, then the square alternate, then the default thumbnail key; the first existing
     * file is decoded and scaled to a square of 104 or 64 dp. Returns null when none exists or
     * decoding fails.
     */
    private Bitmap loadAlbumArt(final Track track, final boolean large)
    {
        int size = dpToPx(this, large ? 104 : 64);

        final String repository = track.getRepository();

        final String path = track.getPath();
        final String name = track.getFilename();
        final String thumbnailUri = track.getThumbnail();

        StringBuffer buffer = new StringBuffer();
        buffer.append(path);
        if (!path.endsWith("/"))
        {
            buffer.append("/");
        }
        buffer.append(name);

        final String fullUri = ThumbnailLoader.bridatoThumbnailUri(track.getLargeAlternateId(), repository, buffer.toString());
        final String fallbackUri = ThumbnailLoader.bridatoThumbnailUri(track.getSquareAlternateId(), repository, buffer.toString());

        File cachedFile = ImageLoader.getInstance().getDiscCache().get(fullUri);
        if ((cachedFile == null) || !cachedFile.exists())
        {
            cachedFile = ImageLoader.getInstance().getDiscCache().get(fallbackUri);
        }
        if ((cachedFile == null) || !cachedFile.exists())
        {
            cachedFile = ImageLoader.getInstance().getDiscCache().get("default_bridato_thumbnail://" + thumbnailUri);
        }

        if ((cachedFile != null) && cachedFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
            if (bitmap != null)
            {
                return Bitmap.createScaledBitmap(bitmap, size, size, false);
            }
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        isBound = true;
        return binder;
    }

    /**
     * Returning false asks not to receive onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        isBound = false;
        return false;
    }

    /**
     * Gain resumes a paused player unless a prepare is pending, or creates an idle one if it was
     * released, and restores full volume after ducking; permanent loss stops playback; transient
     * loss pauses; a duckable loss drops the volume to 0.1.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
        case AudioManager.AUDIOFOCUS_GAIN:
        {
            if (mediaPlayer == null)
            {
                ensureMediaPlayer();
            }
            else if (!mediaPlayer.isPlaying() && !preparing)
            {
                mediaPlayer.start();

                for (PlaybackListener listener : listeners)
                {
                    listener.onPlaybackResumed();
                }
            }

            mediaPlayer.setVolume(1.0f, 1.0f);
            break;
        }

        case AudioManager.AUDIOFOCUS_LOSS:
        {
            stop();
            break;
        }

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
            }
            break;
        }

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.setVolume(0.1f, 0.1f);
            }
            break;
        }
        }
    }

    public static boolean isServiceRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (MusicService.class.getCanonicalName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-null only while audio is actually playing.
     */
    public Track getPlayingTrack()
    {
        if ((mediaPlayer != null) && mediaPlayer.isPlaying())
        {
            return (Track) playlist.get(currentIndex);
        }

        return null;
    }

    /**
     * Returns the current track while a prepare is pending, that is while preparing is set and the
     * player isn't playing.
     */
    public Track getPausedTrack()
    {
        if ((mediaPlayer != null) && !mediaPlayer.isPlaying() && preparing)
        {
            return (Track) playlist.get(currentIndex);
        }

        return null;
    }

    public void addListener(final PlaybackListener playbackListener)
    {
        listeners.add(playbackListener);
    }

    public void removeListener(final PlaybackListener playbackListener)
    {
        listeners.remove(playbackListener);
    }

    /**
     * Example: at density 2.0, 64 dp gives 128 pixels.
     */
    public static int dpToPx(Context context, float dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
