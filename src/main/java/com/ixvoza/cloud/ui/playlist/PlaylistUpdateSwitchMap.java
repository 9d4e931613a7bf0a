/*
 * Builds two static lookup tables, indexed by enum ordinal, that turn a CloudEventType or a
 * PlaylistRemoveState into the small case numbers used by the playlist update switches. Both
 * tables are filled once, during class initialization. Any slot that is not set stays 0, which no
 * case number uses.
 */
package com.ixvoza.cloud.ui.playlist;

import com.ixvoza.cloud.utils.CloudEventType;

// Maps event and remove state ordinals to the case indices of the playlist update switches
class PlaylistUpdateSwitchMap {
	
	/**
	 * Sized from CloudEventType.values().length, so every event ordinal is a valid index. Only the
	 * four events set below get 1 to 4; every other event reads 0.
	 */
	static final int[] $SwitchMap$com$vodafone$cloud$utils$CloudEventType = new int[CloudEventType.values().length];
	/**
	 * This table is final but has no initializer, so the static block must assign it exactly once,
	 * which it does before filling it.
	 */
	static final int[] $SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState;
	
	static {
		// If a named constant is missing from the enum loaded at run time, NoSuchFieldError is
		// caught and that slot stays 0, so class initialization still completes.
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_UPDATE_SUCCEEDED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_UPDATE_FAILED.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_METADATA_RECEIVED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_METADATA_FAILED.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		// Case numbers do not follow declaration order. PRE_REMOVE, which has ordinal 0, maps to
		// 4, and REMOVING, ordinal 1, maps to 1. A switch must not treat the ordinal as the case
		// number.
		$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState = new int[PlaylistRemoveState.values().length];
		try {
			$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState[PlaylistRemoveState.REMOVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState[PlaylistRemoveState.REREQUESTING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState[PlaylistRemoveState.REMOVED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState[PlaylistRemoveState.PRE_REMOVE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState[PlaylistRemoveState.REMOVE_ERROR.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState[PlaylistRemoveState.REREQUESTED.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$playlist$PlaylistRemoveState[PlaylistRemoveState.REREQUEST_ERROR.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
	}
}
