package app.library

/** A save unit and the file suffixes it consists of. */
enum class SyncUnit2(val paths: List<String>) {
    PROGRESS(listOf("srm", "resume")),
    QUICK(listOf("quick")),
    SLOT1(listOf("slot1")),
    SLOT2(listOf("slot2")),
    SLOT3(listOf("slot3")),
    SLOT4(listOf("slot4")),
    ;

    /** The file suffixes, under the name the save code reads. */
    val suffixes: List<String> get() = paths
}

typealias SaveUnit = SyncUnit2
typealias SaveUnitKind = SyncUnit2
typealias SyncUnitKind = SyncUnit2
typealias SyncUnitSpec = SyncUnit2
typealias SlotKind = SyncUnit2
typealias SaveSlot = SyncUnit2
