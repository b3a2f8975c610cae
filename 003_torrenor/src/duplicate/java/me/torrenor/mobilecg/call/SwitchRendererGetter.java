/*
 * Wraps a CallService as an ObjectGetter whose callback casts each object to VoipImage and passes
 * it to renderLastFrame.
 */
package me.torrenor.mobilecg.call;

import me.torrenor.mobilecg.handler.ObjectGetter;
import me.torrenor.voip.VoipImage;

final class SwitchRendererGetter implements ObjectGetter {
  private final CallService service;

  private SwitchRendererGetter(CallService service) {this.service = service;
  }

  private static ObjectGetter get$Lambda(CallService service) {
    return new SwitchRendererGetter(service);
  }

  @Override
  public void getter(Object image) {
    // A non-VoipImage argument throws ClassCastException here; null passes the cast unchanged.
    service.renderLastFrame((VoipImage) image);
  }

  public static ObjectGetter lambdaFactory$(CallService service) {
    return new SwitchRendererGetter(service);
  }
}
