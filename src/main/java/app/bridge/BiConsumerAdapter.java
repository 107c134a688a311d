/*
 * Adapts a Kotlin Function2 to java.util.function.BiConsumer, forwarding both arguments unchanged
 * after casting the function by kind.
 */
package app.bridge;

import java.util.function.BiConsumer;

import app.lorbetix.LambdaAdapter;
import app.splash.SplashCallback;

import kotlin.jvm.functions.Function2;

public final class BiConsumerAdapter implements BiConsumer {
    public final int kind;
    public final Function2 function;

    /**
     * The function comes first and kind second; only kind 0 selects the SplashCallback path.
     */
    public BiConsumerAdapter(Function2 function, int i) {
        this.kind = i;
        this.function = function;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // 0 expects a SplashCallback, and any other kind expects a LambdaAdapter. The wrong
        // Function2 type throws ClassCastException.
        switch (kind) {
            case 0:
                ((SplashCallback) function).invoke(obj, obj2);
                return;
            default:
                ((LambdaAdapter) function).invoke(obj, obj2);
                return;
        }
    }
}
