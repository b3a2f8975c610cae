/*
 * Defers the service's onReceiveBubbleClick_ into a Runnable; the only captured state is the
 * service reference, and each run makes one call.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveBubbleClick implements Runnable{
  private final CallService service;

  private OnReceiveBubbleClick(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveBubbleClick(service);
  }

  @Override
  public void run() {
    service.onReceiveBubbleClick_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveBubbleClick(service);
  }

}
