/*
 * Defers a command to the call service: an int and a JSONObject are captured and passed to
 * onReceiveCommand_ when run executes.
 */
package me.torrenor.mobilecg.call;

import org.json.JSONObject;

final class OnReceiveCommand implements Runnable{
  private final CallService service;
  private final int number;
  private final JSONObject json;

  private OnReceiveCommand(CallService service, int number, JSONObject json) {
    this.service = service;
    this.number = number;
    this.json = json;
  }

  private static Runnable create(CallService service, int number, JSONObject json) {
    return new OnReceiveCommand(service, number, json);
  }

  @Override
  public void run() {
    // The JSONObject is shared, not copied, so edits made to it between construction and run are
    // visible to the service.
    service.onReceiveCommand_(number, json);
  }

  public static Runnable lambdaFactory$(CallService service, int number,
      JSONObject json) {
    return new OnReceiveCommand(service, number, json);
  }

}
