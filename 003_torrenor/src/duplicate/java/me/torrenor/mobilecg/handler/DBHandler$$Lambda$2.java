/*
 * Defers DBHandler.batchAddDuduMessages with two captured lists and a boolean, running it when
 * Callable.call is invoked and returning its result. The arguments are fixed at construction and
 * passed in the same order on every call.
 */
package me.torrenor.mobilecg.handler;

import java.util.List;
import java.util.concurrent.Callable;

final class DBHandler$$Lambda$2 implements Callable {
    private final DBHandler handler;
    private final List firstList;
    private final List secondList;
    private final boolean flag;

    private DBHandler$$Lambda$2(DBHandler dBHandler, List list, List list2, boolean value) {
        this.handler = dBHandler;
        this.firstList = list;
        this.secondList = list2;
        this.flag = value;
    }

    private static Callable get$Lambda(DBHandler dBHandler, List list, List list2, boolean value) {
        return new DBHandler$$Lambda$2(dBHandler, list, list2, value);
    }

    public static Callable lambdaFactory$(DBHandler dBHandler, List list, List list2, boolean value) {
        return new DBHandler$$Lambda$2(dBHandler, list, list2, value);
    }

    @Override
    public Object call() {
        try {
            // Any throwable from batchAddDuduMessages, checked or not, leaves call unchanged
            // through rethrow$, so the caller sees the original exception rather than a wrapper.
            return this.handler.batchAddDuduMessages(this.firstList, this.secondList, this.flag);
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable unchanged without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
