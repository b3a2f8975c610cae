/*
 * Recording-session callbacks: start, elapsed milliseconds, end, failure, volume level, and byte
 * chunks with a last-chunk flag.
 */
package me.torrenor.mobilecg.listener;

public interface AudioRecordListener {

    public void onRecordStart();

    public void onRecordProgress(int ms);

    public void onRecordOver();

    public void onRecordFail();

    public void onVolumeChanged(int voiceValue);

    public void onRecordData(byte[] bytes_pkg, int currentBytes, boolean is_last_pkg);
}
