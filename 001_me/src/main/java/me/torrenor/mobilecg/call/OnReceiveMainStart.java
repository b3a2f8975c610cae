/*
 * Wraps the service's onReceiveMainStart_ as a Runnable; only the service reference is held, and
 * run forwards straight to that method without checks.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveMainStart implements Runnable{
  private final CallService service;

  private OnReceiveMainStart(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveMainStart(service);
  }

  @Override
  public void run() {
    service.onReceiveMainStart_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveMainStart(service);
  }

}
