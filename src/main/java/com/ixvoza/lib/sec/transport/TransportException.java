/*
 * Carries a RetryAction and an optional wait in milliseconds that describe how to retry after a
 * failed send.
 */
package com.ixvoza.lib.sec.transport;

import com.ixvoza.lib.sec.util.Logger;

public final class TransportException extends Exception {

  private RetryAction action;
  private Long        waitTime;
  private String      detail = null;

  public TransportException(final RetryAction action, final Long waitTime, final String detail) {
    // Every construction logs the detail as a warning. The detail is not passed to the superclass,
    // so getMessage() returns null and the text is read through getDetail().
    Logger.logWarn(detail);

    this.action = action;
    this.waitTime = waitTime;
    this.detail = detail;
  }


  public RetryAction getAction() {
    return this.action;
  }


  public Long getWaitTime() {
    return this.waitTime;
  }


  public String getDetail() {
    return this.detail;
  }
}
