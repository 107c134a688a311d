package app.library

/** Why the library database could not be opened at start. */
enum class ProblemStatus {
    CANNOT_OPEN, UPGRADE_FAILED, NEWER_VERSION, WAITING_FOR_DOWNGRADE;

    companion object {
        /** RomAction's name for NEWER_VERSION. */
        @JvmField val NEWER_THAN_APP = NEWER_VERSION
    }
}
