/*
 * Packages the service's onReceiveCameraOpenCloseCommand_ as an argument-free Runnable, so the
 * handler executes when the task is run rather than when it is created.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveCameraOpenCloseCommand implements Runnable{
  private final CallService service;

  private OnReceiveCameraOpenCloseCommand(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveCameraOpenCloseCommand(service);
  }

  @Override
  public void run() {
    service.onReceiveCameraOpenCloseCommand_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveCameraOpenCloseCommand(service);
  }

}
