/*
 * Packages CallService.onReceiveLiveReady_ as a Runnable; only the service is kept, so the object
 * can be built early and run at any later point.
 */
package me.torrenor.mobilecg.call;

final class ReceiveLiveReadyRunnable implements Runnable {
  private final CallService service;

  private ReceiveLiveReadyRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveLiveReadyRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveLiveReady_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveLiveReadyRunnable(service);
  }
}
