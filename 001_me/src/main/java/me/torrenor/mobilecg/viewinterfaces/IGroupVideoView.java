/*
 * Declares methods that pass group-video creation, info and contact-role results to an
 * implementing view, each with an int resultCode.
 */
package me.torrenor.mobilecg.viewinterfaces;

import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;

public interface IGroupVideoView {
    void createGroupVideoResp(int resultCode, CreateGroupVideoResult result);
    void getGroupVideoInfoResp(DuduGroup group, GroupVideoResult result, int resultCode);
    /**
     * Overloaded: this form also carries a role int, while the next one passes only the result,
     * code and id.
     */
    void changeContactRoleResp(GroupVideoResult result, int role, int resultCode, int duduId);
    void changeContactRoleResp(GroupVideoResult result, int resultCode, int duduId);
}
