/*
 * Wraps the nested info object, parsed into a GroupVideoResult, next to the result code.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the /api/mcu/call/* group video requests: the group call's details under "info".
 */
@KeepAll
public class CreateGroupVideoResult extends BaseResult {
    /**
     * The JSON key is info, not the field's name, so renaming the field leaves parsing intact.
     */
    @JSONField(name = "info")
    private GroupVideoResult groupVideoResult;

    public GroupVideoResult getGroupVideoResult() {
        return groupVideoResult;
    }

    public void setGroupVideoResult(GroupVideoResult groupVideoResult) {
        this.groupVideoResult = groupVideoResult;
    }

    @Override
    public String toString() {
        // The nested object prints through its own toString, or as null when info was absent.
        return "CreateGroupVideoResult{resultCode=" + getResultCode() + ", groupVideoResult=" + groupVideoResult + '}';
    }
}
