/*
 * Static tables and helpers for version rows. It holds a four-character code pattern with a set of
 * placeholder codes, and two maps from the same 23 region keys to label strings. It also offers a
 * cursor reader that builds one VersionRow, and text helpers for joining and escaping fields.
 */
package app.library;

import android.database.Cursor;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class VersionRows {
    /**
     * Four characters, each an uppercase ASCII letter or a digit.
     */
    public static final Regex codePattern = new Regex("[A-Z0-9]{4}");
    /**
     * Each placeholder also fits codePattern, so a pattern check alone does not exclude them.
     */
    public static final Set<String> placeholderCodes = ArraysKt.toSet(new String[]{"AGBJ", "XXXX", "0000"});
    public static final Map<String, String> regionLabelsZh;
    public static final Map<String, String> regionLabelsEn;

    static {
        // Both tables use the same 23 keys in the same order, so a key resolves in either map.
        Pair[] labels = new Pair[23];
        labels[0] = new Pair<>("us", "\u7f8e\u7248");
        labels[1] = new Pair<>("jp", "\u65e5\u7248");
        labels[2] = new Pair<>("eu", "\u6b27\u7248");
        labels[3] = new Pair<>("de", "\u5fb7\u7248");
        labels[4] = new Pair<>("fr", "\u6cd5\u7248");
        labels[5] = new Pair<>("sp", "\u897f\u7248");
        labels[6] = new Pair<>("it", "\u610f\u7248");
        labels[7] = new Pair<>("nl", "\u8377\u7248");
        labels[8] = new Pair<>("dk", "\u4e39\u7248");
        labels[9] = new Pair<>("cn", "\u4e2d\u56fd");
        labels[10] = new Pair<>("kr", "\u97e9\u56fd");
        labels[11] = new Pair<>("tw", "\u53f0\u6e7e");
        labels[12] = new Pair<>("au", "\u6fb3\u6d32");
        labels[13] = new Pair<>("ru", "\u4fc4\u7f57\u65af");
        labels[14] = new Pair<>("wor", "\u4e16\u754c");
        labels[15] = new Pair<>("uk", "\u82f1\u56fd");
        labels[16] = new Pair<>("se", "\u745e\u5178");
        labels[17] = new Pair<>("ca", "\u52a0\u62ff\u5927");
        labels[18] = new Pair<>("br", "\u5df4\u897f");
        labels[19] = new Pair<>("asi", "\u4e9a\u6d32");
        labels[20] = new Pair<>("gr", "\u5e0c\u814a");
        labels[21] = new Pair<>("hk", "\u9999\u6e2f");
        labels[22] = new Pair<>("unk", "\u672a\u77e5");
        // mapOf keeps insertion order, so iteration follows this array; a repeated key would keep
        // its last value.
        regionLabelsZh = MapsKt.mapOf(labels);
        Pair[] names = new Pair[23];
        names[0] = new Pair<>("us", "USA");
        names[1] = new Pair<>("jp", "Japan");
        names[2] = new Pair<>("eu", "Europe");
        names[3] = new Pair<>("de", "Germany");
        names[4] = new Pair<>("fr", "France");
        names[5] = new Pair<>("sp", "Spain");
        names[6] = new Pair<>("it", "Italy");
        names[7] = new Pair<>("nl", "Netherlands");
        names[8] = new Pair<>("dk", "Denmark");
        names[9] = new Pair<>("cn", "China");
        names[10] = new Pair<>("kr", "Korea");
        names[11] = new Pair<>("tw", "Taiwan");
        names[12] = new Pair<>("au", "Australia");
        names[13] = new Pair<>("ru", "Russia");
        names[14] = new Pair<>("wor", "World");
        names[15] = new Pair<>("uk", "UK");
        names[16] = new Pair<>("se", "Sweden");
        names[17] = new Pair<>("ca", "Canada");
        names[18] = new Pair<>("br", "Brazil");
        names[19] = new Pair<>("asi", "Asia");
        names[20] = new Pair<>("gr", "Greece");
        names[21] = new Pair<>("hk", "Hong Kong");
        names[22] = new Pair<>("unk", "Unknown");
        regionLabelsEn = MapsKt.mapOf(names);
    }

    /**
     * Adds extra after base with one space only when both are non-empty, then appends suffix with
     * no separator. For example, Game, Rev 1 and " [b]" give "Game Rev 1 [b]", and an empty base
     * with Rev 1 gives "Rev 1".
     */
    public static final String joinWithSeparator(String base, String extra, String suffix) {
        StringBuilder builder = new StringBuilder();
        builder.append(base);
        if (extra.length() > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(extra);
        }
        return builder.append(suffix).toString();
    }

    /**
     * Reads the cursor's current row by column name; kind, display_name and original_name go
     * through getStringOrThrow, while the nullable columns may come back null.
     */
    public static final VersionRow readVersion(Cursor cursor) {
        Long rev;
        Long headerByte;
        VersionRow row;
        // rev and header_byte arrive as Long and are narrowed to Integer with an int cast, so
        // values outside int range wrap.
        row = new VersionRow(SqliteHelpers.getLong(cursor, "version_id"), SqliteHelpers.getLong(cursor, "game_id"),
                SqliteHelpers.getStringOrThrow(cursor, "kind"),
                SqliteHelpers.getNullableLong(cursor, "base_version_id"), SqliteHelpers.getNullableString(cursor, "region"),
                (rev = SqliteHelpers.getNullableLong(cursor, "rev")) != null ? Integer.valueOf((int) rev.longValue()) : null,
                SqliteHelpers.getNullableString(cursor, "game_code"),
                (headerByte = SqliteHelpers.getNullableLong(cursor, "header_byte")) != null ? Integer.valueOf((int) headerByte.longValue()) : null,
                SqliteHelpers.getStringOrThrow(cursor, "display_name"), SqliteHelpers.getStringOrThrow(cursor, "original_name"));
        return row;
    }

    // 转义反斜杠、制表符和换行符
    public static final String escapeField(String text) {
        // Backslashes are doubled first so the backslashes added for tab and newline are not
        // doubled again; e.g. a tab becomes backslash-t and one backslash becomes two.
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(text, "\\", "\\\\", false), "\t", "\\t", false), "\n", "\\n", false);
    }
}
