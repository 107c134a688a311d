/*
 * Scans one file for ROM evidence. scanFile stamps the file before and after the scan. In between,
 * scanArchive either hashes a bare file as a single item, or opens a zip or 7z through
 * scanChannel, which walks the entries in scanZip or scanSevenZ. Those walks skip ignored names,
 * hash each entry, and keep those isKnownFormat accepts as RomEvidence with their seen names.
 * Oversized or mismatched entries are added to a shared unreadable list, which scanFile reports
 * only when no evidence was found.
 */
package app.language

import app.bridge.CandidateGroup
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardOpenOption

object ArchiveSupport {
    /** The file kinds a scan reads: bare GBA ROMs and zip or 7z archives. */
    @JvmField val FORMATS: Set<String> = setOf("gba", "zip", "7z")

    /**
     * Fallback charset for decodeEntryName when a raw zip name fails strict UTF-8 decoding.
     */
    val legacyCharset: Charset = Charset.forName("GB18030")

    /**
     * Three checks run in order: a "gba" extension alone, then the header block, then a catalog
     * lookup by sha1 and size. With a null catalog and a failing header, a ".bin" entry returns
     * false.
     */
    fun isKnownFormat(path: String, bytes: HashedContent, version: GameCatalog?): Boolean {
        if (extension(path)=="gba") return true
        val header = bytes.header
        // A header block that parses cleanly and carries the key bytes identifies the format on its own.
        if (header.size>=190) {
            val block = BlockParser.parse(header)
            if (block.fixed96Ok && block.complementOk && header.copyOfRange(4,160).contentEquals(BlockParser.keyBytes)) return true
        }
        return version != null && version.findVersion(bytes.sha1,bytes.size)!= null
    }

    /**
     * Backslashes become slashes, then the text after the last slash is returned. If that text is
     * empty, the whole normalized path comes back, so "a\b\" gives "a/b/".
     */
    fun fileName(path: String, ): String = path.replace('\\','/').let { normalized -> normalized.substringAfterLast('/',normalized).takeIf(String::isNotEmpty) ?: normalized }

    /**
     * The order of precedence is the Unicode extra field name, then entry.name when the raw name
     * is missing or empty, then the UTF-8 flag, then strict UTF-8, then the legacy charset.
     */
    fun decodeEntryName(entry: ZipArchiveEntry): String {
        if(entry.nameSource== ZipArchiveEntry.NameSource.UNICODE_EXTRA_FIELD) return entry.name
        val raw = entry.rawName?.takeIf(ByteArray::isNotEmpty)?:return entry.name
        if(entry.generalPurposeBit?.usesUTF8ForNames()==true) return String(raw,Charsets.UTF_8)
        // Names that are not valid UTF-8 are taken as legacy Chinese encoding.
        return try { Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString() }
               catch (_: CharacterCodingException) { String(raw,legacyCharset) }
        }

    /**
     * Requires dot>0, so "Game.GBA" gives "gba" while ".hidden" and "README" both give "".
     */
    fun extension(path: String): String { val name=fileName(path); val dot=name.lastIndexOf('.'); return if(dot>0) name.substring(dot+1).lowercase() else "" }

