/*
 * Packages CallService.onReceiveVolumnKeyUp_ for later execution; the service is the one captured
 * field, and run() simply forwards with no arguments.
 */
package me.torrenor.mobilecg.call;

final class ReceiveVolumnKeyUpRunnable implements Runnable {
  private final CallService service;

  private ReceiveVolumnKeyUpRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveVolumnKeyUpRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveVolumnKeyUp_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveVolumnKeyUpRunnable(service);
  }
}
