/*
 * Four update check states, from no update through end of life.
 */
package com.ixvoza.cloud.ui.intro;

public enum UpdateStatus {

	NO_UPDATE,
	MANDATORY_UPDATE,
	OPTIONAL_UPDATE,
	END_OF_LIFE;	
}
