/*
 * Bundles the ten arguments of the service's sendMediaDataStart_ call, among them a CallType and a
 * NetworkType, into a Runnable. Construction only stores them; each run forwards all ten in the
 * declared order.
 */
package me.torrenor.mobilecg.call;

import com.solrofen.im.CallType;
import com.solrofen.im.NetworkType;

final class SendMediaDataStart implements Runnable{
  private final CallService service;
  private final int number;
  private final String text;
  private final CallType callType;
  private final NetworkType networkType;
  private final int number2;
  private final int number3;
  private final String text2;
  private final String text3;
  private final String text4;
  private final int number4;

  /**
   * Fields are assigned by position, and four ints and four strings share types, so swapping two
   * same-typed arguments at a call site compiles and stores the wrong values.
   */
  private SendMediaDataStart(CallService service, int number, String text, CallType callType,
      NetworkType networkType, int number2, int number3, String text2, String text3, String text4,
      int number4) {
    this.service = service;
    this.number = number;
    this.text = text;
    this.callType = callType;
    this.networkType = networkType;
    this.number2 = number2;
    this.number3 = number3;
    this.text2 = text2;
    this.text3 = text3;
    this.text4 = text4;
    this.number4 = number4;
  }

  private static Runnable create(CallService service, int number, String text, CallType callType,
      NetworkType networkType, int number2, int number3, String text2, String text3, String text4,
      int number4) {
    return new SendMediaDataStart(service, number, text, callType, networkType, number2, number3, text2, text3, text4, number4);
  }

  @Override
  public void run() {
    // This order must match both the constructor and sendMediaDataStart_'s parameter list; for
    // example, number2 and number3 go in the fifth and sixth positions.
    service.sendMediaDataStart_(number, text, callType, networkType, number2, number3, text2, text3, text4, number4);
  }

  /**
   * Mirrors the constructor's parameter order; no value is checked, so nulls are stored and
   * forwarded as given.
   */
  public static Runnable lambdaFactory$(CallService service, int number,
      String text, CallType callType, NetworkType networkType, int number2, int number3, String text2,
      String text3, String text4, int number4) {
    return new SendMediaDataStart(service, number, text, callType, networkType, number2, number3, text2, text3, text4, number4);
  }

}
