/*
 * Wraps CallService.onReceiveCameraOpenCloseCommand_ in a Runnable for later execution; only the
 * service reference is held, and lambdaFactory$ builds a new wrapper on each call.
 */
package me.torrenor.mobilecg.call;

final class ReceiveCameraOpenCloseCommandRunnable implements Runnable {
  private final CallService service;

  private ReceiveCameraOpenCloseCommandRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveCameraOpenCloseCommandRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveCameraOpenCloseCommand_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveCameraOpenCloseCommandRunnable(service);
  }
}
