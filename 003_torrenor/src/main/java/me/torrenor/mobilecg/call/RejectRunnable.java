package me.torrenor.mobilecg.call;

/**
 * Carries type and reason to CallService.reject_ at run time. reason is passed on as
 * given, and null is not checked here.
 */
final class RejectRunnable implements Runnable {
  private final CallService service;
  private final int type;
  private final String reason;

  private RejectRunnable(CallService service, int type,
      String reason) {this.service = service;
    this.type = type;
    this.reason = reason;
  }

  private static Runnable get$Lambda(CallService service, int type,
      String reason) {
    return new RejectRunnable(service, type, reason);
  }

  @Override
  public void run() {
    service.reject_(type, reason);
  }

  public static Runnable lambdaFactory$(CallService service, int type,
      String reason) {
    return new RejectRunnable(service, type, reason);
  }
}
