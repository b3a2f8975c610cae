/*
 * Packages onReceiveSwitchRenderer_ on the call service as a Runnable so the handler runs when the
 * task executes; the service is the only captured state.
 */
package me.torrenor.mobilecg.call;

final class OnReceiveSwitchRenderer implements Runnable{
  private final CallService service;

  private OnReceiveSwitchRenderer(CallService service) {
    this.service = service;
  }

  private static Runnable create(CallService service) {
    return new OnReceiveSwitchRenderer(service);
  }

  @Override
  public void run() {
    service.onReceiveSwitchRenderer_();
  }

  public static Runnable lambdaFactory$(CallService service) {
    return new OnReceiveSwitchRenderer(service);
  }

}
