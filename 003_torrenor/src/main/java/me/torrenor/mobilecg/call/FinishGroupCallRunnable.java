/*
 * Turns CallService.finishGroupCall_ into a Runnable that can be queued; it captures just the
 * service, passes no arguments, and returns nothing from run().
 */
package me.torrenor.mobilecg.call;

final class FinishGroupCallRunnable implements Runnable {
  private final CallService service;

  private FinishGroupCallRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new FinishGroupCallRunnable(service);
  }

  @Override
  public void run() {
    service.finishGroupCall_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new FinishGroupCallRunnable(service);
  }
}
