/*
 * Wraps the service's onActivityRestore_ as a Runnable that captures nothing beyond the service,
 * so that handling happens when the task runs.
 */
package me.torrenor.mobilecg.call;

final class OnActivityRestore implements Runnable{
  private final CallService service;

  private OnActivityRestore(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnActivityRestore(service);
  }

  @Override
  public void run() {
    service.onActivityRestore_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnActivityRestore(service);
  }

}
