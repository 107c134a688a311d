/*
 * Writes one list item as a JSON object into a shared StringBuilder: kind 0 expects a
 * DetailSettingItem and any other kind a DetailGameHit. Keys and separators come from the string
 * literals, because each appendJsonField call is given the text that opens the next key, so each
 * value sits between its own key and the following one. Both shapes hand the builder to the Stamp
 * just before the closing brace, so whatever the stamp writes ends up inside the object.
 */
package app.bridge

import app.library.DetailGameHit
import app.library.DetailSettingItem
import app.library.Stamp
import app.util.appendJsonField
import app.bridge.AppHelpers.quoteJson

class JsonAppender(
    val writer: Stamp,
    val kind: Int,
) : Function2<StringBuilder, Any?, Unit> {
    override fun invoke(builder: StringBuilder, item: Any?) {
        // The kind only selects the cast, so an item of the other type throws ClassCastException
        // instead of producing JSON.
        when (kind) {
            0 -> {
                val setting = item as DetailSettingItem
                builder.append("{\"key\":")
                appendJsonField(setting.key, ",\"global\":", builder)
                appendJsonField(setting.global, ",\"override\":", builder)
                builder.append(quoteJson(setting.overrideValue))
                builder.append(",\"choices\":")
                // The array is built separately, and commas go only before the second and later
                // elements. An empty list yields [], and two choices yield two quoted strings
                // joined by one comma.
                val choices = StringBuilder("[")
                setting.choices.forEachIndexed { index, choice ->
                    if (index > 0) {
                        choices.append(',')
                    }
                    choices.append(quoteJson(choice))
                }
                builder.append(choices.append(']').toString())
                writer.appendTo(builder)
                builder.append('}')
            }

            else -> {
                val hit = item as DetailGameHit
                builder.append("{\"id\":")
                appendJsonField(hit.id, ",\"display_name_zh\":", builder)
                appendJsonField(hit.displayNameZh, ",\"display_name_en\":", builder)
                appendJsonField(hit.displayNameEn, ",\"series_zh\":", builder)
                appendJsonField(hit.seriesZh, ",\"series_en\":", builder)
                appendJsonField(hit.seriesEn, ",\"initial\":", builder)
                builder.append(quoteJson(hit.initial))
                builder.append(",\"aliases\":")
                val aliases = StringBuilder("[")
                hit.aliases.forEachIndexed { index, alias ->
                    if (index > 0) {
                        aliases.append(',')
                    }
                    aliases.append(quoteJson(alias))
                }
                builder.append(aliases.append(']').toString())
                builder.append(",\"series_name_zh\":")
                appendJsonField(hit.seriesNameZh, ",\"series_name_en\":", builder)
                appendJsonField(hit.seriesNameEn, ",\"original_name\":", builder)
                appendJsonField(hit.originalName, ",\"initial_zh\":", builder)
                appendJsonField(hit.initialZh, ",\"initial_en\":", builder)
                appendJsonField(hit.initialEn, ",\"sort_pinyin\":", builder)
                appendJsonField(hit.sortPinyin, ",\"sort_en\":", builder)
                appendJsonField(hit.sortEn, ",\"series_original\":", builder)
                // The unidentified flag is a fixed false inside the suffix literal, so every hit
                // written here reports itself as identified.
                appendJsonField(hit.seriesOriginal, ",\"unidentified\":false", builder)
                writer.appendTo(builder)
                builder.append('}')
            }
        }
    }
}

// A setting item's override and the media stamp's fields under the names this writer uses.
private val app.library.DetailSettingItem.overrideValue: String get() = override

private fun app.library.Stamp.appendTo(out: StringBuilder) = appendJson(out)
