package app.library

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sync codec's save documents and the plan two devices' manifests make. */
@RunWith(RobolectricTestRunner::class)
class SyncTransferTest {
    private val base = "0123456789abcdef0123456789abcdef01234567"
    private val srm = ByteArray(64) { it.toByte() }
    private val unit = SavePayload(SaveUnit.PROGRESS, mapOf("srm" to srm, "resume" to null))

    private fun value(vararg counters: Pair<String, Long>) = SyncValue(unit.digest(), SyncRevision(mapOf(*counters)))

    @Test fun saveDocumentRoundTripsAndIsRefusedAsAnotherKind() {
        val document = SyncSaveDocument(base, 4096, SyncSaveSnapshot(unit, value("phone" to 2), "phone"), null)
        val bytes = SyncCodec.encodeSave(document)
        val decoded = SyncCodec.parseSave(bytes)
        assertEquals(base, decoded.saveBasename)
        assertEquals(4096L, decoded.romSize)
        assertArrayEquals(srm, decoded.snapshot.content.contentsExact()["srm"])
        assertEquals(document.snapshot.value, decoded.snapshot.value)
        assertThrows(IllegalArgumentException::class.java) { SyncCodec.parsePlay(bytes) }
        // A value whose hash is not the content's is refused.
        val forged = String(bytes, Charsets.UTF_8).replace(unit.digest()!!, "0".repeat(64)).toByteArray()
        assertThrows(IllegalArgumentException::class.java) { SyncCodec.parseSave(forged) }
    }

    @Test fun planTakesTheNewerSideAndFlagsDivergedRevisions() {
        val other = SavePayload(SaveUnit.PROGRESS, mapOf("srm" to ByteArray(64) { 9 }, "resume" to null))
        fun manifest(device: String, items: Map<String, SyncLanStamp>) =
            SyncLanManifest(device, items, emptyMap(), true, emptySet(), true, true, true, emptyMap(), true, true)
        fun stamp(v: SyncValue) = SyncLanStamp(ItemKind.SAVE, v.contentHash!!, v)
        val newer = SyncValue(other.digest(), SyncRevision(mapOf("tablet" to 1L, "phone" to 2L)))
        val diverged = SyncValue(other.digest(), SyncRevision(mapOf("tablet" to 1L)))
        val remote = manifest("tablet", mapOf("save:a:main:srm" to stamp(value("phone" to 1)), "save:b:main:srm" to stamp(value("phone" to 2))))
        val local = manifest("phone", mapOf("save:a:main:srm" to stamp(newer), "save:b:main:srm" to stamp(diverged)))
        val plan = SyncDiff(remote, local, emptyMap())
        val actions = plan.units.associate { it.sessionId to it.action }
        assertEquals(ItemState.SECOND, actions["save:a:main:srm"])
        assertEquals(ItemState.CONFLICT, actions["save:b:main:srm"])
        assertEquals(ItemState.FIRST, SyncDiff(local, remote, emptyMap()).units.first().action)
        val chosen = plan.withChoice("save:b:main:srm", "phone")
        assertEquals("phone", chosen.units.single { it.sessionId == "save:b:main:srm" }.selectedDevice)
    }
}
