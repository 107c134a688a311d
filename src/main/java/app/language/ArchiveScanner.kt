/*
 * Opens a read-only SQLite game catalog, streams selected members out of a zip or 7z archive,
 * copies a ROM stream to a file while hashing it, and matches the resulting evidence against the
 * catalog. openCatalog produces the GameCatalog and copyRomAndHash produces the RomEvidence that
 * resolveMatch consumes. resolveMatch tries exact hash, padded hashes, the non_game table, the
 * header game code, then names and title ranking, and returns at the first hit. Long loops poll
 * the cancelled callback and abort with CancelledException.
 */
package app.language

import android.database.sqlite.SQLiteDatabase
import app.lorbetix.EmuHelpers
import app.bridge.AppHelpers.asLong
import app.language.ArchiveSupport.buildItem
import app.language.ArchiveSupport.decodeEntryName
import app.language.ArchiveSupport.extension
import app.language.ArchiveSupport.processEntry
import app.language.ArchiveSupport.throwIf
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.apache.commons.compress.archivers.sevenz.SevenZFile

object ArchiveScanner {
    /**
     * Schema versions openCatalog accepts; any other pack_info schema_version makes it throw.
     */
    val SUPPORTED_SCHEMA_VERSIONS = setOf(1, 2, 3, 4)

