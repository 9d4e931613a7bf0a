package com.ixvoza.cloud.service.network.state;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.ixvoza.cloud.application.CloudApplication;
import com.ixvoza.cloud.application.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides information about the network state. The state is updated by {@link #refresh()}.
 */
public class NetworkStateMonitor {
	private NetworkType networkType = NetworkType.UNKNOWN;
	private List<NetworkStateListener> listeners = new ArrayList<NetworkStateListener>();
	private boolean roaming;

	/**
	 * With refreshNow true the first refresh runs before any listener can be added, so it only
	 * fills in the stored state and notifies nobody.
	 */
	public NetworkStateMonitor(boolean refreshNow) {
		if (refreshNow) {
			refresh();
		}
		// Android's broadcast of each connectivity change refreshes the state and notifies the listeners.
		CloudApplication.getInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Reads network-related info from android service, stores it and notifies listeners.
	 */
	public void refresh() {
		// Connectivity manager
		ConnectivityManager connectivityManager =  (ConnectivityManager) CloudApplication.getInstance().
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		int netType;
		int netSubtype;
		boolean connected = false;
		// Default used when there is no active network, so listeners then get DATA_DISABLED with
		// connected false.
		String reason = "datadisabled";
		NetworkType nt = NetworkType.UNKNOWN;
		// Reset on every refresh so that having no active network reports not roaming instead of
		// keeping the previous value.
		roaming = false;
		if (ni != null) {
			connected = ni.isConnected();
			netType = ni.getType();
			netSubtype = ni.getSubtype();
			roaming = ni.isRoaming();
			reason = ni.getReason();
			switch (netType) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				// Mobile subtypes not listed here, such as GPRS, EDGE or an unknown subtype, are
				// reported as SLOW_2G.
				switch (netSubtype) {
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					nt = NetworkType.FAST_3G;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					nt = NetworkType.FASTER_4G;
					break;
				default:
					nt = NetworkType.SLOW_2G;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				nt = NetworkType.WIFI;
				break;
			default:
				nt = NetworkType.UNKNOWN;
			}
		}

		// Stored before notifying, so a listener calling getNetworkType() sees the new value.
		networkType = nt;

		notifyListeners(networkType, reason, connected);
	}

	public void addListener(NetworkStateListener listener) {
		// A listener added twice is still notified only once per refresh.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(NetworkStateListener listener) {
		listeners.remove(listener);
	}

	public NetworkType getNetworkType() {
		return networkType;
	}

	/**
	 * Reflects the last refresh only; WIFI and UNKNOWN give false.
	 */
	public boolean isMobileNetwork() {
		switch (networkType) {
		case SLOW_2G:
		case FAST_3G:
		case FASTER_4G:
			return true;
		default:
			return false;
		}
	}

	private void notifyListeners(NetworkType type, String reason, boolean connected) {
		DataEvent dataEvent = DataEvent.UNKNOWN;
		// Matched case-insensitively; a null, empty or unrecognised reason gives UNKNOWN.
		if (!TextUtils.isEmpty(reason)) {
			if ("dataenabled".equalsIgnoreCase(reason)) {
				dataEvent = DataEvent.DATA_ENABLED;
			} else if ("datadisabled".equalsIgnoreCase(reason)) {
				dataEvent = DataEvent.DATA_DISABLED;
			} else if ("dataattached".equalsIgnoreCase(reason)) {
				dataEvent = DataEvent.DATA_ATTACHED;
			} else if ("nwtypechanged".equalsIgnoreCase(reason)) {
				dataEvent = DataEvent.NETWORK_TYPE_CHANGED;
			}
		}
		for (NetworkStateListener listener : listeners) {
			listener.onNetworkStateChanged(type, dataEvent, connected);
		}
	}

	/**
	 * Whether the active network was roaming at the last refresh.
	 */
	public boolean isRoaming() {
		return roaming;
	}


	/**
	 * Checks if airplane mode is on.
	 * @param context - Context 
	 * @return boolean
	 */
	public boolean isAirplaneModeOn(Context context) {
	    // A missing setting counts as off through the default 0; any nonzero value means on.
	    return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Is there any network?
	 * @param context - Context 
	 * @return boolean
	 */
	public boolean isConnected(Context context){
		ConnectivityManager connectivityManager =(ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Checks Wi-Fi first, then mobile, then the active network, and returns true on the first
		// connected one; unlike refresh(), this does not change stored state.
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if(networkInfo != null && networkInfo.isConnected()){
		// There is a good WiFi connection
		return true;
		}

		networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if(networkInfo != null && networkInfo.isConnected()){
			// There is a good mobile network connection
			return true;
		}

		//Else, if all interfaces are unavailable: 
		networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isConnected()){
			// There is a connection
			return true;
		}
		// No valid data connection!
		return false;
	}
	
	/**
	 * Is there a mobile network present?
	 *  @param context - Context 
	 * @return - boolean
	 */
	public boolean isMobileConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobNi = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (mobNi != null && mobNi.isConnected());
	}

	/**
	 * Are uploads allowed on the current network? Uses the upload limit of the current network
	 * type in the connection matrix (see NetworkEngine.onNetworkStateChanged).
	 *  @param context - Context
	 * @return - boolean
	 */
	public boolean isTransferAllowed(Context context) {
		return isAllowedByConnectionMatrix(context, 2);
	}

	/**
	 * Is streaming allowed on the current network? Uses the download limit of the current network
	 * type in the connection matrix.
	 *  @param context - Context
	 * @return - boolean
	 */
	public boolean isStreamingAllowed(Context context) {
		return isAllowedByConnectionMatrix(context, 3);
	}

	/**
	 * Not connected, or roaming while backup in roaming is off, allows nothing. Otherwise the
	 * column (0 all, 1 service, 2 upload, 3 download) of the group of four for the type of the
	 * last refresh must be above 0.
	 */
	private boolean isAllowedByConnectionMatrix(Context context, int column) {
		SettingsStore settings = CloudApplication.getInstance().getPreferences();
		if (!isConnected(context) || (roaming && !settings.isAllowBackupInRoaming())) {
			return false;
		}
		int[] limits = settings.getConnectionMatrix();
		int group;
		switch (networkType) {
		case FASTER_4G:
			group = 0;
			break;
		case FAST_3G:
			group = 4;
			break;
		case SLOW_2G:
			group = 8;
			break;
		case WIFI:
			group = 12;
			break;
		default:
			group = 16;
			break;
		}
		return limits[group + column] > 0;
	}

	/**
	 * The first account on the device whose name is an e-mail address.
	 * @return the address, or null when there is none
	 */
	public String getEmail() {
		Account[] accounts = AccountManager.get(CloudApplication.getInstance()).getAccounts();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return null;
	}
}
