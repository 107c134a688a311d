/*
 * Turns the raw bytes of a cheat file into an ImportPreview of ImportedCheat entries. parseContent
 * decodes the text and then tries three layouts in a fixed order. Numbered cheatN_desc/cheatN_code
 * keys are used whenever any line matches their pattern. Bracketed sections come next, but only if
 * some section yields a cheat. Blank-line-separated blocks come last, and if none hold code the
 * result is unreadableFile. Every cheat is built by makeCheat, which asks CheatUtils whether the
 * code resolves or has a usable line and flags it otherwise; parseSafely turns exceptions,
 * out-of-memory and stack overflow into unreadableFile.
 */
package app.parse

import app.bridge.AppHelpers
import app.bridge.CheatUtils
import app.bridge.parseEditForm
import app.bridge.resolveCode
import app.lorbetix.EmuHelpers
import java.util.Locale
import java.util.TreeMap

object CheatParser {
    /**
     * A blank name gets the placeholder title. The cheat is publishable when the resolver returns
     * a non-null codebreaker or the edit form has a usable line. Otherwise it is flagged and given
     * a problem text, which is the ROM-patch label only when the resolver's reason mentions it.
     * lineCount is the edit form's line count, raised to 1 for a form with no lines.
     */
    fun makeCheat(name: String, group: String, text: String): ImportedCheat {
        val title = name.trim().ifEmpty { "未命名" }
        val body = text.trim()
        val form = CheatUtils.parseEditForm(body)
        val resolved = CheatUtils.resolveCode(body)
        val publish = resolved.codebreaker != null || form.hasUsableLine()
        val problem = if (publish) {
            null
        } else {
            val reason = resolved.reason
            when {
                reason == null -> "看不懂"
                reason.contains("ROM 补丁类") -> "ROM 补丁类"
                else -> "看不懂"
            }
        }
        var lineCount = form.lines.size
        if (lineCount < 1) lineCount = 1
        return ImportedCheat(title, group, body, lineCount, !publish, problem, resolved.codebreaker)
    }

    /**
     * OutOfMemoryError and StackOverflowError are not Exceptions, so they need their own catch
     * clauses; any other Error still propagates.
     */
    fun parseSafely(data: ByteArray): ImportPreview =
        try {
            parseContent(data)
        } catch (t: Exception) {
            unreadableFile()
        } catch (t: OutOfMemoryError) {
            unreadableFile()
        } catch (t: StackOverflowError) {
            unreadableFile()
        }

