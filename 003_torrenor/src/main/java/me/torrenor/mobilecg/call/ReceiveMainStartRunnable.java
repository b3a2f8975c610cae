/*
 * Holds a CallService so its onReceiveMainStart_ can run later from a queue; each run() makes that
 * single call with no arguments and no added checks.
 */
package me.torrenor.mobilecg.call;

final class ReceiveMainStartRunnable implements Runnable {
  private final CallService service;

  private ReceiveMainStartRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveMainStartRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveMainStart_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveMainStartRunnable(service);
  }
}
