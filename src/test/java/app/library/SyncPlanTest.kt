/*
 * Tests SyncDiff's per-item plan between a remote and a local LAN manifest, and
 * SyncHistory.mergeWith. In the plan, each save goes to the side whose revision is ahead, history
 * items get merged, and a save held on only one side is marked unavailable. In the merge, the
 * entries kept, the retired sequence per group and the next version number are checked.
 */
package app.library

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plan between a remote (first) and a local (second) device, and merging their histories. */
@RunWith(RobolectricTestRunner::class)
class SyncPlanTest {
    private val base = "0011223344556677889900112233445566778899"

    /**
     * The stamp and value hashes are built from the counters, so saves with different revisions
     * never share a hash.
     */
    private fun save(vararg counters: Pair<String, Long>) =
        SyncLanStamp(ItemKind.SAVE, "t${counters.toList()}", SyncValue("h${counters.toList()}", SyncRevision(mapOf(*counters))))

    private fun manifest(device: String, items: Map<String, SyncLanStamp>) =
        SyncLanManifest(device, items, emptyMap(), true, emptySet(), true, true, true, emptyMap(), true, true)

    @Test fun planDownloadsUploadsAndKeepsBothHistories() {
        val history = "history:$base:4096"
        val remote = manifest("tablet", mapOf(
            "save:$base:4096:PROGRESS" to save("phone" to 1L, "tablet" to 1L),
            "save:$base:4096:QUICK" to save("phone" to 1L),
            "save:$base:4096:SLOT1" to save("tablet" to 1L),
            history to SyncLanStamp(ItemKind.HISTORY, "remote-history", null),
        ))
        val local = manifest("phone", mapOf(
            "save:$base:4096:PROGRESS" to save("phone" to 1L),
            "save:$base:4096:QUICK" to save("phone" to 2L),
            history to SyncLanStamp(ItemKind.HISTORY, "local-history", null),
        ))
        val actions = SyncDiff(remote, local, emptyMap()).units.associate { it.sessionId to it.action }
        // Remote has phone 1 and tablet 1, covering the local phone 1, so the remote (first) side
        // is taken.
        assertEquals(ItemState.FIRST, actions["save:$base:4096:PROGRESS"])
        // Local phone 2 is ahead of remote phone 1, so the local (second) side is taken.
        assertEquals(ItemState.SECOND, actions["save:$base:4096:QUICK"])
        assertEquals(ItemState.MERGE, actions[history])
        // A save only one side holds is never copied across.
        assertEquals(ItemState.UNAVAILABLE, actions["save:$base:4096:SLOT1"])
    }

    @Test fun mergedHistoryKeepsEachDevicesNewestAndRetiresTheRest() {
        val phone = SyncHistoryGroup(base, "phone", "session-start")
        val tablet = SyncHistoryGroup(base, "tablet", "quick-replaced")
        fun entries(group: SyncHistoryGroup, vararg sequences: Long) =
            sequences.map { SyncHistoryEntry(group, it, "hash-${group.source}-$it", it * 1000) }.toSet()
        val local = SyncHistory(entries(phone, 1, 2, 3, 4))
        val remote = SyncHistory(entries(tablet, 1, 2) + entries(phone, 4))
        val merged = local.mergeWith(remote)
        // Phone sequences 1 to 4 and tablet sequences 1 and 2 go in. The merge keeps phone 2, 3
        // and 4 and tablet 2, and drops sequence 1 of each group.
        assertEquals(entries(phone, 2, 3, 4) + entries(tablet, 2), merged.entries)
        // Each group records sequence 1 as retired, matching the entries dropped above.
        assertEquals(mapOf(phone to 1L, tablet to 1L), merged.retiredThrough)
        // The phone group's highest sequence is 4, so its next version is 5.
        assertEquals(5L, merged.nextVersionFor(phone))
    }
}
