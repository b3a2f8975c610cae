/*
 * Packages the service's onReceiveVolumnKeyUp_ as a Runnable; nothing but the service is captured,
 * and each run forwards one call to it.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveVolumnKeyUp implements Runnable{
  private final CallService service;

  private OnReceiveVolumnKeyUp(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveVolumnKeyUp(service);
  }

  @Override
  public void run() {
    service.onReceiveVolumnKeyUp_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveVolumnKeyUp(service);
  }

}
