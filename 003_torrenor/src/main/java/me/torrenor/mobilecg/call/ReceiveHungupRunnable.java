/*
 * Wraps CallService.onReceiveHungup_ for deferred execution; the sole field is the service, and
 * run() makes the call without any checks or arguments.
 */
package me.torrenor.mobilecg.call;

final class ReceiveHungupRunnable implements Runnable {
  private final CallService service;

  private ReceiveHungupRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveHungupRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveHungup_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveHungupRunnable(service);
  }
}
