/*
 * Wraps one DBHandler.addGroupContactsInRange call in a Callable to be run later: lambdaFactory$
 * captures the handler and four arguments, and call() passes them on in order and returns the int
 * result boxed as Integer.
 */
package me.torrenor.mobilecg.handler;

import java.util.concurrent.Callable;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;

/**
 * Defers DBHandler.addGroupContactsInRange. The two ints are captured as values,
 * while the group and the contacts array are held by reference.
 */
final /* synthetic */ class DBHandler$$Lambda$3 implements Callable {
    private final DBHandler handler;
    private final int firstValue;
    private final int secondValue;
    private final DuduGroup group;
    private final DuduContact[] contacts;

    private DBHandler$$Lambda$3(DBHandler dBHandler, int firstValue, int secondValue, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        this.handler = dBHandler;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.group = duduGroup;
        this.contacts = duduContactArr;
    }

    private static Callable get$Lambda(DBHandler dBHandler, int firstValue, int secondValue, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$3(dBHandler, firstValue, secondValue, duduGroup, duduContactArr);
    }

    @Override
    public Object call() {
        try {
            // Argument order must match the handler method; swapping firstValue and secondValue
            // would still compile, since both are int.
            return Integer.valueOf(this.handler.addGroupContactsInRange(this.firstValue, this.secondValue, this.group, this.contacts));
        } catch (Throwable undeclared$) {
            // rethrow$ never returns normally; the throw only lets this branch end without a
            // return value.
            throw rethrow$(undeclared$);
        }
    }

    public static Callable lambdaFactory$(DBHandler dBHandler, int firstValue, int secondValue, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$3(dBHandler, firstValue, secondValue, duduGroup, duduContactArr);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, even a checked one,
        // leaves call() unchanged.
        throw (T) thrown;
    }
}
