/*
 * Five sliding menu error kinds; NONE is the first constant.
 */
package com.ixvoza.cloud.ui.slidingmenu;

public enum SlidingMenuErrorType {
	NONE, AIRPLANE_MODE, NO_CONNECTION, NO_STORAGE, OTHER
}
