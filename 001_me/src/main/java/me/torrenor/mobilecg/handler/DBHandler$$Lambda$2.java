package me.torrenor.mobilecg.handler;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Defers DBHandler._lambda$batchAddDuduMessages$269 with both lists and the flag fixed at
 * creation. The lists are held by reference, so changes made before call() are seen.
 */
final /* synthetic */ class DBHandler$$Lambda$2 implements Callable {
    private final DBHandler arg$1;
    private final List arg$2;
    private final List arg$3;
    private final boolean arg$4;

    private DBHandler$$Lambda$2(DBHandler dBHandler, List firstList, List secondList, boolean flag) {
        this.arg$1 = dBHandler;
        this.arg$2 = firstList;
        this.arg$3 = secondList;
        this.arg$4 = flag;
    }

    private static Callable get$Lambda(DBHandler dBHandler, List firstList, List secondList, boolean flag) {
        return new DBHandler$$Lambda$2(dBHandler, firstList, secondList, flag);
    }

    @Override
    public Object call() {
        try {
            // The result is boxed to Integer. Handler exceptions propagate from call() unwrapped.
            return Integer.valueOf(this.arg$1.batchAddDuduMessages(this.arg$2, this.arg$3, this.arg$4));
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