    /**
     * Closes the channel on every path. Returns null for an empty name, an extension other than
     * zip or 7z, or no matching non-directory entry; the match compares slash-normalized names.
     */
    fun readEntryBytes(path: String, channel: SeekableInMemoryByteChannel, entryName: String): ByteArray? {
        val wanted=entryName.replace('\\','/')
        if(wanted.isEmpty()) return null
        channel.use { ch-> return when(extension(path)){
            "zip"-> ZipFile.Builder().setSeekableByteChannel(ch).setCharset(Charsets.UTF_8).get().use{zip->
                zip.entries.asSequence().firstOrNull{!it.isDirectory&&decodeEntryName(it).replace('\\','/')==wanted}?.let{
                    // The declared size is checked first, but a zip entry may report -1 (unknown),
                    // so the read loop below also counts the bytes actually copied against the
                    // same 64 MiB cap.
                    if(it.size>67108864L) throw IOException("压缩包成员超过 64 MiB")
                    ByteArrayOutputStream().also { out-> zip.getInputStream(it).use { input->
                        val buf=ByteArray(8192); var n:Int
                        while(input.read(buf).also{n=it}>=0){ if(out.size().toLong()+n>67108864L) throw IOException("压缩包成员超过 64 MiB"); out.write(buf,0,n)}
                    }}.toByteArray() }}
            "7z"-> SevenZFile.Builder().setSeekableByteChannel(ch).setMaxMemoryLimitKb(Int.MAX_VALUE).get().use{sz->
                generateSequence(sz.nextEntry){ sz.nextEntry }.firstOrNull{ !it.isDirectory && it.name.orEmpty().replace('\\','/') == wanted }?.let {
                    sz.readSevenZEntry(it.size) }
            }
            else -> null
        } }
    }

    /**
     * Parses the header block from content.header; entryName is null for a bare file.
     */
    fun buildItem(content: HashedContent, seenNames: List<SeenName>, entryName: String?): RomEvidence {
        val header = BlockParser.parse(content.header)
        return RomEvidence(content.size, content.crc32, content.md5, content.sha1, header, content.padded, entryName, seenNames)
    }

    /**
     * For archives, the Candidate id is the channel size and issues collect unreadable entry
     * names, and an empty file yields an empty candidate without opening the archive.
     */
    fun scanArchive(fileRef: FileRef, path: String, before: FileStamp, seenAtMillis: Long, timing: ReadTiming, version: GameCatalog?): Candidate = when {
        extension(path)=="zip" || extension(path)=="7z" -> {
            (fileRef as? FileRef)?.let{fileRef->
                FileChannel.open(fileRef.path,StandardOpenOption.READ).use { ch ->
                    val id=ch.size(); val issues=ArrayList<String>(); if(id==0L) Candidate(0L,emptyList(),emptyList()) else Candidate(id,scanChannel(path,ch,seenAtMillis,timing,issues,version),issues)
                }
            } ?: run {
                if(before.size>Int.MAX_VALUE) throw IOException("文件大小无法一次读入")
                val content=Files.newInputStream(fileRef.path).use { it.readBytes() }
                if(content.isEmpty()) Candidate(0L,emptyList(),emptyList()) else
                    SeekableInMemoryByteChannel(content).use { c->
                        val issues=ArrayList<String>(); Candidate(content.size.toLong(), scanChannel(path,c,seenAtMillis,timing,issues,version), issues)
                    }
            }
        } else -> Files.newInputStream(fileRef.path).use {
            // Non-archives skip isKnownFormat: any non-empty stream becomes one item named after
            // the file, with a null entry name.
            CandidateGroup.hashStream(it,false,timing).let{ v -> Candidate(v.size, if(v.size==0L) emptyList() else listOf(buildItem(v, listOf(SeenName(fileName(path),seenAtMillis)), null)), emptyList()) }
        }
    }

    /**
     * A known size (>=0) is read into an exact array and trimmed if the stream ends early. For
     * example, a declared 1000 bytes with only 600 read returns 600 bytes.
     */
    fun SevenZFile.readSevenZEntry(size: Long): ByteArray {
        if(size > 67108864L) throw IOException("压缩包里的文件太大")
        if(size>=0L){ val bytes=ByteArray(size.toInt()); var offset=0; while(offset<bytes.size){
            val read=read(bytes,offset,bytes.size-offset); if(read<0) break; offset+=read
        }
            return if(offset==bytes.size) bytes else bytes.copyOf(offset) }
        // A negative (unknown) size falls back to 8 KiB chunks with a running 64 MiB check.
        val out=ByteArrayOutputStream(); val buffer=ByteArray(8192); while(true){ val read=read(buffer); if(read<0) break; if(out.size().toLong()+read>67108864L) throw IOException("压缩包里的文件太大"); out.write(buffer,0,read) }; return out.toByteArray()
    }

