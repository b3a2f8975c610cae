/*
 * Holds only a call service reference and, when run, invokes its finishGroupCall_ with no
 * arguments, letting that step be queued as a Runnable.
 */
package me.torrenor.mobilecg.call;

final class FinishGroupCall implements Runnable{
  private final CallService service;

  private FinishGroupCall(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new FinishGroupCall(service);
  }

  @Override
  public void run() {
    service.finishGroupCall_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new FinishGroupCall(service);
  }

}
