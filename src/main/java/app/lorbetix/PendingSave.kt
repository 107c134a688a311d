package app.lorbetix

/** A slot save waiting for the core's state: its request id, the slot and who to tell. */
data class PendingSave(val id: Long, val kind: SaveSlot, val callback: (Boolean) -> Unit)
