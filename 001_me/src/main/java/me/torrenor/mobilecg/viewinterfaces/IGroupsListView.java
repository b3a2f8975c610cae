/*
 * Declares three methods that deliver a group array, a single group, or a server-lookup result
 * code with its group.
 */
package me.torrenor.mobilecg.viewinterfaces;

import me.torrenor.mobilecg.database.entity.DuduGroup;

public interface IGroupsListView {

    public void getDuduGroupsResp(DuduGroup[] duduGroups);

    public void getDuduGroupInfoResp(DuduGroup duduGroup);

    public void getGroupInfoFromServerResult(int result, DuduGroup duduGroup);
}
