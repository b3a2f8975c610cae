/*
 * Defers CallService.onReceiveVolumnKeyDown_ through a Runnable holding only the service; each
 * run() makes one argument-free call, and nothing here filters repeated key presses.
 */
package me.torrenor.mobilecg.call;

final class ReceiveVolumnKeyDownRunnable implements Runnable {
  private final CallService service;

  private ReceiveVolumnKeyDownRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveVolumnKeyDownRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveVolumnKeyDown_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveVolumnKeyDownRunnable(service);
  }
}
