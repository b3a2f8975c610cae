/*
 * An immutable value built in a single constructor call and turned into JSON by toJsonString.
 * @JSONField gives the snake_case keys target_user_id, praiser_user_id and group_id, while action
 * and type keep their own names.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.galvanix.proxy.JsonProxy;

import me.torrenor.mobilecg.KeepAll;

/**
 * The "info" of a group_comment system message, in the keys NotifyMessageUtils.handlePraiseVideo
 * reads on the receiving side.
 */
@KeepAll
public class PraiseVideoMessageInfo {
    @JSONField(name = "target_user_id")
    private String targetId;
    @JSONField(name = "praiser_user_id")
    private String praiserId;
    @JSONField(name = "group_id")
    private String groupId;
    private int action;
    private int type;

    /**
     * All five values are required at construction and there are no setters, so a changed value
     * means building a new object.
     */
    public PraiseVideoMessageInfo(String targetId, String praiserId, String groupId, int action, int type) {
        this.targetId = targetId;
        this.praiserId = praiserId;
        this.groupId = groupId;
        this.action = action;
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getPraiserId() {
        return praiserId;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getAction() {
        return action;
    }

    public int getType() {
        return type;
    }

    /**
     * Serializes again through JsonProxy on every call; the result is not cached.
     */
    public String toJsonString() {
        return JsonProxy.toJson(this);
    }
}
