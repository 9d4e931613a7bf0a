package com.ixvoza.lib.sec.crash;

import android.content.Context;

import com.ixvoza.lib.sec.SecEvent;
import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.transport.TransportException;
import com.ixvoza.lib.sec.util.Logger;

/**
 * Handler for incoming uncaught exceptions.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

  private static final int MAX_NUMBER_OF_STACK_LINES = 10;

  /**
   * Set once by install(); later calls keep the first handler and its context.
   */
  private static CrashHandler instance = null;

  private Context context = null;
  private Thread.UncaughtExceptionHandler defaultHandler = null;


  private CrashHandler(final Context context) {
    this.context = context;
    // Captured before install() replaces it, so crashes can still be passed on to the previous
    // handler. Null when none was set.
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

  }


  /**
   *  A {@link CrashHandler} will inject the given {@code context} as {@link Context Android Context}.
   *  The {@link CrashHandler} will be installed using {@link Thread#setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler)}
   *
   * @param context to use for the {@link CrashHandler}
   */
  public static synchronized void install(final Context context) {

    // Without this guard a second handler would capture the first as its default, and each crash
    // would be reported twice.
    if (null == instance) {
      instance = new CrashHandler(context);

      Thread.setDefaultUncaughtExceptionHandler(instance);
    }
  }


  @Override
  public void uncaughtException(final Thread thread, final Throwable throwable) {
    // IllegalStateException and SecProtocolException are logged and ignored here.

    try {

      LifecycleCache cache = new LifecycleCache(context);
      cache.addExceptionEvent();

      SecEvent event = SecEvent.createInternalEvent("Application Crash", throwable);
      // Crashes whose traces match give the same target id. 432000000 ms = 5 × 24 × 3600 × 1000.
      event.setTarget(buildCrashId(throwable), 432000000l); // 5 Days

      SecLib.resume(context);
      SecLib.logEvent(event);
    } catch (IllegalStateException e) {
      Logger.logDebug("Ignoring IllegalStateException: " + e.getMessage());
    } catch (TransportException e) {
      Logger.logDebug("Ignoring SecProtocolException: " + e.getMessage());
    } catch (RuntimeException e) {
      Logger.logDebug("Ignoring RuntimeException: " + e.getMessage());
    }

    // The previous handler runs after the report, so the platform's normal crash handling still
    // takes place.
    if (null != this.defaultHandler) {
      defaultHandler.uncaughtException(thread, throwable);
    }
  }


  /**
   * Builds a Crash-Id. It depends on the first <strong>10 lines</strong> of the Stacktrace. If there are less than
   * 10 lines the it will use all of them.
   * 
   * @param throwable to use the information for this new crash-id.
   * @return the new Crash-id.
   */
  public static String buildCrashId(final Throwable throwable) {
    // Equal traces give equal ids. The int hash can be negative, so an id may look like
    // "CRASH_-1234".
    StringBuilder plainTrace = new StringBuilder();
    appendTrace(plainTrace, throwable);

    int crashId = plainTrace.toString().hashCode();

    StringBuilder s = new StringBuilder();
    s.append("CRASH_");
    s.append(crashId);

    return s.toString();
  }


  private static void appendTrace(final StringBuilder s, final Throwable t) {
    s.append(t.getClass().getCanonicalName());
    s.append("#");

    StackTraceElement[] b = t.getStackTrace();

    // Takes at most 10 frames and stops at the first native frame, which is still included.
    for (int i = 0; i < Math.min(MAX_NUMBER_OF_STACK_LINES, b.length); i++) {
      s.append(b[i].toString());
      s.append(";");

      if (b[i].isNativeMethod()) {
        break;
      }
    }

    // Each cause in the chain gets its own 10-frame limit.
    if (null != t.getCause()) {
      s.append("#CAUSE#");
      appendTrace(s, t.getCause());
    }
  }

}
