// Stand-in for the media engine me.torrenor.voip (outside code, not available here): one video
// frame, YUV 4:2:0 planar (Y plane, then U, then V; width * height * 3 / 2 bytes). rotation is in
// quarter turns; userId is 0 for the one peer of a call, or a member's inner id.
package me.torrenor.voip;

public class VoipImage {

    public byte[] data = new byte[0];
    public int width;
    public int height;
    public int rotation;
    public boolean isFrontCamera;
    public boolean isDarkness;
    public int userId;
}
