/*
 * Parses roster text into CustomCheat entries and merges session changes into a CheatStore. Each
 * non-blank line goes to parseRosterLine, which splits it into eight columns and unescapes each
 * one with unescapeField. entries is filled only after every line has parsed. applyChanges edits a
 * copy of the store's entries and assigns it back at the end.
 */
package app.lorbetix

import app.bridge.CheatUtils

/**
 * 名录文本解析与会话改动合并。
 *
 * entries 为解析出的名录条目;任一行解析失败时 entries 整体为空。
 */
class RosterParser {
    /**
     * Each parseRoster call clears this first, so it holds only the result of the latest parse.
     */
    val entries = ArrayList<CustomCheat>()

    fun parseRoster(text: String?) {
        entries.clear()
        if (text == null) return
        val lines = text.split(*charArrayOf())
        var i = 0
        // 跳过开头的空行
        while (i < lines.size && lines[i].trimEnd('\r').isEmpty()) i++
        if (i >= lines.size || lines[i].trimEnd('\r') != "") return
        i++
        val parsedLines = ArrayList<RosterLine>()
        while (i < lines.size) {
            val line = lines[i].trimEnd('\r')
            i++
            if (line.isEmpty()) continue
            // A bad line aborts the whole parse. Nothing has been added to entries yet, so they
            // stay empty rather than partly filled.
            val parsed = parseRosterLine(line) ?: return
            parsedLines.add(parsed)
        }
        for (parsed in parsedLines) {
            entries.add(CustomCheat(parsed.id, parsed.name, parsed.group, parsed.original, parsed.enabled))
        }
    }

    /** 解析一行 8 列的名录记录,格式不符时返回 null。 */
    private fun parseRosterLine(line: String): RosterLine? {
        val parts = line.split(*charArrayOf(), limit = 8)
        if (parts.size != 8) return null
        val fields = ArrayList<String>(8)
        for (part in parts) {
            val field = unescapeField(part) ?: return null
            fields.add(field)
        }
        val enabled = when (fields[1]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        val unusable = when (fields[2]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        val rawId = fields[0]
        // The id column loses its first two characters, and the rest must pass isValidField. For
        // example, a remaining id that contains a tab rejects the line.
        val id = if (rawId.startsWith("")) rawId.substring(2).takeIf { isValidField(it) } else null
        if (id == null) return null
        // The column order differs from RosterLine's: column 4 becomes name and column 3 becomes
        // group, then 5 is original, 6 published and 7 reason.
        return RosterLine(id, fields[4], fields[3], fields[5], enabled, unusable, fields[6], fields[7])
    }

    /** 还原 \\、\n、\t 转义;遇到其他转义或末尾单独的反斜杠时返回 null。 */
    internal fun unescapeField(field: String): String? {
        val builder = StringBuilder()
        var i = 0
        while (i < field.length) {
            val ch = field[i]
            if (ch != '\\') {
                builder.append(ch)
                i++
                continue
            }
            // For example, the text a\tb (backslash then t) gives a, tab, b, while a single
            // backslash at the end returns null.
            if (i + 1 >= field.length) return null
            when (field[i + 1]) {
                '\\' -> builder.append('\\')
                'n' -> builder.append('\n')
                't' -> builder.append('\t')
                else -> return null
            }
            i += 2
        }
        return builder.toString()
    }

    companion object {
        /**
         * 会话改动应用到 [runtime]:custom 删除移除、按 key 覆盖、新 key 追加。
         */
        fun applyChanges(runtime: CheatStore, changes: SessionChanges) {
            val merged = ArrayList(runtime.entries)
            for (c in changes.custom) {
                // Only the first entry with this key is matched, so later changes to the same key
                // act on the result of earlier ones.
                val idx = merged.indexOfFirst { it.key == c.key }
                val codes = if (c.op == 'D') null else CheatUtils.parseCodeBlock(c.original).codes
                // A delete op and an upsert whose code block parses to null codes both remove the
                // existing entry; if there is none, they do nothing.
                if (codes == null) {
                    if (idx >= 0) merged.removeAt(idx)
                    continue
                }
                val entry = CheatEntry(
                    c.key,
                    c.enabled,
                    c.group,
                    "",
                    c.name,
                    c.name,
                    "",
                    "",
                    listOf(codes),
                )
                if (idx >= 0) merged[idx] = entry else merged.add(entry)
            }
            runtime.entries = merged
        }

        // 字段非空且不含 tab/换行/CR/斜杠时才有效
        private val ESC = charArrayOf('\t', '\n', '\r', '/')

        fun isValidField(s: String): Boolean = s.isNotEmpty() && ESC.none { c -> s.indexOf(c) >= 0 }
    }
}
