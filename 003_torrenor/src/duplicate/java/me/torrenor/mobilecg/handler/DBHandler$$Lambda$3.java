/*
 * Defers DBHandler.addGroupContactsInRange with two ints, a group and a contact array, running it
 * when Callable.call is invoked. The private constructor, reached through lambdaFactory$, captures
 * the five values once, and each call passes them in the stored order; failures propagate
 * unwrapped.
 */
package me.torrenor.mobilecg.handler;

import java.util.concurrent.Callable;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;

final class DBHandler$$Lambda$3 implements Callable {
    private final DBHandler handler;
    private final int firstValue;
    private final int secondValue;
    private final DuduGroup group;
    private final DuduContact[] contacts;

    private DBHandler$$Lambda$3(DBHandler dBHandler, int first, int second, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        this.handler = dBHandler;
        this.firstValue = first;
        this.secondValue = second;
        this.group = duduGroup;
        this.contacts = duduContactArr;
    }

    private static Callable get$Lambda(DBHandler dBHandler, int first, int second, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$3(dBHandler, first, second, duduGroup, duduContactArr);
    }

    public static Callable lambdaFactory$(DBHandler dBHandler, int first, int second, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$3(dBHandler, first, second, duduGroup, duduContactArr);
    }

    @Override
    public Object call() {
        try {
            // firstValue and secondValue keep the order given to lambdaFactory$, so
            // lambdaFactory$(h, 2, 5, g, c) leads to addGroupContactsInRange(2, 5, g, c), and
            // swapping them there swaps them here.
            return this.handler.addGroupContactsInRange(this.firstValue, this.secondValue, this.group, this.contacts);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable unchanged without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
