/*
 * Receives contact query results: user info keyed by peer uid, and updated info keyed by duduId.
 */
package me.torrenor.mobilecg.viewinterfaces;

import me.torrenor.mobilecg.database.entity.DuduContact;

/**
 * Results of ContactsActions' contact queries; the contact is null when the server gave none.
 */
public interface IContactInfoView {
    void getUserInfoResultResp(String peerUid, DuduContact contact);

    void updateContactInfoResp(String duduId, DuduContact contact);
}
