/*
 * Freezes the arguments of one media upload start so CallService.sendMediaDataStart_ can run
 * later, on whatever thread or queue receives this Runnable. Every field is final and set only in
 * the constructor, so run() always forwards the same values in the order they were passed.
 */
package me.torrenor.mobilecg.call;

import com.solrofen.im.CallType;
import com.solrofen.im.NetworkType;

/**
 * Captures all ten upload arguments when it is created and hands them to
 * CallService.sendMediaDataStart_ when run.
 */
final class SendMediaDataStartRunnable implements Runnable {
  private final CallService service;
  private final int id;
  private final String peer;
  private final CallType callType;
  private final NetworkType networkType;
  private final int mediaType;
  private final int sequence;
  private final String path;
  private final String key;
  private final String token;
  private final int length;

  /**
   * Reference arguments such as callType, networkType and the strings are stored as given, with no
   * null checks.
   */
  private SendMediaDataStartRunnable(CallService service, int id,
      String peer, CallType callType, NetworkType networkType, int mediaType,
      int sequence, String path, String key, String token, int length) {this.service = service;
    this.id = id;
    this.peer = peer;
    this.callType = callType;
    this.networkType = networkType;
    this.mediaType = mediaType;
    this.sequence = sequence;
    this.path = path;
    this.key = key;
    this.token = token;
    this.length = length;
  }

  private static Runnable get$Lambda(CallService service, int id,
      String peer, CallType callType, NetworkType networkType, int mediaType,
      int sequence, String path, String key, String token, int length) {
    return new SendMediaDataStartRunnable(service, id, peer, callType, networkType, mediaType, sequence, path, key, token, length);
  }

  @Override
  public void run() {
    // The argument order here must match the sendMediaDataStart_ parameters; path, key and token
    // are all Strings, so swapping two of them would compile without any error.
    service.sendMediaDataStart_(id, peer, callType, networkType,
        mediaType, sequence, path, key, token, length);
  }

  public static Runnable lambdaFactory$(CallService service, int id,
      String peer, CallType callType, NetworkType networkType, int mediaType,
      int sequence, String path, String key, String token, int length) {
    return new SendMediaDataStartRunnable(service, id, peer, callType, networkType, mediaType, sequence, path, key, token, length);
  }
}
