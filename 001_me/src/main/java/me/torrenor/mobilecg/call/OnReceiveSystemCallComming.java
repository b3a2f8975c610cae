/*
 * Defers the service's onReceiveSystemCallComming_ into an argument-free Runnable, storing only
 * the service, so the handler runs at execution time, not at creation time.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveSystemCallComming implements Runnable{
  private final CallService service;

  private OnReceiveSystemCallComming(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveSystemCallComming(service);
  }

  @Override
  public void run() {
    service.onReceiveSystemCallComming_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveSystemCallComming(service);
  }

}
