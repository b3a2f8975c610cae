/*
 * Carries an Android Intent to the service's onUserAccept_ when run, turning that handler into a
 * Runnable.
 */
package me.torrenor.mobilecg.call;

import android.content.Intent;

final class OnUserAccept implements Runnable{
  private final CallService service;
  private final Intent intent;

  private OnUserAccept(CallService service, Intent intent) {
    this.service = service;
    this.intent = intent;
  }

  private static Runnable create(CallService service, Intent intent) {
    return new OnUserAccept(service, intent);
  }

  @Override
  public void run() {
    // The Intent instance itself is forwarded, so extras added to it before run are seen by the
    // service.
    service.onUserAccept_(intent);
  }

  public static Runnable lambdaFactory$(CallService service, Intent intent) {
    return new OnUserAccept(service, intent);
  }

}
