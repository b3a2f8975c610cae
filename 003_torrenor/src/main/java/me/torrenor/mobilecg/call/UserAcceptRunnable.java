package me.torrenor.mobilecg.call;

import android.content.Intent;

/**
 * Keeps the Intent object itself, not its extras, so onUserAccept_ reads whatever the
 * Intent holds when run.
 */
final class UserAcceptRunnable implements Runnable {
  private final CallService service;
  private final Intent intent;

  private UserAcceptRunnable(CallService service, Intent intent) {this.service = service;
    this.intent = intent;
  }

  private static Runnable get$Lambda(CallService service,
      Intent intent) {
    return new UserAcceptRunnable(service, intent);
  }

  @Override
  public void run() {
    service.onUserAccept_(intent);
  }

  public static Runnable lambdaFactory$(CallService service,
      Intent intent) {
    return new UserAcceptRunnable(service, intent);
  }
}
