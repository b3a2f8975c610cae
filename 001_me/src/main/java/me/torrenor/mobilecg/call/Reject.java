/*
 * Defers reject_ on the call service, with an int and a string captured at construction; run
 * passes both in that order.
 */
package me.torrenor.mobilecg.call;

final class Reject implements Runnable{
  private final CallService service;
  private final int number;
  private final String text;

  private Reject(CallService service, int number, String text) {
    this.service = service;
    this.number = number;
    this.text = text;
  }

  private static Runnable create(CallService service, int number, String text) {
    return new Reject(service, number, text);
  }

  @Override
  public void run() {
    // Both values come from final fields, so one instance always sends the same pair, however
    // often it runs.
    service.reject_(number, text);
  }

  public static Runnable lambdaFactory$(CallService service, int number,
      String text) {
    return new Reject(service, number, text);
  }

}
