/*
 * Drag-sortable list adapter for playlist elements. bindView builds a Track from the current row
 * and reads raw columns, fills title and subtitle by the adapter's mime type (track metadata for
 * audio, size and relative date otherwise) and loads the thumbnail. It then asks the music
 * service, reached only through a MusicActivity context, whether this row's playlist is playing or
 * paused, and last applies the selection background, controls and drag handle from SelectionHost
 * and EditModeCallback. The paused check feeds nowPlaying, which the controls step reads, so that
 * order matters.
 */
package com.ixvoza.cloud.ui.media;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortCursorAdapter;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.files.FileUtils;
import com.ixvoza.cloud.ui.media.music.MusicActivity;
import com.ixvoza.cloud.utils.DateUtils2;
import com.ixvoza.cloud.utils.IconResolver;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.util.List;

/**
 * This class manage ListView
 *
 */
public class PlaylistElementListAdapter extends DragSortCursorAdapter {

	private String mimeType;

	/**
	 * Built once from the constructor's context and reused for every new row.
	 */
	private LayoutInflater inflater = null;
	private SelectionHost selectionManager;
	/**
	 * Asked for edit mode several times within each bind.
	 */
	private EditModeCallback editMode;
    /**
     * Used only for the MusicActivity check. Inside bindView, strings and colors come from the
     * context parameter, which shadows this field.
     */
    private Context context;
	
	public PlaylistElementListAdapter(Context context, Cursor c,
			String mimeType, SelectionHost selectionManager, EditModeCallback editMode)
	{
		super(context, c, false);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
		this.mimeType = mimeType;
		this.selectionManager = selectionManager;
		this.editMode = editMode;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		MediaListItemHolder holder = (MediaListItemHolder) view.getTag();
		// readElement reads the current row of the same cursor, so the cursor must not be moved
		// before the columns below are read.
		Track track = PlaylistElementsDao.readElement(cursor);
        final String repo = cursor.getString(PlaylistElementsColumns.REPOSITORY.ordinal());
        final String path = cursor.getString(PlaylistElementsColumns.PATH.ordinal());
        final String name = cursor.getString(PlaylistElementsColumns.NAME.ordinal());
		// THUMBNAIL is looked up by name, while the other columns use ordinals, so both must agree
		// with the projection.
		final String urlId = cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.THUMBNAIL.toString()));
		StringBuffer sb = new StringBuffer();
		sb.append(path);
		// A slash is added only when missing. "/Music" and "/Music/" with "a.mp3" both give
		// "/Music/a.mp3". path must be non-null.
		if(!path.endsWith("/")) {
			sb.append("/");
		}
		sb.append(name);
		final String mime = mimeType;
		// mimeType must be non-null. Audio rows show track metadata with "unknown" fallbacks, and
		// all other types show the file name, size and date.
		if (mime.startsWith("audio/")){
			final String trackName = track.getTrackName();
			// Example: an empty track name shows the file name instead.
			holder.title.setText(TextUtils.isEmpty(trackName) ? track.getFilename() : trackName);
            final String trackAlbum = track.getAlbum();
            final String album = TextUtils.isEmpty(trackAlbum) ? context.getString(R.string.music_item_unknown_album) : trackAlbum;
            final String trackArtist = track.getArtist();
            final String artist = TextUtils.isEmpty(trackArtist) ? context.getString(R.string.music_item_unknown_artist) : trackArtist;
			// Album and artist, with their "unknown" fallbacks, are formatted into one string
			// resource.
			holder.subtitle.setText(context.getString(R.string.music_item_album_and_artist,album,artist));
		}else{
			final String size = FileUtils.formatFileSize(context, cursor.getLong(PlaylistElementsColumns.BYTE_SIZE.ordinal()));
			// The timestamp is read as a long and shown as relative time next to the formatted
			// size.
			final Long date = cursor.getLong(PlaylistElementsColumns.TIMESTAMP.ordinal());
			holder.title.setText(name);
			// The formatted resource is parsed as HTML, so markup in it is rendered.
			holder.subtitle.setText(Html.fromHtml(context.getString(R.string.media_listitem_size_and_syncdate, size,DateUtils2.formatRelativeTime(context, date))));
		}

		// The square alternate id comes from the Track, while the other thumbnail inputs come from
		// raw columns.
		final String squareAltId = track.getSquareAlternateId();
		
		final int placeholder = IconResolver.getIconResource(mime, R.drawable.icn_file_generic);
		
		ThumbnailLoader.displayThumbnail(
				holder.thumbnail,
				placeholder,
				squareAltId,
				repo,
				sb.toString(),
				urlId
				);

        boolean nowPlaying = false;
        Track playingTrack = null;
        Track pausedTrack = null;
        MusicService musicService = null;
        // Only a MusicActivity context gives a music service. Without one, no row is marked as
        // playing or paused.
        if (this.context instanceof MusicActivity) {
            musicService = ((MusicActivity) this.context).getMusicService();
        }
        if (musicService != null) {
            playingTrack = musicService.getPlayingTrack();
            pausedTrack = musicService.getPausedTrack();
        }
        // A row counts as playing when both its playlist name and playlist id match. Edit mode
        // always suppresses the marker.
        nowPlaying = playingTrack != null && playingTrack.getPlaylistName() != null && playingTrack.getPlaylistName().equals(track.getPlaylistName()) && playingTrack.getPlaylistId() == track.getPlaylistId() && !editMode.isEditMode();
        if (nowPlaying) {
            holder.nowPlayingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.nowPlayingIcon.setVisibility(View.INVISIBLE);
            view.setBackgroundResource(R.drawable.list_item_selector);
        }

        // a paused track also keeps the controls visible
		boolean songPaused = pausedTrack != null && pausedTrack.getPlaylistName() != null && pausedTrack.getPlaylistName().equals(track.getPlaylistName()) && pausedTrack.getPlaylistId() == track.getPlaylistId() && !editMode.isEditMode();
        if (songPaused) {
            // Setting nowPlaying here keeps the controls visible for a paused row below.
            nowPlaying = true;
			// The progress view, not the icon, marks the paused row.
			holder.nowPlayingProgress.setVisibility(View.VISIBLE);
        } else {
			holder.nowPlayingProgress.setVisibility(View.INVISIBLE);
        }

        List<Long> checkedItemIds = selectionManager.getItems();
		// Selection is keyed by playlist id, not by cursor row id.
		final boolean isChecked = checkedItemIds != null && checkedItemIds.contains(track.getPlaylistId());
		// From here on, the local boolean shadows the callback field.
		final boolean editMode = this.editMode.isEditMode();
		// Applied last, so it decides the row's final background: checked rows get R.color.checked
		// and all others are transparent.
		view.setBackgroundColor(context.getResources().getColor(
				isChecked ?
						R.color.checked :
						R.color.vf_transparent));
		// Controls are hidden only when the list is not being edited and the row is neither
		// playing nor paused.
		holder.controls.setVisibility(!editMode && !nowPlaying ? View.GONE : View.VISIBLE);
		// The drag handle shows only in edit mode, which also keeps the controls visible.
		holder.dragHandle.setVisibility( editMode ? View.VISIBLE : View.GONE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// This uses the inflater built from the constructor's context, not the context passed in
		// here.
		return MediaListItemHolder.inflateView(inflater, R.layout.media_list_details_item);
	}
}