    fun parseContent(data: ByteArray): ImportPreview {
        // Input over 1 MiB (1,048,576 bytes) is refused before any decoding.
        if (data.size > 1024 * 1024) return unreadableFile()
        // A UTF-8 BOM is honoured; pure ASCII is read as is; otherwise UTF-8, GBK and GB18030 are tried in turn
        val text = when {
            // An empty array gives null text, so the elvis below returns the unreadable preview.
            data.isEmpty() -> null
            // The three BOM bytes are cut off before decoding so they don't become a leading
            // character of the text.
            data.size >= 3 && data[0] == 0xEF.toByte() && data[1] == 0xBB.toByte() && data[2] == 0xBF.toByte() ->
                AppHelpers.decodeBytes("UTF-8", data.copyOfRange(3, data.size))
            // Masking with 0xff turns the signed byte into 0..255, so bytes with the high bit set
            // fail the below-128 test.
            data.all { (it.toInt() and 0xff) < 128 } -> String(data, Charsets.US_ASCII)
            else -> AppHelpers.decodeBytes("UTF-8", data)
                ?: AppHelpers.decodeBytes("GBK", data)
                ?: AppHelpers.decodeBytes("GB18030", data)
        } ?: return unreadableFile()
        // CRLF has to be replaced before a lone CR; otherwise every CRLF would become two newlines
        // and insert blank lines, which split blocks in the last layout.
        val content = text.replace("\r\n", "\n").replace('\r', '\n')
        if (content.isBlank()) return unreadableFile()

        // One matching line anywhere commits to this layout, and its result is returned even when
        // empty, e.g. for a file holding only cheatN_enable lines.
        if (content.split("\n").any { it.matches(cheatLinePattern) }) {
            // TreeMap keeps slots in numeric order, so cheat2 comes before cheat10; a repeated
            // desc or code for the same slot overwrites the earlier value.
            val slotMap = TreeMap<Int, StringPair>()
            val unnumbered = mutableListOf<ImportedCheat>()
            for (line in content.split("\n")) {
                val m = cheatLinePattern.matchEntire(line) ?: continue
                // Digits too large for Int give null, and such a line becomes a flagged entry
                // titled by the whole trimmed line.
                val slot = m.groupValues[1].toIntOrNull()
                if (slot == null) {
                    unnumbered.add(ImportedCheat(line.trim(), "", "", 1, true, "看不懂", null))
                    continue
                }
                val builder = slotMap.getOrPut(slot) { StringPair() }
                var value = m.groupValues[3].trim()
                // Values may be wrapped in double quotes
                if (value.length >= 2 && value.first() == '"' && value.last() == '"') {
                    value = value.substring(1, value.length - 1)
                }
                // enable lines match the pattern but set nothing.
                when (m.groupValues[2].lowercase(Locale.ROOT)) {
                    "desc" -> builder.key = value
                    "code" -> builder.value = value
                }
            }
            // Slots with neither desc nor code are dropped; a missing desc gives the placeholder
            // title and a missing code an empty body.
            val slots = slotMap.values.mapNotNull { builder ->
                when {
                    builder.key == null && builder.value == null -> null
                    else -> makeCheat(builder.key ?: "未命名", "", builder.value ?: "")
                }
            }
            // Unnumbered entries come before all slot cheats.
            return ImportPreview(null, unnumbered + slots)
        }

        // Second layout: header lines starting with '[' open sections, and each section collects
        // its trimmed, non-empty, non-separator lines.
        val sections = mutableListOf<Pair<String, List<String>>>()
        var sectionName: String? = null
        val sectionLines = mutableListOf<String>()
        for (rawLine in content.split("\n")) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            // Lines made only of dashes are separators
            if (line.all { it == '-' }) continue
            // '[Name] text' opens a section and keeps the text after ']' as its first line;
            // '[Name' with no ']' opens a section named by the rest of the line. The previous
            // section is saved before its line buffer is cleared.
            if (line.startsWith("[")) {
                val rb = line.indexOf(']')
                if (rb > 0) {
                    if (sectionName != null) {
                        sections.add(sectionName to sectionLines.toList())
                    }
                    sectionLines.clear()
                    sectionName = line.substring(1, rb).trim()
                    val after = line.substring(rb + 1).trim()
                    if (after.isNotEmpty()) sectionLines.add(after)
                    continue
                }
                if (!line.contains(']')) {
                    if (sectionName != null) {
                        sections.add(sectionName to sectionLines.toList())
                    }
                    sectionLines.clear()
                    sectionName = line.substring(1).trim()
                    continue
                }
            }
            // Lines before the first header are discarded.
            sectionName?.let { sectionLines.add(line) }
        }
        if (sectionName != null) {
            sections.add(sectionName to sectionLines.toList())
        }
        sectionLines.clear()

