/*
 * Builds two static lookup tables, indexed by enum ordinal, that turn a CloudEventType or a
 * SlidingMenuErrorType into case numbers for the sliding menu switches. Both are filled once,
 * during class initialization. A slot that is not set keeps the array default of 0, which no case
 * number uses.
 */
package com.ixvoza.cloud.ui.slidingmenu;

import com.ixvoza.cloud.utils.CloudEventType;

// Maps event and error type ordinals to the case indices of the sliding menu switches
class SlidingMenuEventSwitchMap {
	
	/**
	 * Sized from CloudEventType.values().length, so any event ordinal is a valid index. Only the
	 * nineteen events listed below get 1 to 19; every other event reads 0.
	 */
	static final int[] $SwitchMap$com$vodafone$cloud$utils$CloudEventType = new int[CloudEventType.values().length];
	/**
	 * This table is final with no initializer, so the static block must assign it exactly once
	 * before filling it.
	 */
	static final int[] $SwitchMap$com$vodafone$cloud$ui$slidingmenu$SlidingMenuErrorType;
	
	static {
		// If a named constant is missing from the enum loaded at run time, the NoSuchFieldError is
		// caught and only that slot stays 0, while the rest are still filled.
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.USAGE_RETRIEVED_SUCCESSFUL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.UPLOAD_PROGRESS_FILES_CHANGED.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.UPLOAD_PROGRESS_BLOCKS_CHANGED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.UPLOAD_SUCCESSFUL.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.UPLOAD_ERROR.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.UPLOAD_CANCELLED.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.FILE_SCAN_FINISHED.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.SEARCH_FILES_SUCCESSFUL.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.SEARCH_FILES_FAILED.ordinal()] = 9;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.LOGIN_SUCCESSFUL.ordinal()] = 10;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.REQUEST_PROCESSING_STARTED.ordinal()] = 11;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.REQUEST_PROCESSING_FINISHED.ordinal()] = 12;
		} catch (NoSuchFieldError e) {}
		// Numbers 13 to 19 go to the events whose names end in FAILED or FAILURE, each with its
		// own case number.
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_FAILED.ordinal()] = 13;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.PLAYLIST_METADATA_FAILED.ordinal()] = 14;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.DOWNLOAD_FAILED.ordinal()] = 15;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.DELETE_FAILED.ordinal()] = 16;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.REPOSITORIES_FAILED.ordinal()] = 17;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.FOLDER_UPDATE_FAILURE.ordinal()] = 18;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$utils$CloudEventType[CloudEventType.UPDATE_MIME_TYPES_FAILED.ordinal()] = 19;
		} catch (NoSuchFieldError e) {}
		// Every one of the five error types gets a number, but not in declaration order. NONE has
		// ordinal 0 yet maps to 5, and AIRPLANE_MODE, ordinal 1, maps to 1.
		$SwitchMap$com$vodafone$cloud$ui$slidingmenu$SlidingMenuErrorType = new int[SlidingMenuErrorType.values().length];
		try {
			$SwitchMap$com$vodafone$cloud$ui$slidingmenu$SlidingMenuErrorType[SlidingMenuErrorType.AIRPLANE_MODE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$slidingmenu$SlidingMenuErrorType[SlidingMenuErrorType.NO_CONNECTION.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$slidingmenu$SlidingMenuErrorType[SlidingMenuErrorType.NO_STORAGE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$slidingmenu$SlidingMenuErrorType[SlidingMenuErrorType.OTHER.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$vodafone$cloud$ui$slidingmenu$SlidingMenuErrorType[SlidingMenuErrorType.NONE.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
	}
}
