/*
 * Function0 that, when invoked, calls load on the stored SettlementManager with the stored
 * LoadRequest and returns the result.
 */
package app.library;

import kotlin.jvm.functions.Function0;

public final class DeferredLoad implements Function0 {
    public final int mode;
    public final SettlementManager manager;
    public final LoadRequest request;

    public DeferredLoad(SettlementManager manager, LoadRequest request, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        // Both branches make the same call, so the value of mode does not change the result.
        switch (this.mode) {
            case 0:
                return this.manager.load(this.request);
            default:
                return this.manager.load(this.request);
        }
    }
}
