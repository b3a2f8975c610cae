/*
 * Defers onReceiveVolumnKeyDown_ on the call service as an argument-free Runnable; the stored
 * service reference is its only state, read each time run executes.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveVolumnKeyDown implements Runnable{
  private final CallService service;

  private OnReceiveVolumnKeyDown(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveVolumnKeyDown(service);
  }

  @Override
  public void run() {
    service.onReceiveVolumnKeyDown_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveVolumnKeyDown(service);
  }

}
