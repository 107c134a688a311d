package app.lorbetix

import app.cheats.LoadResult

/** A slot load waiting for the core: its epoch (the load id), the slot and who to tell. */
data class GroupSummary(val epoch: Long, val slot: SaveSlot, val callback: (LoadResult) -> Unit)
