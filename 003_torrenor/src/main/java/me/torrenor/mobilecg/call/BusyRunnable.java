package me.torrenor.mobilecg.call;

/**
 * Defers CallService.busy_ with the caller's id and peer. Both are fixed once the
 * runnable is built.
 */
final class BusyRunnable implements Runnable {
  private final CallService service;
  private final int id;
  private final String peer;

  private BusyRunnable(CallService service, int id, String peer) {this.service = service;
    this.id = id;
    this.peer = peer;
  }

  private static Runnable get$Lambda(CallService service, int id,
      String peer) {
    return new BusyRunnable(service, id, peer);
  }

  @Override
  public void run() {
    service.busy_(id, peer);
  }

  public static Runnable lambdaFactory$(CallService service, int id,
      String peer) {
    return new BusyRunnable(service, id, peer);
  }
}
