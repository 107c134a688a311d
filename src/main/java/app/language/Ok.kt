package app.language

import app.bridge.CheatUtils

/**
 * Outcome listing the ROM records plus member names that could not be read.
 */
data class Ok(
    val roms: List<RomRecord>,
    val unreadableMembers: List<String>,
) : CheatUtils()
