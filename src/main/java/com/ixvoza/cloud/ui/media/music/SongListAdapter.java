/*
 * Binds song rows from a cursor into list items, turning each row into a Track for the thumbnail,
 * title and album-and-artist subtitle. It marks playing or paused state, draws alphabetical
 * section dividers and tints rows selected through the SelectionHost. The cursor is stepped back
 * one row for the divider check and returned to this row before MediaBaseAdapter's bindView runs.
 */
package com.ixvoza.cloud.ui.media.music;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.ui.media.MediaBaseAdapter;
import com.ixvoza.cloud.ui.media.MediaListItemHolder;
import com.ixvoza.cloud.ui.media.PositionListener;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;
import java.util.List;

public class SongListAdapter extends MediaBaseAdapter {
	private Context context;
	/**
	 * Supplies selected ids; a row whose playlist id is among them is drawn with the checked
	 * colour.
	 */
	private SelectionHost contextMenu;

	public SongListAdapter(Context context, Cursor c, PositionListener positionListener, SelectionHost contextMenu) {
		super(context, c, positionListener);
		this.context = context;
		this.contextMenu = contextMenu;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();

		MediaListItemHolder holder = (MediaListItemHolder) view.getTag();

		Track track = RemoteFileDao.fromCursor(cursor);

		ThumbnailLoader.displayThumbnail(holder.thumbnail, R.drawable.icn_file_music, track.getSquareAlternateId(),
				track.getRepository(), new File(track.getPath(), track.getFilename()).getAbsolutePath(),
				track.getThumbnail());

		// An untitled track falls back to its file name, matching the divider letter chosen below.
		holder.title.setText(TextUtils.isEmpty(track.getTrackName()) ? track.getFilename() : track.getTrackName());

		String album = track.getAlbum();
		if (TextUtils.isEmpty(album)) {
			album = context.getString(R.string.music_item_unknown_album);
		}
		String artist = track.getArtist();
		if (TextUtils.isEmpty(artist)) {
			artist = context.getString(R.string.music_item_unknown_artist);
		}
		holder.subtitle.setText(context.getString(R.string.music_item_album_and_artist, album, artist));

		Track playingTrack = null;
		Track pausedTrack = null;
		// The adapter's context must be a MusicActivity; with no service yet, nothing is marked as
		// playing or paused.
		MusicService musicService = ((MusicActivity) this.context).getMusicService();
		if (musicService != null) {
			playingTrack = musicService.getPlayingTrack();
			pausedTrack = musicService.getPausedTrack();
		}

		boolean isPlaying = false;
		if (playingTrack != null && playingTrack.equals(track)) {
			isPlaying = true;
			holder.nowPlayingIcon.setVisibility(View.VISIBLE);
		} else {
			holder.nowPlayingIcon.setVisibility(View.INVISIBLE);
			view.setBackgroundResource(R.drawable.list_item_selector);
		}

		// A paused match also counts toward showing the controls and makes the progress view
		// visible.
		if (pausedTrack != null && pausedTrack.equals(track)) {
			isPlaying = true;
			holder.nowPlayingProgress.setVisibility(View.VISIBLE);
		} else {
			holder.nowPlayingProgress.setVisibility(View.INVISIBLE);
		}

		holder.controls.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

		// The cursor is moved back to this row after the check, whether or not this move succeeded.
		boolean columnExists = cursor.moveToPrevious();

		String category = null;
		// Category is the first letter of the track name, else of the file name, uppercased in the
		// current locale. With neither it stays null and no divider is shown.
		if (!TextUtils.isEmpty(track.getTrackName())) {
			category = track.getTrackName().substring(0, 1)
					.toUpperCase(context.getResources().getConfiguration().locale);
		} else if (!TextUtils.isEmpty(track.getFilename())) {
			category = track.getFilename().substring(0, 1)
					.toUpperCase(context.getResources().getConfiguration().locale);
		}

		// Dividers start hidden because a recycled view may still show one from an earlier row.
		holder.sortDividerText.setVisibility(View.GONE);
		holder.sortDividerLineTop.setVisibility(View.GONE);
		holder.sortDividerLineBottom.setVisibility(View.GONE);

		boolean sort = true;
		if (columnExists) {
			String prev = cursor.getString(MediaItemColumn.TITLE.ordinal());
			if (TextUtils.isEmpty(prev)) {
				prev = cursor.getString(MediaItemColumn.NAME.ordinal());
			}

			// A divider appears only when both letters exist and differ ignoring case; previous
			// "bolero" and current "Bach" give "b" and "B", so no divider. A previous row with no
			// title or name also suppresses it.
			if (!TextUtils.isEmpty(prev) && !TextUtils.isEmpty(category) && !category.equalsIgnoreCase(prev.substring(0, 1))) {
				sort = true;
			} else {
				sort = false;
			}
			cursor.moveToNext();
		} else {
			// With no previous row, sort stays true and the cursor, left before the first row by
			// the failed move, is put back on this row.
			cursor.moveToPosition(position);
		}

		if (sort && !TextUtils.isEmpty(category)) {
			holder.sortDividerText.setText(category);
			holder.sortDividerText.setVisibility(View.VISIBLE);
			holder.sortDividerLineBottom.setVisibility(View.VISIBLE);
			holder.sortDividerLineTop.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		}

		List<Long> playlistPlusList = contextMenu.getItems();
		// This colour replaces the selector background set above for non-playing rows.
		view.setBackgroundColor(context.getResources().getColor(
				(playlistPlusList != null && playlistPlusList.contains(track.getPlaylistId())) ? R.color.checked
						: R.color.vf_transparent));

		// Runs only once the cursor is back on this row.
		super.bindView(view, context, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return MediaListItemHolder.inflateView(LayoutInflater.from(context), R.layout.media_list_details_item);
	}

}
