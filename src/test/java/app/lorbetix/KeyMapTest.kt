package app.lorbetix

import app.bridge.CheatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Key remap: a key's action depends on whether Select is held; a bad map is refused. */
class KeyMapTest {
    @Test
    fun selectChordsAndPlainKeysAreSeparate() {
        val map = KeyMap.defaultMap
        assertEquals("turbo_b", map.labelFor(100, false))
        assertEquals("quick_save", map.labelFor(100, true))
        assertNull(map.labelFor(96, true))

        val own = CheatUtils.parseKeyMap("96=b,96+select=rewind")!!
        assertEquals("b", own.labelFor(96, false))
        assertEquals("rewind", own.labelFor(96, true))
        assertNull(CheatUtils.parseKeyMap("96=b,oops"))
    }
}
