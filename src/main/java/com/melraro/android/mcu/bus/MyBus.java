/*
 * Extends the Otto Bus so that post delivers on the main thread. A call from another thread is
 * re-posted through a Handler on the main looper, while postOnThisThread skips that hop and
 * delivers on the caller's thread.
 */
package com.melraro.android.mcu.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class MyBus extends Bus {
  private final static Handler sHandler = new Handler(Looper.getMainLooper());
  public MyBus(ThreadEnforcer enforcer) {
    super(enforcer);
  }

  @Override
  public void post(final Object data) {
    if (Looper.myLooper() != sHandler.getLooper()) {
      sHandler.post(new Runnable() {
        @Override
        public void run() {
          MyBus.super.post(data);
        }
      });
    } else {
      super.post(data);
    }
  }

  public void postOnThisThread(Object data) {
    super.post(data);
  }
}
