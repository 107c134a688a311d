package app.library

import kotlin.enums.EnumEntries

/** Step of a sync capture that PhaseTimer2 times (ScanCounters.settingsCounts is indexed by it). */
enum class CaptureStep {
    TAG, SNAPSHOT, ENCODE, INDEX, CAPTURE;

    companion object {
        @JvmField val ENTRIES: EnumEntries<CaptureStep> = entries
    }
}
