/*
 * Declares shared session state: the current chat and group IDs, TCP connection, app liveness,
 * camera and audio restriction flags, and the last local and peer VoipImage frames.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.handler.ObjectGetter;
import me.torrenor.voip.VoipImage;

public interface ISystemStatus {

    public void setChattingGroup(String id);

    public String getChattingGroup();

    public boolean isChatting();

    public boolean isChattingGroup();

    public void setChatting(String id);

    public String getChatting();

    public void setLastFrame(VoipImage frame);

    /**
     * Each last-frame getter has two forms, one returning the VoipImage directly and one handing
     * it to an ObjectGetter callback.
     */
    public void getLastFrame(ObjectGetter<VoipImage> callback);

    public VoipImage getLastFrame();

    public VoipImage getLastPeerFrame();

    /**
     * Takes source then destination, the same order as copyVoipImage in IPreviewHelper.
     */
    public void copyFrame(VoipImage src, VoipImage desc);

    public void getLastPeerFrame(ObjectGetter<VoipImage> callback);

    public void setLastPeerFrame(VoipImage frame);

    public void resetLastFrame();

    public void clear();

    public boolean isAppLive();

    public void setAppAlive(boolean isAlive);

    public void setTcpConnected(boolean connected);

    public boolean isTcpConnected();

    public void setCameraForbidden(boolean forbidden);

    public boolean isCameraForbidden();

    public void setAudioForbidden(boolean forbidden);

    public boolean isAudioForbidden();

    public void setIsChatLiving(boolean isChatLiving);

    public boolean isShowVideoPreview();

    public void setIsShowVideoPreview(boolean isShowVideoPreview);

    public VoipImage newNullFrame();
}
