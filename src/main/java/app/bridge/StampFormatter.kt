package app.bridge

import app.library.PreviewArt
import app.library.ShowcaseCartridge
import app.library.ShowcaseHall
import app.library.Stamp
import app.bridge.AppHelpers.quoteJson

/**
 * joinToString transform that writes one showcase item as JSON with the shelf's media stamp:
 * [kind] 0 a preview art set, 2 a cartridge, any other kind a hall with its cartridges.
 */
class StampFormatter(val stamp: Stamp, val kind: Int) : (Any?) -> CharSequence {
    override fun invoke(item: Any?): CharSequence = when (kind) {
        0 -> JsonCodec.artToJson(item as PreviewArt, stamp)
        2 -> JsonCodec.gameToJson(item as ShowcaseCartridge, stamp)
        else -> hallToJson(item as ShowcaseHall)
    }

    private fun hallToJson(hall: ShowcaseHall): String = buildString {
        append("{\"id\":").append(quoteJson(hall.id))
        append(",\"entrance\":").append(quoteJson(hall.entrance))
        append(",\"name_zh\":").append(quoteJson(hall.nameZh))
        append(",\"name_en\":").append(quoteJson(hall.nameEn))
        append(",\"original_name\":").append(quoteJson(hall.originalName))
        append(",\"summary_zh\":").append(quoteJson(hall.summaryZh))
        append(",\"summary_en\":").append(quoteJson(hall.summaryEn))
        append(",\"sort_pinyin\":").append(quoteJson(hall.sortPinyin))
        append(",\"count\":").append(hall.count)
        append(",\"year_min\":").append(hall.yearMin)
        append(",\"year_max\":").append(hall.yearMax)
        append(",\"influence_state\":").append(quoteJson(hall.influenceState))
        append(",\"influence_rank\":").append(hall.influenceRank)
        append(",\"influence_coverage\":").append(quoteJson(hall.influenceCoverage))
        append(",\"influence_first_year\":").append(hall.influenceFirstYear)
        append(",\"cartridges\":")
        append(hall.cartridges.joinToString(",", "[", "]") { JsonCodec.gameToJson(it, stamp) })
        append('}')
    }
}
