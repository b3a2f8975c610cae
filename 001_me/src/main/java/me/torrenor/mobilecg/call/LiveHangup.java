/*
 * Captures an int, a string and a byte array for liveHangup on the call service and forwards them
 * in the same order whenever run is called.
 */
package me.torrenor.mobilecg.call;

final class LiveHangup implements Runnable{
  private final CallService service;
  private final int number;
  private final String text;
  private final byte[] data;

  private LiveHangup(CallService service, int number, String text, byte[] data) {
    this.service = service;
    this.number = number;
    this.text = text;
    this.data = data;
  }

  private static Runnable create(CallService service, int number, String text, byte[] data) {
    return new LiveHangup(service, number, text, data);
  }

  @Override
  public void run() {
    // Each run issues another liveHangup with the same captured values, and the array is the
    // caller's instance, not a copy.
    service.liveHangup(number, text, data);
  }

  public static Runnable lambdaFactory$(CallService service, int number,
      String text, byte[] data) {
    return new LiveHangup(service, number, text, data);
  }

}
