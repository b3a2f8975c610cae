/*
 * Parsed group answer that can also convert itself into the stored DuduGroup entity. fastjson
 * fills the fields from the JSON keys, using JSONField names where the keys differ from the
 * fields. toDuduGroup copies the group's own properties across and leaves the members, count,
 * limit and failures behind.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.database.entity.DuduGroup;

/**
 * A group as the server sends it: in the answers of the group create, query and approve requests
 * and in the "group" of group system messages. count is the group's member total, which can be
 * more than the members sent; limit is the member limit; "fail" lists contacts that could not be
 * added.
 */
@KeepAll
public class GroupResult extends BaseResult {
    private String id;
    private String name;
    private String desc;
    private String creator;
    /**
     * avatar_url and enable_validate are the server's keys; a missing enable_validate reads as
     * false.
     */
    @JSONField(name = "avatar_url")
    private String avatarUrl;
    @JSONField(name = "enable_validate")
    private boolean needValidation;
    /**
     * The key is "conversation", like BaseContact's setting.
     */
    @JSONField(name = "conversation")
    private int setting;
    private String region;
    /**
     * members and failResults stay null when absent, so readers check them before iterating.
     */
    private ContactResult[] members;
    private int count;
    private int limit;
    @JSONField(name = "fail")
    private ContactAddFailResult[] failResults;

    /**
     * Returns null when the answer holds no group id.
     */
    public DuduGroup toDuduGroup() {
        // Without an id the answer describes no group, so null is returned instead of an entity
        // with a null id.
        if (id == null) {
            return null;
        }
        // Arguments follow the constructor's order, name before id and desc before needValidation;
        // two of them are passed as null, and the member arrays, count and limit are not copied.
        return new DuduGroup(name, id, creator, desc, needValidation, avatarUrl, setting, null, region, null);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isNeedValidation() {
        return needValidation;
    }

    public void setNeedValidation(boolean needValidation) {
        this.needValidation = needValidation;
    }

    public int getSetting() {
        return setting;
    }

    public void setSetting(int setting) {
        this.setting = setting;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public ContactResult[] getMembers() {
        return members;
    }

    public void setMembers(ContactResult[] members) {
        this.members = members;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public ContactAddFailResult[] getFailResults() {
        return failResults;
    }

    public void setFailResults(ContactAddFailResult[] failResults) {
        this.failResults = failResults;
    }
}
