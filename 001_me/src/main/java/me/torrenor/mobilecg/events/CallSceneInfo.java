/*
 * Immutable pair of a command number and the scene it concerns; the number is a raw int, so values
 * other than 1 and 2 pass through unchecked.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;

/**
 * A scene changed state during a call; command type 1 means the scene was opened, 2 that it
 * ended.
 */
public class CallSceneInfo {
    private int commandType;
    private VideoSceneInfo videoSceneInfo;

    public CallSceneInfo(int commandType, VideoSceneInfo videoSceneInfo) {
        this.commandType = commandType;
        this.videoSceneInfo = videoSceneInfo;
    }

    public int getCommandType() {
        return commandType;
    }

    public VideoSceneInfo getVideoSceneInfo() {
        return videoSceneInfo;
    }
}
