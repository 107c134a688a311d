/*
 * Answers one question about a single ROM identity, chosen by kind. Kind 0 gives catalog sizes for
 * the base, kind 1 its sync history, kind 2 whether any platform's content key for a set or multi
 * base is cached, and any other kind its indexed save copies. Kinds 1 and the default validate the
 * identity first, and the default lists copies through StageTracker.runTimed under the save-file
 * stage.
 */
package app.library

import app.library.PackageHelpers as PlatformRegistry
import app.library.SaveFiles as SaveNames
import java.util.Locale

class RomQuery(
    private val database: SyncStore,
    private val entry: SyncRomIdentity,
    private val kind: Int
) : () -> Any? {
  /**
   * Entry-first constructor that always asks the platform-cache question, kind 2.
   */
  constructor(entry: SyncRomIdentity, database: SyncStore) : this(database, entry, 2)

  override fun invoke(): Any? =
      when (kind) {
        // Matches the base against the blob sha1 by its uppercase hex, so a lowercase base still
        // matches, and returns one size per matching row.
        0 ->
            database.database.db.queryList(
                "SELECT size FROM rom_file WHERE hex(sha1) = upper(?)",
                arrayOf(entry.base),
            ) { cursor -> cursor.getLong(0) }
        1 -> {
          database.prepare(entry)
          database.slot(entry.base).history()
        }
        2 -> {
          @Suppress("UNCHECKED_CAST")
          val platforms = PlatformRegistry.getPlatforms() as List<Map<String, Any?>>
          // Every platform map must hold a String "key", or the cast throws.
          val keys = platforms.map { platform -> platform.getValue("key") as String }
          // Candidate names from different platforms are deduplicated, and the search stops at the
          // first cached hit.
          keys
              .mapNotNull { platform -> platformSyncName(platform, entry.base) }
              .distinct()
              .any { name -> database.database.romCache.findByContentKey(name) != null }
        }
        else -> {
          database.prepare(entry)
          val index = database.saveIndex()
          StageTracker.runTimed(SaveNames.stage, SaveLookup(entry.base, entry.size, index)) as List<*>
        }
      }

  /**
   * Builds a content key only for set- and multi- group bases whose digest is 64 lowercase hex
   * characters. For example, platform p with base "set-<64 hex>" gives "disc_set:p:set-v1:<64
   * hex>", and any other base gives null. A blank platform throws.
   */
  private fun platformSyncName(platform: String, base: String): String? {
    require(platform.isNotBlank())
    return when {
      base.startsWith("set-") && SaveNames.isGroupBase(base) -> {
        val digest = base.removePrefix("set-")
        if (digest.length == 64 && digest.all { it in '0'..'9' || it in 'a'..'f' }) {
          require(digest.length == 64) { "\u76d8\u7ec4\u952e\u4e0d\u80fd\u4f7f\u7528 SHA-1" }
          "disc_set:$platform:set-v1:${digest.lowercase(Locale.ROOT)}"
        } else {
          null
        }
      }
      base.startsWith("multi-") && SaveNames.isGroupBase(base) -> {
        val digest = base.removePrefix("multi-")
        if (digest.length == 64 && digest.all { it in '0'..'9' || it in 'a'..'f' }) {
          "multipart:$platform:multi-v1:${digest.lowercase(Locale.ROOT)}"
        } else {
          null
        }
      }
      else -> null
    }
  }
}

// The store's steps as the lookups call them: an entry is prepared by validating its identity,
// and the store lists its own indexed save copies.
private fun SaveManager.prepare(entry: SyncRomIdentity) = validateIdentity(entry)

private fun SaveManager.slot(base: String): SaveSyncManager = contextFor(base)

private fun SaveSyncManager.history(): SyncHistoryArchive = loadHistory()

/**
 * The store acts as its own save index.
 */
private fun SaveManager.saveIndex(): SaveManager = this

/** Lists the indexed save copies of the ROM identity (base, size). */
private class SaveLookup(val base: String, val size: Long, val index: SaveManager) : () -> List<*> {
    /**
     * Lists copies for the identity with a no-op callback.
     */
    override fun invoke(): List<*> = index.listCopies(SyncRomIdentity(base, size)) {}
}
