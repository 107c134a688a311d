/*
 * Three-argument callback that returns Unit.INSTANCE whatever it is given.
 */
package app.library;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class IgnoringCallback implements Function3 {
    @Override
    public final Object invoke(Object caller, Object callee, Object amount) {
        // The first argument is cast, so it must be an Integer or null.
        Integer index = (Integer) caller;
        ConcurrentHashMap concurrentHashMap = MediaPack.cacheByPath;
        return Unit.INSTANCE;
    }
}
