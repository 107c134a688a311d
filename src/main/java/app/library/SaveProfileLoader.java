/*
 * Loads one save document for a named save, one core and one sync unit, as a Function0 its caller
 * runs later. invoke first validates its inputs, then refuses while the manager reports the save
 * unit busy, then holds a handle obtained through ScopedLocks and ProviderCall for the whole read.
 * While holding it, the code tidies recovery leftovers, resolves the core binding, looks up the
 * save profile, picks the paths for the unit, and builds a snapshot wrapped in a SyncSaveDocument.
 * The handle is closed on success and on every failure.
 */
package app.library;

import app.capture.ClosableGroup;
import app.capture.SaveProfile;
import app.capture.SaveProfileRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class SaveProfileLoader implements Function0 {
    public final String saveName;
    public final long romSize;
    public final String coreName;
    public final SaveSyncManager manager;
    public final SyncUnit2 unit;

    public SaveProfileLoader(String saveName, long romSize, String coreName, SaveSyncManager manager, SyncUnit2 unit) {
        this.saveName = saveName;
        this.romSize = romSize;
        this.coreName = coreName;
        this.manager = manager;
        this.unit = unit;
    }

    /**
     * The three argument checks run before anything else and throw IllegalArgumentException with
     * Kotlin's standard "Failed requirement." message.
     */
    public Object invoke() {
        SaveFiles files = SaveFiles.INSTANCE;
        String saveName = this.saveName;
        // The name must pass at least one of the two name checks; a name that fails both is
        // rejected.
        if (!SaveFiles.isSha1Name(saveName) && !SaveFiles.isSetOrMultiName(saveName)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (this.romSize < 0L) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (StringsKt.isBlank(this.coreName)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if ((Boolean) ((Function1) this.manager.support).invoke(saveName)) {
            throw new StateException("save unit is running or unsettled");
        } else {
            ThreadLocal context = ScopedLocks.currentContext;
            SaveSyncManager manager = this.manager;
            // Key 0 makes ProviderCall ask for the save-root handle of manager.storage. A null
            // result is reported as running emulator activity and nothing needs closing.
            ClosableGroup lock = (ClosableGroup) ScopedLocks.runInScope(LockKind.ACTIVITY_LOCK, new ProviderCall(manager, 0));
            if (lock == null) {
                throw new StateException("emulator activity is running");
            } else {
                SyncSaveDocument document;

                try {
                    File cached = SaveFiles.resolveSaveFile((File) manager.storage, saveName);
                    // Recovery cleanup runs only when the cached file exists; a missing file goes
                    // straight on to the binding lookup.
                    if (Files.exists(cached.toPath())) {
                        SaveFiles.cleanupRecovery(cached);
                    }

                    // A binding stored in the save file for this core takes priority; the
                    // manager's lookup by core name is used only as the fallback.
                    SyncSaveBinding binding = SyncCodec.readCoreProfile(cached, this.coreName);
                    if (binding == null) {
                        binding = SaveSyncManager.findProfileTarget(this.coreName);
                    }
                    if (binding == null) {
                        throw new StateException("unknown profile core");
                    }
                    String coreKey = binding.getCoreKey();
                    SaveProfile defaultProfile = SaveProfileRegistry.DEFAULT;
                    // The profile is found by the binding's profile key, not by the core name.
                    SaveProfile profile = SaveProfileRegistry.findProfile(binding.getProfileKey());
                    if (profile == null) {
                        throw new StateException("unknown save profile");
                    }

                    SyncUnit2 progress = SyncUnit2.PROGRESS;
                    SyncUnit2 unit = this.unit;
                    List paths;
                    // The PROGRESS unit takes the battery path list; every other unit gets the
                    // path list built for that unit.
                    if (unit == progress) {
                        paths = PreferencesStore.buildBatteryPaths(profile, coreKey);
                    } else {
                        paths = PreferencesStore.buildUnitPaths(profile, coreKey, unit);
                    }

                    SyncSaveSnapshot state = manager.buildProfileSnapshot(cached, binding, unit, paths);
                    document = new SyncSaveDocument(saveName, this.romSize, state, binding);
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(lock, e);
                    }
                }

                // Reached only when the try block completed, so the handle is closed exactly once
                // on each path.
                CloseableKt.closeFinally(lock, null);
                return document;
            }
        }
    }
}
