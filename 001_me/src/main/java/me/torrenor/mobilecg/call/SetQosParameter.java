/*
 * Defers setQosParameter_ on the call service with one string captured at construction, so the
 * parameter is applied when the Runnable runs rather than when it is built.
 */
package me.torrenor.mobilecg.call;

final class SetQosParameter implements Runnable{
  private final CallService service;
  private final String text;

  private SetQosParameter(CallService service, String text) {
    this.service = service;
    this.text = text;
  }

  private static Runnable create(CallService service, String text) {
    return new SetQosParameter(service, text);
  }

  @Override
  public void run() {
    service.setQosParameter_(text);
  }

  public static Runnable lambdaFactory$(CallService service, String text) {
    return new SetQosParameter(service, text);
  }

}
