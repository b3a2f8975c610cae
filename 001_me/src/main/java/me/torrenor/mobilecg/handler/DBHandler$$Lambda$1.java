package me.torrenor.mobilecg.handler;

import java.util.concurrent.Callable;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;

/**
 * Defers DBHandler.addDuduGroup until call(). The contacts array is stored by
 * reference, so edits made to it before call() are seen.
 */
final /* synthetic */ class DBHandler$$Lambda$1 implements Callable {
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

    @Override
    public Object call() {
        try {
            // The result is boxed to Integer because Callable returns Object. Any throwable,
            // checked or not, escapes call() unwrapped.
            return Integer.valueOf(this.handler.addDuduGroup(this.group, this.contacts));
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static Callable lambdaFactory$(DBHandler dBHandler, DuduGroup duduGroup, DuduContact[] duduContactArr) {
        return new DBHandler$$Lambda$1(dBHandler, duduGroup, duduContactArr);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
