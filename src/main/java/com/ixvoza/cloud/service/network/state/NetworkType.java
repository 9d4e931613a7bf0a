package com.ixvoza.cloud.service.network.state;

/**
 * Network type abstraction. If current network is Wi-Fi network, or there is no active network, then type will be one
 * of {@link #UNKNOWN} or {@link #WIFI}. If current network is mobile, then type will be one of {@link #SLOW_2G},
 * {@link #FAST_3G} or {@link #FASTER_4G}.
 * 
 */
public enum NetworkType {
  UNKNOWN("UNKNOWN"),
	SLOW_2G("SLOW_2G"),
	FAST_3G("FAST_3G"),
	FASTER_4G("FASTER_4G"),
	WIFI("WIFI");

  private final String label;
  private NetworkType(String label) {
    this.label = label;
  }

  /**
   * Every label equals its constant name, so toString() gives the same text as name().
   */
  public String toString() {
    return label;
  }
    

}
