/*
 * Defers a call to DBHandler.addDuduGroup with a fixed group and contact array, running it
 * whenever Callable.call is invoked and returning its result. The handler, group and array are
 * captured once at construction and reused unchanged on every call.
 */
package me.torrenor.mobilecg.handler;

import java.util.concurrent.Callable;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;

final class DBHandler$$Lambda$1 implements Callable {
    private final DBHandler handler;
    private final DuduGroup group;
    private final DuduContact[] contacts;

    private DBHandler$$Lambda$1(DBHandler dBHandler, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        this.handler = dBHandler;
        this.group = duduGroup;
        this.contacts = duduContactArr;
    }

    private static Callable get$Lambda(DBHandler dBHandler, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$1(dBHandler, duduGroup, duduContactArr);
    }

    /**
     * Each call builds a new instance; the array is stored by reference, so edits to its elements
     * made before call runs are seen by addDuduGroup.
     */
    public static Callable lambdaFactory$(DBHandler dBHandler, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$1(dBHandler, duduGroup, duduContactArr);
    }

    @Override
    public Object call() {
        try {
            return this.handler.addDuduGroup(this.group, this.contacts);
        } catch (Throwable undeclared) {
            // Checked exceptions pass through unwrapped.
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable unchanged without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
