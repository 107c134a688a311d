package app.cheats

/** What one cheat page shows: sections of a group, groups, versions, or nothing. */
abstract class CheatPageState

/** No cheats at all. */
object EmptyState : CheatPageState()
