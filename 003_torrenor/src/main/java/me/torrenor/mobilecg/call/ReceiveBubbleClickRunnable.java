/*
 * Defers CallService.onReceiveBubbleClick_ as a Runnable; the service is the only captured state,
 * so each run() repeats the same argument-free call.
 */
package me.torrenor.mobilecg.call;

final class ReceiveBubbleClickRunnable implements Runnable {
  private final CallService service;

  private ReceiveBubbleClickRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveBubbleClickRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveBubbleClick_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveBubbleClickRunnable(service);
  }
}
