package me.torrenor.mobilecg.call;

final class LiveHangupRunnable implements Runnable {
  private final CallService service;
  private final int id;
  private final String peer;
  /**
   * data is shared with the caller, not copied. CallService.liveHangup sees the array's
   * contents as they are when run() executes.
   */
  private final byte[] data;

  private LiveHangupRunnable(CallService service, int id,
      String peer, byte[] data) {this.service = service;
    this.id = id;
    this.peer = peer;
    this.data = data;
  }

  private static Runnable get$Lambda(CallService service, int id,
      String peer, byte[] data) {
    return new LiveHangupRunnable(service, id, peer, data);
  }

  @Override
  public void run() {
    service.liveHangup(id, peer, data);
  }

  public static Runnable lambdaFactory$(CallService service, int id,
      String peer, byte[] data) {
    return new LiveHangupRunnable(service, id, peer, data);
  }
}
