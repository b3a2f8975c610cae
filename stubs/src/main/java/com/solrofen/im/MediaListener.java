// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// media data and adaptation. Media-only: this stand-in carries no media, so it never calls these.
package com.solrofen.im;

public interface MediaListener {
    void audioDecoededDataReceive(byte[] data, int length);

    void audioUndecoededDataReceive(byte[] data, int encode_type, int vad, long timestamp);

    void mediaAdaptive(int mediaType, int bitRate);

    void mediaAdaptiveInfo(int mediaType, AdaptiveInfo adaptiveInfo, int value);

    void mediaSwitch(int mediaType, int mediaSwitch);

    void videoDecoededDataReceive(byte[] data, int width, int height);

    void videoUndecoededDataReceive(byte[] data, int encode_type, int key_frame, int video_direction,
                                    int camPosition, int fitRate, long timestamp);
}
