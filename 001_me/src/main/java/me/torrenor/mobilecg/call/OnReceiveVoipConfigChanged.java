/*
 * Turns the service's onReceiveVoipConfigChanged_ into a Runnable holding just the service
 * reference, so the handler executes whenever the task is run, possibly more than once.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveVoipConfigChanged implements Runnable{
  private final CallService service;

  private OnReceiveVoipConfigChanged(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveVoipConfigChanged(service);
  }

  @Override
  public void run() {
    service.onReceiveVoipConfigChanged_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveVoipConfigChanged(service);
  }

}
