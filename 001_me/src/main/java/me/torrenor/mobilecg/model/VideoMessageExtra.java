/*
 * Holds the extra settings of a video message: type, animation, progress, read and praise states,
 * duration, sticker, beauty level, a burn flag, a share link and cover, forward and front-camera
 * flags, a creator uid and an audio URL. It is a plain bean, and toJsonString turns it into a
 * string through JsonProxy. Three fields get snake_case JSON keys from annotations. The full
 * constructor fills eleven fields and leaves the rest at their defaults.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class VideoMessageExtra {
    private int type;
    private int animation;
    private int progress;
    // 已读 or 未读
    @JSONField(name = "read_status")
    private int readStatus;
    // 时长
    private long duration;
    // 贴纸
    private String costume;
    private boolean burned;
    // 美颜
    private float facelift;
    // 分享连接URL
    private String shareUrl;
    // 分享连接封面
    private String shareSnap;
    //点赞状态
    private int praise;

    //是否转发过
    private boolean forward = false;

    // 是否是前置摄像头拍摄
    private boolean front = true;

    // 视频的对话方或者启动方
    @JSONField(name = "creator_uid")
    private String creatorUID;

    /**
     * Among the shown members only setAudioUrl sets this field; the full constructor leaves it
     * null.
     */
    @JSONField(name = "audio_url")
    private String audioUrl;

    /**
     * With this constructor front starts true and forward starts false from their initializers,
     * and every other field starts at its Java default.
     */
    public VideoMessageExtra() {
    }

    /**
     * The parameter order differs from the field order because facelift comes before burned, so
     * positional arguments must follow this signature. shareUrl, shareSnap and audioUrl stay null
     * and forward stays false.
     */
    public VideoMessageExtra(int type, int animation, int progress, int readStatus, long duration, String costume, float facelift, boolean burned, int praise, String creatorUID, boolean front) {
        this.type = type;
        this.animation = animation;
        this.progress = progress;
        this.readStatus = readStatus;
        this.duration = duration;
        this.costume = costume;
        this.burned = burned;
        this.facelift = facelift;
        this.praise = praise;
        this.creatorUID = creatorUID;
        this.front = front;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAnimation() {
        return animation;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
    }

    public int getProgress() {
        return progress;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCostume() {
        return costume;
    }

    public void setCostume(String costume) {
        this.costume = costume;
    }

    public boolean isBurned() {
        return burned;
    }

    public void setBurned(boolean burned) {
        this.burned = burned;
    }

    public void setFacelift(float facelift) {
        this.facelift = facelift;
    }

    public float getFacelift() {
        return facelift;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareSnap() {
        return shareSnap;
    }

    public void setShareSnap(String shareSnap) {
        this.shareSnap = shareSnap;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    /**
     * Serializes this object through JsonProxy; VideoMessageData.toJsonString does the same for
     * the enclosing message.
     */
    public String toJsonString() {
        return JsonProxy.toJson(this);
    }

    public void setCreatorUID(String creatorUID) {
        this.creatorUID = creatorUID;
    }

    public String getCreatorUID() {
        return creatorUID;
    }

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public boolean isFront() {
        return front;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * audioUrl is left out of this text.
     */
    @Override
    public String toString() {
        return "VideoMessageExtra{" +
                "type=" + type +
                ", animation=" + animation +
                ", progress=" + progress +
                ", readStatus=" + readStatus +
                ", duration=" + duration +
                ", costume='" + costume + '\'' +
                ", burned=" + burned +
                ", facelift=" + facelift +
                ", shareUrl='" + shareUrl + '\'' +
                ", shareSnap='" + shareSnap + '\'' +
                ", praise=" + praise +
                ", forward=" + forward +
                ", front=" + front +
                ", creatorUID='" + creatorUID + '\'' +
                '}';
    }
}
