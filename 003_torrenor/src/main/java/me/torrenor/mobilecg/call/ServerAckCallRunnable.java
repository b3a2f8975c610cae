package me.torrenor.mobilecg.call;

/**
 * Defers CallService.serverAckCall_ with the id and peer captured at creation. Each
 * factory call returns a new instance.
 */
final class ServerAckCallRunnable implements Runnable {
  private final CallService service;
  private final int id;
  private final String peer;

  private ServerAckCallRunnable(CallService service, int id, String peer) {this.service = service;
    this.id = id;
    this.peer = peer;
  }

  private static Runnable get$Lambda(CallService service, int id,
      String peer) {
    return new ServerAckCallRunnable(service, id, peer);
  }

  @Override
  public void run() {
    service.serverAckCall_(id, peer);
  }

  public static Runnable lambdaFactory$(CallService service, int id,
      String peer) {
    return new ServerAckCallRunnable(service, id, peer);
  }
}
