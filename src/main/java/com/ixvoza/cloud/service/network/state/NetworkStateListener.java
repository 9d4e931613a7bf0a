package com.ixvoza.cloud.service.network.state;

/**
 * This interface is used to notify listeners about changes in network state or data usage status changes
 * 
 */
public interface NetworkStateListener {
	/**
	 * Called for every refresh, even when type, event and connection are unchanged since the last
	 * call.
	 */
	public void onNetworkStateChanged(NetworkType type, DataEvent event, boolean connected);
}
