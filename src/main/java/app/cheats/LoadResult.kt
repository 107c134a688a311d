package app.cheats

/** Outcome of a slot load as the menu reports it; the order is read by ordinal. */
enum class LoadResult { LOADED, REJECTED, FAILED }
