package me.torrenor.mobilecg.call;

/**
 * Defers CallService.applyOrientation so it can run later. The orientation is fixed
 * when the object is built.
 */
final class DelayChangOrientationRunnable implements Runnable {
  private final CallService service;
  private final int orientation;

  private DelayChangOrientationRunnable(CallService service,
      int orientation) {this.service = service;
    this.orientation = orientation;
  }

  private static Runnable get$Lambda(CallService service,
      int orientation) {
    return new DelayChangOrientationRunnable(service, orientation);
  }

  @Override
  public void run() {
    service.applyOrientation(orientation);
  }

  public static Runnable lambdaFactory$(CallService service,
      int orientation) {
    return new DelayChangOrientationRunnable(service, orientation);
  }
}
