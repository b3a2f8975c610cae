/*
 * Reply to a request to join the host on mic. result holds one of the codes declared below, next
 * to the user and anchor ids and the video info; toJson and fromJson convert it through
 * JsonHandler.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;

@KeepAll
public class LineResponseGenericMessage {

    /**
     * Result codes run from 1 to 5; result is an int that starts at 0, which matches none of them
     * until setResult is called.
     */
    public static final int ACCEPT = 1;          // 接受观众连麦
    public static final int NETWORK_FAIL = 2;    // 网络失败
    public static final int UP_LIMIT = 3;        // 连麦个数达到上限
    public static final int ERROR = 4;           // 错误
    public static final int REJECT = 5;          // 拒绝连麦

    private int result;

    private String userId;
    private String anchorId;

    /**
     * Nested object that is written out with the rest of the fields when toJson is called.
     */
    private LiveVideoInfo liveVideoInfo;

    public String getUserId() {
        return userId;
    }

    public LineResponseGenericMessage setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public LiveVideoInfo getLiveVideoInfo() {
        return liveVideoInfo;
    }

    public LineResponseGenericMessage setLiveVideoInfo(LiveVideoInfo liveVideoInfo) {
        this.liveVideoInfo = liveVideoInfo;
        return this;
    }

    public int getResult() {
        return result;
    }

    public LineResponseGenericMessage setResult(int result) {
        this.result = result;
        return this;
    }

	public String toJson() {
		return JsonHandler.getInstance().toJson(this);
	}

	public static LineResponseGenericMessage fromJson(String data) {
		return JsonHandler.getInstance().fromJson(data, LineResponseGenericMessage.class);
	}

    /**
     * Returns void, unlike the other setters here, so it cannot be chained.
     */
    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public String getAnchorId() {
        return anchorId;
    }
}
