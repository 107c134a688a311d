/*
 * Function0 that pushes a PackDownloader's status JSON to its statusCallback. Both kinds behave
 * the same and read statusJson at invoke time, not at construction.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateNotifier implements Function0 {
    public final int kind;
    public final PackDownloader downloader;

    public StateNotifier(PackDownloader downloader, int kind) {
        this.kind = kind;
        this.downloader = downloader;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        PackDownloader packDownloader = this.downloader;
        switch (this.kind) {
            case 0:
                packDownloader.statusCallback.invoke(packDownloader.statusJson());
                return Unit.INSTANCE;
            default:
                packDownloader.statusCallback.invoke(packDownloader.statusJson());
                return Unit.INSTANCE;
        }
    }
}
