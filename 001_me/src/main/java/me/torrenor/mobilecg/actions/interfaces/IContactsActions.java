/*
 * Declares contact lookups and updates by user or contact id; every method returns void except
 * getContactInfoFromServer, which is the only one that hands a DuduContact back to the caller.
 */
package me.torrenor.mobilecg.actions.interfaces;

import me.torrenor.mobilecg.database.entity.DuduContact;

/**
 * 联系人相关的action
 *
 */
public interface IContactsActions {


    /**
     * 获取新的好友请求数量
     */
    public void getNewRequestNumber();


    /**
     * 获取联系人用户的信息
     */
    public void getUserInfo(String userId);

    /**
     * 获取联系人的信息
     */
    public void getRemoteUserInfo(String userId);

    /**
     * 更新联系人信息
     */
    public void updateContactInfoFromServer(String contactId);
    public DuduContact getContactInfoFromServer(String contactId);
}
