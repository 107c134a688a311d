/*
 * Round-trips save documents through SyncCodec and checks the parsed basename, content, source
 * device and revision. Two saves whose revisions each hold a counter the other lacks must compare
 * as CONFLICT. A SyncDiff built over both sides, with a choice of which side wins, must mark that
 * unit as a conflict. SyncCodec.selectedBytes must then produce the winner's content under a
 * revision above both. It must refuse byte arrays that do not match the hashes the plan was built
 * from.
 */
package app.library

import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Save documents through the sync codec, and the value a resolved conflict travels with. */
@RunWith(RobolectricTestRunner::class)
class SyncCodecTest {
    private val base = "89abcdef0123456789abcdef0123456789abcdef"
    /**
     * The key for the PROGRESS save of this basename at 4096, which the manifests and the choice
     * map below share.
     */
    private val id = LibraryStore.saveKey(base, 4096, SyncUnit2.PROGRESS, null)

    private fun encoded(srm: Byte, source: String, vararg counters: Pair<String, Long>): ByteArray {
        // The srm part is 32 copies of one byte, so each side's content is told apart by that
        // byte; resume is stored empty.
        val unit = SyncUnit(SyncUnit2.PROGRESS, mapOf("srm" to ByteArray(32) { srm }, "resume" to null))
        val value = SyncValue(unit.digest(), SyncRevision(mapOf(*counters)))
        return SyncCodec.encodeSave(SyncSaveDocument(base, 4096, SyncSaveSnapshot(unit, value, source), null))
    }

    private fun manifest(device: String, bytes: ByteArray): SyncLanManifest {
        // Lower-case hex SHA-256 of the encoded bytes, the hash the plan keeps for this side.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val stamp = SyncLanStamp(ItemKind.SAVE, hash, SyncCodec.parseSave(bytes).snapshot.value)
        return SyncLanManifest(device, mapOf(id to stamp), emptyMap(), true, emptySet(), true, true, true, emptyMap(), true, true)
    }

    @Test fun decodedRevisionsConflictAndTheChosenSideOutranksBoth() {
        // Local holds phone 2 and tablet 1, while remote holds only tablet 2.
        val localBytes = encoded(1, "phone", "phone" to 2L, "tablet" to 1L)
        val remoteBytes = encoded(2, "tablet", "tablet" to 2L)
        val local = SyncCodec.parseSave(localBytes)
        assertEquals(base, local.saveBasename)
        assertArrayEquals(ByteArray(32) { 1 }, local.snapshot.content.contentsExact()["srm"])
        assertNull(local.snapshot.content.contentsExact()["resume"])
        assertEquals("phone", local.snapshot.sourceDevice)
        // Each side holds a counter the other lacks: neither is newer.
        val remoteValue = SyncCodec.parseSave(remoteBytes).snapshot.value
        assertEquals(SyncDirection.CONFLICT, LibraryStore.syncDirection(remoteValue, local.snapshot.value).decision)

        // The remote device is the first argument, and the choice map assigns this save to the
        // tablet.
        val plan = SyncDiff(manifest("tablet", remoteBytes), manifest("phone", localBytes), mapOf(id to "tablet"))
        val unit = plan.units.single()
        assertEquals(ItemState.CONFLICT, unit.action)
        // The tablet's content wins, with a revision above both sides so it travels everywhere.
        val merged = SyncCodec.parseSave(SyncCodec.selectedBytes(plan, unit, remoteBytes, localBytes, false)!!)
        assertArrayEquals(ByteArray(32) { 2 }, merged.snapshot.content.contentsExact()["srm"])
        // With local at phone 2 and tablet 1 and remote at tablet 2, the result keeps tablet 2 and
        // raises phone to 3.
        assertEquals(SyncRevision(mapOf("tablet" to 2L, "phone" to 3L)), merged.snapshot.value!!.revision)
        // Zips that are not the ones the plan hashed are refused.
        assertThrows(IllegalArgumentException::class.java) {
            // Swapping the local and remote bytes no longer matches the hashes the plan recorded.
            SyncCodec.selectedBytes(plan, unit, localBytes, remoteBytes, false)
        }
    }

    @Test fun anotherStructureVersionIsRefused() {
        // Only the structure version in the encoded JSON changes, from 1 to 2.
        val text = String(encoded(1, "phone", "phone" to 1L), Charsets.UTF_8).replace("\"version\":1", "\"version\":2")
        val error = assertThrows(IllegalArgumentException::class.java) { SyncCodec.parseSave(text.toByteArray()) }
        assertEquals("unsupported sync structure", error.message)
    }
}
