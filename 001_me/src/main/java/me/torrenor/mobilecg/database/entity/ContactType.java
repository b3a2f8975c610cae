/*
 * Order matters: the server may send an ordinal, so inserting or reordering constants changes how
 * incoming numbers map. For example, 2 is NEW_REQUEST.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;

/**
 * A contact's relation to the user, stored by name in the person_type column and read from the
 * server's "user_type" (a name, or an ordinal in this order).
 */
@KeepAll
public enum ContactType {
    NORMAL,
    STRANGER,
    NEW_REQUEST,
    REQUEST_SENT,
    REQUEST_READ,
    REQUEST_APPROVE,
    REQUEST_APPROVE_BY_OTHER,
    DELETE,
    SYSTEM,
    GROUP
}
