package app.library

import java.io.IOException

/**
 * Each kind returns a different type, so callers must cast the result to match the kind they
 * passed.
 */
class CatalogLoader(
    private val store: SyncStore,
    private val kind: Int
) : () -> Any? {
  override fun invoke(): Any? =
      when (kind) {
        0 ->
            store.database.db.queryList(
                "SELECT content_key FROM rom_file WHERE content_kind IN (?, ?) AND content_key IS NOT NULL",
                arrayOf("disc_set", "multipart"),
            ) { cursor -> cursor.getString(0) }
        // Throws IllegalStateException when no device id is stored, rather than returning null.
        1 -> store.database.cheatRuntime.identity().deviceId ?: error("local device identity missing")
        2 -> store.database.romCache.allRoms()
        // Kind 3 runs kind 5 inside the DATABASE stage, so callers get the same collection with
        // the stage set.
        3 -> StageTracker.runIn(SyncStage.DATABASE, CatalogLoader(store, 5)) as PlayCollection
        4 -> {
          // Runs under the database stage and restores the previous stage afterwards.
          val tracker = StageTracker.current.get()
          if (tracker == null) {
            store.planMerge().summary()
          } else {
            val previous = tracker.stage
            // Already in the DATABASE stage, so no switch or restore is needed.
            if (SyncStage.DATABASE == previous) {
              store.planMerge().summary()
            } else {
              tracker.switchTo(SyncStage.DATABASE)
              try {
                store.planMerge().summary()
              } finally {
                // The previous stage comes back even when the summary throws.
                tracker.switchTo(previous)
              }
            }
          }
        }
        5 -> {
          val database = store.sessions.database
          val sessionIds =
              database.db.queryList("SELECT session_id FROM play_session WHERE settled = 1", null) { cursor ->
                cursor.getString(0)
              }
          val sessions =
              sessionIds
                  .mapNotNull { sessionId -> database.romFiles.forSession(sessionId) }
                  .filter { rom ->
                    when (rom.contentKind) {
                      "cartridge" -> rom.sha1.size == 20
                      "disc_set", "multipart" -> !rom.contentKey.isNullOrBlank()
                      else -> false
                    }
                  }
          val externals =
              database.db
                  .queryList("SELECT * FROM external_playtime", null) { cursor -> readExternalPlaytime(cursor) }
                  .map { row ->
                    ExternalPlaytime(
                        row.key,
                        playtimeKey(row),
                        row.label,
                        row.hash.copyOf(),
                        row.total,
                        row.lastPlayedAt,
                    )
                  }
          PlayCollection(sessions, externals)
        }
        6 -> {
          val database = store.database
          val cached = database.romCache.allRoms().map { rom -> SyncRomIdentity(romBaseOf(rom.sha1), rom.size) }
          val contentKeys =
              database.db.queryList(
                  "SELECT content_key FROM rom_file WHERE content_kind IN (?, ?) AND content_key IS NOT NULL",
                  arrayOf("disc_set", "multipart"),
              ) { cursor -> cursor.getString(0) }
          val referenced =
              contentKeys.mapNotNull { key -> baseFromContentKey(key)?.let { base -> SyncRomIdentity(base, 0L) } }
          (cached + referenced).toSet()
        }
        else -> {
          val cached =
              store.database.romCache.allRoms().map { rom -> SyncRomIdentity(romBaseOf(rom.sha1), rom.size) }
          @Suppress("UNCHECKED_CAST")
          val contentKeys =
              StageTracker.runIn(SyncStage.DATABASE, CatalogLoader(store, 0)) as Iterable<String>
          val referenced =
              contentKeys.mapNotNull { key -> baseFromContentKey(key)?.let { base -> SyncRomIdentity(base, 0L) } }
          val local =
              SaveFiles.children(store.savesRoot)
                  .filter { file ->
                    file.isDirectory &&
                        (SaveNames.isRomBase(file.name) || SaveNames.isGroupBase(file.name))
                  }
                  .mapNotNull { dir -> SaveDirReader.readIdentity(dir) }
          (cached + referenced + local)
              .groupBy(SyncRomIdentity::base)
              .map { refs ->
                if (refs.value.map(SyncRomIdentity::size).distinct().size != 1) {
                  throw IOException("save ROM size differs")
                }
                // All sizes in the group match, so the first entry stands for the group.
                refs.value.first()
              }
        }
      }
}
