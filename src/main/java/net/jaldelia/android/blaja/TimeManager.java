package net.jaldelia.android.blaja;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * Calls onTick about every 50 ms on the looper of the thread that created this object.
 */
public class TimeManager {

  private static final int MSG_TICK = 10001;

  private volatile boolean running;

  volatile TickListener listener;

  private final Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
      case MSG_TICK:
        if (!running) {
          return;
        }

        if (listener != null) {
          listener.onTick();
        }
        // Scheduling from the previous due time keeps ticks on a 50 ms grid, and a late tick never
        // causes a catch-up burst. For example, if a tick was due at 1000 and it is now 1070, the
        // next tick runs at 1070, not 1050.
        long next = Math.max(msg.getWhen() + 50, SystemClock.uptimeMillis());
        sendMessageAtTime(obtainMessage(MSG_TICK), next);

        return;
      default:
        break;
      }

      super.handleMessage(msg);
    }
  };

  public void setListener(TickListener listener) {
    this.listener = listener;
  }

  public void start() {

    if (running) {
      Log.w("Blaja", "TimeManager#start() alive is already true");
      return;
    }

    running = true;
    // A tick still queued from before a stop is dropped, so only one chain runs.
    handler.removeMessages(MSG_TICK);
    Message message = handler.obtainMessage(MSG_TICK);
    handler.sendMessage(message);
  }

  /**
   * Only clears the flag. The already queued tick sees it and stops rescheduling, unless start
   * runs first and drops it.
   */
  public void stop() {
    running = false;
  }

  public interface TickListener {
    void onTick();
  }

}
