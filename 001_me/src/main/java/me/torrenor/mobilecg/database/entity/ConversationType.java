/*
 * USER has ordinal 0 and GROUP 1, one less than the receiver_type each is mapped from.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;

/**
 * Kind of conversation. DuduMessage.setConversationType4Json maps receiver_type 1 and 2 to the
 * first and second constant, so USER must stay first and GROUP second.
 */
@KeepAll
public enum ConversationType {
    USER,
    GROUP
}
