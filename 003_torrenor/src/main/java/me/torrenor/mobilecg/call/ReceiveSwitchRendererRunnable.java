/*
 * Captures a CallService so onReceiveSwitchRenderer_ can be posted and run later; no other state
 * is held, and lambdaFactory$ returns a fresh wrapper on every call.
 */
package me.torrenor.mobilecg.call;

final class ReceiveSwitchRendererRunnable implements Runnable {
  private final CallService service;

  private ReceiveSwitchRendererRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveSwitchRendererRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveSwitchRenderer_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveSwitchRendererRunnable(service);
  }
}
