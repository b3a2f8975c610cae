package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the contact list request; nothing in the SDK reads more than the result code.
 */
@KeepAll
public class ContactsRetrieveResult extends BaseResult {
}
