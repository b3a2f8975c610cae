/*
 * Carries a CameraStatusEvent to the service's onReceiveCameraStatus when run, letting the event
 * be queued as a Runnable.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.events.CameraStatusEvent;

final class OnReceiveCameraStatus implements Runnable{
  private final CallService service;
  private final CameraStatusEvent event;

  private OnReceiveCameraStatus(CallService service, CameraStatusEvent event) {
    this.service = service;
    this.event = event;
  }

  private static Runnable create(CallService service, CameraStatusEvent event) {
    return new OnReceiveCameraStatus(service, event);
  }

  @Override
  public void run() {
    // The same event instance captured at construction is passed on; a null event reaches the
    // service unchanged.
    service.onReceiveCameraStatus(event);
  }

  public static Runnable lambdaFactory$(CallService service,
      CameraStatusEvent event) {
    return new OnReceiveCameraStatus(service, event);
  }

}
