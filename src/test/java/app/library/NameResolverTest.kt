/*
 * Tests how NameResolver.resolveInfo combines an identification result with an optional user
 * correction. It checks the resulting game id, kind, pending flag and catalog update markers. The
 * identification is the same in every case, and only the correction row changes.
 */
package app.library

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The identity rules the showcase query also applies: correction, then version or game result. */
class NameResolverTest {
    /**
     * The third argument true and the code close_match are what the uncorrected result echoes back
     * as pending and pendingReasonCode.
     */
    private val versionHit = Identification("版本", null, true, "close_match", null)

    /**
     * Every row built here has id 7. Only the game id and the unassigned and superseded flags
     * vary, and the other fields stay null.
     */
    private fun correction(gameId: Long? = null, unassigned: Boolean = false, superseded: Boolean = false) =
        UserCorrectionRow(7, gameId, unassigned, null, null, null, null, superseded)

    @Test fun versionResultIsPendingUntilAUserCorrectionSettlesIt() {
        val plain = NameResolver.resolveInfo(versionHit, null, 42, "官方版本", listOf("en", "ja"), null)
        assertEquals(42L, plain.gameId)
        assertEquals("官方版本", plain.kind)
        assertTrue(plain.pending)
        assertEquals("close_match", plain.pendingReasonCode)

        // A correction naming game 9 replaces the identified 42 and clears pending.
        val corrected = NameResolver.resolveInfo(versionHit, correction(gameId = 9), 42, "官方版本", emptyList(), null)
        assertEquals(9L, corrected.gameId)
        assertFalse(corrected.pending)

        // An unassigned correction drops the game id to null and gives the result its own kind,
        // whatever kind was passed in.
        val unassigned = NameResolver.resolveInfo(versionHit, correction(unassigned = true), 42, "官方版本", emptyList(), null)
        assertNull(unassigned.gameId)
        assertEquals("未识别", unassigned.kind)
    }

    @Test fun supersededCorrectionOnlyMarksTheCatalogUpdate() {
        // Marked superseded, the correction does not move the game: 42 stays, and the corrected 9
        // is kept aside in catalogUserGameId.
        val info = NameResolver.resolveInfo(versionHit, correction(gameId = 9, superseded = true), 42, null, emptyList(), null)
        assertEquals(42L, info.gameId)
        assertEquals("疑似改版", info.kind)
        assertTrue(info.catalogUpdated)
        assertEquals(9L, info.catalogUserGameId)
    }
}
