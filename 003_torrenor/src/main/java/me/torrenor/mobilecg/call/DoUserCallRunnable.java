/*
 * Wraps one CallService.doUserCall_ call together with its event info so it can be scheduled and
 * run later; each factory call produces a fresh instance.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.events.CallEventInfo;

/**
 * Passes the CallEventInfo reference through to CallService.doUserCall_ unchanged. Null
 * is not rejected here.
 */
final class DoUserCallRunnable implements Runnable {
  private final CallService service;
  /**
   * Kept by reference, so changes made to the object before run() reach doUserCall_.
   */
  private final CallEventInfo info;

  private DoUserCallRunnable(CallService service, CallEventInfo info) {this.service = service;
    this.info = info;
  }

  /**
   * Builds the same object as lambdaFactory$, but is private and so callable only inside this
   * class.
   */
  private static Runnable get$Lambda(CallService service,
      CallEventInfo info) {
    return new DoUserCallRunnable(service, info);
  }

  @Override
  public void run() {
    service.doUserCall_(info);
  }

  public static Runnable lambdaFactory$(CallService service,
      CallEventInfo info) {
    return new DoUserCallRunnable(service, info);
  }
}