    /**
     * Any IOException from either stamp or from the scan becomes UNREADABLE with its message.
     */
    fun scanFile(fileRef: FileRef, seenAtMillis: Long, timing: ReadTiming, version: GameCatalog?): ArchiveResult {
        val before = try {
            fileRef.stamp()
        } catch (e: IOException) {
            return Failed(
                fileName = fileRef.name,
                reason = FailReason.UNREADABLE,
                detail = e.message,
            )
        }
        if (before.size < 0L) {
            return Failed(
                fileName = fileRef.name,
                reason = FailReason.UNREADABLE,
                detail = "文件大小无法一次读入",
            )
        }

        val candidate = try {
            scanArchive(fileRef, fileRef.name, before, seenAtMillis, timing, version)
        } catch (e: IOException) {
            return Failed(
                fileName = fileRef.name,
                reason = FailReason.UNREADABLE,
                detail = e.message,
            )
        }
        val after = try {
            fileRef.stamp()
        } catch (e: IOException) {
            return Failed(
                fileName = fileRef.name,
                reason = FailReason.UNREADABLE,
                detail = e.message,
            )
        }
        // The second stamp, taken after the scan, catches edits made while reading. A stamp size
        // of 2048 against a channel size of 4096 also gives CHANGED.
        return if (before != after || candidate.id != before.size) {
            Failed(
                fileName = fileRef.name,
                reason = FailReason.CHANGED,
                detail = null,
            )
        } else when {
            // Evidence wins even if some entries were unreadable. No evidence and no issues gives
            // NoRom, and no evidence with issues gives UNREADABLE listing the entry names.
            candidate.ids.isNotEmpty() -> Ok(candidate.ids, candidate.titles)
            candidate.titles.isEmpty() -> NoRom(fileRef.name)
            else -> Failed(
                fileName = fileRef.name,
                reason = FailReason.UNREADABLE,
                detail = candidate.titles.joinToString(),
            )
        }
    }

    /**
     * Walks entries in stored order, hashing each one with ContentHasher in 256 KiB reads. Entries
     * declaring more than 64 MiB, or exceeding it while read, are recorded by name in unreadable.
     * Empty or unrecognized content is dropped silently.
     */
    fun scanSevenZ(path: String, sz: SevenZFile, seenAtMillis: Long, timing: ReadTiming, unreadable: ArrayList<String>, version: GameCatalog?): ArrayList<RomEvidence> {
        val ids=ArrayList<RomEvidence>()
        var entry = sz.nextEntry; while(entry != null){ val name=(entry.name ?: "").replace('\\','/')
            if(entry.isDirectory || isIgnoredEntry(name, entry.size)){ entry = sz.nextEntry; continue }
            val content = if(entry.size<=67108864L) { try { ContentHasher().run { val buffer=ByteArray(262144); var size: Long = 0L
                // Only positive reads are counted and timed, and the cap is checked before update,
                // so no bytes past 64 MiB are hashed. Only decompression time, not hashing, is
                // added to inflateNanos.
                while(true){ val start=System.nanoTime(); val read=sz.read(buffer,0,262144); val end=System.nanoTime(); if(read<0) break; if(read==0) continue; size += read; if(size>67108864L) throw LimitExceededException(); timing.inflateNanos += end - start; update(buffer,read,timing) }
                finish(timing) } } catch (_: LimitExceededException) { null } } else null
            if(content==null) unreadable += name else if(content.size != 0L && isKnownFormat(name,content,version)) ids += buildItem(content,buildSeenNames(seenAtMillis,path,name),name)
            entry = sz.nextEntry
        }
        return ids
    }

