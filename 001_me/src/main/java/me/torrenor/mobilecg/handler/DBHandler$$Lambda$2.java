package me.torrenor.mobilecg.handler;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Defers DBHandler.batchAddDuduMessages with both lists and the flag fixed at
 * creation. The lists are held by reference, so changes made before call() are seen.
 */
final /* synthetic */ class DBHandler$$Lambda$2 implements Callable {
    private final DBHandler handler;
    private final List firstList;
    private final List secondList;
    private final boolean flag;

    private DBHandler$$Lambda$2(DBHandler dBHandler, List firstList, List secondList, boolean flag) {
        this.handler = dBHandler;
        this.firstList = firstList;
        this.secondList = secondList;
        this.flag = flag;
    }

    private static Callable get$Lambda(DBHandler dBHandler, List firstList, List secondList, boolean flag) {
        return new DBHandler$$Lambda$2(dBHandler, firstList, secondList, flag);
    }

    @Override
    public Object call() {
        try {
            // The result is boxed to Integer. Handler exceptions propagate from call() unwrapped.
            return Integer.valueOf(this.handler.batchAddDuduMessages(this.firstList, this.secondList, this.flag));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static Callable lambdaFactory$(DBHandler dBHandler, List firstList, List secondList, boolean flag) {
        return new DBHandler$$Lambda$2(dBHandler, firstList, secondList, flag);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
