/*
 * Turns a doUserCall_ call on the service into a Runnable that carries a CallEventInfo until the
 * task is run.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.events.CallEventInfo;

final class DoUserCall implements Runnable{
  private final CallService service;
  private final CallEventInfo info;

  private DoUserCall(CallService service, CallEventInfo info) {
    this.service = service;
    this.info = info;
  }

  private static Runnable create(CallService service, CallEventInfo info) {
    return new DoUserCall(service, info);
  }

  @Override
  public void run() {
    // The info object is held by reference, so the service sees its state as of run time, not as
    // of construction.
    service.doUserCall_(info);
  }

  public static Runnable lambdaFactory$(CallService service,
      CallEventInfo info) {
    return new DoUserCall(service, info);
  }

}
