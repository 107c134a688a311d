package app.library

/** Schema versions of the catalog pack this app reads. */
object CatalogSchema {
    @Suppress("UNCHECKED_CAST")
    val recognizedSchemaVersions: Set<Int> = NumberSets.ONE_TO_FOUR as Set<Int>
    val supported: Set<Int> get() = recognizedSchemaVersions
}

/** Schema versions of the cheats pack this app reads. */
object CheatSchema {
    @Suppress("UNCHECKED_CAST")
    val recognizedSchemaVersions: Set<Int> = SetConstants.ONE as Set<Int>
    val supported: Set<Int> get() = recognizedSchemaVersions
}

typealias CatalogSchemas = CatalogSchema
typealias CheatSchemas = CheatSchema

/** Categories whose installed data version counts as 0, so they download again (the debug reinstall kinds). */
object VersionResetCategories {
    val categories: Collection<String> get() = EmptySetCache.cache
}
