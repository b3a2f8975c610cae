// Stand-in for the media engine me.torrenor.voip (outside code, not available here): the counts
// the engine keeps for the running call (VoipAndroid.getStatistics).
package me.torrenor.voip;

public class VoipStatistics {

    public volatile long audioFramesSent;
    public volatile long audioFramesReceived;
    public volatile long videoFramesSent;
    public volatile long videoFramesReceived;

    @Override
    public String toString() {
        return "VoipStatistics{audio sent=" + audioFramesSent + ", received=" + audioFramesReceived
                + ", video sent=" + videoFramesSent + ", received=" + videoFramesReceived + '}';
    }
}
