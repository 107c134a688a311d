package app.cheats

import app.lorbetix.SaveSlot

// What a save slot shows: its kind, its status, when it was written and its screenshot bytes.
data class SlotFace(val kind: SaveSlot, val status: SlotStatus, val writtenAt: Long?, val shot: ByteArray?)
