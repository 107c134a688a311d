package app.cheats

import app.bridge.CheatUtils

/**
 * Holds the game versions in a mutable list.
 */
class VersionList(
    val versions: ArrayList<GameVersion>,
) : CheatUtils()
