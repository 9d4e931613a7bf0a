package com.ixvoza.cloud.ui.playlist;

import com.ixvoza.cloud.utils.CloudEventType;

// Maps event ordinals to the case indices of the playlist rename switch
class PlaylistUpdateResultSwitchMap {
	
	/**
	 * Only the two rename outcomes are mapped. Other events stay 0 and hit the default branch.
	 */
	static final int[] $SwitchMap$com$vodafone$cloud$utils$CloudEventType = new int[CloudEventType.values().length];
	
	static {
		// A constant missing at run time leaves its slot 0.
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_UPDATE_SUCCEEDED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_UPDATE_FAILED.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
	}
}
