/*
 * Wraps onReceiveSystemCallEnd_ on the call service in a Runnable; construction only stores the
 * service, and every run calls the method once.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveSystemCallEnd implements Runnable{
  private final CallService service;

  private OnReceiveSystemCallEnd(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveSystemCallEnd(service);
  }

  @Override
  public void run() {
    service.onReceiveSystemCallEnd_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveSystemCallEnd(service);
  }

}
