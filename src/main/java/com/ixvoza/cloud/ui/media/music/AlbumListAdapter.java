/*
 * Binds album rows from a cursor into list items, filling the album title, album artist, a
 * thumbnail, a now-playing marker and alphabetical section dividers. Each bindView reads the
 * current row and asks the hosting MusicActivity's MusicService for the playing track. It then
 * steps the cursor back one row to compare first letters before stepping forward again.
 */
package com.ixvoza.cloud.ui.media.music;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.model.Track;
import com.ixvoza.cloud.service.music.MusicService;
import com.ixvoza.cloud.ui.media.MediaListItemHolder;
import com.ixvoza.cloud.utils.ThumbnailLoader;

import java.io.File;

public class AlbumListAdapter extends CursorAdapter {

	/**
	 * Cast to MusicActivity in bindView, so the adapter must be built with that activity as its
	 * context.
	 */
	private Context context;

	public AlbumListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();

		MediaListItemHolder holder = (MediaListItemHolder) view.getTag();

		// An empty album is shown with the unknown-album label, but albumEmpty keeps the real
		// emptiness for the thumbnail and divider choices below.
		String album = cursor.getString(cursor.getColumnIndex(MediaItemColumn.ALBUM.toString()));
		boolean albumEmpty = TextUtils.isEmpty(album);
		if (albumEmpty) {
			album = context.getString(R.string.music_item_unknown_album);
		}

		// The thumbnail view remembers the album it last showed; a different album needs a placeholder first
		long temp = holder.thumbnail.getTag() == null ? 0 : (Long) holder.thumbnail.getTag();
		// Column is read by enum ordinal, so the projection must list columns in MediaItemColumn
		// order. A view never bound reads 0, so any nonzero id counts as a change.
		long albumId = cursor.getLong(MediaItemColumn.ALBUM_ID.ordinal());
		boolean invalid = albumEmpty || albumId != temp;
		holder.thumbnail.setTag(albumId);

		// The various-artists marker becomes the localized various-artists label, and an empty
		// value becomes unknown artist.
		String artist = cursor.getString(cursor.getColumnIndex("ALBUM_ARTIST"));
		if (TextUtils.isEmpty(artist)) {
			artist = context.getString(R.string.music_item_unknown_artist);
		} else if (artist.equals("##VARIOUS_ARTISTS##")) {
			artist = context.getString(R.string.music_album_various_artists);
		}

		holder.title.setText(album);
		holder.subtitle.setText(artist);

		String ownerAlternateId = cursor.getString(cursor.getColumnIndex(MediaItemColumn.SQUARE_ALTERNATE
				.toString()));
		String repository = cursor.getString(cursor.getColumnIndex(MediaItemColumn.REPOSITORY.toString()));
		String path = cursor.getString(MediaItemColumn.PARENT_PATH.ordinal());
		String fileName = cursor.getString(MediaItemColumn.NAME.ordinal());
		String thumbnail = cursor.getString(cursor.getColumnIndex(MediaItemColumn.THUMBNAIL.toString()));

		if (albumEmpty) {
			holder.thumbnail.setImageResource(R.drawable.icn_album);
		} else {
			// A changed album loads with the album icon as placeholder so the previous album's art
			// isn't left showing. Rebinding the same album skips the placeholder.
			if (invalid) {
				ThumbnailLoader.displayThumbnailScaled(holder.thumbnail, R.drawable.icn_album, ownerAlternateId,
						repository, new File(path, fileName).getAbsolutePath(), null, ImageView.ScaleType.FIT_CENTER,
						thumbnail);
			} else {
				ThumbnailLoader.displayBridatoThumbnail(holder.thumbnail, ownerAlternateId, repository, new File(path,
						fileName).getAbsolutePath(), ImageView.ScaleType.FIT_CENTER, thumbnail);
			}
		}

		Track playingTrack = null;
		MusicService musicService = ((MusicActivity) this.context).getMusicService();
		if (musicService != null) {
			playingTrack = musicService.getPlayingTrack();
		}

		boolean isPlaying = false;
		// Only tracks not started from a playlist mark an album, matched by id; a track with album
		// id 42 and no playlist name lights the row whose ALBUM_ID is 42.
		if (playingTrack != null && playingTrack.getPlaylistName() == null && playingTrack.getAlbumId() == albumId) {
			isPlaying = true;
			holder.nowPlayingIcon.setVisibility(View.VISIBLE);
		} else {
			holder.nowPlayingIcon.setVisibility(View.INVISIBLE);
			view.setBackgroundResource(R.drawable.list_item_selector);
		}

		holder.controls.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

		String sortCategory = "";
		String sortCategoryPrev = "";

		// albumEmpty is checked because album now holds the unknown label, so empty albums get an
		// empty category rather than that label's first letter.
		if (!TextUtils.isEmpty(album) && !albumEmpty) {
			sortCategory = album.substring(0, 1).toUpperCase(context.getResources().getConfiguration().locale);
		}

		// moveToNext returns the cursor to this row after the peek at the previous album.
		boolean columnExists = cursor.moveToPrevious();
		if (columnExists) {
			album = cursor.getString(MediaItemColumn.ALBUM.ordinal());
			if (!TextUtils.isEmpty(album)) {
				sortCategoryPrev = album.substring(0, 1).toUpperCase(
						context.getResources().getConfiguration().locale);
			}
			cursor.moveToNext();
		}

		// After "Abbey Road", "Animals" also gives "A" and hides the divider, while "Blue" shows a
		// "B" divider; the first row has no previous row and always shows one.
		if (sortCategory.equals(sortCategoryPrev) && columnExists) {
			holder.sortDividerText.setVisibility(View.GONE);
			holder.sortDividerLineBottom.setVisibility(View.GONE);
			holder.sortDividerLineTop.setVisibility(View.GONE);
		} else {
			holder.sortDividerText.setText(sortCategory);
			holder.sortDividerText.setVisibility(View.VISIBLE);
			holder.sortDividerLineBottom.setVisibility(View.VISIBLE);
			holder.sortDividerLineTop.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// bindView casts the view's tag to MediaListItemHolder, so the inflated view must carry
		// one.
		return MediaListItemHolder.inflateView(LayoutInflater.from(context), R.layout.media_list_details_item);
	}

}
