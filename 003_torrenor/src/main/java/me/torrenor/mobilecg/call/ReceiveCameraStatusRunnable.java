package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.events.CameraStatusEvent;

/**
 * Wraps a CameraStatusEvent for CallService.onReceiveCameraStatus. The event object
 * itself is kept, so run() sees its state at run time.
 */
final class ReceiveCameraStatusRunnable implements Runnable {
  private final CallService service;
  private final CameraStatusEvent event;

  private ReceiveCameraStatusRunnable(CallService service,
      CameraStatusEvent event) {this.service = service;
    this.event = event;
  }

  private static Runnable get$Lambda(CallService service,
      CameraStatusEvent event) {
    return new ReceiveCameraStatusRunnable(service, event);
  }

  @Override
  public void run() {
    service.onReceiveCameraStatus(event);
  }

  public static Runnable lambdaFactory$(CallService service,
      CameraStatusEvent event) {
    return new ReceiveCameraStatusRunnable(service, event);
  }
}
