/*
 * Ordinal order is part of the server format, so NORMAL is 0, NEW_REQUEST 1 and DELETE 5;
 * reordering changes how incoming numbers map.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;

/**
 * A group member's or join request's state, stored by name in the person_type column and read
 * from the server's "user_type" (a name, or an ordinal in this order).
 */
@KeepAll
public enum GroupContactType {
    NORMAL,
    NEW_REQUEST,
    REQUEST_READ,
    REQUEST_APPROVE,
    REQUEST_APPROVE_BY_OTHER,
    DELETE
}