        // cheats stays null when there are no sections or none of them yields a cheat, which hands
        // over to the block layout.
        val cheats = if (sections.isEmpty()) null else {
            val list = mutableListOf<ImportedCheat>()
            var hasParsed = false
            for ((name, lines) in sections) {
                // Any section whose name contains GameInfo is skipped.
                if (name.contains("GameInfo")) continue
                val separateCheats = mutableListOf<ImportedCheat>()
                val codeLines = mutableListOf<String>()
                val numberedParts = mutableListOf<Pair<String, String>>()
                var currentName: String? = null
                var currentCode: StringBuilder? = null
                // Flushes the code being built: unnamed code goes to codeLines and named code to
                // numberedParts with its name. Nothing happens when no code is open.
                fun closeCurrent() {
                    val code = currentCode?.toString()
                    if (code != null) {
                        val partName = currentName
                        if (partName == null) {
                            codeLines.add(code)
                        } else {
                            numberedParts.add(partName to code)
                        }
                        currentCode = null
                        currentName = null
                    }
                }
                var hadNumbered = false
                for (src in lines) {
                    // Full-width punctuation becomes ASCII and == becomes =, so 'Max＝1234' is read
                    // like 'Max=1234'.
                    val normalized = src
                        .replace('＝', '=')
                        .replace('，', ',')
                        .replace('；', ';')
                        .replace('：', ':')
                        .replace("==", "=")
                    // A name=value line closes the open code and starts a new one; an empty name
                    // or ON, in any case, makes it unnamed, so its code merges into the section's
                    // own cheat.
                    if (normalized.contains('=')) {
                        hadNumbered = true
                        closeCurrent()
                        val name = normalized.substringBefore('=').trim()
                        val value = normalized.substringAfter('=', normalized).trim()
                        currentName = if (name.isEmpty() || name.equals("ON", ignoreCase = true)) null else name
                        currentCode = StringBuilder(value)
                        continue
                    }
                    // A code line is appended to the open code with ';' or starts an unnamed one.
                    // Any other line closes the open code and becomes a cheat on its own, titled
                    // by the section.
                    if (EmuHelpers.isCodeLine(normalized)) {
                        if (currentCode == null) {
                            currentCode = StringBuilder(normalized.trim())
                        } else {
                            currentCode!!.append(';').append(normalized.trim())
                        }
                        hadNumbered = true
                    } else {
                        closeCurrent()
                        separateCheats.add(makeCheat(name.ifBlank { "未命名" }, "", normalized))
                    }
                }
                closeCurrent()
                // A section with no '=' line and no code line yields nothing, so its separate
                // cheats are dropped too. Otherwise the order is one cheat for all unnamed code
                // joined by ';' and titled by the section, then each named part titled by its own
                // name and grouped under the section, then the separate cheats. E.g. [Hero] with
                // 'Max=AAAA' and 'Min=BBBB' gives cheats Max and Min in group Hero.
                val parsed = if (!hadNumbered) emptyList() else {
                    val out = mutableListOf<ImportedCheat>()
                    if (codeLines.isNotEmpty()) {
                        out.add(makeCheat(name.ifBlank { "未命名" }, "", codeLines.joinToString(";")))
                    }
                    for ((partName, partCode) in numberedParts) {
                        out.add(makeCheat(partName, name, partCode))
                    }
                    out.addAll(separateCheats)
                    out
                }
                if (parsed.isNotEmpty()) {
                    list.addAll(parsed)
                    hasParsed = true
                }
            }
            if (!hasParsed) null else list
        }
        if (cheats != null) {
            return ImportPreview(null, cheats)
        }

        // Third layout: blocks of lines separated by blank lines or lines starting with '#'.
        val blocks = mutableListOf<MutableList<String>>()
        val buffer = mutableListOf<String>()
        for (rawLine in content.split("\n")) {
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith("#")) {
                if (buffer.isNotEmpty()) blocks.add(buffer.toMutableList())
                buffer.clear()
                continue
            }
            buffer.add(line)
        }
        if (buffer.isNotEmpty()) blocks.add(buffer.toMutableList())
        buffer.clear()
        // Only blocks with at least one hex or code line are kept.
        val codeBlocks = blocks.filter { block ->
            block.isNotEmpty() && block.any { EmuHelpers.isHexLine(it) || EmuHelpers.isCodeLine(it) }
        }
        val result = if (codeBlocks.isEmpty()) {
            null
        } else {
            val cheats2 = mutableListOf<ImportedCheat>()
            for (block in codeBlocks) {
                val first = block[0]
                // A first line that is neither hex nor code becomes the title and is left out of
                // the body, whose lines are joined with newlines rather than ';'.
                val hasLabel = !EmuHelpers.isHexLine(first) && !EmuHelpers.isCodeLine(first)
                val title = if (hasLabel) first else "未命名"
                val body = if (hasLabel) block.drop(1) else block
                cheats2.add(makeCheat(title, "", body.joinToString("\n")))
            }
            cheats2
        }
        // No code block at all gives the unreadable preview.
        return result?.let { ImportPreview(null, it) } ?: unreadableFile()
    }

    /**
     * Case-insensitive, with spaces allowed before the key and around '='. Group 1 is the slot
     * digits, group 2 the field and group 3 the rest of the line, which the caller trims.
     */
    val cheatLinePattern = Regex("""(?i)^\s*cheat(\d+)_(desc|code|enable)\s*=\s*(.*)$""")

    /**
     * Carries the message and no cheats; successful previews pass null in that place.
     */
    fun unreadableFile() = ImportPreview("看不懂这个文件", emptyList())
}
