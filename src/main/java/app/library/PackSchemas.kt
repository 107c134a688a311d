package app.library

/** Schema versions of the catalog pack this app reads. */
object CatalogSchema {
    @Suppress("UNCHECKED_CAST")
    val recognizedSchemaVersions: Set<Int> = NumberSets.ONE_TO_FOUR as Set<Int>
    val supported: Set<Int> get() = recognizedSchemaVersions
}

/** Schema versions of the cheats pack this app reads. */
object CheatSchema {
    val recognizedSchemaVersions: Set<Int> = setOf(1, 2)
    val supported: Set<Int> get() = recognizedSchemaVersions
}

typealias CatalogSchemas = CatalogSchema
typealias CheatSchemas = CheatSchema
