/*
 * Wraps onReceiveClose_ on the call service in a Runnable holding only the service, so the handler
 * runs at execution time rather than construction.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveClose implements Runnable{
  private final CallService service;

  private OnReceiveClose(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveClose(service);
  }

  @Override
  public void run() {
    service.onReceiveClose_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveClose(service);
  }

}
