/*
 * Captures an int, a string and a byte array for videoAccept_ on the call service and replays them
 * in that order each time run executes.
 */
package me.torrenor.mobilecg.call;

final class VideoAccept implements Runnable{
  private final CallService service;
  private final int number;
  private final String text;
  private final byte[] data;

  private VideoAccept(CallService service, int number, String text, byte[] data) {
    this.service = service;
    this.number = number;
    this.text = text;
    // The array reference is stored as given, so changes the caller makes before run reach the
    // service.
    this.data = data;
  }

  private static Runnable create(CallService service, int number, String text, byte[] data) {
    return new VideoAccept(service, number, text, data);
  }

  @Override
  public void run() {
    service.videoAccept_(number, text, data);
  }

  public static Runnable lambdaFactory$(CallService service, int number,
      String text, byte[] data) {
    return new VideoAccept(service, number, text, data);
  }

}
