/*
 * Loads catalog, play-time and save-identity data from a SyncStore, and the constructor's kind
 * number chooses which load invoke runs. Some kinds run other kinds: kind 3 runs kind 5 and the
 * last branch runs kind 0, each through StageTracker.runIn under the DATABASE stage. Kind 4
 * switches the current thread's tracker to DATABASE itself. The identity kinds merge ROM-cache
 * rows with bases parsed from content keys, and the last kind also adds save folders. Callers must
 * cast the untyped result to the type of the kind they asked for.
 */
package app.library

import app.library.ByteCodec.toHex as romBaseOf
import app.library.SaveFiles as SaveNames
import app.library.SyncExternalPlay as ExternalPlaytime
import app.library.SyncPlaySnapshot as PlayCollection
import app.library.readExternal as readExternalPlaytime
import java.io.IOException

class CatalogLoader(
    private val store: SyncStore,
    private val kind: Int
) : () -> Any? {
  /**
   * Kinds 0 to 6 each have a branch, and any other number falls to the last branch, so a mistyped
   * kind silently loads save identities.
   */
  override fun invoke(): Any? =
      when (kind) {
        // Returns a list of the non-null content keys of disc_set and multipart rows, with no
        // parsing.
        0 ->
            store.database.db.queryList(
                "SELECT content_key FROM rom_file WHERE content_kind IN (?, ?) AND content_key IS NOT NULL",
                arrayOf("disc_set", "multipart"),
            ) { cursor -> cursor.getString(0) }
        // Fails with IllegalStateException when the global sync_dev_id setting is absent, and
        // never returns null.
        1 -> store.database.settings.getGlobalSetting("sync_dev_id") ?: error("local device identity missing")
        2 -> store.database.romCache.allRoms()
        // Kind 5 runs inside the DATABASE stage and its result is cast back to the snapshot type.
        3 -> StageTracker.runIn(SyncStage.DATABASE, CatalogLoader(store, 5)) as PlayCollection
        4 -> {
          // Runs under the database stage and restores the previous stage afterwards.
          val tracker = StageTracker.current.get()
          // With no tracker on this thread the merge plan is loaded with no stage switch.
          if (tracker == null) {
            store.planMerge().summary()
          } else {
            val previous = tracker.stage
            // If the tracker is already in DATABASE, no switch is made, so there is nothing to
            // restore.
            if (SyncStage.DATABASE == previous) {
              store.planMerge().summary()
            } else {
              tracker.switchTo(SyncStage.DATABASE)
              try {
                store.planMerge().summary()
              } finally {
                tracker.switchTo(previous)
              }
            }
          }
        }
        5 -> {
          val database = store.database
          val sessionIds =
              database.db.queryList("SELECT session_id FROM play_session WHERE settled = 1", null) { cursor ->
                cursor.getString(0)
              }
          // Settled session ids whose lookup returns null are dropped. Cartridges are kept only
          // with a 20-byte sha1, and disc_set or multipart only with a non-blank content key, so
          // any other kind is excluded.
          val sessions =
              sessionIds
                  .mapNotNull { sessionId -> database.romFiles.findPlaySession(sessionId) }
                  .filter { rom ->
                    when (rom.contentKind) {
                      "cartridge" -> rom.sha1.size == 20
                      "disc_set", "multipart" -> !rom.contentKey.isNullOrBlank()
                      else -> false
                    }
                  }
          // Each external row is rebuilt with its own copy of the sha1 array and with its
          // folder-hash key in place of the raw row.
          val externals =
              database.db
                  .queryList("SELECT * FROM external_playtime", null) { cursor -> readExternalPlaytime(cursor) }
                  .map { row ->
                    ExternalPlaytime(
                        row.deviceId,
                        playtimeKey(row),
                        row.core,
                        row.sha1.copyOf(),
                        row.accumulatedMs,
                        row.lastPlayedAt,
                    )
                  }
          PlayCollection(sessions, externals)
        }
        6 -> {
          val database = store.database
          // Cached ROMs key on the hex form of their sha1 and keep their real size.
          val cached = database.romCache.allRoms().map { rom -> SyncRomIdentity(romBaseOf(rom.sha1), rom.size) }
          val contentKeys =
              database.db.queryList(
                  "SELECT content_key FROM rom_file WHERE content_kind IN (?, ?) AND content_key IS NOT NULL",
                  arrayOf("disc_set", "multipart"),
              ) { cursor -> cursor.getString(0) }
          // Keys that baseFromContentKey cannot parse are skipped, and parsed bases carry size 0
          // because the key holds no size.
          val referenced =
              contentKeys.mapNotNull { key -> baseFromContentKey(key)?.let { base -> SyncRomIdentity(base, 0L) } }
          (cached + referenced).toSet()
        }
        else -> {
          // Same as kind 6, plus the identities read from save folders, with a size check per
          // base.
          val cached =
              store.database.romCache.allRoms().map { rom -> SyncRomIdentity(romBaseOf(rom.sha1), rom.size) }
          @Suppress("UNCHECKED_CAST")
          val contentKeys =
              StageTracker.runIn(SyncStage.DATABASE, CatalogLoader(store, 0)) as Iterable<String>
          val referenced =
              contentKeys.mapNotNull { key -> baseFromContentKey(key)?.let { base -> SyncRomIdentity(base, 0L) } }
          // Only directories under savesRoot whose names pass isRomBase or isGroupBase are read,
          // and folders with no readable identity are dropped.
          val local =
              SyncFileUtils.listFiles(store.savesRoot)
                  .filter { file ->
                    file.isDirectory &&
                        (SaveNames.isRomBase(file.name) || SaveNames.isGroupBase(file.name))
                  }
                  .mapNotNull { dir -> PackUtils.readSyncRomIdentity(dir) }
          (cached + referenced + local)
              .groupBy(SyncRomIdentity::base)
              .map { refs ->
                if (refs.value.map(SyncRomIdentity::size).distinct().size != 1) {
                  // Every source for one base must agree on size. For example, sizes [4096, 4096]
                  // keep one entry, while [4096, 0] from a cached row and a content key throw and
                  // abort the whole load.
                  throw IOException("save ROM size differs")
                }
                refs.value.first()
              }
        }
      }
}

// A RetroArch playtime row is kept per folder it was read from; the folder's hash is its cell.
private fun playtimeKey(row: ExternalPlaytimeRow): String = SyncRules.folderHash(row)

/** The save base of a disc set or multi-part content key ("disc_set:<platform>:set-v1:<digest>" gives "set-<digest>"). */
private fun baseFromContentKey(key: String): String? {
    // A key must split into exactly four colon parts. "multipart:p:multi-v1:d" gives "multi-d",
    // while a three-part key or an unknown tag or version gives null.
    val parts = key.split(':')
    if (parts.size != 4) return null
    return when {
        parts[0] == "disc_set" && parts[2] == "set-v1" -> "set-" + parts[3]
        parts[0] == "multipart" && parts[2] == "multi-v1" -> "multi-" + parts[3]
        else -> null
    }
}

// Kind 4 reads the user records through the store's item lookup.
private fun SaveManager.planMerge(): SyncItemStore = newLookup()

/**
 * The loaded states are the value kind 4 returns.
 */
private fun SyncItemStore.summary() = loadStates()
