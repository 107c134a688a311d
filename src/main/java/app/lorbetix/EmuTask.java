/*
 * Runnable whose kind picks one of five jobs over three untyped slots: target, flag and argument.
 * Each constructor fills the slots in its own order, so the kind passed must match the object
 * types or run fails on a cast. Kinds 0 to 2 hand the slots to EmuActivity methods. Kind 3 guards
 * a LanSyncSession action, and any other kind runs a PairingSession and always ends with
 * onPeerClosed.
 */
package app.lorbetix;

import com.rallezo.emu.EmuActivity;

import kotlin.jvm.functions.Function0;

import app.library.LanSyncSession;
import app.library.PairingSession;
import app.library.SyncConnection;

public final class EmuTask implements Runnable {
    public final int kind;

    public final Object target;

    public final boolean flag;

    public final Object argument;

    /**
     * Always kind 0.
     */
    public EmuTask(EmuActivity activity, boolean runtime, JournalStore bytes) {
        kind = 0;
        target = activity;
        flag = runtime;
        argument = bytes;
    }

    /**
     * For kind 3, target must be a LanSyncSession and action a Function0; for kinds above 3, a
     * PairingSession and a SyncConnection.
     */
    public EmuTask(AutoCloseable closeable, Object action, boolean failOpen, int kind) {
        this.kind = kind;
        target = closeable;
        argument = action;
        flag = failOpen;
    }

    /**
     * Kind 1 expects argument to be a PendingSave, kind 2 a GroupSummary.
     */
    public EmuTask(Object error, boolean keep, EmuActivity activity, int kind) {
        this.kind = kind;
        argument = error;
        flag = keep;
        target = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EmuActivity.onSavesReady(((EmuActivity) target), flag, (JournalStore) argument);
                return;
            }
            case 1: {
                EmuActivity.quickSave(((PendingSave) argument), flag, (EmuActivity) target);
                return;
            }
            case 2: {
                EmuActivity.onCoreReject2(((GroupSummary) argument), flag, (EmuActivity) target);
                return;
            }
            case 3: {
                LanSyncSession session = (LanSyncSession) target;
                Function0 action = (Function0) argument;
                boolean failOpen = flag;
                try {
                    if (!session.closed) action.invoke();
                } catch (Exception e) {
                    // With flag false, or once the session has closed, the exception is dropped.
                    if (failOpen && !session.closed) session.failOpen(e);
                }
                return;
            }
            default: {
                PairingSession session = (PairingSession) target;
                SyncConnection connection = (SyncConnection) argument;
                boolean role = flag;
                try {
                    session.runSession(connection, role);
                } catch (Exception e) {
                    // The peer's end marker (SyncException) is no failure: onPeerClosed reports PEER_ENDED.
                    if (!(e instanceof app.library.SyncException)) session.fail(e);
                } finally {
                    session.onPeerClosed();
                }
                return;
            }
        }
    }
}
