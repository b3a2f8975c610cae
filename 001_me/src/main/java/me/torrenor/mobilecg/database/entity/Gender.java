/*
 * getType returns the ordinal, so MALE gives 1 and FEMALE gives 2; adding constants only at the
 * end keeps the old numbers.
 */
package me.torrenor.mobilecg.database.entity;

import me.torrenor.mobilecg.KeepAll;

/**
 * The server's "sex" number is the ordinal (Gender.values()[sex]), and getType gives the same
 * number back, so the order here is the wire format.
 */
@KeepAll
public enum Gender {
    UNKNOWN,
    MALE,
    FEMALE;

    public int getType() {
        return ordinal();
    }
}
