package app.cheats

/** How a slot row shows its picture: no picture, an empty slot, a screenshot, or a dimmed one. */
enum class ItemKind { NONE, EMPTY, SHOT, DIM }
