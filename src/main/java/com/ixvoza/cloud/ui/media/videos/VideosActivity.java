/*
 * Video screen built on MediaBaseActivity, with three modes: all videos, the list of video
 * playlists, and the contents of one playlist. changeMode switches the mode, cancels this screen's
 * pending content requests, sets the loading indicator and reloads through MediaLoadTask.
 * queryCursor picks the database query for each mode, resetContent picks the adapter and the
 * dropdown label, and showEmptyState picks the empty-state text. Tapping a row in the playlist
 * list opens that playlist. Tapping a row in another mode plays the video, or shows an error when
 * the video is at or above the streaming size limit. Back presses go through onPlaylistDeleted.
 */
package com.ixvoza.cloud.ui.media.videos;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortCursorAdapter;
import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.intro.NotificationActivity;
import com.ixvoza.cloud.ui.media.MediaBaseActivity;
import com.ixvoza.cloud.ui.media.MediaGridDetailsAdapter;
import com.ixvoza.cloud.ui.media.MediaListDetailsAdapter;
import com.ixvoza.cloud.ui.media.MediaLoadTask;
import com.ixvoza.cloud.ui.media.ViewModeClickListener;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.MediaLauncher;

public class VideosActivity extends MediaBaseActivity {

    private TextView allDropdownView;
    private TextView playlistDropdownView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode and mime type are set before the layout is inflated, and the video queries and
        // adapters read them from these fields.
        mode = ViewMode.VIDEO_DETAILS_MODE;
        mimeType = "video/";

        setContentView(R.layout.videos_activity);

