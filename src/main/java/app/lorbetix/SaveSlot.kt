package app.lorbetix

/** Emulator save slots; the ordinal is the slot kind the core names in Native.pendingKind. */
enum class SaveSlot(val fileName: String) {
    QUICK("quick"),
    SLOT1("slot1"),
    SLOT2("slot2"),
    SLOT3("slot3"),
    SLOT4("slot4"),
    UNDO("undo"),
    QUICK_PREV("quick.prev"),
    RESUME("resume");

    val suffix: String get() = fileName
}
