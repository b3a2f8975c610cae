/*
 * Defers CallService.videoAccept_ with an id, peer and byte array fixed at creation; run()
 * forwards the three unchanged, and each factory call returns a new instance.
 */
package me.torrenor.mobilecg.call;

final class VideoAcceptRunnable implements Runnable {
  private final CallService service;
  private final int id;
  private final String peer;
  /**
   * data is kept by reference, not copied. Any change to the array before run() reaches
   * CallService.videoAccept_.
   */
  private final byte[] data;

  private VideoAcceptRunnable(CallService service, int id, String peer,
      byte[] data) {this.service = service;
    this.id = id;
    this.peer = peer;
    this.data = data;
  }

  private static Runnable get$Lambda(CallService service, int id,
      String peer, byte[] data) {
    return new VideoAcceptRunnable(service, id, peer, data);
  }

  @Override
  public void run() {
    service.videoAccept_(id, peer, data);
  }

  /**
   * Public way to build the deferred call; the private get$Lambda builds an identical object.
   */
  public static Runnable lambdaFactory$(CallService service, int id,
      String peer, byte[] data) {
    return new VideoAcceptRunnable(service, id, peer, data);
  }
}
