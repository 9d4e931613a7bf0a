/*
 * Kinds of data-connection change passed to network state listeners, plus UNKNOWN.
 */
package com.ixvoza.cloud.service.network.state;

public enum DataEvent {
	DATA_ENABLED,
	DATA_DISABLED,
	DATA_ATTACHED,
	NETWORK_TYPE_CHANGED,
	UNKNOWN
}
