package me.torrenor.mobilecg.handler;

import java.util.concurrent.Callable;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;

/**
 * Defers DBHandler._lambda$batchAddContactsIntoGroup$270. The two ints are captured as values,
 * while the group and the contacts array are held by reference.
 */
final /* synthetic */ class DBHandler$$Lambda$3 implements Callable {
    private final DBHandler arg$1;
    private final int arg$2;
    private final int arg$3;
    private final DuduGroup arg$4;
    private final DuduContact[] arg$5;

    private DBHandler$$Lambda$3(DBHandler dBHandler, int firstValue, int secondValue, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        this.arg$1 = dBHandler;
        this.arg$2 = firstValue;
        this.arg$3 = secondValue;
        this.arg$4 = duduGroup;
        this.arg$5 = duduContactArr;
    }

    private static Callable get$Lambda(DBHandler dBHandler, int firstValue, int secondValue, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$3(dBHandler, firstValue, secondValue, duduGroup, duduContactArr);
    }

    @Override
    public Object call() {
        try {
            // Arguments go in capture order: firstValue, secondValue, group, contacts. Both
            // leading values are int, so swapping them still compiles. The result is boxed to
            // Integer.
            return Integer.valueOf(this.arg$1._lambda$batchAddContactsIntoGroup$270(this.arg$2, this.arg$3, this.arg$4, this.arg$5));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static Callable lambdaFactory$(DBHandler dBHandler, int firstValue, int secondValue, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$3(dBHandler, firstValue, secondValue, duduGroup, duduContactArr);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
