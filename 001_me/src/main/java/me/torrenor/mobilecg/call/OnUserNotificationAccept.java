/*
 * Wraps onUserNotificationAccept_ on the call service as an argument-free Runnable, storing only
 * the service so the handler runs when the task is executed.
 */
package me.torrenor.mobilecg.call;

final class OnUserNotificationAccept implements Runnable{
  private final CallService service;

  private OnUserNotificationAccept(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnUserNotificationAccept(service);
  }

  @Override
  public void run() {
    service.onUserNotificationAccept_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnUserNotificationAccept(service);
  }

}
