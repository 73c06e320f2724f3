/*
 * Static hub that reports reset events to one registered listener: an idle timeout found by a
 * background timer, the app going to the background, or a forced reset. Callers register with
 * setEventListener, turn sources on with idleTimeoutEvent and appStoppedEvent, and record activity
 * through notifyUserInteraction. The idle timer calls the listener on its own thread, not the main
 * thread.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

import app.device.AppState;

public class ResetEvent {

  public static final int TYPE_IDLE_TIMEOUT = 1;
  public static final int TYPE_APP_STOPPED = 2;
  public static final int TYPE_FORCE = 3;


  private static Timer mIdleTimeoutEvent;
  private static boolean mAppStoppedEvent;
  private static EventListener mEventListener;
  private static long mLastUsed;
  private static final long IDLE_TIMEOUT_DEFAULT = 300 * 1000; // 5min
  private static long mTimeOut = IDLE_TIMEOUT_DEFAULT;
  /**
   * The timer polls every 5 s, so a timeout is reported up to 5 s after it actually passes.
   */
  private static final long IDLE_CHECK_SPAN = 5 * 1000;

  public interface EventListener {

    void onResetEvent(int type);
  }

  static EventListener getEventListener() {
    return mEventListener;
  }

  public static void appStoppedEvent(boolean enabled) {
    mAppStoppedEvent = enabled;
  }

  static boolean isTimedOut() {
    return timeout();
  }

  public static void forceReset() {
    if (mEventListener != null) {
      mEventListener.onResetEvent(TYPE_FORCE);
    }
  }

  public static void idleTimeoutEvent(boolean enabled) {
    if (enabled) {
      // Only one timer runs at a time, and enabling restarts the idle clock from now so earlier
      // inactivity is not counted.
      if (mIdleTimeoutEvent == null) {
        mLastUsed = SystemClock.elapsedRealtime();
        mIdleTimeoutEvent = new Timer("ResetEvent");
        mIdleTimeoutEvent.schedule(new TimerTask() {
          @Override
          public void run() {
            if (getEventListener() != null && isTimedOut()) {
              getEventListener().onResetEvent(TYPE_IDLE_TIMEOUT);
            }
          }
        }, 0, IDLE_CHECK_SPAN);
      }
    } else {
      if (mIdleTimeoutEvent != null) {
        mIdleTimeoutEvent.cancel();
        mIdleTimeoutEvent = null;
      }
    }
  }

  public static void notifyActivityStopped() {
    // Fires only when AppState reports no references left, meaning no tracked activity still holds
    // one.
    if (mAppStoppedEvent && mEventListener != null && AppState.getRefCount() == 0) {
      mEventListener.onResetEvent(TYPE_APP_STOPPED);
    }
  }

  public static void notifyMultiWindowMode() {
    if (mAppStoppedEvent && mEventListener != null && !ResetTask.isRunning()) {
      mEventListener.onResetEvent(TYPE_APP_STOPPED);
    }
  }

  public static void notifyUserInteraction() {
    mLastUsed = SystemClock.elapsedRealtime();
  }

  public static void setEventListener(EventListener listener) {
    mEventListener = listener;
  }

  /**
   * Input is in seconds, for example 60 becomes 60000 ms.
   */
  public static void setIdleTimeout(long sec) {
    mTimeOut = sec * 1000;
  }

  private static boolean timeout() {
    long now = SystemClock.elapsedRealtime();
    // With a 300000 ms timeout and mLastUsed at 1000000, now = 1300001 gives 300001 > 300000 and
    // times out, while exactly 300000 does not.
    boolean timedOut = (now - mLastUsed) > mTimeOut;
    if (timedOut) {
      // Restarting the clock means the next report needs another full idle period instead of
      // firing on every 5 s poll.
      mLastUsed = now;
    }
    return timedOut;
  }
}
