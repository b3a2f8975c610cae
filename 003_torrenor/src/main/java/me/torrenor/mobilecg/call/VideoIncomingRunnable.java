package me.torrenor.mobilecg.call;

final class VideoIncomingRunnable implements Runnable {
  private final CallService service;
  private final int id;
  private final String peer;
  /**
   * The array is stored as passed, not cloned. Writes to it between creation and run() are what
   * videoIncoming_ receives.
   */
  private final byte[] data;

  private VideoIncomingRunnable(CallService service, int id,
      String peer, byte[] data) {this.service = service;
    this.id = id;
    this.peer = peer;
    this.data = data;
  }

  private static Runnable get$Lambda(CallService service, int id,
      String peer, byte[] data) {
    return new VideoIncomingRunnable(service, id, peer, data);
  }

  @Override
  public void run() {
    service.videoIncoming_(id, peer, data);
  }

  public static Runnable lambdaFactory$(CallService service, int id,
      String peer, byte[] data) {
    return new VideoIncomingRunnable(service, id, peer, data);
  }
}
