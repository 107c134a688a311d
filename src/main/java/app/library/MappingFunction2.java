/*
 * Adapts a Kotlin Function1 to java.util.function.Function. The mode fixes which concrete type the
 * wrapped function is cast to.
 */
package app.library;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import app.bridge.RomAction;
import kotlin.jvm.functions.Function1;

public final class MappingFunction2 implements Function {
    public final int mode;
    public final Function1 function;

    public MappingFunction2(Function1 function1, int i) {
        this.mode = i;
        this.function = function1;
    }

    @Override
    public final Object apply(Object obj) {
        int i = this.mode;
        Function1 function1 = this.function;
        // Mode 0 expects a RowMapper2 and mode 1 a RomAction whose result is a List. Any other
        // mode expects a RowMapper3 returning a Semaphore. If mode and function do not agree, the
        // call throws ClassCastException.
        switch (i) {
            case 0:
                return ((RowMapper2) function1).invoke(obj);
            case 1:
                return (List) ((RomAction) function1).invoke(obj);
            default:
                return (Semaphore) ((RowMapper3) function1).invoke(obj);
        }
    }
}
