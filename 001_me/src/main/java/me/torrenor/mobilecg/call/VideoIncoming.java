/*
 * Defers videoIncoming_ on the call service, holding an int, a string and a byte array from
 * construction until run forwards them unchanged.
 */
package me.torrenor.mobilecg.call;

final class VideoIncoming implements Runnable{
  private final CallService service;
  private final int number;
  private final String text;
  private final byte[] data;

  private VideoIncoming(CallService service, int number, String text, byte[] data) {
    this.service = service;
    this.number = number;
    this.text = text;
    // The byte array is not copied; the service receives the caller's instance, including any
    // writes made after construction.
    this.data = data;
  }

  private static Runnable create(CallService service, int number, String text, byte[] data) {
    return new VideoIncoming(service, number, text, data);
  }

  @Override
  public void run() {
    service.videoIncoming_(number, text, data);
  }

  public static Runnable lambdaFactory$(CallService service, int number,
      String text, byte[] data) {
    return new VideoIncoming(service, number, text, data);
  }

}