    /**
     * Only the first pack_info row is read: column 0 is the schema, column 1 the data version
     * narrowed to Int, and column 2 the normalization version, cast as a String. Any throwable,
     * including the ArchiveExceptions thrown here, closes the database before rethrowing, so a
     * failed open leaves no handle. On success the returned GameCatalog owns db.
     */
    fun openCatalog(path: String): GameCatalog {
        val db = Database(SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY))
        try {
            val rows = db.query("SELECT schema_version, data_version, normalization_version FROM pack_info", emptyList())
            if (rows.isEmpty()) throw ArchiveException("目录数据包没有包信息")
            val schema = asLong(rows[0][0]).toInt()
            if (schema !in SUPPORTED_SCHEMA_VERSIONS)
                throw ArchiveException("目录数据包的结构版本是 $schema，识别模块只认 $SUPPORTED_SCHEMA_VERSIONS")
            return GameCatalog(db, asLong(rows[0][1]).toInt(), rows[0][2] as String)
        } catch (e: Throwable) {
            db.close()
            throw e
        }
    }

    /**
     * Names are matched after turning backslashes into forward slashes on both sides, so a request
     * for "dir\a.gb" finds "dir/a.gb". Each wanted name reaches processEntry at most once. The
     * archive type comes from the file extension alone, and anything other than zip or 7z throws
     * IOException.
     */
    fun scanArchiveMembers(
        archivePath: Path,
        members: Set<String>,
        cancelled: () -> Boolean,
        onHit: (String, java.io.InputStream) -> Unit,
        onError: (String, IOException) -> Unit,
    ) {
        val wanted = members.map { it.replace('\\', '/') }.toSet()
        val done = HashSet<String>()
        throwIf(cancelled)
        FileChannel.open(archivePath, StandardOpenOption.READ).use { ch ->
            val kind = extension(archivePath.fileName.toString())
            if (kind == "zip") {
                org.apache.commons.compress.archivers.zip.ZipFile.Builder()
                    .setSeekableByteChannel(ch)
                    .setCharset(Charsets.UTF_8)
                    .get().use { zf ->
                        val entries = zf.entries
                        while (entries.hasMoreElements()) {
                            throwIf(cancelled)
                            val e = entries.nextElement()
                            val name = decodeEntryName(e).replace('\\', '/')
                            // done.add returns false for a name already handled, so a second zip
                            // entry with the same normalized name is skipped; directories and
                            // unwanted names are skipped too.
                            if (e.isDirectory || name !in wanted || !done.add(name)) continue
                            try {
                                // Cancellation is rethrown so it ends the whole scan. Any other
                                // IOException fails only this member through onError, and the loop
                                // moves on to the next entry.
                                zf.getInputStream(e).use { processEntry(done, onHit, onError, name, e.size, it) }
                            } catch (err: CancelledException) {
                                throw err
                            } catch (err: IOException) {
                                onError(name, err)
                            }
                        }
                    }
            } else if (kind == "7z") {
                // The 7z file is read sequentially through nextEntry. The memory limit is raised
                // to Int.MAX_VALUE KiB so the decoder is not capped for large dictionaries.
                SevenZFile.Builder()
                    .setSeekableByteChannel(ch)
                    .setMaxMemoryLimitKb(Int.MAX_VALUE).get().use { zf ->
                        val entryStream = SevenZEntryStream(zf)
                        val buf = ByteArray(65536)
                        while (true) {
                            throwIf(cancelled)
                            val ze = zf.nextEntry ?: break
                            val name = (ze.name ?: "").replace('\\', '/')
                            // This branch checks done without adding to it; whether the name
                            // counts as handled depends on processEntry.
                            if (!ze.isDirectory && name in wanted && name !in done) {
                                processEntry(done, onHit, onError, name, ze.size, entryStream)
                            }
                            // Skip whatever is left of the current entry
                            while (true) {
                                // The rest of the entry is drained whether or not processEntry
                                // consumed it, with cancellation checked on every 64 KiB chunk, so
                                // a huge unwanted entry can still be stopped.
                                throwIf(cancelled)
                                if (entryStream.read(buf) < 0) break
                            }
                            // Stops once every wanted member is handled, so entries after the last
                            // wanted one are never decompressed.
                            if (done.containsAll(wanted)) break
                        }
                    }
            } else throw IOException("not a zip or 7z archive")
        }
        // Runs after the channel is closed. Every wanted name that never reached done is reported
        // once as "member_missing".
        for (name in wanted - done) onError(name, IOException("member_missing"))
    }

    /**
     * Exposes the SevenZFile's current entry as an InputStream. Reads return -1 at the end of that
     * entry rather than at the end of the archive.
     */
    private class SevenZEntryStream(
        private val zf: SevenZFile,
    ) : java.io.InputStream() {
        override fun read(): Int {
            val b = ByteArray(1)
            val n = zf.read(b, 0, 1)
            // The mask turns a 0xFF byte into 255, so data bytes are never confused with the -1
            // end marker.
            return if (n < 0) -1 else b[0].toInt() and 0xff
        }

        override fun read(buf: ByteArray, off: Int, len: Int): Int = zf.read(buf, off, len)
    }

    /**
     * Copies in 64 KiB chunks and counts bytes before writing, so the chunk that crosses maxBytes
     * is never written. For example, with maxBytes 100000, the second 65536-byte chunk brings
     * written to 131072 and throws, leaving 65536 bytes in out. Cancellation is checked before
     * each read and again after end of stream, so a late cancel still discards the result. The
     * evidence carries the member path as its only seen name, with 0.
     */
    fun copyRomAndHash(
        input: java.io.InputStream,
        out: java.io.FileOutputStream,
        memberPath: String,
        cancelled: () -> Boolean,
        maxBytes: Long,
    ): RomEvidence {
        val hasher = ContentHasher()
        val buf = ByteArray(65536)
        var written = 0L
        while (true) {
            if (cancelled()) throw CancelledException()
            val n = input.read(buf)
            if (n < 0) break
            written += n
            if (written > maxBytes) throw IOException("ROM exceeds size limit")
            out.write(buf, 0, n)
            hasher.update(buf, n, null)
        }
        if (cancelled()) throw CancelledException()
        return buildItem(
            hasher.finish(null),
            listOf(SeenName(memberPath, 0)),
            null,
        )
    }

    /**
     * Each stage returns as soon as it succeeds, so a hash hit always beats the non_game table,
     * the game code and any names. UnrecognizedResult is returned only when every stage finds
     * nothing.
     */
    fun resolveMatch(
        evidence: RomEvidence,
        catalog: GameCatalog,
    ): HitProvider {
        val names = evidence.seenNames
        val langs = inferLanguages(names)
        // Name-based steps run only when the catalog's normalizationVersion is exactly "1".
        // Otherwise game-code results carry no pending list, and the name and title stages are
        // skipped.
        val fromName = catalog.normalizationVersion == "1"
        val db = catalog.database
        val exact = catalog.findVersion(evidence.sha1, evidence.size)
        if (exact != null) return EmuHelpers.buildRecord(exact, catalog, MatchMethod.HASH, null)
        // The zero-filled hash is tried before the 0xFF-filled one. The last argument records
        // which fill byte matched, 0 or 255.
        evidence.padded?.let { pd ->
            catalog.findVersion(pd.sha1Zero, pd.paddedSize)?.let {
                return EmuHelpers.buildRecord(it, catalog, MatchMethod.PADDED_HASH, 0)
            }
            catalog.findVersion(pd.sha1Ff, pd.paddedSize)?.let {
                return EmuHelpers.buildRecord(it, catalog, MatchMethod.PADDED_HASH, 255)
            }
        }
        // 非游戏整包大小必须完全符合
        run locateNonGame@{
            // The SHA-1 is inlined as an SQLite blob literal built from its hex form, while size
            // is a bound parameter. Only the first matching row is used.
            val nonGame = db.query(
                "SELECT name, category FROM non_game WHERE sha1 = ${"X'${evidence.sha1.toHex()}'"} AND size = ?",
                listOf(evidence.size),
            ).firstOrNull() ?: return@locateNonGame
            return NonGameResult(nonGame[0] as String, nonGame[1] as String)
        }
        // Candidates are ordered by game_id, so the ambiguous list passed on below is sorted.
        evidence.header.usableGameCode?.let { code ->
            val candidates =
                db.query(
                    "SELECT game_id FROM game_code WHERE code = ? ORDER BY game_id",
                    listOf(code),
                ).map { asLong(it[0]) }
            when {
                // One candidate: the code picks the game, but names can still override it or add a
                // disagreement.
                candidates.size == 1 -> {
                    val originalGameId = candidates[0]
                    // 目录携带衍生关系后，名称明确命中的衍生游戏必须胜过共享游戏码的原版。
                    if (fromName) {
                        val target =
                            names
                                .flatMap { EmuHelpers.findGameIds(catalog, it.entryName) }
                                .distinct()
                        // The override is considered only when all names together point at exactly
                        // one distinct game. Catalogs without a game_derivation table, detected
                        // through sqlite_master, never override.
                        if (target.size == 1) {
                            val databaseHasDerivationRelation =
                                db
                                    .query(
                                        "SELECT name FROM sqlite_master WHERE type='table' AND name='game_derivation'",
                                        emptyList(),
                                    ).isNotEmpty()
                            val derivationMatches =
                                if (databaseHasDerivationRelation) {
                                    db
                                        .query(
                                            "SELECT game_id FROM game_derivation WHERE game_id = ? AND original_game_id = ?",
                                            listOf(target[0], originalGameId),
                                        ).isNotEmpty()
                                } else {
                                    false
                                }
                            if (derivationMatches) {
                                return GameResult(
                                    target[0],
                                    MatchMethod.NAME,
                                    true,
                                    Pending(
                                        MatchSource.INDEPENDENT_NAME_OVERRIDES_CODE,
                                        listOf(originalGameId),
                                    ),
                                    langs,
                                )
                            }
                        }
                    }
                    // The code's game stands. Unique name targets for other games are recorded as
                    // a header/name disagreement.
                    val pending =
                        if (fromName) {
                            val nameGames =
                                EmuHelpers
                                    .buildTargets(evidence, catalog)
                                    .filter { it.unique && it.gameId != originalGameId }
                                    .map { it.gameId }
                                    .distinct()
                                    .sorted()
                            if (nameGames.isNotEmpty()) {
                                Pending(
                                    MatchSource.HEADER_NAME_DISAGREE,
                                    nameGames,
                                )
                            } else {
                                // Only names that hit no alias are sent to title ranking. This
                                // keeps titles that already resolved through aliases from being
                                // counted twice.
                                val unmatchedNames = names.filter { EmuHelpers.findAliases(catalog, it.entryName).isEmpty() }
                                val titleGames =
                                    TitleMatcher.rankCandidates(evidence.copy(seenNames = unmatchedNames), catalog).map {
                                        it.first
                                    }
                                val differing = titleGames.filter { it != originalGameId }
                                if (differing.isNotEmpty()) {
                                    Pending(MatchSource.HEADER_NAME_DISAGREE, differing)
                                } else {
                                    null
                                }
                            }
                        } else {
                            null
                        }
                    return GameResult(originalGameId, MatchMethod.GAME_CODE, true, pending, langs)
                }
                // Several games share the code, so names are used to narrow the choice down to one
                // of them.
                candidates.size > 1 -> {
                    val intersectionGame =
                        if (fromName) {
                            val candidateSet = candidates.toSet()
                            // Only names that point at exactly one of the candidates count
                            val nameIntersection =
                                names
                                    .mapNotNull { seen ->
                                        val hits = EmuHelpers.findGameIds(catalog, seen.entryName).filter { it in candidateSet }
                                        // For example, with candidates {10, 20}: a name hitting
                                        // [10, 30] gives 10, a name hitting [10, 20] gives
                                        // nothing, and the result [10] selects 10.
                                        if (hits.size == 1) hits[0] else null
                                    }.distinct()
                            if (nameIntersection.size == 1) nameIntersection[0] else null
                        } else {
                            null
                        }
                    if (intersectionGame != null) return GameResult(intersectionGame, MatchMethod.GAME_CODE, true, null, langs)
                    // Title ranking is used only when no name matched any alias. A null result
                    // falls through to the ambiguous answer.
                    if (fromName && names.all { EmuHelpers.findAliases(catalog, it.entryName).isEmpty() }) {
                        TitleMatcher.bestMatch(evidence, catalog, langs)?.let { return it }
                    }
                    // An unresolved code yields no game id, false, and every candidate listed as
                    // ambiguous.
                    return GameResult(
                        null,
                        MatchMethod.GAME_CODE,
                        false,
                        Pending(
                            MatchSource.CODE_AMBIGUOUS,
                            candidates,
                        ),
                        langs,
                    )
                }
            }
        }
        // Reached when there is no usable game code or when no catalog row has that code.
        if (fromName) {
            val targets = EmuHelpers.buildTargets(evidence, catalog)
            val directTargets = targets.filter { it.unique }
            if (directTargets.isNotEmpty()) {
                // The latest-seen name wins, and ties go to the lowest index.
                val pick = directTargets.minWith(compareBy({ -it.seenAtMillis }, { it.index }))
                val others = directTargets.map { it.gameId }.distinct().filter { it != pick.gameId }.sorted()
                return GameResult(
                    pick.gameId,
                    MatchMethod.NAME,
                    true,
                    if (others.isNotEmpty()) Pending(MatchSource.NAMES_DISAGREE, others) else null,
                    langs,
                )
            }
            // These are name hits that did not resolve uniquely, used only when no unique target
            // exists.
            val withoutAlias = targets.filter { !it.unique }
            if (withoutAlias.isNotEmpty()) {
                val pick = withoutAlias.minWith(compareBy({ -it.seenAtMillis }, { it.index }))
                val others = withoutAlias.map { it.gameId }.distinct().filter { it != pick.gameId }.sorted()
                return if (others.isNotEmpty()) {
                    GameResult(pick.gameId, MatchMethod.NAME, true, Pending(MatchSource.NAMES_DISAGREE, others), langs)
                } else {
                    // All non-unique targets agree on one game, so the pending list gathers their
                    // alternative ids, minus the pick.
                    GameResult(
                        pick.gameId,
                        MatchMethod.NAME,
                        true,
                        Pending(
                            MatchSource.ALIAS_AMBIGUOUS,
                            withoutAlias.flatMap { it.others as List<Long> }.distinct().filter { it != pick.gameId }.sorted(),
                        ),
                        langs,
                    )
                }
            }
            // Title ranking runs only when no seen name matched any alias, as in the
            // multi-candidate branch.
            if (names.all { EmuHelpers.findAliases(catalog, it.entryName).isEmpty() }) {
                TitleMatcher.bestMatch(evidence, catalog, langs)?.let { return it }
            }
        }
        // Language guesses from the names are kept even when no game is found.
        return UnrecognizedResult(langs)
    }
}
