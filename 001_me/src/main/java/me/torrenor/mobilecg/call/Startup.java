/*
 * Wraps the service's startup_ in an argument-free Runnable; constructing it does nothing, and
 * each run invokes startup_ once.
 */
package me.torrenor.mobilecg.call;

final class Startup implements Runnable{
  private final CallService service;

  private Startup(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new Startup(service);
  }

  @Override
  public void run() {
    service.startup_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new Startup(service);
  }

}
