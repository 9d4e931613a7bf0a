/*
 * Forwards file system events from one watched path to FileSystemObserverService. Events are split
 * into folder and file cases, and then into changes and removals.
 */
package com.ixvoza.cloud.utils;

import android.os.FileObserver;

class FileEventObserver extends FileObserver {

	final FileSystemObserverService service;
	final String basePath;

	FileEventObserver(FileSystemObserverService parent,
					  String path, String basepath) {
		super(path);
		service = parent;
		basePath = basepath;
	}

	public void onEvent(int fileevent, String path) {
		// Events that carry no path are dropped.
		if(path != null) {
			// 0x40000000 is the inotify flag for events on a directory
			if(0x40000000 == (fileevent & 0x40000000)) {
				// Change masks are tested before removal masks, so an event carrying both is
				// reported only as a change. Folder paths are joined to basePath, and removed
				// folders get a trailing slash. Files pass basePath and the name separately.
				if((MOVED_TO == (fileevent & MOVED_TO)) || (CREATE == (fileevent & CREATE)))
					service.onFolderChanged((new StringBuilder()).append(basePath).append(path).toString(), fileevent);
				else
					if((DELETE_SELF == (fileevent & DELETE_SELF)) || (DELETE == (fileevent & DELETE)) || (MOVED_FROM == (fileevent & MOVED_FROM)))
						service.onFolderMovedFrom((new StringBuilder()).append(basePath).append(path).append("/").toString(), fileevent);
			} else
			if((CLOSE_WRITE == (fileevent & CLOSE_WRITE)) || (CREATE == (fileevent & CREATE)) || (MOVED_TO == (fileevent & MOVED_TO)))
				service.onFileChanged(basePath, fileevent, path);
			else
				if((DELETE_SELF == (fileevent & DELETE_SELF)) || (DELETE == (fileevent & DELETE)) || (MOVED_FROM == (fileevent & MOVED_FROM)))
					service.onFileDeleted(basePath, fileevent, path);
		}
	}
}
