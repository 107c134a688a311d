/*
 * Writes one scanned target's ROM entries through a transaction that it begins before the loop, as
 * a callable that takes no arguments. For each evidence/hit pair it reuses or inserts the rom_file
 * row keyed by size and SHA-1. It then replaces the header evidence, clears the old identification
 * and updates the match state, replaces seen-filename rows and upserts the file location. Finally
 * it either counts a skip or reports the file id through callbacks. After the loop, unless
 * cancelled, it records the target's member set if every member was read, and otherwise saves the
 * location as unreadable.
 */
package app.library

import android.content.ContentValues
import app.bridge.CheatUtils
import app.language.GameCatalog
import app.language.HitProvider
import app.language.inferLanguages
import app.language.MatchMethod
import app.language.NonGameResult
import app.language.Ok
import app.language.RomEvidence
import app.language.VersionResult
import kotlin.jvm.internal.Ref

/**
 * 在事务中逐个写入扫描到的 ROM 文件（rom_file 行、头证据、识别结果、见过的文件名、位置），
 * 之后记录压缩包的成员集，或把读不全的压缩包记为读不出来。
 */
class RomFileImporter(
    private val transaction: DatabaseTransaction,
    private val entries: List<Pair<RomEvidence, HitProvider>>,
    private val romRepo: SettlementManager,
    private val updatedAt: Long,
    private val target: PreparedRead,
    private val location: Range,
    private val stamp: Long,
    private val scanOptions: PeerRegistry,
    counter: Ref.IntRef,
    private val skippedCount: Ref.IntRef,
    private val callbacks: Outcome,
    private val scanResult: Ok,
    private val results: ArrayList<Pair<ScanTarget, Set<String>>>,
) : () -> Unit {
    /**
     * Order within each entry matters: romFileId must exist before the header, seen-name,
     * identification and location rows that reference it are written.
     */
    override fun invoke() {
        // Begun once, before any entry is written, so every entry's writes follow it.
        transaction.begin()
        for ((e, hit) in entries) {
            // All entries share this target, so its path and name key every location row written
            // here.
            val parent = target.target
            // The raw hash bytes serve both as the lookup key and as column values.
            val sha = e.sha1.bytes
            val md5 = e.md5.bytes
            // 已有同 SHA-1 与大小的 rom_file 行则复用，否则新插一行
            val romFileId =
                (romRepo.store as LibraryDatabase).catalogCache.findRomFileBySha1(e.size, sha)?.romFileId
                    ?: run {
                        // Reached only when no row with this size and SHA-1 exists; the insert's
                        // result then serves as romFileId.
                        val values = ContentValues()
                        // The writer puts the hashes, the size and the first-seen stamp into
                        // values.
                        CartridgeValuesWriter(
                            sha1 = sha,
                            size = e.size,
                            crc32 = e.crc32,
                            md5 = md5,
                            firstSeenAt = stamp,
                        ).invoke(values)
                        (romRepo.store as LibraryDatabase).catalogCache.database.insertOrThrow("rom_file", null, values)
                    }

            // 补位命中：补 0 取补零 SHA-1，补 FF 取补 FF SHA-1
            val showPaddedHits =
                (hit as? VersionResult)?.takeIf { it.method === MatchMethod.PADDED_HASH }
            // padByte is null unless the hit is a VersionResult matched by PADDED_HASH.
            val padByte = showPaddedHits?.padByte
            // Example: padByte 0 picks sha1Zero and 255 picks sha1Ff; any other fill value gives
            // null, so no padded hit is recorded.
            val truePaddedSha1: ByteArray? =
                when (padByte) {
                    0 -> e.padded?.sha1Zero?.bytes
                    255 -> e.padded?.sha1Ff?.bytes
                    else -> null
                }
            // This needs padding evidence, a SHA-1 for the fill and a fill byte; when it is false,
            // every padded* field of the header row is null.
            val hasPaddedHit = e.padded != null && truePaddedSha1 != null && padByte != null

            // 头证据：可见文本空白记 null；校验结果只在相应字节都在时记录
            val evaluated = e.header
            // complementOk is stored only when both the calculated and the stored bytes exist, and
            // is null rather than false otherwise.
            val complementRecorded =
                evaluated.complementCalculated != null && evaluated.complementStored != null
            // logo96Ok follows the same rule, keyed on fixedByte, and a blank title, game code or
            // maker code becomes null; the pad* evidence fields are kept even without a padded
            // hit.
            val header =
                HeaderEvidenceRow(
                    romFileId = romFileId,
                    padChecked = e.padded != null,
                    paddedHit = hasPaddedHit,
                    paddedFill = if (hasPaddedHit) padByte else null,
                    paddedSize = if (hasPaddedHit) e.padded!!.paddedSize else null,
                    paddedSha1 = if (hasPaddedHit) truePaddedSha1 else null,
                    headerTitle = evaluated.title.takeIf { it.isNotBlank() },
                    gameCode = evaluated.gameCode?.takeIf { it.isNotBlank() },
                    makerCode = evaluated.makerCode?.takeIf { it.isNotBlank() },
                    byteBc = evaluated.softwareVersion,
                    complementOk = if (complementRecorded) evaluated.complementOk else null,
                    logo96Ok = if (evaluated.fixedByte != null) evaluated.fixed96Ok else null,
                    screenscraperQueriedAt = null,
                    screenscraperResult = null,
                    screenscraperGameId = null,
                    padEvidenceSize = e.padded?.paddedSize,
                    padSha1Zero = e.padded?.sha1Zero?.bytes,
                    padSha1Ff = e.padded?.sha1Ff?.bytes,
                )
            // 先删该文件旧的头证据，再写入新行
            (romRepo.store as LibraryDatabase).cheatsCache.database.runWriteTransaction(
                "DELETE FROM header_evidence WHERE rom_file_id = ?",
                { statement -> statement.bindLong(header.romFileId) },
                { (romRepo.store as LibraryDatabase).cheatsCache.insertHeaderEvidence(header) },
            )

            // Read before the old identification is deleted, then passed to updateMatchState.
            val isContentSeen =
                (romRepo.store as LibraryDatabase).cheatsCache.isContentSeen(romFileId)
            // The scan row combines the file id, the hit and the catalog id; deleting by it clears
            // this file's earlier identification before the match state is updated.
            val scanRow =
                PackUtils.buildScanRow(romFileId, hit, (romRepo.base as GameCatalog).catalogId.toLong())
            (romRepo.store as LibraryDatabase).cheatsCache.deleteIdentificationResult(scanRow)
            PackageHelpers
                .updateMatchState(romRepo.store, romFileId, isContentSeen, hit)

            // 见过的文件名：按 (rom_file_id, file_name) 先删后写
            for (seen in e.seenNames) {
                // Only parsedName loses the archive extension; the full entry name stays in
                // fileName, which is part of the delete key.
                val toParsedName = PackUtils2.stripArchiveExtension(seen.entryName)
                val seenRow =
                    SeenFilenameRow(
                        romFileId = romFileId,
                        lastSeenAt = seen.seenAtMillis,
                        fileName = seen.entryName,
                        parsedName = toParsedName,
                        languageTag =
                            inferLanguages(listOf(seen)).let {
                                // Tags come from this one seen name alone: an empty list stores
                                // null, and two tags are stored as "a,b".
                                it
                                    .takeIf { it.isNotEmpty() }
                                    ?.joinToString(",")
                            },
                    )
                (romRepo.store as LibraryDatabase).catalogCache.database.runWriteTransaction(
                    "DELETE FROM seen_filename WHERE rom_file_id = ? AND file_name = ?",
                    { statement ->
                        statement.bindLong(seenRow.romFileId)
                        statement.bindString(seenRow.fileName)
                    },
                    { (romRepo.store as LibraryDatabase).catalogCache.insertSeenFilename(seenRow) },
                )
            }

            // A null member path is stored as "", the same value the member set below uses for it.
            val memberArg = e.memberPath ?: ""
            romRepo.upsertFileLocation(
                updatedAt,
                parent.path,
                memberArg,
                parent.name,
                location,
                stamp,
                romFileId,
                null,
                scanOptions,
            )

            // Non-game hits only add to the skip counter; their rows and locations are still
            // written above.
            if (hit is NonGameResult) {
                skippedCount.element++
            } else {
                // Read again by size and SHA-1 so the callback gets the stored id; a missing row
                // stops the import with an error.
                val fileRow =
                    (romRepo.store as LibraryDatabase).catalogCache.findRomFileBySha1(e.size, sha)
                        ?: error("刚写入的 ROM 文件不见了")
                callbacks.onRomFile(fileRow.romFileId)
            }
        }
        // When cancelled, neither the member set nor the unreadable status is recorded.
        if (!callbacks.isCancelled()) {
            // 完整集 = 各成员路径 ∪ 读不出的成员
            val zip = scanResult as Ok
            // Null member paths map to "", so a single plain file gives the set {""}.
            val archived = zip.roms.map { it.memberPath ?: "" }.toSet()
            // Because this is added only when unreadableMembers is empty, the recorded set then
            // equals the readable paths alone.
            val completeSet = archived + zip.unreadableMembers
            // 全部读出才记录成员集；否则把该压缩包记为读不出来
            if (zip.unreadableMembers.isEmpty()) {
                // Appends to the caller's list, not to the database.
                results.add(target.target to completeSet)
            } else {
                // One unreadable member marks the whole target with the status "读不出来" instead of
                // recording a partial member set.
                romRepo.saveLocation(
                    updatedAt,
                    target.target,
                    stamp,
                    "读不出来",
                    location,
                    scanOptions,
                )
            }
        }
    }
}
