/*
 * Turns the service's onReceiveHungup_ into a Runnable that captures nothing but the service, so
 * that handler can be posted and run later.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveHungup implements Runnable{
  private final CallService service;

  private OnReceiveHungup(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveHungup(service);
  }

  @Override
  public void run() {
    service.onReceiveHungup_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveHungup(service);
  }

}
