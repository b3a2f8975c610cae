/*
 * Defers the service's onReceiveClosed_ callback: construction stores the service, and each run
 * invokes that method once with no arguments.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveClosed implements Runnable{
  private final CallService service;

  private OnReceiveClosed(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveClosed(service);
  }

  @Override
  public void run() {
    service.onReceiveClosed_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveClosed(service);
  }

}
