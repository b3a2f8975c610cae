/*
 * Live video OpenGL view that starts and stops a live session, renders VoipImage frames with an
 * orientation flag and is told of LinePlayer list changes.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import java.util.LinkedList;

import me.torrenor.mobilecg.call.LinePlayer;
import me.torrenor.voip.VoipImage;

public interface ILiveVideoPreview extends IOpenGLView {
    void stopLive();
    void destroy();
    void render(VoipImage frame, boolean isHorizontal);
    void startLive();
    void linePlayerChanged(LinkedList<LinePlayer> linePlayers);
    void setHasVideo(boolean has);
    void setInvalidate(boolean need);
}
