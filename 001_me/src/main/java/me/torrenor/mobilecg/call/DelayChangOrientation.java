/*
 * Defers applying an orientation value: the service and int are fixed at construction, and each
 * run passes that same value to applyOrientation.
 */
package me.torrenor.mobilecg.call;

final class DelayChangOrientation implements Runnable{
  private final CallService service;
  private final int orientation;

  private DelayChangOrientation(CallService service, int orientation) {
    this.service = service;
    this.orientation = orientation;
  }

  private static Runnable create(CallService service, int orientation) {
    return new DelayChangOrientation(service, orientation);
  }

  @Override
  public void run() {
    service.applyOrientation(orientation);
  }

  /**
   * The orientation is copied as a primitive, so later changes to the caller's variable do not
   * affect the task.
   */
  public static Runnable lambdaFactory$(CallService service, int orientation) {
    return new DelayChangOrientation(service, orientation);
  }

}
