package com.ixvoza.cloud.ui.files;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.cloud.R;
import com.ixvoza.cloud.application.database.ItemColumn;
import com.ixvoza.cloud.application.database.MediaItemColumn;
import com.ixvoza.cloud.application.database.MimeTypeColumns;
import com.ixvoza.cloud.application.database.PlaylistColumn;
import com.ixvoza.cloud.application.database.PlaylistElementsColumns;
import com.ixvoza.cloud.service.content.model.BridatoFile;
import com.ixvoza.cloud.ui.contextmenu.SelectionHost;
import com.ixvoza.cloud.utils.AppLogger;
import com.ixvoza.cloud.utils.CursorUtils;
import com.ixvoza.cloud.utils.DeviceIconMap;
import com.ixvoza.cloud.utils.DeviceType;

import java.util.HashMap;

/**
 * Adapter which presents the cursors of folders and remote files
 * in the base Cloud view.
 */
public class FilesAdapter extends BaseAdapter {

	/**
	 * Rows per page for getCurrentPage and getPageCount.
	 */
	private static final int ALL_FILES_PAGE_SIZE = 10;
	final Context         context;
	SelectionHost           selection;
	private final LayoutInflater  inflater;
	private       Cursor          folderCursor;                                // The current folder we've got
	private       Cursor          deviceCursor;                                // The device top-levels
	private       Cursor          standardFolderCursor;                        // Just some folders
	private       Cursor          albumCursor;                                 // The image albums at the root
	private       Cursor          fileCursor;                                  // The files within the current folder
	/**
	 * Only checked for being non-empty, which adds one backup row in root mode.
	 */
	private       Long[]          selectedIds = null;                          // Ids of the orphaned folders
	// Modes: -2 cloud root, -1 album, -3 backups, -4 nested, -5 nested in backups
	private       int             mode        = -2;                            // What mode are we in?
	private       int             depth       = 0;                             // ...and how deep are we?
	private       String          albumName   = null;                          // Name of the album
	/**
	 * Keys are Integer positions and values are Boolean; an absent key reads as unchecked.
	 */
	private HashMap checkedStates;
	private int lastPosition;
	private int totalCount;

	private int scrollPosition;

	/**
	 *
	 * @param context The activity
	 * @param selection the selection host responsible for keeping track of the selected items
	 */
	@SuppressLint("UseSparseArrays")
	public FilesAdapter(Context context, SelectionHost selection) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		checkedStates = new HashMap();

