/*
 * Shows the user's cloud photos in the five view modes its switches handle: all photos, month
 * groups, one month's photos, albums, and one album's photos. Each mode reads its own cursor in
 * queryCursor. changeMode is the central switch. It records the new mode, posts any search or
 * playlist request the mode needs, starts a background load and points the backup status view at
 * the open album or month. Taps go through onItemSelected, which opens a group's detail mode or
 * the pager viewer, and back presses step back the other way through onPlaylistDeleted. Server
 * replies reach handleEvent, which either posts one metadata search per month since the oldest
 * photo or reloads the list, while the chosen month, year and per-month paging counts are kept in
 * the saved instance state.
 */
package com.ixvoza.cloud.ui.media.photos;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.database.PlaylistElementsDao;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.application.database.PlaylistTable;
import com.ixvoza.cloud.application.database.RemoteFileDao;
import com.ixvoza.cloud.application.database.TotalCountTable;
import com.ixvoza.cloud.ui.ViewMode;
import com.ixvoza.cloud.ui.media.MediaBaseActivity;
import com.ixvoza.cloud.ui.media.MediaListDetailsAdapter;
import com.ixvoza.cloud.ui.media.MediaGridDetailsAdapter;
import com.ixvoza.cloud.ui.media.MediaLoadTask;
import com.ixvoza.cloud.ui.media.ViewModeClickListener;
import com.ixvoza.cloud.utils.AnalyticsEvent;
import com.ixvoza.cloud.utils.AnalyticsUtils;
import com.ixvoza.cloud.utils.CloudEventType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class PhotosActivity extends MediaBaseActivity {

	/**
	 * Keys for the instance state Bundle; onCreate reads back what onSaveInstanceState writes
	 * under these same three names.
	 */
	private static final String DATAHOLDER_MONTH = "DATAHOLDER_MONTH";
	private static final String DATAHOLDER_YEAR = "DATAHOLDER_YEAR";
	private static final String DATAHOLDER_MAP = "DATAHOLDER_MAP";
    /**
     * Prefix sent as the only mime type in every search posted here, and returned by getMimeType
     * outside month-details mode.
     */
    private static final String PHOTOS_MIME_TYPE = "image/";

	/**
	 * Month and year of the open month, as strings read from the cursor's MONTH_UPLOADED and
	 * YEAR_UPLOADED columns; month is 1-based, since requestMonthPage subtracts one before sending
	 * it.
	 */
	protected String month;
	protected String year;
	/**
	 * Maps the month key built in onPositionChanged to how many items have already been requested
	 * for that month; it is a raw map, so keys are boxed Integers and values are cast back on
	 * read.
	 */
	private HashMap monthCounts = new HashMap();

	private TextView allDropdown;
	private TextView albumDropdown;
	private TextView monthDropdown;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.mode = ViewMode.PHOTO_DETAILS_MODE;
        this.mimeType = PHOTOS_MIME_TYPE;

		// State is restored only on recreation; a missing map falls back to an empty one so
		// onPositionChanged can read it without a null check.
		if (savedInstanceState != null) {
			month = savedInstanceState.getString(DATAHOLDER_MONTH);
			year = savedInstanceState.getString(DATAHOLDER_YEAR);
			monthCounts = (HashMap) savedInstanceState.getSerializable(DATAHOLDER_MAP);
			if (monthCounts == null) {
				monthCounts = new HashMap();
			}
		}
        setContentView(R.layout.photos_activity);
        TextView textView = (TextView) findViewById(R.id.listGridLoadingTitle);
        textView.setText(R.string.photos_textview_title);
    }

    @Override
    protected void clearMenuSelection() {
		// Binds the three dropdown entries and makes the album and month rows visible, each click
		// switching to its mode; the fields set here are used later by onTitleChanged and
		// resetContent.
		allDropdown = (TextView) findViewById(R.id.media_spinner_dropdown_all);
		allDropdown.setText(R.string.media_spinner_all_photos);
		allDropdown.setOnClickListener(new ViewModeClickListener(this, ViewMode.PHOTO_DETAILS_MODE));
		albumDropdown = (TextView) findViewById(R.id.media_spinner_dropdown_photo_album);
		albumDropdown.setOnClickListener(new ViewModeClickListener(this, ViewMode.PHOTO_PLAYLIST_MODE));
		View albumLayout = findViewById(R.id.media_spinner_dropdown_photo_album_layout);
		albumLayout.setVisibility(View.VISIBLE);
		monthDropdown = (TextView) findViewById(R.id.media_spinner_dropdown_month);
		monthDropdown.setOnClickListener(new ViewModeClickListener(this, ViewMode.PHOTO_MONTH_MODE));
		View monthLayout = findViewById(R.id.media_spinner_dropdown_month_layout);
		monthLayout.setVisibility(View.VISIBLE);
	}

	public void openPhotoViewer(AdapterView parent, View view, int position, long id) {
        // Opens the full-screen viewer at the tapped position with what it needs to rebuild the
        // same list: month and year in month-details mode, the album id in album-details mode,
        // null otherwise. The result returns to onActivityResult under the same request code.
        Intent intent = new Intent(PhotosActivity.this, PhotosViewPagerActivity.class);
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        String monthParam = null;
        String yearParam = null;
        String albumId = null;
        if (this.mode == ViewMode.PHOTO_MONTH_DETAILS_MODE)
        {
            monthParam = cursor.getString(cursor.getColumnIndex("MONTH_UPLOADED"));
            yearParam = cursor.getString(cursor.getColumnIndex("YEAR_UPLOADED"));
        }
        else if (this.mode == ViewMode.PHOTO_PLAYLIST_DETAILS_MODE)
        {
            albumId = cursor.getString(cursor.getColumnIndex(PlaylistElementsColumns.PLAYLIST_UID.toString()));
        }

        intent.putExtra("ALBUM_ID", albumId);
        intent.putExtra("CURRENT_MODE", mode.toString());
        intent.putExtra("MONTH", monthParam);
        intent.putExtra("YEAR", yearParam);
        intent.putExtra("SELECTED_ITEM_POSITION", position);
        intent.putExtra("FILE_DATA_FROM_PLAYLIST", isFromPlaylist());

        startActivityForResult(intent, 54276);
		// Reports the opening with the list or grid format and the context string of the current
		// mode.
		AnalyticsUtils.trackEventWithAction(AnalyticsUtils.getEvent20080(this), getScreenName(), new String[]{"content-type", "photos", "display-format", getAppState().isListModeSelected() ? "list" : "grid", "display-context",getDisplayContext()});
	}

	@Override
	public String syncProgressState() {
		// The same string is passed in queryCursor as the playlist type, so the albums listed here
		// are image playlists.
		return "image";
	}

	@Override
	protected void onTitleChanged() {
		// Removes any drawable from the three dropdowns; these fields are assigned in
		// clearMenuSelection, which must have run first.
		allDropdown.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		monthDropdown.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		albumDropdown.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	@Override
	public void onPositionChanged(int startPosition) {
		// Month groups page nothing and month details page per month; every other mode uses the
		// base class paging.
		switch (mode) {
			case PHOTO_MONTH_MODE:
				break;
			case PHOTO_MONTH_DETAILS_MODE:
				// Each request asks for 10 items and three go out together, matching the 30-item
				// step kept in monthCounts.
				int serverPage = 10;
				// Unique key per month: month + year * 12
				int monthIndex = Integer.parseInt(this.month) + Integer.parseInt(this.year) * 12;
				Integer monthCount = (Integer) this.monthCounts.get(monthIndex);
				// No entry means nothing has been requested for this month yet.
				if (monthCount == null) {
					monthCount = 0;
				}
				// Fetches ahead once the start position is within 30 items of what was requested.
				// From an empty count at startPosition 0: 0 + 30 > 0, so three pages of 10 from
				// pageForIndex(0, 10) are posted and the count becomes 30; at startPosition 5 the
				// check is 35 > 30 and the next three pages follow.
				if (startPosition + 30 > monthCount) {
					int pageToPrefetch = pageForIndex(monthCount, serverPage);
					// The count is raised before posting, so a repeat call at the same position
					// sends nothing more.
					monthCounts.put(monthIndex, monthCount + 30);

					for (int i = pageToPrefetch; i < pageToPrefetch + 3; i++) {
						this.requestMonthPage(i, serverPage);
					}
				}
				break;
			default:
				super.onPositionChanged(startPosition);
		}
	}

	@Override
	public void handleEvent(CloudEventType eventType, Bundle eventData) {
		// Base handling runs first; here only successful searches are handled, and their display
		// mode tag tells which request they answer.
		super.handleEvent(eventType, eventData);
		switch (eventType) {
            case SEARCH_FILES_SUCCESSFUL: {
                String string = eventData.getString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString());
                ViewMode viewMode = null;
                if (string != null) {
                    // valueOf throws IllegalArgumentException if the string is not a ViewMode
                    // name.
                    viewMode = ViewMode.valueOf(string);
                }
                if (viewMode == null) {
                    break;
                }

                switch (viewMode) {
                    case PHOTO_MONTH_MODE_UPDATING_OLDEST_PHOTO: {
                        // The oldest-photo search has finished, so the earliest image's year and
                        // month are read from the local database. The month element minus one is
                        // passed, since requestMonthsMetadata compares it against 0-based Calendar
                        // months. A null result requests nothing.
                        int[] dateParts = RemoteFileDao.queryFirstImageYearMonth(CloudApplication.getInstance().getSessionManager().getWritableDatabase());
                        if (dateParts != null) {
                            final int i = dateParts[0];
                            final int i1 = dateParts[1] - 1;
                            this.requestMonthsMetadata(i1, i);
                        }
                        break;
                    }
                    // A page of one month or one month's metadata has arrived, so the backup
                    // status and the list are reloaded.
                    case PHOTO_MONTH_DETAILS_MODE:
                    case PHOTO_MONTH_MODE_UPDATING_MONTHS_METADATA:
                        this.updateBackupStatus();
                        this.loadContent();
                        break;
                }
                break;
            }
		}
	}

	/**
	 * Posts one search for page `page` of `count` images in the open month, sending the month
	 * 0-based and the year unchanged; both fields must be numeric strings or parseInt throws. The
	 * reply is tagged with the current mode, which handleEvent matches in month-details mode.
	 */
	private void requestMonthPage(int page, int count) {
		Bundle data = new Bundle();
        data.putStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString(), new String[]{this.mimeType});
		data.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), count);
		data.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), page);
		data.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), this.pageRevision3);
		data.putInt(CloudEventType.SEARCH_FILES_PAGE_MONTH.toString(), Integer.parseInt(this.month) - 1);
		data.putInt(CloudEventType.SEARCH_FILES_PAGE_YEAR.toString(), Integer.parseInt(this.year));
        data.putBoolean(CloudEventType.SEARCH_FILES_DONT_PURGE_DB_AFTER_REQUEST.toString(), true);
        data.putString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString(), this.mode.toString());
        data.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), requestId);
        getEventBus().postToService(CloudEventType.SEARCH_FILES, data);
	}

    /**
     * Asks for a single image on page 1 with no month or year filter, tagged so that its reply in
     * handleEvent starts the month metadata walk.
     */
    private void requestOldestPhotoDate() {
        Bundle data = new Bundle();
        data.putStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString(), new String[]{this.mimeType});
        data.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), 1);
        data.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), 1);
        data.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), this.pageRevision3);
        data.putString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString(), ViewMode.PHOTO_MONTH_MODE_UPDATING_OLDEST_PHOTO.toString());
        data.putBoolean(CloudEventType.SEARCH_FILES_DONT_PURGE_DB_AFTER_REQUEST.toString(), true);
        data.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), requestId);
        getEventBus().postToService(CloudEventType.SEARCH_FILES, data);
    }

    /**
     * Posts one single-item search per month from the current month back to the given month
     * inclusive, using 0-based months as Calendar.MONTH returns them. From month 2 of year Y back
     * to month 11 of year Y-1 it posts four requests: months 2, 1 and 0 of Y, then 11 of Y-1. A
     * target later than now posts nothing.
     */
    private void requestMonthsMetadata(int month, int year) {
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// Walk back month by month from now to the given month
		while (currentYear > year || (currentYear == year && currentMonth >= month)) {
			Bundle data = new Bundle();
			data.putStringArray(CloudEventType.SEARCH_FILES_MIME_TYPES.toString(), new String[]{this.mimeType});
			data.putInt(CloudEventType.SEARCH_FILES_COUNT.toString(), 1);
			data.putInt(CloudEventType.SEARCH_FILES_PAGE.toString(), 1);
			data.putLong(CloudEventType.SEARCH_FILES_PAGE_REVISION.toString(), this.pageRevision3);
			// The tag is added only when a mode is set; the reply then reloads the month list in
			// handleEvent.
			if (this.mode != null) {
				data.putString(CloudEventType.SEARCH_FILES_DISPLAY_MODE.toString(), ViewMode.PHOTO_MONTH_MODE_UPDATING_MONTHS_METADATA.toString());
			}
            data.putString(CloudEventType.NETWORK_REQUEST_ID.toString(), requestId);
            data.putBoolean(CloudEventType.SEARCH_FILES_DONT_PURGE_DB_AFTER_REQUEST.toString(), true);
			// Month and year are stored before the step back below, so each request names the
			// month it was built for.
			data.putInt(CloudEventType.SEARCH_FILES_PAGE_MONTH.toString(), currentMonth);
			data.putInt(CloudEventType.SEARCH_FILES_PAGE_YEAR.toString(), currentYear);
			if (currentMonth > 0) {
				currentMonth--;
			}else{
				// January (0) wraps to December (11) of the year before.
				currentMonth = 11;
				currentYear--;
			}
			getEventBus().postToService(CloudEventType.SEARCH_FILES, data);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the viewer started in openPhotoViewer re-enters the
        // current mode and reloads the list.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 54276)) {
            changeMode(this.mode);
            loadContent();
		}
	}

	@Override
	protected void updateTitle() {
		if ((this.month != null) && (this.year != null)) {
			Calendar calendar = Calendar.getInstance();
			// Day 0 of the 0-based month index rolls back to the previous month, matching the 1-based month
			calendar.set(0, Integer.valueOf(this.month), 0);
			// %tB gives the full month name in the default locale, so month "3" becomes the third
			// month's name followed by a space and the year string.
			setActionBarTitle(new StringBuilder().append(String.format(Locale.getDefault(), "%tB", calendar)).append(" ").append(this.year).toString());
		} else {
			super.updateTitle();
		}
	}

	@Override
	protected View getSelectedMenuView() {
		return findViewById(R.id.sliding_menu_item_photos);
	}

	@Override
	public String getScreenName() {
		return "cloud-photos";
	}

	@Override
	public void resetContent() {
		// Sets the dropdown label and adapter for the mode. An adapter is replaced only when its
		// type does not fit the mode and the visible list or grid, so reloads within one mode keep
		// it; modes not listed change nothing.
		switch (this.mode) {
			case PHOTO_MONTH_DETAILS_MODE:
				setSpinnerText(monthDropdown);
				setMediaAdapter();
				return;
			case PHOTO_MONTH_MODE:
				setSpinnerText(monthDropdown);
				if (this.listView.getVisibility() == View.VISIBLE) {
					if (!(this.adapter instanceof AlbumHeaderAdapter)) {
						this.adapter = new AlbumHeaderAdapter(this, this.cursor, this);
						this.listView.setAdapter(this.adapter);
					}
				} else if (this.gridView.getVisibility() == View.VISIBLE) {
					if (!(this.adapter instanceof MonthHeaderAdapter)) {
						this.adapter = new MonthHeaderAdapter(this, this.cursor,  this);
						this.gridView.setAdapter(this.adapter);
					}
					// Adding 0.5 before the int cast rounds the dimension to the nearest pixel, so
					// 99.6 becomes 100.
					this.gridView.setColumnWidth((int) (getResources().getDimension(R.dimen.media_grid_folder_item_width) + 0.5F));
					this.gridView.requestLayout();
				}
				return;
			case PHOTO_DETAILS_MODE:
                setSpinnerText(allDropdown);
				if (this.listView.getVisibility() == View.VISIBLE) {
					if (!(this.adapter instanceof MediaListDetailsAdapter)) {
						this.adapter = new MediaListDetailsAdapter(this, this.cursor, mimeType, this, this);
						this.listView.setAdapter(this.adapter);
					}
				} else if (this.gridView.getVisibility() == View.VISIBLE) {
					if (!(this.adapter instanceof MediaGridDetailsAdapter)) {
						this.adapter = new MediaGridDetailsAdapter(this, this.cursor, mimeType, this, this);
						this.gridView.setAdapter(this.adapter);
					}
					this.gridView.setColumnWidth((int) (getResources().getDimension(R.dimen.media_grid_details_item_width) + 0.5F));
					this.gridView.requestLayout();
				}
				return;
			case PHOTO_PLAYLIST_MODE:
                setSpinnerText(albumDropdown);
                setFolderAdapter();
                return;
			case PHOTO_PLAYLIST_DETAILS_MODE:
                setSpinnerText(albumDropdown);
                setAudioAdapter();
				return;
		}
	}

	@Override
	protected void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Month and album groups open their detail mode; a tap in any other mode opens the viewer.
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		switch (this.mode) {
			case PHOTO_MONTH_MODE: {
				// Read before changeMode, because the display context depends on the mode and
				// would otherwise report the new one.
				String displayContext = getDisplayContext();
				// Clear the playlist first: changeMode gives the status view playlistUid ahead of
				// month and year.
				this.playlistUid = null;
				this.playlistName = null;
				this.month = cursor.getString(cursor.getColumnIndex("MONTH_UPLOADED"));
				this.year = cursor.getString(cursor.getColumnIndex("YEAR_UPLOADED"));
				changeMode(ViewMode.PHOTO_MONTH_DETAILS_MODE);
				AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20090, getScreenName(), new String[]{"content-type", "photos", "display-format",  getAppState().isListModeSelected() ? "list" : "grid","display-context", displayContext});
				break;
			}
			case PHOTO_PLAYLIST_MODE: {
				// Read before the playlist is set, for the same reason as in the month case.
				String displayContext = getDisplayContext();
				setPlaylistFromCursor(cursor, ViewMode.PHOTO_PLAYLIST_DETAILS_MODE);
				AnalyticsUtils.trackEventWithAction(AnalyticsEvent.MOB20090, getScreenName(), new String[]{"content-type", "photos", "display-format",  getAppState().isListModeSelected() ? "list" : "grid","display-context", displayContext});
				break;
			}
			default: {
				openPhotoViewer(parent, view, position, id);
				break;
			}
		}
	}

	@Override
	protected Cursor queryCursor(ViewMode viewMode, SQLiteDatabase database) {
		// Month details need month and year set, and album details need playlistUid set, before
		// this runs; modes without a case return null.
		Cursor cursor = null;
		switch (viewMode) {
			case PHOTO_MONTH_MODE:
				cursor = RemoteFileDao.queryMonthGroups(database, mimeType);
				break;
			case PHOTO_PLAYLIST_MODE:
                cursor = PlaylistTable.queryByType(database, syncProgressState());
                break;
			case PHOTO_DETAILS_MODE:
				cursor = RemoteFileDao.queryFilesByMimeTypes(database, false, mimeType);
				break;
			case PHOTO_MONTH_DETAILS_MODE:
				cursor = RemoteFileDao.queryPhotosInMonth(database, mimeType, year, month);
				break;
			case PHOTO_PLAYLIST_DETAILS_MODE:
                cursor = PlaylistElementsDao.queryByPlaylistUid(database, playlistUid);
                break;
			default:
				break;
		}
		return cursor;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DATAHOLDER_MONTH, this.month);
		outState.putString(DATAHOLDER_YEAR, this.year);
		// The paging counts are saved so a recreated activity does not request pages it has
		// already asked for.
		outState.putSerializable(DATAHOLDER_MAP, this.monthCounts);
	}

	@Override
	protected void changeMode(ViewMode viewMode) {
		super.changeMode(viewMode);
		synchronized (lock) {
			CloudApplication.getInstance().getContentManager().updateFlag(requestId, true);
			// this.mode still holds the previous mode here. Entering a new mode resets the paging
			// mark, and list modes start their own network requests.
			if (this.mode != viewMode) {
				this.refreshedUntilPos = 0;
				if ((viewMode == ViewMode.PHOTO_MONTH_DETAILS_MODE) || (viewMode == ViewMode.PHOTO_PLAYLIST_DETAILS_MODE)) {
					// Detail modes show the loading view; group modes post their request first and
					// then hide it.
					setLoadingVisible(true);
				} else {
					if (viewMode == ViewMode.PHOTO_PLAYLIST_MODE) {
						requestPlaylistDefinitions();
					} else if (viewMode == ViewMode.PHOTO_MONTH_MODE) {
						requestOldestPhotoDate();
					}
					setLoadingVisible(false);
				}
			} else if ((viewMode == ViewMode.PHOTO_MONTH_DETAILS_MODE) || (viewMode == ViewMode.PHOTO_PLAYLIST_DETAILS_MODE)) {
				setLoadingVisible(true);
			}

			// The mode is assigned before updateTitle and the load task run, so both see the new
			// mode.
			this.mode = viewMode;
			this.updateTitle();
			MediaLoadTask mediaLoadTask = new MediaLoadTask(this, true);
			mediaLoadTask.execute();

			// The status view gets a playlist ahead of a date (as its month key), so callers clear
			// whichever they are leaving.
			if (!TextUtils.isEmpty(playlistUid)) {
				backupStatusView.init(this.mode, playlistUid);
			} else if (!TextUtils.isEmpty(month) && !TextUtils.isEmpty(year)) {
				// month and year must be numeric strings here, or parseInt throws.
				backupStatusView.init(this.mode, TotalCountTable.monthKey(Integer.parseInt(year), Integer.parseInt(month)));
			} else {
				backupStatusView.init(this.mode, (String) null);
			}
		}
	}

	@Override
	protected void showEmptyState() {
		// Month groups share the all-photos empty state; month details and modes not listed set
		// none.
		switch (this.mode) {
			case PHOTO_MONTH_MODE:
			case PHOTO_DETAILS_MODE:
				setEmptyStateWithAction(R.string.media_empty_photos, R.string.media_empty_photos_sub, R.drawable.icn_empty_photos);
				break;
			case PHOTO_PLAYLIST_DETAILS_MODE:
				setEmptyStateWithAction(R.string.media_empty_photo_album, R.string.media_empty_photo_album_button, R.drawable.icn_empty_photos);
				break;
			case PHOTO_PLAYLIST_MODE:
				setEmptyState(R.string.media_empty_photo_albums, R.drawable.icn_empty_albums);
				break;
		}
	}

	@Override
	protected boolean isSelectable() {
		return getAppState().isEnableSharingPhotos();
	}

	@Override
	public String getDisplayContext() {
        // Analytics context for the current mode; null outside the five photo modes.
        return mode == ViewMode.PHOTO_DETAILS_MODE ? "list-all" : mode == ViewMode.PHOTO_PLAYLIST_MODE ? "list-groups" : mode == ViewMode.PHOTO_PLAYLIST_DETAILS_MODE ? "list-group" : mode == ViewMode.PHOTO_MONTH_MODE ? "list-months" : mode == ViewMode.PHOTO_MONTH_DETAILS_MODE ? "list-month" : null;
	}

	@Override
	public boolean isFromPlaylist() {
		return this.mode == ViewMode.PHOTO_PLAYLIST_DETAILS_MODE;
	}

	@Override
	public int getTitleResId() {
		return R.string.photos_textview_title;
	}

	@Override
	protected boolean canCreatePlaylist() {
		return this.mode == ViewMode.PHOTO_PLAYLIST_MODE;
	}

	@Override
	public void onPlaylistDeleted() {
		// A back press that closes the open dropdown goes no further.
		if (!hideSpinnerDropdown()) {
			// Each detail mode steps back to its group mode; group modes and all photos leave
			// through the base back handling.
			switch (this.mode) {
				case PHOTO_MONTH_DETAILS_MODE:
					// Month, year and the request counts are cleared so that the status view gets
					// no date and a later month starts paging from zero.
					this.month = null;
					this.year = null;
					this.monthCounts = new HashMap();
					changeMode(ViewMode.PHOTO_MONTH_MODE);
					break;
				case PHOTO_PLAYLIST_DETAILS_MODE:
					// In sort mode, back resets the drag-sort adapter and leaves sort mode instead
					// of leaving the album.
					if (!this.inSortMode) {
						this.playlistName = null;
						this.playlistUid = null;
						changeMode(ViewMode.PHOTO_PLAYLIST_MODE);
					} else {
						((com.mobeta.android.dslv.DragSortCursorAdapter) this.adapter).reset();
						toggleSortMode();
					}
					break;
				default:
					// Calls the base class directly. Calling this.onBackPressed would loop back
					// into onPlaylistDeleted.
					super.onBackPressed();
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses all go through onPlaylistDeleted, which performs the one-level-up step.
		onPlaylistDeleted();
	}

	@Override
	public String getMimeType() {
		// In month-details mode this returns the month key instead of a mime type, so month and
		// year must be numeric then or parseInt throws; in other modes it returns the image
		// prefix.
		return (this.mode == ViewMode.PHOTO_MONTH_DETAILS_MODE) ? TotalCountTable.monthKey(Integer.parseInt(year), Integer.parseInt(month)) : PHOTOS_MIME_TYPE;
	}
}
