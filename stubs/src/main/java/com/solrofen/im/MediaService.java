// Stand-in for the IM client library com.solrofen.im (outside code, not available here): the
// media side of a call. Media-only: there is no media engine or media server here, so nothing is
// played or carried; an encoded video frame counts as sent while a call is on and video streams.
package com.solrofen.im;

public class MediaService {
    private final UserAgentProxy proxy;
    private volatile MediaListener listener;
    private volatile boolean videoStream = true;

    MediaService(UserAgentProxy proxy) {
        this.proxy = proxy;
    }

    public void setMediaListener(MediaListener listener) {
        this.listener = listener;
    }

    public void enableVideoStream(boolean enable) {
        videoStream = enable;
    }

    public void enableAudioStream(boolean enable) {
        // no audio is carried here
    }

    public void peerAudioEnabled(boolean enable) {
        // the peer's audio is not played here
    }

    public void peerVideoEnabled(boolean enable) {
        // the peer's video is not shown here
    }

    public boolean sendEncodedVideoData(byte[] data, int len, int encode_type, int key_frame, int video_direction,
                                        int camPosition, int fitRate) {
        if (!videoStream || !proxy.callService.inCall()) {
            return false;
        }
        proxy.link.sentBytes.addAndGet(len);
        return true;
    }
}
