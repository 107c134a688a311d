/*
 * Holds the values one platform stamp carries and writes them as JSON field text for
 * PlatformStamps.injectStamp.
 */
package app.library

/**
 * 平台展示戳：平台、展示预设键与修订号、占位图及数据代次。
 */
data class Stamp(
    val platform: String,
    val presentationKey: String,
    val presentationRevision: Int,
    val placeholder: String,
    val dataGeneration: Long,
) {
    /** 以逗号开头的 JSON 字段片段形式追加 platform、presentation 与 data_generation。 */
    fun appendJson(out: StringBuilder) {
        // Each piece starts with a comma, so the output can follow an object's last field
        // directly.
        out.append(",\"platform\":\"").append(platform).append('"')
        out.append(",\"presentation\":{\"key\":\"").append(presentationKey)
            .append("\",\"revision\":").append(presentationRevision).append('}')
        out.append(",\"data_generation\":").append(dataGeneration)
    }
}