        final TextView listGridLoadingTitle = (TextView) findViewById(R.id.listGridLoadingTitle);
        listGridLoadingTitle.setText(R.string.videos_textview_title);
    }

    @Override
    protected void clearMenuSelection() {
        // Both dropdown entries are looked up here and kept in fields, because resetContent and
        // onTitleChanged use them later.
        allDropdownView = (TextView) findViewById(R.id.media_spinner_dropdown_all);
        allDropdownView.setText(R.string.media_spinner_all_videos);
        allDropdownView.setOnClickListener(new ViewModeClickListener(this, ViewMode.VIDEO_DETAILS_MODE));

        playlistDropdownView = (TextView) findViewById(R.id.media_spinner_dropdown_video_playlist);
        playlistDropdownView.setOnClickListener(new ViewModeClickListener(this, ViewMode.VIDEO_PLAYLIST_MODE));
        // The video playlist entry is kept in the layout and only made visible by this screen.
        findViewById(R.id.media_spinner_dropdown_video_playlist_layout).setVisibility(View.VISIBLE);
    }

    public void openVideoItem(final AdapterView parent, final View view, int position, final long id) {
        long videoItemSize;
        String contentToken = null;
        // The limit is configured in kilobytes and compared against the byte size: 50000 KB gives
        // a limit of 51,200,000 bytes.
        final int maxFileSize = getAppState().getMaxVideoStreamingSizeKb() * 1024;
        // Size and token are read by column name rather than by ordinal, from whichever table
        // backs the current mode.
        Cursor videoCursor = (Cursor) parent.getItemAtPosition(position);
        if (mode == ViewMode.VIDEO_DETAILS_MODE) {
            videoItemSize = videoCursor.getLong(videoCursor.getColumnIndex(MediaItemColumn.BYTE_SIZE.toString()));
            contentToken = videoCursor.getString(videoCursor.getColumnIndex(MediaItemColumn.CONTENT_TOKEN.toString()));
        } else if (mode == ViewMode.VIDEO_PLAYLIST_DETAILS_MODE) {
            videoItemSize = videoCursor.getLong(videoCursor.getColumnIndex(PlaylistElementsColumns.BYTE_SIZE.toString()));
            contentToken = videoCursor.getString(videoCursor.getColumnIndex(PlaylistElementsColumns.CONTENT_TOKEN.toString()));
        } else {
            // In any other mode the size stays 0, which is below any positive limit, so the item
            // goes to playMedia.
            videoItemSize = 0;
        }
        // The comparison is strict, so a video exactly at the limit counts as too large.
        if (videoItemSize < maxFileSize) {
            MediaLauncher.playMedia(this, contentToken, "video/");
        } else {
            // too large to play, show an error
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("TITLE_ID", R.string.videos_error_title);
            intent.putExtra("CONTENT_ID", R.string.videos_error_content);
            intent.putExtra("RIGHT_ID", R.string.dialog_default_error_right);
            // The screen name is passed along as the notification's context.
            intent.putExtra("Smapi_Context", getScreenName());
            startActivity(intent);
        }
    }

    @Override
    public String syncProgressState() {
        return "video";
    }

    @Override
    protected void onTitleChanged() {
        allDropdownView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        playlistDropdownView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    @Override
    protected View getSelectedMenuView() {
        return findViewById(R.id.sliding_menu_item_videos);
    }

    @Override
    public String getScreenName() {
        return "cloud-videos";
    }

    @Override
    public void resetContent() {
        switch (mode) {
            case VIDEO_DETAILS_MODE:
                setSpinnerText(allDropdownView);

                // The adapter is rebuilt only when its type does not match the visible view, so
                // switching between list and grid swaps it and repeated calls keep the current
                // one.
                if (listView.getVisibility() == View.VISIBLE) {

                    if (!(adapter instanceof MediaListDetailsAdapter)) {

                        adapter = new MediaListDetailsAdapter(this, cursor, mimeType, this, this);
                        listView.setAdapter(adapter);
                    }
                } else if (gridView.getVisibility() == View.VISIBLE) {
                    if (!(adapter instanceof MediaGridDetailsAdapter)) {

                        adapter = new MediaGridDetailsAdapter(this, cursor, mimeType, this, this);
                        gridView.setAdapter(adapter);
                    }

                    // update column width
                    Resources resources = getResources();

                    // round to the nearest pixel
                    int columnWidth = (int) (resources.getDimension(R.dimen.media_grid_details_item_width) + 0.5f);
                    // Adding 0.5 before the int cast rounds to the nearest pixel: 120.6 becomes
                    // 121 and 120.4 becomes 120.
                    gridView.setColumnWidth(columnWidth);
                    // A new layout is requested so the grid picks up the new column width.
                    gridView.requestLayout();
                }
                break;
            case VIDEO_PLAYLIST_MODE:
                setSpinnerText(playlistDropdownView);
                setFolderAdapter();
                break;
            case VIDEO_PLAYLIST_DETAILS_MODE:
                setSpinnerText(playlistDropdownView);
                setAudioAdapter();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // This local cursor is the tapped row and hides the activity's cursor field inside this
        // method.
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        switch(mode) {
            case VIDEO_PLAYLIST_MODE: {
                // Captured before setPlaylistFromCursor so the event reports the context the click
                // came from even if the mode changes.
                String context = getDisplayContext();
                setPlaylistFromCursor(cursor, ViewMode.VIDEO_PLAYLIST_DETAILS_MODE);
                // The event records whether the list or the grid layout was showing when the
                // playlist was opened.
                String displayFormat = getAppState().isListModeSelected() ? "list" : "grid";

                AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20090, getScreenName(), new String[] {
                        "content-type",  "videos",
                        "display-format", displayFormat,
                        "display-context", context
                });
                break;
            }
            default:
                // Every mode other than the playlist list treats a tap as a request to play the
                // video.
                openVideoItem(adapterView, view, position, id);
        }
    }

    @Override
    protected Cursor queryCursor(ViewMode mode, SQLiteDatabase db) {
        // Modes that are not listed leave this null. The switch uses the mode passed in, not the
        // field.
        Cursor cursor = null;
        switch (mode) {
            case VIDEO_DETAILS_MODE:
                cursor = RemoteFileDao.queryFilesByMimeTypes(db, false, mimeType);
                break;
            case VIDEO_PLAYLIST_MODE:
                // Playlists are filtered by the same "video" type string that syncProgressState
                // returns.
                cursor = PlaylistTable.queryByType(db, syncProgressState());
                break;
            case VIDEO_PLAYLIST_DETAILS_MODE:
                cursor = PlaylistElementsDao.queryByPlaylistUid(db, playlistUid);
                break;
            case MUSIC_ALBUM_MODE:
                cursor = RemoteFileDao.queryAlbums(db);
                break;
        }
        return cursor;
    }

    @Override
    protected void changeMode(ViewMode viewMode) {
        // The base class handles the mode change first; the rest runs under the shared lock.
        super.changeMode(viewMode);

        synchronized (lock) {
            final CloudApplication application = CloudApplication.getInstance();
            // Pending requests of this screen are cancelled on every call, even when the mode is
            // unchanged.
            application.getContentManager().updateFlag(requestId, true);
            if (this.mode != viewMode) {
                // Switching to a different mode starts paging from the top.
                refreshedUntilPos = 0;
                if (viewMode == ViewMode.VIDEO_PLAYLIST_DETAILS_MODE) {
                    // The playlist contents view shows the loading indicator whether or not the
                    // mode changed, since its elements are loaded for playlistUid.
                    setLoadingVisible(true);
                } else {
                    if (viewMode == ViewMode.VIDEO_PLAYLIST_MODE) {
                        // Switching to the playlist list asks for the playlist definitions.
                        requestPlaylistDefinitions();
                    }
                    setLoadingVisible(false);
                }
            } else if (viewMode == ViewMode.VIDEO_PLAYLIST_DETAILS_MODE) {
                setLoadingVisible(true);
            }
            // The new mode is stored before the title update and the load task start.
            this.mode = viewMode;
            updateTitle();
            new MediaLoadTask(this, true).execute();
            // An empty playlistUid is passed as null, so the backup status view sees either a real
            // uid or null.
            backupStatusView.init(this.mode, TextUtils.isEmpty(playlistUid) ? null : playlistUid);
        }
    }

    @Override
    protected void showEmptyState() {
        switch (mode) {
            case VIDEO_PLAYLIST_MODE:
                setEmptyState(R.string.media_empty_video_playlists, R.drawable.icn_empty_video_playlists);
                break;
            case VIDEO_PLAYLIST_DETAILS_MODE:
                setEmptyStateWithAction(R.string.media_empty_video_playlist, R.string.media_empty_video_playlist_button,
                        R.drawable.icn_empty_video);
                break;
            case VIDEO_DETAILS_MODE:
                setEmptyStateWithAction(R.string.media_empty_videos, R.string.media_empty_videos_sub, R.drawable.icn_empty_video);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isSelectable() {
        // Rows can be selected only when video sharing is enabled in the app state.
        return getAppState().isEnableSharingVideos();
    }

    @Override
    public String getDisplayContext() {
        // The three modes map to "list-all", "list-groups" and "list-group"; any other mode gives
        // null.
        return mode == ViewMode.VIDEO_DETAILS_MODE ? "list-all" : mode == ViewMode.VIDEO_PLAYLIST_MODE ? "list-groups" :
                mode == ViewMode.VIDEO_PLAYLIST_DETAILS_MODE ? "list-group" : null;

    }

    @Override
    public boolean isFromPlaylist() {
        return mode == ViewMode.VIDEO_PLAYLIST_DETAILS_MODE;
    }

    @Override
    public int getTitleResId() {
        return R.string.videos_textview_title;
    }

    @Override
    protected boolean canCreatePlaylist() {
        // New playlists can be created only from the list of playlists.
        return mode == ViewMode.VIDEO_PLAYLIST_MODE;
    }

    @Override
    public void onPlaylistDeleted() {
        // A back press that closes the open dropdown goes no further.
        if (hideSpinnerDropdown()) {
            return;
        }
        switch (mode) {
            case VIDEO_PLAYLIST_DETAILS_MODE:
                // While rows are being reordered, back first discards the pending order by
                // resetting the drag-sort adapter, then leaves sort mode. Sort mode is expected to
                // run with a DragSortCursorAdapter.
                if (inSortMode) {
                    DragSortCursorAdapter dsListView = (DragSortCursorAdapter) adapter;
                    dsListView.reset();
                    toggleSortMode();
                } else {
                    // Clearing the playlist fields before changeMode makes backupStatusView.init
                    // receive a null uid for the playlist list.
                    playlistUid = null;
                    playlistName = null;
                    changeMode(ViewMode.VIDEO_PLAYLIST_MODE);
                }
                break;
            default:
                // Calls super directly because this class's onBackPressed routes back into
                // onPlaylistDeleted.
                super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press goes through onPlaylistDeleted.
        onPlaylistDeleted();
    }

    @Override
    public String getMimeType() {
        return "video/";
    }
}
