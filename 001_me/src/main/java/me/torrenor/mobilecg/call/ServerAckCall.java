/*
 * Wraps serverAckCall_ on the call service in a Runnable, keeping the int and string supplied at
 * construction and passing them through unchanged each time run is invoked.
 */
package me.torrenor.mobilecg.call;

final class ServerAckCall implements Runnable{
  private final CallService service;
  private final int number;
  private final String text;

  private ServerAckCall(CallService service, int number, String text) {
    this.service = service;
    this.number = number;
    this.text = text;
  }

  private static Runnable create(CallService service, int number, String text) {
    return new ServerAckCall(service, number, text);
  }

  @Override
  public void run() {
    // The int is a primitive copy, while the string is the caller's instance.
    service.serverAckCall_(number, text);
  }

  public static Runnable lambdaFactory$(CallService service, int number,
      String text) {
    return new ServerAckCall(service, number, text);
  }

}
