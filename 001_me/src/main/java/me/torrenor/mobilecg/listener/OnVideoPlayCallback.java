/*
 * Video playback events: start, integer progress, and end with a path.
 */
package me.torrenor.mobilecg.listener;

public interface OnVideoPlayCallback {

  void start();

  void progress(int progress);

  void end(String path);
}
