/*
 * Defers CallService.onReceiveClosed_ through a Runnable that captures only the service and
 * forwards no arguments; any ordering comes from whoever runs it.
 */
package me.torrenor.mobilecg.call;

final class ReceiveClosedRunnable implements Runnable {
  private final CallService service;

  private ReceiveClosedRunnable(CallService service) {this.service = service;
  }

  private static Runnable get$Lambda(CallService service) {
    return new ReceiveClosedRunnable(service);
  }

  @Override
  public void run() {
    service.onReceiveClosed_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new ReceiveClosedRunnable(service);
  }
}
