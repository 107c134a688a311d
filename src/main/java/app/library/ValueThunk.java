/*
 * Defers encoding of a captured SyncSaveDocument until invoke() is called, and then returns the
 * result of SyncCodec.INSTANCE.encodeSaveDocument for it.
 */
package app.library;

import kotlin.jvm.functions.Function0;

/** Pure delegate for [SyncCodec::encodeSaveDocument] forwarding its single captured argument. */
public final class ValueThunk implements Function0 {
    public final int kind;
    public final SyncSaveDocument source;

    public ValueThunk(SyncSaveDocument source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        // Both branches make the same call, so the value of kind has no effect on the result.
        switch (kind) {
            case 0:
                return SyncCodec.INSTANCE.encodeSaveDocument(source);
            default:
                return SyncCodec.INSTANCE.encodeSaveDocument(source);
        }
    }
}
