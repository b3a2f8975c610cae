/*
 * Defers onReceiveLiveReady_ on the call service: the service is stored at construction, and the
 * method is called with no arguments each time run executes.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveLiveReady implements Runnable{
  private final CallService service;

  private OnReceiveLiveReady(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveLiveReady(service);
  }

  @Override
  public void run() {
    service.onReceiveLiveReady_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveLiveReady(service);
  }

}
