package app.library

/** Which catalog version a game code resolves to: none, one, or several candidates. */
abstract class MatchState

data class VersionStatus(val version: VersionRow, val isComplete: Boolean) : MatchState()
