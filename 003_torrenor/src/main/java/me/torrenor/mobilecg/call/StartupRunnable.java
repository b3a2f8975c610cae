/*
 * Defers CallService.startup_ as a Runnable; only the service is captured, and nothing here stops
 * the call being run more than once.
 */
package me.torrenor.mobilecg.call;

final class StartupRunnable implements Runnable {
  private final CallService service;

  private StartupRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new StartupRunnable(service);
  }

  @Override
  public void run() {
    service.startup_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new StartupRunnable(service);
  }
}
