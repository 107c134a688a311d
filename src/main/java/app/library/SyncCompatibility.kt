package app.library

/** Whether a unit's state snapshots suit the local core and SRAM (SyncUnit.checkCompatibility). */
enum class SyncCompatibility {
    OK,
    INCOMPATIBLE,
    DAMAGED,
    FINGERPRINT;

    companion object {
        /** SaveSyncManager's name for [FINGERPRINT]. */
        @JvmField
        val UNSUPPORTED_OBJECT_FINGERPRINT = FINGERPRINT
    }
}
