package app.capture

import org.junit.Assert.assertThrows
import org.junit.Test

/** A write that drops saved history goes ahead only with the matching confirmation. */
class HistoryRetentionTest {
    private val lost = listOf(Loss("game.slot1", 5L, null))

    @Test
    fun lossesNeedTheirOwnConfirmation() {
        val slot = HistoryRetention("load:slot1", emptyList(), lost)
        // Exempt operations pass without a confirmation, but not with a stale one.
        slot.requireConfirmation(null)
        assertThrows(HistoryConfirmationException::class.java) {
            slot.requireConfirmation(HistoryRetention("load:slot1", emptyList(), emptyList()))
        }
        val other = HistoryRetention("database:restore-x", emptyList(), lost)
        other.requireConfirmation(other)
        HistoryRetention("import", emptyList(), emptyList()).requireConfirmation(null)
        assertThrows(HistoryConfirmationException::class.java) {
            HistoryRetention("import", emptyList(), lost).requireConfirmation(null)
        }
    }
}