		this.selection = selection;
	}

	/**
	 * Total items to display
	 * <p>
	 * Headers + Device Folders + Backup Folder + Standard Folders + Albums + Files
	 */
	@Override
	public final int getCount() {
		// For example, in root mode with 2 device folders, orphans present, 3 standard folders and
		// 4 files: 0 + 2 + 1 + 3 + 4 = 10. Every other mode adds 1 header.
		return headerCount() + deviceFolderCount() + backupFolderCount() + standardFolderCount() + albumCount() + fileCount();
	}

	/**
	 * Set view based on item type
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// The last position bound, not necessarily the one the user touched.
		this.lastPosition = position;

		final ItemType type = getItemType(position);
		final int cursorPosition = toCursorPosition(position, type);

        final boolean isIndented;

		// Every mode except root indents its rows under the header.
		if (!isRootMode()) {
			isIndented = true;
		} else {
			isIndented = false;
		}

		switch (type) {
			case HEADER_TYPE:		return folderHeaderView(convertView, R.color.sliding_menu_selected_item_background);
			case DEVICE_FOLDER_TYPE: {
				// scrollPosition counts device folders, standard folders and files, skipping the
				// header and backup row. For example, 2 device folders plus standard cursor
				// position 3 gives 5.
				scrollPosition = cursorPosition;
				return deviceFolderView(cursorPosition, convertView, isIndented);
			}
			case BACKUP_FOLDER_TYPE:
                return backupHeaderView(convertView, isIndented, R.drawable.arrow_unpressed, R.drawable.list_item_selector);
			case STANDARD_FOLDER_TYPE: {
				scrollPosition = deviceFolderCount() + cursorPosition;
				return standardFolderView(cursorPosition, convertView, isIndented);
			}
			case ALBUM_TYPE:
				albumCursor.moveToPosition(cursorPosition);
				return bindAlbum(convertView, albumCursor, isIndented, R.drawable.arrow_unpressed, 0);
			case FILE_TYPE: {
				scrollPosition = deviceFolderCount() + cursorPosition + standardFolderCount();
				return fileView(cursorPosition, convertView, isIndented);
			}
			// Positions past the last file get an empty item view.
			default:
				if (convertView == null) {
					convertView = createItemView(inflater, null);
				}
				break;
		}
		return convertView;
	}

	/**
	 * Sets all of the {@link Cursor} objects representing
	 * the current folder.
	 * <p>
	 * Use this function instead of setting each individual cursor.
	 * @param folder
	 * @param device
	 * @param standard
	 * @param album
	 * @param file
	 * @param folderIds
	 */
	public final void setCursors(final Cursor folder, final Cursor device, final Cursor standard, final Cursor album, final Cursor file, final Long [] folderIds) {
		// Clean up any previously opened cursors
		CursorUtils.close(folderCursor);
		CursorUtils.close(deviceCursor);
		CursorUtils.close(standardFolderCursor);
		CursorUtils.close(albumCursor);
		CursorUtils.close(fileCursor);

		this.folderCursor         = folder;
		this.deviceCursor         = device;
		this.standardFolderCursor = standard;
		this.albumCursor          = album;
		this.fileCursor           = file;
		this.selectedIds          = folderIds;

		notifyDataSetChanged();
	}

	/*
	 * Binds a {@link Cursor} mapping a folder to a new item view.
	 *
	 * @param v A {@link View} to bind to.
	 * @param c A {@link Cursor} mapping a folder.
	 * @param indent True to indent the {@link View}.
	 * @param icon Resource of the handle icon to show.
	 * @return A new item {@link View}, bound to the passed in {@link Cursor}
	 */
	private View bindDeviceFolder(View v, Cursor c, boolean indent, int icon, int backgroundResource) {
		// Columns are read by ItemColumn ordinal, so the cursor's column order must match that
		// enum's declaration order. The cursor must already be on the row.
		View result = createItemView(inflater, v);

		// Check if this background resource should be set
		if (backgroundResource > 0) {
			result.setBackgroundResource(backgroundResource);
		}

		// Pull the important bits out for working with
		boolean isDevice = null != c.getString(ItemColumn.DEVICE_ID.ordinal());
		String folderDeviceType = (isDevice)
				? DeviceType.fromOrdinal(c.getInt(ItemColumn.DEVICE_TYPE.ordinal())).toString() : null;
		boolean isChild = 0 != c.getLong(ItemColumn.PARENT_FOLDER_ID.ordinal());
		String folderName   = (isChild) ? c.getString(ItemColumn.NAME.ordinal())
				: c.getString(ItemColumn.REPOSITORY.ordinal());
		long   folderCount  = c.getLong(ItemColumn.ITEM_COUNT.ordinal());
		long   folderSize   = c.getLong(ItemColumn.BYTE_SIZE.ordinal());

		// Call into the ViewHolder to finish the binding
		FileViewHolder holder = (FileViewHolder) result.getTag();
		holder.bindFolderItem(indent, folderName,
				FileUtils.formatFolderInfo(context, folderCount, folderSize),
				DeviceIconMap.getIconResource(folderDeviceType),
				icon
		);

		return result;
	}

	/*
	 * NOTE: Albums use slightly different columns for their data
	 */
	private View bindAlbum(View v, Cursor c, boolean indent, int icon, int backgroundResource) {
		// Columns are read by PlaylistColumn ordinal; the cursor must already be on the row.
		View result = createItemView(inflater, v);

		// Check if this background resource should be set
		if (backgroundResource > 0) {
			result.setBackgroundResource(backgroundResource);
		}

		// Pull the important bits out for working with
		String folderName   =  c.getString(PlaylistColumn.NAME.ordinal());
		long   folderCount  =  c.getLong(PlaylistColumn.NUMBER_OF_ITEMS.ordinal());

		// Call into the ViewHolder to finish the binding
		FileViewHolder holder = (FileViewHolder) result.getTag();
		holder.bindFolderItem(indent, folderName,
				FileUtils.formatFolderInfo(context, folderCount, -1/*folderSize*/),
				DeviceIconMap.getIconResource("ALBUM"),
				icon
		);

		return result;
	}

	private final int headerCount() {
		// Every non-root mode has exactly one header row at position 0.
		return (isRootMode()) ? 0 : 1;
	}

	private  final int deviceFolderCount() {
		// A closed cursor counts as zero rows, so closeCursors empties the list while keeping the
		// references.
		return (deviceCursor != null && !deviceCursor.isClosed())
				? deviceCursor.getCount() : 0;
	}

	private  int backupFolderCount() {
		// The backup row exists only at the root level.
		return (selectedIds != null && selectedIds.length > 0 && isRootMode()) ? 1 : 0;
	}

	private  final int standardFolderCount() {
		return (standardFolderCursor != null && !standardFolderCursor.isClosed())
				? standardFolderCursor.getCount() : 0;
	}

	private  final int albumCount() {
		return (albumCursor != null && !albumCursor.isClosed())
				? albumCursor.getCount() : 0;
	}

	private  final int fileCount() {
		return (fileCursor != null && !fileCursor.isClosed())
				? fileCursor.getCount() : 0;
	}

	private View folderHeaderView(final View v, final int bgResourceId) {
		// In backup mode no folder cursor is loaded, so the header is built without one.
		if (isBackupMode()) {
				// Just display a sneaky backup folder as the header
				return backupHeaderView(v, false, R.drawable.arrow_pressed, bgResourceId);
		} else if (null != folderCursor) {
			/* Folders always have only one row
			 * in their cursor representing themselves,
			 * so move to the first record.
			 */
			folderCursor.moveToFirst();

			return (isAlbumMode())
					? bindAlbum(v,folderCursor, false, R.drawable.arrow_pressed, bgResourceId)
					: bindDeviceFolder(v, folderCursor, false, R.drawable.arrow_pressed, bgResourceId);
		} else {
			AppLogger.error("FilesAdapter: Getting folder header in incorrect state.", null);
		}

		// Fall back to an empty item view
		return createItemView(inflater, v);
	}

	private View deviceFolderView(int position, final View v, final boolean indent) {
		/* As they are inner folders they are indented relative to
		 * the header.
		 */
		deviceCursor.moveToPosition(position);
		return bindDeviceFolder(v, deviceCursor, indent, R.drawable.arrow_unpressed, 0);
	}

	private View backupHeaderView(final View v, final boolean indent, final int icon, final int backgroundId) {
		View result = createItemView(inflater, v);

		// Check if this background resource should be set
		if (backgroundId > 0) {
			result.setBackgroundResource(backgroundId);
		}

		FileViewHolder holder = (FileViewHolder) result.getTag();
		holder.bindFolderItem(indent, context.getString(R.string.files_pc_backups_folder_title),
				null,
				DeviceIconMap.getIconResource(null),
				icon);
		return result;
	}

	private View standardFolderView(int position, final View v, final boolean indent) {
		/* As they are inner folders they are indented relative to
		 * the header.
		 */
		standardFolderCursor.moveToPosition(position);
		return bindDeviceFolder(v, standardFolderCursor, indent, R.drawable.arrow_unpressed, 0);
	}

	private View fileView(int position, final View v, final boolean indent) {
		String repository; String parentPath; String name; String squares; String mime;
		String size; long id; String thum;
		View result = createItemView(inflater, v);

		// Pull the file from the cursor
		fileCursor.moveToPosition(position);

		/* Pull the file out using a FileViewHolder which masks the
		 * underlying Cursor
		 */
		FileViewHolder holder = (FileViewHolder) result.getTag();
		if (isAlbumMode()) {
			repository = fileCursor.getString(PlaylistElementsColumns.REPOSITORY.ordinal());
			parentPath = fileCursor.getString(PlaylistElementsColumns.PATH.ordinal());
			name       = fileCursor.getString(PlaylistElementsColumns.NAME.ordinal());
			squares    = fileCursor.getString(PlaylistElementsColumns.SQUARE_ALTERNATE.ordinal());
			// Album entries have no mime column; the "image/" prefix stands in, as in getMimeType
			// and getContentItem.
			mime       = "image/";
			size       = FileUtils.formatFileSize(context, fileCursor.getLong(PlaylistElementsColumns.BYTE_SIZE.ordinal()));
			id       = fileCursor.getLong(fileCursor.getColumnIndex(PlaylistElementsColumns.ID.toString()));
			thum	= fileCursor.getString(PlaylistElementsColumns.THUMBNAIL.ordinal());
		} else {
			repository = fileCursor.getString(MediaItemColumn.REPOSITORY.ordinal());
			name       = fileCursor.getString(MediaItemColumn.NAME.ordinal());
			parentPath = fileCursor.getString(MediaItemColumn.PARENT_PATH.ordinal());
			squares    = fileCursor.getString(MediaItemColumn.SQUARE_ALTERNATE.ordinal());
			mime       = fileCursor.getString(fileCursor.getColumnIndex(MimeTypeColumns.MIME_TYPE.toString()));
			size       = FileUtils.formatFileSize(context, fileCursor.getLong(MediaItemColumn.BYTE_SIZE.ordinal()));
			id       = fileCursor.getLong(fileCursor.getColumnIndex(MediaItemColumn.ID.toString()));
			thum      = fileCursor.getString(MediaItemColumn.THUMBNAIL.ordinal());
		}
		// Optimistically create the full path string for thumbnail requests
		StringBuffer fullPath = new StringBuffer();
		// The slash is added only when missing: "/a" + "b" and "/a/" + "b" both give "/a/b".
		fullPath.append(parentPath);
		if (!parentPath.endsWith("/")) {
			fullPath.append("/");
		}
		fullPath.append(name);

		holder.bindFileItem(
				id,
				indent
			,	name
			,	size
			,	squares
			/*
			 * In practice the this size will be smaller when
			 * you factor in layout and scaling, but this maxes
			 * out each dimension of the thumbnail's request.
 			 */
			,	(int) (context.getResources().getDimension(R.dimen.files_listitem_width)  + 0.5f)
			,   (int) (context.getResources().getDimension(R.dimen.files_listitem_height) + 0.5f)
			,   repository
			,  	fullPath.toString()
			,	mime
				,thum
			);

		return result;
	}

	/*
	 * Always inflates a new item view; the passed in view is not reused.
	 */
	private View createItemView(LayoutInflater inflater, final View v) {
		FileViewHolder holder = new FileViewHolder(this);
		View result = inflater.inflate(R.layout.files_listitem, null);

		holder.contentLayout = (RelativeLayout) result.findViewById(R.id.files_listitem_content);
		holder.indentView    = result.findViewById(R.id.files_listitem_indent);
		holder.thumbnailView = (ImageView)result.findViewById(R.id.files_listitem_thumbnail);
		holder.titleView     = (TextView)result.findViewById(R.id.files_listitem_title);
		holder.subtitleView  = (TextView)result.findViewById(R.id.files_listitem_subtitle);
		holder.handleView    = (ImageView)result.findViewById(R.id.files_listitem_handle);

		// Store the ViewHolder with the view
		result.setTag(holder);

		return result;
	}

	public final boolean isRootMode() {
		return -2 == mode;
	}

	public final boolean isAlbumMode() {
		return -1 == mode;
	}

	public final boolean isBackupMode() {
		return -3 == mode;
	}

	public final String getMimeType(int position) {
		final int headers = headerCount();
		final String result;

		// Folders have no mime type
		if (position < deviceFolderCount() + backupFolderCount()
				+ standardFolderCount() + albumCount() + headers) {
			result = null;
		} else if (isAlbumMode()) {
			result = "image/";
		} else {
			fileCursor.moveToPosition(position - deviceFolderCount()
					- backupFolderCount() - standardFolderCount() - albumCount() - headers);
			int mimeIndex = fileCursor.getColumnIndex(MimeTypeColumns.MIME_TYPE.toString());
			result = fileCursor.getString(mimeIndex);
		}

		return result;
	}

	/* Enters the folder at the given position and returns its id.
	 */
	public final long enterFolder(int position) {
		// Depth grows for every call, even when the position is a header or unknown. Device
		// folders give mode -4; the backup row gives -3 and returns -3; standard folders give -5
		// when inside backups, otherwise -4; an album gives -1, keeps its uid and returns -1.
		long result = 0;
		final ItemType type = getItemType(position);
		final int cursorPosition = toCursorPosition(position, type);
		this.depth++; // Just going a little bit deeper...

		switch (type) {
			case DEVICE_FOLDER_TYPE:
				this.mode = -4;

				result = deviceCursor.moveToPosition(cursorPosition)
						? deviceCursor.getLong(ItemColumn.ID.ordinal())
						/* Fall back to the current folder if the
						 * position isn't in the cursor.
						 */
						: folderCursor.getLong(ItemColumn.ID.ordinal());
				break;
            case BACKUP_FOLDER_TYPE:
                this.mode = -3;
                result = -3L;
                break;
			case ALBUM_TYPE:
				this.mode = -1;
				albumCursor.moveToPosition(cursorPosition);
				albumName = albumCursor.getString(PlaylistColumn.UID.ordinal());
				result = -1L;
				break;
		case STANDARD_FOLDER_TYPE:
			if (-3 == this.mode
					|| -5 == this.mode) {
				this.mode = -5;
			} else {
				this.mode = -4;
			}

			// The mode is already changed when this falls back to the current folder.
			if (standardFolderCursor.moveToPosition(cursorPosition)) {
				result = standardFolderCursor.getLong(ItemColumn.ID.ordinal());
				break;
			}
			// Otherwise falls through to the current folder

			default:
				// The current folder itself
				result = folderCursor.getLong(ItemColumn.ID.ordinal());
				break;
		}
		return result;
	}

	/**
	 * Exits the subfolder represented through its header.
	 */
	public final long exitFolder() {
		long result = 0;

		// In -5 at depth 1 this returns to the backup list (-3). At depth 0 it returns to root and
		// forgets the album name. Otherwise it returns the parent id read from the current folder
		// row.
		this.depth--; // We're going outside, finally

		if (1 == this.depth && -5 == mode) {
			mode = -3;
			result = -3L;
		} else if (this.depth == 0) {
			albumName = null;
			mode = -2;
			result = -2L;
		} else {
			result = folderCursor.getLong(ItemColumn.PARENT_FOLDER_ID.ordinal());
		}

		return result;
	}

	/**
	 * Fetches the optimistic text to display in the footer.
	 * <p>
	 * If there are no folders or files optimistically notify
	 * the user that the folder is empty.
	 */
	public final String getFooterText() {
		String result = null;

		/* Little bit of a hackey special case because
		 * the folder cursors are in incorrect states
		 * when in Cloud mode.
		 */
		if (isRootMode()) {
			/* So this will empty from time to time since the
			 * method is called asynchronously so get a local
			 * copy in order that the method is transactional.
			 */
			final int items
						= fileCount() + deviceFolderCount()
							+ backupFolderCount() + standardFolderCount();

			// If empty...
			result = (0 == items)
						? context.getString(R.string.fileutils_friendlyFolderInfo_empty)
						: FileUtils.formatFolderInfo(context, items, -1/*totalSize*/);
		} else if (isBackupMode()) {
			// The backup list has no header folder or device folders, so only standard folders and
			// files are counted.
			final int total_items = fileCount() + standardFolderCount();
			result = FileUtils.formatFolderInfo(context, total_items, -1);
		} else if (folderCursor != null) {
			/* Folders always have only one row
			 * in their cursor representing themselves,
			 * so move to the first record.
			 */
			folderCursor.moveToFirst();

			result = isAlbumMode()
					? FileUtils.formatFolderInfo(context,
							folderCursor.getLong(PlaylistColumn.NUMBER_OF_ITEMS.ordinal()),
							folderCursor.getLong(PlaylistColumn.BYTESIZE.ordinal()))
					: FileUtils.formatFolderInfo(context,
							folderCursor.getLong(ItemColumn.ITEM_COUNT.ordinal()),
							folderCursor.getLong(ItemColumn.BYTE_SIZE.ordinal()));
		} else {
			AppLogger.error("FilesAdapter.getFooterText() in incorrect state.", null);
		}

		return result;
	}

	public final void closeCursors() {
		CursorUtils.close(folderCursor);
		CursorUtils.close(deviceCursor);
		CursorUtils.close(standardFolderCursor);
		CursorUtils.close(albumCursor);
		CursorUtils.close(fileCursor);
	}

	@Override
	public Object getItem(int position) {
		return getCursorAt(position);
	}

	@Override
	public long getItemId(int position) {
		Cursor cursor = getCursorAt(position);
		// Header, backup and unknown rows have no cursor, so their position serves as the id.
		return cursor != null &&  cursor.getCount() > 0 ? cursor.getLong(cursor.getColumnIndex(MediaItemColumn.ID.toString())) : position;
	}

	public Cursor getCursorAt(int position) {
		final ItemType type = getItemType(position);
		final int cursorIndex = toCursorPosition(position, type);
		Cursor result = null;

		switch (type) {
			case DEVICE_FOLDER_TYPE:
				deviceCursor.moveToPosition(cursorIndex);
				result = deviceCursor; break;
			case STANDARD_FOLDER_TYPE:
				standardFolderCursor.moveToPosition(cursorIndex);
				result = standardFolderCursor; break;
			case FILE_TYPE:
				fileCursor.moveToPosition(cursorIndex);
				result = fileCursor; break;
			default: break;
		}
		return result;
	}

    public int getLastPosition() {
        return this.lastPosition;
    }

	public int getCurrentPage() {
		// Pages are 1-based: scrollPosition 9 gives 1, 10 gives 2, 25 gives 3.
		return scrollPosition > 0 ? scrollPosition / getPageSize() + 1 : 1;
	}

	public int getPageSize() {
		return ALL_FILES_PAGE_SIZE;
	}


	public int getPageCount() {
		int pageSize = getPageSize();
		// Rounds up: 25 items give 3 pages, 20 give 2, 0 give 0.
		return (totalCount + pageSize - 1) / pageSize;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void clearChecked() {
		checkedStates.clear();
	}

	public void setChecked(int position, boolean checked) {
		checkedStates.put(position, checked);
	}

	public boolean isChecked(int position) {
		return checkedStates.containsKey(position) && (Boolean) checkedStates.get(position);
	}



	public String getAlbumName() {
		return isAlbumMode() ? albumName : null;
	}

	public void reset() {
		// Counters and checks are cleared in every mode.
		checkedStates.clear();
		totalCount = 0;
		scrollPosition = 0;
		lastPosition = 0;
		// Nested modes keep their cursors
		if (mode != -4 && mode != -5) {
			closeCursors();
		}
		notifyDataSetChanged();
	}

	/**
	 * Compares the position of some item to the counts that
	 * various types of items come in. As the adapter displays
	 * multiple cursors, it can be used to locate the respective
	 * cursor which should have object at that position.
	 *
	 * @param at
	 * @return The type of the item at that position.
	 */
	private ItemType getItemType(int at) {
		// These are cumulative end bounds. With 1 header, 2 device folders, 0 backup rows, 3
		// standard folders and 4 files they are 1, 3, 3, 6, 10, so position 5 is a standard
		// folder.
		final int header  = headerCount();
		final int devicef = header  + deviceFolderCount();
		final int backup  = devicef + backupFolderCount();
		final int standf  = backup  + standardFolderCount();
		final int album   = standf  + albumCount();
		final int file 	  = album   + fileCount();

		final ItemType result;

		if (at < header) {
			result = ItemType.HEADER_TYPE;
		} else if (at < devicef) {
			result = ItemType.DEVICE_FOLDER_TYPE;
		} else if (at < backup) {
			result = ItemType.BACKUP_FOLDER_TYPE;
        } else if (at < standf) {
			result = ItemType.STANDARD_FOLDER_TYPE;
		} else if (at < album) {
			result = ItemType.ALBUM_TYPE;
		} else if (at < file) {
			result = ItemType.FILE_TYPE;
		} else {
			result = ItemType.UNKNOWN_TYPE;
		}

		return result;
	}

	/*
	 * Returns the item's position relative to the respective cursor.
	 */
	private int toCursorPosition(int from, ItemType type) {
		// Subtracts the size of every section before the given type. Position 5 above gives 5 - 1
		// - 2 - 0 = 2 in the standard cursor.
		if (ItemType.HEADER_TYPE != type) {
			from -= headerCount();
			if (ItemType.DEVICE_FOLDER_TYPE != type) {
				from -= deviceFolderCount();
				if (ItemType.BACKUP_FOLDER_TYPE != type) {
					from -= backupFolderCount();
					if (ItemType.STANDARD_FOLDER_TYPE != type) {
						from -= standardFolderCount();
						if (ItemType.ALBUM_TYPE != type) {
							from -= albumCount();
							if (ItemType.FILE_TYPE != type) {
								from -= fileCount();
							}
						}
					}
                }
            }
        }

		return from;
	}

	public int getMode() {
		return mode;
	}

    public int getDepth() {
        return depth;
    }

    public void setModeAndDepth(int mode, int depth) {
        // No notify and no check; callers must pass a depth that matches the mode.
        this.mode =  mode;
        this.depth =  depth;
    }

	public BridatoFile getContentItem(int position) {
		Cursor cursor = (Cursor) getItem(position);
		BridatoFile item = new BridatoFile(cursor);
		if (item != null && isAlbumMode()) {
			item.mimeType = "image/";
		}
		return item;
	}

	public boolean isDeviceFolderAt(int position) {
		return getItemType(position) == ItemType.DEVICE_FOLDER_TYPE;
	}
}
