/*
 * Wraps CallService.onReceiveVoipConfigChanged_ in a Runnable so the notification can be handled
 * later; the wrapper keeps only the service and passes nothing else along.
 */
package me.torrenor.mobilecg.call;

final class ReceiveVoipConfigChangedRunnable implements Runnable {
  private final CallService service;

  private ReceiveVoipConfigChangedRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveVoipConfigChangedRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveVoipConfigChanged_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveVoipConfigChangedRunnable(service);
  }
}
