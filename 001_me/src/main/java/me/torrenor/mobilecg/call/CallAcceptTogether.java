/*
 * Wraps a callAcceptTogether_ request on the call service as a Runnable. It holds the int, string
 * and byte array until run forwards them in that same order.
 */
package me.torrenor.mobilecg.call;

final class CallAcceptTogether implements Runnable{
  private final CallService service;
  private final int number;
  private final String text;
  private final byte[] data;

  private CallAcceptTogether(CallService service, int number, String text, byte[] data) {
    this.service = service;
    this.number = number;
    this.text = text;
    // The array is kept by reference, so writes the caller makes to it before run executes are
    // what the service receives.
    this.data = data;
  }

  private static Runnable create(CallService service, int number, String text, byte[] data) {
    return new CallAcceptTogether(service, number, text, data);
  }

  @Override
  public void run() {
    service.callAcceptTogether_(number, text, data);
  }

  public static Runnable lambdaFactory$(CallService service, int number,
      String text, byte[] data) {
    return new CallAcceptTogether(service, number, text, data);
  }

}
