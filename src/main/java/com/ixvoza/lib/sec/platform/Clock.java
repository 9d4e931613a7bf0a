package com.ixvoza.lib.sec.platform;

/**
 * Returns the current time in milliseconds.
 */
public final class Clock {

  private static Long cachedTime = null;

  
  /**
   * Wall-clock milliseconds since the epoch. This can jump when the device clock is changed.
   */
  public static long now() {
    return System.currentTimeMillis();
  }
}
