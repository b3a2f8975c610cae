/*
 * Defers the service's onReciveResume_ into a Runnable; the service is fixed at construction, and
 * each run invokes the method once.
 */
package me.torrenor.mobilecg.call;

final class OnReciveResume implements Runnable{
  private final CallService service;

  private OnReciveResume(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReciveResume(service);
  }

  @Override
  public void run() {
    service.onReciveResume_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReciveResume(service);
  }

}
