/*
 * Wraps CallService.onUserNotificationAccept_ so it can be queued and run later; the service is
 * the only state kept, and run() adds no arguments or checks.
 */
package me.torrenor.mobilecg.call;

final class UserNotificationAcceptRunnable implements Runnable {
  private final CallService service;

  private UserNotificationAcceptRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new UserNotificationAcceptRunnable(service);
  }

  @Override
  public void run() {
    service.onUserNotificationAccept_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new UserNotificationAcceptRunnable(service);
  }
}
