/*
 * Fills the rows of an album's song list from a cursor: newView inflates a row whose tag is a
 * MediaListItemHolder, and bindView turns the cursor's current row into a Track and writes its
 * name and duration into that holder. Playback state comes from the MusicService that the hosting
 * MusicAlbumActivity returns, and the checked state comes from the selection host. Both are read
 * on every bind, so a row shows a change only after the list binds it again. Every visibility is
 * set on each bind, because a recycled row keeps whatever the previous row left.
 */
package com.ixvoza.cloud.ui.media.music;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.media.MediaListItemHolder;
import com.ixvoza.cloud.utils.DateUtils2;

import java.util.List;

/**
 * Adapter for songs list.
 */
public class AlbumSongListAdapter extends CursorAdapter {

    /**
     * Kept apart from the context that bindView receives because bindView casts it to
     * MusicAlbumActivity, so the constructor must be given that activity.
     */
    private Context activityContext;

    /**
     * Supplies the checked items, which bindView compares with each row's playlist id; a null list
     * leaves every row unchecked.
     */
    private SelectionHost menuCallback;

    /**
     * Constructor with additional callback reference.
     *
     * @param context      context parameter.
     * @param c            cursor to be bound to view.
     * @param autoRequery  whether to requery cursor when adapter changes.
     * @param menuCallback callback listener.
     */
    public AlbumSongListAdapter(Context context, Cursor c, boolean autoRequery, SelectionHost menuCallback) {
        super(context, c, autoRequery);
        this.activityContext = context;
        this.menuCallback = menuCallback;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The view's tag must be a MediaListItemHolder.
        MediaListItemHolder holder = (MediaListItemHolder) view.getTag();
        // CursorAdapter moves the cursor to the row's position before it calls bindView, so this
        // reads only that row.
        Track track = RemoteFileDao.fromCursor(cursor);

        // Falls back to the file name when the track has no name.
        holder.title.setText(TextUtils.isEmpty(track.getTrackName()) ? track.getFilename() : track.getTrackName());
        // Formats the duration as minutes and seconds; text that comes out empty is replaced by
        // the unknown-duration string.
        String duration = context.getString(R.string.music_album_song_duration, (Object[]) DateUtils2.toMinutesAndSeconds
                (track.getDuration()));
        if (TextUtils.isEmpty(duration)) {
            duration = context.getString(R.string.music_item_unknown_duration);
        }
        holder.subtitle.setText(duration);
        // Subtitle and time get the same text, but the subtitle is hidden just below.
        holder.time.setText(duration);

        // Thumbnail and subtitle stay hidden in this list, so only the title, the time and the
        // playback markers show.
        holder.thumbnail.setBackgroundColor(0xFFF4F4F4);
        holder.thumbnail.setVisibility(View.GONE);
        holder.subtitle.setVisibility(View.GONE);

        // The context must be a MusicAlbumActivity or this cast fails. The service is null until
        // bound, and then neither marker shows.
        MusicService musicService = ((MusicAlbumActivity) activityContext).syncProgressState();
        Track playingTrack = null;
        Track pausedTrack = null;
        if (musicService != null) {
            playingTrack = musicService.getPlayingTrack();
            pausedTrack = musicService.getPausedTrack();
        }

        // The now-playing icon replaces the time when the playing track is not from a playlist and
        // matches this row's album id and playlist id.
        if ((playingTrack != null) && (playingTrack.getPlaylistName() == null)
                && (playingTrack.getAlbumId() == track.getAlbumId())
                && (playingTrack.getPlaylistId() == track.getPlaylistId())) {
            // INVISIBLE rather than GONE keeps the row's layout from shifting when the icon and
            // the time swap places.
            holder.nowPlayingIcon.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.INVISIBLE);
        } else {
            holder.nowPlayingIcon.setVisibility(View.INVISIBLE);
            holder.time.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.list_item_selector);
        }

        // The same match on the paused track shows the progress marker and also hides the time.
        if ((pausedTrack != null) && (pausedTrack.getPlaylistName() == null)
                && (pausedTrack.getAlbumId() == track.getAlbumId())
                && (pausedTrack.getPlaylistId() == track.getPlaylistId())) {
            holder.nowPlayingProgress.setVisibility(View.VISIBLE);
            // When both the playing and the paused track match, the time stays hidden, because
            // this branch never makes it visible again.
            holder.time.setVisibility(View.INVISIBLE);
        } else {
            holder.nowPlayingProgress.setVisibility(View.INVISIBLE);
        }

        // Checked rows are matched by playlist id. This colour replaces the selector background
        // set above.
        List selectedFiles = menuCallback.getItems();
        view.setBackgroundColor(context.getResources().getColor(
                (selectedFiles != null) && selectedFiles.contains(track.getPlaylistId()) ? R.color.checked :
                        R.color.vf_transparent));

        // Controls show on every row, whatever its playback or checked state.
        holder.controls.setVisibility(View.VISIBLE);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every row uses the same layout, so CursorAdapter can recycle any row view for any
        // position.
        return MediaListItemHolder.inflateView(inflater, R.layout.media_list_details_item);
    }
}