    /**
     * The archive object is closed after the walk; the channel is left for the caller to close.
     */
    fun scanChannel(path: String, channel: SeekableByteChannel, seenAtMillis: Long, timing: ReadTiming, unreadable: ArrayList<String>, version: GameCatalog?): ArrayList<RomEvidence> = when(extension(path)){
        "zip" -> ZipFile.Builder().setSeekableByteChannel(channel).setCharset(Charsets.UTF_8).get().use{scanZip(path,it,seenAtMillis,timing,unreadable,version)}
        "7z" -> SevenZFile.Builder().setSeekableByteChannel(channel).setMaxMemoryLimitKb(Int.MAX_VALUE).get().use{scanSevenZ(path,it,seenAtMillis,timing,unreadable,version)}
        else -> throw IOException("不是 zip 或 7z")
    }

    /**
     * Entries are hashed through hashStream with true, and a result is rejected when a declared
     * size or CRC is known (non-negative) and does not match.
     */
    fun scanZip(path: String, zip: ZipFile, seenAtMillis: Long, timing: ReadTiming, unreadable: ArrayList<String>, version: GameCatalog?): ArrayList<RomEvidence> {
        val ids=ArrayList<RomEvidence>()
        zip.entries.asSequence().forEach{ e -> val n=decodeEntryName(e).replace('\\','/')
            if(e.isDirectory||isIgnoredEntry(n,e.size)) return@forEach
            // Zero-size or unrecognized content is skipped silently, not reported as unreadable.
            fun add(c:HashedContent) { if(c.size==0L || !isKnownFormat(n,c,version)) return; ids+=buildItem(c,buildSeenNames(seenAtMillis,path,n),n) }
            // An oversized declared size is reported without opening the entry stream.
            if(e.size>67108864L){unreadable+=n;return@forEach}
            try {
                // Content whose size or CRC disagrees with the declared entry counts as unreadable.
                add(zip.getInputStream(e).use { CandidateGroup.hashStream(it,true,timing) }.takeIf{ (e.size<0 || it.size==e.size) && (e.crc<0 || it.crc32==e.crc) } ?: run{ unreadable+=n; return@forEach })
            } catch(_: LimitExceededException){unreadable+=n}
        }
        return ids
    }

    /**
     * Entry "roms/a.gba" in "pack.zip" gives [pack.zip at t, a.gba at t+1]. When both base names
     * match, only one name is kept.
     */
    fun buildSeenNames(seenAtMillis: Long, path: String, entryName: String): List<SeenName> {
        val entry = fileName(entryName); val outer = fileName(path)
        return if (outer == entry) listOf(SeenName(entry, seenAtMillis)) else listOf(SeenName(outer, seenAtMillis), SeenName(entry, seenAtMillis + 1))
    }

    /**
     * A declared size of -1 (unknown) passes. Names ending in "/", starting with "._", under any
     * "__MACOSX" segment, or with an extension other than gba, bin or none are skipped, so a
     * nested "x.zip" is ignored.
     */
    fun isIgnoredEntry(path: String, size: Long): Boolean =
        path.endsWith("/") || size == 0L || fileName(path).startsWith("._") ||
            path.replace('\\', '/').split('/').contains("__MACOSX") ||
            extension(path) !in setOf("gba", "bin", "")

    fun throwIf(cancelled: () -> Boolean) { if (cancelled()) throw CancelledException() }

    /**
     * The name is added to seen first, so failing entries are recorded too. CancelledException is
     * caught before IOException and rethrown, so it never reaches onError.
     */
    fun processEntry(seen: HashSet<String>, onEntry:(String,java.io.InputStream)->Unit, onError:(String,IOException)->Unit, entryName:String, size:Long, stream:java.io.InputStream) {
        seen += entryName
        try{ if(size > 67108864L) throw LimitExceededException(); onEntry(entryName, stream) } catch(error: CancelledException) { throw error } catch(error: IOException) { onError(entryName,error) }
    }

    /**
     * Because extension lowercases, "Pack.ZIP" gives "Pack", while "notes.txt" stays unchanged.
     */
    fun stripArchiveExtension(name:String):String=fileName(name).let{val ext=extension(it); if(ext in setOf("zip","7z","gba","bin")) it.dropLast(ext.length+1) else it}
}
