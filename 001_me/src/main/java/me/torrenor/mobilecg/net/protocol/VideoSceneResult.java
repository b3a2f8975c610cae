/*
 * Response wrapper whose info JSON object becomes videoSceneInfo. The getter copies the wrapper's
 * result code into that object before returning it, so a caller that keeps only the info still
 * sees the code.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class VideoSceneResult extends BaseResult {
    @JSONField(name = "info")
    VideoSceneInfo videoSceneInfo;

    public VideoSceneInfo getVideoSceneInfo() {
        if (null != videoSceneInfo) {
            videoSceneInfo.setResultCode(this.getResultCode());
        }

        return videoSceneInfo;
    }

    public void setVideoSceneInfo(VideoSceneInfo videoSceneInfo) {
        this.videoSceneInfo = videoSceneInfo;
    }
}
