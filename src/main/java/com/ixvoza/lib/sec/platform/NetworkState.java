/*
 * Takes a snapshot of the device's active network from Android's ConnectivityManager as a value
 * object: its type, type name, subtype name and connected flag, plus the set of subtype names seen
 * across all networks the manager reports. fromContext checks the context and delegates to
 * readNetworkState. readNetworkState returns null instead of a state object when there is no
 * active network, so callers must handle a null result.
 */
package com.ixvoza.lib.sec.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

public final class NetworkState {
  
  private static NetworkState instance = null;
  
  private final int type;
  private final String typeName;
  private final String subtypeName;
  private final boolean connected;
  /**
   * Raw set of subtype name strings; because it is a HashSet, a name reported by several networks
   * appears only once.
   */
  private final Set subtypes;
  
  
  public NetworkState(final int type, final String typeName, final String subtypeName, final boolean connected, final Set subtypes) {
    this.type        = type;
    this.typeName    = typeName;
    this.subtypeName = subtypeName;
    this.connected   = connected;
    this.subtypes    = subtypes;
  }
  
  
  public static NetworkState fromContext(final Context context) {

    if (null == context) {
      throw new InvalidParameterException("context must not be NULL");
    }

    return readNetworkState(context);
  }

  
  private static NetworkState readNetworkState(final Context context) {
    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    // A missing connectivity service is treated like a bad argument and surfaces as
    // InvalidParameterException.
    if (null == connectivityManager) {
      throw new InvalidParameterException("ConnectivityManager must not be NULL");
    }
    
    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    
    NetworkState state = null;
    
    if (null == networkInfo) {
      state = null;
    }
    else {
      final Set subtypes = new HashSet();
      final NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
      
      for (final NetworkInfo info : infos) {
        int subtype = info.getSubtype();
      
        // Subtype 0 means the network reports no subtype, so it adds nothing; two mobile entries
        // that both report the subtype name LTE add a single LTE.
        if (0 != subtype) {
          subtypes.add(info.getSubtypeName());
        }
      }
      
      state = new NetworkState(
          networkInfo.getType(), 
          networkInfo.getTypeName(), 
          networkInfo.getSubtypeName(), 
          networkInfo.isConnected(),
          subtypes);
    }
    
    return state;
  }
  
  
  public int getType() {
    return this.type;
  }
  
  public String getTypeName() {
    return this.typeName;
  }

  public String getSubtypeName() {
    return this.subtypeName;
  }

  public boolean isConnected() {
    return this.connected;
  }
  
  public Set getSubtypes() {
    return this.subtypes;
  }
  
}
