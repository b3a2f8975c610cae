/*
 * Defers CallService.onRecivePause_ as a Runnable; the service is the only field, and run()
 * forwards to it with no arguments or checks.
 */
package me.torrenor.mobilecg.call;

final class ReceivePauseRunnable implements Runnable {
  private final CallService service;

  private ReceivePauseRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceivePauseRunnable(service);
  }

  @Override
  public void run() {
    service.onRecivePause_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceivePauseRunnable(service);
  }
}
