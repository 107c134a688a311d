package app.library

/** Save file names and the units they belong to. */
object SlotNames {
    /**
     * The unit of a save file by its suffix: "<base>.slot2" and "<base>.slot2.replaced" are SLOT2,
     * "<base>.srm" and "<base>.resume" PROGRESS.
     */
    fun slotOf(fileName: String): SyncUnit2 {
        val suffix = fileName.removeSuffix(".replaced").substringAfterLast('.')
        return SyncUnit2.entries.firstOrNull { suffix in it.paths }
            ?: throw IllegalArgumentException("not a save unit file: $fileName")
    }
}
