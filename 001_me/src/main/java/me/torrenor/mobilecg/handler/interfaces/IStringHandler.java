/*
 * Declares one call that builds a string from a description and a contact's user info.
 */
package me.torrenor.mobilecg.handler.interfaces;

import me.torrenor.mobilecg.database.entity.DuduContact;

public interface IStringHandler {
    String encodeUserInfoForDesc(String desc, DuduContact duduContact);
}
