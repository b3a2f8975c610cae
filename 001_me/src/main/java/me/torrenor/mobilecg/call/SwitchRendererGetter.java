/*
 * Adapts the service's renderLastFrame to the ObjectGetter callback: it receives an untyped value
 * and passes it on as a VoipImage.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.handler.ObjectGetter;
import me.torrenor.voip.VoipImage;

final class SwitchRendererGetter implements ObjectGetter{
  private final CallService service;

  private SwitchRendererGetter(CallService service) {
    this.service = service;
  }

  private static ObjectGetter create(CallService service) {
    return new SwitchRendererGetter(service);
  }

  @Override
  public void getter(Object value) {
    // The cast throws ClassCastException for any non-VoipImage argument; a null value passes the
    // cast and reaches renderLastFrame as null.
    service.renderLastFrame((VoipImage) value);
  }

  public static ObjectGetter lambdaFactory$(CallService service) {
    return new SwitchRendererGetter(service);
  }

}
