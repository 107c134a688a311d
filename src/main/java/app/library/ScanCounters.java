package app.library;

import kotlin.collections.AbstractList;
import kotlin.enums.EnumEntries;

/**
 * Each counter array's length comes from an enum's entry count at construction. Adding enum
 * constants changes the array lengths.
 */
public final class ScanCounters {
    public int matched;
    public int inflated;
    public int hashed;
    public long readNanos;
    public long matchNanos;
    public long totalNanos;
    public long writeNanos;
    public final long[] settingsCounts = new long[((AbstractList) CaptureStep.ENTRIES).size()];
    public final long[] cheatCounts = new long[((AbstractList) LockKind.ENTRIES).size()];
    public final long[] customCounts;
    public final long[] entryCounts;
    /** Units whose slot snapshot failed, and manifest entries left unavailable. */
    public long snapshotFailures;
    public int unavailableCount;

    public ScanCounters() {
        EnumEntries entries = ItemKind.ENTRIES;
        // Custom and entry counts both use EntryKind, so they always have the same length.
        this.customCounts = new long[((AbstractList) entries).size()];
        this.entryCounts = new long[((AbstractList) entries).size()];
    }

    /** Per-ItemKind item counts and bytes, as the sync session reads them. */
    public long[] getItemCounts() {
        return customCounts;
    }

    public long[] getItemBytes() {
        return entryCounts;
    }

    /** Adds a finished PhaseTimer's per-LockKind nanoseconds to cheatCounts. */
    public void markPosted(long[] phaseNanos) {
        for (int i = 0; i < cheatCounts.length; i++) {
            cheatCounts[i] += phaseNanos[i];
        }
    }
}
