package com.ixvoza.cloud.ui.playlist;

import com.ixvoza.cloud.utils.CloudEventType;

// Maps event ordinals to the case indices of the playlist creation switch
class PlaylistCreationSwitchMap {
	
	/**
	 * Each slot is indexed by a CloudEventType ordinal and holds a fixed case number. Slots left
	 * unset stay 0, which matches no case and falls to the default branch.
	 */
	static final int[] $SwitchMap$com$vodafone$cloud$utils$CloudEventType = new int[CloudEventType.values().length];
	
	static {
		// If a constant is missing at run time, its NoSuchFieldError is swallowed and its slot
		// stays 0, so class initialisation still succeeds.
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_CREATION_SUCCEEDED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_CREATION_FAILED.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
	}
}
