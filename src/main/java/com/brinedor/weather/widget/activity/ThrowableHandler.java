/*
 * Serves as the Rx error callback for widget loading, forwarding each Throwable to
 * MainActivity.logThrowable through one shared stateless instance.
 */
package com.brinedor.weather.widget.activity;

import rx.functions.Action1;

final class ThrowableHandler implements Action1<Throwable> {

  private static final ThrowableHandler INSTANCE = new ThrowableHandler();

  private ThrowableHandler() {
    // prevents instantiation
  }

  public static Action1<Throwable> getInstance() {
        return INSTANCE;
  }

  @Override public void call(Throwable throwable) {
    MainActivity.logThrowable(throwable);
  }

}
