/*
 * Function0 probe over a FolderSession. Kind 0 reports the session's cancelled flag. Any other
 * kind reports whether a MediaPack built from mediaRoot and the name media is in the Ready state,
 * or false when mediaRoot is null.
 */
package app.bridge;

import java.io.File;

import kotlin.jvm.functions.Function0;

import app.library.MediaPack;
import app.library.Ready;

public final class ScanProbe implements Function0<Boolean> {
    public final int kind;
    public final FolderSession owner;

    public ScanProbe(FolderSession folderSession, int kind) {
        this.kind = kind;
        this.owner = folderSession;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        int kind = this.kind;
        FolderSession folderSession = this.owner;
        switch (kind) {
            case 0:
                return Boolean.valueOf(folderSession.cancelled);
            default:
                File file = folderSession.mediaRoot;
                // The pack state is recomputed on every call; nothing is cached between calls.
                return Boolean.valueOf(file != null ? new MediaPack(file, "media").state() instanceof Ready : false);
        }
    }
}
