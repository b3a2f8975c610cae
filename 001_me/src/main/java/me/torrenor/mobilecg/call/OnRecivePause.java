/*
 * Wraps onRecivePause_ on the call service in a Runnable that stores only the service and calls
 * that method with no arguments when run.
 */
package me.torrenor.mobilecg.call;

final class OnRecivePause implements Runnable{
  private final CallService service;

  private OnRecivePause(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnRecivePause(service);
  }

  @Override
  public void run() {
    service.onRecivePause_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnRecivePause(service);
  }

}
