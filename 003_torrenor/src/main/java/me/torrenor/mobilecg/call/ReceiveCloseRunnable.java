/*
 * Queues CallService.onReceiveClose_ as a Runnable holding nothing but the service; running it
 * twice makes the call twice, with no guard here.
 */
package me.torrenor.mobilecg.call;

final class ReceiveCloseRunnable implements Runnable {
  private final CallService service;

  private ReceiveCloseRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveCloseRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveClose_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveCloseRunnable(service);
  }
}
