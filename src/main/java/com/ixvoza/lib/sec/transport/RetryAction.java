/*
 * Tells the caller how and when to retry a failed transport call.
 */
package com.ixvoza.lib.sec.transport;

public enum RetryAction {
  WAIT_FOR_INTERNET, 
  WAIT_FOR_MOBILE_INTERNET, 
  WAIT, 
  RESET,
  SLEEP,
}
