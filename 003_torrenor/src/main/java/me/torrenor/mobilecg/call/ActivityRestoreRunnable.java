/*
 * Packages a later call to CallService.onActivityRestore_ as a Runnable; only the service is
 * captured, and each run() makes that one argument-free call.
 */
package me.torrenor.mobilecg.call;

final class ActivityRestoreRunnable implements Runnable {
  private final CallService service;

  private ActivityRestoreRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ActivityRestoreRunnable(service);
  }

  @Override
  public void run() {
    service.onActivityRestore_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ActivityRestoreRunnable(service);
  }
}
