package me.torrenor.mobilecg.call;

import org.json.JSONObject;

/**
 * The JSONObject is kept by reference, so edits made to it before run() are what
 * onReceiveCommand_ sees.
 */
final class ReceiveCommandRunnable implements Runnable {
  private final CallService service;
  private final int id;
  private final JSONObject command;

  private ReceiveCommandRunnable(CallService service, int id,
      JSONObject command) {this.service = service;
    this.id = id;
    this.command = command;
  }

  private static Runnable get$Lambda(CallService service, int id,
      JSONObject command) {
    return new ReceiveCommandRunnable(service, id, command);
  }

  @Override
  public void run() {
    service.onReceiveCommand_(id, command);
  }

  public static Runnable lambdaFactory$(CallService service, int id,
      JSONObject command) {
    return new ReceiveCommandRunnable(service, id, command);
  }
}
