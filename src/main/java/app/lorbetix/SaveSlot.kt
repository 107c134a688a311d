package app.lorbetix

/**
 * Emulator save slots; the ordinal is the slot kind the core names in Native.pendingKind and
 * reports to onLoadOk (1 is the quick slot).
 */
enum class SaveSlot(val fileName: String) {
    RESUME("resume"),
    QUICK("quick"),
    SLOT1("slot1"),
    SLOT2("slot2"),
    SLOT3("slot3"),
    SLOT4("slot4"),
    UNDO("undo"),
    QUICK_PREV("quick.prev");

    val suffix: String get() = fileName
}
